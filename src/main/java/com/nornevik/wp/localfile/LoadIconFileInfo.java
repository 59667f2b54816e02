/*
 * Plain data record for a listed file or folder, with integer constants for its icon-loading type
 * and its directory kind.
 */
package com.nornevik.wp.localfile;

public class LoadIconFileInfo {

	/**
	 * FileIconLoader maps these to thumbnail size types (KANBOXLIST to 4, PREVIEWIMAGE to 2,
	 * anything else to 0) and adds gcid and type to cache keys for the latter two.
	 */
	public final static int TYPE_OTHER = 0;
	public final static int TYPE_KANBOXLIST = 1;
	public final static int TYPE_PREVIEWIMAGE = 2;

	public final static int DIR_TYPE_FOLDER = 0;
	public final static int DIR_TYPE_SHARED = 1;
	public final static int DIR_TYPE_BACKUP = 2;

	public String fileName;
	public String filePath;
	public long modifiedDate;
	public boolean IsDir;
	public String gcid;
	public long fileSize;
	public long dbId;
	public int writable;
	public int type = TYPE_OTHER;
	public int dirType = DIR_TYPE_FOLDER;

}
