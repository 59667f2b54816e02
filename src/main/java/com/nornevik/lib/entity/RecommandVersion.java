/*
 * Parses the version reply into a plain holder. conversionsToVersion never throws, so callers must
 * treat a version of 0 or a null file name as no usable reply.
 */
package com.nornevik.lib.entity;

import com.nornevik.lib.controller.NornevikClientHttpApi;

import org.json.JSONException;
import org.json.JSONObject;

/** The version of the recommended-apps tables and the name of their file, read from {"ver":n,"file":"...","md5":"..."}. */
public class RecommandVersion {
    private int mVersion;
    private String mFileName;

    public static RecommandVersion conversionsToVersion(String response) {
        RecommandVersion version = new RecommandVersion();
        try {
            JSONObject json = new JSONObject(response);
            version.mVersion = json.optInt(NornevikClientHttpApi.JCP_RECOMMANDVERSION_VERSION);
            // Gives null rather than text when the key is absent.
            version.mFileName = json.optString(NornevikClientHttpApi.JCP_RECOMMANDVERSION_FILE, null);
        } catch (JSONException e) {
            // Malformed JSON gives version 0 and leaves the file name null.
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
