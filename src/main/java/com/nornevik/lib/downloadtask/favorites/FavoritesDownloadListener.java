/*
 * Callbacks for favorites downloads: one pair brackets a whole run of queued files, the others
 * report each file's start, progress and end, where a null exception means success.
 */
package com.nornevik.lib.downloadtask.favorites;

import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent;

public interface FavoritesDownloadListener {
    public void downloadTaskStarted();

    public void downloadTaskDone();

    public void downloadStarted(NornevikContent.Favorites task, long totalSize);

    public void downloadProgress(NornevikContent.Favorites task, long progress);

    public void downloadEnded(NornevikContent.Favorites task, DownloadException result);
}
