/*
 * Callbacks that FavoritesManager relays to its registered listeners for the version check and the
 * favorites download, each called on the thread that delivered the event.
 */
package com.nornevik.lib.downloadtask.favorites;

import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.provider.NornevikContent;

public interface FavoritesManagerListener
{
    void startCheckFavoritesFileVersion();

    void endCheckFavoritesFileVersion();

    void downloadTaskStarted();

    void downloadStarted(NornevikContent.Favorites task, long totalSize);

    void downloadProgress(NornevikContent.Favorites task, long size);

    void downloadEnded(NornevikContent.Favorites task, DownloadException result);

    void downloadTaskDone();
}
