package com.nornevik.lib.uploadtask;

/** An upload endpoint: its URL, the host IP to send to, and the measured rate, with the previous pair. */
public class UrlEntity {
    public String Url;
    public String UrlIp;
    public String oldUrlIp;
    public long Rate;
    public long oldRate;
}
