/*
 * Holds the app-wide preferences file and the objects that read from it: the NornevikPreference
 * singleton, the UserInfoPreference singleton built over this instance, and device info. loadKey
 * reads from the current SharedPreferences, while saveKey and removeKey queue changes on the
 * shared editor until commit. savePref backs up the on-disk preferences XML under the logged-in
 * user's name, and cavePref restores a named backup over it, then reopens the file and reloads the
 * user data.
 */
package com.nornevik.lib.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.DeviceInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;

/**
 * Singleton over the "nornevikPref" preferences file. One editor is reused, so saveKey and removeKey
 * take effect only after commit.
 */
public class NornevikConfiguration extends AbstractSharePreference{

	private static final String TAG_LOG = "NornevikConfiguration";

	public static final String KEY_PREFERENCES = "nornevikPref";
	
	/**
	 * Created lazily by getInstance and cleared by dispose; the next getInstance after dispose
	 * builds a fresh instance from the context it is given.
	 */
	private static NornevikConfiguration minstance = null;
	private Context mcontext = null;
	private SharedPreferences msettings = null;
	private SharedPreferences.Editor meditor = null;
	private DeviceInfo mdevInfo = null;

	private NornevikPreference mNornevikPreference = null;
	private UserInfoPreference mUserInfoPreference = null;


	private NornevikConfiguration(Context context) {
		mcontext = context;
		msettings = mcontext.getSharedPreferences(KEY_PREFERENCES, 0);
		meditor = msettings.edit();
		mNornevikPreference = NornevikPreference.getInstance(mcontext);
		// UserInfoPreference is handed this instance rather than the context.
		mUserInfoPreference = UserInfoPreference.getInstance(this);
		mdevInfo= new DeviceInfo(mcontext);	
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore the argument.
	 */
	public static NornevikConfiguration getInstance(Context context) {
		if (minstance == null) {
			 minstance = new NornevikConfiguration(context);
		}
		return minstance;
	}

	public static void dispose() {
		minstance = null;
	}
	
	public DeviceInfo getDeviceInfo(){
		return mdevInfo;
	}

	public NornevikPreference getNornevikPreference() {
		return mNornevikPreference;
	}

	public UserInfoPreference getUserInfoPreference() {
		return mUserInfoPreference;
	}
	
	

	@Override
	protected String loadKey(String key) {
		return msettings.getString(key, null);
	}

	@Override
	public boolean commit() {
		return meditor.commit();
	}

	@Override
	protected void saveKey(String key, String value) {
		meditor.putString(key, value);
	}
	
	@Override
	protected void removeKey(String key){
		meditor.remove(key);
	}
	

	/**
	 * Copies the preferences XML as it is on disk, so edits still queued on the editor and not yet
	 * committed are not in the backup; any failure is logged, not thrown.
	 */
	public void savePref(){
		try{
			String perfFile = mcontext.getApplicationInfo().dataDir+ "/shared_prefs/"
	                + KEY_PREFERENCES + ".xml";
	        File pref = new File(perfFile);
	        File to = new File(Const.PATH_DIR_BACKUP,	        		
	        		mUserInfoPreference.getUserInfo().getloginName()+"_pref");
	        Common.copy(pref,to);
		}catch(Exception e){
			Log.error("kanboxconfiguration", "savePref", e);
		}
	}
	
	/**
	 * Returns true only when a backup named userName + "_pref" exists and the restore finishes;
	 * otherwise the user data is cleared and saved, and false is returned.
	 */
	public boolean cavePref(String userName){
		boolean bOK = false;
		try{
			File userPref = new File(Const.PATH_DIR_BACKUP,	        		
					userName + "_pref");
			if(userPref.exists()){
				mUserInfoPreference.clearPreference();
				String perfFile = mcontext.getApplicationInfo().dataDir+ "/shared_prefs/"
		                + KEY_PREFERENCES + ".xml";
		        File pref = new File(perfFile);
				Common.copy(userPref,pref);
				// The file is reopened with MODE_MULTI_PROCESS, under which Android rereads it
				// from disk when it has changed; the reset modification time marks the copied file
				// as changed.
				pref.setLastModified(0);
				msettings = mcontext.getSharedPreferences(KEY_PREFERENCES, Context.MODE_MULTI_PROCESS);
				// A new editor is taken because the old one belongs to the SharedPreferences
				// object read before the copy.
				meditor = msettings.edit();
				mUserInfoPreference.load();				
				mUserInfoPreference.getUserSettingInfo().setPin_open(false);
				AppInitializer.getInstance().initObject(mcontext);
				bOK = true;
			}else{
				mUserInfoPreference.clearPreference();
				mUserInfoPreference.save();
			}
		}catch(Exception e){
			Log.error("kanboxconfiguration", "cavePref", e);
		}
		return bOK;
	}

}
