/*
 * MainActivity builds this controller with a callback. initActionBar inflates the portrait or
 * landscape custom view into the action bar and wires the menu button. In landscape it also wires
 * the four tab buttons, whose clicks go to CallBack.onTabSelected. The account label is filled
 * from the stored user info at init and again in each onResume. The main menu is a PopupMenu built
 * anew on every tap. Its item clicks record a UI action for some items and start the matching
 * screen, and onDestory dismisses the latest popup.
 */
package com.nornevik.wp.activity;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import bnu.box.R;

import com.actionbarsherlock.app.ActionBar;
import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.activity.preference.AboutPreference;
import com.nornevik.wp.activity.preference.InvitePreference;
import com.nornevik.wp.activity.preference.SettingPreference;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.statistices.NornevikUIAction;
import com.nornevik.wp.view.dialog.DialogId;

/**
 * MainActivity's action bar: the account name, the list's iv_menu_more (NornevikList handles it),
 * and the main menu (iv_menu_setting) that opens settings, account, friends, invitations,
 * messages, about and sign-out. In landscape the tab row moves into the bar.
 */
public class MainActivityActionBarController implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Receives the landscape tab view that was clicked. Only those tabs and the menu button are
     * wired to this controller.
     */
    public interface CallBack {
        public void onTabSelected(View v);
    }

    /** Width of one landscape tab; the same 72dp is set in kb_actionbar_main_land. */
    private static final int TAB_WIDTH_DP = 72;
    /**
     * The landscape tab buttons wired to onClick. None of them exists in portrait.
     */
    private static final int[] TAB_IDS = { R.id.rb_tab_kanboxlist, R.id.rb_tab_upload, R.id.rb_tab_favourite,
            R.id.rb_tab_sharedgroup };

    /**
     * Ids of the popup items that onMenuItemClick switches on. The order values in showMenu list
     * them in this same sequence.
     */
    private static final int MENU_SETTING = 1;
    private static final int MENU_ACCOUNT = 2;
    private static final int MENU_FRIENDS = 3;
    private static final int MENU_INVITE = 4;
    private static final int MENU_MESSAGEBOX = 5;
    private static final int MENU_ABOUT = 6;
    private static final int MENU_LOGOUT = 7;

    private MainActivity mActivity;
    private CallBack mCallBack;
    private View mCustomView;
    private View mTabSign;
    private PopupMenu mPopupMenu;

    /** Tab width in pixels, in landscape only. */
    public int offset;

    public MainActivityActionBarController(MainActivity activity, CallBack callBack) {
        mActivity = activity;
        mCallBack = callBack;
    }

    public void initActionBar() {
        // true selects the portrait layout; false selects the landscape one together with the tab
        // wiring below.
        boolean sPortrait = mActivity.getScreenOrientation();
        mCustomView = LayoutInflater.from(mActivity).inflate(
                sPortrait ? R.layout.kb_actionbar_main : R.layout.kb_actionbar_main_land, null);
        ActionBar sActionBar = mActivity.getSupportActionBar();
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display options, so the bar shows just
        // the custom view.
        sActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        sActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        UiUtilities.getView(mCustomView, R.id.iv_menu_setting).setOnClickListener(this);
        if (!sPortrait) {
            // Converts dp to pixels, rounding to the nearest pixel: at density 1.5, 72 × 1.5 + 0.5
            // = 108.5, which gives 108; at density 1.33, 95.76 + 0.5 gives 96.
            offset = (int) (TAB_WIDTH_DP * mActivity.getResources().getDisplayMetrics().density + 0.5f);
            for (int id : TAB_IDS) {
                UiUtilities.getView(mCustomView, id).setOnClickListener(this);
            }
            mTabSign = UiUtilities.getView(mCustomView, R.id.iv_actionbar_tabsign);
            // The tab sign is made exactly one tab wide.
            mTabSign.getLayoutParams().width = offset;
            // The screen's own tab row is not wired in landscape.
            UiUtilities.setVisibilitySafe(mActivity, R.id.rg_main_tab, View.GONE);
            UiUtilities.setVisibilitySafe(mActivity, R.id.iv_tab_selectsign, View.GONE);
        }
        refreshAccount();
    }

    /** The sign under the landscape tabs. */
    public View getTabSignView() {
        return mTabSign;
    }

    public void onResume() {
        // The nickname may have been changed in UserInfoDetail.
        refreshAccount();
    }

    public void onDestory() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    private void refreshAccount() {
        UserInfo sInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        // Falls back from nickname to login name to app name: an empty nickname with login "x"
        // shows "x", and if both are empty the app name is shown.
        String sName = TextUtils.isEmpty(sInfo.mNickName) ? sInfo.getloginName() : sInfo.mNickName;
        UiUtilities.setText(mCustomView, R.id.tv_actionbar_account,
                TextUtils.isEmpty(sName) ? mActivity.getString(R.string.app_name) : sName);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_menu_setting) {
            showMenu(v);
        } else {
            // Any other view wired to this listener is a landscape tab.
            mCallBack.onTabSelected(v);
        }
    }

    private void showMenu(View anchor) {
        // A new popup is built on each tap; mPopupMenu keeps only the latest one, for onDestory.
        mPopupMenu = new PopupMenu(mActivity, anchor);
        Menu sMenu = mPopupMenu.getMenu();
        sMenu.add(Menu.NONE, MENU_SETTING, 0, R.string.menu_setting);
        sMenu.add(Menu.NONE, MENU_ACCOUNT, 1, R.string.menu_account);
        sMenu.add(Menu.NONE, MENU_FRIENDS, 2, R.string.title_kanboxfriendslist);
        sMenu.add(Menu.NONE, MENU_INVITE, 3, R.string.menu_invite);
        sMenu.add(Menu.NONE, MENU_MESSAGEBOX, 4, R.string.menu_messagebox);
        sMenu.add(Menu.NONE, MENU_ABOUT, 5, R.string.setting_about_info);
        sMenu.add(Menu.NONE, MENU_LOGOUT, 6, R.string.menu_logout);
        mPopupMenu.setOnMenuItemClickListener(this);
        mPopupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SETTING:
            NornevikUIAction.insertUIaction(1046);
            SettingPreference.actionSettingPreference(mActivity);
            break;
        case MENU_ACCOUNT:
            NornevikUIAction.insertUIaction(1055);
            UserInfoDetail.actionUserInfoDetail(mActivity);
            break;
        case MENU_FRIENDS:
            NornevikFriendsList.actionNornevikFriendsList(mActivity);
            break;
        case MENU_INVITE:
            mActivity.startActivity(InvitePreference.actionInvitePreference(mActivity));
            break;
        case MENU_MESSAGEBOX:
            NornevikUIAction.insertUIaction(1052);
            mActivity.startActivity(MessageBox.actionMessageBox(mActivity));
            break;
        case MENU_ABOUT:
            mActivity.startActivity(AboutPreference.actionAboutPreference(mActivity));
            break;
        case MENU_LOGOUT:
            NornevikUIAction.insertUIaction(1056);
            // MainActivity signs out on the OK of dialog 10010.
            mActivity.createDialog(DialogId.DIALOG_EXIT_APP);
            break;
        default:
            // Returning false for an unknown id reports the click as not handled.
            return false;
        }
        return true;
    }
}
