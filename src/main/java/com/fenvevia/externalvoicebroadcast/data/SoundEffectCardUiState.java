package com.fenvevia.externalvoicebroadcast.data;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.fenvevia.externalvoicebroadcast.R;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What one card shows. A preset finds its texts, background and Lottie file in the preset_card_*
 * arrays at the index of its sound name in preset_card_sound_names; a recording shows its own
 * name on the default background, with no description, tips or animation.
 */
public class SoundEffectCardUiState {
    private final SoundEffectItem soundEffectItem;
    private final String name;
    private final String description;
    private final String tips;
    private final int cardBackgroundRes;
    private final String animationJson;

    public SoundEffectCardUiState(SoundEffectItem soundEffectItem, String name, String description,
                                  String tips, int cardBackgroundRes, String animationJson) {
        this.soundEffectItem = soundEffectItem;
        this.name = name;
        this.description = description;
        this.tips = tips;
        this.cardBackgroundRes = cardBackgroundRes;
        this.animationJson = animationJson;
    }

    /**
     * Returns one card per item, in the order of items; an empty list gives an empty list.
     */
    public static List<SoundEffectCardUiState> createCardsUiState(Context context, List<SoundEffectItem> items) {
        Resources res = context.getResources();
        List<String> soundNames = Arrays.asList(res.getStringArray(R.array.preset_card_sound_names));
        String[] names = res.getStringArray(R.array.preset_card_names);
        String[] descriptions = res.getStringArray(R.array.preset_card_descriptions);
        String[] tips = res.getStringArray(R.array.preset_card_tips);
        String[] animations = res.getStringArray(R.array.preset_card_animations);
        TypedArray backgrounds = res.obtainTypedArray(R.array.preset_card_backgrounds);
        List<SoundEffectCardUiState> cards = new ArrayList<>();
        for (SoundEffectItem item : items) {
            // Only presets (type 1) are looked up, so a recording whose name matches a preset
            // still gets the plain card.
            int index = item.getType() == 1 ? soundNames.indexOf(item.getName()) : -1;
            if (index >= 0) {
                // Every preset_card_* array must be in the same order as preset_card_sound_names
                // and at least as long; a shorter one throws ArrayIndexOutOfBoundsException here.
                cards.add(new SoundEffectCardUiState(item, names[index], descriptions[index], tips[index],
                        backgrounds.getResourceId(index, R.mipmap.preset_default_bg), animations[index]));
            } else {
                // A null animation means the card has no Lottie file; description and tips are
                // empty rather than null.
                cards.add(new SoundEffectCardUiState(item, item.getName(), "", "",
                        R.mipmap.preset_default_bg, null));
            }
        }
        // Recycled once all cards are built; backgrounds must not be read after this.
        backgrounds.recycle();
        return cards;
    }

    public SoundEffectItem getSoundEffectItem() {
        return soundEffectItem;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTips() {
        return tips;
    }

    public int getCardBackgroundRes() {
        return cardBackgroundRes;
    }

    public String getAnimationJson() {
        return animationJson;
    }
}
