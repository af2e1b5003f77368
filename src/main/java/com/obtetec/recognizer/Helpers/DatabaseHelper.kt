/*
 * Keeps a local SQLite table of recognised tracks, each with an artwork URL, iscr code, title,
 * artist, per-service ids and a find date. addToHistory inserts one row per call and never checks
 * for duplicates. getH reads rows back from last to first, keeps only the first row it meets for
 * each iscr value, and maps each kept row into a History object. Schema upgrades drop and recreate
 * the table, so raising DATABASE_VERSION discards all stored history.
 */
package com.obtetec.recognizer.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.obtetec.recognizer.Constructors.History

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "search_history"
        private const val TABLE_NAME = "search_history"

        private const val COL_ID = "_id"
        private const val COL_URL_PHOTO = "urlPhoto"
        private const val COL_ISCR = "iscr"
        private const val COL_TITLE = "title"
        private const val COL_ARTIST = "artist"
        private const val COL_SPOTIFY_ID = "spotify_id"
        private const val COL_DEEZER_ID = "deezer_id"
        private const val COL_YOUTUBE_ID = "youtube_id"
        private const val COL_APPLE_MUSIC = "apple_music"
        private const val COL_FIND_DATE = "findDate"
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when addToHistory leaves it out of
        // the ContentValues.
        val query = "CREATE TABLE $TABLE_NAME ($COL_ID INTEGER PRIMARY KEY, $COL_URL_PHOTO TEXT, $COL_ISCR TEXT, $COL_TITLE TEXT, $COL_ARTIST TEXT, $COL_SPOTIFY_ID TEXT, $COL_DEEZER_ID TEXT, $COL_YOUTUBE_ID TEXT, $COL_APPLE_MUSIC TEXT, $COL_FIND_DATE TEXT)"
        sqLiteDatabase.execSQL(query)
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            // The drop must come first because onCreate's CREATE TABLE has no IF NOT EXISTS and
            // would fail on an existing table.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            onCreate(sqLiteDatabase)
        } catch (e: Exception) {

        }
    }

    fun addToHistory(
        urlPhoto: String?,
        iscr: String?,
        title: String?,
        artist: String?,
        spotify_id: String?,
        deezer_id: String?,
        youtube_id: String?,
        apple_music: String?,
        findDate: String?
    ): Boolean {
        val db = this.writableDatabase
        val contentValues = ContentValues().apply {
            put(COL_URL_PHOTO, urlPhoto)
            put(COL_ISCR, iscr)
            put(COL_TITLE, title)
            put(COL_ARTIST, artist)
            put(COL_SPOTIFY_ID, spotify_id)
            put(COL_DEEZER_ID, deezer_id)
            put(COL_YOUTUBE_ID, youtube_id)
            put(COL_APPLE_MUSIC, apple_music)
            put(COL_FIND_DATE, findDate)
        }
        // insert returns the new row id, or -1 when the insert fails, and that becomes the Boolean
        // result; null arguments are stored as SQL NULL.
        val rowId = db.insert(TABLE_NAME, null, contentValues)
        return rowId != -1L
    }

    fun getH(): ArrayList<History> {
        val historyList = ArrayList<History>()
        val db = this.writableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME", null)
        cursor.use { c ->
            try {
                // Track iscr values to skip duplicates, newest rows first
                val seenIscrs = ArrayList<String>()

                // Starting at the last row and stepping back with moveToPrevious puts the latest
                // rows first. An empty table makes moveToLast false, and the method returns an
                // empty list.
                if (c.moveToLast()) {
                    do {
                        try {
                            val iscr = c.getString(c.getColumnIndexOrThrow(COL_ISCR))

                            // For example, rows A(iscr X), B(Y) and C(X) yield C, then B; A is
                            // skipped because X was already seen on C. In a do-while, continue
                            // still runs moveToPrevious.
                            if (iscr in seenIscrs) {
                                continue
                            }
                            // A null iscr throws NullPointerException here. The inner catch logs
                            // it and the loop moves on, so such rows never reach the list.
                            seenIscrs.add(iscr!!)

                            val id = c.getInt(c.getColumnIndexOrThrow(COL_ID))
                            // Null text columns become empty strings, so History always receives
                            // non-null values.
                            val urlPhoto = c.getString(c.getColumnIndexOrThrow(COL_URL_PHOTO)) ?: ""
                            val title = c.getString(c.getColumnIndexOrThrow(COL_TITLE)) ?: ""
                            val artist = c.getString(c.getColumnIndexOrThrow(COL_ARTIST)) ?: ""
                            val spotifyId = c.getString(c.getColumnIndexOrThrow(COL_SPOTIFY_ID)) ?: ""
                            val deezerId = c.getString(c.getColumnIndexOrThrow(COL_DEEZER_ID)) ?: ""
                            val youtubeId = c.getString(c.getColumnIndexOrThrow(COL_YOUTUBE_ID)) ?: ""
                            val appleMusic = c.getString(c.getColumnIndexOrThrow(COL_APPLE_MUSIC)) ?: ""
                            val findDate = c.getString(c.getColumnIndexOrThrow(COL_FIND_DATE)) ?: ""

                            historyList.add(
                                History(
                                    id,
                                    urlPhoto,
                                    iscr,
                                    title,
                                    artist,
                                    spotifyId,
                                    deezerId,
                                    youtubeId,
                                    appleMusic,
                                    findDate
                                )
                            )
                        } catch (cursorError: Exception) {
                            // A failure on one row is logged, and reading continues with the
                            // previous row.
                            Log.e("DatabaseHelper", "Error reading cursor row", cursorError)
                        }
                    } while (c.moveToPrevious())
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error in getH", e)
            } finally {
                // Closes the database as well as the cursor, releasing the connection that getH
                // opened.
                c.close()
                db.close()
            }
        }
        return historyList
    }
}
