package com.nornevik.lib.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends log lines to a file; kept to errors only when setLogContentType(true) (no memory card). */
public class FileLog implements Log.Appender {
    private static final long MAX_SIZE = 1024 * 1024;
    private final File mFile;
    private boolean mErrorsOnly;
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public FileLog(String dir, String fileName) {
        new File(dir).mkdirs();
        mFile = new File(dir, fileName);
    }

    public void setLogContentType(boolean errorsOnly) {
        mErrorsOnly = errorsOnly;
    }

    @Override
    public synchronized void write(int level, String tag, String message) {
        if (mErrorsOnly && level != Log.ERROR) {
            return;
        }
        try {
            boolean append = mFile.length() < MAX_SIZE;
            FileWriter writer = new FileWriter(mFile, append);
            try {
                writer.write(mFormat.format(new Date()) + " " + level + " " + (tag == null ? "" : tag + ": ") + message + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // the log is best effort: a card that went away must not stop the app
        }
    }
}
