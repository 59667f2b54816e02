/*
 * Maps a file name to one of a fixed set of kind names, or to a MIME type through the platform
 * MimeTypeMap. Both lookups are keyed by the lower-case extension that getFileExt returns. The
 * static table is filled once, at class load, from space-separated extension lists.
 */
package com.nornevik.lib.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

// File kinds by extension: apk, audio, code, doc, ebook, exe, html, image, octet, pdf, ppt, text,
// video, xls, zip, or "" when unknown.
public class FileType {
    private static final HashMap<String, String> sTypes = new HashMap<String, String>();

    static {
        String[][] kinds = {
                {"apk", "apk"},
                {"audio", "mp3 wav wma aac amr ogg flac m4a mid midi ape"},
                {"code", "c cpp h java js py css xml php json sh"},
                {"doc", "doc docx rtf wps odt"},
                {"ebook", "epub umd chm mobi"},
                {"exe", "exe msi bat com"},
                {"html", "html htm xhtml"},
                {"image", "jpg jpeg png gif bmp webp tif tiff"},
                {"octet", "bin dat iso img"},
                {"pdf", "pdf"},
                {"ppt", "ppt pptx pps"},
                {"text", "txt log ini"},
                {"video", "mp4 3gp avi rmvb rm mkv wmv flv mov mpeg mpg m4v"},
                {"xls", "xls xlsx csv"},
                {"zip", "zip rar 7z gz tar tgz bz2 jar"}};
        // Each extension of a row maps to that row's first element; an extension listed under two
        // kinds would keep the later one.
        for (String[] kind : kinds) {
            for (String ext : kind[1].split(" ")) {
                sTypes.put(ext, kind[0]);
            }
        }
    }

    /**
     * Lower-case extension without the dot, "" when the name has none.
     */
    public static String getFileExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a directory name: "a.b/readme" gives "", not
        // "b/readme". "x.tar.gz" gives "gz", which is a zip kind, and "name." gives "".
        if (dot == -1 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase();
    }

    public static String getFileType(String fileName) {
        // An unknown or empty extension finds no entry and yields "" instead of null.
        String type = sTypes.get(getFileExt(fileName));
        return type == null ? "" : type;
    }

    public static String getMIMEType(String fileName) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(fileName));
        return mime == null ? "*/*" : mime;
    }
}
