/*
 * Defines and creates the SQLite database that stores the sound effect list, one row per effect. A
 * type column separates system effects, which are found by resource id, from custom ones, which
 * are found by file path and carry a size and format. SQLiteOpenHelper opens the database on the
 * first readable or writable request and calls onCreate only when the database file does not yet
 * exist.
 */
package com.fenvevia.externalvoicebroadcast.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SoundEffectDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "SoundEffects.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade here deletes every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    // 表名
    public static final String TABLE_SOUND_EFFECTS = "sound_effects";

    // 列名
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";  // 音效名称
    public static final String COLUMN_RESOURCE_ID = "resource_id";  // 系统音效的资源ID
    public static final String COLUMN_FILE_PATH = "file_path";  // 自定义音效的文件路径
    public static final String COLUMN_MODIFICATION_DATE = "modification_date";
    public static final String COLUMN_FILE_SIZE = "file_size";
    public static final String COLUMN_FORMAT = "format"; // 音效格式，(仅限自定义音效);
    public static final String COLUMN_TYPE = "type"; // 区分系统音效和自定义音效  ;

    /**
     * Only name, modification_date and type are required; resource_id and file_size default to 0
     * when not supplied, and file_path and format may be null, so a system effect row can leave
     * those columns empty.
     */
    private static final String CREATE_TABLE_SOUND_EFFECTS =
            "CREATE TABLE " + TABLE_SOUND_EFFECTS + " (" +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_NAME + " TEXT NOT NULL, " +
                    COLUMN_RESOURCE_ID + " INTEGER DEFAULT 0, " +
                    COLUMN_FILE_PATH + " TEXT, " +
                    COLUMN_MODIFICATION_DATE + " INTEGER NOT NULL, " +
                    COLUMN_FILE_SIZE + " INTEGER DEFAULT 0, " +
                    COLUMN_FORMAT + " TEXT, " +
                    COLUMN_TYPE + " INTEGER NOT NULL" +
                    ")";

    public SoundEffectDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SOUND_EFFECTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreates the table instead of migrating it, so every saved effect, custom
        // ones included, is lost when the version rises.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SOUND_EFFECTS);
        db.execSQL(CREATE_TABLE_SOUND_EFFECTS);
    }
}
