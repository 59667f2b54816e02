package com.nornevik.lib.uploadtask.auto;

/** Phases of an AutoUploadManager run (scan, then upload); aotuUploadTaskDone keeps its spelling. */
public interface AutoUploadManagerListener {
    void mediaScanningStart();

    void mediaScanningEnd(AutoUploadEntity entity);

    void autoUploadTaskStarted(AutoUploadEntity entity);

    void autoUploadStarted(AutoUploadEntity entity);

    void autoUploadProgress(AutoUploadEntity entity);

    void autoUploadEnd(AutoUploadEntity entity);

    void aotuUploadTaskDone(AutoUploadEntity entity);
}
