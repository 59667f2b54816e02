/*
 * An Android ContentProvider that exposes one SQLite database of eighteen tables through URIs
 * under a single authority, plus static helpers that create, upgrade, clear, back up and restore
 * that database. Each URI path maps to a match code. The upper bits of that code pick the table in
 * TABLE_NAMES, and the lowest bit says whether the URI names one row by id. query, insert, update
 * and delete decode the code and run the matching SQLiteDatabase call. Every entry point shares
 * one lazily opened writable database held in a static field and guarded by the class lock, which
 * coverDB closes before copying a backup over the file. Schema creation and the stepwise upgrade
 * path to DATABASE_VERSION live in the nested SQLiteOpenHelper.
 */
package com.nornevik.lib.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves rows from the tables named in TABLE_NAMES. Every CRUD method throws
 * IllegalArgumentException for a URI the matcher does not know. insert accepts only whole-table
 * URIs, while query, update and delete also take single-row URIs that end in a numeric id.
 */
public class NornevikProvider extends ContentProvider {

    /**
     * Number of low bits in each match code that sit below the table index. A code is (tableIndex
     * << 12) plus 0 for a whole-table URI or 1 for a single-row URI, so shifting a code right by
     * 12 recovers the index: 8193 >> 12 = 2.
     */
    private static final int BASE_SHIFT = 12;

    private static final String TAG = "NornevikProvider";

    /**
     * Authority under which every URI in the static matcher block is registered. A URI with any
     * other authority matches nothing and is rejected by the CRUD methods.
     */
    public static final String NORNEVIK_AUTHORITY = "bnu.box.provider";

    private static final String DATABASE_NAME = "nornevik.db";
    /**
     * Schema version handed to SQLiteOpenHelper. onUpgrade has one guarded step per version up to
     * this one, so raising it needs a matching "oldVersion < N" step there, and createDatabase
     * must build the same final schema for fresh installs.
     */
    public static final int DATABASE_VERSION = 15;

    private static final String DATABASE_TABLE_TASK = "tl";
    private static final String DATABASE_TABLE_FILE = "fl";
    @Deprecated
    private static final String DATABASE_TABLE_MEDIA = "m";
    private static final String DATABASE_TABLE_MESSAGE = "message";
    private static final String DATABASE_TABLE_CONTACTSTATUS = "contactstatus";
    private static final String DATABASE_TABLE_STATISTICESLOG = "statisticesLog";
    private static final String DATABASE_TABLE_CONTACTSSYNCLOG = "contactssynclog";
    private static final String DATABASE_TABLE_AUTOUPLOADTASK = "autouploadtask";
    private static final String DATABASE_TABLE_AUTOUPLOADMAPPING = "autouploadmapping";
    private static final String DATABASE_TABLE_THUMBNAIL = "thumbnail";
    private static final String DATABASE_TABLE_LOCALFILE = "localfile";
    private static final String DATABASE_TABLE_FAVORITES = "favorites";
    private static final String DATABASE_TABLE_RECOMMANDAPP = "recommandapp";
    private static final String DATABASE_TABLE_RECOMMANDMAPPING = "recommandmapping";
    private static final String DATABASE_TABLE_SHAREDGROUP = "sharedgroup";
    private static final String DATABASE_TABLE_SHAREDGROUPMEMBERS = "sharedgroupmembers";
    private static final String DATABASE_TABLE_FRIENDINFO = "friendinfo";
    private static final String DATABASE_TABLE_FRIENDGROUPINFO = "friendgroupinfo";

    /**
     * Indexed by the table part of a match code, so element i must be the table whose *_BASE
     * constant is (i << BASE_SHIFT). A new table has to be appended here and given the next
     * multiplier below, or the CRUD methods will address the wrong table.
     */
    private static final String[] TABLE_NAMES = { DATABASE_TABLE_FILE, DATABASE_TABLE_MEDIA,
            DATABASE_TABLE_TASK, DATABASE_TABLE_MESSAGE, DATABASE_TABLE_CONTACTSTATUS,
            DATABASE_TABLE_STATISTICESLOG, DATABASE_TABLE_CONTACTSSYNCLOG,
            DATABASE_TABLE_AUTOUPLOADTASK, DATABASE_TABLE_AUTOUPLOADMAPPING,
            DATABASE_TABLE_THUMBNAIL, DATABASE_TABLE_LOCALFILE, DATABASE_TABLE_FAVORITES,
            DATABASE_TABLE_RECOMMANDAPP, DATABASE_TABLE_RECOMMANDMAPPING,
            DATABASE_TABLE_SHAREDGROUP, DATABASE_TABLE_SHAREDGROUPMEMBERS,
            DATABASE_TABLE_FRIENDINFO, DATABASE_TABLE_FRIENDGROUPINFO };

    /**
     * The multiplier k here pairs with TABLE_NAMES[k]. For example, task is 2 << 12 = 8192 and
     * TABLE_NAMES[2] is the task table, and autouploadtask is 7 << 12 with TABLE_NAMES[7] being
     * the autouploadtask table.
     */
    private static final int NORNEVIK_FILE_BASE = (0 << BASE_SHIFT);
    @Deprecated
    private static final int NORNEVIK_MEDIA_BASE = (1 << BASE_SHIFT);
    private static final int NORNEVIK_TASK_BASE = (2 << BASE_SHIFT);
    private static final int NORNEVIK_MESSAGE_BASE = (3 << BASE_SHIFT);
    private static final int NORNEVIK_CONTACTSTATUS_BASE = (4 << BASE_SHIFT);
    private static final int NORNEVIK_STATISTICESLOG_BASE = (5 << BASE_SHIFT);
    private static final int NORNEVIK_CONTACTSSYNCLOG_BASE = (6 << BASE_SHIFT);
    private static final int NORNEVIK_AUTOUPLOADTASK_BASE = (7 << BASE_SHIFT);
    private static final int NORNEVIK_AUTOUPLOADMAPPING_BASE = (8 << BASE_SHIFT);
    private static final int NORNEVIK_THUMBNAIL_BASE = (9 << BASE_SHIFT);
    private static final int NORNEVIK_LOCALFILE_BASE = (10 << BASE_SHIFT);
    private static final int NORNEVIK_FAVORITES_BASE = (11 << BASE_SHIFT);
    private static final int NORNEVIK_RECOMMANDAPP_BASE = (12 << BASE_SHIFT);
    private static final int NORNEVIK_RECOMMANDMAPPING_BASE = (13 << BASE_SHIFT);
    private static final int NORNEVIK_SHAREDGROUP_BASE = (14 << BASE_SHIFT);
    private static final int NORNEVIK_SHAREDGROUPMEMBERS_BASE = (15 << BASE_SHIFT);
    private static final int NORNEVIK_FRIENDINFO_BASE = (16 << BASE_SHIFT);
    private static final int NORNEVIK_FRIENDGROUPINFO_BASE = (17 << BASE_SHIFT);

