package com.nornevik.lib.entity.contact;

// A contact's picture as image bytes.
public class Photo {
    private byte[] image;

    public Photo(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
