/*
 * Callbacks for a queue of download tasks. The per-task callbacks carry the task and both queue
 * counters, and endConnecting also carries the DownloadException result. downloadTaskDone gives
 * the counters with one success flag, and refreshUI carries no data.
 */
package com.nornevik.lib.downloadtask;

import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent.Task;

/** Phases of the DownloadTask queue; totalTask and progressTask are the queue counters. */
public interface DownloadTasklistener {
    void startConnecting(Task task, int totalTask, int progressTask);

    void downloadStarted(Task task, int totalTask, int progressTask, long totalSize);

    void downloadProgress(Task task, int totalTask, int progressTask, long size);

    void downloadEnded(Task task, int totalTask, int progressTask);

    void endConnecting(Task task, int totalTask, int progressTask, DownloadException result);

    void refreshUI();

    void downloadTaskDone(int totalTask, int progressTask, boolean success);
}