    /**
     * Each table gets two codes: its base for the whole table and base + 1 for one row by _id. The
     * file table uses 0 and 1, so a code of 0 is a real match and not a sentinel, unlike
     * UriMatcher.NO_MATCH, which is -1.
     */
    private static final int NORNEVIK_FILE = NORNEVIK_FILE_BASE;
    private static final int NORNEVIK_FILE_ID = NORNEVIK_FILE + 1;

    @Deprecated
    private static final int NORNEVIK_MEDIA = NORNEVIK_MEDIA_BASE;
    @Deprecated
    private static final int NORNEVIK_MEDIA_ID = NORNEVIK_MEDIA + 1;

    private static final int NORNEVIK_TASK = NORNEVIK_TASK_BASE;
    private static final int NORNEVIK_TASK_ID = NORNEVIK_TASK + 1;

    private static final int NORNEVIK_MESSAGE = NORNEVIK_MESSAGE_BASE;
    private static final int NORNEVIK_MESSAGE_ID = NORNEVIK_MESSAGE + 1;

    private static final int NORNEVIK_CONTACTSTATUS = NORNEVIK_CONTACTSTATUS_BASE;
    private static final int NORNEVIK_CONTACTSTATUS_ID = NORNEVIK_CONTACTSTATUS + 1;

    private static final int NORNEVIK_STATISTICESLOG = NORNEVIK_STATISTICESLOG_BASE;
    private static final int NORNEVIK_STATISTICESLOG_ID = NORNEVIK_STATISTICESLOG + 1;

    private static final int NORNEVIK_CONTACTSSYNCLOG = NORNEVIK_CONTACTSSYNCLOG_BASE;
    private static final int NORNEVIK_CONTACTSSYNCLOG_ID = NORNEVIK_CONTACTSSYNCLOG + 1;

    private static final int NORNEVIK_AUTOUPLOADTASK = NORNEVIK_AUTOUPLOADTASK_BASE;
    private static final int NORNEVIK_AUTOUPLOADTASK_ID = NORNEVIK_AUTOUPLOADTASK + 1;

    private static final int NORNEVIK_AUTOUPLOADMAPPING = NORNEVIK_AUTOUPLOADMAPPING_BASE;
    private static final int NORNEVIK_AUTOUPLOADMAPPING_ID = NORNEVIK_AUTOUPLOADMAPPING + 1;

    private static final int NORNEVIK_THUMBNAIL = NORNEVIK_THUMBNAIL_BASE;
    private static final int NORNEVIK_THUMBNAIL_ID = NORNEVIK_THUMBNAIL + 1;

    private static final int NORNEVIK_LOCALFILE = NORNEVIK_LOCALFILE_BASE;
    private static final int NORNEVIK_LOCALFILE_ID = NORNEVIK_LOCALFILE + 1;

    private static final int NORNEVIK_FAVORITES = NORNEVIK_FAVORITES_BASE;
    private static final int NORNEVIK_FAVORITES_ID = NORNEVIK_FAVORITES + 1;

    private static final int NORNEVIK_RECOMMANDAPP = NORNEVIK_RECOMMANDAPP_BASE;
    private static final int NORNEVIK_RECOMMANDAPP_ID = NORNEVIK_RECOMMANDAPP + 1;

    private static final int NORNEVIK_RECOMMANDMAPPING = NORNEVIK_RECOMMANDMAPPING_BASE;
    private static final int NORNEVIK_RECOMMANDMAPPING_ID = NORNEVIK_RECOMMANDMAPPING + 1;

    private static final int NORNEVIK_SHAREDGROUP = NORNEVIK_SHAREDGROUP_BASE;
    private static final int NORNEVIK_SHAREDGROUP_ID = NORNEVIK_SHAREDGROUP + 1;

    private static final int NORNEVIK_SHAREDGROUPMEMBERS = NORNEVIK_SHAREDGROUPMEMBERS_BASE;
    private static final int NORNEVIK_SHAREDGROUPMEMBERS_ID = NORNEVIK_SHAREDGROUPMEMBERS + 1;

    private static final int NORNEVIK_FRIENDINFO = NORNEVIK_FRIENDINFO_BASE;
    private static final int NORNEVIK_FRIENDINFO_ID = NORNEVIK_FRIENDINFO + 1;

    private static final int NORNEVIK_FRIENDGROUPINFO = NORNEVIK_FRIENDGROUPINFO_BASE;
    private static final int NORNEVIK_FRIENDGROUPINFO_ID = NORNEVIK_FRIENDGROUPINFO + 1;

