/*
 * Shows sound effect cards in a RecyclerView and tracks which card is playing, so that playback
 * changes refresh only the play indicator and animation instead of rebinding the whole card.
 * updateSource replaces the whole list, while notifyItemUiChanged records the new playing position
 * and rebinds the previous one with a payload. onBindViewHolder then takes one of two paths: a
 * full bind when there is no payload, or a play-state-only update when the payload is present.
 * Card taps and delete taps go to one click listener held in a static field, so it is shared by
 * every adapter instance and every view holder.
 */
package com.fenvevia.externalvoicebroadcast.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvevia.externalvoicebroadcast.R;
import com.fenvevia.externalvoicebroadcast.data.SoundEffectCardUiState;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;
import com.fenvevia.externalvoicebroadcast.utils.ClickUtils;

import java.util.ArrayList;
import java.util.List;

public class SoundEffectAdapter extends RecyclerView.Adapter<SoundEffectAdapter.ViewHolder> {
    private static final String TAG = "SoundEffectAdapter";
    private final List<SoundEffectCardUiState> soundEffectCardUiStates = new ArrayList<>();
    /**
     * 记录当前正在播放的音效卡片位置
     */
    private int playingPosition = RecyclerView.NO_POSITION;
    private static final String UPDATE_UI_STATE = "update_ui_state";
    /**
     * Static, so creating a second adapter replaces the listener used by the cards of every
     * existing adapter.
     */
    private static OnCardClickListener listener;

    public SoundEffectAdapter(OnCardClickListener listener) {
        SoundEffectAdapter.listener = listener;
    }

    /**
     * 更新数据源
     *
     * @param newList 新的音效卡片UI状态列表
     */
    public void updateSource(List<SoundEffectCardUiState> newList) {
        Log.d(TAG, "NotifyDataSetChanged");
        // The list is cleared and refilled with the same references, so later edits to newList do
        // not change the adapter; playingPosition is left as it was.
        soundEffectCardUiStates.clear();
        soundEffectCardUiStates.addAll(newList);
        notifyDataSetChanged();
    }

    /**
     * 通知UI状态变化
     *
     * @param newPlayingPosition 新的正在播放的位置
     */
    public void notifyItemUiChanged(int previousPlayingPosition, int newPlayingPosition) {
        Log.d(TAG, "notifyItemUiChanged");
        // playingPosition is updated before the notify, so the rebind of the previous card sees it
        // is no longer playing. Only the previous position is notified here.
        playingPosition = newPlayingPosition;
        notifyItemChanged(previousPlayingPosition, UPDATE_UI_STATE);
    }

    /**
     * 通过音效资源名称获取位置
     *
     * @param resourceName 音效资源名称
     * @return 音效卡片相应的位置
     */
    public int getPosition(String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            Log.d(TAG, "getPosition : resourceName is empty");
            return RecyclerView.NO_POSITION;
        }
        // Counting starts at -1 and steps before each compare, so the first card is 0. With three
        // cards and a match on the second, this returns 1. No match returns NO_POSITION.
        int position = RecyclerView.NO_POSITION;
        for (SoundEffectCardUiState card : soundEffectCardUiStates) {
            position++;
            // Matching is on the SoundEffectItem name, not the card's display name; the first
            // matching card wins.
            if (TextUtils.equals(card.getSoundEffectItem().getName(), resourceName)) {
                Log.d(TAG, "getPosition : position is " + position);
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * 通过位置获取音效卡
     *
     * @param position 音效卡片相应的位置
     * @return 音效卡片UI状态
     */
    private SoundEffectCardUiState getCard(int position) {
        // Out-of-range positions, including NO_POSITION, give null, which updatePlayUiState treats
        // as a no-op.
        if (position >= soundEffectCardUiStates.size() || position < 0) {
            Log.d(TAG, "getCard : invalid position");
            return null;
        }
        return soundEffectCardUiStates.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_sound_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SoundEffectCardUiState soundEffectCardUiState = soundEffectCardUiStates.get(position);
        holder.bind(soundEffectCardUiState, position == playingPosition);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // With no payload the card gets a full bind; a payload other than UPDATE_UI_STATE leaves
        // the holder untouched.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            if (payloads.contains(UPDATE_UI_STATE)) {
                // Only the play indicator and card animation change on this path, so text,
                // background and click handlers keep their earlier values.
                holder.updatePlayUiState(getCard(position), position == playingPosition);
            }
        }
    }

