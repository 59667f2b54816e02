package com.nornevik.lib.download;

/** Progress of one HttpDownloader transfer; lengths are absolute byte counts. */
public interface DownloadListener {
    void downloadStarted(long totalSize);

    void downloadProgress(long size);

    void downloadEnded();
}
