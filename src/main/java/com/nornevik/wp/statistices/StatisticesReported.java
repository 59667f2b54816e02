/*
 * Reads every StatisticesLog row once and sorts it into one of three buckets: error rows are
 * counted per mFileExt, network rows are split four ways by status, and all other rows are summed
 * into a nested JSON object keyed by source and then by status. After the cursor is closed it
 * sends, in order, a login ping, the error counts, the network lists and the report. Each send is
 * in its own try, so a failing call is logged and the later ones still run. Only non-empty buckets
 * are sent, while the login ping is always sent.
 */
package com.nornevik.wp.statistices;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.StatisticesLog;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.Common;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sends the collected StatisticesLog rows to the statistics server: a login ping, error counts,
 * network periods, and for every other source a count per status (the "report" message:
 * {"report":{ID,ver,uid,cid,os,"<source>":{"<status>":count}}}). The caller deletes the rows.
 */
public class StatisticesReported {
    private static final String TAG = "StatisticesReported";

    public void reportStatistices() {
        Context sContext = Nornevik.getInstance().getApplicationContext();
        String sUid = AppInitializer.getInstance().getUserInfoPreference().getUserInfo().getUid();
        HashMap<String, String> sErrors = new HashMap<String, String>();
        ArrayList<StatisticesLog> s2g = new ArrayList<StatisticesLog>();
        ArrayList<StatisticesLog> s3g = new ArrayList<StatisticesLog>();
        ArrayList<StatisticesLog> sWifi = new ArrayList<StatisticesLog>();
        ArrayList<StatisticesLog> sBattery = new ArrayList<StatisticesLog>();
        JSONObject sReport = new JSONObject();
        boolean sHasReport = false;

        // No selection or sort, so every row is read in the provider's default order.
        Cursor c = sContext.getContentResolver().query(StatisticesLog.CONTENT_URI, StatisticesLog.CONTENT_PROJECTION,
                null, null, null);
        try {
            // A null cursor skips the loop, so the login ping is the only thing sent.
            while (c != null && c.moveToNext()) {
                StatisticesLog sLog = NornevikContent.getContent(c, StatisticesLog.class);
                switch (sLog.mSource) {
                case StatisticesLog.SOURCE_ERROR_NUMBER:
                    // Counts are held as decimal strings in the map passed to statisticsError;
                    // e.g. three rows with the same mFileExt go null, then "1", "2", "3".
                    String sCount = sErrors.get(sLog.mFileExt);
                    sErrors.put(sLog.mFileExt, String.valueOf(sCount == null ? 1 : Integer.parseInt(sCount) + 1));
                    break;
                case StatisticesLog.SOURCE_NETWORK:
                    switch (sLog.mStatus) {
                    case StatisticesLog.STATUS_NETWORK_3G:
                        s3g.add(sLog);
                        break;
                    case StatisticesLog.STATUS_NETWORK_WIFI:
                        sWifi.add(sLog);
                        break;
                    case StatisticesLog.STATUS_NETWORK_BATTERY:
                        sBattery.add(sLog);
                        break;
                    // Any network status other than 3G, WiFi or battery, including an unknown one,
                    // is counted as 2G.
                    default:
                        s2g.add(sLog);
                        break;
                    }
                    break;
                default:
                    // Upload-by-action rows (status 5-8) carry their file count in mSize.
                    long sAdd = sLog.mSource == StatisticesLog.SOURCE_UPLOAD
                            && sLog.mStatus >= StatisticesLog.STATUS_UPLOAD_ACTION_NORMAL ? sLog.mSize : 1;
                    String sSource = String.valueOf(sLog.mSource);
                    // optJSONObject gives null when this source has no entry yet, so the first row
                    // of a source creates its object.
                    JSONObject sStatus = sReport.optJSONObject(sSource);
                    if (sStatus == null) {
                        sStatus = new JSONObject();
                        sReport.put(sSource, sStatus);
                    }
                    String sKey = String.valueOf(sLog.mStatus);
                    // optLong gives 0 for a missing status, so the first row stores sAdd itself;
                    // e.g. two upload-by-action rows with mSize 3 and 4 under one status give 3,
                    // then 7, while two rows of any other kind give 1, then 2.
                    sStatus.put(sKey, sStatus.optLong(sKey) + sAdd);
                    sHasReport = true;
                    break;
                }
            }
        } catch (Exception e) {
            // A failure part way through the read keeps the counts gathered so far, and the sends
            // below still use those partial totals.
            Log.error(TAG, "read statistics", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        NornevikClientHttpApi sApi = NornevikClientHttpApi.getInstance();
        try {
            // Sent even when the table had no rows.
            sApi.statisticsLogin(sUid);
        } catch (Exception e) {
            Log.error(TAG, "statisticsLogin", e);
        }
        try {
            if (sErrors.size() > 0) {
                sApi.statisticsError(sUid, sErrors);
            }
        } catch (Exception e) {
            Log.error(TAG, "statisticsError", e);
        }
        try {
            // All four lists go in one call as soon as any of them has a row; the empty ones are
            // passed as they are.
            if (s2g.size() + s3g.size() + sWifi.size() + sBattery.size() > 0) {
                sApi.statisticsNetwork(sUid, s2g, s3g, sWifi, sBattery);
            }
        } catch (Exception e) {
            Log.error(TAG, "statisticsNetwork", e);
        }
        try {
            if (sHasReport) {
                // The identity fields are added only now, after counting, so they sit beside the
                // source objects inside "report" and are sent only when at least one source row
                // was counted.
                sReport.put(NornevikClientHttpApi.JCP_ID, Common.getIMEI(sContext));
                sReport.put(NornevikClientHttpApi.JCP_VERSION, Common.getSoftwareVersionName(sContext));
                sReport.put(NornevikClientHttpApi.JCP_UID, sUid);
                sReport.put(NornevikClientHttpApi.JCP_CHANNEL_ID, Common.getChannelNo(sContext));
                sReport.put(NornevikClientHttpApi.JCP_OSVERSION, Build.VERSION.RELEASE);
                JSONObject sData = new JSONObject();
                sData.put("report", sReport);
                sApi.statisticsReport(sData.toString());
            }
        } catch (Exception e) {
            Log.error(TAG, "statisticsReport", e);
        }
    }
}
