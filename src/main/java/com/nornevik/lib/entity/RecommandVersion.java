package com.nornevik.lib.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** The version of the recommended-apps tables, read from {"version":n,"fileName":"..."}. */
public class RecommandVersion {
    private int mVersion;
    private String mFileName;

    public static RecommandVersion conversionsToVersion(String response) {
        RecommandVersion version = new RecommandVersion();
        try {
            JSONObject json = new JSONObject(response);
            version.mVersion = json.optInt("version");
            version.mFileName = json.optString("fileName", null);
        } catch (JSONException e) {
            version.mVersion = 0;
        }
        return version;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getFileName() {
        return mFileName;
    }
}
