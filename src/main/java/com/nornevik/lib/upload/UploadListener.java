package com.nornevik.lib.upload;

/** Progress of one HttpUpload request; sizes are absolute byte positions in the file. */
public interface UploadListener {
    void uploadStarted(int totalSize);

    void uploadProgress(int size);

    void uploadEnded();
}
