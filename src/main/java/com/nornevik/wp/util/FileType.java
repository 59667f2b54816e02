/*
 * Maps file-type categories to drawable icon ids. The category of a file name comes from the
 * library FileType's getFileType, and an empty category uses the unknown icon.
 */
package com.nornevik.wp.util;

import bnu.box.R;

import java.util.HashMap;

public class FileType extends com.nornevik.lib.util.FileType {

    private static HashMap<String, Integer> iconMap = new HashMap<String, Integer>();

    static {
        iconMap.put("apk", R.drawable.apk);
        iconMap.put("audio", R.drawable.audio);
        iconMap.put("code", R.drawable.code);
        iconMap.put("doc", R.drawable.doc);
        iconMap.put("ebook", R.drawable.ebook);
        iconMap.put("exe", R.drawable.exe);
        iconMap.put("html", R.drawable.html);
        iconMap.put("image", R.drawable.image);
        iconMap.put("octet", R.drawable.octet);
        iconMap.put("pdf", R.drawable.pdf);
        iconMap.put("ppt", R.drawable.ppt);
        iconMap.put("text", R.drawable.text);
        iconMap.put("video", R.drawable.video);
        iconMap.put("xls", R.drawable.xls);
        iconMap.put("zip", R.drawable.zip);
        iconMap.put("", R.drawable.unknown);
    }

    public static int getIconFromFileType(String type) {
        // The type must be one of the keys in iconMap.
        return iconMap.get(type);
    }

    public static int getIconFromFileName(String fileName) {
        // The category is found from the file name, then looked up in the same map.
        String fileType = getFileType(fileName);
        return iconMap.get(fileType);
    }

}
