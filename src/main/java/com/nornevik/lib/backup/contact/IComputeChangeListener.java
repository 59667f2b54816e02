/*
 * Start and end callbacks around progress reports for contact loading and change computation.
 */
package com.nornevik.lib.backup.contact;

public interface IComputeChangeListener {
    public void start();
    public void loadContact(int current,int count);
    public void computeChange(int current,int count);
    public void end();
}
