/*
 * Not a Property: a plain holder of six name parts, turned into JSON text by toJson.
 */
package com.nornevik.lib.entity.contact;

import org.json.JSONException;
import org.json.JSONObject;

// A contact's structured name; toJson gives the object Contact sends under "name".
public class Name {
    private String displayName;
    private String givenName;
    private String familyName;
    private String prefix;
    private String middleName;
    private String suffix;

    /**
     * Unset parts are left out, since org.json's put removes a key given null. The result is JSON
     * text, unlike Address and Organization, which return the object. Putting this string into
     * another JSONObject stores it as a quoted string, not a nested object, e.g.
     * {"name":"{\"givenName\":\"Ann\"}"}.
     */
    public String toJson() throws JSONException {
        JSONObject sJson = new JSONObject();
        sJson.put("displayName", displayName);
        sJson.put("givenName", givenName);
        sJson.put("familyName", familyName);
        sJson.put("prefix", prefix);
        sJson.put("middleName", middleName);
        sJson.put("suffix", suffix);
        return sJson.toString();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
