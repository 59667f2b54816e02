/*
 * Stands in for the device's media store in tests and writes files on the SD card that it lists.
 * Provider keeps images, audio and video rows in a single table in an in-memory SQLite database,
 * and tags each row with a media_type taken from the URI. install registers Provider under the
 * media store's authority. Only after that can file insert rows through the content resolver.
 */
package com.nornevik.wp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/** The device's media store, which Robolectric lacks, and files on the SD card listed in it. */
final class Media {
    private Media() {
    }

    /** Images, video and audio rows in one table, told apart by media_type. */
    public static class Provider extends ContentProvider {
        private SQLiteDatabase mDb;

        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider created starts empty and
            // keeps nothing between runs.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("create table files (_id integer primary key, _data text, _size integer, mime_type text,"
                    + " title text, date_added integer, date_modified integer, media_type integer)");
            return true;
        }

        private static String type(Uri uri) {
            // Segment 1 of a media URI such as external/images/media is its kind: images gives
            // "1", audio "2", video "3", and any other kind gives null.
            String kind = uri.getPathSegments().get(1);
            return "images".equals(kind) ? "1" : "audio".equals(kind) ? "2" : "video".equals(kind) ? "3" : null;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 3) {
                // one item: external/images/media/<id>
                return mDb.query("files", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, order);
            }
            String type = type(uri);
            // For an images URI with selection "_size>?", this gives "media_type=1 and (_size>?)".
            // With no known kind, the caller's selection passes through unchanged.
            String where = type == null ? selection : "media_type=" + type + (selection == null ? "" : " and (" + selection + ")");
            return mDb.query("files", projection, where, args, null, null, order);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Rows inserted under a URI of no known kind get media_type 0, so they match no kind's
            // query, only an unfiltered one.
            values.put("media_type", type(uri) == null ? "0" : type(uri));
            // The new row's id is appended to the table URI, which gives the item form that query
            // answers through its one-item branch.
            return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void install() {
        Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
    }

    /** A file of the given size on the SD card, listed in the media store under the given table when there is one. */
    static byte[] file(Context context, String path, int size, Uri media) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: two files of the same size hold the
        // same bytes, so a test can compare what it gets back with the returned array.
        new Random(size).nextBytes(bytes);
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Missing folders on the path are created first, or opening the stream would fail.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        if (media != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            values.put(MediaStore.MediaColumns.SIZE, size);
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            // File times are in milliseconds and the media store's date columns in seconds, so
            // 1700000000123 becomes 1700000000.
            values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            context.getContentResolver().insert(media, values);
        }
        return bytes;
    }
}
