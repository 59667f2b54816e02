/*
 * Runs the app's network requests one at a time on a single background thread and reports their
 * progress to registered listeners. Each public request method wraps its work in a Runnable and
 * queues it as a Command through put(). The worker loop in run() takes commands in FIFO order,
 * runs each one, and then tells every NornevikListener whether more work is waiting. Most requests
 * report progress 0 when they start and 100 on success, and map failures to MessagingException
 * codes (credentials 3, parse 4, JSON 5, other library errors 6, I/O 1). Some requests also mirror
 * server results into the content provider through batched deletes and inserts. Commands tagged
 * with a COMMAND_ kind replace a queued command of the same kind, and if one of that kind is
 * already running they flag it through the shared mcancel field.
 */
package com.nornevik.lib.controller;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.backup.contact.IDownloadContactListener;
import com.nornevik.lib.backup.contact.IUploadContactListener;
import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.FriendGroupInfo;
import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.GroupMembersUserInfo;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.ShareGroupInfo;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.contact.Contact;
import com.nornevik.lib.entity.contact.ContactGroup;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.exception.MessagingException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.parsers.GroupParserItem;
import com.nornevik.lib.parsers.GroupParserMonitor;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.File;
import com.nornevik.lib.provider.NornevikContent.StatisticesLog;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.util.Common;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

/**
 * Singleton reached through getInstance(). The instance is itself the worker Runnable started by
 * its constructor, so every queued command runs on that one thread. Listeners are therefore called
 * back from the worker thread, not from the thread that made the request.
 */
public class NornevikController implements Runnable {

	private final static String TAG = "NornevikController";

	/**
	 * Shared instance. onDestroy resets it to null, so the next getInstance() builds a new
	 * controller with a fresh worker thread.
	 */
	private static NornevikController mInstance = null;
	private final Context mContext;
	private final NornevikClientHttpApi mNornevikClientHttpApi;
	/**
	 * Set by the worker just before a command runs, and cleared after the command finishes or is
	 * skipped. isBusy() reads it from other threads.
	 */
	private boolean mBusy;
	/**
	 * Once true, the worker loop exits after the current command. loadFileList also checks it
	 * between rows and returns without applying its batch.
	 */
	private boolean mdestroy;
	/**
	 * Cancellation flag for the running command only. run() clears it before each command starts,
	 * and removeCommand sets it when the running command matches the kind being removed. Runnables
	 * poll it at points they choose, so cancellation is cooperative and never interrupts a call in
	 * progress.
	 */
	private volatile boolean mcancel;
	/**
	 * Unbounded FIFO queue of pending commands. The worker blocks in take() while it is empty.
	 */
	private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<Command>();
	/**
	 * The command currently executing, or null between commands. It is volatile so that
	 * removeCommand, running on another thread, sees which kind is active.
	 */
	private volatile Command mcurrCommand;
	/**
	 * Both listener registries use ConcurrentHashMap keys as sets, with this as a dummy value.
	 * Callbacks can iterate over them while other threads add or remove listeners, without a
	 * ConcurrentModificationException.
	 */
	private ConcurrentHashMap<NornevikControllerListener, Object> mkanboxControllerListenersMap = new ConcurrentHashMap<NornevikControllerListener, Object>();
	private ConcurrentHashMap<NornevikListener, Object> mListenersMap = new ConcurrentHashMap<NornevikListener, Object>();
	/**
	 * Live key-set views of the maps above, so a listener added or removed through a map is seen
	 * here at once.
	 */
	private Set<NornevikControllerListener> mkanboxControllerListeners = mkanboxControllerListenersMap.keySet();
	private Set<NornevikListener> mListeners = mListenersMap.keySet();
	/**
	 * Kinds for commands that supersede each other. Queuing one of these first removes a pending
	 * command of the same kind, or cancels the running one.
	 */
	public static final int COMMAND_LOADFILELIST = 10001;
	public static final int COMMAND_LOADTHUMBNAIL = 10002;
	public static final int COMMAND_SEARCHNETWORK = 10003;
	public static final int COMMAND_SHAREDFOLDER = 10004;
	public static final int COMMAND_LOGIN = 10005;
	public static final int COMMAND_SHAREDGROUP = 10006;

	/**
	 * One unit of queued work. It holds the runnable to execute, an optional listener that must
	 * still be registered for the command to run, a description used only by toString(), and its
	 * kind.
	 */
	private static class Command {
		public NornevikListener listener;
		public Runnable runnable;
		public String description;
		/**
		 * -1 marks a command queued without a kind. This class only calls removeCommand with the
		 * COMMAND_ constants, so it never drops such commands itself.
		 */
		public int what = -1;

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Hook registered with GroupParserMonitor during file listing and search. Each parsed item
	 * that is a FileInfo is passed to every listener's newFileInfoCallback; items of any other
	 * type are ignored.
	 */
	private GroupParserItem mFileNewItem = new GroupParserItem() {

		@Override
		public void ParserItem(NornevikType item) {
			if (item != null && (item instanceof FileInfo)) {
				FileInfo sFileInfo = (FileInfo) item;
				for (NornevikListener listener : mListeners) {
					listener.newFileInfoCallback(sFileInfo);
				}
			}
		}
	};

	private Thread mThread;

	/**
	 * Takes the application context from NorneVikApp. It starts the worker thread at once, and
	 * that thread blocks in take() until the first command is queued.
	 */
	public NornevikController() {
		mContext = NorneVikApp.getInstance().getApplicationContext();
		mThread = new Thread(this);
		mThread.start();
		mNornevikClientHttpApi = NornevikClientHttpApi.getInstance();
	}

	/**
	 * Synchronized lazy creation, so two concurrent first calls cannot start two worker threads.
	 */
	public static synchronized NornevikController getInstance() {
		if (mInstance == null) {
			mInstance = new NornevikController();
		}
		return mInstance;
	}

	/**
	 * True only while a command is executing; commands still waiting in the queue do not count.
	 */
	public boolean isBusy() {
		return mBusy;
	}

	/**
	 * Stops the worker. mdestroy is set before interrupt(), so when take() throws
	 * InterruptedException the loop re-checks the flag and exits. A command already running
	 * finishes first, and commands still queued never run. Only the NornevikListener registry is
	 * cleared; controller listeners stay registered on this discarded instance.
	 */
	public synchronized void onDestroy() {
		mdestroy = true;
		mThread.interrupt();
		mThread = null;
		mListeners.clear();
		mListenersMap.clear();
		mInstance = null;
	}

	/**
	 * Removes the first queued command of kind what and returns true. If none is queued but the
	 * running command has that kind, it sets mcancel and returns true instead. For a running file
	 * listing it also calls cancel(true) on every NornevikControllerListener. It returns false
	 * when nothing matched. A queued match is removed without touching the running command, so
	 * each call affects only one of the two.
	 */
	public boolean removeCommand(int what) {
		Iterator<Command> sIterator = mCommands.iterator();
		Command sCommand;
		boolean sbool = false;
		while (sIterator.hasNext()) {
			sCommand = sIterator.next();
			if (sCommand.what == what) {
				// The loop breaks straight after this removal, so the iterator is never advanced
				// past the changed queue.
				mCommands.remove(sCommand);
				sbool = true;
				break;
			}
		}
		// a running command of the same kind is flagged as cancelled instead
		Command sCurrCommand = mcurrCommand;
		// The snapshot taken above keeps the null test and the kind test on the same command,
		// because the worker may clear mcurrCommand at any moment.
		if (!sbool && sCurrCommand != null && sCurrCommand.what == what) {
			sbool = true;
			mcancel = true;
			if (sCurrCommand.what == COMMAND_LOADFILELIST) {
				Iterator<NornevikControllerListener> iterator = mkanboxControllerListeners.iterator();
				NornevikControllerListener listener;
				while (iterator.hasNext()) {
					listener = iterator.next();
					listener.cancel(true);
				}
			}
		}
		return sbool;
	}

	/**
	 * Worker loop, run at background priority. Each pass blocks for the next command; an interrupt
	 * only makes it re-check mdestroy. A command whose listener is set but no longer registered is
	 * skipped without running. Every command queued by this class has a null listener, so all of
	 * them run. After a command runs, each listener receives controllerCommandCompleted, with true
	 * when more commands are waiting; for example, with two queued behind it the argument is true.
	 */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		while (!mdestroy) {
			try {
				mcurrCommand = mCommands.take();
			} catch (InterruptedException e) {
				continue;
			}
			if (mcurrCommand.listener == null || isActiveListener(mcurrCommand.listener)) {
				mBusy = true;
				// Clears any cancellation left over from the previous command, so a stale flag
				// cannot abort this one.
				mcancel = false;
				// Runs synchronously on this thread, so the next command waits until this one
				// returns.
				mcurrCommand.runnable.run();

				for (NornevikListener listener : mListeners) {
					listener.controllerCommandCompleted(mCommands.size() > 0);
				}
			}
			mcurrCommand.runnable = null;
			mcurrCommand = null;
			mBusy = false;
		}
	}

	/**
	 * These convenience overloads fill in a null listener and the kind -1 before delegating to the
	 * full form.
	 */
	private void put(String description, Runnable runnable) {
		put(description, null, runnable);
	}

	private void put(String description, NornevikListener listener, Runnable runnable) {
		put(description, listener, -1, runnable);
	}

	private void put(String description, int what, Runnable runnable) {
		put(description, null, what, runnable);
	}

