/*
 * Posts one text and one image to each microblog service enabled in the shared preference.
 * shareToWeibo stores the inputs in fields and starts a WeiboShareTask. The task resolves a local
 * thumbnail path and calls the QQ, Sina and Renren methods in turn, each of which builds a
 * multipart form through getHttpPostEntity and sends it with sendPostData. Every reply goes to the
 * IWeiboShareCallBack set by addListener, which must be registered before sharing because the task
 * calls it without a null check. Renren also has its token checked for expiry, possibly refreshed,
 * and a signature computed over the request parameters.
 */
package com.nornevik.wp.share.weibo;

import android.content.Context;
import android.os.AsyncTask;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.Common;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WeiboShareUtil {

	private static final String TAG = "WeiboShareUtil";
	
	/**
	 * Inputs of the current share are set by shareToWeibo and read by the task and the per-service
	 * methods, rather than being passed as arguments.
	 */
	private String mShareContent;
	private String mImageGcid;
	private String mImagePath;
	private IWeiboShareCallBack mCallBack;
	private WeiboShareTask mShareTask;
	private Context mContext;
	private static final String RENREN_SHARE_URL = "http://api.renren.com/restserver.do";
	private UserInfoPreference mUserInfoPref;
	
	
	public WeiboShareUtil(){
		mContext = Nornevik.getInstance().getApplicationContext();
		mUserInfoPref = AppInitializer.getInstance().getUserInfoPreference();
	}

	public void addListener(IWeiboShareCallBack callBack) {
		mCallBack = callBack;
	}
	

	public void shareToWeibo(String content, String imageGcid, String imagePath) {
		mShareContent = content;
		mImageGcid = imageGcid;
		mImagePath = imagePath;
		// An AsyncTask can execute only once, so each share gets a new instance, and a
		// still-running earlier task is cancelled with interruption first.
		if (mShareTask != null
				&& mShareTask.getStatus() == AsyncTask.Status.RUNNING) {
			mShareTask.cancel(true);
			mShareTask = null;
		}

		mShareTask = new WeiboShareTask();
		mShareTask.execute();
	}

	private String shareToQQ(String imageLocalPath) {
		String response = null;
		try {
			String requestUrl = "https://open.t.qq.com/api/t/add_pic";

			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("oauth_consumer_key","YOUR_QQ_APP_KEY"));
			params.add(new BasicNameValuePair("access_token", mUserInfoPref.getWeiboShareInfo().getQqAccessToken()));
			params.add(new BasicNameValuePair("openid", mUserInfoPref.getWeiboShareInfo().getQqOpenId()));
			params.add(new BasicNameValuePair("clientip", Common.getLocalIpAddress()));
			params.add(new BasicNameValuePair("oauth_version", "2.a"));
			params.add(new BasicNameValuePair("scope", "all"));
			params.add(new BasicNameValuePair("content", mShareContent));
			// This pair carries a file path rather than a form value, and getHttpPostEntity turns
			// it into a file part named pic.
			BasicNameValuePair sImageParam = new BasicNameValuePair("pic",imageLocalPath);
			
			MultipartEntity sMultipartEntity = getHttpPostEntity(params,sImageParam);
			response = sendPostData(requestUrl, sMultipartEntity);
		} catch (Exception e) {
			Log.error(TAG, "shareToQQ", e);
		}
		return response;
	}

	private String shareToSina(String imageLocalPath) {

		String response = null;
		try {
			String requestUrl = "https://upload.api.weibo.com/2/statuses/upload.json";
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("access_token",mUserInfoPref.getWeiboShareInfo().getSinaAccessToken()));
			params.add(new BasicNameValuePair("status", mShareContent));
			BasicNameValuePair sImageParam = new BasicNameValuePair("pic",imageLocalPath);
			MultipartEntity sMultipartEntity = getHttpPostEntity(params,sImageParam);
			response = sendPostData(requestUrl, sMultipartEntity);
		} catch (Exception e) {
			Log.error(TAG, "shareToSina", e);
		}
		return response;
	}

	private String sharedToRenren(String imageLocalPath) {
		String response = null;

		try {
			long expriresIn = mUserInfoPref.getWeiboShareInfo().getRenExpiresIn();
			long createTime = mUserInfoPref.getWeiboShareInfo().getRenCreateTime();

			// expires_in is multiplied by 1000 to match the millisecond createTime. For example,
			// expires_in 3600 with createTime T counts as expired once the clock passes T +
			// 3,600,000.
			if (1000*expriresIn + createTime < System.currentTimeMillis()) {
				// past the refresh window: drop the stored Renren login
				if (889032704L + createTime < System.currentTimeMillis()) {
					// Returning null skips the upload, so the task reports an empty response for
					// step 3.
					mUserInfoPref.getWeiboShareInfo().clearRenrenInfo();
					mUserInfoPref.save();
					return null;
				} else {
					RenRenRefreshAccessToken refreshAccessToken = new RenRenRefreshAccessToken();
					refreshAccessToken.refresh();
				}
			}
			RenRenRefreshAccessToken refreshAccessToken = new RenRenRefreshAccessToken();
			refreshAccessToken.refresh();

			// The signature is computed after the token refresh so that it covers the access token
			// actually sent below.
			String sig = getSig(mShareContent);
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("sig", sig));
			params.add(new BasicNameValuePair("method", "photos.upload"));
			params.add(new BasicNameValuePair("v", "1.0"));
			params.add(new BasicNameValuePair("access_token",mUserInfoPref.getWeiboShareInfo().getRenAccessToken()));
			params.add(new BasicNameValuePair("format", "json"));
			params.add(new BasicNameValuePair("aid", "0"));
			params.add(new BasicNameValuePair("caption", mShareContent));

			// The file name given to Renren comes from mImagePath, while the uploaded bytes come
			// from the thumbnail at imageLocalPath.
			String imageName = Common.getFileName(mImagePath);
			// The embedded quotes close the part name early, so the part's disposition header
			// reads name="upload" followed by a filename parameter holding imageName.
			BasicNameValuePair sImageParam = new BasicNameValuePair("upload\"; filename=\"" + imageName,imageLocalPath);

			MultipartEntity sMultipartEntity = getHttpPostEntity(params,sImageParam);
			response = sendPostData(RENREN_SHARE_URL, sMultipartEntity);
		} catch (Exception e) {
			Log.error(TAG, "ShareImageByRen", e);
		}

		return response;
	}

	/**
	 * Blocks until the whole reply body is read as a string. IO errors propagate to the share
	 * methods, which log them and return null.
	 */
	private String sendPostData(String url, MultipartEntity entity)
			throws IOException {
		HttpPost sHttpPost = new HttpPost(url);
		sHttpPost.setEntity(entity);
		NornevikClientHttpApi sNornevikClientHttpApi = NornevikClientHttpApi
				.getInstance();
		HttpResponse sHttpResponse = sNornevikClientHttpApi.httpPost(sHttpPost);
		return EntityUtils.toString(sHttpResponse.getEntity());
	}

	/**
	 * The signed string must cover exactly the parameters sent to photos.upload apart from sig, as
	 * key=value pairs with no separators. Any parameter added or changed in sharedToRenren needs
	 * the same change here, or the signature will not match.
	 */
	private String getSig(String caption) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {
		// MD5 over the sorted request parameters followed by the app secret
		byte[] buffer = ("access_token=" + mUserInfoPref.getWeiboShareInfo().getRenAccessToken() +
				"aid=0" + 
				"caption=" + caption + 
				"format=json" + 
				"method=photos.upload" + 
				"v=1.0" + 
				"YOUR_RENREN_SECRET_KEY")
				.getBytes("UTF-8");
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(buffer);
		byte[]  messageDigest = digest.digest();
		// The digest bytes are turned into the text sent as the sig parameter.
		return Common.byteArrayToHexString(messageDigest);
	}

	/**
	 * Each text pair becomes a UTF-8 string part in list order. The image pair's value is opened
	 * as a file and added last as a part always labelled image/jpeg, whatever the file holds.
	 */
	private MultipartEntity getHttpPostEntity(
			ArrayList<BasicNameValuePair> params, BasicNameValuePair imageParam)
			throws UnsupportedEncodingException {
		MultipartEntity sMultipartEntity = new MultipartEntity();
		for (BasicNameValuePair basicNameValuePair : params) {
			StringBody stringBody = new StringBody(basicNameValuePair.getValue(),Charset.forName("UTF-8"));
			FormBodyPart sFormBodyPart = new FormBodyPart(basicNameValuePair.getName(), stringBody);
			sMultipartEntity.addPart(sFormBodyPart);
		}
		String imageLocalPath = imageParam.getValue();
		File targetFile = new File(imageLocalPath);
		FileBody fileBody = new FileBody(targetFile, "image/jpeg");
		FormBodyPart sFormBodyPart = new FormBodyPart(imageParam.getName(),fileBody);
		sMultipartEntity.addPart(sFormBodyPart);
		return sMultipartEntity;
	}
	
	/**
	 * Runs the enabled shares one after another in the background. The params are ignored, and the
	 * result is true whatever each share returned.
	 */
	class WeiboShareTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Holds the reply of the most recent share, which onProgressUpdate reads on the main
		 * thread after each publishProgress.
		 */
		private String response;
		@Override
		protected Boolean doInBackground(Integer... params) {
			mCallBack.shareStart();
			// Every service uploads the same thumbnail stored for mImageGcid, not the file at
			// mImagePath.
			String imageLocalPath = NornevikContent.Thumbnail.loadThumbnailPath(mContext,mImageGcid,2);
			if (mUserInfoPref.getWeiboShareInfo().isQqShare()) {
				response = shareToQQ(imageLocalPath);
				// Step numbers 1, 2 and 3 mark QQ, Sina and Renren, so a listener can tell which
				// service a response belongs to.
				publishProgress(1);
			}
			if (mUserInfoPref.getWeiboShareInfo().isSinaShare()) {
				response = shareToSina(imageLocalPath);
				publishProgress(2);
			}
			if (mUserInfoPref.getWeiboShareInfo().isRenShare()) {
				response = sharedToRenren(imageLocalPath);
				publishProgress(3);
			}
			return true;
		}
		
		/**
		 * allStep is always passed as 0.
		 */
		@Override  
		protected void onProgressUpdate(Integer... values){  
			// A share that failed has no response; an empty one is reported as its failure.
			mCallBack.shareProgress(values[0], 0, response == null ? "" : response);
		}
		
		@Override  
		protected void onPostExecute(Boolean result){
			mCallBack.shareEnd(result);
		} 
	}
		
	/**
	 * shareStart is called once at the start of a run, and shareProgress once per enabled service
	 * with its step number and raw reply. shareEnd receives the task result when the task finishes
	 * without being cancelled.
	 */
	public interface IWeiboShareCallBack {
		
		public void shareStart();

		public void shareProgress(int step, int allStep, String json);

		public void shareEnd(boolean isSuccess);

	}

}
