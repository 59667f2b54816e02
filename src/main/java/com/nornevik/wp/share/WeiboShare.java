/*
 * Lets the user pick which of three linked networks receive an image and a caption, then starts
 * the upload through WeiboShareUtil. Started with a gcid and file path, init asks FileIconHelper
 * for a preview, and onIconLoadFinish keeps the thumbnail that actionShare checks before sharing.
 * On each resume the stored tokens decide which networks are selected; tapping an unlinked network
 * opens WeiboWeb, a linked one toggles and writes the choice to the share info that onStop saves.
 * Results arrive per network through WeiboShareCallBack, and an expired token clears that
 * network's stored info.
 */
package com.nornevik.wp.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import bnu.box.R;

import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.wp.activity.ActivityFragmentLoginBase;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.share.weibo.WeiboShareUtil;
import com.nornevik.wp.util.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboShare extends ActivityFragmentLoginBase implements View.OnClickListener, FileIconHelper.IconLoadFinish {
    private static final String TAG = "WeiboShare";
    private boolean isSharedByQQ = true;// 默认是选择了；
    private boolean isSharedBySina = true;// 默认是选择了；
    private boolean isSharedByRen = true;

    private ImageView imageShare;
    private EditText textContent;

    private String fileGcid;
    private String filePath;

    public static final String SHARE_WORDS1 = "通过 @示例应用 分享了一张照片";
    /**
     * Cached from the stored share info in onResume; null means the network is not linked, and a
     * tap on it opens the login screen instead of toggling.
     */
    private String qqTokenKey;
    private String sinaTokenKey;
    private String renAccessToken;
    private MyHandler mHandler;
    private FileIconHelper mFileIconHelper;
    /**
     * Stays null until onIconLoadFinish runs, and actionShare refuses to share while it is null.
     */
    private Bitmap mBitmap;

    /**
     * Does nothing when either value is null or empty, so the activity is only started through
     * here with both extras set.
     */
    public static void actionWeiboShare(Context cxt, String gcid, String filepath) {
        if (gcid == null || gcid.length() == 0 || filepath == null || filepath.length() == 0)
            return;
        Intent intent = new Intent(cxt, WeiboShare.class);
        intent.putExtra("gcid", gcid);
        intent.putExtra("filepath", filepath);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_weibo_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mHandler = new MyHandler();
        init();
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        outState.putBoolean("sinaOpen", isSharedBySina);
        outState.putBoolean("qqOpen", isSharedByQQ);
        outState.putBoolean("renOpen", isSharedByRen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        // These values are overwritten in onResume, which follows a restore and derives each flag
        // from whether its token exists.
        isSharedBySina = savedInstanceState.getBoolean("sinaOpen");
        isSharedByQQ = savedInstanceState.getBoolean("qqOpen");
        isSharedByRen = savedInstanceState.getBoolean("renOpen");
        super.onRestoreInstanceState(savedInstanceState);
    };

    private void init() {
        fileGcid = getIntent().getStringExtra("gcid");
        filePath = getIntent().getStringExtra("filepath");
        imageShare = (ImageView) findViewById(R.id.share_img);
        textContent = (EditText) findViewById(R.id.share_content);
        UiUtilities.getView(this, R.id.ll_renren).setOnClickListener(this);
        UiUtilities.getView(this, R.id.ll_sina).setOnClickListener(this);
        UiUtilities.getView(this, R.id.ll_qq).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_share).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_cancel).setOnClickListener(this);
        mFileIconHelper = FileIconHelper.getInstance();
        LoadIconFileInfo sLoadIconFileInfo = new LoadIconFileInfo();
        sLoadIconFileInfo.filePath = filePath;
        sLoadIconFileInfo.gcid = fileGcid;
        // The preview type loads the size 2 thumbnail that onIconLoadFinish reads back.
        sLoadIconFileInfo.type = LoadIconFileInfo.TYPE_PREVIEWIMAGE;
        // The callback this load reports to is registered with setIconLoadCallback in onResume.
        mFileIconHelper.setIcon(sLoadIconFileInfo, imageShare, null);
    }

    @Override
    public void onIconLoadFinish(ImageView view, long dbId) {
        // Reads the thumbnail stored for the gcid rather than the image shown in the view; this
        // bitmap is what actionShare measures.
        mBitmap = NornevikContent.Thumbnail.loadThumbnail(this, fileGcid, 2);
        UiUtilities.setVisibilitySafe(this, R.id.kb_progress, View.GONE);
    }

    /**
     * No bitmap is kept on failure, so a later share attempt only shows the image-missing toast.
     */
    @Override
    public void onIconLoadFailure(ImageView view, long dbId) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        mFileIconHelper.setIconLoadCallback(this);
        qqTokenKey = mUserInfoPre.getWeiboShareInfo().getQqAccessToken();
        sinaTokenKey = mUserInfoPre.getWeiboShareInfo().getSinaAccessToken();
        renAccessToken = mUserInfoPre.getWeiboShareInfo().getRenAccessToken();

        // A network is selected exactly when its token exists, replacing any toggle made before
        // the screen was left. Returning from the login screen resumes here, so a newly stored
        // token selects that network.
        isSharedByQQ = qqTokenKey != null;
        mUserInfoPre.getWeiboShareInfo().setQqShare(isSharedByQQ);

        isSharedBySina = sinaTokenKey != null;
        mUserInfoPre.getWeiboShareInfo().setSinaShare(isSharedBySina);

        isSharedByRen = renAccessToken != null;
        mUserInfoPre.getWeiboShareInfo().setRenShare(isSharedByRen);

        refreshView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mUserInfoPre != null) {
            // Persists the selections written by onResume and the toggle methods.
            mUserInfoPre.save();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.ll_renren:
                actionRenrenClick();
                break;
            case R.id.ll_sina:
                actionSinaClick();
                break;
            case R.id.ll_qq:
                actionQQClick();
                break;
            case R.id.btn_share:
                actionShare();
                break;
            default:
                break;
        }
    }

    // 位图内存大小超过 5M 时不分享
    void actionShare() {
        if (mBitmap == null) {
            showToast(R.string.share_image_not_exist);
        } else {
            // Measures the in-memory bitmap, not the file. A 1200x1200 bitmap at 4 bytes per pixel
            // has 4800 row bytes, giving 5,760,000, above 5,242,880, so it is refused; 1024x1024
            // gives 4,194,304 and passes.
            int size = mBitmap.getRowBytes() * mBitmap.getHeight();
            if (size > 5 * 1024 * 1024) {
                showToast(R.string.share_file_larger);
            } else if (Common.checkNetWorkStateWithToast(this)) {
                // Blank or whitespace-only text falls back to SHARE_WORDS1.
                String shareContent = textContent.getText().toString().trim();
                if (shareContent == null || shareContent.equals("")) {
                    shareContent = WeiboShare.SHARE_WORDS1;
                }
                // No network list is passed here; the selections were written into the stored
                // share info by onResume and the toggle methods.
                WeiboShareUtil sWeiboShareUtil = new WeiboShareUtil();
                sWeiboShareUtil.addListener(new WeiboShareCallBack());
                sWeiboShareUtil.shareToWeibo(shareContent, fileGcid, filePath);
            }
        }
    }

    void actionRenrenClick() {
        if (renAccessToken == null) {
            // The id 3 passed to WeiboWeb is the same code shareProgress uses for this network's
            // results.
            WeiboWeb.actionWeiboWeb(this, 3);
        } else {
            // The new flag goes both to this field and to the stored share info, so onStop saves
            // it.
            isSharedByRen = !isSharedByRen;
            mUserInfoPre.getWeiboShareInfo().setRenShare(isSharedByRen);
            refreshView();
        }
    }

    void actionSinaClick() {
        if (sinaTokenKey == null) {
            WeiboWeb.actionWeiboWeb(this, 2);
        } else {
            isSharedBySina = !isSharedBySina;
            mUserInfoPre.getWeiboShareInfo().setSinaShare(isSharedBySina);
            refreshView();
        }
    }

    void actionQQClick() {
        if (qqTokenKey == null) {
            WeiboWeb.actionWeiboWeb(this, 1);
        } else {
            isSharedByQQ = !isSharedByQQ;
            mUserInfoPre.getWeiboShareInfo().setQqShare(isSharedByQQ);
            refreshView();
        }
    }

    private void handleQQErrCode(String response) {
        try {
            // getString throws when either "ret" or "msg" is missing, so such a body is only
            // logged and no toast appears.
            JSONObject obj = new JSONObject(response);
            String err = obj.getString("ret");
            String msg = obj.getString("msg");
            int code;
            if (err != null) {
                code = Integer.parseInt(err);
                // Code 3 clears the stored login, 2 and 5 show the rate-limit text, and 1, 4 and
                // any other code show the server's msg.
                switch (code) {
                    case 0:
                        this.showToast(R.string.share_qq_upload_success);
                        break;
                    case 1:
                    case 4:
                        // 显示返回的错误信息
                        this.showToast(msg);
                        break;
                    case 2:
                    case 5:
                        // 提交过快
                        this.showToast(R.string.share_rate_limit);
                        break;
                    case 3:
                        this.qqTokenInvalid();
                        break;
                    default:
                        this.showToast(msg);
                        break;
                }
            }
        } catch (JSONException e) {
            Log.error(TAG, "handleQQErrCode", e);
        }
    }

    private void handlerRenrenErr(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            // A missing code reads as 0, and any code of zero or below counts as success. For
            // example 2001 clears the stored token, 10512 shows the server's error_msg, and 300
            // shows the generic failure text.
            int error_code = obj.optInt("error_code", 0);
            String msg = obj.optString("error_msg", getString(R.string.share_ren_upload_fail));
            if (error_code > 0) {
                if (error_code >= 2000 && error_code <= 2002)
                    this.renrenTokenInvalid();
                else if (error_code >= 10500 && error_code < 10600)
                    this.showToast(msg);
                else
                    this.showToast(R.string.share_ren_upload_fail);
            } else {
                this.showToast(R.string.share_ren_upload_success);
            }
        } catch (JSONException e) {
            // A body that is not JSON lands here and is reported as a failure.
            this.showToast(R.string.share_ren_upload_fail);
            Log.error(TAG, "handlerRenErr", e);
        }
    }

    private void handleSinaErrCode(String response) {

        int temp = -1;
        // A body without error_code counts as success. If parsing fails, the result counts as a
        // failure.
        int sina_code = 0;
        try {
            JSONObject json = new JSONObject(response);
            sina_code = json.optInt("error_code", 0);
        } catch (Exception e) {
            sina_code = -1;
            Log.error(TAG, "handleSinaErrCode", e);
        }
        // Codes are grouped by their hundreds: 21327 / 100 gives 213, the token-invalid group, and
        // any code from 0 to 99 gives 0, success. A code of -1 in the body is handled like a parse
        // failure.
        if (sina_code != -1)
            temp = sina_code / 100;
        switch (temp) {
            case 0:
                // 分享成功
                this.showToast(R.string.share_sina_upload_success);
                break;
            case 213:
                this.sinaTokenInvalid();
                break;
            default:
                this.showToast(R.string.share_sina_upload_fail);
        }
    }

    /**
     * Clearing the token makes the next tap on this network open the login screen instead of
     * toggling. The refresh is posted to mHandler, created in onCreate, so refreshView runs on the
     * main thread's looper.
     */
    private void qqTokenInvalid() {
        showToast(R.string.share_oauth_older);
        mUserInfoPre.getWeiboShareInfo().clearQQInfo();
        mUserInfoPre.save();
        qqTokenKey = null;
        isSharedByQQ = false;
        mHandler.sendEmptyMessage(MyHandler.HANDLE_REFRESH_VIEW);
    }

    /**
     * Same steps as qqTokenInvalid, for the network handled by actionSinaClick.
     */
    private void sinaTokenInvalid() {
        showToast(R.string.share_oauth_older);
        mUserInfoPre.getWeiboShareInfo().clearSinaInfo();
        mUserInfoPre.save();
        sinaTokenKey = null;
        isSharedBySina = false;
        mHandler.sendEmptyMessage(MyHandler.HANDLE_REFRESH_VIEW);
    }

    /**
     * Same steps as qqTokenInvalid, for the network handled by actionRenrenClick, with its own
     * toast text.
     */
    private void renrenTokenInvalid() {
        showToast(R.string.share_ren_AccessToken_invalid);
        mUserInfoPre.getWeiboShareInfo().clearRenrenInfo();
        mUserInfoPre.save();
        renAccessToken = null;
        isSharedByRen = false;
        mHandler.sendEmptyMessage(MyHandler.HANDLE_REFRESH_VIEW);
    }

    class MyHandler extends Handler {

        /**
         * Any other message code is ignored by handleMessage.
         */
        public static final int HANDLE_REFRESH_VIEW = 0X20;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_REFRESH_VIEW:
                    refreshView();
                    break;
            }
        }
    }

    private void refreshView() {
        // The share button is enabled only while at least one network is selected.
        if (isSharedByQQ || isSharedBySina || isSharedByRen) {
            UiUtilities.setEnable(this, R.id.btn_share, true);
        } else {
            UiUtilities.setEnable(this, R.id.btn_share, false);
        }
        // The checkboxes only mirror the flags; taps are handled by the rows whose click listeners
        // init registers.
        CheckBox renCheck = (CheckBox) UiUtilities.getViewOrNull(this, R.id.cb_renren);
        CheckBox sinaCheck = (CheckBox) UiUtilities.getViewOrNull(this, R.id.cb_sina);
        CheckBox qqCheck = (CheckBox) UiUtilities.getViewOrNull(this, R.id.cb_qq);
        renCheck.setChecked(isSharedByRen);
        sinaCheck.setChecked(isSharedBySina);
        qqCheck.setChecked(isSharedByQQ);
    }

    class WeiboShareCallBack implements WeiboShareUtil.IWeiboShareCallBack {

        @Override
        public void shareStart() {
            // The dialog stays open until shareEnd dismisses it.
            showProgressDialog(R.string.share_progress_content);
        }

        @Override
        public void shareProgress(int errType, int errCode, String response) {
            Log.debug(TAG, "WeiboShareCallBack--> type : " + errType + ", response : " + response);
            // 1: QQ, 2: Sina, 3: Renren
            switch (errType) {
                case 1:
                    handleQQErrCode(response);
                    break;
                case 2:
                    handleSinaErrCode(response);
                    break;
                case 3:
                    handlerRenrenErr(response);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void shareEnd(boolean uploadSuccess) {
            // The dialog closes whatever the value of uploadSuccess; per-network messages come
            // from shareProgress.
            dismissProgressDialog();
        }

    }
}
