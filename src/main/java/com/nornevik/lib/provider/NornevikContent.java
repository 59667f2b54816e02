/*
 * Maps rows of a content provider under AUTHORITY to plain Java objects. Each nested subclass of
 * the abstract base names one table path under CONTENT_URI and a projection whose column order its
 * restore method reads by position; its toContentValues writes every projected column except _id.
 * Static helpers on the subclasses run ContentResolver queries, deletes and batches, and turn the
 * first row or all rows into objects through getContent or restore. The base keeps the row id and
 * base Uri: save inserts a new row and stores the returned id, after which update, getUri and
 * refresh address that single row.
 */
package com.nornevik.lib.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;

import java.util.ArrayList;

public abstract class NornevikContent {
	/**
	 * Log tag used by File.loadFiles and Media.deleteMediaRecords; several other helpers here log
	 * under literal tags instead.
	 */
	private static final String TAG = NornevikContent.class.getName();
	/**
	 * Every CONTENT_PROJECTION in this class lists this column first. restore and getContent read
	 * the row id from index 0, so it has to stay at the front of any projection that is added or
	 * changed.
	 */
	public static final String RECORD_ID = "_id";
	/**
	 * Used to build CONTENT_URI and also passed to applyBatch in the batch deletes.
	 * ContentResolver routes a batch to the provider registered for this authority, so both uses
	 * must name the same provider.
	 */
	public static final String AUTHORITY = "bnu.box.provider";
	/**
	 * Root Uri; each record class appends its table segment to it, for example "/file" or "/task".
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Passed as the projection in count(), so the query returns one aggregate column holding the
	 * number of matching rows instead of the rows themselves.
	 */
	private static final String[] COUNT_COLUMNS = new String[] { "count(*)" };
	/**
	 * Marks a record that has no row yet. isSaved compares mId against it, save refuses records
	 * that already differ from it, and update refuses records that still equal it.
	 */
	private static final int NOT_SAVED = -1;
	// The Uri that this "record" is attached to
	public Uri mBaseUri;
	// The base Uri with "/#" appended
	private Uri mUri = null;
	// The ID of this object in its table
	public long mId = NOT_SAVED;

	/**
	 * Column names of the file table. File implements this interface so it can use the names
	 * without qualifying them.
	 */
	public interface FileColumns {
		public static final String DBSTR_FNID = "fnid";
		public static final String DBSTR_FPID = "fpid";
		public static final String DBSTR_FTYPE = "ftype";
		public static final String DBSTR_FNAME = "fname";
		public static final String DBSTR_FPATH = "fpath";
		public static final String DBSTR_FGCID = "fgcid";
		public static final String DBSTR_FSIZE = "fsize";
		public static final String DBSTR_FDATE = "fdate";
		public static final String DBSTR_FSHARE_ID = "fshare_id";
		public static final String DBSTR_FLAN_SHARE_ID = "flan_share_id";
		public static final String DBSTR_FHOST_ID = "fhost_id";
		public static final String FILE_MODIFYDATE = "filelastmodifydate";// 本地文件的最后修改时间，
		public static final String WRITABLE = "writable";
		public static final String OUTSIDECHAIN = "outsidechain";

	}

	/**
	 * Column names of the thumbnail table, which stores only a gcid and a size type for each
	 * cached thumbnail.
	 */
	public interface ThumbnailColumn {
		public static final String THUMBNAIL_GCID = "gcid";
		public static final String THUMBNAIL_TYPE = "type";
	}

	/**
	 * Column names of the media table used by the deprecated Media record.
	 */
	@Deprecated
	public interface MediaColumns {
		public static final String DBSTR_MMID = "mmId";
		public static final String DBSTR_MDATE = "mdate";
		public static final String DBSTR_MSTATE = "mstate";
		public static final String DBSTR_MTYPE = "mtype";
		public static final String DBSTR_FULLPATH = "fullPath";
		public static final String DBSTR_SIZE = "filesize";
	}

	/**
	 * Column names of the message table used by Message.
	 */
	public interface MessageColumns {
		public static final String COLUMNS_MSGTYPE = "msgtype";
		public static final String COLUMNS_TITLE = "title";
		public static final String COLUMNS_DETAIL = "detail";
		public static final String COLUMNS_DATETIME = "datetime";
		public static final String COLUMNS_LEVEL = "level";
		public static final String COLUMNS_KEY = "key";
		public static final String COLUMNS_DELETE = "deleted";
		public static final String COLUMNS_TWOTITLE = "twotitle";
	}

	/**
	 * Column names of the task table. Task implements this interface, and its projection,
	 * toContentValues, restore and Parcel code all refer to these names.
	 */
	public interface TaskColumns {
		public static final String DBSTR_TNID = "tnid";
		public static final String DBSTR_TPID = "tpid";
		public static final String DBSTR_TTYPE = "ttype";
		public static final String DBSTR_TNAME = "tname";
		public static final String DBSTR_TPATH = "tpath";
		public static final String DBSTR_TGCID = "tgcid";
		public static final String DBSTR_TSIZE = "tsize";
		public static final String DBSTR_TLASTMODIFYDATE = "tlastmodifydate";
		public static final String DBSTR_TSHAREID = "tshare_id";
		public static final String DBSTR_TLAN_SHAREID = "tlan_share_id";
		public static final String DBSTR_THOSTID = "thost_id";
		public static final String DBSTR_TDATE = "tdate";
		public static final String DBSTR_TSERVER_PATH = "server_path";
		public static final String DBSTR_TSTATE = "tstate";
		public static final String DBSTR_TMODIFY_FILE = "modify_file";
		public static final String DBSTR_IMAGE_COMPRESS = "imageCompress";
		public static final String DBSTR_IMAGE_QUALITY = "imageQuality";
		public static final String DBSTR_IMAGE_SIZE = "imageSize";
		public static final String SOURCE = "source";
		public static final String DISPLAY_NAME = "display_name";
	}

	/**
	 * One row of the file table. Instances come from restore on a cursor built with
	 * CONTENT_PROJECTION, or are filled in by hand and written with save.
	 */
	public static final class File extends NornevikContent implements FileColumns {
		/**
		 * Values of fileType: FILE marks a plain file, DIR a directory.
		 */
		public static final int FILE = 0;
		public static final int DIR = 1;
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/file");
		/**
		 * restore reads these columns by index in exactly this order, so adding, removing or
		 * reordering a column here requires the same change there.
		 */
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, DBSTR_FNID, DBSTR_FPID,
				DBSTR_FTYPE, DBSTR_FNAME, DBSTR_FPATH, DBSTR_FGCID, DBSTR_FSIZE, DBSTR_FDATE, DBSTR_FSHARE_ID,
				DBSTR_FLAN_SHARE_ID, DBSTR_FHOST_ID, FILE_MODIFYDATE, WRITABLE, OUTSIDECHAIN, };

		public String nodeID;
		public String parentNodeID;
		public int fileType;
		public String fileName;
		public String filePath;
		public String gcid;
		public long fileLength;
		public long lastModifyDate;
		public String shareId;
		public int lanShareId;
		public int hostId;
		public long fileLastModifyDate;
		// 写权限文件
		public int writable;
		public long outsideChain;

