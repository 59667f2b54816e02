package com.nornevik.lib.uploadtask.auto;

import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent;

/** Phases of AutoUploadTask; a null result in endConnecting means the file is on the server. */
public interface AutoUploadListener {
    void startConnecting(NornevikContent.AutoUploadTask task);

    void uploadStarted(NornevikContent.AutoUploadTask task);

    void uploadProgress(NornevikContent.AutoUploadTask task, long progress);

    void uploadEnded(NornevikContent.AutoUploadTask task);

    void endConnecting(NornevikContent.AutoUploadTask task, UploadException result);

    void uploadTaskDone();

    void uploadTaskStarted();
}
