package com.fenvevia.externalvoicebroadcast.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvevia.externalvoicebroadcast.utils.SoundEffectDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the sound_effects table through SoundEffectDbHelper. open() must come first;
 * rows are returned in id order, so presets keep the order they were inserted in.
 */
public class SoundEffectDao {
    private static final String TAG = "SoundEffectDao";
    private final SoundEffectDbHelper mDbHelper;
    private SQLiteDatabase mDatabase;

    public SoundEffectDao(Context context) {
        mDbHelper = new SoundEffectDbHelper(context);
    }

    /**
     * Call before any other method. Until then, and again after close(), mDatabase is null and the
     * calls fail through their catch blocks: -1, 0 or an empty list.
     */
    public void open() {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
        // Cleared so a later call fails through the catch blocks instead of using a closed
        // database.
        mDatabase = null;
    }

    /**
     * @return the new row id, or -1 when the insert fails
     */
    public long insertSoundEffect(SoundEffectItem item) {
        // The id column is not written; SQLite assigns it, and the returned row id is that value.
        ContentValues values = new ContentValues();
        values.put(SoundEffectDbHelper.COLUMN_NAME, item.getName());
        values.put(SoundEffectDbHelper.COLUMN_RESOURCE_ID, item.getResourceId());
        values.put(SoundEffectDbHelper.COLUMN_FILE_PATH, item.getFilePath());
        values.put(SoundEffectDbHelper.COLUMN_MODIFICATION_DATE, item.getModificationDate());
        values.put(SoundEffectDbHelper.COLUMN_FILE_SIZE, item.getFileSize());
        values.put(SoundEffectDbHelper.COLUMN_FORMAT, item.getFormat());
        values.put(SoundEffectDbHelper.COLUMN_TYPE, item.getType());
        try {
            return mDatabase.insert(SoundEffectDbHelper.TABLE_SOUND_EFFECTS, null, values);
        } catch (Exception e) {
            Log.e(TAG, "insertSoundEffect failed", e);
            // The same -1 that SQLiteDatabase.insert returns on its own failures, so callers check
            // one value.
            return -1;
        }
    }

    /**
     * Returns the number of rows deleted: 1 for an existing id, 0 when the id is absent or the
     * delete throws.
     */
    public int deleteSoundEffect(long id) {
        try {
            return mDatabase.delete(SoundEffectDbHelper.TABLE_SOUND_EFFECTS,
                    SoundEffectDbHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e(TAG, "deleteSoundEffect failed", e);
            return 0;
        }
    }

    public List<SoundEffectItem> getAllSoundEffects() {
        List<SoundEffectItem> items = new ArrayList<>();
        // On an error the list holds the rows read so far, which may be all, some or none; it is
        // never null.
        try (Cursor cursor = mDatabase.query(SoundEffectDbHelper.TABLE_SOUND_EFFECTS, null, null, null,
                null, null, SoundEffectDbHelper.COLUMN_ID + " ASC")) {
            while (cursor.moveToNext()) {
                SoundEffectItem item = new SoundEffectItem();
                // getColumnIndexOrThrow throws when a column is missing, which ends the read at
                // this row.
                item.setId(cursor.getLong(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_ID)));
                item.setName(cursor.getString(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_NAME)));
                item.setResourceId(cursor.getInt(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_RESOURCE_ID)));
                item.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_FILE_PATH)));
                item.setModificationDate(cursor.getLong(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_MODIFICATION_DATE)));
                item.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_FILE_SIZE)));
                item.setFormat(cursor.getString(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_FORMAT)));
                item.setType(cursor.getInt(cursor.getColumnIndexOrThrow(SoundEffectDbHelper.COLUMN_TYPE)));
                items.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "getAllSoundEffects failed", e);
        }
        return items;
    }
}
