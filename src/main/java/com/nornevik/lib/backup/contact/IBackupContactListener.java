/*
 * Progress callbacks for a contact backup keyed by backId: start, local change computation, local
 * update and commit, upload, download, finish with a success flag, and cancel with a status code.
 */
package com.nornevik.lib.backup.contact;

public interface IBackupContactListener {
    public void computeLocalChange(int backId,int current,int count);
    public void updateLocalDataUpdate(int current,int count);
    public void updateLocalDataCommit(int current,int count);
    public void start(int backId);
    public void uploadContact(int backId,int current,int count);
    public void downloadContact(int backId,int current,int count);
    public void finish(int backId,boolean isSuccess);
    public void cancel(int backId,int statusCode);
}
