package com.nornevik.lib.downloadtask.favorites;

/** Start and end of a CheckFavoritesFileVersion run. */
public interface CheckFavoritesFileVersionListener {
    void startCheckFavoritesFileVersion();

    void endCheckFavoritesFileVersion();
}
