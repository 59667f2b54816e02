/*
 * A Property subclass whose value lives in six postal fields instead of the inherited value
 * string.
 */
package com.nornevik.lib.entity.contact;

import org.json.JSONException;
import org.json.JSONObject;

// A postal address; toJson gives the object Contact sends in the value slot.
public class Address extends Property {
    private String street;
    private String pobox;
    private String city;
    private String region;
    private String postcode;
    private String country;

    /**
     * org.json's put removes a key whose value is null, so unset fields are absent from the object
     * rather than sent as null. The JSONObject itself is returned so that the caller can nest it.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject sJson = new JSONObject();
        sJson.put("street", street);
        sJson.put("pobox", pobox);
        sJson.put("city", city);
        sJson.put("region", region);
        sJson.put("postcode", postcode);
        sJson.put("country", country);
        return sJson;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPobox() {
        return pobox;
    }

    public void setPobox(String pobox) {
        this.pobox = pobox;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
