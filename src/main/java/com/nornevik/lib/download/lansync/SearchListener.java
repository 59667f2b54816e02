package com.nornevik.lib.download.lansync;

/** Told by SearchFileManager when the LAN file search starts or stops, or its found files change. */
public interface SearchListener {
    void startSearchFile();

    void stopSearchFile();

    void addSearchFile();

    void removeSearchFile();
}
