/*
 * Opens an authorization page in a WebView for one of three sign-in providers, chosen by the
 * integer type extra, and waits for the page to navigate to REDIRECT_URL. That navigation is
 * intercepted, and the token, account name and provider-specific fields are read from it. They are
 * saved into the share settings of mUserInfoPre, and then the screen closes. A redirect without
 * access_token shows a failure toast and closes with nothing saved.
 */
package com.nornevik.wp.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bnu.box.R;

import com.nornevik.wp.activity.ActivityFragmentLoginBase;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

/**
 * Stand-in of the third-party sign-in page flow (OAuth 2 implicit grant): shows the provider's
 * authorize page in a WebView and, when it redirects to REDIRECT_URL, stores the token and account
 * it carries in the weibo share info. Types: 1 QQ, 2 Sina, 3 Renren.
 */
public class WeiboWeb extends ActivityFragmentLoginBase {
    private static final String REDIRECT_URL = "http://www.cloud-drive.example/oauth/callback";

    private int mType;

    public static void actionWeiboWeb(Context context, int type) {
        Intent sIntent = new Intent(context, WeiboWeb.class);
        sIntent.putExtra("type", type);
        context.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_weibo_web);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share_account_link_info);
        // A missing extra selects type 2, and any value other than 1 or 3 takes the default
        // branches of both switches.
        mType = getIntent().getIntExtra("type", 2);
        WebView sWebView = (WebView) UiUtilities.getView(this, R.id.wv_weibo);
        sWebView.getSettings().setJavaScriptEnabled(true);
        sWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is by prefix, so the redirect still counts when a query or fragment
                // follows it; returning true stops the WebView from loading it, while every other
                // URL loads normally.
                if (url.startsWith(REDIRECT_URL)) {
                    onAuthorized(url);
                    return true;
                }
                return false;
            }
        });
        sWebView.loadUrl(getAuthorizeUrl());
    }

    private String getAuthorizeUrl() {
        // The redirect is percent-encoded so it can sit inside the authorize URL's query as one
        // parameter value.
        String sRedirect = Uri.encode(REDIRECT_URL);
        switch (mType) {
        case 1:
            return "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=YOUR_QQ_APP_KEY&response_type=token&redirect_uri="
                    + sRedirect;
        case 3:
            return "https://graph.renren.com/oauth/authorize?client_id=YOUR_RENREN_APP_KEY&response_type=token&display=touch&redirect_uri="
                    + sRedirect;
        default:
            return "https://api.weibo.com/oauth2/authorize?client_id=YOUR_SINA_APP_KEY&response_type=token&display=mobile&redirect_uri="
                    + sRedirect;
        }
    }

    /** The redirect carries its values in the fragment (implicit grant) or the query. */
    private void onAuthorized(String url) {
        // Every '#' becomes '?' or '&' so fragment values read as query parameters:
        // REDIRECT_URL#access_token=t&expires_in=60 becomes
        // REDIRECT_URL?access_token=t&expires_in=60, and when a query is already present the
        // fragment is joined with '&'.
        Uri sUri = Uri.parse(url.replace('#', url.indexOf('?') < 0 ? '?' : '&'));
        String sToken = sUri.getQueryParameter("access_token");
        if (TextUtils.isEmpty(sToken)) {
            showToast(R.string.weibo_link_fail);
            finish();
            return;
        }
        String sName = sUri.getQueryParameter("name");
        // The account name falls back from name to nick to uid, and stays null if uid is also
        // absent.
        if (TextUtils.isEmpty(sName)) {
            sName = TextUtils.isEmpty(sUri.getQueryParameter("nick")) ? sUri.getQueryParameter("uid")
                    : sUri.getQueryParameter("nick");
        }
        String sExpires = sUri.getQueryParameter("expires_in");
        switch (mType) {
        case 1:
            mUserInfoPre.getWeiboShareInfo().setQqAccessToken(sToken);
            mUserInfoPre.getWeiboShareInfo().setQqOpenId(sUri.getQueryParameter("openid"));
            mUserInfoPre.getWeiboShareInfo().setQqAccount(sName);
            mUserInfoPre.getWeiboShareInfo().setQqShare(true);
            break;
        case 3:
            mUserInfoPre.getWeiboShareInfo().setRenAccessToken(sToken);
            mUserInfoPre.getWeiboShareInfo().setRenRefreshToken(sUri.getQueryParameter("refresh_token"));
            // The lifetime is stored together with the current time as its creation time; an
            // absent expires_in stores 0.
            mUserInfoPre.getWeiboShareInfo().setRenExpiresIn(TextUtils.isEmpty(sExpires) ? 0 : Integer.parseInt(sExpires));
            mUserInfoPre.getWeiboShareInfo().setRenCreateTime(System.currentTimeMillis());
            mUserInfoPre.getWeiboShareInfo().setRenAccount(sName);
            mUserInfoPre.getWeiboShareInfo().setRenShare(true);
            break;
        default:
            mUserInfoPre.getWeiboShareInfo().setSinaAccessToken(sToken);
            mUserInfoPre.getWeiboShareInfo().setSinaAccount(sName);
            mUserInfoPre.getWeiboShareInfo().setSinaShare(true);
            break;
        }
        // One save after the switch persists whichever provider's fields were set.
        mUserInfoPre.save();
        finish();
    }
}
