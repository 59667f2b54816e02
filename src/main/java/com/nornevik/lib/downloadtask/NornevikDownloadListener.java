/*
 * Receives a download's start length, byte progress and final result from NornevikDownload.
 */
package com.nornevik.lib.downloadtask;

import com.nornevik.lib.exception.DownloadException;

public interface NornevikDownloadListener {

    public void nornevikDownloadStart(long totalLength);

    public void nornevikDownloadProgress(long progressLength);

    public void nornevikDownloadEnd(DownloadException result);

}
