/*
 * Refreshes the stored Renren OAuth login. refresh() posts the saved refresh token to the Renren
 * token endpoint and parses the JSON reply. It then writes the new access token, refresh token,
 * lifetime and current time back into the shared user preference and saves it. A failure while
 * posting or parsing is printed, and no stored value has been touched at that point.
 */
package com.nornevik.wp.share.weibo;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.sharepreference.UserInfoPreference;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RenRenRefreshAccessToken {

	/**
	 * Raw body of the last reply, kept only so refresh can parse it.
	 */
	private String strResponse;
	private UserInfoPreference mUserInfoPre;

	public RenRenRefreshAccessToken() {
		// The preference is fetched once here, and refresh both reads the old refresh token from
		// it and writes the new values into it.
		mUserInfoPre = AppInitializer.getInstance().getUserInfoPreference();
	}
	
	/**
	 * Blocks the calling thread until the reply has been read and parsed.
	 */
	public void refresh(){
		final String url = "https://graph.renren.com/oauth/token";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("refresh_token", mUserInfoPre.getWeiboShareInfo()
				.getRenRefreshToken()));
		params.add(new BasicNameValuePair("client_id", "YOUR_RENREN_APP_KEY"));
		params.add(new BasicNameValuePair("client_secret", "YOUR_RENREN_SECRET_KEY"));
		
		try {
			NornevikClientHttpApi sNornevikClientHttpApi = NornevikClientHttpApi.getInstance();
			HttpResponse sHttpResponse = sNornevikClientHttpApi.httpPost(url, params);
			
			strResponse = EntityUtils.toString(sHttpResponse.getEntity());

			JSONObject json = new JSONObject(strResponse);
			// All three keys must be present: a missing one makes getString or getInt throw, which
			// jumps to the catch before any setter runs.
			String access_token = json.getString("access_token");
			String refreshtoken = json.getString("refresh_token");
			int expires_in = json.getInt("expires_in");
			mUserInfoPre.getWeiboShareInfo().setRenAccessToken(access_token);
			mUserInfoPre.getWeiboShareInfo().setRenRefreshToken(refreshtoken);
			mUserInfoPre.getWeiboShareInfo().setRenExpiresIn(expires_in);
			// Creation time is in milliseconds, and WeiboShareUtil adds 1000 * expires_in to it to
			// tell when the access token lapses.
			mUserInfoPre.getWeiboShareInfo().setRenCreateTime(System.currentTimeMillis());
			mUserInfoPre.save();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
