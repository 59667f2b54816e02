/*
 * Runs one contact job at a time on its own thread, driven by stateBackup and stopped through a
 * volatile cancel flag that the worker checks at chosen points by throwing CancelledException.
 * Local changes are found by comparing freshly loaded contacts with the ContactStatus pairings by
 * raw contact id, while server changes are matched to pairings by server id. Upload and download
 * both rewrite pairings and then store the server version from the reply. Listeners get start,
 * then progress, then either finish or cancel for each job. A two-way sync downloads first, so the
 * contacts it writes are already paired with their new versions before local changes are computed.
 */
package com.nornevik.wp.upload.contact;

import android.content.ContentUris;
import android.content.Context;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.backup.contact.IBackupContactListener;
import com.nornevik.lib.backup.contact.IComputeChangeListener;
import com.nornevik.lib.backup.contact.IDownloadContactListener;
import com.nornevik.lib.backup.contact.IUploadContactListener;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.contact.Contact;
import com.nornevik.lib.entity.contact.ContactGroup;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent.ContactStatus;
import com.nornevik.lib.provider.NornevikContent.ContactsSyncLog;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.Nornevik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contact backup jobs, one at a time on a worker thread. stateBackup types: 0 check for changes,
 * 1 sync both ways, 2 recover from the server, 3 back up to the server, 4 cancel the running job.
 * The local/server pairing is kept in ContactStatus (local raw contact id, server id, local
 * version), the server's contact version in UserSettingInfo, and each job in ContactsSyncLog.
 */
public class ContactSync {
    private static final String TAG = "ContactSync";

    private static ContactSync mInstance;

    /**
     * Copy-on-write, so the worker can iterate while another thread adds or removes listeners.
     */
    private final CopyOnWriteArrayList<IBackupContactListener> mListeners = new CopyOnWriteArrayList<IBackupContactListener>();
    private Thread mWorker;
    /**
     * Written under the lock in stateBackup and read without it by the worker, hence volatile.
     */
    private volatile boolean mCancel;
    /**
     * Type of the running job, used only to tag the immediate cancel notice.
     */
    private int mType;

    private static class CancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public static synchronized ContactSync getInstance() {
        if (mInstance == null) {
            mInstance = new ContactSync();
        }
        return mInstance;
    }

