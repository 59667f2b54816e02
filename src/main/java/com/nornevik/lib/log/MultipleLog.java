/*
 * Passes each log line to every added appender, in the order they were added. The copy-on-write
 * list lets appenders be added while lines are being written.
 */
package com.nornevik.lib.log;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each log line to every appender added. */
public class MultipleLog implements Log.Appender {
    private final CopyOnWriteArrayList<Log.Appender> mAppenders = new CopyOnWriteArrayList<Log.Appender>();

    public void addAppender(Log.Appender appender) {
        mAppenders.add(appender);
    }

    @Override
    public void write(int level, String tag, String message) {
        for (Log.Appender appender : mAppenders) {
            // If one appender throws, the appenders after it do not get the line.
            appender.write(level, tag, message);
        }
    }
}
