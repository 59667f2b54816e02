/*
 * Receives the UploadTask phases for each task in turn: startConnecting, uploadStarted, repeated
 * uploadProgress, uploadEnded, uploadCommit and endConnecting. uploadTaskDone comes once when the
 * chain stops, and refreshUI after each startUploadTask.
 */
package com.nornevik.lib.uploadtask;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent.Task;

/** Phases of the UploadTask queue; totalTask and progressTask are the queue counters. */
public interface UploadTasklistener {
    void startConnecting(Task task, int totalTask, int progressTask);

    void uploadStarted(Task task, int totalTask, int progressTask, long totalSize);

    void uploadProgress(Task task, int totalTask, int progressTask, long size);

    void uploadCommit(Task task, int totalTask, int progressTask);

    void uploadEnded(Task task, int totalTask, int progressTask);

    void endConnecting(Task task, int totalTask, int progressTask, UploadException result);

    void uploadTaskDone(int totalTask, int progressTask, boolean success);

    void refreshUI();
}
