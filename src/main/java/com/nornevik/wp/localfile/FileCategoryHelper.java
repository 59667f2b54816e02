/*
 * Maps a path to a FileCategory through the library's type name, and turns a category plus a sort
 * method into a media-store query for that category. query picks a content URI per category and
 * builds a parameterised selection whose ? placeholders line up, in order, with the argument list.
 * It then adds an ORDER BY clause from getSortOrder. The returned Cursor is the caller's to close,
 * and ContentResolver.query may return null.
 */
package com.nornevik.wp.localfile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.util.FileType;

import java.util.ArrayList;

/**
 * Sorts local files into categories and lists a category from the media store. Query columns:
 * 0 _id (the media store id), 1 path, 2 size.
 */
public class FileCategoryHelper {

    public enum FileCategory {
        Music, Video, Picture, Doc, Zip, Apk, Other
    }

    private static final String[] PROJECTION = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE };

    private Context mContext;

    public FileCategoryHelper(Context context) {
        mContext = context;
    }

    /** By the file's type name (lib FileType): image, video, audio, apk, zip, documents, else Other. */
    public static FileCategory getCategoryFromPath(String path) {
        // A null path gives the empty type, which matches no branch below and ends in Other.
        String sType = path == null ? "" : FileType.getFileType(path);
        if ("image".equals(sType)) {
            return FileCategory.Picture;
        } else if ("video".equals(sType)) {
            return FileCategory.Video;
        } else if ("audio".equals(sType)) {
            return FileCategory.Music;
        } else if ("apk".equals(sType)) {
            return FileCategory.Apk;
        } else if ("zip".equals(sType)) {
            return FileCategory.Zip;
        } else if ("doc".equals(sType) || "pdf".equals(sType) || "ppt".equals(sType) || "xls".equals(sType)
                || "text".equals(sType) || "ebook".equals(sType)) {
            // Six type names share the Doc category; any type name not listed in these branches
            // falls through to Other.
            return FileCategory.Doc;
        }
        return FileCategory.Other;
    }

    public Cursor query(FileCategory category, AndroidUtils.SortMethod sort) {
        Uri sUri;
        String sSelection = null;
        ArrayList<String> sArgs = new ArrayList<String>();
        // Picture, Video and Music use their own media tables with no selection, while the other
        // categories query the general files table and filter it.
        switch (category) {
        case Picture:
            sUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            break;
        case Video:
            sUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            break;
        case Music:
            sUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            break;
        case Doc:
            sUri = MediaStore.Files.getContentUri("external");
            StringBuilder sIn = new StringBuilder();
            // One placeholder per MIME type, so a set of three types gives "in (?,?,?)" with three
            // arguments in the same order.
            for (String mime : AndroidUtils.sDocMimeTypesSet) {
                sIn.append(sIn.length() == 0 ? "?" : ",?");
                sArgs.add(mime);
            }
            sSelection = MediaStore.Files.FileColumns.MIME_TYPE + " in (" + sIn + ")";
            break;
        case Zip:
            sUri = MediaStore.Files.getContentUri("external");
            sSelection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
            sArgs.add(AndroidUtils.sZipFileMimeType);
            break;
        case Apk:
            sUri = MediaStore.Files.getContentUri("external");
            sSelection = MediaStore.Files.FileColumns.DATA + " like ?";
            // Matches by the end of the stored path, so "x.apk" is listed but "x.apk.bak" is not.
            sArgs.add("%.apk");
            break;
        default:
            // Other: every file the media store does not count as media.
            sUri = MediaStore.Files.getContentUri("external");
            sSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            sArgs.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE));
            break;
        }
        // Passes null arguments when none were collected, which is the case for the media-table
        // categories since they have no selection.
        return mContext.getContentResolver().query(sUri, PROJECTION, sSelection,
                sArgs.isEmpty() ? null : sArgs.toArray(new String[sArgs.size()]), getSortOrder(sort));
    }

    /** Same order as FileSortHelper: name and type ascending, size and date largest/newest first. */
    private String getSortOrder(AndroidUtils.SortMethod sort) {
        // Date, and any method not named here, orders by last-modified time, newest first.
        switch (sort) {
        case name:
            return MediaStore.MediaColumns.TITLE + " asc";
        case size:
            return MediaStore.MediaColumns.SIZE + " desc";
        case type:
            return MediaStore.MediaColumns.MIME_TYPE + " asc, " + MediaStore.MediaColumns.TITLE + " asc";
        default:
            return MediaStore.MediaColumns.DATE_MODIFIED + " desc";
        }
    }
}
