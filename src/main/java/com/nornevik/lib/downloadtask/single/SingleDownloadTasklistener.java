package com.nornevik.lib.downloadtask.single;

import com.nornevik.lib.downloadtask.NornevikDownload.DownloadTaskInfo;
import com.nornevik.lib.exception.DownloadException;

/** Phases of a SingleDownloadTask download; a null result in downloadEnded means success. */
public interface SingleDownloadTasklistener {
    void startConnecting(DownloadTaskInfo task);

    void downloadStarted(DownloadTaskInfo task);

    void downloadProgress(DownloadTaskInfo task, long size);

    void downloadEnded(DownloadTaskInfo task, DownloadException result);
}
