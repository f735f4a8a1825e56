/*
 * Keeps the catalogue of sound effects stored through SoundEffectDao. It holds twelve preset clips
 * (type 1) backed by raw resources and custom recordings (type 2) stored as .ogg files under the
 * app's internal recordings directory. The constructor opens the DAO and seeds the presets,
 * rebuilding them whenever the stored count differs from the resource table. Presets are cached
 * after the first read, while custom recordings are read fresh each time and listed newest first
 * ahead of the presets. Playback and listener calls pass straight to one SoundEffectPlayback, and
 * onExternalVoiceServiceDestory closes the DAO and releases that player.
 */
package com.fenvevia.externalvoicebroadcast.model;

import android.content.Context;
import android.util.Log;

import com.fenvevia.externalvoicebroadcast.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoundEffectsManager {
    private static final String TAG = "SoundEffectsManager";

    /**
     * Subdirectory of the app's internal files dir, where recordings are expected as name.ogg.
     */
    private static final String RECORDINGS_DIR = "recordings";

    private static final int MAX_CUSTOM_RECORDINGS = 5;

    public static final String COMITY =  "effect_comity";

    public static final String REPLY_COMITY = "effect_reply_comity";

    /**
     * Index-aligned with PRESET_NAMES, so entry i is the raw resource for name i. Both arrays hold
     * twelve entries, and this length is the preset count initializePresetFiles expects.
     */
    private static final int[] PRESET_RESOURCES = {
            R.raw.effect_comity,        // index = 0
            R.raw.effect_reply_comity,
            R.raw.effect_hb,
            R.raw.effect_he,
            R.raw.effect_dog,
            R.raw.effect_cat,
            R.raw.effect_bird,
            R.raw.effect_duck,
            R.raw.effect_firecrackers,
            R.raw.effect_whistle,
            R.raw.effect_fart,
            R.raw.effect_get_in_the_car,
    };

    private static final String[] PRESET_NAMES = {
        "effect_comity",  // index = 0
        "effect_reply_comity",
        "effect_hb",
        "effect_he",
        "effect_dog",
        "effect_cat",
        "effect_bird",
        "effect_duck",
        "effect_firecrackers",
        "effect_whistle",
        "effect_fart",
        "effect_get_in_the_car"};

    private Context mContext;
    private SoundEffectDao mSoundEffectDao;
    private SoundEffectPlayback mSoundEffectPlayback;

    /**
     * 缓存的预应音效列表，避免频繁查询数据库
     */
    private List<SoundEffectItem> mCachedPresetItems = null;
    
    public SoundEffectsManager(Context context) {
        mContext = context;
        mSoundEffectDao = new SoundEffectDao(mContext);
        mSoundEffectPlayback = new SoundEffectPlayback(mContext);
        
        // Open database connection immediately
        try {
            // A failed open is only logged; initializePresetFiles still runs next and queries
            // through the DAO.
            mSoundEffectDao.open();
        } catch (Exception e) {
            Log.e(TAG, "Failed to open database", e);
        }
        
        initializePresetFiles();
    }
    
    
    /**
     * Initialize preset sound effects
     */
    public void initializePresetFiles() {
        // Check if preset sound effects already exist
        List<SoundEffectItem> existingPresets = getPresetSoundEffects();
        // Any other count triggers a full rebuild. For example, 11 stored presets against 12
        // resources deletes all 11 rows and reinserts all 12, instead of filling the gap.
        if (existingPresets.size() == PRESET_RESOURCES.length) {
            Log.d(TAG, "Preset files already initialized");
            return;
        }

        if (!existingPresets.isEmpty() ) {
            Log.d(TAG, "Removing existing preset files");
            for (SoundEffectItem item : existingPresets) {
                if (item.getType() == 1) {
                    mSoundEffectDao.deleteSoundEffect(item.getId());
                }
            }
        }
        
        // Insert preset sound effects into database
        for (int i = 0; i < PRESET_NAMES.length; i++) {
            String name = PRESET_NAMES[i];
            int resourceId = PRESET_RESOURCES[i];
            
            // A zero resource id is skipped, so no preset row refers to a missing resource.
            if (resourceId != 0) {
                // We will not copy preset files as they are in raw resources
                SoundEffectItem presetItem = new SoundEffectItem();
                presetItem.setName(name);
                presetItem.setResourceId(resourceId);
                presetItem.setModificationDate(System.currentTimeMillis());
                presetItem.setFormat("ogg");
                presetItem.setType(1);
                
                // The DAO returns -1 for a failed insert; the failure is logged and the loop
                // continues with the next preset.
                long id = mSoundEffectDao.insertSoundEffect(presetItem);
                if (id == -1) {
                    Log.d(TAG, "Failed to insert preset sound effect: " + name);
                }
            }
        }
        
        // Clear cache after initializing presets
        mCachedPresetItems = null;
    }
    
    /**
     * 获取所有音效文件
     * @return 音效项目列表
     */
    public List<SoundEffectItem> getAllSoundEffects() {
        // 获取缓存的预应音效
        List<SoundEffectItem> presetItems = getCachedPresetSoundEffects();
        
        // 获取自定义录音
        List<SoundEffectItem> customRecordings = getCustomSoundEffects();
        
        // 按修改时间排序
        Collections.sort(customRecordings, (s1, s2) ->
        Long.compare(s2.getModificationDate(), s1.getModificationDate()));
        
        // 合并列表
        List<SoundEffectItem> allItems = new ArrayList<>();
        // Custom recordings come first, sorted by modification date newest first, followed by the
        // presets in the order the DAO returned them. The result is a new list, so callers that
        // edit it do not alter the cache.
        allItems.addAll(customRecordings);
        allItems.addAll(presetItems);
    
        return allItems;
    }
    
    /**
     * 获取缓存的预应音效，如果缓存为空则从数据库获取
     */
    private List<SoundEffectItem> getCachedPresetSoundEffects() {
        // Retrieve from cache if available
        if (mCachedPresetItems == null || mCachedPresetItems.isEmpty()) {
            // Cache is empty, retrieve from database and cache it
            mCachedPresetItems = getPresetSoundEffects();
        }
        // An empty cached list counts as not loaded, so every call re-queries the database until
        // at least one preset is stored.
        return mCachedPresetItems;
    }
    
    /**
     * 获取所有预应音效
     * @return 预应音效列表
     */
    private List<SoundEffectItem> getPresetSoundEffects() {
        // Each call reads the whole table and keeps only type 1 rows in memory.
        List<SoundEffectItem> allEffects = mSoundEffectDao.getAllSoundEffects();
        List<SoundEffectItem> presetEffects = new ArrayList<>();
        
        for (SoundEffectItem item : allEffects) {
            if (item.getType() == 1) {
                presetEffects.add(item);
            }
        }
        
        return presetEffects;
    }

    /**
     * 获取所有自定义音效
     * @return 自定义音效列表
     */
    private List<SoundEffectItem> getCustomSoundEffects() {
        // Type 2 marks custom recordings; like the preset query, this reads the full table each
        // time.
        List<SoundEffectItem> allEffects = mSoundEffectDao.getAllSoundEffects();
        List<SoundEffectItem> customEffects = new ArrayList<>();

        for (SoundEffectItem item : allEffects) {
            if (item.getType() == 2) {
                customEffects.add(item);
            }
        }

        return customEffects;
    }

    /**
     * 保存录音
     * @param name 录音名称
     * @return 是否保存成功
     */
    public boolean saveRecording(String name) {
        getCustomSoundEffects().size();
        
        // For example, the name "hello" maps to filesDir/recordings/hello.ogg. The recording must
        // already exist there; otherwise false is returned and nothing is stored.
        String filePath = getRecordingsDirectory() + File.separator + name + ".ogg";
        File tempRecording = new File(filePath);
        
        if (!tempRecording.exists()) {
            return false;
        }
        
        // Save custom sound effect to database
        SoundEffectItem recordingItem = new SoundEffectItem();
        recordingItem.setName(name);
        recordingItem.setFilePath(filePath);
        recordingItem.setModificationDate(System.currentTimeMillis());
        recordingItem.setFileSize(tempRecording.length());
        recordingItem.setFormat("ogg");
        recordingItem.setType(2);
        // Returns true only when the DAO insert does not report -1.
        long id = mSoundEffectDao.insertSoundEffect(recordingItem);
        
        return id != -1;
    }
    
    /**
     * Delete custom sound effect
     */
    public void deleteCustomSoundEffect(long id) {
        // Get sound effect to delete
        List<SoundEffectItem> items = mSoundEffectDao.getAllSoundEffects();
        // Only a row with this id and type 2 has its file removed from disk. The database delete
        // after the loop runs for the id whether or not such a row was found.
        for (SoundEffectItem item : items) {
            if (item.getId() == id && item.getType() == 2) {
                // Delete the file
                File file = new File(item.getFilePath());
                if (file.exists()) {
                    file.delete();
                }
                break;
            }
        }
        
        // Delete from database
        mSoundEffectDao.deleteSoundEffect(id);
    }

    public String getRecordingsDirectory() {
        // Use app-specific directory that doesn't require storage permissions
        File recordingsDir = new File(mContext.getFilesDir(), RECORDINGS_DIR);
        
        // Creates the directory on demand, so callers can build file paths under it right away.
        if (!recordingsDir.exists()) {
            recordingsDir.mkdirs();
        }
        
        Log.d(TAG,"getRecordingsDirectory path = "+recordingsDir.getAbsolutePath());
        return recordingsDir.getAbsolutePath();
    }


    /**
     * 检查是否正在播放
     * @return true如果正在播放，false otherwise
     */
    public boolean isSoundEffectPlaying() {
        // Reflects the player's flag, which turns true only after asynchronous preparation has
        // started playback.
        return mSoundEffectPlayback.isPlaying();
    }

    /**
     * The request is queued on the audio executor, so this returns before the player changes
     * state; outcomes arrive through the registered listeners.
     */
    public void playSoundEffect(SoundEffectItem item) {
        mSoundEffectPlayback.playAudioInBackground(item);
    }

    public void stopSoundEffect() {
        mSoundEffectPlayback.stopAudioInBackground();
    }

    /**
     * 添加播放状态监听器
     */
    public void addPlaybackStateListener(SoundEffectPlayback.PlaybackStateListener listener) {
        mSoundEffectPlayback.addPlaybackStateListener(listener);
    }

    /**
     * 移除播放状态监听器
     */
    public void removePlaybackStateListener(SoundEffectPlayback.PlaybackStateListener listener) {
        mSoundEffectPlayback.removePlaybackStateListener(listener);
    }

    /**
     * Closes the DAO and releases the player, then clears the preset cache so a later read queries
     * the database again.
     */
    public void onExternalVoiceServiceDestory(){
        if (mSoundEffectDao != null){
            mSoundEffectDao.close();
        }
        if (mSoundEffectPlayback != null){
            mSoundEffectPlayback.release();
        }
        mCachedPresetItems = null;
    }

}
