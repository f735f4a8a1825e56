/*
 * Serves as the view half of a presenter pair. It builds the external-voice button with its Lottie
 * mic and wave animations and a horizontal list of sound-effect cards, then forwards taps and
 * lifecycle events to the presenter, which calls back through the view methods to update them. A
 * toggle action can arrive with the launch intent, handled in onServiceConnected, or later through
 * onNewIntent. The playing card name, button state and last source list are kept in fields so that
 * a relevant configuration change can rebuild the views and restore them.
 */
package com.fenvevia.externalvoicebroadcast;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.UnionWindowManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.fenvevia.externalvoicebroadcast.adapter.SoundEffectAdapter;
import com.fenvevia.externalvoicebroadcast.data.SoundEffectCardUiState;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;
import com.fenvevia.externalvoicebroadcast.presenter.ExternalVoicePresenter;
import com.fenvevia.externalvoicebroadcast.presenter.ExternalVoicePresenterImpl;
import com.fenvevia.externalvoicebroadcast.utils.AndroidPermissionHelper;
import com.fenvevia.externalvoicebroadcast.utils.ButtonPressAnimationUtils;
import com.fenvevia.externalvoicebroadcast.utils.ClickUtils;
import com.fenvevia.externalvoicebroadcast.utils.NotificationUtils;
import com.fenvevia.widget.BydTextView;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExternalVoiceActivity extends Activity implements ExternalVoiceView, SoundEffectAdapter.OnCardClickListener {

    private static final String TAG = "ExternalVoiceActivity";
    /**
     * Intent action that flips broadcasting on or off; it is checked on the launch intent and on
     * every later intent delivered to this instance.
     */
    private static final String ACTION_START_EXTERNAL_VOICE_BROADCAST = "byd.external.voice.broadcast.TOGGLE";
    private SoundEffectAdapter soundEffectAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Name of the card currently animating, where empty means none; startCardAnimation and
     * stopCardAnimation are the only places that change it.
     */
    private String mPlayingSoundName = "";
    private LottieAnimationView micIcon;
    private LottieAnimationView waveView;
    private ConstraintLayout mExternalVoiceButton;
    /**
     * Holds the last value passed to toggleButtonState, so the button can be replayed onto rebuilt
     * views.
     */
    private boolean isButtonActive = false;
    private ExternalVoicePresenter mPresenter;
    private Configuration defaultConfig = null;
    /**
     * Last list given to setSoundSources, which replaces this reference with the caller's list; it
     * is kept for rebuilding the cards after a configuration change.
     */
    private List<SoundEffectItem> allSoundSources = new CopyOnWriteArrayList<>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout inflates with it.
        setTheme(R.style.integrateUiStyle);
        //透明状态栏
        Window window = getWindow();
        // Drawing system bar backgrounds and clearing the translucent-status flag are needed for
        // setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // The returned params are assigned back and only take effect once passed to setAttributes
        // below.
        windowParams = UnionWindowManager.getInstance(ExternalVoiceActivity.this).setUnionWindowBackgroundBlur(windowParams, true);
        getWindow().setAttributes(windowParams);
        setContentView(R.layout.activity_main);
        // Request code 200 is matched in onRequestPermissionsResult, where a refusal is only
        // logged.
        AndroidPermissionHelper.requestAllPermissions(this, 200);
        // The presenter exists before initViews runs, so a callback made during onViewReady can
        // reach this activity before the adapter is created; the card methods check for a null
        // adapter.
        mPresenter = new ExternalVoicePresenterImpl(this, this);
        mPresenter.onViewReady();
        initViews();
        // Snapshot of the configuration the views were last built for; each rebuild takes a new
        // one.
        defaultConfig = new Configuration(getResources().getConfiguration());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null && !TextUtils.isEmpty(action)) {
            if (ACTION_START_EXTERNAL_VOICE_BROADCAST.equals(action)) {
                Log.d(TAG, "onReceive : ACTION_START_EXTERNAL_VOICE_BROADCAST");
                // Any other action is ignored.
                mPresenter.toggleExternalVoiceBroadcast();
            }
        }
    }

    @Override
    public void onServiceConnected() {
        Log.d(TAG, "onServiceConnected");
        // Reads the launch intent; onNewIntent does not call setIntent, so later toggle intents
        // are not acted on again here.
        String action = getIntent().getAction();
        if (action != null && !TextUtils.isEmpty(action)) {
            if (ACTION_START_EXTERNAL_VOICE_BROADCAST.equals(action)) {
                Log.d(TAG, "onReceive : ACTION_START_EXTERNAL_VOICE_BROADCAST");
                mPresenter.toggleExternalVoiceBroadcast();
            }
        }
    }

    /**
     * Called from onCreate and again after a relevant configuration change; each call re-finds the
     * views and creates a fresh adapter, which starts without the earlier cards.
     */
    private void initViews() {
        waveView = findViewById(R.id.wave);
        mExternalVoiceButton = findViewById(R.id.external_voice_button);
        micIcon = findViewById(R.id.voice_button_ic);
        BydTextView voiceButtonText = findViewById(R.id.voice_button_text);
        voiceButtonText.setText(getApplicationContext().getString(R.string.external_voice));
        ButtonPressAnimationUtils.addPressAnimation(mExternalVoiceButton);
        mExternalVoiceButton.setOnClickListener(v -> {
            // Taps reach the presenter only when ClickUtils.isClickable allows them.
            if (ClickUtils.isClickable()) {
                Log.d(TAG, "toggleExternalVoiceBroadcast");
                mPresenter.toggleExternalVoiceBroadcast();
            }
        });
        BydTextView tipsText = findViewById(R.id.voice_button_tips);
        tipsText.setText(getApplicationContext().getString(R.string.voice_button_tips));
        recyclerView = findViewById(R.id.sound_effect_recycler_view);
        // Horizontal, not reversed.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        soundEffectAdapter = new SoundEffectAdapter(this);
        recyclerView.setAdapter(soundEffectAdapter);
    }

    @Override
    public void setSoundSources(List<SoundEffectItem> sources) {
        Log.d(TAG, "setSoundSources");
        allSoundSources = sources;
        // Card UI states are rebuilt from the items on every call.
        List<SoundEffectCardUiState> soundEffectCardUiStates = SoundEffectCardUiState.createCardsUiState(this, sources);
        if (soundEffectAdapter != null) {
            Log.d(TAG, "update soundEffectCardUiStates");
            soundEffectAdapter.updateSource(soundEffectCardUiStates);
        }
    }

    @Override
    public void startCardAnimation(String soundName) {
        Log.d(TAG, "startCardAnimation : lastPlaying is " + mPlayingSoundName + " newPlaying is " + soundName);
        // An empty name changes nothing, not even mPlayingSoundName.
        if (!TextUtils.isEmpty(soundName)) {
            if (soundEffectAdapter == null) {
                Log.d(TAG, "startCardAnimation : adapter is null");
                return;
            }
            String last = mPlayingSoundName;
            // The new name is stored even when no card matches it.
            mPlayingSoundName = soundName;
            int lastPosition = soundEffectAdapter.getPosition(last);
            int currentPosition = soundEffectAdapter.getPosition(soundName);
            // Example: "A" playing at position 2 and "B" requested at 5 gives
            // notifyItemUiChanged(2, 5) to redraw the old card, then (5, 5) for the new one;
            // negative positions are skipped.
            if (lastPosition >= 0) {
                soundEffectAdapter.notifyItemUiChanged(lastPosition, currentPosition);
            }
            if (currentPosition >= 0) {
                soundEffectAdapter.notifyItemUiChanged(currentPosition, currentPosition);
            }
        }
    }

    @Override
    public void stopCardAnimation(String soundName) {
        Log.d(TAG, "stopCardAnimation : " + soundName);
        if (!TextUtils.isEmpty(soundName)) {
            if (soundEffectAdapter == null) {
                Log.d(TAG, "stopCardAnimation : adapter is null");
                return;
            }
            // The playing name is cleared whatever name was passed in.
            mPlayingSoundName = "";
            int lastPosition = soundEffectAdapter.getPosition(soundName);
            if (lastPosition >= 0) {
                // NO_POSITION means no card is playing.
                soundEffectAdapter.notifyItemUiChanged(lastPosition, RecyclerView.NO_POSITION);
            }
        }
    }

    @Override
    public void toggleButtonState(boolean isActive) {
        Log.d(TAG, "toggleButtonState : " + isActive);
        isButtonActive = isActive;
        // Activated state lets the button's state-based drawables show it as on.
        mExternalVoiceButton.setActivated(isActive);
        if (isActive) {
            // The running mic animation loops from its start until the inactive branch cancels it.
            micIcon.setAnimation("ic_mic_running.json");
            micIcon.setRepeatCount(LottieDrawable.INFINITE);
            micIcon.setRepeatMode(LottieDrawable.RESTART);
            micIcon.playAnimation();
        } else {
            micIcon.cancelAnimation();
            micIcon.clearAnimation();
            // Replaces the animation with the static mic image.
            micIcon.setImageResource(R.drawable.ic_mic);
        }
    }

    @Override
    public void toggleWaveAnimation(boolean isActive) {
        Log.d(TAG, "toggleWaveAnimation : " + isActive);
        if (isActive) {
            playWaveAnimation();
        } else {
            stopWaveAnimation();
        }
    }

    private void playWaveAnimation() {
        waveView.setRepeatCount(LottieDrawable.INFINITE);
        waveView.playAnimation();
    }

    private void stopWaveAnimation() {
        waveView.cancelAnimation();
        // Resets to the first frame so the wave shows at rest.
        waveView.setProgress(0);
    }

    @Override
    public void onExternalVoiceStateNotification(int state) {
        Log.d(TAG, "onExternalVoiceStateNotification : " + state);
        NotificationUtils.showNotification(this, state);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
            // Nulling marks the presenter as released; onResume and onStop check for null.
            mPresenter = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the fields compared in isNeedConfigChange trigger a rebuild; other changes keep the
        // current views.
        if(isNeedConfigChange(defaultConfig, newConfig)) {
            // Takes a new snapshot so the next change is compared against this one.
            defaultConfig = new Configuration(newConfig);
            // 系统配置发生改变需要刷新布局
            initViews();
            // Cards must be loaded before startCardAnimation, because it looks up positions in the
            // new adapter.
            if(allSoundSources != null && !allSoundSources.isEmpty()) {
                setSoundSources(allSoundSources);
            }

            if(!TextUtils.isEmpty(mPlayingSoundName)) {
                // With the same name passed again, last and current positions are equal, so that
                // card is notified twice with its own position.
                startCardAnimation(mPlayingSoundName);
            }
            // Replays the stored state onto the rebuilt button and mic icon.
            toggleButtonState(isButtonActive);
        }

    }

    private boolean isNeedConfigChange(Configuration defaultConfig, Configuration newConfig) {
        // A missing configuration counts as changed, which forces a rebuild.
        if(defaultConfig == null || newConfig == null) {
            return true;
        }
        Log.d(TAG, "old screenWidthDp= " + defaultConfig.screenWidthDp + " newConfig.screenWidthDp= " + newConfig.screenWidthDp);
        // Only the first locale is compared: going from [fr, en] to [fr, de] does not rebuild,
        // while fontScale changes are not checked at all.
        if(defaultConfig.uiMode != newConfig.uiMode
                || defaultConfig.orientation != newConfig.orientation
                || defaultConfig.screenWidthDp != newConfig.screenWidthDp
                || defaultConfig.screenHeightDp != newConfig.screenHeightDp
                || defaultConfig.getLayoutDirection() != newConfig.getLayoutDirection()
                || !Objects.equals(defaultConfig.getLocales().get(0), newConfig.getLocales().get(0))) {
            return true;
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refusals are only logged, and no request is retried.
        switch (requestCode) {
            case 200:
                if (!AndroidPermissionHelper.isPermissionGranted(grantResults)) {
                    Log.d(TAG, "onRequestPermissionsResult : request audio permission failed");
                }
                break;
            case 201:
                if (!AndroidPermissionHelper.isPermissionGranted(grantResults)) {
                    Log.d(TAG, "onRequestPermissionsResult : request storage permission failed");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCardClick(SoundEffectItem sound) {
        Log.d(TAG, "play sound " + sound.getName());
        // Card taps hand the item to the presenter, which decides whether to play it.
        mPresenter.onPlaybackButtonClicked(sound);
    }

    @Override
    public void onDeleteClick(SoundEffectItem sound) {
        Log.d(TAG, "onDeleteClick " + sound.getName());
        // Deletion is left to the presenter; the card list changes only when setSoundSources is
        // called again.
        mPresenter.onDeleteButtonClicked(sound);
    }
}