	/**
	 * Builds the Command and appends it to the queue. The caller's thread returns at once, and the
	 * work happens later on the worker. With the default capacity of Integer.MAX_VALUE, add() only
	 * throws IllegalStateException when that capacity is reached, and the exception is rethrown as
	 * an Error.
	 */
	private void put(String description, NornevikListener listener, int what, Runnable runnable) {

		try {
			Command command = new Command();
			command.listener = listener;
			command.runnable = runnable;
			command.description = description;
			command.what = what;
			mCommands.add(command);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	/**
	 * Controller listeners are the ones told to cancel(true) when a running file listing is
	 * superseded. Adding the same listener twice keeps a single entry, because the set is keyed by
	 * listener.
	 */
	public void addNornevikControllerListener(NornevikControllerListener listener) {
		mkanboxControllerListenersMap.put(listener, this);
	}

	public void removeNornevikControllerListener(NornevikControllerListener listener) {
		mkanboxControllerListenersMap.remove(listener);
	}

	public boolean isNornevikControllerActiveListener(NornevikControllerListener listener) {
		return mkanboxControllerListenersMap.containsKey(listener);
	}

	/**
	 * Registers a receiver for every result callback. A listener added twice is still called once
	 * per event.
	 */
	public void addListener(NornevikListener listener) {
		mListenersMap.put(listener, this);
	}

	public void removeListener(NornevikListener listener) {
		mListenersMap.remove(listener);
	}

	/**
	 * run() uses this to skip commands bound to a listener that has since been removed.
	 */
	public boolean isActiveListener(NornevikListener listener) {
		return mListenersMap.containsKey(listener);

	}

	/**
	 * Broadcast helpers like this one call each registered listener on the worker thread. With no
	 * listeners registered, the result is simply dropped.
	 */
	private void loadFileListCallback(MessagingException result, UserSpaceInfo userSpaceInfo, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.loadFileListCallback(result, userSpaceInfo, progress);
		}
	}

	/**
	 * Refreshes the cached listing of dirPath from the server. A pending listing is dropped, or
	 * the running one cancelled, first, so only the latest request survives. The runnable fetches
	 * the entries, then builds one provider batch that replaces the folder's non-folder rows,
	 * reconciles its subfolder rows and stamps the folder's own row with the server modify time.
	 */
	public void loadFileList(final String dirPath, final int itemNums, final long modifyTime) {

		this.removeCommand(COMMAND_LOADFILELIST);
		put("loadFileList", COMMAND_LOADFILELIST, new Runnable() {
			@Override
			public void run() {
				// Checked once before any work, and again after the start callback, so a
				// cancellation arriving in between skips the network request.
				if (!mcancel) {
					// Registered for the whole request and unregistered in the finally block, so
					// FileInfo items parsed during getFileList reach listeners one by one.
					GroupParserMonitor.getInstance().registerConnectionMonitor(mFileNewItem);
					loadFileListCallback(null, null, 0);
					UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
					UserInfo sUserInfo = sUserPre.getUserInfo();
					try {
						if (mcancel) {
							return;
						}
						// Records statistic 1 before the request. Statistic 2, with the elapsed
						// milliseconds, is recorded only after a response that passes the error
						// check.
						long sstatrtime = System.currentTimeMillis();
						StatisticesLog.insertUpdateFile(1);
						UserSpaceInfo sUserSpaceInfo = mNornevikClientHttpApi.getFileList(sUserInfo.getUid(), sUserInfo.getSid(), dirPath, itemNums,
								modifyTime);
						// A null response is reported as code 1, and a response with a non-zero
						// errno passes that errno through setState. In both cases the cache is
						// left untouched.
						if (sUserSpaceInfo == null || sUserSpaceInfo.getErrno() != 0) {
							loadFileListCallback(sUserSpaceInfo == null ? new MessagingException(1)
									: new MessagingException().setState(sUserSpaceInfo.getErrno()), null, 0);
							return;
						}
						long stime = System.currentTimeMillis() - sstatrtime;
						StatisticesLog.insertUpdateFile(2, stime);
						Group<FileInfo> sFileInfo = sUserSpaceInfo.getFileInfo();
						// A response with no file group still counts as success with progress 100,
						// but the cached rows are not changed.
						if (sFileInfo == null) {
							loadFileListCallback(null, sUserSpaceInfo, 100);
							return;
						}
						sUserPre.save();
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						FileInfo sfile;
						// The folder key is the fingerprint of dirPath. Child rows store it as
						// their parent id (fpid), and the final update finds the folder's own row
						// by matching it against fnid.
						String sNodeId, sPathkey = Common.computeFingerprint(dirPath);
						String[] sDeleteSelectionArgs;
						// Selection shared by the delete just below and the cursor query further
						// on. Only the type argument differs: 0 for the delete, 1 for the query.
						StringBuffer swhere = new StringBuffer();
						swhere.append("ftype");
						swhere.append(" = ?");
						swhere.append(" AND ");
						swhere.append("fpid");
						swhere.append(" = ?");
						sDeleteSelectionArgs = new String[] { String.valueOf(0), sPathkey };
						// The first operation deletes every cached type-0 row under this folder.
						// The server's non-folder entries are reinserted by the loop, so entries
						// that vanished on the server also leave the cache.
						ops.add(ContentProviderOperation.newDelete(File.CONTENT_URI).withSelection(swhere.toString(), sDeleteSelectionArgs)
								.build());
						HashMap<String, FileInfo> sDirFile = new HashMap<String, FileInfo>();
						if (sFileInfo != null && sFileInfo.size() > 0) {
							int length = sFileInfo.size();
							for (int i = 0; i < length; i++) {
								if (mdestroy)
									return;
								sfile = sFileInfo.get(i);
								StringBuilder ssb = new StringBuilder();
								ssb.append(dirPath);
								// Builds the child path as dirPath plus '/' plus the name, except
								// when dirPath is a single character, so the slash is not doubled.
								// For example, "/docs" and "a.txt" give "/docs/a.txt", while "/"
								// and "a.txt" give "/a.txt". The path's fingerprint becomes the
								// child's node id.
								if (dirPath.length() != 1) {
									ssb.append("/");
								}
								ssb.append(sfile.getFileName());
								sNodeId = Common.computeFingerprint(ssb.toString());
								sfile.setParentNodeID(sPathkey);
								sfile.setNodeID(sNodeId);
								sfile.setFilePath(dirPath);
								// Entries of type 1 are held back by name for the folder
								// reconciliation below; a later entry with the same name replaces
								// an earlier one. All other entries are queued for insertion
								// straight away.
								if (sfile.getFileType() == 1) {
									sDirFile.put(sfile.getFileName(), sfile);
								} else {
									File svalue = sfile.conversionsToFile();
									ops.add(ContentProviderOperation.newInsert(File.CONTENT_URI).withValues(svalue.toContentValues()).build());
								}
							}
						}
						// Loads the cached type-1 rows under this folder so each can be matched
						// against the server's folders by name.
						String[] sQuerySelectionArgs = new String[] { String.valueOf(1), sPathkey };
						File sFile;
						Cursor scursor = mContext.getContentResolver().query(File.CONTENT_URI, File.CONTENT_PROJECTION, swhere.toString(),
								sQuerySelectionArgs, null);
						try {
						if (scursor != null && scursor.moveToNext()) {
							do {
								if (mdestroy)
									return;
								sFile = new File();
								sFile.restore(scursor);
								// A folder still present on the server loses only its own row,
								// which is reinserted from server data below. A folder gone from
								// the server is deleted together with every row whose fpath equals
								// its full path or lies beneath it through the LIKE pattern. For
								// "/docs/old", rows with fpath "/docs/old" or "/docs/old/x" are
								// deleted, but "/docs/older" is not.
								if (sDirFile.containsKey(sFile.fileName)) {
									ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(File.CONTENT_URI, sFile.mId)).build());
								} else {
									String sFullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
									ops.add(ContentProviderOperation.newDelete(File.CONTENT_URI)
											.withSelection("fpath = ? OR fpath LIKE ?", new String[] { sFullPath, sFullPath + "/%" }).build());
									ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(File.CONTENT_URI, sFile.mId)).build());
								}
							} while (scursor.moveToNext());
						}
						} finally {
						// The cursor is closed on every exit, including the early return taken
						// when mdestroy is set.
						if (scursor != null) {
							scursor.close();
						}
						}
						// Reinserts each server folder with lastModifyDate 0. That row's fdate is
						// set later, when the folder's own listing succeeds, because that run's
						// final update matches fnid against the same fingerprint computed here.
						if (sDirFile.size() > 0) {
							Iterator<String> iterator = sDirFile.keySet().iterator();
							while (iterator.hasNext()) {
								if (mdestroy)
									return;
								sFile = sDirFile.get(iterator.next()).conversionsToFile();
								StringBuilder ssb = new StringBuilder();
								ssb.append(dirPath);
								if (dirPath.length() != 1) {
									ssb.append("/");
								}
								ssb.append(sFile.fileName);
								sFile.nodeID = Common.computeFingerprint(ssb.toString());
								sFile.parentNodeID = sPathkey;
								sFile.filePath = dirPath;
								sFile.lastModifyDate = 0;
								ops.add(ContentProviderOperation.newInsert(File.CONTENT_URI).withValues(sFile.toContentValues()).build());
							}
						}
						// Skipped when cancelled, so a superseded listing does not stamp the
						// folder with the new modify time; the rest of the batch is still applied.
						if (!mcancel) {
							StringBuffer sParentSelection = new StringBuffer();
							sParentSelection.append("fnid");
							sParentSelection.append(" = ?");
							ops.add(ContentProviderOperation.newUpdate(File.CONTENT_URI)
									.withSelection(sParentSelection.toString(), new String[] { sPathkey })
									.withValue("fdate", Long.valueOf(sUserSpaceInfo.getModiTime())).build());
						}
						// The operations are applied in the order they were added, so the type-0
						// delete runs before the inserts that repopulate the folder.
						mContext.getContentResolver().applyBatch("bnu.box.provider", ops);
						ops.clear();
						sDirFile.clear();
						loadFileListCallback(null, sUserSpaceInfo, 100);
					} catch (NornevikCredentialsException e) {
						loadFileListCallback(new MessagingException(3), null, 0);
						Log.error(TAG, "loadFileList NornevikCredentialsException", e);
					} catch (NornevikParseException e) {
						loadFileListCallback(new MessagingException(4), null, 0);
						Log.error(TAG, "loadFileList NornevikParseException", e);
					} catch (JSONException e) {
						loadFileListCallback(new MessagingException(5), null, 0);
						Log.error(TAG, "loadFileList JSONException", e);
					} catch (NornevikException e) {
						loadFileListCallback(new MessagingException(6), null, 0);
						Log.error(TAG, "loadFileList NornevikException", e);
					} catch (IOException e) {
						// The message text decides the statistic: an IOException whose message
						// contains "timed out" records 4, and any other records 3. Both report
						// code 1 to listeners.
						if (e.getMessage() != null && e.getMessage().contains("timed out")) {
							StatisticesLog.insertUpdateFile(4);
						} else {
							StatisticesLog.insertUpdateFile(3);
						}
						loadFileListCallback(new MessagingException(1), null, 0);
						Log.error(TAG, "loadFileList IOException", e);
					} catch (RemoteException e) {
						loadFileListCallback(new MessagingException(8), null, 0);
						Log.error(TAG, "loadFileList RemoteException", e);
					} catch (OperationApplicationException e) {
						loadFileListCallback(new MessagingException(8), null, 0);
						Log.error(TAG, "loadFileList OperationApplicationException", e);
					} finally {
						// Unregisters the parse hook on every exit, including early returns and
						// failures.
						GroupParserMonitor.getInstance().unregisterConnectionMonitor(mFileNewItem);
					}
				}
			}
		});
	}

	private void searchCallback(MessagingException result, SearchFile searchFile, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.searchNetworkCallback(result, searchFile, progress);
		}
	}

	/**
	 * Single-keyword form. It wraps keywords in a one-element array and passes a fixed match mode
	 * of 0 and search scope of 21.
	 */
	public void searchNetworkFile(final String keywords, final int startNumber, final int lengthNumber, final String bashPath) {

		this.searchNetworkFile(new String[] { keywords }, startNumber, lengthNumber, 0, 21, bashPath);

	}

	/**
	 * Searches the server. A newer search replaces a pending one, but this runnable never reads
	 * mcancel, so a search already running still completes and reports.
	 */
	public void searchNetworkFile(final String[] keywords, final int startNumber, final int lengthNumber, final int matchMode,
			final int searchScope, final String bashPath) {

		this.removeCommand(COMMAND_SEARCHNETWORK);
		put("searchNetworkFile", COMMAND_SEARCHNETWORK, new Runnable() {
			@Override
			public void run() {
				GroupParserMonitor.getInstance().registerConnectionMonitor(mFileNewItem);
				searchCallback(null, null, 0);
				UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
				UserInfo sUserInfo = sUserPre.getUserInfo();
				try {
					// The response, paged by startNumber and lengthNumber, is passed to listeners
					// with progress 100 without any errno check here.
					SearchFile sSearchFile = mNornevikClientHttpApi.searchNetworkFile(sUserInfo.getUid(), sUserInfo.getSid(), keywords, startNumber,
							lengthNumber, matchMode, searchScope, bashPath);
					searchCallback(null, sSearchFile, 100);
					sUserPre.save();
				} catch (NornevikCredentialsException e) {
					searchCallback(new MessagingException(3), null, 0);
					Log.error(TAG, "searchNetworkFile NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					searchCallback(new MessagingException(4), null, 0);
					Log.error(TAG, "searchNetworkFile NornevikParseException", e);
				} catch (JSONException e) {
					searchCallback(new MessagingException(5), null, 0);
					Log.error(TAG, "searchNetworkFile JSONException", e);
				} catch (NornevikException e) {
					searchCallback(new MessagingException(6), null, 0);
					Log.error(TAG, "searchNetworkFile NornevikException", e);
				} catch (IOException e) {
					searchCallback(new MessagingException(1), null, 0);
					Log.error(TAG, "searchNetworkFile IOException", e);
				} finally {
					GroupParserMonitor.getInstance().unregisterConnectionMonitor(mFileNewItem);
				}
			}
		});
	}

	private void loginCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.loginCallback(result, progress);
		}
	}

	/**
	 * Logs in, replacing any pending login. The app's version name is sent along with the
	 * credentials.
	 */
	public void login(final String user, final String pwd) {

		this.removeCommand(COMMAND_LOGIN);
		put("login", COMMAND_LOGIN, new Runnable() {
			@Override
			public void run() {
				try {
					loginCallback(null, 0);
					String version = Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext());
					UserInfo sUserInfo = mNornevikClientHttpApi.login(user, pwd, version);
					// On a null or error response, the MessagingException is built from the
					// response object itself, which may be null.
					if (sUserInfo == null || sUserInfo.getErrno() != 0) {
						loginCallback(new MessagingException(sUserInfo), 0);
						return;
					}
					UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
					// Stores the login name and password on the returned UserInfo, then queues
					// getAccountInfo as a separate command. That command runs after this one, so
					// listeners receive loginCallback with 100 before any accountInfoCallback.
					sUserInfo.setloginName(user);
					sUserInfo.setUserPassword(pwd);
					getAccountInfo(sUserInfo.getUid(), sUserInfo.getSid());
					sUserPre.save();
					loginCallback(null, 100);
				} catch (NornevikCredentialsException e) {
					loginCallback(new MessagingException(3), 0);
					Log.error(TAG, "login NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					loginCallback(new MessagingException(4), 0);
					Log.error(TAG, "login NornevikParseException", e);
				} catch (JSONException e) {
					loginCallback(new MessagingException(5), 0);
					Log.error(TAG, "login JSONException", e);
				} catch (NornevikException e) {
					loginCallback(new MessagingException(6), 0);
					Log.error(TAG, "login NornevikException", e);
				} catch (IOException e) {
					loginCallback(new MessagingException(1), 0);
					Log.error(TAG, "login IOException", e);
				}
			}
		});
	}

	private void registerCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.registerCallback(result, progress);
		}
	}

	/**
	 * Registers an account. checkCode selects the overload: null uses the four-argument call, and
	 * any other value is added as a fifth argument. The password is sent as the MD5 result of
	 * Common.encryption, not as typed.
	 */
	public void register(final String user, final String pwd, final String checkCode) {

		put("register", new Runnable() {
			@Override
			public void run() {
				try {
					registerCallback(null, 0);
					String sImei = Common.getIMEI(mContext);
					String sChannelNo = Common.getChannelNo(mContext);
					String sPwd = Common.encryption("MD5", pwd.getBytes());
					int errorNo;
					if (checkCode == null) {
						errorNo = mNornevikClientHttpApi.register(user, sPwd, sImei, sChannelNo);
					} else {
						errorNo = mNornevikClientHttpApi.register(user, sPwd, sImei, sChannelNo, checkCode);
					}
					// An error number of 0 means success; any other value is passed through
					// setState.
					if (errorNo == 0) {
						registerCallback(null, 100);
					} else {
						registerCallback(new MessagingException().setState(errorNo), 0);
					}
				} catch (NornevikCredentialsException e) {
					registerCallback(new MessagingException(3), 0);
					Log.error(TAG, "register NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					registerCallback(new MessagingException(4), 0);
					Log.error(TAG, "register NornevikParseException", e);
				} catch (JSONException e) {
					registerCallback(new MessagingException(5), 0);
					Log.error(TAG, "register JSONException", e);
				} catch (NornevikException e) {
					registerCallback(new MessagingException(6), 0);
					Log.error(TAG, "register NornevikException", e);
				} catch (IOException e) {
					registerCallback(new MessagingException(1), 0);
					Log.error(TAG, "register IOException", e);
				} catch (NoSuchAlgorithmException e) {
					registerCallback(new MessagingException(1), 0);
					Log.error(TAG, "register NoSuchAlgorithmException", e);
				}
			}
		});
	}

	/**
	 * Usage statistic sent without reporting: every exception is logged, and no listener is told
	 * anything.
	 */
	public void statisticsOpen() {

		put("statisticsOpen", new Runnable() {
			@Override
			public void run() {
				try {
					mNornevikClientHttpApi.statisticsOpen();
				} catch (Exception e) {
					Log.error(TAG, "statisticsOpen", e);
				}
			}
		});
	}

	private void sendRegisterCodeCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.sendRegisterCodeCallBack(result, progress);
		}
	}

	/**
	 * Requests a registration SMS. Failure comes back as a non-zero error number, which is
	 * reported through setState and recorded with StatisticesLog.insertErrorNo.
	 */
	public void sendRegisterCode(final String phoneNumber) {

		put("sendRegisterCode", new Runnable() {
			@Override
			public void run() {
				sendRegisterCodeCallBack(null, 0);
				int errorNo = mNornevikClientHttpApi.sendRegisterSMS(phoneNumber);
				switch (errorNo) {
				case 0:
					sendRegisterCodeCallBack(null, 100);
					break;
				default:
					sendRegisterCodeCallBack(new MessagingException().setState(errorNo), 0);
					StatisticesLog.insertErrorNo(errorNo);
					return;
				}
			}
		});
	}

	private void checkRegisterCodeCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.checkRegisterCodeCallBack(result, progress);
		}
	}

	/**
	 * Validates an SMS code. Unlike sendRegisterCode, a failure is reported with progress 100, so
	 * listeners must check the exception, not the progress, to tell the outcome.
	 */
	public void checkRegisterCode(final String phoneNumber, final String code) {

		put("checkRegisterCode", new Runnable() {
			@Override
			public void run() {
				checkRegisterCodeCallBack(null, 0);
				int errorNo = mNornevikClientHttpApi.loadRegisterCheckCode(phoneNumber, code);
				switch (errorNo) {
				case 0:
					checkRegisterCodeCallBack(null, 100);
					break;
				default:
					checkRegisterCodeCallBack(new MessagingException().setState(errorNo), 100);
					StatisticesLog.insertErrorNo(errorNo);
					return;
				}
			}
		});
	}

	private void logoutCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.logoutCallback(result, progress);
		}
	}

	/**
	 * Arguments are passed on in the order sid, uid, whereas getAccountInfo and getAuthCode take
	 * uid, sid.
	 */
	public void logout(final String sid, final String uid) {

		put("logout", new Runnable() {
			@Override
			public void run() {
				try {
					logoutCallback(null, 0);
					mNornevikClientHttpApi.logout(sid, uid);
					logoutCallback(null, 100);
				} catch (NornevikCredentialsException e) {
					logoutCallback(new MessagingException(3), 0);
					Log.error(TAG, "logout NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					logoutCallback(new MessagingException(4), 0);
					Log.error(TAG, "logout NornevikParseException", e);
				} catch (JSONException e) {
					logoutCallback(new MessagingException(5), 0);
					Log.error(TAG, "logout JSONException", e);
				} catch (NornevikException e) {
					logoutCallback(new MessagingException(6), 0);
					Log.error(TAG, "logout NornevikException", e);
				} catch (IOException e) {
					logoutCallback(new MessagingException(1), 0);
					Log.error(TAG, "logout IOException", e);
				}
			}
		});
	}

	private void getAccountInfoCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.accountInfoCallback(result, progress);
		}
	}

	/**
	 * Fetches account details. Only success or failure reaches listeners; the response itself is
	 * not passed on.
	 */
	public void getAccountInfo(final String uid, final String sid) {

		put("getAccountInfo", new Runnable() {
			@Override
			public void run() {
				try {
					getAccountInfoCallback(null, 0);
					mNornevikClientHttpApi.getAccountInfo(uid, sid);
					getAccountInfoCallback(null, 100);
				} catch (NornevikCredentialsException e) {
					getAccountInfoCallback(new MessagingException(3), 0);
					Log.error(TAG, "getAccountInfo NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					getAccountInfoCallback(new MessagingException(4), 0);
					Log.error(TAG, "getAccountInfo NornevikParseException", e);
				} catch (JSONException e) {
					getAccountInfoCallback(new MessagingException(5), 0);
					Log.error(TAG, "getAccountInfo JSONException", e);
				} catch (NornevikException e) {
					getAccountInfoCallback(new MessagingException(6), 0);
					Log.error(TAG, "getAccountInfo NornevikException", e);
				} catch (IOException e) {
					getAccountInfoCallback(new MessagingException(1), 0);
					Log.error(TAG, "getAccountInfo IOException", e);
				}
			}
		});
	}

	private void authCodeCallback(MessagingException result, String authCode, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.authCodeCallback(result, authCode, progress);
		}
	}

	/**
	 * Fetches an auth code, saves the user preferences, then hands the code to listeners with
	 * progress 100.
	 */
	public void getAuthCode(final String uid, final String sid) {

		put("getAuthCode", new Runnable() {
			@Override
			public void run() {
				try {
					authCodeCallback(null, null, 0);
					String sAuthCode = mNornevikClientHttpApi.getAuthCode(uid, sid);
					AppInitializer.getInstance().getUserInfoPreference().save();
					authCodeCallback(null, sAuthCode, 100);
				} catch (NornevikCredentialsException e) {
					authCodeCallback(new MessagingException(3), null, 0);
					Log.error(TAG, "getAuthCode NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					authCodeCallback(new MessagingException(4), null, 0);
					Log.error(TAG, "getAuthCode NornevikParseException", e);
				} catch (JSONException e) {
					authCodeCallback(new MessagingException(5), null, 0);
					Log.error(TAG, "getAuthCode JSONException", e);
				} catch (NornevikException e) {
					authCodeCallback(new MessagingException(6), null, 0);
					Log.error(TAG, "getAuthCode NornevikException", e);
				} catch (IOException e) {
					authCodeCallback(new MessagingException(1), null, 0);
					Log.error(TAG, "getAuthCode IOException", e);
				}
			}
		});
	}

	private void getUserInfoCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.getUserInfoCallBack(result, progress);
		}
	}

	/**
	 * As with getAccountInfo, listeners receive only the outcome, not the fetched data.
	 */
	public void getUserInfo(final String userName) {

		put("getUserInfo", new Runnable() {
			@Override
			public void run() {
				try {
					getUserInfoCallBack(null, 0);
					mNornevikClientHttpApi.getUserInfo(userName);
					getUserInfoCallBack(null, 100);
				} catch (NornevikCredentialsException e) {
					getUserInfoCallBack(new MessagingException(3), 0);
					Log.error(TAG, "getUserInfo NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					getUserInfoCallBack(new MessagingException(4), 0);
					Log.error(TAG, "getUserInfo NornevikParseException", e);
				} catch (JSONException e) {
					getUserInfoCallBack(new MessagingException(5), 0);
					Log.error(TAG, "getUserInfo JSONException", e);
				} catch (NornevikException e) {
					getUserInfoCallBack(new MessagingException(6), 0);
					Log.error(TAG, "getUserInfo NornevikException", e);
				} catch (IOException e) {
					getUserInfoCallBack(new MessagingException(1), 0);
					Log.error(TAG, "getUserInfo IOException", e);
				}
			}
		});
	}

	private void loadThumbnailCallBack(MessagingException result, int type, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.loadThumbnailCallBack(result, type, progress);
		}
	}

	/**
	 * Downloads thumbnails for the given node ids one at a time, replacing a pending thumbnail job
	 * or cancelling the running one. mcancel is checked before each file, so cancellation takes
	 * effect between downloads. Each file reports progress 0, with a plain MessagingException if
	 * its download failed. The final progress 100 is sent only when the loop completes.
	 */
	public void loadThumbnail(final ArrayList<String> nodeIds, final int type) {

		this.removeCommand(COMMAND_LOADTHUMBNAIL);
		put("loadThumbnail", COMMAND_LOADTHUMBNAIL, new Runnable() {
			@Override
			public void run() {
				try {
					if (mcancel) {
						return;
					}
					File sInfo;
					String fullPath;
					for (String nodeId : nodeIds) {
						if (mcancel) {
							return;
						}
						// Looks up the cached row by node id to get the hostId, gcid and full path
						// that the download needs.
						sInfo = File.loadFile(mContext, nodeId);
						fullPath = Common.getFileFullPath(sInfo.filePath, sInfo.fileName);
						boolean success = mNornevikClientHttpApi.downloadThumbnail(sInfo.hostId, type, sInfo.gcid, fullPath);
						if (success) {
							loadThumbnailCallBack(null, type, 0);
						} else {
							loadThumbnailCallBack(new MessagingException(), type, 0);
						}
					}
					loadThumbnailCallBack(null, type, 100);
				} finally {
					// The caller's list is emptied on every exit, including cancellation, so
					// callers must pass a list they no longer need.
					nodeIds.clear();
				}
			}
		});
	}

	private void renameFileCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.renameFileCallBack(result, progress);
		}
	}

	/**
	 * Renames after two local gates. Offline reports code 10; otherwise checkFileName tests the
	 * new name, and only a name that passes reaches the server. Local and server error numbers are
	 * both reported through setState.
	 */
	public void renameFile(final String fullPath, final String newName, final int fileType) {

		put("renameFile", new Runnable() {
			@Override
			public void run() {
				try {
					renameFileCallback(null, 0);
					if (!Common.checkNetWorkState()) {
						renameFileCallback(new MessagingException(10), 0);
						return;
					}
					UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
					UserInfo sUserInfo = sUserPre.getUserInfo();
					int errorNo = checkFileName(newName);
					if (errorNo == 0) {
						errorNo = mNornevikClientHttpApi.rename(sUserInfo.getSid(), sUserInfo.getUid(), fullPath, newName, fileType);
						sUserPre.save();
					}
					if (errorNo == 0) {
						renameFileCallback(null, 100);
					} else {
						renameFileCallback(new MessagingException().setState(errorNo), 0);
					}
				} catch (NornevikCredentialsException e) {
					renameFileCallback(new MessagingException(3), 0);
					Log.error(TAG, "renameFile NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					renameFileCallback(new MessagingException(4), 0);
					Log.error(TAG, "renameFile NornevikParseException", e);
				} catch (JSONException e) {
					renameFileCallback(new MessagingException(5), 0);
					Log.error(TAG, "renameFile JSONException", e);
				} catch (NornevikException e) {
					renameFileCallback(new MessagingException(6), 0);
					Log.error(TAG, "renameFile NornevikException", e);
				} catch (IOException e) {
					renameFileCallback(new MessagingException(1), 0);
					Log.error(TAG, "renameFile IOException", e);
				}
			}
		});

	}

	private void deleteFileCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.deleteFileCallBack(result, progress);
		}
	}

	/**
	 * Loads rows by database id on the worker, then calls deleteFiles, which queues a second
	 * command. The deletion therefore runs after any commands queued in between.
	 */
	public void deleteFile(final ArrayList<Long> dbIds) {

		put("deleteFile", new Runnable() {
			@Override
			public void run() {
				ArrayList<File> sFiles = File.loadFiles(mContext, dbIds);
				deleteFiles(sFiles);
			}
		});
	}

	/**
	 * Deletes files on the server. Offline reports code 10, an empty or null list reports state
	 * -1, and a response with a non-zero errno passes it through setState. The list is cleared in
	 * finally, so it belongs to this command once passed.
	 */
	public void deleteFiles(final ArrayList<File> file) {

		put("deleteFile", new Runnable() {
			@Override
			public void run() {

				try {
					deleteFileCallback(null, 0);
					if (!Common.checkNetWorkState()) {
						deleteFileCallback(new MessagingException(10), 0);
						return;
					}
					UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
					UserInfo sUserInfo = sUserPre.getUserInfo();
					if (file == null || file.size() == 0) {
						deleteFileCallback(new MessagingException().setState(-1), 0);
					} else {
						UserSpaceInfo mUserSpaceInfo = mNornevikClientHttpApi.delete(sUserInfo.getUid(), sUserInfo.getSid(), file);
						sUserPre.save();
						if (mUserSpaceInfo != null && mUserSpaceInfo.getErrno() == 0) {
							deleteFileCallback(null, 100);
						} else {
							deleteFileCallback(new MessagingException().setState(mUserSpaceInfo.getErrno()), 0);
						}
					}
				} catch (NornevikCredentialsException e) {
					deleteFileCallback(new MessagingException(3), 0);
					Log.error(TAG, "deleteFile NornevikCredentialsException", e);
				} catch (NornevikParseException e) {
					deleteFileCallback(new MessagingException(4), 0);
					Log.error(TAG, "deleteFile NornevikParseException", e);
				} catch (JSONException e) {
					deleteFileCallback(new MessagingException(5), 0);
					Log.error(TAG, "deleteFile JSONException", e);
				} catch (NornevikException e) {
					deleteFileCallback(new MessagingException(6), 0);
					Log.error(TAG, "deleteFile NornevikException", e);
				} catch (IOException e) {
					deleteFileCallback(new MessagingException(1), 0);
					Log.error(TAG, "deleteFile IOException", e);
				} catch (Exception e) {
					deleteFileCallback(new MessagingException(1), 0);
					Log.error(TAG, "deleteFile IOException", e);
				} finally {
					file.clear();
				}
			}
		});
	}

	private void moveFileCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.moveFileCallBack(result, progress);
		}
	}

	/**
	 * Moves rows, given by database id, to path. Only the first file is checked by
	 * prepareMoveFiles, and a non-zero result from it is reported without contacting the server.
	 * dbIds is cleared in finally.
	 */
	public void moveFile(final ArrayList<Long> dbIds, final String path) {

		put("moveFile", new Runnable() {
			@Override
			public void run() {
				try {
					moveFileCallback(null, 0);
					if (!Common.checkNetWorkState()) {
						moveFileCallback(new MessagingException(10), 0);
						return;
					}
					UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
					UserInfo sUserInfo = sUserPre.getUserInfo();
					ArrayList<File> fileInfos = File.loadFiles(mContext, dbIds);
					int errorNo = prepareMoveFiles(fileInfos, path);
					if (errorNo == 0) {
						errorNo = mNornevikClientHttpApi.move(sUserInfo.getUid(), sUserInfo.getSid(), fileInfos, path);
						sUserPre.save();
						if (errorNo == 0) {
							moveFileCallback(null, 100);
						} else {
							moveFileCallback(new MessagingException().setState(errorNo), 0);
						}
					} else {
						moveFileCallback(new MessagingException().setState(errorNo), 0);
					}
				} catch (NornevikParseException e) {
					moveFileCallback(new MessagingException(4), 0);
					Log.error(TAG, "moveFile NornevikParseException", e);
				} catch (JSONException e) {
					moveFileCallback(new MessagingException(5), 0);
					Log.error(TAG, "moveFile JSONException", e);
				} catch (NornevikException e) {
					moveFileCallback(new MessagingException(6), 0);
					Log.error(TAG, "moveFile NornevikException", e);
				} catch (IOException e) {
					moveFileCallback(new MessagingException(1), 0);
					Log.error(TAG, "moveFile IOException", e);
				} finally {
					dbIds.clear();
				}
			}
		});
	}

	/**
	 * Pre-checks a move using only the first file. An empty list or any exception gives -1, a
	 * destination equal to the file's current folder gives 10714, and a destination equal to the
	 * file's own full path gives 10715; otherwise the result is 0. For example, a file in "/docs"
	 * moved to "/docs" returns 10714.
	 */
	private int prepareMoveFiles(ArrayList<File> fileInfos, String serverPath) {

		try {
			if (fileInfos == null || fileInfos.size() == 0) {
				return -1;
			} else {
				File sFile = fileInfos.get(0);
				if (sFile.filePath.equals(serverPath)) {
					return 10714;
				} else {
					String fullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
					if (serverPath.equals(fullPath)) {
						return 10715;
					}
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "prepareMoveFiles", e);
			return -1;
		}
		return 0;
	}

	private void copyFileCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.copyFileCallBack(result, progress);
		}
	}

	/**
	 * Copies rows to path. As with moveFile, the first file is pre-checked, and a null server
	 * response is reported as code 1 rather than through setState.
	 */
	public void copyFile(final ArrayList<Long> dbIds, final String path) {

		put("copyFile", new Runnable() {
			@Override
			public void run() {
				try {
					copyFileCallback(null, 0);
					if (!Common.checkNetWorkState()) {
						copyFileCallback(new MessagingException(10), 0);
						return;
					}
					UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
					UserInfo sUserInfo = sUserPre.getUserInfo();
					ArrayList<File> files = File.loadFiles(mContext, dbIds);
					int errorNo = prepareCopyFiles(files, path);
					if (errorNo == 0) {
						UserSpaceInfo mUserSpaceInfo = mNornevikClientHttpApi.copy(sUserInfo.getUid(), sUserInfo.getSid(), files, path);
						sUserPre.save();
						if (mUserSpaceInfo != null && mUserSpaceInfo.getErrno() == 0) {
							copyFileCallback(null, 100);
						} else {
							copyFileCallback(mUserSpaceInfo == null ? new MessagingException(1)
									: new MessagingException().setState(mUserSpaceInfo.getErrno()), 0);
						}
					} else {
						copyFileCallback(new MessagingException().setState(errorNo), 0);
					}
				} catch (NornevikParseException e) {
					copyFileCallback(new MessagingException(4), 0);
					Log.error(TAG, "copyFile NornevikParseException", e);
				} catch (JSONException e) {
					copyFileCallback(new MessagingException(5), 0);
					Log.error(TAG, "copyFile JSONException", e);
				} catch (NornevikException e) {
					copyFileCallback(new MessagingException(6), 0);
					Log.error(TAG, "copyFile NornevikException", e);
				} catch (IOException e) {
					copyFileCallback(new MessagingException(1), 0);
					Log.error(TAG, "copyFile IOException", e);
				} finally {
					dbIds.clear();
				}
			}
		});
	}

	/**
	 * Copy pre-check on the first file. An empty list or an exception gives -1, copying into the
	 * item's own full path gives 10715, and copying into any path below it gives 10714. If the
	 * full path is "/docs/a", then "/docs/a/b" gives 10714 while "/docs/ab" passes, because '/' is
	 * appended before the startsWith test.
	 */
	private int prepareCopyFiles(ArrayList<File> files, String serverPath) {

		try {
			if (files == null || files.size() == 0) {
				return -1;
			} else {
				File sFile = files.get(0);
				String fullPath = Common.getFileFullPath(sFile.filePath, sFile.fileName);
				if (serverPath.equals(fullPath)) {
					return 10715;
				} else if (serverPath.startsWith(fullPath + "/")) {
					return 10714;
				}
			}
		} catch (Exception e) {
			Log.error(TAG, "prepareCopyFiles", e);
			return -1;
		}
		return 0;
	}

	private void makeDirCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.makeDirCallBack(result, progress);
		}
	}

	/**
	 * Creates the folder at path after validating its last component, as returned by
	 * Common.getFileNameFromPath.
	 */
	public void makeDirFile(final String path) {

		put("makeDirFile", new Runnable() {
			@Override
			public void run() {
				try {
					makeDirCallback(null, 0);
					if (!Common.checkNetWorkState()) {
						makeDirCallback(new MessagingException(10), 0);
						return;
					}
					UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
					UserInfo sUserInfo = sUserPre.getUserInfo();
					String name = Common.getFileNameFromPath(path);
					int errorNo = checkFileName(name);
					if (errorNo == 0) {
						errorNo = mNornevikClientHttpApi.makeDir(sUserInfo.getSid(), sUserInfo.getUid(), path);
						sUserPre.save();
					}
					if (errorNo == 0) {
						makeDirCallback(null, 100);
					} else {
						makeDirCallback(new MessagingException().setState(errorNo), 0);
					}
				} catch (NornevikParseException e) {
					makeDirCallback(new MessagingException(4), 0);
					Log.error(TAG, "makeDirFile NornevikParseException", e);
				} catch (JSONException e) {
					makeDirCallback(new MessagingException(5), 0);
					Log.error(TAG, "makeDirFile JSONException", e);
				} catch (NornevikException e) {
					makeDirCallback(new MessagingException(6), 0);
					Log.error(TAG, "makeDirFile NornevikException", e);
				} catch (IOException e) {
					makeDirCallback(new MessagingException(1), 0);
					Log.error(TAG, "makeDirFile IOException", e);
				}
			}
		});
	}

	/**
	 * Local name validation, where the first failing rule wins. Null or empty gives 10727, a name
	 * Common.isValidFileName rejects gives 10729, a special folder name gives 10725, and anything
	 * else gives 0. The empty check comes first, so the Common helpers never receive null.
	 */
	private int checkFileName(String fileName) {

		int errorNo = 0;
		if (fileName == null || fileName.length() == 0) {
			errorNo = 10727;
		} else if (!Common.isValidFileName(fileName)) {
			errorNo = 10729;
		} else if (Common.isSpecialFolderName(fileName)) {
			errorNo = 10725;
		}
		return errorNo;
	}

	private void expressFileCallback(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.expressFileCallback(result, progress);
		}
	}

	/**
	 * Sends a file express to the shareName recipients. A flag of 0 is success, -1 is reported as
	 * code 1, and any other value passes through setState. Any exception is also code 1.
	 */
	public void expressFile(final String userId, final String sId, final String path, final ArrayList<String> shareName) {

		put("expressFile", new Runnable() {
			@Override
			public void run() {
				try {
					expressFileCallback(null, 0);
					int flag = mNornevikClientHttpApi.expressFile(userId, sId, path, shareName);
					if (flag == 0)
						expressFileCallback(null, 100);
					else {
						if (flag == -1) {
							expressFileCallback(new MessagingException(1), 0);
						} else {
							expressFileCallback(new MessagingException().setState(flag), 0);
						}
					}
				} catch (Exception e) {
					expressFileCallback(new MessagingException(1), 0);
					Log.error(TAG, "createShareGroup", e);
				}
			}
		});
	}

	/**
	 * Drops callbacks while mcancel is set. Once removeCommand cancels a running createShareGroup,
	 * its listeners hear nothing more from it, although its server call still completes.
	 */
	private void createShareGroupCallback(MessagingException result, int progress) {
		if (mcancel) {
			return;
		}
		for (NornevikListener listener : mListeners) {
			listener.createShareGroupCallback(result, progress);
		}
	}

	/**
	 * Creates a share group for path, superseding a pending one. Unlike expressFile, a server
	 * error number is also recorded with StatisticesLog.insertErrorNo.
	 */
	public void createShareGroup(final String userId, final String sId, final String path, final String note,
			final ArrayList<String> shareName, final String role) {

		this.removeCommand(COMMAND_SHAREDGROUP);
		put("createShareGroup", COMMAND_SHAREDGROUP, new Runnable() {
			@Override
			public void run() {
				try {
					createShareGroupCallback(null, 0);
					int flag = mNornevikClientHttpApi.createShareGroup(userId, sId, path, note, shareName, role);
					if (flag == 0) {
						createShareGroupCallback(null, 100);
					} else {
						if (flag == -1) {
							createShareGroupCallback(new MessagingException(1), 0);
						} else {
							createShareGroupCallback(new MessagingException().setState(flag), 0);
							StatisticesLog.insertErrorNo(flag);
						}
					}
				} catch (Exception e) {
					createShareGroupCallback(new MessagingException(1), 0);
					Log.error(TAG, "createShareGroup", e);
				}
			}
		});
	}

	private void getSharedInfoListCallback(MessagingException result, int progress, SharedInfo sharedInfo) {

		for (NornevikListener listener : mListeners) {
			listener.getSharedInfoListCallback(result, progress, sharedInfo);
		}
	}

	/**
	 * Fetches share info of the given type. A failed response builds the exception from the
	 * response object and, when the response is non-null, records its errno.
	 */
	public void getSharedInfoList(final String userId, final String sId, final String type) {

		put("getSharedInfoList", new Runnable() {
			@Override
			public void run() {
				try {
					getSharedInfoListCallback(null, 0, null);
					SharedInfo sSharedInfo = mNornevikClientHttpApi.getSharedInfoList(userId, sId, type);
					if (sSharedInfo == null || sSharedInfo.getErrno() != 0) {
						getSharedInfoListCallback(new MessagingException(sSharedInfo), 0, null);
						if (sSharedInfo != null) {
							StatisticesLog.insertErrorNo(sSharedInfo.getErrno());
						}
					} else {
						getSharedInfoListCallback(null, 100, sSharedInfo);
					}
				} catch (Exception e) {
					getSharedInfoListCallback(new MessagingException(1), 0, null);
					Log.error(TAG, "getSharedInfoList", e);
				}
			}
		});
	}

	private void acceptShareGroupCallback(MessagingException result, int progress, int type) {

		for (NornevikListener listener : mListeners) {
			listener.acceptShareGroupCallback(result, progress, type);
		}
	}

	/**
	 * @param optType
	 *            0 answers a share group invitation, any other value a file express
	 */
	public void acceptShareGroup(final String userId, final String sId, final String nsid, final String receiver, final int actionType,
			final int optType) {

		// Either branch returns an error number. 0 is success; any other value is reported through
		// setState and recorded with StatisticesLog.
		put("acceptShareGroup", new Runnable() {
			@Override
			public void run() {
				try {
					acceptShareGroupCallback(null, 0, actionType);
					int sflag;
					if (optType == 0) {
						sflag = mNornevikClientHttpApi.acceptShareGroup(userId, sId, nsid, actionType);
					} else {
						sflag = mNornevikClientHttpApi.fileExpressOpt(userId, sId, nsid, receiver, actionType);
					}
					if (sflag == 0) {
						acceptShareGroupCallback(null, 100, actionType);
					} else {
						MessagingException sexcp = new MessagingException();
						sexcp.setState(sflag);
						acceptShareGroupCallback(sexcp, 0, actionType);
						StatisticesLog.insertErrorNo(sflag);
					}
				} catch (Exception e) {
					acceptShareGroupCallback(new MessagingException(1), 0, actionType);
					Log.error(TAG, "acceptShareGroup", e);
				}
			}
		});
	}

	private void checkSharedFolderCallback(MessagingException result, int progress, boolean isSheared) {

		for (NornevikListener listener : mListeners) {
			listener.checkSharedFolderCallback(result, progress, isSheared);
		}
	}

	/**
	 * Asks the server whether path is shared, superseding a pending check. The success path waits
	 * one second before reporting; a failure reports at once with progress 0 and false.
	 */
	public void checkSharedFolder(final String userId, final String sId, final String path) {

		this.removeCommand(COMMAND_SHAREDFOLDER);
		put("checkSharedFolder", COMMAND_SHAREDFOLDER, new Runnable() {
			@Override
			public void run() {
				checkSharedFolderCallback(null, 0, false);
				try {
					boolean isshared = mNornevikClientHttpApi.getSharedPathType(userId, sId, path);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					checkSharedFolderCallback(null, 100, isshared);
				} catch (Exception e) {
					checkSharedFolderCallback(new MessagingException(), 0, false);
					Log.error(TAG, "checkSharedFolder", e);
				}
			}
		});
	}

	/**
	 * sflag counts attempts: it becomes 1 before the first call, and the loop repeats while it is
	 * below 3 and no call has succeeded. Results of false, false, true end after the third call,
	 * and three failures also end the loop. No listener is notified.
	 */
	public void statisticsMessageOpen(final String uid, final String msgId) {

		put("statisticsMessageOpen", new Runnable() {
			@Override
			public void run() {
				int sflag = 0;
				boolean success = false;
				// up to three attempts
				do {
					sflag++;
					try {
						success = mNornevikClientHttpApi.statisticsMessageOpen(uid, msgId);
					} catch (Exception e) {
						Log.error(TAG, "statisticsMessageOpen", e);
					}
				} while (sflag < 3 && !success);
			}
		});
	}

	private void getContactCountCallBack(MessagingException result, int progress, ContactGroup sContactGroup) {

		for (NornevikListener listener : mListeners) {
			listener.getContactCountCallBack(result, progress, sContactGroup);
		}
	}

	/**
	 * Gets the server's contact count for version. Every outcome, failures included, reports
	 * progress 100, and the group is passed along even when it carries an error, so listeners must
	 * check the exception.
	 */
	public void getContactCount(final int version) {

		put("getContactCount", new Runnable() {
			@Override
			public void run() {
				getContactCountCallBack(null, 0, null);
				UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
				UserInfo sUserInfo = sUserPre.getUserInfo();
				// Declared before the try so the catch blocks can pass it along. After a thrown
				// exception it is still null, because the assignment never completed.
				ContactGroup sContactGroup = null;
				try {
					sContactGroup = mNornevikClientHttpApi.getContactCount(sUserInfo.getSid(), sUserInfo.getUid(), version);
					if (sContactGroup == null || sContactGroup.getErrno() != 0) {
						getContactCountCallBack(new MessagingException(sContactGroup), 100, sContactGroup);
						if (sContactGroup != null) {
							StatisticesLog.insertErrorNo(sContactGroup.getErrno());
						}
					} else {
						getContactCountCallBack(null, 100, sContactGroup);
					}
				} catch (NornevikCredentialsException e) {
					getContactCountCallBack(new MessagingException(3), 100, sContactGroup);
					Log.error(TAG, "getContactCount", e);
				} catch (NornevikParseException e) {
					getContactCountCallBack(new MessagingException(4), 100, sContactGroup);
					Log.error(TAG, "getContactCount", e);
				} catch (JSONException e) {
					getContactCountCallBack(new MessagingException(5), 100, sContactGroup);
					Log.error(TAG, "getContactCount", e);
				} catch (NornevikException e) {
					getContactCountCallBack(new MessagingException(6), 100, sContactGroup);
					Log.error(TAG, "getContactCount", e);
				} catch (IOException e) {
					getContactCountCallBack(new MessagingException(1), 100, sContactGroup);
					Log.error(TAG, "getContactCount", e);
				}
			}
		});
	}

	private void updateContactCallBack(MessagingException result, int progress, ContactGroup sContactGroup) {

		for (NornevikListener listener : mListeners) {
			listener.updateContactCallBack(result, progress, sContactGroup);
		}
	}

	/**
	 * Downloads contacts for version, passing the listener on to the API. Failures report progress
	 * 0 and a null group.
	 */
	public void updateContact(final int version, final IDownloadContactListener listener) {

		put("updateContact", new Runnable() {
			@Override
			public void run() {
				updateContactCallBack(null, 0, null);
				UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
				UserInfo sUserInfo = sUserPre.getUserInfo();
				try {
					ContactGroup sContactGroup = mNornevikClientHttpApi.updateContacts(sUserInfo.getSid(), sUserInfo.getUid(), version, listener);
					if (sContactGroup == null || sContactGroup.getErrno() != 0) {
						updateContactCallBack(new MessagingException(sContactGroup), 0, null);
						if (sContactGroup != null) {
							StatisticesLog.insertErrorNo(sContactGroup.getErrno());
						}
					} else {
						updateContactCallBack(null, 100, sContactGroup);
					}
				} catch (NornevikCredentialsException e) {
					updateContactCallBack(new MessagingException(3), 0, null);
					Log.error(TAG, "updateContact", e);
				} catch (NornevikParseException e) {
					updateContactCallBack(new MessagingException(4), 0, null);
					Log.error(TAG, "updateContact", e);
				} catch (JSONException e) {
					updateContactCallBack(new MessagingException(5), 0, null);
					Log.error(TAG, "updateContact", e);
				} catch (NornevikException e) {
					updateContactCallBack(new MessagingException(6), 0, null);
					Log.error(TAG, "updateContact", e);
				} catch (IOException e) {
					updateContactCallBack(new MessagingException(1), 0, null);
					Log.error(TAG, "updateContact", e);
				}
			}
		});
	}

	private void commitContactCallBack(MessagingException result, int progress, ContactGroup sContactGroup) {

		for (NornevikListener listener : mListeners) {
			listener.commitContactCallBack(result, progress, sContactGroup);
		}
	}

	/**
	 * Uploads contacts. cover is passed through to the API unchanged, and results are reported
	 * with the same rules as updateContact.
	 */
	public void commitContact(final ArrayList<Contact> contacts, final int version, final boolean cover, final IUploadContactListener listener) {

		put("commitContact", new Runnable() {
			@Override
			public void run() {
				commitContactCallBack(null, 0, null);
				UserInfoPreference sUserPre = AppInitializer.getInstance().getUserInfoPreference();
				UserInfo sUserInfo = sUserPre.getUserInfo();
				try {
					ContactGroup sContactGroup = mNornevikClientHttpApi.commitContacts(sUserInfo.getSid(), sUserInfo.getUid(), version, cover,
							contacts, listener);
					if (sContactGroup == null || sContactGroup.getErrno() != 0) {
						commitContactCallBack(new MessagingException(sContactGroup), 0, null);
						if (sContactGroup != null) {
							StatisticesLog.insertErrorNo(sContactGroup.getErrno());
						}
					} else {
						commitContactCallBack(null, 100, sContactGroup);
					}
				} catch (NornevikCredentialsException e) {
					commitContactCallBack(new MessagingException(3), 0, null);
					Log.error(TAG, "commitContact", e);
				} catch (NornevikParseException e) {
					commitContactCallBack(new MessagingException(4), 0, null);
					Log.error(TAG, "commitContact", e);
				} catch (JSONException e) {
					commitContactCallBack(new MessagingException(5), 0, null);
					Log.error(TAG, "commitContact", e);
				} catch (NornevikException e) {
					commitContactCallBack(new MessagingException(6), 0, null);
					Log.error(TAG, "commitContact", e);
				} catch (IOException e) {
					commitContactCallBack(new MessagingException(1), 0, null);
					Log.error(TAG, "commitContact", e);
				}
			}
		});
	}

	private void setPhotoPathCallBack(MessagingException result, int progress) {
		for (NornevikListener listener : mListeners) {
			listener.setPhotoPathCallBack(result, progress);
		}
	}

	/**
	 * A false result or any exception is reported as a plain MessagingException.
	 */
	public void setPhotoPath(final String uid, final String sid, final String path) {

		put("commitContact", new Runnable() {
			@Override
			public void run() {
				setPhotoPathCallBack(null, 0);
				try {
					boolean sflag = mNornevikClientHttpApi.setPhotoPath(uid, sid, path);
					if (sflag) {
						setPhotoPathCallBack(null, 100);
					} else {
						setPhotoPathCallBack(new MessagingException(), 0);
					}
				} catch (Exception e) {
					Log.error(TAG, "setPhotoPath", e);
					setPhotoPathCallBack(new MessagingException(), 0);
				}
			}
		});
	}

	private void kickMemberCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.kickMemberCallBack(result, progress);
		}
	}

	/**
	 * The boolean-result requests from here on share one shape. The flag starts false, an
	 * exception is only logged, and the finally block reports success only if the API returned
	 * true.
	 */
	public void kickMember(final String nsid, final ArrayList<String> accounts, final String keepfolder) {

		put("kickMember", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					kickMemberCallBack(null, 0);
					sflag = mNornevikClientHttpApi.kickMember(nsid, accounts, keepfolder);
				} catch (Exception e) {
					Log.error(TAG, "kickMember", e);
				} finally {
					if (sflag) {
						kickMemberCallBack(null, 100);
					} else {
						kickMemberCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void setRoleCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.setRoleCallBack(result, progress);
		}
	}

	public void setRole(final String nsid, final HashMap<String, String> accounts) {

		put("setRole", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					setRoleCallBack(null, 0);
					sflag = mNornevikClientHttpApi.setRole(nsid, accounts);
				} catch (Exception e) {
					Log.error(TAG, "setRole", e);
				} finally {
					if (sflag) {
						setRoleCallBack(null, 100);
					} else {
						setRoleCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void shareGroupOptCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.shareGroupOptCallBack(result, progress);
		}
	}

	public void shareGroupOpt(final String nsid, final String actionType, final String keepfolder) {

		put("shareGroupOpt", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					shareGroupOptCallBack(null, 0);
					sflag = mNornevikClientHttpApi.shareGroupOpt(nsid, actionType, keepfolder);
				} catch (Exception e) {
					Log.error(TAG, "shareGroupOpt", e);
				} finally {
					if (sflag) {
						shareGroupOptCallBack(null, 100);
					} else {
						shareGroupOptCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void getGroupMembersCallBack(MessagingException result, int progress, Group<GroupMembersUserInfo> userInfos) {

		for (NornevikListener listener : mListeners) {
			listener.getGroupMembersCallBack(result, progress, userInfos);
		}
	}

	/**
	 * Fetches the members of share group nsid. On a response with errno 0, the cached members for
	 * that nsid are replaced in one batch: first a delete by nsid, then an insert for each
	 * non-null entry, each stamped with nsid. The finally block reports any non-null response with
	 * progress 100 and no exception, whatever its errno and whether the batch threw.
	 */
	public void getGroupMembers(final String nsid, final String status) {

		put("getGroupMembers", new Runnable() {
			@Override
			public void run() {
				Group<GroupMembersUserInfo> sNornevikType = null;
				try {
					getGroupMembersCallBack(null, 0, null);
					sNornevikType = mNornevikClientHttpApi.getGroupMembers(nsid, status);
					if (sNornevikType != null && sNornevikType.getErrno() == 0) {
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						ops.add(ContentProviderOperation.newDelete(NornevikContent.GroupMembersUserInfo.CONTENT_URI)
								.withSelection("nsid=?", new String[] { nsid }).build());
						int sSize = sNornevikType.size();
						NornevikContent.GroupMembersUserInfo sGroupMemberInfo;
						GroupMembersUserInfo sinfo;
						for (int i = 0; i < sSize; i++) {
							sinfo = sNornevikType.get(i);
							if (sinfo != null) {
								sGroupMemberInfo = sinfo.toProviderGroupMembersUserInfo();
								sGroupMemberInfo.mNsid = nsid;
								ops.add(ContentProviderOperation.newInsert(NornevikContent.GroupMembersUserInfo.CONTENT_URI)
										.withValues(sGroupMemberInfo.toContentValues()).build());
							}
						}
						mContext.getContentResolver().applyBatch("bnu.box.provider", ops);
					}
				} catch (Exception e) {
					Log.error(TAG, "getGroupMembers", e);
				} finally {
					if (sNornevikType != null) {
						getGroupMembersCallBack(null, 100, sNornevikType);
					} else {
						getGroupMembersCallBack(new MessagingException(), 0, null);
					}
				}
			}
		});
	}

	private void inviteToShareGroupCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.inviteToShareGroupCallBack(result, progress);
		}
	}

	public void inviteToShareGroup(final String nsid, final String note, final ArrayList<String> accounts, final String role) {

		put("inviteToShareGroup", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					inviteToShareGroupCallBack(null, 0);
					sflag = mNornevikClientHttpApi.inviteToShareGroup(nsid, note, accounts, role);
				} catch (Exception e) {
					Log.error(TAG, "inviteToShareGroup", e);
				} finally {
					if (sflag) {
						inviteToShareGroupCallBack(null, 100);
					} else {
						inviteToShareGroupCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void getShareGroupInfoCallBack(MessagingException result, int progress, Group<ShareGroupInfo> shareGroupInfo) {

		for (NornevikListener listener : mListeners) {
			listener.getShareGroupInfoCallBack(result, progress, shareGroupInfo);
		}
	}

	/**
	 * Same caching pattern as getGroupMembers, except that the delete has no selection, so every
	 * cached share group row is replaced by this response.
	 */
	public void getShareGroupInfo(final String status) {

		put("getShareGroupInfo", new Runnable() {
			@Override
			public void run() {
				Group<ShareGroupInfo> shareGroupInfo = null;
				try {
					getShareGroupInfoCallBack(null, 0, null);
					shareGroupInfo = mNornevikClientHttpApi.getShareGroupInfo(status);
					if (shareGroupInfo != null && shareGroupInfo.getErrno() == 0) {
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						ops.add(ContentProviderOperation.newDelete(NornevikContent.SharedGroup.CONTENT_URI).build());
						int sSize = shareGroupInfo.size();
						ShareGroupInfo sinfo;
						for (int i = 0; i < sSize; i++) {
							sinfo = shareGroupInfo.get(i);
							if (sinfo != null) {
								ops.add(ContentProviderOperation.newInsert(NornevikContent.SharedGroup.CONTENT_URI)
										.withValues(sinfo.toSharedGroup().toContentValues()).build());
							}
						}
						mContext.getContentResolver().applyBatch("bnu.box.provider", ops);
					}
				} catch (Exception e) {
					Log.error(TAG, "getShareGroupInfo", e);
				} finally {
					if (shareGroupInfo != null) {
						getShareGroupInfoCallBack(null, 100, shareGroupInfo);
					} else {
						getShareGroupInfoCallBack(new MessagingException(), 0, null);
					}
				}
			}
		});
	}

	private void setAllowInviteCallBack(MessagingException result, int progress, boolean invite) {
		for (NornevikListener listener : mListeners) {
			listener.setAllowInviteCallBack(result, progress, invite);
		}
	}

	/**
	 * The server's raw reply string is judged by checkWebGetRequestResult, and the invite value is
	 * echoed in every callback.
	 */
	public void setAllowInvite(final String sharedId, final boolean invite) {

		put("setAllowInvite", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					setAllowInviteCallBack(null, 0, invite);
					String sResult = mNornevikClientHttpApi.setAllowInvite(sharedId, invite);
					sflag = mNornevikClientHttpApi.checkWebGetRequestResult(sResult);
				} catch (Exception e) {
					Log.error(TAG, "setAllowInvite", e);
				} finally {
					if (sflag) {
						setAllowInviteCallBack(null, 100, invite);
					} else {
						setAllowInviteCallBack(new MessagingException(), 0, invite);
					}
				}
			}
		});
	}

	private void cancelAllowInviteCallBack(MessagingException result, int progress, String cancelUrl) {
		for (NornevikListener listener : mListeners) {
			listener.cancelAllowInviteCallBack(result, progress, cancelUrl);
		}
	}

	/**
	 * Same flow as setAllowInvite, with sharedUrl echoed in every callback.
	 */
	public void cancelAllowInvite(final String sharedId, final String sharedUrl) {

		put("cancelAllowInvite", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					cancelAllowInviteCallBack(null, 0, sharedUrl);
					String sResult = mNornevikClientHttpApi.cancelAllowInvite(sharedId, sharedUrl);
					sflag = mNornevikClientHttpApi.checkWebGetRequestResult(sResult);
				} catch (Exception e) {
					Log.error(TAG, "cancelAllowInvite", e);
				} finally {
					if (sflag) {
						cancelAllowInviteCallBack(null, 100, sharedUrl);
					} else {
						cancelAllowInviteCallBack(new MessagingException(), 0, sharedUrl);
					}
				}
			}
		});
	}

	private void openSharedGroupUrlCallBack(MessagingException result, int progress, String sharedUrl, String sharedUrlType) {
		for (NornevikListener listener : mListeners) {
			listener.openSharedGroupUrlCallBack(result, progress, sharedUrl, sharedUrlType);
		}
	}

	/**
	 * A non-null URL from the server counts as success and is handed to listeners. A null result
	 * or an exception counts as failure. sharedUrlType is echoed in every callback.
	 */
	public void openSharedGroupUrl(final String path, final String sharedId, final String sharedUrlType, final boolean forceNew) {

		put("openSharedGroupUrl", new Runnable() {
			@Override
			public void run() {
				String sflag = null;
				try {
					openSharedGroupUrlCallBack(null, 0, null, sharedUrlType);
					sflag = mNornevikClientHttpApi.openSharedGroupUrl(path, sharedId, sharedUrlType, forceNew);
				} catch (Exception e) {
					Log.error(TAG, "openSharedGroupUrl", e);
				} finally {
					if (sflag != null) {
						openSharedGroupUrlCallBack(null, 100, sflag, sharedUrlType);
					} else {
						openSharedGroupUrlCallBack(new MessagingException(), 0, null, sharedUrlType);
					}
				}
			}
		});
	}

	private void getFriendListCallBack(MessagingException result, int progress, Group<FriendInfo> friends) {

		for (NornevikListener listener : mListeners) {
			listener.getFriendListCallBack(result, progress, friends);
		}
	}

	/**
	 * Shorthand for group id "0".
	 */
	public void getFriendList() {

		getFriendList(String.valueOf(0));
	}

	/**
	 * On a response with errno 0, the whole cached friend table is cleared and refilled, whatever
	 * groupId was requested.
	 */
	public void getFriendList(final String groupId) {

		put("getFriendList", new Runnable() {
			@Override
			public void run() {
				Group<FriendInfo> sFriendInfo = null;
				try {
					getFriendListCallBack(null, 0, null);
					sFriendInfo = mNornevikClientHttpApi.getFriendList(groupId);
					if (sFriendInfo != null && sFriendInfo.getErrno() == 0) {
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						ops.add(ContentProviderOperation.newDelete(NornevikContent.FriendInfo.CONTENT_URI).build());
						int sSize = sFriendInfo.size();
						NornevikContent.FriendInfo sfriendInfo;
						FriendInfo sinfo;
						for (int i = 0; i < sSize; i++) {
							sinfo = sFriendInfo.get(i);
							if (sinfo != null) {
								sfriendInfo = sinfo.toContentFriendInfo();
								ops.add(ContentProviderOperation.newInsert(NornevikContent.FriendInfo.CONTENT_URI)
										.withValues(sfriendInfo.toContentValues()).build());
							}
						}
						mContext.getContentResolver().applyBatch("bnu.box.provider", ops);
					}
				} catch (Exception e) {
					Log.error(TAG, "getFriendList", e);
				} finally {
					if (sFriendInfo == null) {
						getFriendListCallBack(new MessagingException(), 0, null);
					} else {
						getFriendListCallBack(null, 100, sFriendInfo);
					}
				}
			}
		});
	}

	private void setFriendRamarkInfoCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.setFriendRamarkInfoCallBack(result, progress);
		}
	}

	/**
	 * Sends one FriendInfo carrying the remark with group id 0, using action "2", the same action
	 * setFriendGroupinfo uses.
	 */
	public void setFriendRamarkInfo(final long friendId, final String remark) {

		put("setFriendRamarkInfo", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					setFriendRamarkInfoCallBack(null, 0);
					ArrayList<FriendInfo> sFriends = new ArrayList<FriendInfo>();
					FriendInfo sinfo = new FriendInfo();
					sinfo.mFriendId = friendId;
					sinfo.mRemark = remark;
					sinfo.mGroupId = 0;
					sFriends.add(sinfo);
					sflag = mNornevikClientHttpApi.setFriendInfo("2", sFriends);
				} catch (Exception e) {
					Log.error(TAG, "setFriendRamarkInfo", e);
				} finally {
					if (sflag) {
						setFriendRamarkInfoCallBack(null, 100);
					} else {
						setFriendRamarkInfoCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void setFriendGroupinfoCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.setFriendGroupinfoCallBack(result, progress);
		}
	}

	/**
	 * Same action as setFriendRamarkInfo, but with an empty remark and the given group id.
	 */
	public void setFriendGroupinfo(final long friendId, final int groupId) {

		put("setFriendGroupinfo", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					setFriendGroupinfoCallBack(null, 0);
					ArrayList<FriendInfo> sFriends = new ArrayList<FriendInfo>();
					FriendInfo sinfo = new FriendInfo();
					sinfo.mFriendId = friendId;
					sinfo.mRemark = "";
					sinfo.mGroupId = groupId;
					sFriends.add(sinfo);
					sflag = mNornevikClientHttpApi.setFriendInfo("2", sFriends);
				} catch (Exception e) {
					Log.error(TAG, "setFriendGroupinfo", e);
				} finally {
					if (sflag) {
						setFriendGroupinfoCallBack(null, 100);
					} else {
						setFriendGroupinfoCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void addFriendInfoCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.addFriendInfoCallBack(result, progress);
		}
	}

	/**
	 * Uses action "1", with the friend id, group id and remark all set from the arguments.
	 */
	public void addFriendInfo(final long friendId, final int groupId, final String remark) {

		put("addFriendInfo", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					addFriendInfoCallBack(null, 0);
					ArrayList<FriendInfo> sFriends = new ArrayList<FriendInfo>();
					FriendInfo sinfo = new FriendInfo();
					sinfo.mFriendId = friendId;
					sinfo.mRemark = remark;
					sinfo.mGroupId = groupId;
					sFriends.add(sinfo);
					sflag = mNornevikClientHttpApi.setFriendInfo("1", sFriends);
				} catch (Exception e) {
					Log.error(TAG, "addFriendInfo", e);
				} finally {
					if (sflag) {
						addFriendInfoCallBack(null, 100);
					} else {
						addFriendInfoCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void delFriendCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.delFriendCallBack(result, progress);
		}
	}

	/**
	 * Wraps the id in a one-element list and queues the bulk delete.
	 */
	public void delFriend(final long friendId) {

		ArrayList<Long> sArray = new ArrayList<Long>();
		sArray.add(friendId);
		delFriends(sArray);
	}

	public void delFriends(final ArrayList<Long> friendId) {

		put("delFriends", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					delFriendCallBack(null, 0);
					sflag = mNornevikClientHttpApi.delFriend(friendId);
				} catch (Exception e) {
					Log.error(TAG, "delFriends", e);
				} finally {
					if (sflag) {
						delFriendCallBack(null, 100);
					} else {
						delFriendCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}

	private void getFriendUserInfoCallBack(MessagingException result, int progress, FriendInfo friendInfo) {

		for (NornevikListener listener : mListeners) {
			listener.getFriendUserInfoCallBack(result, progress, friendInfo);
		}
	}

	/**
	 * A null result or any exception is reported as failure; otherwise the fetched FriendInfo is
	 * passed to listeners.
	 */
	public void getFriendUserInfo(final String account) {

		put("getFriendUserInfo", new Runnable() {
			@Override
			public void run() {
				FriendInfo sInfo = null;
				try {
					getFriendUserInfoCallBack(null, 0, null);
					sInfo = mNornevikClientHttpApi.getFriendInfo(account);
				} catch (Exception e) {
					Log.error(TAG, "getFriendUserInfo", e);
				} finally {
					if (sInfo == null) {
						getFriendUserInfoCallBack(new MessagingException(), 0, null);
					} else {
						getFriendUserInfoCallBack(null, 100, sInfo);
					}
				}
			}
		});
	}

	private void getFriendGroupCallBack(MessagingException result, int progress, Group<FriendGroupInfo> friendGroupInfo) {

		for (NornevikListener listener : mListeners) {
			listener.getFriendGroupCallBack(result, progress, friendGroupInfo);
		}
	}

	public void getFriendGroup() {

		getFriendGroup(String.valueOf(0));
	}

	/**
	 * Same full-table refresh as getFriendList, applied to the friend group table.
	 */
	public void getFriendGroup(final String groupId) {

		put("getFriendGroup", new Runnable() {
			@Override
			public void run() {
				Group<FriendGroupInfo> sFriendGroupInfo = null;
				try {
					getFriendGroupCallBack(null, 0, null);
					sFriendGroupInfo = mNornevikClientHttpApi.getFriendGroup(groupId);
					if (sFriendGroupInfo != null && sFriendGroupInfo.getErrno() == 0) {
						ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
						ops.add(ContentProviderOperation.newDelete(NornevikContent.FriendGroupInfo.CONTENT_URI).build());
						int sSize = sFriendGroupInfo.size();
						NornevikContent.FriendGroupInfo mFriendGroupInfo;
						FriendGroupInfo sinfo;
						for (int i = 0; i < sSize; i++) {
							sinfo = sFriendGroupInfo.get(i);
							if (sinfo != null) {
								mFriendGroupInfo = sinfo.toContentFriendGroupInfo();
								ops.add(ContentProviderOperation.newInsert(NornevikContent.FriendGroupInfo.CONTENT_URI)
										.withValues(mFriendGroupInfo.toContentValues()).build());
							}
						}
						mContext.getContentResolver().applyBatch("bnu.box.provider", ops);
					}
				} catch (Exception e) {
					Log.error(TAG, "getFriendGroup", e);
				} finally {
					if (sFriendGroupInfo == null) {
						getFriendGroupCallBack(new MessagingException(), 0, null);
					} else {
						getFriendGroupCallBack(null, 100, sFriendGroupInfo);
					}
				}
			}
		});
	}

	private void addFriendGroupCallBack(MessagingException result, int progress, FriendGroupInfo friendGroupInfo) {

		for (NornevikListener listener : mListeners) {
			listener.addFriendGroupCallBack(result, progress, friendGroupInfo);
		}
	}

	/**
	 * The created group returned by the server is passed to listeners; a null result means
	 * failure.
	 */
	public void addFriendGroup(final String groupName) {

		put("addFriendGroup", new Runnable() {
			@Override
			public void run() {
				FriendGroupInfo sFriendGroupInfo = null;
				try {
					addFriendGroupCallBack(null, 0, null);
					sFriendGroupInfo = mNornevikClientHttpApi.addFriendGroup(groupName);
				} catch (Exception e) {
					Log.error(TAG, "addFriendGroup", e);
				} finally {
					if (sFriendGroupInfo == null) {
						addFriendGroupCallBack(new MessagingException(), 0, null);
					} else {
						addFriendGroupCallBack(null, 100, sFriendGroupInfo);
					}
				}
			}
		});
	}

	private void setUserNickNameCallBack(MessagingException result, int progress) {

		for (NornevikListener listener : mListeners) {
			listener.setUserNickNameCallBack(result, progress);
		}
	}

	/**
	 * Boolean-result request, reported with the same rules as the friend requests above.
	 */
	public void setUserNickName(final String name) {

		put("setUserNickName", new Runnable() {
			@Override
			public void run() {
				boolean sflag = false;
				try {
					setUserNickNameCallBack(null, 0);
					sflag = mNornevikClientHttpApi.setUserInfo(name, "");
				} catch (Exception e) {
					Log.error(TAG, "setUserNickName", e);
				} finally {
					if (sflag) {
						setUserNickNameCallBack(null, 100);
					} else {
						setUserNickNameCallBack(new MessagingException(), 0);
					}
				}
			}
		});
	}
}
