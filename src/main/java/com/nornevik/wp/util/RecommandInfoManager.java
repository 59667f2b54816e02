/*
 * Refreshes the locally stored app-recommendation tables from the server. checkRecommandInfo
 * compares the server's recommendation version with the one saved in the user's preferences. When
 * the server version is newer, it fetches the JSON, and saveRecommandInfo replaces the
 * RecommandMapping and RecommandApp provider tables with its rows, written in batches through
 * insert. The saved version is raised only after a successful save, so a failed attempt is tried
 * again on the next check. OpenFileUtil reads these tables to recommend an app for a file that
 * cannot be opened.
 */
package com.nornevik.wp.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.RecommandVersion;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommandInfoManager {

    private static final String TAG = "DownloadRecommendApp";
    private NornevikClientHttpApi mHttpApi;
    private UserInfoPreference mUserInfoPref;

    private static RecommandInfoManager mInstance = null;
    private boolean running;

    private RecommandInfoManager() {
        mHttpApi = new NornevikClientHttpApi();
        mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
    }

    public static RecommandInfoManager getInstance() {
        if (mInstance == null) {
            mInstance = new RecommandInfoManager();
        }
        return mInstance;
    }

    public void checkRecommandInfo() {
        try {
            RecommandVersion sVersion = mHttpApi.checkRecommandVersion();
            int version = sVersion.getVersion();
            // Only a strictly greater server version triggers a fetch; an equal or older one
            // leaves everything unchanged.
            if (version > mUserInfoPref.getUserInfo().getRecommandVersion()) {
                String resopnse = mHttpApi.checkRecommandInfo(sVersion.getFileName());
                if (resopnse == null) {
                    // A null response leaves the saved version unchanged, so the next call tries
                    // again.
                    return;
                }
                Common.encryption("MD5", resopnse.getBytes());
                if (saveRecommandInfo(resopnse)) {
                    mUserInfoPref.getUserInfo().setRecommandVersion(
                            version);
                    mUserInfoPref.save();
                }
            }
        } catch (NornevikCredentialsException e) {
            Log.error(TAG,
                    "checkRecommandInfo", e);
            e.printStackTrace();
        } catch (NornevikParseException e) {
            Log.error(TAG,
                    "checkRecommandInfo", e);
            e.printStackTrace();
        } catch (NornevikException e) {
            Log.error(TAG,
                    "checkRecommandInfo", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.error(TAG,
                    "checkRecommandInfo", e);
            e.printStackTrace();
        }
    }

    private boolean saveRecommandInfo(String response) {
        try {
            final Context sContext = NorneVikApp.getInstance().getApplicationContext();
            final ContentResolver sContentResolver = sContext
                    .getContentResolver();
            // Both tables are emptied before the JSON is parsed; if parsing or a batch then fails,
            // they stay empty or partly filled and the version is not advanced, so the next check
            // reloads them.
            sContentResolver.delete(NornevikContent.RecommandApp.CONTENT_URI, null,
                    null);
            sContentResolver.delete(NornevikContent.RecommandMapping.CONTENT_URI,
                    null, null);
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            final JSONObject sJsonObject = new JSONObject(response);
            // Expected shape: "data" holds [type, hostId] pairs and "apk_list" holds [appName,
            // appInfo, downUrl] triples; a missing key or a wrong element type raises
            // JSONException.
            final JSONArray sMappingArray = sJsonObject.getJSONArray("data");
            final JSONArray sAppInfoArray = sJsonObject.getJSONArray("apk_list");

            for (int i = 0; i < sMappingArray.length(); ++i) {
                final JSONArray sJsonArray = sMappingArray.getJSONArray(i);
                final ContentProviderOperation sContentProviderOperation = ContentProviderOperation
                        .newInsert(NornevikContent.RecommandMapping.CONTENT_URI)
                        .withValue("type",
                                sJsonArray.getString(0))
                        .withValue("hostid",
                                sJsonArray.getInt(1))
                        .build();
                ops.add(sContentProviderOperation);
                // The list is flushed once it holds more than 400 operations, so a batch has at
                // most 401; with 1000 mapping rows, batches are sent at rows 401 and 802, and the
                // remaining 198 carry over into the app loop.
                if (ops.size() > 400) {
                    insert(ops);
                }
            }

            for (int i = 0; i < sAppInfoArray.length(); ++i) {
                final JSONArray sJsonArray = sAppInfoArray.getJSONArray(i);
                final ContentProviderOperation sContentProviderOperation = ContentProviderOperation
                        .newInsert(NornevikContent.RecommandApp.CONTENT_URI)
                        .withValue("appname",
                                sJsonArray.getString(0))
                        .withValue("appinfo",
                                sJsonArray.getString(1))
                        .withValue("downurl",
                                sJsonArray.getString(2))
                        .build();
                ops.add(sContentProviderOperation);
                if (ops.size() > 400) {
                    insert(ops);
                }
            }
            // Final flush of whatever remains; it can be an empty batch.
            insert(ops);
            return true;
        } catch (final RemoteException e) {
            Log.error(TAG, "saveRecommandInfo", e);
            e.printStackTrace();
        } catch (final OperationApplicationException e) {
            Log.error(TAG, "saveRecommandInfo", e);
            e.printStackTrace();
        } catch (JSONException e) {
            Log.error(TAG, "saveRecommandInfo", e);
            e.printStackTrace();
        }
        return false;
    }

    private void insert(ArrayList<ContentProviderOperation> ops)
            throws RemoteException, OperationApplicationException {
        final Context sContext = NorneVikApp.getInstance().getApplicationContext();
        final ContentResolver sContentResolver = sContext
                .getContentResolver();
        // The authority string must match the provider's; the list is cleared only after
        // applyBatch succeeds, and any exception propagates to saveRecommandInfo, which then
        // returns false.
        sContentResolver.applyBatch("bnu.box.provider", ops);
        ops.clear();
    }
}
