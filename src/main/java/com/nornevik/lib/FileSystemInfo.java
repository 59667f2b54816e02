package com.nornevik.lib;

import android.os.StatFs;

// Total and free bytes of the file system that holds a path.
public class FileSystemInfo {
    public final long totalSize;
    public final long availableSize;

    public FileSystemInfo(String path) {
        StatFs stat = new StatFs(path);
        totalSize = (long) stat.getBlockCount() * stat.getBlockSize();
        availableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
