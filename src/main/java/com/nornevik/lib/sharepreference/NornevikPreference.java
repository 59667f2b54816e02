/*
 * Keeps app-wide settings in the "kanboxsystem" preferences: the upgrade-notice flag, the shortcut
 * and guide flags, a list of email addresses, a userId-to-login-name map, and traffic counters.
 * The constructor calls load, which fills the in-memory fields, and save writes the flags,
 * addresses and login users back, then commits. Addresses are stored as keys u1, u2, … and login
 * users as login1, login2, …, and the loaders stop at the first missing number. Traffic is counted
 * from TrafficStats bytes for this app's uid, measured against the baseline mstart.
 */
package com.nornevik.lib.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Build;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.util.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class NornevikPreference extends AbstractSharePreference {

	private Context mcontext = null;
	private SharedPreferences msettings = null;
	private SharedPreferences.Editor meditor = null;

	/**
	 * In-memory copy of keys u1..uN, in key order.
	 */
	private ArrayList<String> mEmailAddres;
	/**
	 * Maps userId to login name; stored as "userId,loginName" under login1, login2, ….
	 */
	private HashMap<String, String> mLoginUser;
	private boolean mIsAddedShortCut;
	private boolean firstShowGuide;
	/**
	 * Sum of received and sent bytes for this uid when the traffic baseline was last taken;
	 * refreshTrafficInfo adds the bytes since then to the counters.
	 */
	private long mstart;
	private long mTraffic_month;
	private long mTraffic_total;
	private boolean mUpgradeInfo;

	public static final String KEY_SYSTEM_PRE = "kanboxsystem";
	private static NornevikPreference mInstance;

	private NornevikPreference(Context context) {
		mEmailAddres = new ArrayList<String>();
		mLoginUser = new HashMap<String, String>();
		firstShowGuide = true;
		mcontext = context;
		msettings = mcontext.getSharedPreferences(KEY_SYSTEM_PRE, 0);
		meditor = msettings.edit();
		load();
	}

	/**
	 * The context is used only when the instance is first created.
	 */
	public static NornevikPreference getInstance(Context context) {
		if (mInstance == null)
			mInstance = new NornevikPreference(context);
		return mInstance;
	}

	public void load() {
		int svirsionCode = Common.getSoftwareVersionCode(NorneVikApp.getInstance()
				.getApplicationContext());
		// True only when the stored "showUpgradeInfo" value equals the current version code; a
		// missing key reads as -1.
		mUpgradeInfo = (loadIntKey("showUpgradeInfo", -1) == svirsionCode);
		mIsAddedShortCut = loadBooleanKey("isAddedShortCut", false);
		firstShowGuide = loadBooleanKey("firstShowGuide", true);
		loadEmailAddressList();
		loadLoginUserList();
		// TrafficStats is available only from API level 8, so traffic state is left at its
		// defaults on older systems.
		if (android.os.Build.VERSION.SDK_INT > 7) {
			int month = loadIntKey("current_month", -1);
			Date now = new Date(System.currentTimeMillis());
			// Date.getMonth gives 0 to 11; the monthly count is read only when it matches the
			// stored "current_month", and otherwise it is not loaded.
			int now_month = now.getMonth();
			if (now_month == month)
				mTraffic_month = loadLongKey("traffic_month", 0);
			mstart = loadLongKey("traffic_start", 0);
			// A zero baseline means none was stored, so the current byte count becomes the
			// starting point.
			if (mstart == 0)
				setTrafficStart();
			mTraffic_total = loadLongKey("traffic_total", 0);
		}
	}

	public void save() {
		// The current version code is written only after setUpgradeInfo, which makes the next load
		// return true for this version.
		if (mUpgradeInfo)
			saveIntKey("showUpgradeInfo",
					Common.getSoftwareVersionCode(NorneVikApp.getInstance()
							.getApplicationContext()));
		saveBooleanKey("firstShowGuide", firstShowGuide);
		saveBooleanKey("isAddedShortCut", mIsAddedShortCut);
		saveEmailAddress();
		saveLoginUser();
		commit();
	}

	/**
	 * Reads login1, login2, … until the first missing key; a value that does not split into
	 * exactly two comma parts is skipped, but the scan goes on. For example "42,alice" maps 42 to
	 * alice, while "42,a,b" is skipped.
	 */
	private void loadLoginUserList() {

		int i = 1;

		while (true) {
			String loginName = loadStringKey("login" + i, null);
			if (loginName != null) {
				String[] tempName = loginName.split(",");
				if (tempName != null && tempName.length == 2) {
					mLoginUser.put(tempName[0], tempName[1]);
				}
			} else {
				break;
			}
			i++;
		}
	}

	private void saveLoginUser() {
		int i = 1;
		Set<String> sSet = mLoginUser.keySet();
		// Key numbers follow HashMap iteration order, so a user may get a different loginN key on
		// each save.
		for (String userid : sSet) {
			String loginNmae = userid + "," + mLoginUser.get(userid);
			saveStringKey("login" + i++, loginNmae);
		}
	}

	/**
	 * Reads u1, u2, … and stops at the first missing number, so a gap hides every later address.
	 */
	private void loadEmailAddressList() {

		int i = 1;

		while (true) {
			String address = loadStringKey("u" + i, null);
			if (address != null) {
				mEmailAddres.add(address);
			} else
				break;
			i++;
		}
	}

	/**
	 * The first login name stored for a userId is kept; later calls with the same userId change
	 * nothing.
	 */
	public void addLoginUser(String userId, String loginName) {
		if (!mLoginUser.containsKey(userId)) {
			mLoginUser.put(userId, loginName);
		}
	}

	public String getLoginUser(String userId) {
		String loginName = null;
		if (mLoginUser.containsKey(userId))
			loginName = mLoginUser.get(userId);
		return loginName;
	}

	private void saveEmailAddress() {
		int length = mEmailAddres.size();
		for (int i = 0; i < length; i++) {
			// keys are numbered from 1, as in loadEmailAddressList
			saveStringKey("u" + (i + 1), mEmailAddres.get(i));
		}
	}

	public ArrayList<String> getEmailAddressList() {
		return mEmailAddres;
	}

	/**
	 * A new address is written to disk at once through save; a duplicate is ignored and nothing is
	 * saved.
	 */
	public void addEmailAddress(String addres) {
		if(!mEmailAddres.contains(addres)){
			mEmailAddres.add(addres);
			save();
		}
		
	}
	
	public boolean containsEmailAddress(String addres){
		return mEmailAddres.contains(addres);
	}
	
	/**
	 * Finds the stored key index for addres by scanning from "u1". It then moves each later entry
	 * down one key, removes the last key, commits, and drops the address from the list.
	 */
	public void removeEmailAddress(String addres){
		int i= 1;
		boolean exist = false;
		while(true){
			String address = loadStringKey("u" + i, null);
			if(address != null){
				if(addres.equals(address)){
					exist = true;
					break;
				}
			}else  
				break;
			i++;
		}
		if(exist){
			String next;
			// Example: with u1=a, u2=b, u3=c, removing b finds i=2, copies c into u2, finds no u4,
			// and removes u3.
			while((next = loadStringKey("u" + (i + 1), null)) != null){
				saveStringKey("u" + i, next);
				i++;
			}
			removeKey("u" + i);
			commit();
			if(mEmailAddres.contains(addres))
				mEmailAddres.remove(addres);
		}
	}

	public boolean IsAddedShortCut() {
		return mIsAddedShortCut;
	}

	public void setIsAddedShortCut(boolean IsAddedShortCut) {
		mIsAddedShortCut = IsAddedShortCut;
	}

	public void setTrafficTotal(long trafficTotal) {
		mTraffic_total = trafficTotal;
	}

	public long getTrafficTotal() {
		return mTraffic_total;
	}

	public void setTrafficMonth(long month) {
		mTraffic_month = month;
	}

	public long getTrafficMonth() {
		return mTraffic_month;
	}
	
	

	public void setFirstShowGuide(boolean flag) {
		firstShowGuide = flag;
	}

	public boolean getFirstShowGuide() {
		return firstShowGuide;
	}

	/**
	 * Only the baseline changes; counters already accumulated are untouched.
	 */
	public void setTrafficStart() {
		if (android.os.Build.VERSION.SDK_INT > 7) {
			long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
			mstart = (rx + tx);
		}

	}

	// 流量总计=（本次重启启动后汇总的流量值）+（以前汇总的流量值）
	public long[] refreshTrafficInfo() {
		// flow[0] is the running total and flow[1] the monthly count; below API level 8 both stay
		// 0. Example: total 1000, month 200, mstart 500 and 800 bytes now give diff 300, so total
		// becomes 1300, month 500 and mstart 800. The values are kept in memory only.
		long[] flow = new long[2];
		if (android.os.Build.VERSION.SDK_INT > 7) {
			flow[0] = mTraffic_total;
			flow[1] = mTraffic_month;
			long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
			long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
			long bytes = (rx + tx);
			long diff = bytes - mstart;
			flow[0] += diff;
			flow[1] += diff;
			mstart = rx + tx;
			mTraffic_total = flow[0];
			mTraffic_month = flow[1];
		}
		return flow;
	}

	public void setUpgradeInfo() {
		mUpgradeInfo = true;
	}

	public boolean getUpgradeInfo() {
		return mUpgradeInfo;
	}

	@Override
	protected String loadKey(String key) {
		return msettings.getString(key, null);
	}

	@Override
	protected void saveKey(String key, String value) {
		meditor.putString(key, value);
	}

	@Override
	protected void removeKey(String key) {
		meditor.remove(key);
	}

	/**
	 * Writes everything queued by saveKey and removeKey on the shared editor in one step.
	 */
	@Override
	public boolean commit() {
		return meditor.commit();
	}
}
