/*
 * Compares each locally stored favorite file with the server's current version and applies the
 * result to the favorites content provider. checking() notifies listeners that the check has
 * started. It reads every favorites row into a list of full paths and, when the network is up,
 * sends that list with the user's uid and sid in one request. Each returned entry becomes a row
 * update or delete, applied in batches, before listeners are told the check has ended.
 * getInstance() gives the shared instance, and onDestroy() drops it and silences later
 * notifications from the old one.
 */
package com.nornevik.lib.downloadtask.favorites;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.lib.util.Common;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class CheckFavoritesFileVersion {
    private static final String TAG = CheckFavoritesFileVersion.class.getSimpleName();
    private static CheckFavoritesFileVersion mInstance = null;
    /**
     * Used as a concurrent set where only the keys matter. mListeners is the live key view, so
     * listeners added or removed during a notification loop do not throw
     * ConcurrentModificationException.
     */
    private ConcurrentHashMap<CheckFavoritesFileVersionListener, Object> mListenersMap = new ConcurrentHashMap<CheckFavoritesFileVersionListener, Object>();
    private Set<CheckFavoritesFileVersionListener> mListeners = mListenersMap.keySet();
    private Context mContext;
    /**
     * Set by onDestroy() and never cleared. Once it is true, start and end notifications and the
     * checking flag stop updating.
     */
    private boolean mCancel;
    private boolean mcheckingGoing;

    private CheckFavoritesFileVersion() {
        mContext = NorneVikApp.getInstance().getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot create separate instances; after onDestroy() the next
     * call builds a new one.
     */
    public static synchronized CheckFavoritesFileVersion getInstance() {
        if (mInstance == null) {
            mInstance = new CheckFavoritesFileVersion();
        }
        return mInstance;
    }

    public void addListener(CheckFavoritesFileVersionListener listener) {
        if (!isActiveListener(listener)) {
            mListenersMap.put(listener, this);
        }
    }

    public void removeListener(CheckFavoritesFileVersionListener listener) {
        if (isActiveListener(listener))
            mListenersMap.remove(listener);
    }

    public boolean isActiveListener(CheckFavoritesFileVersionListener listener) {
        return mListenersMap.containsKey(listener);
    }

    private void startCheckFavoritesFileVersion() {
        if (!mCancel) {
            mcheckingGoing = true;
            for (CheckFavoritesFileVersionListener listener : mListeners) {
                listener.startCheckFavoritesFileVersion();
            }
        }
    }

    private void endCheckFavoritesFileVersion() {
        if (!mCancel) {
            mcheckingGoing = false;
            for (CheckFavoritesFileVersionListener listener : mListeners) {
                listener.endCheckFavoritesFileVersion();
            }
        }
    }

    public void onDestroy() {
        mCancel = true;
        mInstance = null;
    }

    public boolean scanningGoing() {
        return mcheckingGoing;
    }

    /**
     * Runs the whole check, including the server request, on the calling thread. Start and end are
     * announced whether or not a request is made, so listeners get a matching end even offline or
     * with no favorites.
     */
    public void checking() {
        startCheckFavoritesFileVersion();

        if (Common.checkNetWorkState()) {
            JSONArray sResult = checkFileVersion();
            if (sResult != null) {
                parsersResult(sResult);
            }
        }
        endCheckFavoritesFileVersion();
    }

    /**
     * Returns null when there are no favorites or when any step throws. A row that cannot be read
     * into a Favorites object is left out of the path list.
     */
    private JSONArray checkFileVersion() {
        try {

            UserInfo sUInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
            ArrayList<String> sPathList = new ArrayList<String>();
            Cursor sCursor;
            sCursor = mContext.getContentResolver().query(NornevikContent.Favorites.CONTENT_URI,
                    NornevikContent.Favorites.CONTENT_PROJECTION, null, null, null);

            while (sCursor != null && sCursor.moveToNext()) {
                NornevikContent.Favorites sfavorites = NornevikContent.Favorites
                        .getContent(sCursor, NornevikContent.Favorites.class);
                if (sfavorites != null) {
                    sPathList.add(AndroidUtils.makePath(sfavorites.parentPath,
                            sfavorites.fileName));
                }
            }
            if (sCursor != null) {
                sCursor.close();
            }
            // No request is made for an empty list. The server receives full paths built from
            // parentPath and fileName, in cursor order.
            if (sPathList.size() > 0) {
                return NornevikClientHttpApi.getInstance().checkFileVersion(sUInfo.getUid(),
                        sUInfo.getSid(),
                        sPathList);
            }

        } catch (Exception e) {
            Log.error(TAG, "checkfileversion", e);
        }
        return null;
    }

    /**
     * Each entry is expected to be a six-element array of status, gcid, file size, date time, host
     * id and path; entries of any other length are skipped. The path is fingerprinted to find the
     * local row by node id.
     */
    private void parsersResult(JSONArray jsonArray) {
        int sDeleteFavoritesCount = 0;
        ArrayList<ContentProviderOperation> sops = new ArrayList<ContentProviderOperation>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONArray sResult = jsonArray.getJSONArray(i);
                if (sResult != null && sResult.length() == 6) {
                    int status = sResult.getInt(0);
                    String path = sResult.getString(5);
                    String nodeId = Common.computeFingerprint(path);
                    // Status 0 keeps the row and refreshes it only when the server's gcid differs
                    // from the stored one. Any other status deletes every row with that node id.
                    if (status == 0) {
                        String gcid = sResult.getString(1);
                        long filesize = sResult.getLong(2);
                        long datetime = sResult.getLong(3);
                        int hostId = sResult.getInt(4);
                        NornevikContent.Favorites sFavorites = NornevikContent.Favorites
                                .checkFavoritesFile(nodeId);
                        if (sFavorites != null) {
                            if (!sFavorites.gcid.equals(gcid)) {
                                sDeleteFavoritesCount++;
                                sFavorites.gcid = gcid;
                                sFavorites.fileSize = filesize;
                                sFavorites.dateTime = datetime;
                                sFavorites.hostId = hostId;
                                // A row whose status is 2 keeps it and any other status becomes 3,
                                // so 5 becomes 3 while 2 stays 2.
                                sFavorites.status = (sFavorites.status == 2 ? 2 : 3);
                                sops.add(ContentProviderOperation
                                        .newUpdate(sFavorites.getUri())
                                        .withValues(
                                                sFavorites.toContentValues())
                                        .build());
                                Log.info(TAG, "update =" + path);
                            }
                        }
                    } else {
                        sDeleteFavoritesCount++;
                        sops.add(ContentProviderOperation
                                .newDelete(NornevikContent.Favorites.CONTENT_URI)
                                .withSelection("nodeid=?",
                                        new String[] { nodeId })
                                .build());
                        Log.info(TAG, "detele =" + path);
                    }
                    // Flushes mid-loop as soon as more than 300 operations are pending, so a batch
                    // holds at most 301; commit() empties the list after a successful apply.
                    if (sops.size() > 300) {
                        commit(sops);
                    }
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "parsersResult", e);
        }
        // Runs even after an exception stops the loop, so operations built before the failure are
        // still applied.
        commit(sops);
    }

    /**
     * Applies the list as one provider batch and then empties it. If applyBatch throws, the error
     * is logged and the list is left as it was.
     */
    private void commit(ArrayList<ContentProviderOperation> ops) {
        try {
            if (ops != null && ops.size() > 0) {
                // This authority must match the provider that serves NornevikContent.Favorites.
                mContext.getContentResolver().applyBatch("bnu.box.provider", ops);
                ops.clear();
            }
        } catch (Exception e) {
            Log.error(TAG, "commit", e);
        }
    }

}
