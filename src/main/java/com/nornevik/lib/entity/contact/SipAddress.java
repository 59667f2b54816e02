/*
 * Holds a SIP address as a contact Property whose label stays unset until setPropertyLabel.
 */
package com.nornevik.lib.entity.contact;

// A SIP address.
public class SipAddress extends Property {
    public SipAddress(String value) {
        super(value);
    }
}
