/*
 * Stand-in for the car's android.media.BydAudioManager (a vendor framework class no registry
 * serves): hands out the AudioAttributes of the car's audio zones by id (11002 is the exterior
 * speaker). A run or test sets them with setAudioAttributes; an id never set gets plain media
 * attributes.
 */
package android.media;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BydAudioManager {
    private static final Map<Integer, AudioAttributes> sAttributes = new ConcurrentHashMap<>();

    public BydAudioManager(Context context) {
    }

    public static void setAudioAttributes(int id, AudioAttributes attributes) {
        sAttributes.put(id, attributes);
    }

    public AudioAttributes getAudioAttributes(int id) {
        AudioAttributes attributes = sAttributes.get(id);
        return attributes != null ? attributes
                : new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build();
    }
}