    /**
     * Starts with NO_MATCH, so unregistered paths return -1. Since -1 >> 12 stays -1, the CRUD
     * methods reach their default branch and throw before that value is ever used as an array
     * index.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    //database handle
    private static SQLiteDatabase mDatabase;

    static {
        // Each table registers "name" for the whole table and "name/#" for one row. Because "#"
        // only matches a numeric segment, ContentUris.parseId in the id branches always sees
        // digits.
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "file", NORNEVIK_FILE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "file/#", NORNEVIK_FILE_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "media", NORNEVIK_MEDIA);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "media/#", NORNEVIK_MEDIA_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "task", NORNEVIK_TASK);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "task/#", NORNEVIK_TASK_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "message", NORNEVIK_MESSAGE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "message/#", NORNEVIK_MESSAGE_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "contactstatus", NORNEVIK_CONTACTSTATUS);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "contactstatus/#", NORNEVIK_CONTACTSTATUS_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "statisticeslog", NORNEVIK_STATISTICESLOG);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "statisticeslog/#", NORNEVIK_STATISTICESLOG_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "contactssynclog", NORNEVIK_CONTACTSSYNCLOG);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "contactssynclog/#", NORNEVIK_CONTACTSSYNCLOG_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadtask", NORNEVIK_AUTOUPLOADTASK);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadtask/#", NORNEVIK_AUTOUPLOADTASK_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadmapping", NORNEVIK_AUTOUPLOADMAPPING);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "autouploadmapping/#", NORNEVIK_AUTOUPLOADMAPPING_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "thumbnail", NORNEVIK_THUMBNAIL);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "thumbnail/#", NORNEVIK_THUMBNAIL_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "localfile", NORNEVIK_LOCALFILE);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "localfile/#", NORNEVIK_LOCALFILE_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "favorites", NORNEVIK_FAVORITES);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "favorites/#", NORNEVIK_FAVORITES_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "recommandapp", NORNEVIK_RECOMMANDAPP);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "recommandapp/#", NORNEVIK_RECOMMANDAPP_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "recommandmapping", NORNEVIK_RECOMMANDMAPPING);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "recommandmapping/#", NORNEVIK_RECOMMANDMAPPING_ID);

        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "sharedgroup", NORNEVIK_SHAREDGROUP);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "sharedgroup/#", NORNEVIK_SHAREDGROUP_ID);

        // This path segment differs from the table name it routes to. getType and the notification
        // URI built in delete use this segment, not the table name.
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "groupmembersuserinfo", NORNEVIK_SHAREDGROUPMEMBERS);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "groupmembersuserinfo/#", NORNEVIK_SHAREDGROUPMEMBERS_ID);
        
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "friendinfo", NORNEVIK_FRIENDINFO);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "friendinfo/#", NORNEVIK_FRIENDINFO_ID);
        
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "friendgroupinfo", NORNEVIK_FRIENDGROUPINFO);
        sURIMatcher.addURI(NORNEVIK_AUTHORITY, "friendgroupinfo/#", NORNEVIK_FRIENDGROUPINFO_ID);
    }

    public NornevikProvider() {
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Announces a change on NornevikContent.CONTENT_URI, the same URI query registers on its
     * cursors. It is used once after a whole batch rather than once per operation.
     */
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(NornevikContent.CONTENT_URI, null);
    }

    /**
     * Runs the batch inside one transaction on the shared database. super.applyBatch calls this
     * provider's insert, update and delete for each operation, and because they fetch the same
     * database object from getDatabase, their writes join this transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final Context context = getContext();
        final SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction in
            // the finally block rolls back every write in the batch, so the batch lands entirely
            // or not at all.
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only when every operation has returned. delete skips its own notification
            // while inTransaction is true, and the notifyChange call after this covers those
            // deletes.
            db.setTransactionSuccessful();
            notifyChange();
            return results;
        } finally {
            // Always ends the transaction, committing when it was marked successful and rolling
            // back otherwise.
            db.endTransaction();
        }
    }

    /**
     * Decodes the URI into a table and an optional row id, then runs SQLiteDatabase.query with
     * null groupBy and having. The resulting cursor is registered for change notifications on
     * NornevikContent.CONTENT_URI rather than on the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Uri changeURI = NornevikContent.CONTENT_URI;
        Cursor c = null;
        String id = null;
        int match = sURIMatcher.match(uri);
        // Table index from the upper bits of the code. For example, path "message/7" matches 12289
        // (3 << 12 plus 1), and 12289 >> 12 = 3 selects TABLE_NAMES[3], the message table.
        int table = match >> BASE_SHIFT;
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
            case NORNEVIK_CONTACTSTATUS:
            case NORNEVIK_STATISTICESLOG:
            case NORNEVIK_CONTACTSSYNCLOG:
            case NORNEVIK_AUTOUPLOADTASK:
            case NORNEVIK_AUTOUPLOADMAPPING:
            case NORNEVIK_THUMBNAIL:
            case NORNEVIK_LOCALFILE:
            case NORNEVIK_FAVORITES:
            case NORNEVIK_RECOMMANDAPP:
            case NORNEVIK_RECOMMANDMAPPING:
            case NORNEVIK_SHAREDGROUP:
            case NORNEVIK_SHAREDGROUPMEMBERS:
            case NORNEVIK_FRIENDINFO:
            case NORNEVIK_FRIENDGROUPINFO:
                // Whole-table URI: the caller's projection, selection, arguments and sort order
                // pass through unchanged, so a null selection returns every row.
                c = db.query(TABLE_NAMES[table], projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_MEDIA_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
            case NORNEVIK_CONTACTSTATUS_ID:
            case NORNEVIK_STATISTICESLOG_ID:
            case NORNEVIK_CONTACTSSYNCLOG_ID:
            case NORNEVIK_AUTOUPLOADTASK_ID:
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
            case NORNEVIK_THUMBNAIL_ID:
            case NORNEVIK_LOCALFILE_ID:
            case NORNEVIK_FAVORITES_ID:
            case NORNEVIK_RECOMMANDAPP_ID:
            case NORNEVIK_RECOMMANDMAPPING_ID:
            case NORNEVIK_SHAREDGROUP_ID:
            case NORNEVIK_SHAREDGROUPMEMBERS_ID:
            case NORNEVIK_FRIENDINFO_ID:
            case NORNEVIK_FRIENDGROUPINFO_ID:
                // parseId reads the last path segment as a long. Turning it back into a string
                // lets whereWithId write it into the SQL, and coming from a long it holds only
                // digits and an optional minus sign.
                id = String.valueOf(ContentUris.parseId(uri));
                // The id clause is combined with any caller selection, so "message/7" with
                // selection "level=2" queries "_id=7 AND (level=2)". selectionArgs still bind only
                // to the caller's placeholders, because the id is written directly into the text.
                c = db.query(TABLE_NAMES[table], projection, whereWithId(id, selection),
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Registration is skipped when the query returned null and when isTemporary() reports a
        // temporary provider instance.
        if ((c != null) && !isTemporary()) {
            c.setNotificationUri(context.getContentResolver(), changeURI);
        }
        return c;
    }

    /**
     * Returns a "vnd.android.cursor.dir/..." type for a whole-table URI and a
     * "vnd.android.cursor.item/..." type for a single-row URI, with the subtype taken from the URI
     * path segment. Unmatched URIs throw, as in the CRUD methods.
     */
    @Override
    public String getType(Uri uri) {

        String strType = null;
        int match = sURIMatcher.match(uri);
        switch (match) {
            case NORNEVIK_FILE:
                strType = "vnd.android.cursor.dir/file";
                break;
            case NORNEVIK_FILE_ID:
                strType = "vnd.android.cursor.item/file";
                break;
            case NORNEVIK_MEDIA:
                strType = "vnd.android.cursor.dir/media";
                break;
            case NORNEVIK_MEDIA_ID:
                strType = "vnd.android.cursor.item/media";
                break;
            case NORNEVIK_TASK:
                strType = "vnd.android.cursor.dir/task";
                break;
            case NORNEVIK_TASK_ID:
                strType = "vnd.android.cursor.item/task";
                break;
            case NORNEVIK_MESSAGE:
                strType = "vnd.android.cursor.dir/message";
                break;
            case NORNEVIK_MESSAGE_ID:
                strType = "vnd.android.cursor.item/message";
                break;
            case NORNEVIK_CONTACTSTATUS:
                strType = "vnd.android.cursor.dir/contactstatus";
                break;
            case NORNEVIK_CONTACTSTATUS_ID:
                strType = "vnd.android.cursor.item/contactstatus";
                break;
            case NORNEVIK_STATISTICESLOG:
                strType = "vnd.android.cursor.dir/statisticeslog";
                break;
            case NORNEVIK_STATISTICESLOG_ID:
                strType = "vnd.android.cursor.item/statisticeslog";
                break;
            case NORNEVIK_CONTACTSSYNCLOG:
                strType = "vnd.android.cursor.dir/contactssynclog";
                break;
            case NORNEVIK_CONTACTSSYNCLOG_ID:
                strType = "vnd.android.cursor.item/contactssynclog";
                break;
            case NORNEVIK_AUTOUPLOADTASK:
                strType = "vnd.android.cursor.dir/autouploadtask";
                break;
            case NORNEVIK_AUTOUPLOADTASK_ID:
                strType = "vnd.android.cursor.item/autouploadtask";
                break;
            case NORNEVIK_AUTOUPLOADMAPPING:
                strType = "vnd.android.cursor.dir/autouploadmapping";
                break;
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
                strType = "vnd.android.cursor.item/autouploadmapping";
                break;
            case NORNEVIK_THUMBNAIL:
                strType = "vnd.android.cursor.dir/thumbnail";
                break;
            case NORNEVIK_THUMBNAIL_ID:
                strType = "vnd.android.cursor.item/thumbnail";
                break;
            case NORNEVIK_LOCALFILE:
                strType = "vnd.android.cursor.dir/localfile";
                break;
            case NORNEVIK_LOCALFILE_ID:
                strType = "vnd.android.cursor.item/localfile";
                break;
            case NORNEVIK_FAVORITES:
                strType = "vnd.android.cursor.dir/favorites";
                break;
            case NORNEVIK_FAVORITES_ID:
                strType = "vnd.android.cursor.item/favorites";
                break;
            case NORNEVIK_RECOMMANDAPP:
                strType = "vnd.android.cursor.dir/recommandapp";
                break;
            case NORNEVIK_RECOMMANDAPP_ID:
                strType = "vnd.android.cursor.item/recommandapp";
                break;
            case NORNEVIK_RECOMMANDMAPPING:
                strType = "vnd.android.cursor.dir/recommandmapping";
                break;
            case NORNEVIK_RECOMMANDMAPPING_ID:
                strType = "vnd.android.cursor.item/recommandmapping";
                break;
            case NORNEVIK_SHAREDGROUP:
                strType = "vnd.android.cursor.dir/sharedgroup";
                break;
            case NORNEVIK_SHAREDGROUP_ID:
                strType = "vnd.android.cursor.item/sharedgroup";
                break;
            // Subtype follows the URI segment "groupmembersuserinfo", not the name of the table it
            // reads.
            case NORNEVIK_SHAREDGROUPMEMBERS:
                strType = "vnd.android.cursor.dir/groupmembersuserinfo";
                break;
            case NORNEVIK_SHAREDGROUPMEMBERS_ID:
                strType = "vnd.android.cursor.item/groupmembersuserinfo";
                break;
            case NORNEVIK_FRIENDINFO:
                strType = "vnd.android.cursor.dir/friendinfo";
                break;
            case NORNEVIK_FRIENDINFO_ID:
                strType = "vnd.android.cursor.item/friendinfo";
                break;
            case NORNEVIK_FRIENDGROUPINFO:
                strType = "vnd.android.cursor.dir/friendgroupinfo";
                break;
            case NORNEVIK_FRIENDGROUPINFO_ID:
                strType = "vnd.android.cursor.item/friendgroupinfo";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return strType;
    }

    /**
     * Accepts only whole-table URIs: an id URI such as "task/5" falls to the default branch and
     * throws. The new row's id is appended to the request URI, so inserting into "task" with new
     * row id 12 returns a URI ending in "task/12".
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri selectUri = null;
        Uri ret = null;
        int match = sURIMatcher.match(uri);
        long id = -1;
        int table = match >> BASE_SHIFT;
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
            case NORNEVIK_CONTACTSTATUS:
            case NORNEVIK_STATISTICESLOG:
            case NORNEVIK_CONTACTSSYNCLOG:
            case NORNEVIK_AUTOUPLOADTASK:
            case NORNEVIK_AUTOUPLOADMAPPING:
            case NORNEVIK_THUMBNAIL:
            case NORNEVIK_LOCALFILE:
            case NORNEVIK_FAVORITES:
            case NORNEVIK_RECOMMANDAPP:
            case NORNEVIK_RECOMMANDMAPPING:
            case NORNEVIK_SHAREDGROUP:
            case NORNEVIK_SHAREDGROUPMEMBERS:
            case NORNEVIK_FRIENDINFO:
            case NORNEVIK_FRIENDGROUPINFO:
                // db.insert returns the new row id, or -1 when SQLite reports an error. In that
                // case the returned URI ends in "/-1" and the change notification below is still
                // sent.
                id = db.insert(TABLE_NAMES[table], null, values);
                selectUri = ContentUris.withAppendedId(uri, id);
                ret = selectUri;
                // Notifies the request URI rather than the provider-wide URI, and does so even
                // inside the applyBatch transaction, unlike delete.
                context.getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return ret;
    }

    /**
     * Deletes either every row matching the selection in a table or the one row named by the URI
     * id, further limited by the selection, and returns the row count. A null selection on a
     * whole-table URI deletes every row, as SQLiteDatabase.delete does.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String id;
        int match = sURIMatcher.match(uri);
        int table = match >> BASE_SHIFT;
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int rowsAffected = 0;
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
            case NORNEVIK_CONTACTSTATUS:
            case NORNEVIK_STATISTICESLOG:
            case NORNEVIK_CONTACTSSYNCLOG:
            case NORNEVIK_AUTOUPLOADTASK:
            case NORNEVIK_AUTOUPLOADMAPPING:
            case NORNEVIK_THUMBNAIL:
            case NORNEVIK_LOCALFILE:
            case NORNEVIK_FAVORITES:
            case NORNEVIK_RECOMMANDAPP:
            case NORNEVIK_RECOMMANDMAPPING:
            case NORNEVIK_SHAREDGROUP:
            case NORNEVIK_SHAREDGROUPMEMBERS:
            case NORNEVIK_FRIENDINFO:
            case NORNEVIK_FRIENDGROUPINFO:
                rowsAffected = db.delete(TABLE_NAMES[table], selection, selectionArgs);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_MEDIA_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
            case NORNEVIK_CONTACTSTATUS_ID:
            case NORNEVIK_STATISTICESLOG_ID:
            case NORNEVIK_CONTACTSSYNCLOG_ID:
            case NORNEVIK_AUTOUPLOADTASK_ID:
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
            case NORNEVIK_THUMBNAIL_ID:
            case NORNEVIK_LOCALFILE_ID:
            case NORNEVIK_FAVORITES_ID:
            case NORNEVIK_RECOMMANDAPP_ID:
            case NORNEVIK_RECOMMANDMAPPING_ID:
            case NORNEVIK_SHAREDGROUP_ID:
            case NORNEVIK_SHAREDGROUPMEMBERS_ID:
            case NORNEVIK_FRIENDINFO_ID:
            case NORNEVIK_FRIENDGROUPINFO_ID:
                // Same id handling as in query: "favorites/4" with selection "status=0" deletes
                // where "_id=4 AND (status=0)", so at most one row goes.
                id = String.valueOf(ContentUris.parseId(uri));
                rowsAffected = db.delete(TABLE_NAMES[table], whereWithId(id, selection),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notification is skipped when nothing was deleted and whenever a transaction is open.
        // Inside applyBatch a transaction is always open, and the batch's own notifyChange covers
        // these deletes.
        if ((rowsAffected > 0) && !db.inTransaction()) {
            // The first path segment is the URI name, for example "friendinfo" from
            // "friendinfo/3", so observers are told on NornevikContent.CONTENT_URI +
            // "/friendinfo". For shared group members this segment is "groupmembersuserinfo".
            String volume = uri.getPathSegments().get(0);
            Uri suri = Uri.parse(NornevikContent.CONTENT_URI + "/" + volume);

            context.getContentResolver().notifyChange(suri, null);
        }
        return rowsAffected;
    }

    /**
     * Uses the same routing as delete to apply values to matching rows; an id URI limits the
     * update to that _id combined with the selection. The request URI is notified only when at
     * least one row changed, and unlike delete this happens inside a transaction too.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String id;

        int match = sURIMatcher.match(uri);
        int rowsAffected = 0;
        int table = match >> BASE_SHIFT;
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        switch (match) {
            case NORNEVIK_FILE:
            case NORNEVIK_MEDIA:
            case NORNEVIK_TASK:
            case NORNEVIK_MESSAGE:
            case NORNEVIK_CONTACTSTATUS:
            case NORNEVIK_STATISTICESLOG:
            case NORNEVIK_CONTACTSSYNCLOG:
            case NORNEVIK_AUTOUPLOADTASK:
            case NORNEVIK_AUTOUPLOADMAPPING:
            case NORNEVIK_THUMBNAIL:
            case NORNEVIK_LOCALFILE:
            case NORNEVIK_FAVORITES:
            case NORNEVIK_RECOMMANDAPP:
            case NORNEVIK_RECOMMANDMAPPING:
            case NORNEVIK_SHAREDGROUP:
            case NORNEVIK_SHAREDGROUPMEMBERS:
            case NORNEVIK_FRIENDINFO:
            case NORNEVIK_FRIENDGROUPINFO:
                rowsAffected = db.update(TABLE_NAMES[table], values, selection, selectionArgs);
                break;
            case NORNEVIK_FILE_ID:
            case NORNEVIK_MEDIA_ID:
            case NORNEVIK_TASK_ID:
            case NORNEVIK_MESSAGE_ID:
            case NORNEVIK_CONTACTSTATUS_ID:
            case NORNEVIK_STATISTICESLOG_ID:
            case NORNEVIK_CONTACTSSYNCLOG_ID:
            case NORNEVIK_AUTOUPLOADTASK_ID:
            case NORNEVIK_AUTOUPLOADMAPPING_ID:
            case NORNEVIK_THUMBNAIL_ID:
            case NORNEVIK_LOCALFILE_ID:
            case NORNEVIK_FAVORITES_ID:
            case NORNEVIK_RECOMMANDAPP_ID:
            case NORNEVIK_RECOMMANDMAPPING_ID:
            case NORNEVIK_SHAREDGROUP_ID:
            case NORNEVIK_SHAREDGROUPMEMBERS_ID:
            case NORNEVIK_FRIENDINFO_ID:
            case NORNEVIK_FRIENDGROUPINFO_ID:
                id = String.valueOf(ContentUris.parseId(uri));
                rowsAffected = db
                        .update(TABLE_NAMES[table], values, whereWithId(id, selection),
                                selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (rowsAffected > 0) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

    /**
     * Closes and forgets the shared database so the next getDatabase call opens the file afresh.
     * Being static synchronized, it holds the same class lock as getDatabase and cannot interleave
     * with an open.
     */
    private static synchronized void dispose() {
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabase = null;
    }

    /**
     * Returns the one writable database shared by every provider instance and static helper,
     * opening it on first use. Opening through DatabaseHelper runs its onCreate for a new file, or
     * onUpgrade when the stored version is below DATABASE_VERSION, so the first caller bears that
     * schema work.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }
        DatabaseHelper openHelper = new DatabaseHelper(context, DATABASE_NAME);
        // Only the returned database is stored, not the helper, and dispose closes that database
        // directly.
        mDatabase = openHelper.getWritableDatabase();
        return mDatabase;
    }

    /**
     * Opens the database if needed just to read its file path, so calling this can also trigger
     * creation or upgrade.
     */
    private static String getDBPath(Context context) {
        SQLiteDatabase db = getDatabase(context);
        String dbPath = db.getPath();
        return dbPath;
    }

    /**
     * Empties every table, resets the autoincrement counters and reinserts the root row, leaving
     * the data as createDatabase would. The statements run one by one outside any explicit
     * transaction, and no change notification is sent.
     */
    public static void clearDBTable(Context context) {
        SQLiteDatabase db = getDatabase(context);
        Log.info(TAG, "clearDBTable");
        db.execSQL("delete from " + DATABASE_TABLE_FILE);
        db.execSQL("delete from " + DATABASE_TABLE_MEDIA);
        db.execSQL("delete from " + DATABASE_TABLE_MESSAGE);
        db.execSQL("delete from " + DATABASE_TABLE_TASK);
        db.execSQL("delete from " + DATABASE_TABLE_CONTACTSTATUS);
        db.execSQL("delete from " + DATABASE_TABLE_STATISTICESLOG);
        db.execSQL("delete from " + DATABASE_TABLE_CONTACTSSYNCLOG);
        db.execSQL("delete from " + DATABASE_TABLE_AUTOUPLOADMAPPING);
        db.execSQL("delete from " + DATABASE_TABLE_AUTOUPLOADTASK);
        db.execSQL("delete from " + DATABASE_TABLE_THUMBNAIL);
        db.execSQL("delete from " + DATABASE_TABLE_LOCALFILE);
        db.execSQL("delete from " + DATABASE_TABLE_FAVORITES);
        db.execSQL("delete from " + DATABASE_TABLE_RECOMMANDAPP);
        db.execSQL("delete from " + DATABASE_TABLE_RECOMMANDMAPPING);
        db.execSQL("delete from " + DATABASE_TABLE_SHAREDGROUP);
        db.execSQL("delete from " + DATABASE_TABLE_SHAREDGROUPMEMBERS);
        db.execSQL("delete from " + DATABASE_TABLE_FRIENDINFO);
        db.execSQL("delete from " + DATABASE_TABLE_FRIENDGROUPINFO);
        // Resets every counter kept in sqlite_sequence, so the next row inserted into an emptied
        // table gets _id 1. The root row inserted next therefore gets _id 1 in the file table.
        db.execSQL("update sqlite_sequence set seq=0");
        // Must follow the deletes and the counter reset. createDatabase and the version 10 upgrade
        // step also insert this row after building the file table.
        installRootFile(db);
    }

    /**
     * Builds the full current schema on a brand-new file. Every create method uses CREATE TABLE IF
     * NOT EXISTS, but the indexes use plain CREATE INDEX, so this whole sequence must run only
     * once per database.
     */
    private static void createDatabase(SQLiteDatabase db) {
        createFileTable(db);
        createMediaTable(db);
        createTaskTable(db);
        createMessageTable(db);
        createContactStatus(db);
        createStatisticeslog(db);
        createContactsSyncLog(db);
        createThumbnailTable(db);
        createLocalFileTable(db);
        createFavoritesTable(db);
        createAutoUploadTask(db);
        createAutoUploadMapping(db);
        createRecommandAppTable(db);
        createRecommandMappingTable(db);
        createSharedGroup(db);
        createSharedGroupMembers(db);
        createFriendInfo(db);
        createFriendGroupInfo(db);
        // Runs after the file, media, task, contact status and statistics log tables exist,
        // because it indexes all five.
        createVersion1Index(db);
        // Comes last because it inserts into the file table created at the start.
        installRootFile(db);
    }

    /**
     * Copies the database file to Const.PATH_DIR_BACKUP under a per-user name, creating the
     * directory first. It does this only when Common.isSDCardAvailable() returns true and does
     * nothing otherwise.
     */
    public static void saveDB(Context context, String userName) {
        if (Common.isSDCardAvailable()) {
            File destDir = new File(Const.PATH_DIR_BACKUP);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            File srcFile = new File(getDBPath(context));
            // The name depends only on the user name, so saveDB and coverDB for the same user
            // address the same backup file.
            File destFile = new File(Const.PATH_DIR_BACKUP, userName + "_" + "nornevik");
            Common.copy(srcFile, destFile);
        }
    }

    /**
     * Copies a user's backup over the live database file when storage is available and the backup
     * exists; otherwise it does nothing. The next getDatabase call reopens the copied file, and
     * onUpgrade runs then if that file's stored version is below DATABASE_VERSION.
     */
    public static void coverDB(Context context, String userName) {
        if (Common.isSDCardAvailable()) {
            File srcFile = new File(Const.PATH_DIR_BACKUP, userName + "_" + "nornevik");
            if (srcFile.exists()) {
                // getDBPath opens the database if it is not open yet, so the path is read before
                // the database is closed below.
                File destFile = new File(getDBPath(context));
                // Holding the class lock across dispose and the copy blocks getDatabase, which
                // synchronizes on the same lock, so no caller can reopen the file while it is
                // being overwritten.
                synchronized (NornevikProvider.class) {
                    dispose();
                    Common.copy(srcFile, destFile);
                }
            }
        }
    }

    /**
     * Inserts the root row of the file table. Its fnid is the fingerprint of Const.ROOT_DIR, its
     * parent id is "0", its name "root", its ftype 1, fgcid a constant, and size and date 0; the
     * remaining columns stay null. The values are written into the statement text rather than
     * bound as arguments.
     */
    static void installRootFile(SQLiteDatabase db) {
        String COMMAND_INSERT_ROOT_NODE = "insert into "
                + DATABASE_TABLE_FILE
                + " (fnid, fpid, fname, ftype, fgcid, fsize, fdate) values ("
                + "'" + Common.computeFingerprint(Const.ROOT_DIR) + "', " + "'" + "0" + "', " + "'"
                + "root" + "', " + 1 + ", " + "'" + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF" + "', "
                + 0 + ", " + 0 + ")";
        db.execSQL(COMMAND_INSERT_ROOT_NODE);
    }

    /**
     * Creates the file table with its full current column set, which is why onUpgrade skips the
     * filelastmodifydate, writable and outsidechain ALTER steps after it has just rebuilt this
     * table. It creates no indexes; the file indexes come from createVersion1Index.
     */
    static void createFileTable(SQLiteDatabase db) {
        String COMMAND_CREATE_FILE_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_FILE + " (" + "_id INTEGER PRIMARY KEY autoincrement, "
                + "fnid TEXT, " + "fpid TEXT, " + "fname TEXT, " + "fpath TEXT, " + "fhost_id"
                + " INTEGER, " + "ftype" + " INT1, " + "fgcid TEXT, "
                + "fsize INTEGER, " + "fdate INTEGER, " + "filelastmodifydate INTEGER, "
                + "writable INTEGER, " + "outsidechain INTEGER, " + "fshare_id TEXT, "
                + "flan_share_id" + " INTEGER)";
        db.execSQL(COMMAND_CREATE_FILE_LIST_TABLE);
    }

    @Deprecated
    static void createMediaTable(SQLiteDatabase db) {
        String COMMAND_CREATE_MEDIA_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_MEDIA + " (" + "_id INTEGER PRIMARY KEY autoincrement, "
                + "mmId INTEGER, " + "filesize INTEGER, " + "fullPath TEXT, "
                + "mdate INTEGER, " + "mstate INTEGER, " + "mtype INTEGER)";
        db.execSQL(COMMAND_CREATE_MEDIA_LIST_TABLE);
    }

    /**
     * Creates the message table with indexes on msgtype, level and key. Dropping the table in the
     * version 8 upgrade step drops these indexes too, and calling this method recreates both.
     */
    static void createMessageTable(SQLiteDatabase db) {
        String COMMAND_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_MESSAGE + " (" + "_id INTEGER PRIMARY KEY autoincrement, "
                + "title TEXT, " + "twotitle TEXT, " + "key TEXT, " + "datetime INTEGER, "
                + "msgtype INTEGER, " + "level INTEGER, " + "deleted INTEGER, " + "detail TEXT)";
        db.execSQL(COMMAND_CREATE_MESSAGE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_MESSAGE, "msgtype"));
        db.execSQL(createIndex(DATABASE_TABLE_MESSAGE, "level"));
        db.execSQL(createIndex(DATABASE_TABLE_MESSAGE, "key"));
    }

    /**
     * Includes source and display_name, the two columns that older task tables receive through
     * ALTER TABLE in onUpgrade. Its indexes come from createVersion1Index.
     */
    static void createTaskTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TASK_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_TASK + " (" + "_id INTEGER PRIMARY KEY autoincrement, "
                + "ttype INTEGER, " + "tstate INTEGER, " + "tnid TEXT, " + "tpid TEXT, "
                + "tgcid CHAR(64), " + "tshare_id INTEGER, " + "tlan_share_id INTEGER, "
                + "thost_id INTEGER, " + "tsize INTEGER, " + "tname TEXT, " + "tpath TEXT, "
                + "server_path TEXT, " + "tlastmodifydate TEXT, " + "tdate TEXT, "
                + "modify_file INTEGER, " + "imageCompress INTEGER, "
                + "imageQuality INTEGER, " + "imageSize INTEGER, " + "display_name TEXT, "
                + "source INTEGER)";

        db.execSQL(COMMAND_CREATE_TASK_LIST_TABLE);
    }

    /**
     * Contacts sync log table with an index on datetime. It is built either here at first creation
     * or in the version 2 upgrade step.
     */
    static void createContactsSyncLog(SQLiteDatabase db) {
        String COMMAND_CREATE_CONTACTSSYNCLOG_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_CONTACTSSYNCLOG
                + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "datetime INTEGER, "
                + "syncmode INTEGER, " + "syncresult INTEGER, " + "remoteadd INTEGER, "
                + "remotedelete INTEGER, " + "remoteupdate INTEGER, " + "localadd INTEGER, "
                + "localupdate INTEGER, " + "localdelete INTEGER) ";
        db.execSQL(COMMAND_CREATE_CONTACTSSYNCLOG_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_CONTACTSSYNCLOG, "datetime"));
    }

    /**
     * Its indexes on contactid and serverid come from createVersion1Index, so every path that
     * creates this table also runs that method afterwards.
     */
    static void createContactStatus(SQLiteDatabase db) {
        String COMMAND_CREATE_CONTACTSTATUS_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_CONTACTSTATUS + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "contactid INTEGER, "
                + "contactversion INTEGER, " + "serverid INTEGER) ";
        db.execSQL(COMMAND_CREATE_CONTACTSTATUS_TABLE);
    }

    /**
     * Statistics log table, whose source, status and fileext indexes come from
     * createVersion1Index. onUpgrade empties this table at the end of every upgrade.
     */
    static void createStatisticeslog(SQLiteDatabase db) {
        String COMMAND_CREATE_STATISTICESLOG_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_STATISTICESLOG + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "filepath TEXT, "
                + "fileext TEXT, " + "etime INTEGER, " + "stime INTEGER, " + "status INTEGER, "
                + "filesize INTEGER, " + "source INTEGER) ";
        db.execSQL(COMMAND_CREATE_STATISTICESLOG_TABLE);
    }

    /**
     * Creates the indexes for the file, media, task, contact status and statistics log tables,
     * which must all exist first. Because plain CREATE INDEX fails on an existing name, this runs
     * either from createDatabase or from the version 2 upgrade step, never both on one database.
     */
    static void createVersion1Index(SQLiteDatabase db) {
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "fnid"));
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "fpid"));
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "ftype"));
        db.execSQL(createIndex(DATABASE_TABLE_FILE, "fname"));

        db.execSQL(createIndex(DATABASE_TABLE_MEDIA, "mmId"));
        db.execSQL(createIndex(DATABASE_TABLE_MEDIA, "mstate"));
        db.execSQL(createIndex(DATABASE_TABLE_MEDIA, "mtype"));

        db.execSQL(createIndex(DATABASE_TABLE_TASK, "ttype"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "tstate"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "tpath"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "modify_file"));
        db.execSQL(createIndex(DATABASE_TABLE_TASK, "tnid"));

        db.execSQL(createIndex(DATABASE_TABLE_CONTACTSTATUS, "contactid"));
        db.execSQL(createIndex(DATABASE_TABLE_CONTACTSTATUS, "serverid"));

        db.execSQL(createIndex(DATABASE_TABLE_STATISTICESLOG, "source"));
        db.execSQL(createIndex(DATABASE_TABLE_STATISTICESLOG, "status"));
        db.execSQL(createIndex(DATABASE_TABLE_STATISTICESLOG, "fileext"));
    }

    /**
     * Auto-upload task table indexed on mediaid, mimetype and importtime; the version 6 upgrade
     * step also creates it.
     */
    static void createAutoUploadTask(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_AUTOUPLOADTASK + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "mappingid INTEGER, "
                + "filename TEXT, " + "filepath TEXT, " + "mediaid INTEGER, "
                + "mimetype INTEGER, " + "importtime INTEGER, " + "filesize INTEGER, "
                + "serverid TEXT) ";

        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADTASK, "mediaid"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADTASK, "mimetype"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADTASK, "importtime"));
    }

    /**
     * Auto-upload mapping table indexed on localid, serverid and uploaded; the version 6 upgrade
     * step creates it together with the auto-upload task table.
     */
    static void createAutoUploadMapping(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_AUTOUPLOADMAPPING + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "localid TEXT, "
                + "serverid TEXT, " + "mimetype INTEGER, " + "filesize INTEGER, "
                + "uploaded INTEGER) ";

        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADMAPPING, "localid"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADMAPPING, "serverid"));
        db.execSQL(createIndex(DATABASE_TABLE_AUTOUPLOADMAPPING, "uploaded"));
    }

    /**
     * Thumbnail table indexed on gcid; the version 7 upgrade step creates it.
     */
    static void createThumbnailTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_THUMBNAIL + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "gcid TEXT, " + "type INTEGER)";
        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_THUMBNAIL, "gcid"));
    }

    /**
     * Local file table indexed on lfType; the version 7 upgrade step creates it alongside the
     * thumbnail table.
     */
    static void createLocalFileTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_LOCALFILE + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "lfPath TEXT, "
                + "lfName TEXT, " + "lfSize INTEGER, " + "lfDate INTEGER, " + "lfType TEXT)";
        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_LOCALFILE, "lfType"));
    }

    /**
     * Favorites table indexed on status, nodeid and ppath; the version 9 upgrade step creates it.
     */
    static void createFavoritesTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_FAVORITES + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "nodeid TEXT, " + "ppath TEXT, "
                + "filename TEXT, " + "status INTEGER, " + "filesize INTEGER, "
                + "hostid INTEGER, " + "datetime INTEGER, " + "gicd TEXT)";
        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_FAVORITES, "status"));
        db.execSQL(createIndex(DATABASE_TABLE_FAVORITES, "nodeid"));
        db.execSQL(createIndex(DATABASE_TABLE_FAVORITES, "ppath"));
    }

    /**
     * The version 11 upgrade step drops this table and rebuilds it through here, so rows stored
     * before that version are discarded.
     */
    static void createRecommandAppTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_RECOMMANDAPP + " (" + "_id INTEGER PRIMARY KEY autoincrement, "
                + "appname TEXT, " + "appinfo TEXT, " + "downurl TEXT)";

        db.execSQL(COMMAND_CREATE_TABLE);
    }

    /**
     * Rebuilt in the version 11 upgrade step after its drop, which also removed its type index, so
     * the index creation here does not collide.
     */
    static void createRecommandMappingTable(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_RECOMMANDMAPPING + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "type TEXT, " + "hostid INTEGER)";

        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_RECOMMANDMAPPING, "type"));
    }

    /**
     * Shared group table indexed on lastmodifytime, path and foldersize; the version 14 upgrade
     * step creates it.
     */
    static void createSharedGroup(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_SHAREDGROUP + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "create_account TEXT, "
                + "create_id INTEGER, " + "foldersize INTEGER, " + "invite INTEGER, "
                + "members_count INTEGER, " + "nsid TEXT, " + "path TEXT, "
                + "role TEXT, " + "shared_status TEXT, " + "lastmodifytime INTEGER)";

        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_SHAREDGROUP, "lastmodifytime"));
        db.execSQL(createIndex(DATABASE_TABLE_SHAREDGROUP, "path"));
        db.execSQL(createIndex(DATABASE_TABLE_SHAREDGROUP, "foldersize"));
    }

    /**
     * Shared group members table indexed on nsid. It is reached through the "groupmembersuserinfo"
     * URI and created by the version 14 upgrade step.
     */
    static void createSharedGroupMembers(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_SHAREDGROUPMEMBERS + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "userName TEXT, "
                + "sharestatus TEXT, " + "role TEXT, " + "nsid TEXT, "
                + "lastModifyTime INTEGER)";

        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_SHAREDGROUPMEMBERS, "nsid"));
    }

    /**
     * Friend info table indexed on groupid and email; the version 15 upgrade step creates it.
     */
    static void createFriendInfo(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_FRIENDINFO + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "emact TEXT, "
                + "email TEXT, " + "icon TEXT, " + "iconhost TEXT, " + "nickname TEXT, "
                + "phact TEXT, " + "phone TEXT, " + "remark TEXT, " + "groupid INTEGER, "
                + "friendid INTEGER)";

        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_FRIENDINFO, "groupid"));
        db.execSQL(createIndex(DATABASE_TABLE_FRIENDINFO, "email"));
    }

    /**
     * Friend group table indexed on groupid; the version 15 upgrade step creates it together with
     * the friend info table.
     */
    static void createFriendGroupInfo(SQLiteDatabase db) {
        String COMMAND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + DATABASE_TABLE_FRIENDGROUPINFO + " ("
                + "_id INTEGER PRIMARY KEY autoincrement, " + "groupname TEXT, "
                + "groupid INTEGER, " + "groupproperty INTEGER)";

        db.execSQL(COMMAND_CREATE_TABLE);
        db.execSQL(createIndex(DATABASE_TABLE_FRIENDGROUPINFO, "groupid"));
    }

    /**
     * Builds a CREATE INDEX statement named after the lowercased table and the column:
     * createIndex("statisticesLog", "source") gives "create index statisticeslog_source on
     * statisticesLog (source);". The statement has no IF NOT EXISTS, so running it for an index
     * that already exists makes execSQL throw.
     */
    static String createIndex(String tableName, String columnName) {
        return "create index " + tableName.toLowerCase() + "_" + columnName + " on "
                + tableName + " (" + columnName + ");";
    }

    private String whereWith(String where, String selection) {
        String strWhere = where;
        if (selection != null) {
            StringBuilder sb = new StringBuilder(where);
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
            strWhere = sb.toString();
        }
        return strWhere;
    }

    /**
     * Prefixes the caller's selection with an _id test and wraps the selection in parentheses so
     * an OR inside it cannot widen the match. For id "42", the selection "a=1 OR b=2" gives
     * "_id=42 AND (a=1 OR b=2)", and a null selection gives just "_id=42".
     */
    private String whereWithId(String id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id=");
        sb.append(id);
        if (selection != null) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * SQLiteOpenHelper for nornevik.db. At open time it decides whether to build the schema from
     * scratch or run the upgrade steps, based on the version stored in the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        Context mContext;

        DatabaseHelper(Context context, String name) {
            // A null cursor factory selects the default cursor type. DATABASE_VERSION is the
            // version that onCreate or onUpgrade brings the file to.
            super(context, name, null, DATABASE_VERSION);
            mContext = context;
        }

        //Create tables on first create
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the current schema directly, so a new install never runs any onUpgrade step.
            createDatabase(db);
        }

        /**
         * Applies, in ascending order, every step whose guard the stored version satisfies, so one
         * call can span many versions. Starting from version 9, for example, it rebuilds the file
         * table, recreates the recommendation tables, skips the file column ALTERs, then adds the
         * shared group and friend tables. Each step must work on the schema of the stored version
         * plus all earlier steps.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Logs both versions before any schema change, so a failure in a later step can be
            // matched to its starting version.
            Log.info(TAG, "oldversion=" + oldVersion + " newversion=" + newVersion);
            // Brings a version 1 database forward by adding three tables, every index from
            // createVersion1Index and the source column of the task table.
            if (oldVersion < 2) {
                createContactStatus(db);
                createStatisticeslog(db);
                createVersion1Index(db);
                createContactsSyncLog(db);

                db.execSQL("alter table " + DATABASE_TABLE_TASK + " add column source INTEGER;");
            }

            if (oldVersion < 4) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MEDIA + ";");
                createMediaTable(db);
                // createMediaTable creates no indexes, so the three media indexes are added here.
                // Even when the version 2 step has just created them, the drop above removed them
                // with the table, so these statements do not collide.
                db.execSQL(createIndex(DATABASE_TABLE_MEDIA, "mmId"));
                db.execSQL(createIndex(DATABASE_TABLE_MEDIA, "mstate"));
                db.execSQL(createIndex(DATABASE_TABLE_MEDIA, "mtype"));
            }

            if (oldVersion < 5) {
                db.execSQL("alter table " + DATABASE_TABLE_TASK + " add column display_name TEXT;");
            }

            if (oldVersion < 6) {
                createAutoUploadMapping(db);
                createAutoUploadTask(db);
            }

            if (oldVersion < 7) {
                createThumbnailTable(db);
                createLocalFileTable(db);
            }

            if (oldVersion < 8) {
                // Drop and recreate discards every stored message. createMessageTable then
                // recreates the table's indexes as well.
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MESSAGE + ";");
                createMessageTable(db);
            }

            if (oldVersion < 9) {
                createFavoritesTable(db);
            }

            // Rebuilds the file table empty with the current columns and puts back the root row,
            // so all file rows from before are lost.
            if (oldVersion < 10) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FILE + ";");
                createFileTable(db);
                installRootFile(db);
            }

            if (oldVersion < 11) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RECOMMANDAPP + ";");
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RECOMMANDMAPPING + ";");
                createRecommandAppTable(db);
                createRecommandMappingTable(db);
            }
            
            // Guarded by oldVersion > 9 because a database at version 9 or below has just had the
            // file table rebuilt with this column, and adding it twice would fail as a duplicate
            // column. Starting from 10 or 11 the column is added; from 12 up it already exists.
            if (oldVersion > 9 && oldVersion < 12) {
                db.execSQL("alter table " + DATABASE_TABLE_FILE + " add column "
                        + "filelastmodifydate" + " INTEGER;");
            }
            
            // Same guard for writable and outsidechain. Starting from 10, 11 or 12 both columns
            // are added, while starting from 9 or lower the rebuilt table already has them.
            if (oldVersion > 9 && oldVersion < 13) {
                db.execSQL("alter table " + DATABASE_TABLE_FILE + " add column "
                        + "writable" + " INTEGER;");
                db.execSQL("alter table " + DATABASE_TABLE_FILE + " add column "
                        + "outsidechain" + " INTEGER;");
            }
            
            if (oldVersion < 14) {
                createSharedGroup(db);
                createSharedGroupMembers(db);
            }

            if (oldVersion < 15) {
                createFriendInfo(db);
                createFriendGroupInfo(db);
            }

            // Runs on every upgrade, whatever the starting version, and clears all statistics log
            // rows.
            db.execSQL("DELETE FROM " + DATABASE_TABLE_STATISTICESLOG + ";");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
        }
    }

}