		public File() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Keys every value by column name, so the order of puts does not matter. _id is left out,
		 * which lets the provider assign it on insert and keeps it unchanged on update.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(DBSTR_FNID, nodeID);
			values.put(DBSTR_FTYPE, fileType);
			values.put(DBSTR_FNAME, fileName);
			values.put(DBSTR_FPATH, filePath);
			values.put(DBSTR_FGCID, gcid);
			values.put(DBSTR_FSIZE, fileLength);
			values.put(DBSTR_FDATE, lastModifyDate);
			values.put(DBSTR_FSHARE_ID, shareId);
			values.put(DBSTR_FLAN_SHARE_ID, lanShareId);
			values.put(DBSTR_FHOST_ID, hostId);
			values.put(DBSTR_FPID, parentNodeID);
			values.put(FILE_MODIFYDATE, fileLastModifyDate);
			values.put(WRITABLE, writable);
			values.put(OUTSIDECHAIN, outsideChain);
			return values;
		}

		/**
		 * Requires a cursor built from CONTENT_PROJECTION and positioned on a row. Reads index 0
		 * as the row id, then walks the index i upward through the remaining columns in projection
		 * order.
		 */
		@Override
		public File restore(Cursor cursor) {
			mId = cursor.getLong(0);
			int i = 1;
			nodeID = cursor.getString(i++);
			parentNodeID = cursor.getString(i++);
			fileType = cursor.getInt(i++);
			fileName = cursor.getString(i++);
			filePath = cursor.getString(i++);
			gcid = cursor.getString(i++);
			fileLength = cursor.getLong(i++);
			lastModifyDate = cursor.getLong(i++);
			shareId = cursor.getString(i++);
			lanShareId = cursor.getInt(i++);
			hostId = cursor.getInt(i++);
			fileLastModifyDate = cursor.getLong(i++);
			writable = cursor.getInt(i++);
			outsideChain = cursor.getLong(i++);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Queries the single-row Uri made from the table Uri plus id and returns the first row, or
		 * null when no row has that id. The cursor is closed in finally on both paths.
		 */
		public static File restoreFileWithId(Context context, int id) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, File.class);
				}
				return null;
			} finally {
				c.close();
			}
		}

		/**
		 * Looks up a row by its fnid column and returns only the first match, so if several rows
		 * share the same fnid the others are ignored. Returns null when no row matches.
		 */
		public static File loadFile(Context context, final String nid) {
			File sFile = null;
			String selection = DBSTR_FNID + " = ?";
			String[] selectionArgs = new String[] { nid };
			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs,
					null);
			try {
				if (c.moveToFirst()) {
					sFile = NornevikContent.getContent(c, File.class);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return sFile;
		}

		/**
		 * Same lookup as the fnid overload, but matches the _id column through a bound selection
		 * instead of an id Uri.
		 */
		public static File loadFile(Context context, final long dbId) {
			File sFile = null;
			String selection = RECORD_ID + " = ?";
			String[] selectionArgs = new String[] { String.valueOf(dbId) };
			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs,
					null);
			try {
				if (c.moveToFirst()) {
					sFile = NornevikContent.getContent(c, File.class);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return sFile;
		}

		/**
		 * Runs one query per id through loadFile, so the result has the same length and order as
		 * dbIds. An id with no row adds null; for example, ids [5, 9] where only 5 exists give
		 * [file5, null].
		 */
		public static ArrayList<File> loadFiles(Context context, ArrayList<Long> dbIds) {
			ArrayList<File> files = new ArrayList<File>();
			for (long dbId : dbIds) {
				files.add(loadFile(context, dbId));
			}
			return files;
		}

		/**
		 * 
		 * @param context
		 * @param parentNodeId
		 *            目录id
		 * @return
		 */
		public static ArrayList<File> loadFiles(Context context, String parentNodeId) {
			// Collects every row whose fpid equals parentNodeId, in the order the provider returns
			// them. Any exception while reading is logged and the rows read so far are returned,
			// so an empty list can mean either no children or an early failure.
			ArrayList<File> files = new ArrayList<File>();
			String selection = DBSTR_FPID + " = ?";
			String[] selectionArgs = new String[] { parentNodeId };
			Cursor cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
					selectionArgs, null);
			try {
				while (cursor.moveToNext()) {
					File sFile = new File();
					sFile.restore(cursor);
					files.add(sFile);

				}

			} catch (Exception e) {
				Log.error(TAG, "loadFiles", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return files;

		}

		/**
		 * Reports whether at least one row has the given fnid, using the cursor's row count
		 * without reading any columns.
		 */
		public static boolean fileExist(Context context, String nid) {
			boolean sFileExist = false;
			String selection = DBSTR_FNID + " = ? ";
			String[] selectionArgs = new String[] { nid };
			Cursor sCursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
					selectionArgs, null);
			try {
				if (sCursor.getCount() > 0) {
					sFileExist = true;
				} else {
					sFileExist = false;
				}
			} finally {
				sCursor.close();
			}
			return sFileExist;
		}

	}

	/**
	 * One row of the media table: a media id, date, upload state, video or image type, full path
	 * and size.
	 */
	@Deprecated
	public static class Media extends NornevikContent implements MediaColumns {
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/media");
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, DBSTR_MMID, DBSTR_MDATE,
				DBSTR_MSTATE, DBSTR_MTYPE, DBSTR_FULLPATH, DBSTR_SIZE };

		public long mmId;
		public long date;
		public int state;
		public int type;
		public String fullPath;
		public long size;
		/**
		 * Values stored in mstate: getNotUploadMedia selects STATE_UNUPLOAD rows and
		 * getUploadlastMedia selects STATE_UPLOADED rows.
		 */
		public static final int STATE_UNUPLOAD = 0;
		public static final int STATE_UPLOADED = 1;
		/**
		 * Values stored in mtype; callers pass one of them as the type argument of the query
		 * helpers.
		 */
		public static final int TYPE_VIDEO = 0;
		public static final int TYPE_IMAGE = 1;

		public Media() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(DBSTR_MMID, mmId);
			values.put(DBSTR_MDATE, date);
			values.put(DBSTR_MSTATE, state);
			values.put(DBSTR_MTYPE, type);
			values.put(DBSTR_FULLPATH, fullPath);
			values.put(DBSTR_SIZE, size);
			return values;
		}

		@Override
		public Media restore(Cursor cursor) {
			mId = cursor.getLong(0);
			int i = 1;
			mmId = cursor.getLong(i++);
			date = cursor.getLong(i++);
			state = cursor.getInt(i++);
			type = cursor.getInt(i++);
			fullPath = cursor.getString(i++);
			size = cursor.getLong(i++);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Returns the media row with the given _id, or null when none exists, closing the cursor
		 * in finally.
		 */
		public static Media restoreMediaWithId(Context context, int id) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, Media.class);
				}
				return null;
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		/**
		 * Builds one delete operation per id against the id Uri and applies them together in one
		 * batch. An empty list gives an empty batch. Any exception is logged and swallowed, so the
		 * caller is not told whether the rows were deleted.
		 */
		public static void deleteMediaRecords(final Context context, final ArrayList<Long> ids) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for (int i = 0; i < ids.size(); i++) {
				ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(CONTENT_URI, ids.get(i))).build());
			}
			try {
				context.getContentResolver().applyBatch(AUTHORITY, ops);
			} catch (Exception e) {
				Log.error(TAG, "deleteMediaRecords", e);
			}
		}

		/***
		 * 获取所有的未上传的类型为 type 的文件
		 * 
		 * @param context
		 * @param type
		 * @return 返回的ArrayList不为空
		 */
		public static ArrayList<Media> getNotUploadMedia(Context context, int type) {
			// Selects rows with state STATE_UNUPLOAD and the given type. The cursor starts before
			// the first row, so calling moveToNext count times visits each row once. A null cursor
			// or no matches gives an empty list, never null.
			ArrayList<Media> sMediaArray;
			String selection = DBSTR_MSTATE + " = ?" + " AND " + DBSTR_MTYPE + " = ?";
			String[] selectionArgs = new String[] { String.valueOf(STATE_UNUPLOAD), String.valueOf(type) };
			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs,
					null);
			try {
				sMediaArray = new ArrayList<NornevikContent.Media>();
				if (c != null) {
					int count = c.getCount();
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							c.moveToNext();
							Media media = new Media();
							sMediaArray.add(media.restore(c));
						}
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return sMediaArray;
		}

		/**
		 * Sorts uploaded rows of the given type by mmId descending, so the first row holds the
		 * largest mmId. For example, uploaded mmIds 3, 8 and 5 return 8. Returns -1 when nothing
		 * matches or the cursor is null.
		 */
		public static long getUploadlastMedia(Context context, int type) {
			long lastMmId;
			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
					DBSTR_MTYPE + "=? and " + DBSTR_MSTATE + "=? ", new String[] { String.valueOf(type),
							String.valueOf(STATE_UPLOADED) }, MediaColumns.DBSTR_MMID + " desc");
			try {
				if (c != null) {
					if (c.moveToNext()) {
						lastMmId = c.getLong(c.getColumnIndex(DBSTR_MMID));
						return lastMmId;
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			return -1;
		}
	}

	/**
	 * One row of the task table, used for both download and upload tasks. It also implements
	 * Parcelable, so a task can be passed between components through a Parcel.
	 */
	public static class Task extends NornevikContent implements TaskColumns, Parcelable {
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/task");
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, DBSTR_TNID, DBSTR_TPID,
				DBSTR_TTYPE, DBSTR_TNAME, DBSTR_TPATH, DBSTR_TGCID, DBSTR_TSIZE, DBSTR_TLASTMODIFYDATE,
				DBSTR_TSHAREID, DBSTR_TLAN_SHAREID, DBSTR_THOSTID, DBSTR_TDATE, DBSTR_TSERVER_PATH, DBSTR_TSTATE,
				DBSTR_TMODIFY_FILE, DBSTR_IMAGE_COMPRESS, DBSTR_IMAGE_QUALITY, DBSTR_IMAGE_SIZE, SOURCE, DISPLAY_NAME };

		/**
		 * The numeric order of these states matters: loadOneRunningTask keeps states below
		 * STATE_PAUSE and sorts ascending, so ONGOING comes before WAIT, which comes before RETRY.
		 */
		public static final int STATE_ONGOING = 0;
		public static final int STATE_WAIT = 1;
		public static final int STATE_RETRY = 2;
		public static final int STATE_PAUSE = 3;
		public static final int STATE_CANCEL = 4;
		public static final int STATE_FINISH = 5;

		/**
		 * Values of taskType and of the type argument of the task query helpers.
		 */
		public static final int TYPE_DOWNLOAD = 0;
		public static final int TYPE_UPLOAD = 1;

		public String nodeID;
		public String parentNodeID;
		public int taskType;
		public String fileName;
		public String filePath;
		public String gcid;
		public long fileLength;
		public long lastModifyDate;
		public int shareId;
		public int lanShareId;
		public int hostId;
		public long dateTime;
		public String serverPath;
		public int state;
		// DBSTR_TMODIFY_FILE 属性为 true 时，表示上传文件被修改过，如压缩，或其它。
		public boolean modifyFile;
		public boolean imageCompress;
		public int imageQuality;
		public int imageSize;
		public int mSource;

		public String displayName;

		public Task() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Stores the two booleans as 1 or 0 so they fit integer columns. restore turns them back
		 * into booleans by comparing with 1.
		 */
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(DBSTR_TNID, nodeID);
			values.put(DBSTR_TTYPE, taskType);
			values.put(DBSTR_TNAME, fileName);
			values.put(DBSTR_TPATH, filePath);
			values.put(DBSTR_TGCID, gcid);
			values.put(DBSTR_TSIZE, fileLength);
			values.put(DBSTR_TLASTMODIFYDATE, lastModifyDate);
			values.put(DBSTR_TSHAREID, shareId);
			values.put(DBSTR_TLAN_SHAREID, lanShareId);
			values.put(DBSTR_THOSTID, hostId);
			values.put(DBSTR_TPID, parentNodeID);
			values.put(DBSTR_TDATE, dateTime);
			values.put(DBSTR_TSERVER_PATH, serverPath);
			values.put(DBSTR_TSTATE, state);
			values.put(DBSTR_TMODIFY_FILE, modifyFile ? 1 : 0);
			values.put(DBSTR_IMAGE_COMPRESS, imageCompress ? 1 : 0);
			values.put(DBSTR_IMAGE_QUALITY, imageQuality);
			values.put(DBSTR_IMAGE_SIZE, imageSize);
			values.put(SOURCE, mSource);
			values.put(DISPLAY_NAME, displayName);
			return values;
		}

		/**
		 * Reads the columns by position in CONTENT_PROJECTION order. A stored value other than 1
		 * in modify_file or imageCompress reads as false.
		 */
		@Override
		public Task restore(Cursor cursor) {
			mId = cursor.getLong(0);
			int i = 1;
			nodeID = cursor.getString(i++);
			parentNodeID = cursor.getString(i++);
			taskType = cursor.getInt(i++);
			fileName = cursor.getString(i++);
			filePath = cursor.getString(i++);
			gcid = cursor.getString(i++);
			fileLength = cursor.getLong(i++);
			lastModifyDate = cursor.getLong(i++);
			shareId = cursor.getInt(i++);
			lanShareId = cursor.getInt(i++);
			hostId = cursor.getInt(i++);
			dateTime = cursor.getLong(i++);
			serverPath = cursor.getString(i++);
			state = cursor.getInt(i++);
			modifyFile = cursor.getInt(i++) == 1;
			imageCompress = cursor.getInt(i++) == 1;
			imageQuality = cursor.getInt(i++);
			imageSize = cursor.getInt(i++);
			mSource = cursor.getInt(i++);
			displayName = cursor.getString(i++);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Takes a long id, unlike the int-taking lookups of File, Media and Message. Returns null
		 * when the row does not exist.
		 */
		public static Task restoreTaskWithId(Context context, long id) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, Task.class);
				}
				return null;
			} finally {
				c.close();
			}
		}

		/**
		 * Picks one task of the given type whose state is below STATE_PAUSE, lowest state first.
		 * For example, rows with states 2, 0 and 1 return the state-0 row. Among rows with the
		 * same state, the order is whatever the provider returns. Returns null when none
		 * qualifies.
		 */
		public static Task loadOneRunningTask(Context context, int type) {
			String sortOrder = DBSTR_TSTATE + " asc ";
			StringBuffer selection = new StringBuffer();
			selection.append(DBSTR_TSTATE);
			selection.append(" < ? ");
			selection.append(" and ");
			selection.append(DBSTR_TTYPE);
			selection.append(" = ?");
			String[] selectionArgs = new String[] { String.valueOf(STATE_PAUSE), String.valueOf(type) };
			Cursor c = context.getContentResolver().query(Task.CONTENT_URI, Task.CONTENT_PROJECTION,
					selection.toString(), selectionArgs, sortOrder);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, Task.class);
				}
				return null;
			} finally {
				c.close();
			}
		}

		/**
		 * With containFinish true, any row with this tnid counts. Otherwise rows in STATE_FINISH
		 * are excluded, so a task finished earlier does not count as existing.
		 */
		public static boolean taskExist(Context context, String nid, boolean containFinish) {
			boolean sTaskExist = false;
			String selection;
			String selectionArgs[];
			if (containFinish) {
				selection = DBSTR_TNID + " = ? ";
				selectionArgs = new String[] { nid };
			} else {
				selection = DBSTR_TNID + " = ? and " + DBSTR_TSTATE + " <> ?";
				selectionArgs = new String[] { nid, String.valueOf(STATE_FINISH) };
			}
			Cursor sCursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
					selectionArgs, null);
			try {
				if (sCursor.getCount() > 0) {
					sTaskExist = true;
				} else {
					sTaskExist = false;
				}
			} finally {
				sCursor.close();
			}
			return sTaskExist;
		}

		/**
		 * Splits localPath into a file name and a parent path through Common, then looks for a
		 * finished upload row with that name and path. It queries with a null projection because
		 * it only tests whether a first row exists.
		 */
		public static boolean taskExist(Context context, String localPath) {
			boolean sTaskExist = false;
			String selection = DBSTR_TNAME + " = ? and " + DBSTR_TPATH + " = ? and " + DBSTR_TTYPE + " = ? and "
					+ DBSTR_TSTATE + " = ?";
			String[] selectionArgs = new String[] { Common.getFileName(localPath),
					Common.getParentPathFromPath(localPath), String.valueOf(TYPE_UPLOAD), String.valueOf(STATE_FINISH) };
			Cursor sCursor = context.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
			try {
				sTaskExist = sCursor.moveToFirst();
			} finally {
				sCursor.close();
			}
			return sTaskExist;
		}

		/**
		 * Only STATE_FINISH is excluded, so paused, cancelled and retrying tasks of this type also
		 * make this return true.
		 */
		public static boolean existRunningTask(Context context, int type) {
			boolean sTaskExist = false;
			String selection = DBSTR_TTYPE + " = ? and " + DBSTR_TSTATE + " <> ?";
			String[] selectionArgs = new String[] { String.valueOf(type), String.valueOf(STATE_FINISH) };
			Cursor sCursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
					selectionArgs, null);
			try {
				if (sCursor.getCount() > 0) {
					sTaskExist = true;
				} else {
					sTaskExist = false;
				}
			} finally {
				sCursor.close();
			}
			return sTaskExist;
		}

		/**
		 * Required by Parcelable: rebuilds a Task through the private Parcel constructor and
		 * allocates arrays for typed reads.
		 */
		public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
			@Override
			public Task createFromParcel(Parcel in) {
				return new Task(in);
			}

			@Override
			public Task[] newArray(int size) {
				return new Task[size];
			}
		};

		/**
		 * Reads fields in exactly the order writeToParcel writes them; a field added to one method
		 * must be added at the same position in the other, or every later read gets the wrong
		 * value.
		 */
		private Task(Parcel in) {
			mId = in.readLong();
			nodeID = in.readString();
			parentNodeID = in.readString();
			taskType = in.readInt();
			fileName = in.readString();
			filePath = in.readString();
			gcid = in.readString();
			fileLength = in.readLong();
			lastModifyDate = in.readLong();
			shareId = in.readInt();
			lanShareId = in.readInt();
			hostId = in.readInt();
			dateTime = in.readLong();
			serverPath = in.readString();
			state = in.readInt();
			modifyFile = in.readInt() == 1;
			imageCompress = in.readInt() == 1;
			imageQuality = in.readInt();
			imageSize = in.readInt();
			mSource = in.readInt();
			displayName = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes booleans as ints 1 or 0, matching the "== 1" reads in the Parcel constructor.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mId);
			dest.writeString(nodeID);
			dest.writeString(parentNodeID);
			dest.writeInt(taskType);
			dest.writeString(fileName);
			dest.writeString(filePath);
			dest.writeString(gcid);
			dest.writeLong(fileLength);
			dest.writeLong(lastModifyDate);
			dest.writeInt(shareId);
			dest.writeInt(lanShareId);
			dest.writeInt(hostId);
			dest.writeLong(dateTime);
			dest.writeString(serverPath);
			dest.writeInt(state);
			dest.writeInt(modifyFile ? 1 : 0);
			dest.writeInt(imageCompress ? 1 : 0);
			dest.writeInt(imageQuality);
			dest.writeInt(imageSize);
			dest.writeInt(mSource);
			dest.writeString(displayName);
		}
	}

	/**
	 * One row of the message table. msgType takes one of the TYPE_ constants, and key is the
	 * column checkKey looks messages up by.
	 */
	public static class Message extends NornevikContent implements NornevikContent.MessageColumns {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/message");

		/**
		 * 消息类型:1升级, 2推送消息，3分享文件，4跳转提示, 5确认提示
		 * 
		 */
		public static final int TYPE_UPGRADE = 0x01;
		public static final int TYPE_PUSHMESSAGE = 0x02;
		public static final int TYPE_FILESHARED = 0x03;
		public static final int TYPE_ALERT_HINT = 0x04;
		public static final int TYPE_CONFIRM_HINT = 0x05;

		/**
		 * twotitle sits between title and detail here, and restore reads in this order, so both
		 * must change together.
		 */
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, COLUMNS_TITLE, COLUMNS_TWOTITLE,
				COLUMNS_DETAIL, COLUMNS_MSGTYPE, COLUMNS_DATETIME, COLUMNS_LEVEL, COLUMNS_KEY, COLUMNS_DELETE };

		public String title;
		public String detail;
		public int msgType;
		public long dateTime;
		public int level;
		public String key;
		/**
		 * Integer stored in the "deleted" column; this class only writes and reads it and gives it
		 * no meaning.
		 */
		public int delete;
		// 二级标题段落
		public String twotitle;

		public Message() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * Puts values in a different order from the projection, which is harmless because
		 * ContentValues is keyed by column name.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(COLUMNS_DATETIME, dateTime);
			values.put(COLUMNS_DETAIL, detail);
			values.put(COLUMNS_MSGTYPE, msgType);
			values.put(COLUMNS_TITLE, title);
			values.put(COLUMNS_TWOTITLE, twotitle);
			values.put(COLUMNS_LEVEL, level);
			values.put(COLUMNS_KEY, key);
			values.put(COLUMNS_DELETE, delete);

			return values;
		}

		@Override
		public Message restore(Cursor cursor) {
			mId = cursor.getLong(0);
			int i = 1;
			title = cursor.getString(i++);
			// 二级标题段落
			twotitle = cursor.getString(i++);
			detail = cursor.getString(i++);
			msgType = cursor.getInt(i++);
			dateTime = cursor.getLong(i++);
			level = cursor.getInt(i++);
			key = cursor.getString(i++);
			delete = cursor.getInt(i++);

			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Returns the message with the given _id, or null when there is no such row.
		 */
		public static Message restoreMessageWithId(Context context, int id) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
			Cursor c = context.getContentResolver().query(uri, CONTENT_PROJECTION, null, null, null);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, Message.class);
				}
				return null;
			} finally {
				c.close();
			}
		}

		/**
		 * Uses the application singleton's context rather than taking one. Returns the first
		 * message whose key column equals key, or null when the cursor is null or empty.
		 */
		public static Message checkKey(String key) {
			Cursor c = NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.query(CONTENT_URI, CONTENT_PROJECTION, COLUMNS_KEY + "=?", new String[] { key }, null);
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						return NornevikContent.getContent(c, Message.class);
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}

			return null;
		}

		/**
		 * 根据消息ID查询信息
		 * 
		 * @param context
		 * @param msgId
		 * @return
		 */
		public static Message loadMessageByMsgId(Context context, long msgId) {
			// msgId is matched against _id, so this returns the same row as restoreMessageWithId.
			// sloadMessage is only the not-found result and is never assigned a found row.
			Message sloadMessage = null;

			StringBuffer selection = new StringBuffer();
			selection.append(RECORD_ID);
			selection.append(" = ?");
			String[] selectionArgs = new String[] { String.valueOf(msgId) };
			Cursor c = context.getContentResolver().query(Message.CONTENT_URI, Message.CONTENT_PROJECTION,
					selection.toString(), selectionArgs, null);
			selectionArgs = null;
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, Message.class);
				}
			} finally {
				c.close();
			}
			return sloadMessage;
		}
	}

	/**
	 * Records which gcid and size type combinations have a local thumbnail. The file path is not
	 * stored; loadThumbnailPath computes it.
	 */
	public static class Thumbnail extends NornevikContent implements ThumbnailColumn {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/thumbnail");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, THUMBNAIL_GCID, THUMBNAIL_TYPE };

		public String thumbnailGcid;
		public int thumbnailType;
		/**
		 * Declared as an int alongside the inherited long mId. Code in this class reads the int,
		 * while the base methods (getUri, isSaved, save, update) use the inherited long.
		 */
		public int mId;

		public Thumbnail() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues sContentValues = new ContentValues();
			sContentValues.put(THUMBNAIL_GCID, thumbnailGcid);
			sContentValues.put(THUMBNAIL_TYPE, thumbnailType);

			return sContentValues;
		}

		@Override
		public Thumbnail restore(Cursor cursor) {
			// Writes the row id into both the int field here and the inherited field, so the base
			// methods see the same id as code in this class.
			super.mId = mId = cursor.getInt(0);
			int i = 1;
			thumbnailGcid = cursor.getString(i++);
			thumbnailType = cursor.getInt(i++);

			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Inserts a row without checking for an existing one, so two calls with the same gcid and
		 * type leave two rows. delete removes all of them at once.
		 */
		public static void insert(Context context, String gcid, int sizeType) {
			Thumbnail sThumbnail = new Thumbnail();
			sThumbnail.thumbnailGcid = gcid;
			sThumbnail.thumbnailType = sizeType;
			context.getContentResolver().insert(Thumbnail.CONTENT_URI, sThumbnail.toContentValues());
		}

		/**
		 * Deletes every row matching both gcid and sizeType.
		 */
		public static void delete(Context context, String gcid, int sizeType) {
			String selection = THUMBNAIL_GCID + " = ? and " + THUMBNAIL_TYPE + " = ?";
			String[] selectionArgs = new String[] { gcid, String.valueOf(sizeType) };
			context.getContentResolver().delete(Thumbnail.CONTENT_URI, selection, selectionArgs);
		}

		/**
		 * 从本地加载缩略图
		 * 
		 * @param context
		 * @param gcid
		 * @param sizeType
		 * @return
		 */
		public static Bitmap loadThumbnail(Context context, String gcid, int sizeType) {
			// Returns null when no record exists for gcid and sizeType. BitmapFactory.decodeFile
			// also returns null when the file cannot be decoded.
			Bitmap thumbnail = null;
			String localPath = loadThumbnailPath(context, gcid, sizeType);
			if (localPath != null) {
				thumbnail = BitmapFactory.decodeFile(localPath);
			}
			return thumbnail;
		}

		/**
		 * 
		 * 载缩略图的本地路径，如果没有找到返回null
		 * 
		 * @param context
		 * @param gcid
		 * @param sizeType
		 * @return
		 */
		public static String loadThumbnailPath(Context context, String gcid, int sizeType) {
			// The matching row only decides whether a path is returned; the path itself comes from
			// Common.getThumbnailLocalPath using gcid and sizeType. Whether the file exists on
			// disk is not checked here, and any exception is logged and gives null.
			String thumbnailPath = null;
			String selection = THUMBNAIL_GCID + " = ? and " + THUMBNAIL_TYPE + " = ?";
			String[] selectionArgs = new String[] { gcid, String.valueOf(sizeType) };

			Cursor sCursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
					selectionArgs, null);

			try {
				if (sCursor.moveToFirst()) {
					Thumbnail sThumbnail = new Thumbnail();
					sThumbnail.restore(sCursor);
					if (sThumbnail != null) {
						thumbnailPath = Common.getThumbnailLocalPath(context, gcid, sizeType);
					}
				}
			} catch (Exception e) {
				Log.error("FileIconLoader", "loadLocalThumbnail", e);
			} finally {
				sCursor.close();
			}

			return thumbnailPath;
		}

	}

	/**
	 * One row of the auto-upload mapping table, linking a local id to a server id with an upload
	 * flag, a type and a file size.
	 */
	public static class AutoUploadMapping extends NornevikContent implements AutoUploadMappingColumns {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/autouploadmapping");

		/**
		 * Values stored in mMimeType.
		 */
		public static final int MIMETYPE_IMAGE = 1;
		public static final int MIMETYPE_VIDEO = 2;

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, LOCALID, SERVERID, UPLOADED,
				MIMETYPE, FILESIZE };

		public String mLocalId;
		public String mServerId;
		public int mUploaded;
		public int mMimeType;
		public long mFileSize;

		public AutoUploadMapping() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(LOCALID, mLocalId);
			values.put(SERVERID, mServerId);
			values.put(UPLOADED, mUploaded);
			values.put(MIMETYPE, mMimeType);
			values.put(FILESIZE, mFileSize);
			return values;
		}

		/**
		 * Reads fixed indexes 0 to 5, which follow the order of CONTENT_PROJECTION.
		 */
		@Override
		public AutoUploadMapping restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mLocalId = cursor.getString(1);
			mServerId = cursor.getString(2);
			mUploaded = cursor.getInt(3);
			mMimeType = cursor.getInt(4);
			mFileSize = cursor.getLong(5);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * 通过服务器ID查询上传信息，如果上传记录的状态为正在上传或已经上传完成状态，就返回true
		 * 
		 * @param serverid
		 * @return
		 */
		public static boolean checkServerKey(String serverid) {
			// Counts rows whose serverid equals the argument and whose uploaded column equals 2 or
			// 1, the values bound from the two MIMETYPE constants. Returns true when at least one
			// row matches. Returns false when none match or the query returns null.
			boolean sFlag = false;
			Cursor sServerCursor = NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.query(CONTENT_URI, CONTENT_PROJECTION, SERVERID + "=? and (" + UPLOADED + "=? or " + UPLOADED
							+ "=?)",
							new String[] { serverid, String.valueOf(AutoUploadMapping.MIMETYPE_VIDEO),
									String.valueOf(AutoUploadMapping.MIMETYPE_IMAGE) }, null);
			if (sServerCursor != null) {
				if (sServerCursor.getCount() > 0) {
					sFlag = true;
				} else {
					sFlag = false;
				}
				sServerCursor.close();
			}
			return sFlag;
		}
	}

	/**
	 * One row of the auto-upload task table: a file queued for automatic upload, with its path,
	 * name, media id, mapping id and import time.
	 */
	public static class AutoUploadTask extends NornevikContent implements AutoUploadTaskColumns {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/autouploadtask");

		public static final int MIMETYPE_IMAGE = 1;
		public static final int MIMETYPE_VIDEO = 2;

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, SERVERID, MIMETYPE, FILEPATH,
				MEDIAID, FILENAME, AUTOUPLOADMAPPING, CREATETIME, FILESIZE };
		public String mServerId;
		public int mMimiType;
		public String mFilePath;
		public long mMediaId;
		public String mFileName;
		/**
		 * Stored in the column named "mappingid".
		 */
		public long mAutoUploadMapping;
		/**
		 * Stored under CREATETIME, which is the "importtime" column; loadOneRunningTask sorts by
		 * it.
		 */
		public long mImportTime;
		public long mFileSize;

		public AutoUploadTask() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(SERVERID, mServerId);
			values.put(MIMETYPE, mMimiType);
			values.put(FILEPATH, mFilePath);
			values.put(MEDIAID, mMediaId);
			values.put(FILENAME, mFileName);
			values.put(AUTOUPLOADMAPPING, mAutoUploadMapping);
			values.put(CREATETIME, mImportTime);
			values.put(FILESIZE, mFileSize);
			return values;
		}

		@Override
		public AutoUploadTask restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mServerId = cursor.getString(1);
			mMimiType = cursor.getInt(2);
			mFilePath = cursor.getString(3);
			mMediaId = cursor.getLong(4);
			mFileName = cursor.getString(5);
			mAutoUploadMapping = cursor.getLong(6);
			mImportTime = cursor.getLong(7);
			mFileSize = cursor.getLong(8);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * 删除一条本地文件上传信息
		 * 
		 * @param id
		 * @param context
		 */
		public static void deleteTask(long id, Context context) {
			// Deletes the single row addressed by the id Uri; no row is deleted when the id does
			// not exist.
			Uri suri = ContentUris.withAppendedId(CONTENT_URI, id);
			context.getContentResolver().delete(suri, null, null);
		}

		/**
		 * 从上传记录数据库中一个正在运行的任务
		 * 
		 * @return
		 */
		public static AutoUploadTask loadOneRunningTask(Context context) {
			// Applies no state filter: it returns the row with the earliest importtime, or null
			// when the table is empty.
			String sortOrder = CREATETIME + " asc ";
			Cursor c = context.getContentResolver().query(AutoUploadTask.CONTENT_URI,
					AutoUploadTask.CONTENT_PROJECTION, null, null, sortOrder);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, AutoUploadTask.class);
				}
				return null;
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Shares "serverid", "mimetype" and "filesize" with AutoUploadTaskColumns. Each record class
	 * implements only one of the two interfaces, so unqualified names stay unambiguous.
	 */
	public interface AutoUploadMappingColumns {
		public static final String LOCALID = "localid";
		public static final String SERVERID = "serverid";
		public static final String UPLOADED = "uploaded";
		public static final String MIMETYPE = "mimetype";
		public static final String FILESIZE = "filesize";
	}

	public interface AutoUploadTaskColumns {
		public static final String SERVERID = "serverid";
		public static final String MIMETYPE = "mimetype";
		public static final String FILEPATH = "filepath";
		public static final String MEDIAID = "mediaid";
		public static final String FILENAME = "filename";
		public static final String AUTOUPLOADMAPPING = "mappingid";
		public static final String CREATETIME = "importtime";
		public static final String FILESIZE = "filesize";
	}

	/**
	 * Column names of the recommended-app table used by RecommandApp.
	 */
	public interface RecommandAppColumns {
		public static final String RAPPNAME = "appname";
		public static final String RAPPINFO = "appinfo";
		public static final String RDOWNURL = "downurl";
	}

	/**
	 * Column names of the recommended-app mapping table used by RecommandMapping.
	 */
	public interface RecommandMappingColumns {
		public static final String RTYPE = "type";
		public static final String RHOSTID = "hostid";
	}

	/**
	 * Column names of the favorites table; STATUS holds one of the Favorites STATE_ values.
	 */
	public interface FavoritesColumns {
		public static final String GCID = "gicd";
		public static final String PARENTPATH = "ppath";
		public static final String FILENAME = "filename";
		public static final String DATETIME = "datetime";
		public static final String FILESIZE = "filesize";
		public static final String STATUS = "status";
		public static final String NODEID = "nodeid";
		public static final String HOSTID = "hostid";
	}

	/**
	 * Column names of the contacts sync log table, with three local counts and three remote counts
	 * per sync.
	 */
	public interface ContactsSyncLogColumns {
		public static final String DATETIME = "datetime";
		public static final String SYNCMODE = "syncmode";
		public static final String SYNCRESULT = "syncresult";
		public static final String LOCAlADD = "localadd";
		public static final String LOCALUPDATE = "localupdate";
		public static final String LOCALDELETE = "localdelete";
		public static final String REMOTEADD = "remoteadd";
		public static final String REMOTEUPDATE = "remoteupdate";
		public static final String REMOTEDELETE = "remotedelete";
	}

	/**
	 * Column names of the contact status table, which pairs a local contact id with a server id
	 * and version.
	 */
	public interface ContactStatusColumns {
		public static final String CONTACTID = "contactid";
		public static final String SERVERID = "serverid";
		public static final String CONTACTVERSION = "contactversion";
	}

	/**
	 * Column names of the local file table used by LocalFile.
	 */
	public interface LocalFileInfoColumn {
		public static final String PATH = "lfPath";
		public static final String NAME = "lfName";
		public static final String SIZE = "lfSize";
		public static final String MODIFYTIME = "lfDate";
		public static final String TYPE = "lfType";
	}

	/**
	 * Column names of the shared group table used by SharedGroup.
	 */
	public interface SharedGroupColumns {
		public static final String NSID = "nsid";
		public static final String PATH = "path";
		public static final String CREATEACCOUNT = "create_account";
		public static final String CREATEID = "create_id";
		public static final String MEMBERSCOUNT = "members_count";
		public static final String SHAREDSTATUS = "shared_status";
		public static final String ROLE = "role";
		public static final String FOLDERSIZE = "foldersize";
		public static final String LASTMODIFYTIME = "lastmodifytime";
		public static final String INVITE = "invite";
	}

	/**
	 * Column names of the group member table; NSID links a member row to a SharedGroup row with
	 * the same nsid.
	 */
	public interface GroupMembersUserInfoColumns {
		public static final String USERNAME = "userName";
		public static final String SHARESTATUS = "sharestatus";
		public static final String ROLE = "role";
		public static final String LASTMODIFYTIME = "lastModifyTime";
		public static final String NSID = "nsid";
	}

	/**
	 * Column names of the friend table; GROUPID links a friend to a FriendGroupInfo row.
	 */
	public interface FriendInfoColumns {
		public static final String FRIENDID = "friendid";
		public static final String NICKNAME = "nickname";
		public static final String EMAIL = "email";
		public static final String PHONE = "phone";
		public static final String EMACT = "emact";
		public static final String PHACT = "phact";
		public static final String ICON = "icon";
		public static final String ICONHOST = "iconhost";
		public static final String GROUPID = "groupid";
		public static final String REMARK = "remark";
	}

	/**
	 * Column names of the friend group table.
	 */
	public interface FriendGroupInfoColumns {
		public static final String GROUPID = "groupid";
		public static final String GROUPNAME = "groupname";
		public static final String GROUPPROPERTY = "groupproperty";
	}

	/**
	 * Column names of the statistics log table written by StatisticesLog.
	 */
	public interface StatisticsLogColumns {
		public static final String FILEPATH = "filepath";
		public static final String STARTTIME = "stime";
		public static final String ENDTIME = "etime";
		public static final String FILEEXT = "fileext";
		public static final String STATUS = "status";
		public static final String SOURCE = "source";
		public static final String FILESIZE = "filesize";
	}

	/**
	 * One row of the contact status table, pairing a local contact with its server id and the
	 * server version.
	 */
	public static class ContactStatus extends NornevikContent implements ContactStatusColumns {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/contactstatus");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, CONTACTID, SERVERID,
				CONTACTVERSION };

		public long mContactId;
		public long mServerId;
		public int mContactVersion;

		public ContactStatus() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(CONTACTID, mContactId);
			values.put(SERVERID, mServerId);
			values.put(CONTACTVERSION, mContactVersion);
			return values;
		}

		@Override
		public ContactStatus restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mContactId = cursor.getLong(1);
			mServerId = cursor.getLong(2);
			mContactVersion = cursor.getInt(3);

			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * 获取所有的联系人同步信息，包括联系人编号、服务器端联系人的编号、服务器端联系人的版本
		 * 
		 * @param context
		 * @return
		 */
		public static ArrayList<ContactStatus> loadAllContactStatus(Context context) {
			// Returns every row sorted by contact id ascending. An exception while reading is
			// logged and the rows read so far are returned.
			ArrayList<ContactStatus> sContactStatus = new ArrayList<ContactStatus>();
			String sortOrder = CONTACTID + " asc";
			Cursor sCursor = context.getContentResolver().query(ContactStatus.CONTENT_URI,
					ContactStatus.CONTENT_PROJECTION, null, null, sortOrder);
			try {
				while (sCursor.moveToNext()) {
					sContactStatus.add(NornevikContent.getContent(sCursor, ContactStatus.class));
				}
			} catch (Exception e) {
				Log.error("kanboxcontent", "loadAllContactStatus", e);
			} finally {
				sCursor.close();
			}
			return sContactStatus;
		}

		/**
		 * 清空联系人信息匹配
		 * 
		 * @param context
		 */
		public static void clearContactStatus(Context context) {
			// 首先查询出所有的TAB 的id;
			ArrayList<Long> ids = loadContactStatusIds(context);
			// Builds one delete operation per id and applies them in one batch under AUTHORITY. An
			// empty table gives an empty batch; a failing batch is logged and not reported to the
			// caller.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			for (Long id : ids) {
				Uri sUri = ContentUris.withAppendedId(CONTENT_URI, id);
				ContentProviderOperation.Builder sBuilder = ContentProviderOperation.newDelete(sUri);
				ops.add(sBuilder.build());
			}
			try {
				context.getContentResolver().applyBatch(AUTHORITY, ops);
			} catch (RemoteException e) {
				Log.error("kanboxcontent", "clearContactStatusTab", e);
			} catch (OperationApplicationException e) {
				Log.error("kanboxcontent", "clearContactStatusTab", e);
			}
			// Only empties the local lists; the rows were already deleted by the batch above.
			ids.clear();
			ops.clear();
		}

		/**
		 * 获取所有的联系人对应TAB 的ID
		 * 
		 * @param context
		 * @return
		 */
		private static ArrayList<Long> loadContactStatusIds(Context context) {
			// Queries with a null projection and finds _id by name, because the column order of a
			// null projection is not fixed here.
			ArrayList<Long> ids = new ArrayList<Long>();
			Cursor sCursor = context.getContentResolver().query(ContactStatus.CONTENT_URI, null, null, null, null);
			try {
				if (sCursor != null) {
					if (sCursor.getCount() > 0) {
						while (sCursor.moveToNext()) {
							ids.add(sCursor.getLong(sCursor.getColumnIndex(RECORD_ID)));
						}
					}
				}
			} catch (Exception e) {
				Log.error("kanboxcontent", "loadContactStatusIds", e);
			} finally {
				sCursor.close();
			}
			return ids;

		}
	}

	/**
	 * One row of the local file table: path, name, size, modify time and a type string.
	 */
	public static class LocalFile extends NornevikContent implements LocalFileInfoColumn {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/localfile");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, PATH, NAME, SIZE, MODIFYTIME,
				TYPE };

		/**
		 * An int declared alongside the inherited long mId; restore keeps both equal.
		 */
		public int mId;
		public String lfPath;
		public String lfName;
		public long lfSize;
		public long lfModifyTime;
		public String lfType;

		public LocalFile() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues sContentValues = new ContentValues();
			sContentValues.put(PATH, lfPath);
			sContentValues.put(NAME, lfName);
			sContentValues.put(SIZE, lfSize);
			sContentValues.put(MODIFYTIME, lfModifyTime);
			sContentValues.put(TYPE, lfType);
			return sContentValues;
		}

		@Override
		public LocalFile restore(Cursor cursor) {
			// Assigns the row id to both the int field and the inherited field so base methods
			// such as getUri and isSaved work on this record.
			super.mId = mId = cursor.getInt(0);
			lfPath = cursor.getString(1);
			lfName = cursor.getString(2);
			lfSize = cursor.getLong(3);
			lfModifyTime = cursor.getLong(4);
			lfType = cursor.getString(5);

			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}
	}

	/**
	 * One row of the shared group table. mSharedStatus and mRole are stored as text, not as
	 * numeric codes.
	 */
	public static class SharedGroup extends NornevikContent implements SharedGroupColumns {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/sharedgroup");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, NSID, PATH, CREATEACCOUNT,
				CREATEID, MEMBERSCOUNT, SHAREDSTATUS, ROLE, FOLDERSIZE, LASTMODIFYTIME, INVITE };

		public String mNsid;
		public String mPath;
		public String mCreateAccount;
		public long mCreateAccountId;
		public int mMembersCount;
		public String mSharedStatus;
		public String mRole;
		public long mFolderSize;
		public long mLastModifyTime;
		public int mInvite;

		public SharedGroup() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues value = new ContentValues();
			value.put(NSID, mNsid);
			value.put(PATH, mPath);
			value.put(CREATEACCOUNT, mCreateAccount);
			value.put(CREATEID, mCreateAccountId);
			value.put(MEMBERSCOUNT, mMembersCount);
			value.put(SHAREDSTATUS, mSharedStatus);
			value.put(ROLE, mRole);
			value.put(FOLDERSIZE, mFolderSize);
			value.put(LASTMODIFYTIME, mLastModifyTime);
			value.put(INVITE, mInvite);

			return value;
		}

		@Override
		public SharedGroup restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mNsid = cursor.getString(1);
			mPath = cursor.getString(2);
			mCreateAccount = cursor.getString(3);
			mCreateAccountId = cursor.getLong(4);
			mMembersCount = cursor.getInt(5);
			mSharedStatus = cursor.getString(6);
			mRole = cursor.getString(7);
			mFolderSize = cursor.getLong(8);
			mLastModifyTime = cursor.getLong(9);
			mInvite = cursor.getInt(10);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}
	}

	/**
	 * One member of a shared group, linked to its group by the nsid value.
	 */
	public static class GroupMembersUserInfo extends NornevikContent implements GroupMembersUserInfoColumns {

		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/groupmembersuserinfo");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, USERNAME, SHARESTATUS, ROLE,
				LASTMODIFYTIME, NSID };

		public String mUserName;
		public String mShareStatus;
		public String mRole;
		public long mLastModifyTime;
		public String mNsid;

		public GroupMembersUserInfo() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues value = new ContentValues();
			value.put(USERNAME, mUserName);
			value.put(SHARESTATUS, mShareStatus);
			value.put(ROLE, mRole);
			value.put(LASTMODIFYTIME, mLastModifyTime);
			value.put(NSID, mNsid);
			return value;
		}

		@Override
		public GroupMembersUserInfo restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mUserName = cursor.getString(1);
			mShareStatus = cursor.getString(2);
			mRole = cursor.getString(3);
			mLastModifyTime = cursor.getLong(4);
			mNsid = cursor.getString(5);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}
	}

	/**
	 * One row of the friend table. getFriendListByGroup combines these rows with FriendGroupInfo
	 * rows into one cursor grouped by group.
	 */
	public static class FriendInfo extends NornevikContent implements FriendInfoColumns {
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/friendinfo");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, FRIENDID, NICKNAME, EMAIL, PHONE,
				EMACT, PHACT, ICON, ICONHOST, GROUPID, REMARK };

		public long mFriendId;
		public String mNickName;
		public String mEmail;
		public String mPhone;
		public String mEmAct;
		public String mPhAct;
		public String mIcon;
		public String mIconHost;
		public int mGroupId;
		public String mRemark;

		// 构造一组假数据用作分组头信息,
		private static Object[] getGroupRow(FriendGroupInfo groupInfo) {
			// The 11 values line up with CONTENT_PROJECTION: _id and friendid are 0, the group
			// name sits in the nickname column and the group id in the groupid column, so an
			// adapter can read a header row like a friend row.
			Object[] row = new Object[] { 0, 0, groupInfo.mGroupName, "", "", "", "", "", "", groupInfo.mGroupId, "" };
			return row;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues value = new ContentValues();
			value.put(FRIENDID, mFriendId);
			value.put(NICKNAME, mNickName);
			value.put(EMAIL, mEmail);
			value.put(PHONE, mPhone);
			value.put(EMACT, mEmAct);
			value.put(PHACT, mPhAct);
			value.put(ICON, mIcon);
			value.put(ICONHOST, mIconHost);
			value.put(GROUPID, mGroupId);
			value.put(REMARK, mRemark);

			return value;
		}

		@Override
		public FriendInfo restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mFriendId = cursor.getLong(1);
			mNickName = cursor.getString(2);
			mEmail = cursor.getString(3);
			mPhone = cursor.getString(4);
			mEmAct = cursor.getString(5);
			mPhAct = cursor.getString(6);
			mIcon = cursor.getString(7);
			mIconHost = cursor.getString(8);
			mGroupId = cursor.getInt(9);
			mRemark = cursor.getString(10);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Returns one MergeCursor where groups with members each contribute a one-row header
		 * cursor followed by that group's friends. The caller owns the result and must close it,
		 * which closes the merged cursors. Returns null when groups exist but no cursor was added.
		 */
		public static Cursor getFriendListByGroup() {
			Cursor sResultCursor = null;
			Context scontext = NorneVikApp.getInstance().getApplicationContext();
			Cursor sGroupCursor = scontext.getContentResolver().query(FriendGroupInfo.CONTENT_URI,
					FriendGroupInfo.CONTENT_PROJECTION, null, null, FriendGroupInfo.GROUPID + " asc");

			// With no group rows at all, the else branch returns all friends in one plain cursor
			// with no header rows.
			if (sGroupCursor != null && sGroupCursor.getCount() > 0) {
				ArrayList<Cursor> sArray = new ArrayList<Cursor>();
				FriendGroupInfo sGroupInfo;
				Cursor sTempCursor;
				boolean sflag = false;
				StringBuffer swhereGroupId = new StringBuffer();

				while (sGroupCursor.moveToNext()) {

					sGroupInfo = NornevikContent.getContent(sGroupCursor, FriendGroupInfo.class);
					if (sGroupInfo != null) {
						sTempCursor = scontext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
								GROUPID + "=?", new String[] { String.valueOf(sGroupInfo.mGroupId) }, null);
						// Only groups with at least one friend get a header. Their ids are joined
						// with AND into "groupid<>N" terms, which later select friends outside all
						// of these groups.
						if (sTempCursor != null && sTempCursor.getCount() > 0) {
							MatrixCursor sMatrixCursor = new MatrixCursor(CONTENT_PROJECTION);
							sMatrixCursor.addRow(getGroupRow(sGroupInfo));
							sArray.add(sMatrixCursor);
							sArray.add(sTempCursor);
							if (sflag) {
								swhereGroupId.append(" AND ");
							}
							swhereGroupId.append(GROUPID + "<>" + sGroupInfo.mGroupId);
							sflag = true;
						}
						// Closes empty member cursors here because they are never added to the
						// list; non-empty ones stay open for the MergeCursor.
						if (sTempCursor != null && sTempCursor.getCount() == 0) {
							sTempCursor.close();
						}
					}
				}

				// Example: groups 1 and 3 have friends, so the selection is "groupid<>1 AND
				// groupid<>3" and returns friends of every other group id.
				Cursor sotherFriend = scontext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
						swhereGroupId.toString(), null, null);
				if (sotherFriend != null) {
					if (sotherFriend.getCount() > 0) {
						// When any group was added, these friends go in at index 1, right after
						// the first group's header and before that group's members; otherwise they
						// are the only cursor in the list.
						if (sflag) {
							sArray.add(1, sotherFriend);
						} else {
							sArray.add(sotherFriend);
						}
					} else {
						sotherFriend.close();
					}
				}

				// Closes nothing here; the MergeCursor takes over all listed cursors.
				if (sArray.size() > 0) {
					Cursor[] sCursorArray = sArray.toArray(new Cursor[] {});
					sResultCursor = new MergeCursor(sCursorArray);
				}

			} else {
				sResultCursor = scontext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, null, null, null);

			}

			// The group cursor is needed only to build the list, so it is closed even though the
			// member cursors stay open.
			if (sGroupCursor != null) {
				sGroupCursor.close();
			}

			return sResultCursor;

		}

	}

	/**
	 * One row of the friend group table; getFriendListByGroup reads mGroupId and mGroupName from
	 * it for the header rows.
	 */
	public static class FriendGroupInfo extends NornevikContent implements FriendGroupInfoColumns {
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/friendgroupinfo");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, GROUPID, GROUPNAME,
				GROUPPROPERTY };

		public int mGroupId;
		public String mGroupName;
		public int mGroupProperty;

		public FriendGroupInfo() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues value = new ContentValues();
			value.put(GROUPID, mGroupId);
			value.put(GROUPNAME, mGroupName);
			value.put(GROUPPROPERTY, mGroupProperty);

			return value;
		}

		@Override
		public FriendGroupInfo restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mGroupId = cursor.getInt(1);
			mGroupName = cursor.getString(2);
			mGroupProperty = cursor.getInt(3);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

	}

	/**
	 * One row of the favorites table. status takes a STATE_ value, and the static helpers use the
	 * application singleton's context.
	 */
	public static class Favorites extends NornevikContent implements FavoritesColumns {
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/favorites");

		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, GCID, PARENTPATH, FILENAME,
				DATETIME, FILESIZE, STATUS, NODEID, HOSTID };

		/**
		 * GCID
		 */
		public String gcid;

		/**
		 * PARENTPATH
		 */
		public String parentPath;

		/**
		 * FILENAME
		 */
		public String fileName;

		/**
		 * DATETIME
		 */
		public long dateTime;

		/**
		 * 文件大小
		 */
		public long fileSize;

		/**
		 * 文件状态
		 */
		public int status;

		/**
		 * nodeid
		 */
		public String nodeId;

		/**
		 * 主机ID
		 */
		public int hostId;

		/**
		 * These values start at 1. loadOneRunningTask keeps statuses below STATE_CANCEL, which
		 * selects ONGOING, WAIT and CHANGE.
		 */
		public static final int STATE_ONGOING = 1;
		public static final int STATE_WAIT = 2;
		public static final int STATE_CHANGE = 3;
		public static final int STATE_CANCEL = 4;
		public static final int STATE_FINISH = 5;

		public Favorites() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(GCID, gcid);
			values.put(PARENTPATH, parentPath);
			values.put(FILENAME, fileName);
			values.put(DATETIME, dateTime);
			values.put(FILESIZE, fileSize);
			values.put(STATUS, status);
			values.put(NODEID, nodeId);
			values.put(HOSTID, hostId);
			return values;
		}

		@Override
		public Favorites restore(Cursor cursor) {
			mId = cursor.getLong(0);
			gcid = cursor.getString(1);
			parentPath = cursor.getString(2);
			fileName = cursor.getString(3);
			dateTime = cursor.getLong(4);
			fileSize = cursor.getLong(5);
			status = cursor.getInt(6);
			nodeId = cursor.getString(7);
			hostId = cursor.getInt(8);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * 从ID删除
		 * 
		 * @param id
		 * @param context
		 */
		public static void deleteTask(long id, Context context) {
			// Deletes the row addressed by the id Uri.
			Uri suri = ContentUris.withAppendedId(CONTENT_URI, id);
			context.getContentResolver().delete(suri, null, null);
		}

		/**
		 * 根据nodeId删除关注夹记录
		 */
		public static void deleteFavoritesFile(String nodeId) {
			// Deletes every favorites row with this node id, not just the first one.
			String where = NODEID + " = ?";
			String[] selectionArgs = new String[] { nodeId };
			NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.delete(Favorites.CONTENT_URI, where, selectionArgs);
		}

		/**
		 * 删除文件夹下的关注夹记录
		 * 
		 * @param dir
		 */
		public static void deleteFileDir(String dir) {
			// Removes one trailing slash to get the prefix, then matches ppath equal to dir or
			// starting with prefix plus "/". For example, dir "/a/b" matches "/a/b" and "/a/b/c"
			// but not "/a/bc".
			String base = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
			NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.delete(Favorites.CONTENT_URI, PARENTPATH + " = ? OR " + PARENTPATH + " LIKE ?",
							new String[] { dir, base + "/%" });
		}

		/**
		 * 查找关注夹里nodeID是否存在
		 * 
		 * @param nodeId
		 * @return
		 */
		public static Favorites checkFavoritesFile(String nodeId) {
			// Returns the first favorites row for nodeId, or null when there is none.
			StringBuffer selection = new StringBuffer();
			selection.append(NODEID);
			selection.append(" = ? ");
			String[] selectionArgs = new String[] { nodeId };
			Cursor c = NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.query(CONTENT_URI, CONTENT_PROJECTION, selection.toString(), selectionArgs, null);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, Favorites.class);
				}
				return null;
			} finally {
				c.close();
			}

		}

		/**
		 * 更新关注夹文件状态
		 * 
		 * @param id
		 * @param status
		 */
		public static void updateFavoritesStatus(long id, int status) {
			// Writes only the status column, leaving the other columns of the row unchanged.
			ContentValues svalue = new ContentValues();
			svalue.put(STATUS, status);
			NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.update(ContentUris.withAppendedId(CONTENT_URI, id), svalue, null, null);
		}

		/**
		 * 从关注夹记录中取一个正在运行的任务
		 * 
		 * @return
		 */
		public static Favorites loadOneRunningTask() {
			// Sorting by _id ascending returns the earliest inserted row among those with a status
			// below STATE_CANCEL, or null when there is none.
			String sortOrder = RECORD_ID + " asc ";
			StringBuffer selection = new StringBuffer();
			selection.append(STATUS);
			selection.append(" < ? ");
			String[] selectionArgs = new String[] { String.valueOf(STATE_CANCEL) };
			Cursor c = NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.query(CONTENT_URI, CONTENT_PROJECTION, selection.toString(), selectionArgs, sortOrder);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, Favorites.class);
				}
				return null;
			} finally {
				c.close();
			}
		}

		/**
		 * 获取收藏夹文件数量
		 * 
		 * @return
		 */
		public static int getFavoritesCount() {
			// Counts rows by fetching a cursor over the whole table with a null projection, then
			// reading its row count.
			Context sContext = NorneVikApp.getInstance().getApplicationContext();
			Cursor c = sContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
			try {
				return c.getCount();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

	/**
	 * One log row per contact sync run: the time, mode, result and the six local and remote change
	 * counts.
	 */
	public static class ContactsSyncLog extends NornevikContent implements ContactsSyncLogColumns {
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/contactssynclog");
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, DATETIME, SYNCMODE, SYNCRESULT,
				LOCAlADD, LOCALUPDATE, LOCALDELETE, REMOTEADD, REMOTEUPDATE, REMOTEDELETE };

		public long mDateTime;
		public int mSyncMode;
		public int mSyncResult;
		public int mLocalAdd;
		public int mLocalUpdate;
		public int mLocalDelete;
		public int mRemoteAdd;
		public int mRemoteUpdate;
		public int mRemoteDelete;

		/**
		 * MODE_ values go in mSyncMode, and RESULT_ values go in mSyncResult.
		 */
		public static final int MODE_BACKUP = 1;
		public static final int MODE_RESTORE = 2;
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_CANCEL = 2;
		public static final int RESULT_FAILURE = 3;

		public ContactsSyncLog() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(DATETIME, mDateTime);
			values.put(SYNCMODE, mSyncMode);
			values.put(SYNCRESULT, mSyncResult);
			values.put(LOCAlADD, mLocalAdd);
			values.put(LOCALUPDATE, mLocalUpdate);
			values.put(LOCALDELETE, mLocalDelete);
			values.put(REMOTEADD, mRemoteAdd);
			values.put(REMOTEUPDATE, mRemoteUpdate);
			values.put(REMOTEDELETE, mRemoteDelete);

			return values;
		}

		@Override
		public ContactsSyncLog restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mDateTime = cursor.getLong(1);
			mSyncMode = cursor.getInt(2);
			mSyncResult = cursor.getInt(3);
			mLocalAdd = cursor.getInt(4);
			mLocalUpdate = cursor.getInt(5);
			mLocalDelete = cursor.getInt(6);
			mRemoteAdd = cursor.getInt(7);
			mRemoteUpdate = cursor.getInt(8);
			mRemoteDelete = cursor.getInt(9);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}
	}

	// 推荐apk相关
	public static class RecommandApp extends NornevikContent implements RecommandAppColumns {
		/**
		 * One row of the recommended-app table: a name, an info string and a download Url string.
		 */
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/recommandapp");
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, RAPPNAME, RAPPINFO, RDOWNURL };

		public String appName;
		public String appInfo;
		public String downUrl;

		public RecommandApp() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(RAPPNAME, appName);
			values.put(RAPPINFO, appInfo);
			values.put(RDOWNURL, downUrl);
			return values;
		}

		@Override
		public RecommandApp restore(Cursor cursor) {
			mId = cursor.getLong(0);
			appName = cursor.getString(1);
			appInfo = cursor.getString(2);
			downUrl = cursor.getString(3);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * 检查推荐APK信息
		 * 
		 * @param context
		 * @return
		 */
		public static RecommandApp checkRecommandAppInfo(Context context, int hostId) {
			// Treats hostId as a row position in unordered query results, not as a column filter.
			// For example, with three rows, hostId 2 returns the third row, while hostId 3 returns
			// null. The query uses the application singleton's context.
			RecommandApp sRecommandApp = null;

			Cursor c = NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.query(CONTENT_URI, CONTENT_PROJECTION, null, null, null);
			try {
				if (c.getCount() > hostId) {
					c.moveToPosition(hostId);
					return NornevikContent.getContent(c, RecommandApp.class);
				}
				return sRecommandApp;
			} finally {
				c.close();
			}
		}
	}

	// 推荐apk映射
	public static class RecommandMapping extends NornevikContent implements RecommandMappingColumns {
		/**
		 * One row of the recommended-app mapping table, pairing a type string with a host id.
		 */
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/recommandmapping");
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, RTYPE, RHOSTID };

		public String type;

		public int hostId;

		public RecommandMapping() {
			mBaseUri = CONTENT_URI;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(RTYPE, type);
			values.put(RHOSTID, hostId);
			return values;
		}

		@Override
		public RecommandMapping restore(Cursor cursor) {
			mId = cursor.getLong(0);
			type = cursor.getString(1);
			hostId = cursor.getInt(2);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * 检查推荐APK信息Mapping
		 * 
		 * @param context
		 * @return
		 */
		public static RecommandMapping checkRecommandMappingInfo(Context context, String type) {
			// Returns the first mapping whose type equals the argument, or null when none does.
			StringBuffer selection = new StringBuffer();
			selection.append(RTYPE + " = ?");
			String[] selectionArgs = new String[] { type };
			Cursor c = NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.query(CONTENT_URI, CONTENT_PROJECTION, selection.toString(), selectionArgs, null);
			try {
				if (c.moveToFirst()) {
					return NornevikContent.getContent(c, RecommandMapping.class);
				}
				return null;
			} finally {
				c.close();
			}
		}
	}

	/**
	 * 统计日志
	 * 
	 */
	public static class StatisticesLog extends NornevikContent implements StatisticsLogColumns {
		/**
		 * One statistics row. mSource takes a SOURCE_ value, and mStatus is read against the
		 * STATUS_ group for that source; mFileExt and mSize carry other values for some sources.
		 */
		public static final Uri CONTENT_URI = Uri.parse(NornevikContent.CONTENT_URI + "/statisticeslog");
		public static final String[] CONTENT_PROJECTION = new String[] { RECORD_ID, FILEPATH, STARTTIME, ENDTIME,
				FILEEXT, STATUS, SOURCE, FILESIZE };

		// ---------------------------------- SOURCE定义 begin
		// -------------------------------------------
		/**
		 * 登录
		 */
		public static final int SOURCE_LOGIN = 1;

		/**
		 * 升级
		 */
		public static final int SOURCE_UPDATEFILE = 2;

		/**
		 * 秒传
		 */
		public static final int SOURCE_UPLOAD_SECONDKILL = 3;

		/**
		 * 网络统计
		 */
		public static final int SOURCE_NETWORK = 4;

		/**
		 * 消息通道
		 */
		public static final int SOURCE_MESSAGE = 5;

		/**
		 * 用户操作
		 */
		public static final int SOURCE_UI_ACTION = 6;

		/**
		 * 上传统计状态
		 */
		public static final int SOURCE_UPLOAD = 7;

		/**
		 * 下载统计状态
		 */
		public static final int SOURCE_DOWNLOAD = 8;

		/**
		 * 上传速度统计
		 */
		public static final int SOURCE_UPLOAD_RATE = 9;

		/**
		 * 下载速度统计
		 */
		public static final int SOURCE_DOWNLOAD_RATE = 10;

		/**
		 * 下载缩略图
		 */
		public static final int SOURCE_DOWNLOAD_THUMBNAIL = 11;

		/**
		 * 错误信息
		 */
		public static final int SOURCE_ERROR_NUMBER = 13;
		// ---------------------------------- SOURCE定义 end
		// -------------------------------------------

		public String mFilePath;
		/**
		 * Both time fields are set to the construction time; only insertNetwork overrides the
		 * start time.
		 */
		public long mStartTime;
		public long mEndTime;
		public String mFileExt;

		/**
		 * 传输状态
		 */
		public int mStatus;

		/**
		 * 来源,见 SOURCE_* 常量
		 */
		public int mSource;

		/**
		 * 文件大小
		 */
		public long mSize;

		// ---------------------------------- 状态定义 begin
		// -------------------------------------------
		public static final int STATUS_LOGIN_START = 1;
		/**
		 * Status values repeat across groups (1 to 4 recur for several sources), so a row's status
		 * only has meaning together with its source column.
		 */
		public static final int STATUS_LOGIN_SUCCESS = 2;
		public static final int STATUS_LOGIN_NETWORK_ERROR = 3;
		public static final int STATUS_LOGIN_NETWORK_TIMEOUT = 4;
		public static final int STATUS_LOGIN_R1 = 5;
		public static final int STATUS_LOGIN_R2 = 6;
		public static final int STATUS_LOGIN_R1R2 = 7;

		public static final int STATUS_UPDATEFILE_START = 1;
		public static final int STATUS_UPDATEFILE_SUCCESS = 2;
		public static final int STATUS_UPDATEFILE_NETWORK_ERROR = 3;
		public static final int STATUS_UPDATEFILE_NETWORK_TIMEOUT = 4;

		/**
		 * Used with SOURCE_UPLOAD by insertUploadByAction. These values start at 5, so they do not
		 * overlap the 1 to 4 values insertUpload writes under the same source.
		 */
		public static final int STATUS_UPLOAD_ACTION_NORMAL = 5;
		public static final int STATUS_UPLOAD_ACTION_BACKUP = 6;
		public static final int STATUS_UPLOAD_ACTION_OPENWITH = 7;
		public static final int STATUS_UPLOAD_ACTION_AUTO = 8;

		public static final int STATUS_UPLOAD_SECONDKILL_START = 1;
		public static final int STATUS_UPLOAD_SECONDKILL_SUCCESS = 2;
		public static final int STATUS_UPLOAD_SECONDKILL_NETWORK_ERROR = 3;
		public static final int STATUS_UPLOAD_SECONDKILL_NETWORK_TIMEOUT = 4;

		public static final int STATUS_NETWORK_3G = 1;
		public static final int STATUS_NETWORK_2G = 2;
		public static final int STATUS_NETWORK_GPRG = 3;
		public static final int STATUS_NETWORK_WIFI = 4;
		public static final int STATUS_NETWORK_BATTERY = 5;

		public static final int STATUS_UPLOAD_START = 1;
		public static final int STATUS_UPLOAD_SUCCESS = 2;
		public static final int STATUS_UPLOAD_NETWORK_ERROR = 3;
		public static final int STATUS_UPLOAD_NETWORK_TIMEOUT = 4;

		public static final int STATUS_DOWNLOAD_START = 1;
		public static final int STATUS_DOWNLOAD_SUCCESS = 2;
		public static final int STATUS_DOWNLOAD_NETWORK_ERROR = 3;
		public static final int STATUS_DOWNLOAD_NETWORK_TIMEOUT = 4;

		public static final int STATUS_UPLOAD_RATE_L1 = 1;
		public static final int STATUS_UPLOAD_RATE_L2 = 2;
		public static final int STATUS_UPLOAD_RATE_L3 = 3;
		public static final int STATUS_UPLOAD_RATE_L4 = 4;
		public static final int STATUS_UPLOAD_RATE_L5 = 5;
		public static final int STATUS_UPLOAD_RATE_L6 = 6;

		public static final int STATUS_DOWNLOAD_RATE_L1 = 1;
		public static final int STATUS_DOWNLOAD_RATE_L2 = 2;
		public static final int STATUS_DOWNLOAD_RATE_L3 = 3;
		public static final int STATUS_DOWNLOAD_RATE_L4 = 4;
		public static final int STATUS_DOWNLOAD_RATE_L5 = 5;
		public static final int STATUS_DOWNLOAD_RATE_L6 = 6;
		// ---------------------------------- 状态定义 end
		// -------------------------------------------

		public StatisticesLog() {
			// Sets start and end to the same current time, so a row created by the insert helpers
			// records a single moment rather than a duration.
			mBaseUri = CONTENT_URI;
			mStartTime = System.currentTimeMillis();
			mEndTime = mStartTime;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(FILEPATH, mFilePath);
			values.put(STARTTIME, mStartTime);
			values.put(ENDTIME, mEndTime);
			values.put(FILEEXT, mFileExt);
			values.put(STATUS, mStatus);
			values.put(SOURCE, mSource);
			values.put(FILESIZE, mSize);
			return values;
		}

		@Override
		public StatisticesLog restore(Cursor cursor) {
			mId = cursor.getLong(0);
			mFilePath = cursor.getString(1);
			mStartTime = cursor.getLong(2);
			mEndTime = cursor.getLong(3);
			mFileExt = cursor.getString(4);
			mStatus = cursor.getInt(5);
			mSource = cursor.getInt(6);
			mSize = cursor.getLong(7);
			return this;
		}

		@Override
		public String[] getContentProjection() {
			return CONTENT_PROJECTION;
		}

		/**
		 * Inserts the row through the application singleton's context; the helpers below each
		 * build one record and call this.
		 */
		private static void insertStatisticesLog(StatisticesLog slog) {
			NorneVikApp.getInstance().getApplicationContext().getContentResolver()
					.insert(CONTENT_URI, slog.toContentValues());
		}

		/***
		 * 插入错误代码统计
		 * 
		 * @param error
		 */
		public static void insertErrorNo(int error) {
			// Stores the error number as text in the file-extension column; no status value is
			// set, so mStatus stays 0.
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_ERROR_NUMBER;
			sStatisticesLog.mFileExt = String.valueOf(error);
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入登录统计
		 * 
		 * @param status
		 */
		public static void insertLogin(int status) {
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_LOGIN;
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入加载文件统计
		 * 
		 * @param status
		 */
		public static void insertUpdateFile(int status) {
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_UPDATEFILE;
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入加载文件时间统计
		 * 
		 * @param status
		 */
		public static void insertUpdateFile(int status, long time) {
			// Reuses the size column to hold the elapsed time.
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_UPDATEFILE;
			sStatisticesLog.mStatus = status;
			sStatisticesLog.mSize = time;
			insertStatisticesLog(sStatisticesLog);
		}

		/*
		 * 插入秒传统计
		 * 
		 * @param status
		 */
		public static void insertUploadSecondkill(int status) {
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_UPLOAD_SECONDKILL;
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入上传统计
		 * 
		 * @param status
		 */
		public static void insertUpload(int status) {
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_UPLOAD;
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 上传资源 key = 动作 5:normal 6:backup 7:openwith 8:自动同步 value = 数量
		 * 
		 * @param status
		 */
		public static void insertUploadByAction(int status, int number) {
			// Reuses the size column to hold the number of items uploaded by that action.
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_UPLOAD;
			sStatisticesLog.mStatus = status;
			sStatisticesLog.mSize = number;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入下载统计
		 * 
		 * @param status
		 */
		public static void insertDownload(int status) {
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_DOWNLOAD;
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入上传速度统计
		 * 
		 * @param rate < 10K : l2 < 20K : l3 < 50K : l4 < 100K : l5 > 100K : l6
		 */
		public static void insertUploadRate(long rate) {
			// Checks the thresholds from smallest upward and takes the first band that matches.
			// For example, a rate of 15000 is not below 10240 but is below 20480, so it is stored
			// as STATUS_UPLOAD_RATE_L3.
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_UPLOAD_RATE;
			int status = STATUS_UPLOAD_RATE_L1;
			if (rate < 10240L) {
				status = STATUS_UPLOAD_RATE_L2;
			} else if (rate < 20480L) {
				status = STATUS_UPLOAD_RATE_L3;
			} else if (rate < 51200L) {
				status = STATUS_UPLOAD_RATE_L4;
			} else if (rate < 102400L) {
				status = STATUS_UPLOAD_RATE_L5;
			} else if (rate > 102400L) {
				status = STATUS_UPLOAD_RATE_L6;
			}
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入下载速度统计
		 * 
		 * @param rate < 20K : l2 < 50K : l3 < 100K : l4 < 200K : l5 > 200K : l6
		 */
		public static void insertDownloadRate(long rate) {
			// Same banding as insertUploadRate with doubled thresholds. For example, 60000 fails
			// the 20480 and 51200 tests and passes the 102400 test, giving
			// STATUS_DOWNLOAD_RATE_L4.
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_DOWNLOAD_RATE;
			int status = STATUS_DOWNLOAD_RATE_L1;
			if (rate < 20480L) {
				status = STATUS_DOWNLOAD_RATE_L2;
			} else if (rate < 51200L) {
				status = STATUS_DOWNLOAD_RATE_L3;
			} else if (rate < 102400L) {
				status = STATUS_DOWNLOAD_RATE_L4;
			} else if (rate < 204800L) {
				status = STATUS_DOWNLOAD_RATE_L5;
			} else if (rate > 204800L) {
				status = STATUS_DOWNLOAD_RATE_L6;
			}
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入网络统计
		 * 
		 * @param status
		 */
		public static void insertNetwork(int status, long startTime) {
			// Overrides only the start time. The end time keeps its construction value, so the
			// span between the two columns runs from startTime until this call.
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_NETWORK;
			sStatisticesLog.mStatus = status;
			sStatisticesLog.mStartTime = startTime;
			insertStatisticesLog(sStatisticesLog);
		}

		/**
		 * 插入UI操作统计
		 * 
		 * @param status
		 */
		public static void insertUIAction(int status) {
			StatisticesLog sStatisticesLog = new StatisticesLog();
			sStatisticesLog.mSource = SOURCE_UI_ACTION;
			sStatisticesLog.mStatus = status;
			insertStatisticesLog(sStatisticesLog);
		}

	}

	/**
	 * 从游标当前行还原内容到本对象
	 * 
	 * @param cursor
	 */
	public abstract <T extends NornevikContent> T restore(Cursor cursor);

	/**
	 * 把对象的内容转为用于插入更新的 ContentValues
	 * 
	 * @return
	 */
	public abstract ContentValues toContentValues();

	/**
	 * @return Array of contentProjection of the record
	 */
	public abstract String[] getContentProjection();

	/**
	 * Convenience method to obtain the Uri that is associated with this object
	 * 
	 * @return the Uri for this object
	 */
	public Uri getUri() {
		// Builds the Uri once and caches it, so it reflects mId as it was at the first call. Call
		// it only after the id is set, for example after save or restore.
		if (mUri == null) {
			mUri = ContentUris.withAppendedId(mBaseUri, mId);
		}
		return mUri;
	}

	public boolean isSaved() {
		// True once mId holds a row id, which restore, getContent or save set.
		return mId != NOT_SAVED;
	}

	/**
	 * 数据库工具
	 * 
	 * @param cursor
	 */
	public static <T extends NornevikContent> T getContent(Cursor cursor, Class<T> klass) {
		// Creates the record through its public no-argument constructor, sets the id from index 0,
		// and then restore fills the remaining fields from the cursor's current row. Reflection
		// failures are printed and give null; the cursor must already be positioned on a row.
		T content = null;
		try {
			content = klass.newInstance();
			content.mId = cursor.getLong(0);
			return (T) content.restore(cursor);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}

		return null;
	}

	public Uri save(Context context) {
		// Allowed only for a record without a row, so one object cannot insert twice. parseId
		// takes the new id from the last segment of the returned Uri.
		if (isSaved()) {
			throw new UnsupportedOperationException();
		}
		Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
		mId = ContentUris.parseId(res);
		return res;

	}

	public int update(Context context, ContentValues contentValues) {
		// Requires a saved record, and updates through the cached single-row Uri with only the
		// values passed in rather than the record's own fields.
		if (!isSaved()) {
			throw new UnsupportedOperationException();
		}
		return context.getContentResolver().update(getUri(), contentValues, null, null);

	}

	public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
		// Updates a row by base Uri and id without needing a record object, for example to change
		// one column.
		return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id), contentValues, null, null);
	}

	public static int count(Context context, Uri uri, String whereClause, String[] bindArguments) {
		// Returns the aggregate count, or 0 when the cursor has no first row.
		Cursor cursor = context.getContentResolver().query(uri, COUNT_COLUMNS, whereClause, bindArguments, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			cursor.close();
		}
	}

	public static long sumbylong(Context context, Uri uri,String column, String whereClause, String[] bindArguments) {
		// The column name is concatenated into the projection rather than bound, so it must be a
		// column name or expression the provider accepts. Returns 0 when there is no first row.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {  "sum(" +column + ")" }, whereClause, bindArguments, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
			return 0;
		} finally {
			cursor.close();
		}
	}
	
    public static int remove(Context context, Uri uri, String whereClause, String[] bindArguments) {
        // Thin wrapper over ContentResolver.delete that returns the number of rows the provider
        // reports deleted.
        return context.getContentResolver().delete(uri, whereClause, bindArguments);
    }
    
	public static int sumbyint(Context context, Uri uri,String column, String whereClause, String[] bindArguments) {
		// Same as sumbylong but reads the sum as an int.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {  "sum(" +column + ")" }, whereClause, bindArguments, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			cursor.close();
		}
	}
    
    public void refresh(Context context) {
        // Reloads this record's fields from its own row through getUri and the record's
        // projection.
        Cursor c = context.getContentResolver().query(getUri(), getContentProjection(), null, null, null);
        try {
            c.moveToFirst();
            restore(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
