package com.nornevik.lib.downloadthumbnail;

/** Result of one thumbnail download, identified by its queue key. */
public interface ThumbnailDownloadListener {
    void DownloadThmbnail(boolean success, String key);
}
