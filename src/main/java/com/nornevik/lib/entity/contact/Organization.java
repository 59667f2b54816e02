/*
 * A Property subclass that keeps company, title and department in its own fields instead of the
 * inherited value.
 */
package com.nornevik.lib.entity.contact;

import org.json.JSONException;
import org.json.JSONObject;

// A contact's company, title and department; toJson gives the object Contact sends in the value slot.
public class Organization extends Property {
    private String company;
    private String title;
    private String department;

    /**
     * Null fields are omitted, because org.json's put removes a key set to null. The object itself
     * is returned, not its text.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject sJson = new JSONObject();
        sJson.put("company", company);
        sJson.put("title", title);
        sJson.put("department", department);
        return sJson;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}
