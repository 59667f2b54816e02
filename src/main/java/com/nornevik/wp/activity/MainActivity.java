/*
 * Hosts the main screen: a ViewPager of four tab fragments, a sliding indicator under the tabs,
 * and background checks started when the screen is created. onCreate computes the indicator
 * offset, builds TabsAdapter, registers the favorites-change receiver and, if the network check
 * passes, starts LoadTask, whose result picks at most one startup dialog. Tab changes from taps,
 * the action bar controller, queued handler messages or actionNornevikList all go through
 * TabsAdapter.setCurrentPage. onPageSelected then moves the indicator and updates the state tied
 * to tab 0. The favorites badge is refreshed by LoadFavoritesCount when the receiver fires or when
 * onResume finds favoritesChange set.
 */
package com.nornevik.wp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bnu.box.R;

import com.actionbarsherlock.view.ActionMode;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.message.MessageController;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.service.NornevikServiceManager;
import com.nornevik.lib.util.AndroidUtils;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.activity.controller.NornevikUpgradeController;
import com.nornevik.wp.activity.fragment.AutouploadDialogFragment;
import com.nornevik.wp.activity.fragment.ConfirmDialog;
import com.nornevik.wp.activity.fragment.DownloadProgressDialog;
import com.nornevik.wp.activity.fragment.FavoritesMain;
import com.nornevik.wp.activity.fragment.NornevikList;
import com.nornevik.wp.activity.fragment.SharedGroupList;
import com.nornevik.wp.activity.fragment.UploadMain;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.listener.LogoutListener;
import com.nornevik.wp.service.NornevikBindService;
import com.nornevik.wp.service.NornevikService;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.util.AutoUploadUtil;
import com.nornevik.wp.util.Common;
import com.nornevik.wp.util.ExitAppUtil;
import com.nornevik.wp.util.OpenFileUtil;
import com.nornevik.wp.view.dialog.DialogId;

import java.util.ArrayList;

/**
 * Acts as the callback target for the action bar controller, the tab views, the download progress
 * dialog and the confirm dialogs, so their events end up in the methods below.
 */
