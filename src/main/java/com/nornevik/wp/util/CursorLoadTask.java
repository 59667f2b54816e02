package com.nornevik.wp.util;

import android.database.Cursor;
import android.os.AsyncTask;

/**
 * A load whose result is a Cursor. A cancelled run never reaches onPostExecute, so the cursor it
 * loaded reaches no adapter and is closed here.
 */
public abstract class CursorLoadTask<Params, Progress> extends AsyncTask<Params, Progress, Cursor> {

    @Override
    protected void onCancelled(Cursor result) {
        if (result != null && !result.isClosed()) {
            result.close();
        }
        super.onCancelled(result);
    }
}