    public void addListener(IBackupContactListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(IBackupContactListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void stateBackup(final int type) {
        // A thread that has returned counts as not running, so a new job can start as soon as the
        // last one ends.
        boolean sRunning = mWorker != null && mWorker.isAlive();
        if (type == 4) {
            // Only the first cancel of a running job notifies: listeners hear cancel with 0 at
            // once, and cancel with 1 when the worker reaches a check point.
            if (sRunning && !mCancel) {
                mCancel = true;
                for (IBackupContactListener l : mListeners) {
                    l.cancel(mType, 0);
                }
            }
            return;
        }
        // A start request while a job runs is dropped, not queued.
        if (sRunning) {
            return;
        }
        // The flag is reset under the lock, before the new thread can read it.
        mCancel = false;
        mType = type;
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                runJob(type);
            }
        }, TAG);
        mWorker.start();
    }

    /** Logout: stops the job; the next user starts with a fresh instance. */
    public void onDestory() {
        // Listeners are cleared right after, so the worker's later cancel notice reaches none; the
        // old worker runs on until its next check.
        stateBackup(4);
        mListeners.clear();
        synchronized (ContactSync.class) {
            mInstance = null;
        }
    }

    private void checkCancel() throws CancelledException {
        if (mCancel) {
            throw new CancelledException();
        }
    }

    private void runJob(int type) {
        Context sContext = Nornevik.getInstance().getApplicationContext();
        ContactsSyncLog sLog = new ContactsSyncLog();
        sLog.mDateTime = System.currentTimeMillis();
        // Only recovery is logged as a restore; sync and backup use the backup mode.
        sLog.mSyncMode = type == 2 ? ContactsSyncLog.MODE_RESTORE : ContactsSyncLog.MODE_BACKUP;
        for (IBackupContactListener l : mListeners) {
            l.start(type);
        }
        boolean sOk = false;
        boolean sCancelled = false;
        try {
            // Read once here; upload reads it again because a download earlier in the same job may
            // have changed it.
            int sVersion = getPreference().getUserSettingInfo().getContactVersion();
            switch (type) {
            case 0:
                // A check only counts: it writes nothing locally and sends nothing but the count
                // request.
                int sLocal = computeLocalChange(sContext, type).size();
                notifyLocalChange(type, 100, sLocal);
                UserInfo sUser = getPreference().getUserInfo();
                ContactGroup sCount = NornevikClientHttpApi.getInstance().getContactCount(sUser.getSid(), sUser.getUid(), sVersion);
                checkCancel();
                sOk = sCount != null && sCount.getErrno() == 0;
                // The second report at 100 carries the server's changes since our version.
                notifyLocalChange(type, 100, sOk ? sCount.getUpdateCount() : 0);
                break;
            case 1:
                // Download runs first; the contacts it writes get pairings with their new local
                // versions, so the local scan after it does not report them as changes.
                sOk = download(sContext, type, sVersion, sLog);
                if (sOk) {
                    ArrayList<Contact> sChanges = computeLocalChange(sContext, type);
                    notifyLocalChange(type, 100, sChanges.size());
                    sOk = upload(sContext, type, sChanges, false, sLog);
                }
                break;
            case 2:
                // Version 0 asks for every server contact.
                sOk = download(sContext, type, 0, sLog);
                break;
            case 3:
                // With no pairing yet this phone's contacts replace the server's copy.
                boolean sCover = ContactStatus.loadAllContactStatus(sContext).isEmpty();
                ArrayList<Contact> sChanges = computeLocalChange(sContext, type);
                notifyLocalChange(type, 100, sChanges.size());
                sOk = upload(sContext, type, sChanges, sCover, sLog);
                break;
            default:
                break;
            }
            // Commit progress at 100 is reported only for successful jobs that change data, not
            // for a check.
            if (sOk && type > 0) {
                for (IBackupContactListener l : mListeners) {
                    l.updateLocalDataCommit(type, 100);
                }
            }
        } catch (CancelledException e) {
            sCancelled = true;
        } catch (Exception e) {
            Log.error(TAG, "contact job " + type, e);
        }
        // Check jobs leave no log entry; the others record cancel, success or failure.
        if (type > 0) {
            sLog.mSyncResult = sCancelled ? ContactsSyncLog.RESULT_CANCEL
                    : (sOk ? ContactsSyncLog.RESULT_SUCCESS : ContactsSyncLog.RESULT_FAILURE);
            sLog.save(sContext);
        }
        for (IBackupContactListener l : mListeners) {
            if (sCancelled) {
                l.cancel(type, 1);
            } else {
                l.finish(type, sOk);
            }
        }
    }

    private UserInfoPreference getPreference() {
        return AppInitializer.getInstance().getUserInfoPreference();
    }

    private void notifyLocalChange(int type, int percent, int count) {
        for (IBackupContactListener l : mListeners) {
            l.computeLocalChange(type, percent, count);
        }
    }

    /**
     * The local contacts that differ from the pairing: new ones, changed ones (version moved) and
     * deleted ones (paired, but gone from the phone).
     */
    private ArrayList<Contact> computeLocalChange(Context context, final int type) throws CancelledException {
        ArrayList<Contact> sLocal = ContactManager.loadContacts(context, new IComputeChangeListener() {
            public void start() {
            }

            // Progress is current*100/count, capped at 99; e.g. row 150 of 300 reports 50, and
            // Math.max avoids dividing by a zero count.
            public void loadContact(int current, int count) {
                // 100 is kept for the final report.
                notifyLocalChange(type, Math.min(99, current * 100 / Math.max(1, count)), 0);
            }

            public void computeChange(int current, int count) {
            }

            public void end() {
            }
        });
        // Loading cannot be interrupted, so a cancel takes effect only after the whole phone book
        // is read.
        checkCancel();
        HashMap<Long, ContactStatus> sPaired = new HashMap<Long, ContactStatus>();
        for (ContactStatus s : ContactStatus.loadAllContactStatus(context)) {
            sPaired.put(s.mContactId, s);
        }
        ArrayList<Contact> sChanges = new ArrayList<Contact>();
        for (Contact c : sLocal) {
            // remove leaves in the map only the pairings whose raw contact no longer appears on
            // the phone.
            ContactStatus s = sPaired.remove(c.getContactId());
            if (s == null) {
                c.setOpType(Contact.TYPE_NEW);
                sChanges.add(c);
            } else if (s.mContactVersion != c.getVersion()) {
                c.setServerId(s.mServerId);
                c.setOpType(Contact.TYPE_UPDATE);
                sChanges.add(c);
            }
        }
        // Deletions come last, after the new and changed contacts in raw contact id order; an
        // entry's index in this list is the diffId the server sends back.
        for (ContactStatus s : sPaired.values()) {
            Contact c = new Contact();
            c.setContactId(s.mContactId);
            c.setServerId(s.mServerId);
            c.setOpType(Contact.TYPE_DELETE);
            sChanges.add(c);
        }
        return sChanges;
    }

    /** Sends the changes; the reply's comRetList pairs each sent contact (diffId = its index) with its server id. */
    private boolean upload(Context context, final int type, ArrayList<Contact> changes, boolean cover, ContactsSyncLog log)
            throws Exception {
        UserInfo sUser = getPreference().getUserInfo();
        int sVersion = getPreference().getUserSettingInfo().getContactVersion();
        // With cover, the version sent is 0 whatever is stored.
        ContactGroup sResult = NornevikClientHttpApi.getInstance().commitContacts(sUser.getSid(), sUser.getUid(),
                cover ? 0 : sVersion, cover, changes, new IUploadContactListener() {
                    @Override
                    public void toJson(int current, int count) {
                        for (IBackupContactListener l : mListeners) {
                            l.uploadContact(type, Math.min(99, current * 100 / Math.max(1, count)), 0);
                        }
                    }

                    @Override
                    public void parseContact(long count, int current) {
                    }
                });
        if (sResult == null || sResult.getErrno() != 0) {
            // If a cancel arrived meanwhile, the job ends as cancelled instead of failed.
            checkCancel();
            return false;
        }
        if (cover) {
            // After a cover commit the old pairings no longer apply, so all are removed and each
            // reply entry creates a fresh one.
            ContactStatus.clearContactStatus(context);
        }
        HashMap<Long, ContactStatus> sPaired = new HashMap<Long, ContactStatus>();
        for (ContactStatus s : ContactStatus.loadAllContactStatus(context)) {
            sPaired.put(s.mContactId, s);
        }
        for (int i = 0; i < sResult.size(); i++) {
            Contact r = sResult.get(i);
            int sIndex = (int) r.getDiffId();
            // A diffId outside the sent list, or an error for that contact, leaves it unpaired, so
            // it shows up as a change again on the next scan.
            Contact sSent = sIndex >= 0 && sIndex < changes.size() ? changes.get(sIndex) : null;
            if (sSent == null || r.getErrno() != 0) {
                continue;
            }
            ContactStatus s = sPaired.get(sSent.getContactId());
            switch (sSent.getOpType()) {
            case Contact.TYPE_DELETE:
                if (s != null) {
                    // Only the pairing row is removed; the contact is already gone from the phone.
                    context.getContentResolver().delete(ContentUris.withAppendedId(ContactStatus.CONTENT_URI, s.mId), null, null);
                }
                log.mRemoteDelete++;
                break;
            default:
                // A reply without a server id keeps the one already paired, as for updates.
                long sServerId = r.getServerId() != 0 ? r.getServerId() : sSent.getServerId();
                // The stored version is the one read during the scan, so an edit made after the
                // scan still shows as a change next time.
                savePairing(context, s, sSent.getContactId(), sServerId, sSent.getVersion());
                if (sSent.getOpType() == Contact.TYPE_NEW) {
                    log.mRemoteAdd++;
                } else {
                    log.mRemoteUpdate++;
                }
                break;
            }
        }
        saveVersion(sResult.getServerVersion());
        // a commit the server took is recorded before the cancel ends the job
        checkCancel();
        for (IBackupContactListener l : mListeners) {
            l.uploadContact(type, 100, sResult.getContactCount());
        }
        return true;
    }

    /** Fetches the server's changes since version (0: all) and writes them into the phone book. */
    private boolean download(Context context, final int type, int version, ContactsSyncLog log) throws Exception {
        UserInfo sUser = getPreference().getUserInfo();
        ContactGroup sResult = NornevikClientHttpApi.getInstance().updateContacts(sUser.getSid(), sUser.getUid(), version,
                new IDownloadContactListener() {
                    @Override
                    public void parseContact(long count, int current) {
                        for (IBackupContactListener l : mListeners) {
                            l.downloadContact(type, (int) Math.min(99, current * 100 / Math.max(1, count)), (int) count);
                        }
                    }
                });
        // Cancel is checked only after the whole reply has been fetched and parsed.
        checkCancel();
        if (sResult == null || sResult.getErrno() != 0) {
            return false;
        }
        for (IBackupContactListener l : mListeners) {
            l.downloadContact(type, 100, sResult.size());
        }
        HashMap<Long, ContactStatus> sPaired = new HashMap<Long, ContactStatus>();
        for (ContactStatus s : ContactStatus.loadAllContactStatus(context)) {
            // Keyed by server id, because the reply names contacts that way.
            sPaired.put(s.mServerId, s);
        }
        int sCount = sResult.size();
        for (int i = 0; i < sCount; i++) {
            checkCancel();
            Contact c = sResult.get(i);
            ContactStatus s = sPaired.get(c.getServerId());
            // A delete for an unpaired contact changes nothing and is not counted.
            if (c.getOpType() == Contact.TYPE_DELETE || c.isDelete() == 1) {
                if (s != null) {
                    ContactManager.deleteContact(context, s.mContactId);
                    context.getContentResolver().delete(ContentUris.withAppendedId(ContactStatus.CONTENT_URI, s.mId), null, null);
                    log.mLocalDelete++;
                }
            } else {
                // No pairing means insert; a pairing whose raw contact was removed also ends in an
                // insert with a new id.
                long sLocalId = ContactManager.saveContact(context, c, s == null ? 0 : s.mContactId);
                if (sLocalId > 0) {
                    // A different id means a new raw contact, counted as an add, and savePairing
                    // moves the existing pairing row to it.
                    if (s != null && s.mContactId == sLocalId) {
                        log.mLocalUpdate++;
                    } else {
                        log.mLocalAdd++;
                    }
                    // The version is read again after the write, so the saved contact is not seen
                    // as a local change on the next scan.
                    savePairing(context, s, sLocalId, c.getServerId(), ContactManager.getVersion(context, sLocalId));
                }
            }
            for (IBackupContactListener l : mListeners) {
                // sCount is at least 1 inside the loop; e.g. item 3 of 12 reports 25.
                l.updateLocalDataUpdate(type, (i + 1) * 100 / sCount);
            }
        }
        // Reached only when every item was handled; a cancel mid-loop keeps the old version, while
        // the pairings already written stay.
        saveVersion(sResult.getServerVersion());
        return true;
    }

    private void savePairing(Context context, ContactStatus status, long contactId, long serverId, int version) {
        // An existing pairing is updated in place by its row id; otherwise a new row is inserted.
        ContactStatus s = status != null ? status : new ContactStatus();
        s.mContactId = contactId;
        s.mServerId = serverId;
        s.mContactVersion = version;
        if (status == null) {
            s.save(context);
        } else {
            context.getContentResolver().update(ContentUris.withAppendedId(ContactStatus.CONTENT_URI, s.mId),
                    s.toContentValues(), null, null);
        }
    }

    private void saveVersion(int version) {
        // Set on the preference object, then persisted by save.
        getPreference().getUserSettingInfo().setContactVersion(version);
        getPreference().save();
    }
}
