package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each row a GroupParser reads to the items registered, so lists can fill while they stream in. */
public class GroupParserMonitor {
    private static final GroupParserMonitor sInstance = new GroupParserMonitor();
    private final CopyOnWriteArrayList<GroupParserItem> mItems = new CopyOnWriteArrayList<GroupParserItem>();

    public static GroupParserMonitor getInstance() {
        return sInstance;
    }

    public void registerConnectionMonitor(GroupParserItem item) {
        mItems.addIfAbsent(item);
    }

    public void unregisterConnectionMonitor(GroupParserItem item) {
        mItems.remove(item);
    }

    public void notification(NornevikType type) {
        for (GroupParserItem item : mItems) {
            item.ParserItem(type);
        }
    }
}