    @Override
    public int getItemCount() {
        return soundEffectCardUiStates.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        TextView bottomText;
        LottieAnimationView playAnimation;
        LottieAnimationView cardAnimation;
        ImageButton deleteButton;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            bottomText = itemView.findViewById(R.id.bottom_text);
            playAnimation = itemView.findViewById(R.id.play_animation);
            cardAnimation = itemView.findViewById(R.id.card_animation);
            deleteButton = itemView.findViewById(R.id.btn_delete);
        }

        void bind(SoundEffectCardUiState card, boolean isPlaying) {
            title.setText(card.getName());
            // An empty description or tip hides its view, and a non-empty one shows it again,
            // since recycled holders may carry an earlier visibility.
            if (card.getDescription().isEmpty()) {
                subtitle.setVisibility(View.GONE);
            } else {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(card.getDescription());
            }
            if (card.getTips().isEmpty()) {
                bottomText.setVisibility(View.GONE);
            } else {
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(card.getTips());
            }
            itemView.setBackgroundResource(card.getCardBackgroundRes());

            // 判断是否为用户添加，是则显示delete按钮并绑定删除事件
            if (card.getSoundEffectItem().getType() == 2) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onDeleteClick(card.getSoundEffectItem());
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }

            // 设置卡片动画
            if (card.getAnimationJson() != null && !TextUtils.isEmpty(card.getAnimationJson())) {
                cardAnimation.setVisibility(View.VISIBLE);
                cardAnimation.setAnimation(card.getAnimationJson());
            } else {
                cardAnimation.cancelAnimation();
                cardAnimation.clearAnimation();
                cardAnimation.setVisibility(View.GONE);
            }

            // Runs after the animation source is set, so a playing card starts the animation just
            // loaded.
            updatePlayUiState(card, isPlaying);

            // 点击播放
            itemView.setOnClickListener(v -> {
                // The tap goes to the listener only when ClickUtils.isClickable() returns true and
                // a listener is set.
                if (ClickUtils.isClickable() && listener != null) {
                    listener.onCardClick(card.getSoundEffectItem());
                }
            });
        }

        /**
         * 根据播放状态更新UI
         *
         * @param soundEffectCardUiState 音效卡片UI状态
         * @param isPlaying              是否正在播放
         */
        private void updatePlayUiState(SoundEffectCardUiState soundEffectCardUiState, boolean isPlaying) {
            if (soundEffectCardUiState == null) {
                Log.d(TAG, "updatePlayUiState : card is null");
                return;
            }
            if (isPlaying) {
                playAnimation.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(soundEffectCardUiState.getAnimationJson())) {
                    // A repeat count of 0 means the card animation plays once per start rather
                    // than looping.
                    cardAnimation.setRepeatCount(0);  // 重复次数
                    cardAnimation.playAnimation();
                }
            } else {
                playAnimation.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(soundEffectCardUiState.getAnimationJson())) {
                    cardAnimation.cancelAnimation();  // 取消动画
                    // Resetting progress to 0 makes a stopped card show its first frame rather
                    // than the frame where it was cancelled.
                    cardAnimation.setProgress(0f);
                }
            }
        }
    }

    /**
     * 音效卡片点击事件监听器
     */
    public interface OnCardClickListener {
        void onCardClick(SoundEffectItem bindData);

        void onDeleteClick(SoundEffectItem bindData);
    }
}
