/*
 * Entry screen for users who are not logged in. If the stored user info says logged in, it
 * forwards to MainActivity (through the lock screen when it is locked) and finishes. Otherwise it
 * shows a rotating guide slideshow in an ImageSwitcher, with login and register buttons, and may
 * ask the launcher to add a home-screen shortcut. The slideshow is driven by MyHandler: onResume
 * clears any pending HANDLER_SHOW_NEXT message and schedules one, and each handled message
 * advances the image and schedules the next. onStop cancels the pending message, so rotation runs
 * only while the screen is visible.
 */
package com.nornevik.wp.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import bnu.box.R;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.LockScreen;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.util.Common;

public class Welcome extends ActivityFragmentUnloginBase implements
        View.OnClickListener, ViewSwitcher.ViewFactory {

    /**
     * The only message code MyHandler reacts to; removeMessages uses it to cancel a pending
     * rotation step.
     */
    private static final int HANDLER_SHOW_NEXT = 1;

    private MyHandler mHandler;

    private ImageSwitcher mkb_image_sw;

    /**
     * Drawable ids in display order, filled in onCreate; position indexes into this array and
     * wraps back to 0.
     */
    private int[] guide_resource;

    private int position = 0;

    /**
     * While true, both handleMessage and showNext do nothing, which ends the rotation chain.
     */
    private boolean destoryGuide = false;
    
    private Animation mFadeInAnimation;

    private Animation mFadeOutAnimation;

    // Cycles through the guide images every five seconds.
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_SHOW_NEXT:
                if (!destoryGuide) {
                    // With three images, position 2 becomes 3, which is >= 3, so it resets to 0
                    // and the first guide image shows again.
                    position++;
                    if (position >= guide_resource.length) {
                        position = 0;
                    }
                    mkb_image_sw.setImageResource(guide_resource[position]);
                    // Rescheduling from inside the handler keeps the loop going; each handled
                    // message queues exactly one successor.
                    showNext();
                }
                break;
            default:
                break;
            }
        }

        public void showNext() {
            if (!destoryGuide) {
                sendEmptyMessageDelayed(HANDLER_SHOW_NEXT, 5000L);
            }
        }
    }

    // Go to Welcome.
    public static void actionWelcome(Context context, boolean isBack) {
        Intent sIntent = new Intent(context, Welcome.class);
        // CLEAR_TOP removes activities above an existing Welcome in the task, and NEW_TASK lets a
        // non-activity context start it.
        sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        sIntent.putExtra("isBack", isBack);
        context.startActivity(sIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserInfo sInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
        if (sInfo.isLogin()) {
            Nornevik.FristRun = true;
            if (LockScreen.getInstance().isLocked()) {
                Intent sIntent = new Intent(this, MainActivity.class);
                sIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                // When the screen is locked, the MainActivity intent and its flags are passed to
                // the lock screen activity instead of being started here.
                LockScreenActivity.actionStartNornevikLockScreen(this, sIntent,
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                MainActivity.actionMainActivity(this);
            }
            finish();
        }

        lockScreenRotation(1);
        getSupportActionBar().hide();
        setContentView(R.layout.kb_welcome);
        mHandler = new MyHandler();
        guide_resource = new int[] { R.drawable.kb_guide_1,
                R.drawable.kb_guide_2, R.drawable.kb_guide_3 };
        mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mkb_image_sw = (ImageSwitcher) UiUtilities.getView(this, R.id.kb_image_sw);
        mkb_image_sw.setOnClickListener(this);
        // setFactory must come before setImageResource, because the switcher builds its two
        // ImageView children through makeView and needs them to hold the image.
        mkb_image_sw.setFactory(this);
        mkb_image_sw.setImageResource(guide_resource[0]);
        // The animations are attached after the first image is set, so only later image changes
        // fade in and out.
        mkb_image_sw.setInAnimation(mFadeInAnimation);
        mkb_image_sw.setOutAnimation(mFadeOutAnimation);
        UiUtilities.getView(this, R.id.guide_btn_login).setOnClickListener(this);
        UiUtilities.getView(this, R.id.guide_btn_register).setOnClickListener(this);
        addShortcut();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first prevents a second message chain when onResume runs again, which would
        // double the rotation rate.
        mHandler.removeMessages(HANDLER_SHOW_NEXT);
        mHandler.showNext();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here stops the chain while hidden; the next onResume starts a fresh one.
        mHandler.removeMessages(HANDLER_SHOW_NEXT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.guide_btn_login:
            Login.actionLogin(this);
            // Finishing after starting the next screen drops Welcome from the back stack.
            finish();
            break;
        case R.id.guide_btn_register:
            Register.actionRegister(this);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back kills the whole app process rather than just closing this screen; other keys
            // fall through to default handling.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void addShortcut(){      
        String cannelNo=Common.getChannelNo(this);
        // These two channel numbers skip the shortcut logic entirely, without touching the stored
        // flag.
        if (cannelNo.equals("20130") || cannelNo.equals("20173")){
            return;
        }
           boolean isAddedShortCut = AppInitializer.getInstance().getNornevikPreference()
                    .IsAddedShortCut();
            // The stored flag makes later launches skip the shortcut work once it has been set.
            if (!isAddedShortCut) {
                String sDeviceMode = AppInitializer.getInstance().getConfiguration()
                        .getDeviceInfo().getDeviceModel();
                // For this device model it returns without setting the flag, so the check repeats
                // on every launch.
                if(sDeviceMode!=null&&sDeviceMode.equals("GT-I5700"))
                    return;
                // If the launcher already has an entry titled with the app name, only the flag is
                // recorded and no broadcast is sent.
                if (shortCutIsExist()) {
                    AppInitializer.getInstance().getNornevikPreference().setIsAddedShortCut(true);
                    AppInitializer.getInstance().getNornevikPreference().save();                  
                } else {            
                    Intent shortcut = new Intent(
                            "com.android.launcher.action.INSTALL_SHORTCUT");
                    String title=getString(R.string.app_name);
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                     // An "duplicate" extra of false asks the launcher not to add a second copy of
                     // the same shortcut.
                     shortcut.putExtra("duplicate", false);

                    // Launcher intent opened by the shortcut
                    Intent intent2 = new Intent();
                    intent2.setAction(Intent.ACTION_MAIN);
                    intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The shortcut starts the com.nornevik.wp.Main component with MAIN and
                    // LAUNCHER, the same way the home launcher starts the app.
                    intent2.setComponent(new ComponentName(getPackageName(),
                            "com.nornevik.wp.Main"));
                    
                    //增加Intent对象
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
                    
                    //设置图标资源，从kanbox应用程序中获得
                    Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                            .fromContext(this, R.drawable.icon);
                    
                    //添加图标属性
                    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            iconResource);

                    sendBroadcast(shortcut);
                    // The flag is saved right after the broadcast, so the install request is not
                    // sent again on later launches.
                    AppInitializer.getInstance().getNornevikPreference().setIsAddedShortCut(true);
                    AppInitializer.getInstance().getNornevikPreference().save();                  

                }
           }
    }
    
    private boolean shortCutIsExist() {
        String AUTHORITY = "com.android.launcher.settings";
        String AUTHORITY2 = "com.android.launcher2.settings";
        String TABLE_FAVORITES = "favorites";
        // The favorites table of the stock launcher's settings provider, where home-screen
        // shortcuts are stored with their titles.
        final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
                + TABLE_FAVORITES + "?notify=true");
        final Uri CONTENT_URI2 = Uri.parse("content://" + AUTHORITY2 + "/"
                + TABLE_FAVORITES + "?notify=true");
        Cursor mCursor = getContentResolver().query(CONTENT_URI, null, "title=?",
                new String[] { getString(R.string.app_name) }, null);
        if (mCursor == null) {
            // A null cursor means the first provider could not be queried, so the launcher2
            // authority is tried as a fallback.
            mCursor = getContentResolver().query(CONTENT_URI2, null, "title=?",
                    new String[] { getString(R.string.app_name) }, null);
        }
        boolean result = false;
        // Any row whose title matches the app name counts as an existing shortcut. The cursor is
        // closed on both paths, and if neither provider answers, the result is false.
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.close();
            result = true;
        } else {
            if(mCursor != null)
                mCursor.close();
            result = false;
        }
        return result;
    }

    @Override
    public View makeView() {
        // ImageSwitcher calls this for each of its child views. FIT_XY stretches each guide image
        // to fill the full-size view, without keeping its aspect ratio, over a black background.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setLayoutParams(new ImageSwitcher.LayoutParams(
                ImageSwitcher.LayoutParams.MATCH_PARENT, ImageSwitcher.LayoutParams.MATCH_PARENT));
        return i;
    }
}
