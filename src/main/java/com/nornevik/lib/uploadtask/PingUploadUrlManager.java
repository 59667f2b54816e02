package com.nornevik.lib.uploadtask;

import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;

import java.net.URI;

/**
 * Times one request to each upload server and picks the fastest. Rate is 1,000,000 divided by the
 * round trip in ms (higher is faster); unreachable servers are skipped.
 */
public class PingUploadUrlManager {
    private static final String TAG = "PingUploadUrlManager";
    private String[] mUpList;
    private UrlEntity mCurrent;

    public PingUploadUrlManager(String[] upList, UrlEntity current) {
        mUpList = upList;
        mCurrent = current;
    }

    /** Returns the fastest endpoint with UrlIp as a bare host IP, or null when none answered. */
    public UrlEntity executePingAll() {
        if (mUpList == null) {
            return null;
        }
        UrlEntity best = null;
        long currentRate = mCurrent == null ? 0 : mCurrent.Rate;
        for (String url : mUpList) {
            if (url == null || url.length() == 0) {
                continue;
            }
            try {
                long start = System.currentTimeMillis();
                NornevikClientHttpApi.getInstance().httpPost(url);
                long rate = 1000000L / Math.max(1, System.currentTimeMillis() - start);
                if (mCurrent != null && url.equals(mCurrent.Url)) {
                    currentRate = rate;
                }
                if (best == null || rate > best.Rate) {
                    best = new UrlEntity();
                    best.Url = url;
                    best.UrlIp = Common.getIPByName(new URI(url).getHost());
                    best.Rate = rate;
                }
            } catch (Exception e) {
                Log.error(TAG, "ping " + url, e);
            }
        }
        if (best != null && mCurrent != null) {
            best.oldUrlIp = mCurrent.UrlIp;
            best.oldRate = currentRate;
        }
        return best;
    }
}
