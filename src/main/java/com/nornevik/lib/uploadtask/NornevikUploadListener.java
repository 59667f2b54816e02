/*
 * Callbacks an upload uses to report its start, byte progress, and end result with state.
 */
package com.nornevik.lib.uploadtask;

import com.nornevik.lib.exception.UploadException;

public interface NornevikUploadListener {
    void nornevikUploadStarted(int chunkSize);

    void nornevikUploadProgress(long uploadSize);

    void nornevikUploadEnded(UploadException error, int state);
}
