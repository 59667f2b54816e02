package com.nornevik.lib.entity.contact;

// A web address.
public class WebPage extends Property {
    public WebPage(String value) {
        super(value);
    }
}