public class MainActivity extends ActivityFragmentLoginBase implements MainActivityActionBarController.CallBack,
		View.OnClickListener, DownloadProgressDialog.Callback, ConfirmDialog.Callback {

	/**
	 * Lets the visible tab fragment handle a key press first. onKeyDown casts the current fragment
	 * to this type, so each tab fragment class must implement it for that cast to succeed.
	 */
	public static interface IKeyPressListener {

		/**
		 * Returns true when the fragment consumed the key, which stops MainActivity's own back-key
		 * handling.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event);

	}

	/**
	 * Creates the tab fragments, keeps track of which fragment each page actually shows, and
	 * animates the selection indicator when the page changes.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

		class TabInfo {

			private final Class<?> clss;
			private final Bundle args;
			/**
			 * Filled in by instantiateItem rather than getItem, so it refers to the fragment
			 * actually attached, including one the FragmentManager restored instead of creating
			 * new.
			 */
			private Fragment fragment;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private final FragmentActivity mContext;
		private final ViewPager mViewPager;
		/**
		 * Index of the last selected page. It is the start point of the indicator animation and
		 * the reference for setCurrentPage's no-op check.
		 */
		int lastCurrTab = 0;
		/**
		 * These are copied from the outer offset when the adapter is constructed, so onCreate must
		 * set offset before creating TabsAdapter, or every indicator position would be 0. With a
		 * 720-pixel display width, offset is 180, giving 180, 360 and 540.
		 */
		int one = offset;
		int two = one * 2;
		int three = one * 3;

		public TabsAdapter(FragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			// The adapter attaches itself as both the pager's adapter and its page listener, so
			// callers only need to construct it and add tabs.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * tabId is not stored. Tabs are identified only by insertion order, which onCreate fixes
		 * to list, upload, favorites and shared group (0 to 3).
		 */
		public void addTab(String tabId, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Builds a new fragment from the stored class name and args. The pager calls this only
			// when the FragmentManager has no fragment for the position yet.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		public Fragment getCurrentItem() {
			// Returns null if the current page has not been instantiated yet. onKeyDown checks for
			// that null.
			int position = mViewPager.getCurrentItem();
			TabInfo info = mTabs.get(position);
			return info.fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class may return an existing fragment found by tag rather than calling
			// getItem, so the returned object is recorded here to keep getCurrentItem accurate.
			Object sObject = super.instantiateItem(container, position);
			TabInfo info = mTabs.get(position);
			info.fragment = (Fragment) sObject;
			return sObject;
		}

		public void setCurrentPage(int index) {
			// Selecting the page that is already current is skipped, and the switch is made
			// without the pager's smooth scroll.
			if (lastCurrTab != index) {
				mViewPager.setCurrentItem(index, false);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int offset) {
			// The more-menu icon in the custom action bar view is shown only on tab 0.
			View ivMoreMenu = UiUtilities.getViewOrNull(getSupportActionBar().getCustomView(), R.id.iv_menu_more);

			if (ivMoreMenu != null) {
				ivMoreMenu.setVisibility(offset == 0 ? View.VISIBLE : View.GONE);
			}

			if (offset == 0) {
				// Position 0 must stay NornevikList because of this cast, so the addTab order in
				// onCreate is fixed.
				NornevikList sNornevikList = (NornevikList) this.getCurrentItem();
				sNornevikList.refreshList();
			}

			// Any action mode started through setActionMode is ended when the user leaves tab 0.
			if (offset != 0) {
				if (getActionMode() != null) {
					getActionMode().finish();
				}
			}

			Animation animation = null;

			// The indicator slides from the x position of lastCurrTab to that of the new page,
			// each position being the page index times offset. With offset 180, going from tab 3
			// to tab 1 animates from 540 to 180.
			switch (offset) {
			case 0:
				if (lastCurrTab == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (lastCurrTab == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				} else if (lastCurrTab == 3) {
					animation = new TranslateAnimation(three, 0, 0, 0);
				}
				break;
			case 1:
				if (lastCurrTab == 0) {
					animation = new TranslateAnimation(0, one, 0, 0);
				} else if (lastCurrTab == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				} else if (lastCurrTab == 3) {
					animation = new TranslateAnimation(three, one, 0, 0);
				}
				break;
			case 2:
				if (lastCurrTab == 0) {
					animation = new TranslateAnimation(0, two, 0, 0);
				} else if (lastCurrTab == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				} else if (lastCurrTab == 3) {
					animation = new TranslateAnimation(three, two, 0, 0);
				}
				break;
			case 3:
				if (lastCurrTab == 0) {
					animation = new TranslateAnimation(0, three, 0, 0);
				} else if (lastCurrTab == 1) {
					animation = new TranslateAnimation(one, three, 0, 0);
				} else if (lastCurrTab == 2) {
					animation = new TranslateAnimation(two, three, 0, 0);
				}
				break;
			}

			// Updated before the animation starts, so the next page change begins from this page's
			// position.
			lastCurrTab = offset;
			// Fill-after keeps the indicator at its end position after the 300 ms slide instead of
			// letting it jump back.
			animation.setFillAfter(true);
			animation.setDuration(300);

			// When getScreenOrientation() is true the activity's own indicator image is animated.
			// Otherwise the one supplied by the action bar controller is animated, matching the
			// two offset sources in onCreate.
			if (MainActivity.this.getScreenOrientation()) {
				mIvCurrTabSign.startAnimation(animation);
			} else {
				mActionBarController.getTabSignView().startAnimation(animation);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Nothing.
		}
	}

	private static final String TAG = "MainActivity";

	/**
	 * Handler message that switches tabs, with the page index in arg1.
	 */
	private static final int MSG_SETCURRENT_TAB = 200001;

	/**
	 * Values for the EXTRA_TAB extra. onCreate acts only on TAB_FAVORITES.
	 */
	public static final String TAB_KANBOXLIST = "kanboxlist";
	public static final String TAB_UPLOAD = "kanboxupload";

	public static final String TAB_FAVORITES = "kanboxfavortes";

	private static final String EXTRA_TAB = "extra_tab";

	/**
	 * NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP removes activities
	 * above an existing instance.
	 */
	public static void actionMainActivity(Context context) {

		Intent sIntent = new Intent(context, MainActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(sIntent);

	}

	/**
	 * Same launch as actionMainActivity, plus the tab name that onCreate reads from EXTRA_TAB.
	 */
	public static void actionMainActivityByTab(Context context, String tab) {

		Intent sIntent = new Intent(context, MainActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		sIntent.putExtra(EXTRA_TAB, tab);
		context.startActivity(sIntent);

	}

	/**
	 * Public so that other code can read the requested path after actionNornevikList stores it.
	 */
	public String actionNornevikListPath;

	/**
	 * Stores the path, then switches to tab 0. If tab 0 is already current, setCurrentPage does
	 * nothing, so no page change follows.
	 */
	public void actionNornevikList(String path) {
		actionNornevikListPath = path;
		mTabsAdapter.setCurrentPage(0);
	}

	private LoadTask mLoadTask;
	private LoadFavoritesCount mLoadFavoritesCount;

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	/**
	 * Action tags passed to ConfirmDialog and handed back to the onConfirmDialogOk and
	 * onConfirmDialogCancel callbacks, which use them to tell the dialogs apart.
	 */
	private static final String DIALOG_ACTION_OPEN = "dialog_open";
	private static final String DIALOG_ACTION_WIN_SPACE = "dialog_winspace";
	private static final String DIALOG_ACTION_CONNECTNET = "dialog_connectnet";

	/**
	 * Set from outside through setActionMode and finished by onPageSelected when leaving tab 0.
	 */
	private ActionMode mkanboxListMode;
	private ImageView mIvCurrTabSign;
	private TextView mTextFavoritesCount;
	private MainActivityActionBarController mActionBarController;

	/**
	 * Width in pixels of one tab slot, used both for the indicator width and for its animation
	 * steps.
	 */
	private int offset = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		mActionBarController = new MainActivityActionBarController(this, this);
		mActionBarController.initActionBar();
		// Starts as true so that the first onResume loads the favorites badge.
		favoritesChange = true;
		mFavoritesChangeReceiver = new FavoritesChangeReceiver();
		IntentFilter sFilter = new IntentFilter("com.nornevik.broadcast.favoriteschange");
		// Registered here and unregistered in onDestroy, so it stays active while the activity is
		// stopped.
		registerReceiver(mFavoritesChangeReceiver, sFilter);

		if (getScreenOrientation()) {

			int width = getWindowManager().getDefaultDisplay().getWidth();
			// Four tabs share the display width equally. For example, 720 / 4 gives 180 pixels per
			// slot.
			offset = width / 4;

			mIvCurrTabSign = (ImageView) UiUtilities.getView(this, R.id.iv_tab_selectsign);
			setTabSignLayoutParam(offset);
			UiUtilities.getView(this, R.id.rb_tab_kanboxlist).setOnClickListener(this);
			UiUtilities.getView(this, R.id.rb_tab_upload).setOnClickListener(this);
			UiUtilities.getView(this, R.id.rb_tab_favourite).setOnClickListener(this);
			UiUtilities.getView(this, R.id.rb_tab_sharedgroup).setOnClickListener(this);
			
		} else {
			// In the other layout the slot width comes from the action bar controller, which owns
			// the tab views.
			offset = mActionBarController.offset;
		}

		// The pager must be found after offset is set, because TabsAdapter copies offset in its
		// field initializers.
		mViewPager = (ViewPager) findViewById(R.id.pager);

		mTabsAdapter = new TabsAdapter(this, mViewPager);
		mTabsAdapter.addTab(getString(R.string.tab_kanboxlist), NornevikList.class, null);
		mTabsAdapter.addTab(getString(R.string.tab_upload), UploadMain.class, null);
		mTabsAdapter.addTab(getString(R.string.tab_favourite), FavoritesMain.class, null);
		mTabsAdapter.addTab(getString(R.string.tab_sharedgroup), SharedGroupList.class, null);

		if (getIntent() != null) {
			if (getIntent().hasExtra(EXTRA_TAB)) {
				String sTabString = getIntent().getStringExtra(EXTRA_TAB);
				if (sTabString.equals(TAB_FAVORITES)) {
					// The switch to the favorites tab (index 2) is queued on mMainHandler instead
					// of being applied directly; handleMessage applies it when the message is
					// processed.
					Message sSendCurrentTab = mMainHandler.obtainMessage(MSG_SETCURRENT_TAB);
					sSendCurrentTab.arg1 = 2;
					mMainHandler.sendMessage(sSendCurrentTab);
				}

			}
		}

		// LoadTask is started only when the network check passes, so no login or startup dialog
		// happens offline.
		if (Common.checkNetWorkState()) {
			mLoadTask = new LoadTask();
			mLoadTask.execute();
		}

		NornevikServiceManager.getInstance().getNornevikService();
	}

	/**
	 * Set by onCreate and by the receiver, and cleared by onResume (after it triggers a refresh)
	 * and by onPause.
	 */
	private boolean favoritesChange;

	@Override
	protected void onResume() {

		super.onResume();
		mActionBarController.onResume();
		if (favoritesChange) {
			favoritesChange = false;
			refreshFavoritesCount();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		favoritesChange = false;

	}

	/**
	 * Try to cancel current async task
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (mLoadTask != null) {
			// Stops the startup check when the screen is no longer visible, so its onPostExecute
			// will not try to show a dialog.
			AndroidUtils.cancelTaskInterrupt(mLoadTask);
		}

		// 取消升级弹出框
		NornevikUpgradeController.getInstance(this).onDestory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActionBarController.onDestory();
		unregisterReceiver(mFavoritesChangeReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Messages the base class handles are not looked at here. The return value is false in
		// both cases.
		if (!super.handleMessage(msg)) {
			switch (msg.what) {

			case MSG_SETCURRENT_TAB:

				mTabsAdapter.setCurrentPage(msg.arg1);
				break;
			}
		}
		return false;
	}

	/**
	 * Time of the last back press that only showed the hint toast. 0 means none yet.
	 */
	private long sBackTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 应该由MainActivity将该事件传递给有焦点的fragment
		IKeyPressListener listener = (IKeyPressListener) mTabsAdapter.getCurrentItem();
		if (listener != null && listener.onKeyDown(keyCode, event)) {
			return true;
		}
		
		boolean r = true;
		// 使用回退键
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			long sTime = System.currentTimeMillis();
			// 连续2次按主界面的回退 直接退出
			if (sTime - sBackTime < 3 * 1000) {
				// Background tasks are stopped and the service is unbound only when the user's
				// setting asks to close the service on exit.
				if (AppInitializer.getInstance().getUserInfoPreference().getUserSettingInfo().isCloseService()) {
					ExitAppUtil.getInstance().stopRunningTask();
					NornevikBindService.getInstance().unBindService();
				}
				r = super.onKeyDown(keyCode, event);
			} else {
				sBackTime = sTime;
				Toast.makeText(this, R.string.kb_back_two_hint, Toast.LENGTH_SHORT).show();
			}
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	private void setTabSignLayoutParam(int width) {
		// The indicator is one slot wide and is aligned to the bottom of the tab group.
		RelativeLayout.LayoutParams sLayoutParams = new RelativeLayout.LayoutParams(width,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		sLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.rg_main_tab);
		mIvCurrTabSign.setLayoutParams(sLayoutParams);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rb_tab_kanboxlist:
			// Each tap records a UI action code before switching pages. The shared-group tap
			// records none.
			NornevikUIAction.insertUIaction(1005);
			mTabsAdapter.setCurrentPage(0);
			break;
		case R.id.rb_tab_upload:
			NornevikUIAction.insertUIaction(1057);
			mTabsAdapter.setCurrentPage(1);
			break;
		case R.id.rb_tab_favourite:
			NornevikUIAction.insertUIaction(1044);
			mTabsAdapter.setCurrentPage(2);
			break;
		case R.id.rb_tab_sharedgroup:
			mTabsAdapter.setCurrentPage(3);
			break;
		}
	}

	@Override
	public void onConfirmDialogOk(String dialogAction) {

		if (dialogAction != null && dialogAction.equals(DIALOG_ACTION_WIN_SPACE)) {
			// Only the win-space dialog acts on OK. It opens AutoUploadStatus with argument 2.
			startActivity(AutoUploadStatus.actionAutoBackupStatus(this, 2));
		}

	}

	@Override
	public void onConfirmDialogCancel(String dialogAction) {

		// Cancel on the open and connect-net prompts saves a flag so that prompt is turned off.
		// Cancel on the win-space dialog changes nothing.
		if (dialogAction != null) {

			if (dialogAction.equals(DIALOG_ACTION_OPEN)) {
				mUserInfoPre.getAutoBackupSettingInfo().setCloseSpacePrompt(true);
				mUserInfoPre.save();
			} else if (dialogAction.equals(DIALOG_ACTION_CONNECTNET)) {
				mUserInfoPre.getAutoBackupSettingInfo().setCloseConnectNetPrompt(true);
				mUserInfoPre.save();
			}
		}

	}

	@Override
	public void onTabSelected(View v) {
		Log.debug(TAG, "onTabSelected-->" + v + ".............");
		onClick(v);
	}

	public void setActionMode(ActionMode actionMode) {

		mkanboxListMode = actionMode;
	}

	private ActionMode getActionMode() {

		return mkanboxListMode;
	}

	class LoadFavoritesCount extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Counts favorites rows whose status is below 5. If the count cannot be read, 0 is
			// returned and the badge is hidden.
			int count = 0;
			String sSelection = "status < ? ";
			String[] sSelectionArgs = { String.valueOf(5) };
			Cursor sCursor = getContentResolver().query(NornevikContent.Favorites.CONTENT_URI, null, sSelection,
					sSelectionArgs, null);
			try {
				count = sCursor.getCount();
			} catch (Exception e) {
				Log.error(TAG, "LoadFavoritesCount", e);
			} finally {
				if (sCursor != null) {
					sCursor.close();
				}
			}

			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			int sMaxCount = 999;
			// The badge is capped at 999. For example, a count of 1500 shows 999, and a count of 0
			// hides the badge.
			result = result > sMaxCount ? sMaxCount : result;
			mTextFavoritesCount = (TextView) UiUtilities.getView(MainActivity.this, R.id.text_tab_favourite);
			mTextFavoritesCount.setText(result + "");
			if (result == 0) {
				mTextFavoritesCount.setVisibility(View.GONE);
			} else {
				mTextFavoritesCount.setVisibility(View.VISIBLE);
			}
		}

	}

	class LoadTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * At most one of these is chosen per run. doInBackground checks them in this order: forced
		 * upgrade first, then the auto-upload prompt, then the win-space notice.
		 */
		private static final int TYPE_UPGRADE_OBLIGED = 1;
		private static final int TYPE_AUTOUPLOAD_PROMPT = 2;
		private static final int TYPE_WIN_SPACE = 3;

		private int sTaskType;
		private int sMaitainStatus;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean r = true;
			// 检测服务器上客户端版本
			int soldUpgradeType = mUserInfoPre.getUserInfo().getUpgradeType();
			try {
				NornevikClientHttpApi.getInstance().login(mUserInfoPre.getUserInfo().getUsername(),
						mUserInfoPre.getUserInfo().getUserPassword(),
						Common.getSoftwareVersionName(Nornevik.getInstance().getApplicationContext()));

			} catch (Exception e) {
				Log.error(TAG, "LoadTask doInBackground", e);
			}

			int sUpgradeType = mUserInfoPre.getUserInfo().getUpgradeType();
			// When the type moves away from 2 and the service exists, the service's startup task
			// is restarted.
			if (soldUpgradeType == 2
					&& sUpgradeType != 2
					&& NornevikServiceManager.getInstance().getNornevikService() != null) {
				((NornevikService)NornevikServiceManager.getInstance().getNornevikService()).startupTask();
			}

			// Type 2 forces an upgrade. sTaskType makes onPostExecute show dialog 30001, which
			// onCreateDialog hands to NornevikUpgradeController.
			if (sUpgradeType == 2) {
				// 强制升级
				new NornevikService.Logout(null).upgrade(false);
				sTaskType = TYPE_UPGRADE_OBLIGED;
				r = false;
			} else {
				// 升级提示
				if (sUpgradeType == 1) {

					MessageController.NornevikUpgrade supgrade = new MessageController.NornevikUpgrade();
					supgrade.mTitle = getString(R.string.kb_upgrade_title);
					supgrade.mTwoTitle = getString(R.string.kb_upgrade_twotitle);
					MessageController.getInstance().insertUpgradeMessage(supgrade);

				}

				// 好友共享

				try {
					SharedInfo sSharedInfo = NornevikClientHttpApi.getInstance()
							.getSharedInfoList(mUserInfoPre.getUserInfo().getUid(),
									mUserInfoPre.getUserInfo().getSid(), "2");
					MessageController.getInstance().insertFileShareMessage(sSharedInfo);
				} catch (Exception e) {
					Log.error(TAG, "getSharedInfoList", e);
				}

				// Any nonzero status selects the auto-upload prompt, and the win-space check is
				// skipped in that case.
				int maitainStatus = AutoUploadUtil.getInstance().checkNeedPrompt();
				if (maitainStatus != 0) {
					sMaitainStatus = maitainStatus;
					sTaskType = TYPE_AUTOUPLOAD_PROMPT;
					r = false;
				} else {
					// 提示扩容
					if (AutoUploadUtil.getInstance().winNewSpacePrompt()) {
						// 需要提示成功扩容空间
						sTaskType = TYPE_WIN_SPACE;
						r = false;
					}
				}

			}

			// false means a dialog will be shown. onPostExecute shows it according to sTaskType.
			return r;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (!result) {
				switch (sTaskType) {
				case TYPE_UPGRADE_OBLIGED:
					showUpgradeObligedDialog();
					break;
				case TYPE_AUTOUPLOAD_PROMPT:
					showAutoUploadPromptDialog(sMaitainStatus);
					break;
				case TYPE_WIN_SPACE:
					showWinNewSpaceDialog();
					break;
				}
			}
		}

		private void showUpgradeObligedDialog() {
			MainActivity.this.showDialog(NornevikUpgradeController.DIALOG_HAVE_NEW_VERSION);
		}

		private void showAutoUploadPromptDialog(int maitainStatus) {

			// Statuses 1 and 2 share the connect-net prompt, 3 shows the open prompt and 4 shows
			// the open dialog. Any other nonzero status shows nothing.
			switch (maitainStatus) {
			case 1:
			case 2:
				showConnectNetPromptDialog();
				break;
			case 3:
				showOpenPromptDialog();
				break;
				
			case 4:
				showOpenDialog();
				break;
			}

		}

		// 自动备份奖励空间提示
		private void showWinNewSpaceDialog() {

			// The reward prompt flag is cleared and saved before the dialog is built, so the
			// notice appears only once.
			mUserInfoPre.getAutoBackupSettingInfo().setPromptRewardSpace(false);
			mUserInfoPre.save();

			// The stored reward is multiplied by 1048576, and the remaining amount is the fixed
			// total 5368709120 minus that. A stored value of 1024 gives 1073741824 awarded and
			// 4294967296 remaining. When the two are equal, the last-reward text is used with a
			// single argument.
			long rewardSpace = mUserInfoPre.getAutoBackupSettingInfo().getRewardSpace() * 1048576L;
			long canRewardSpace = 5368709120L - rewardSpace;

			String message = null;

			if (rewardSpace == 5368709120L) {
				String strFormat = getString(R.string.autobackup_prompt_reawrd_space_last);
				message = String.format(strFormat, Common.formatRewardSize(rewardSpace));
			} else {
				String strFormat = getString(R.string.autobackup_prompt_reawrd_space);
				message = String.format(strFormat, Common.formatRewardSize(rewardSpace),
						Common.formatRewardSize(canRewardSpace));
			}

			ConfirmDialog sDialog = ConfirmDialog.newInstanceByConfirm(message, R.string.title_nornevik_prompt,
					R.string.push_message_content, R.string.btn_know, DIALOG_ACTION_WIN_SPACE);

			sDialog.show(getSupportFragmentManager(), "winspacedialog");

		}

		private void showOpenDialog() {
			AutouploadDialogFragment sDialogFragment = AutouploadDialogFragment.newInstance(null);
			sDialogFragment.show(getSupportFragmentManager(), "openprompt");
			// Each time this dialog is shown, the saved open-prompt counter is increased.
			mUserInfoPre.getAutoBackupSettingInfo().increasePromptOpenTime();
			mUserInfoPre.save();
		}
		
		private void showConnectNetPromptDialog() {
			ConfirmDialog sDialog = ConfirmDialog.newInstanceByConfirm(R.string.autobackup_prompt_start_backup_net,
					R.string.title_nornevik_prompt, R.string.btn_know, R.string.btn_no_prompt, DIALOG_ACTION_CONNECTNET);
			sDialog.show(getSupportFragmentManager(), "connectnetdialog");
		}

		private void showOpenPromptDialog() {

			ConfirmDialog sDialog = ConfirmDialog.newInstanceByConfirm(R.string.autobackup_prompt_open_backup,
					R.string.title_nornevik_prompt, R.string.btn_know, R.string.btn_no_prompt, DIALOG_ACTION_OPEN);
			sDialog.show(getSupportFragmentManager(), "opendialog");
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int id, int which) {

		switch (id) {
		case DialogId.DIALOG_EXIT_APP:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Only the positive button of the exit dialog starts a logout. The listener then
				// shows progress and finishes the screens.
				new NornevikService.Logout(new NornevikLogoutListener()).start();
			}
			break;
		}

		// The base class still receives every dialog click, including the exit one.
		super.onClick(dialog, id, which);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

		// All four upgrade dialog ids are built by NornevikUpgradeController. Any other id returns
		// null.
		case NornevikUpgradeController.DIALOG_HAVE_NEW_VERSION:
		case NornevikUpgradeController.DIALOG_UPGRADE:
		case NornevikUpgradeController.DIALOG_DOWNLOAD_PACKAGE_OK:
		case NornevikUpgradeController.DIALOG_UPGRADE_FAIL:
			dialog = NornevikUpgradeController.getInstance(this).onCreateDialog(id);
			break;
		}

		return dialog;
	}

	class NornevikLogoutListener extends LogoutListener {

		@Override
		public void logoutStart() {
			showProgressDialog(R.string.progressdialog_exit);

		}

		@Override
		public void logoutDone() {

			dismissProgressDialog();
			finishLogout();
		}

	}

	private void finishLogout() {

		// Opens the login screen before ActivityMonitor finishes the tracked activities, then
		// posts a logout toast through the application handler.
		Login.actionLogin(this);
		ActivityMonitor.getInstance().finishActivity();
		Nornevik.getInstance().getNornevikHandler().sendToastMsg(R.string.logout_ok);
	}

	@Override
	public void onDownlaodDialogCancel() {
		OpenFileUtil.getInstance().cancelDownload(false, true);
	}

	private FavoritesChangeReceiver mFavoritesChangeReceiver;

	class FavoritesChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter registers only this action.
			if (intent.getAction().equals("com.nornevik.broadcast.favoriteschange")) {
				favoritesChange = true;
				refreshFavoritesCount();
			}
		}

	}

	private void refreshFavoritesCount() {

		// A new count task starts only when none is running, so two queries never run at once. A
		// change that arrives during a run does not start a second one.
		if (mLoadFavoritesCount == null || mLoadFavoritesCount.getStatus() != AsyncTask.Status.RUNNING) {
			mLoadFavoritesCount = new LoadFavoritesCount();
			mLoadFavoritesCount.execute();
		}

	}
}
