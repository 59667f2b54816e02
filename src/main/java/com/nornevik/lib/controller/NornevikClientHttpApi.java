/*
 * Client for a JSON-over-HTTP cloud storage protocol: each public method builds a request, sends
 * it through one shared NornevikHttp wrapper and turns the reply into an error number, a flag or a
 * parsed entity. Most calls wrap their fields in an ACTION/PARA envelope from getJsonDataString
 * and post it to DATA_PORT, then read the reply's ERRNO through getJsonError. Share-group, friend
 * and file-list calls go through commitNetworkRequest instead, which adds a C2S_RC header built
 * from the stored user info and posts to DATA_MOBILE_PORT. Web share-link calls build a GET query
 * in commitWebGetRequest, and statistics calls post their own object shapes to STAT_PORT. Many
 * methods pass positive error numbers to StatisticesLog.insertErrorNo, and several write results
 * back into the shared UserInfoPreference, the content provider or files under the backup and
 * cache directories.
 */
package com.nornevik.lib.controller;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.R;
import com.nornevik.lib.backup.contact.IDownloadContactListener;
import com.nornevik.lib.backup.contact.IUploadContactListener;
import com.nornevik.lib.download.DownloadListener;
import com.nornevik.lib.download.HttpDownloader;
import com.nornevik.lib.entity.AutoBackupSettingInfo;
import com.nornevik.lib.entity.FriendGroupInfo;
import com.nornevik.lib.entity.FriendInfo;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.GroupMembersUserInfo;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.entity.RecommandVersion;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.ShareGroupInfo;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.entity.UpgradeInfo;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.entity.contact.Contact;
import com.nornevik.lib.entity.contact.ContactGroup;
import com.nornevik.lib.exception.NornevikCredentialsException;
import com.nornevik.lib.exception.NornevikException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.http.NornevikHttp;
import com.nornevik.lib.http.NornevikHttpWithBasicAuth;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.parsers.BaseNornevikParser;
import com.nornevik.lib.parsers.FriendGroupInfoParser;
import com.nornevik.lib.parsers.FriendInfoParser;
import com.nornevik.lib.parsers.GroupMembersUserInfoParser;
import com.nornevik.lib.parsers.GroupParser;
import com.nornevik.lib.parsers.Parser;
import com.nornevik.lib.parsers.SearchFileParser;
import com.nornevik.lib.parsers.ShareGroupInfoParser;
import com.nornevik.lib.parsers.SharedInfoParser;
import com.nornevik.lib.parsers.UpgradeInfoParser;
import com.nornevik.lib.parsers.UserInfoParser;
import com.nornevik.lib.parsers.UserSpaceInfoParser;
import com.nornevik.lib.parsers.contact.ContactGroupParser;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.AutoUploadMapping;
import com.nornevik.lib.provider.NornevikContent.AutoUploadTask;
import com.nornevik.lib.provider.NornevikContent.StatisticesLog;
import com.nornevik.lib.provider.NornevikContent.Thumbnail;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.upload.HttpUpload;
import com.nornevik.lib.upload.UploadListener;
import com.nornevik.lib.util.Base64;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached mostly through getInstance, but the constructor is public, so other instances can exist;
 * each instance creates its own HTTP client and wrapper when it is built.
 */
public class NornevikClientHttpApi {
    private static final String TAG = "NornevikClientHttpApi";
    /**
     * String.format in downloadThumbnail fills %s with the size type, and the gcid is appended
     * straight after the trailing "gcid=", so the gcid must be the last value added before the
     * other query parameters.
     */
    public static final String URL_GET_THUMBNAIL = "/thumbnail?kt=kanbox2&type=%s&gcid=";

    public static final String DATA_PORT = "http://handset1.cloud-drive.example/handset1";
    public static final String DATA_PORT_REG = "http://reg.cloud-drive.example/handset1";
    public static final String URL_WEB_SHAREDGROUP_PORT = "http://cloud-drive.example/interface/share/sharegroup.php?";
    public static final String UPDATE_URL = "http://download.cloud-drive.example/android/";
    public static final String PROTOCL_WEB_VERSION = "1";
    public static final String PROTOCOLVERSION = "1";
    public static final String UPDATE_FILE = "update.jso";
    public static final String URL_RECOMMEND_MAPPING = "http://mc.cloud-drive.example/";
    public static final String URL_RECOMMEND_VERSION = URL_RECOMMEND_MAPPING + "version.jso";
    public static final String URL_USERATTRIBUTE = "http://ug.cloud-drive.example/";
    public static final String STAT_PORT = "http://stat.cloud-drive.example/android_new";
    public static final String SEARCH_PORT = "http://ms.cloud-drive.example/handset_search.php";
    public static final String URL_USER_PROTOCAL = "http://www.cloud-drive.example/related/agreement";
    public static final String URL_FIND_PWD="http://www.cloud-drive.example/register/reg/findpwd";
    public static final String SHARE_RUL = "http://share.cloud-drive.example/share/";
    public final static String DATA_MOBILE_PORT = "http://con.cloud-drive.example/mobile";

    // protocol json key
    public static final String JC_ACTION = "ACTION";
    /**
     * JC_ACTION and JC_PARA are the two keys of the request envelope built by getJsonDataString;
     * getJsonError reads the reply's error field by its literal name rather than through JC_ERRNO.
     */
    public static final String JC_PARA = "PARA";
    public static final String JC_DATA = "DATA";
    public static final String JC_ERRNO = "ERRNO";
    public static final String JC_SECONDKILL = "secondKill";
    public static final String JCP_USER = "user";
    public static final String JCP_PASSWORD = "pwd";
    public static final String JCP_VERSION = "ver";
    public static final String JCP_CHANNEL = "qudao";
    public static final String JCP_CHANNEL_NO = "v";
    public static final String JCP_IMEI = "p";
    public static final String JCP_ID = "ID";
    public static final String JCP_PHONECODE = "phoneCode";
    public static final String JCP_CMD = "CMD";
    public static final String JCP_SID = "sid";
    public static final String JCP_UID = "uid";
    public static final String JCP_ACOUNT_INFO = "acInfo";
    public static final String JCP_TOTAL = "total";
    public static final String JCP_USED = "used";
    public static final String JCP_PATH = "path";
    public static final String JCP_FILE_LIST = "fList";
    public static final String JCP_IF_DIR = "ifDir";
    public static final String JCP_FILE_NAME = "fileName";
    public static final String JCP_MODIFY_TIME = "modiTime";
    public static final String JCP_NODE_ID = "nodeID";
    public static final String JCP_PARENT_ID = "parentNodeID";
    public static final String JCP_ATTRIBUTE = "ATTRIBUTE";
    public static final String JCP_OFFSET = "offset";

    public static final String JCP_LEN_NUM = "lenNum";
    public static final String JCP_KEYWORDS = "keyWords";
    public static final String JCP_START_NUM = "startNum";
    public static final String JCP_TOTAL_NUM = "totalNum";
    public static final String JCP_BASE_PATH = "basePath";
    public static final String JCP_MATCH_MODE = "matchMode";
    public static final String JCP_SEARCH_SCOPE = "searchScope";
    public static final String JCP_ITEM_NUMBER = "itemNums";

    public static final String JCP_DIR_NAME = "dirName";
    public static final String JCP_TO_DIR_PATH = "dstPath";
    public static final String JCP_SRC_LIST = "srcList";
    public static final String JCP_NEW_NAME = "newName";
    public static final String JCP_AUTHCODE = "authcode";
    public static final String JCP_ACTIVE = "active";
    /**
     * Key for the value that both register overloads compute locally with Common.getCheckCode from
     * the IMEI and the channel number.
     */
    public static final String JCP_CHECK_CODE = "s";
    public static final String JCP_PHONE = "phone";
    public static final String JCP_STATUS="status";

    public static final String JCP_OLDURL = "oldUrl";
    public static final String JCP_OLDRATE = "oldRate";
    public static final String JCP_NEWURL = "newUrl";
    public static final String JCP_NEWRATE = "newRate";
    public static final String JCP_OPEN = "open";
    public static final String JCP_OSVERSION = "os";
    public static final String JCP_MSGID = "msgId";
    public static final String JCP_INVITE_STATE = "state";
    public static final String JCP_GCID = "gcid";

    // contact protocol json key
    public static final String JCP_S2C_RC = "S2C_RC";
    /**
     * Key under which addCommonJsonAction places the common client header for every request sent
     * through commitNetworkRequest.
     */
    public static final String JCP_C2S_RC = "C2S_RC";
    public static final String JCP_RET = "Ret";
    public static final String JCP_MESSAGE = "msg";
    public static final String JCP_CONTACT_TOTAL = "total";
    public static final String JCP_CONTACT_INFOS = "coNInfos";
    public static final String JCP_CONTACT_COUNT = "num";
    public static final String JCP_CONTACT_VERSION = "conVer";
    public static final String JCP_CONTACT_UPDATE_LIST = "upInfos";
    public static final String JCP_CONTACT_COMMIT_LIST = "comInfos";
    public static final String JCP_CONTACT_COMMIT_BACKINFO = "comRetList";
    public static final String JCP_CONTACT_COVER = "bCov";

    public static final String JCA_LOGIN = "login_s2";
    public static final String JCA_LOGOUT = "logout";
    public static final String JCA_REGISTER = "register";
    public static final String JCA_PHONEREG = "phoneReg";
    public static final String JCA_GET_USERINFO = "getUserInfo";
    public static final String JCA_GET_PHOTOINFO = "getPhotoInfo";
    public static final String JCA_SET_PHOTOPATH = "setPhotoPath";
    public static final String JCA_GET_VERSION = "getVer";
    public static final String JCA_GET_UPSRVLIST = "getUpSrvList";
    public static final String JCA_GET_ACCEPTSHAREGROUP = "acceptShareGroup";
    public static final String JCA_GET_CREATESHAREGROUP = "createShareGroup";
    public static final String JCA_GET_FILE_LIST = "getInfo";
    public static final String JCA_GET_ACOUNT_INFO = "getAcInfo";
    public static final String JCA_GET_AUTH = "getauth";
    public static final String JCA_ADD_FILE = "addFile";
    public static final String JCA_DELETE = "delete";
    public static final String JCA_COPY = "copy";
    public static final String JCA_MOVE = "move";
    public static final String JCA_RENAME = "rename";
    public static final String JCA_MAKE_DIR = "addDir";
    public static final String JCA_SEARCH = "search";
    public static final String JCA_CHUNK_QUREY = "chunkQuery";
    public static final String JCA_DOWNLOAD = "download";
    public static final String JCA_GET_UNCHECKINFOLIST = "getUnCheckInfoList";
    public static final String JCA_GET_SHAREDPATHTYPE = "getPathType";
    public static final String JCA_GET_EXPRESSFILE = "expressFile";
    public static final String JCA_GET_FILEEXPRESSOPT = "FileExpressOpt";
    public static final String JCA_UPLOAD_INVITE_DATA = "uploadInviteData";
    public static final String JCA_INVITE_STATE = "getInviteState";

    // contact action
    public static final String JCA_GET_CONTACT_COUNT = "conPing";
    public static final String JCA_COMMIT_CONTACT = "conCommit";
    public static final String JCA_UPDATE_CONTACT = "conUpdate";

    public static final String JCP_SPATH = "spath";
    public static final String JCP_NSID = "nsid";
    public static final String JCP_SNOTE = "snote";
    public static final String JCP_USERLIST = "userlist";
    public static final String JCP_RECOMMANDVERSION_VERSION="ver";
    public static final String JCP_RECOMMANDVERSION_FILE="file";
    public static final String JCP_RECOMMANDVERSION_MD5="md5";
    public static final String JCP_RECOMMANDINFO_DATA="data";
    public static final String JCP_RECOMMANDINFO_APPLIST="apk_list";
    /**
     * Filled on the first getInstance call and then reused; downloadThumbnail fetches its
     * downloader through this shared instance rather than through the object it runs on.
     */
    private static NornevikClientHttpApi mInstance = null;

    public final static String URL_GET_SHORTURL = "http://short.cloud-drive.example/interface.php?url=http://www.cloud-drive.example/invite/reg/";
    public final static String URL_WEBSMS = "http://www.cloud-drive.example/interface/client/websms.php";
    /**
     * MessageFormat pattern for the query prefix of web share-group requests; commitWebGetRequest
     * fills {0} to {7} with protocol version, uid, sid, local IP, channel, OS version, device
     * model and the value of Common.getIMEI, in that order.
     */
    public final static String URL_WEB_SHAREDGROUP_COMM_P = "PlatformType=3&Ver={0}&uid={1}&sid={2}&ip={3}&ch={4}&SysVer={5}&Vender={6}&did={7}";
    public final static String JCP_CHANNEL_ID = "cid";
    public final static String JCP_REGSIONBUSITYPE = "busiType";

    public final static String STAT_LOGIN = "login";
    public final static String STAT_REGISTER = "register";
    public final static String STAT_ERROR = "error";
    public final static String STAT_OPEN = "open";

    public final static String JCP_PACKAGE_NAME = "fn";
    public final static String JCP_PACKAGE_LEN = "len";
    public final static String JCP_TO_NODE_ID = "toNodeID";
    public final static String JCP_ACTIONTYPE = "actiontype";
    public final static String JCP_SIGN = "sign";
    public final static String JCP_PHACT = "phAct";

    /**
     * Each request from this instance goes through this one client, because mHttpApi wraps it; the
     * downloaders and uploaders created below receive mHttpApi too and so share it.
     */
    private final DefaultHttpClient mHttpClient = NornevikHttpWithBasicAuth.createHttpClient();
    private NornevikHttp mHttpApi = new NornevikHttpWithBasicAuth(mHttpClient);
    /**
     * Modulus applied to the last eight digits of a phone number when the SMS signatures are built
     * in sendInviteSMS, sendRegisterSMS and loadRegisterCheckCode.
     */
    private int mregsionFlag = 4831;
    /**
     * Business type sent as busiType in the phone registration call and as busitype in the
     * registration SMS send and check calls, where it is also part of the signed text.
     */
    private int mregsionbusitype = 4;


    /**
     * Creates the instance on the first call and returns that same object on each later call.
     */
    public static NornevikClientHttpApi getInstance() {
        if (mInstance == null) {
            mInstance = new NornevikClientHttpApi();
        }
        return mInstance;
    }

    public NornevikClientHttpApi() {

    }

    /**
     * Form-style POST: the pairs become the body through createHttpPost and the HttpResponse is
     * returned unread, leaving status checks and entity handling to the caller.
     */
    public HttpResponse httpPost(String url, NameValuePair... nameValuePairs) throws IOException {
        HttpPost sHttpPost = mHttpApi.createHttpPost(url, nameValuePairs);
        HttpResponse sResponse = mHttpApi.executeHttpRequest(sHttpPost);
        return sResponse;
    }

    /**
     * Same as the varargs overload, taking the pairs as a List.
     */
    public HttpResponse httpPost(String url, List<NameValuePair> nameValuePairs) throws IOException {
        HttpPost sHttpPost = mHttpApi.createHttpPost(url, nameValuePairs);
        HttpResponse sResponse = mHttpApi.executeHttpRequest(sHttpPost);
        return sResponse;
    }

    /**
     * Executes a request the caller built, without adding any body or headers here.
     */
    public HttpResponse httpPost(HttpPost httpRequest) throws IOException {
        HttpResponse sResponse = mHttpApi.executeHttpRequest(httpRequest);
        return sResponse;
    }

    /**
     * Fetches the server-side configuration and copies up to three optional DATA entries into the
     * auto-backup settings, then saves the preference once. Keys "1001" and "1002" become booleans
     * that are true only when the value is the string "0", so "0" sets the matching server flag
     * and any other value clears it; "1003" is read as an int. A reply without DATA changes
     * nothing, and a non-zero ERRNO is only recorded in the statistics log.
     */
    public void getUserConfig(String suid, String sid) throws JSONException, NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, suid);
        jsonPara.put(JCP_SID, sid);
        String data = getJsonDataString("getconfig", jsonPara);
        Log.debug(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.debug(TAG, sResult);
        // A null reply skips all parsing, so neither the settings nor the statistics log change.
        if (sResult != null) {
            int errNo = getJsonError(sResult);
            if (errNo == 0) {
                JSONObject jsonResult = new JSONObject(sResult);
                if (jsonResult.has("DATA")) {
                    JSONObject jsonData = jsonResult.getJSONObject("DATA");
                    UserInfoPreference suserinfop = AppInitializer.getInstance()
                            .getUserInfoPreference();
                    // Each key is checked with has first, so a server that sends only some of the
                    // three entries updates only those settings and leaves the rest as stored.
                    if (jsonData.has("1001")) {
                        suserinfop.getAutoBackupSettingInfo()
                                .setServerCloseAutoBackup(jsonData.getString("1001").equals("0"));
                    }

                    if (jsonData.has("1002")) {
                        suserinfop.getAutoBackupSettingInfo().setServerClosePrompt(
                                jsonData.getString("1002").equals("0"));
                    }

                    if (jsonData.has("1003")) {
                        suserinfop.getAutoBackupSettingInfo().setServerElectricLimit(
                                jsonData.getInt("1003"));
                    }
                    // Persists the changes in a single save, only reached when DATA was present.
                    suserinfop.save();
                }

            } else {
                StatisticesLog.insertErrorNo(errNo);
            }
        }

    }


    /**
     * Authenticates and returns the parsed UserInfo, whose errno is 0 on success. On success it
     * also resolves the upload host to an IP and loads the user configuration; both extra steps
     * catch their own exceptions, so a failure there is logged and the login result is still
     * returned. Only the action name is logged because the body holds the password.
     */
    public UserInfo login(String user, String pwd, String versionName) throws JSONException,
            NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_USER, user);
        jsonPara.put(JCP_PASSWORD, pwd);
        jsonPara.put(JCP_VERSION, versionName);
        // The channel number is read from the application context on each call rather than passed
        // in by the caller.
        jsonPara.put(JCP_CHANNEL_NO,
                Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext()));
        String data = getJsonDataString(JCA_LOGIN, jsonPara);
        // the request carries the password, so only the action is logged
        Log.debug(TAG, JCA_LOGIN);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT, data);
        UserInfo sUserInfo = (UserInfo) mHttpApi.doHttpRequest(httpPost, new UserInfoParser());
        try {
            if (sUserInfo.getErrno() == 0) {
                // Rebuilds the upload address with the host replaced by Common.getIPByName's
                // result and the path dropped: a URL with scheme http, some host and port 8080
                // becomes http, the resolved IP and :8080 with an empty path, while a URL with no
                // port keeps getPort() at -1, which java.net.URL leaves out of the text.
                URI sUri = new URI(sUserInfo.getUpUrl());
                String surl = new URL(sUri.getScheme(), Common.getIPByName(sUri.getHost()),
                        sUri.getPort(), "").toString();
                sUserInfo.setUpUrlIp(surl);
            }

        } catch (Exception e) {
            Log.error(TAG, "getuploadurl Ip", e);
        }

        try {
            if (sUserInfo.getErrno() == 0) {
                // Uses the uid and sid from this login reply, so the auto-backup settings reflect
                // this account by the time login returns.
                getUserConfig(sUserInfo.getUid(), sUserInfo.getSid());
            }
        } catch (Exception e) {
            Log.error(TAG, "getuserconfig", e);
        }
        // Error numbers above 0 go to the statistics log; 0 is success and is not recorded.
        if (sUserInfo != null && sUserInfo.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sUserInfo.getErrno());
        }
        return sUserInfo;
    }

    /**
     * Posts the logout action and ignores the reply body, so a failed logout shows up only when
     * the HTTP layer throws.
     */
    public void logout(String sid, String uid) throws JSONException, NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        String data = getJsonDataString(JCA_LOGOUT, jsonPara);
        Log.debug(TAG, data);
        mHttpApi.doHttpPost(DATA_PORT, data);
    }

    /**
     * Registers an account on the registration port and returns ERRNO, 0 on success, or -1 when
     * the HTTP layer returns no body. The s parameter carries Common.getCheckCode(imei,
     * channelNo), computed on the device before sending.
     */
    public int register(String user, String pwd, String imei, String channelNo)
            throws JSONException, NoSuchAlgorithmException,
            NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_USER, user);
        jsonPara.put(JCP_PASSWORD, pwd);
        jsonPara.put(JCP_CHANNEL_NO, channelNo);
        jsonPara.put(JCP_IMEI, imei);
        String checkCode = Common.getCheckCode(imei, channelNo);
        jsonPara.put(JCP_CHECK_CODE, checkCode);
        String data = getJsonDataString(JCA_REGISTER, jsonPara);
        // the request carries the password, so only the action is logged
        Log.debug(TAG, JCA_REGISTER);
        String responseData = mHttpApi.doHttpPost(DATA_PORT_REG, data);
        int errNo;
        // -1 marks a missing reply; it is not above 0, so unlike server error numbers it is not
        // written to the statistics log.
        if (responseData == null) {
            errNo = -1;
        } else {
            errNo = getJsonError(responseData);
        }
        if (errNo > 0) {
            StatisticesLog.insertErrorNo(errNo);
        }
        return errNo;
    }

    /**
     * Phone-number variant: adds the phone code and mregsionbusitype, uses the phoneReg action and
     * posts to DATA_PORT rather than DATA_PORT_REG; the return values follow the other overload.
     */
    public int register(String user, String pwd, String imei, String channelNo, String phoneCode)
            throws JSONException, NoSuchAlgorithmException,
            NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_USER, user);
        jsonPara.put(JCP_PASSWORD, pwd);
        jsonPara.put(JCP_CHANNEL_NO, channelNo);
        jsonPara.put(JCP_IMEI, imei);
        jsonPara.put(JCP_PHONECODE, phoneCode);
        jsonPara.put(JCP_REGSIONBUSITYPE, mregsionbusitype);
        String checkCode = Common.getCheckCode(imei, channelNo);
        jsonPara.put(JCP_CHECK_CODE, checkCode);
        String data = getJsonDataString(JCA_PHONEREG, jsonPara);
        // the request carries the password, so only the action is logged
        Log.debug(TAG, JCA_PHONEREG);
        String responseData = mHttpApi.doHttpPost(DATA_PORT, data);
        int errNo;
        if (responseData == null) {
            errNo = -1;
        } else {
            errNo = getJsonError(responseData);
        }
        if (errNo > 0) {
            StatisticesLog.insertErrorNo(errNo);
        }
        return errNo;
    }

    /**
     * Queries the invite state and returns only ERRNO, with -1 for an empty reply; any DATA in the
     * reply is not read.
     */
    public int isInvited(String uid, String sid) throws JSONException,
            NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        String data = getJsonDataString(JCA_INVITE_STATE, jsonPara);
        Log.debug(TAG, data);
        String responseData = mHttpApi.doHttpPost(DATA_PORT, data);
        int errNo;
        if (responseData == null) {
            errNo = -1;
        } else {
            errNo = getJsonError(responseData);
        }
        if (errNo > 0) {
            StatisticesLog.insertErrorNo(errNo);
        }
        return errNo;
    }

    /**
     * Renames a remote file or directory. Both the full path and the new name are sent as trimmed
     * Base64 of the platform-default bytes, and isDir is sent as a string. Returns ERRNO, or -1
     * when no reply arrives.
     */
    public int rename(String sid, String uid, String fullPath, String newName, int isDir)
            throws JSONException, NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        // trim drops surrounding whitespace, such as a trailing line break, from the Base64 text
        // before it goes into the JSON string; the same encode-then-trim step recurs for paths
        // throughout this class.
        jsonPara.put(JCP_PATH, new String(Base64.encode(fullPath.getBytes(), 0)).trim());
        jsonPara.put(JCP_IF_DIR, String.valueOf(isDir));
        jsonPara.put(JCP_NEW_NAME, new String(Base64.encode(newName.getBytes(), 0)).trim());
        String data = getJsonDataString(JCA_RENAME, jsonPara);
        Log.debug(TAG, data);
        String responseData = mHttpApi.doHttpPost(DATA_PORT, data);
        int errNo;
        if (responseData == null) {
            errNo = -1;
        } else {
            errNo = getJsonError(responseData);
        }
        if (errNo > 0) {
            StatisticesLog.insertErrorNo(errNo);
        }
        return errNo;
    }

    /**
     * Creates a remote directory at the Base64-encoded path and returns ERRNO, -1 for no reply,
     * logging positive numbers like rename.
     */
    public int makeDir(String sid, String uid, String dirPath) throws JSONException,
            NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_PATH, new String(Base64.encode(dirPath.getBytes(), 0)).trim());
        String data = getJsonDataString(JCA_MAKE_DIR, jsonPara);
        Log.debug(TAG, data);
        String responseData = mHttpApi.doHttpPost(DATA_PORT, data);
        int errNo;
        if (responseData == null) {
            errNo = -1;
        } else {
            errNo = getJsonError(responseData);
        }
        if (errNo > 0) {
            StatisticesLog.insertErrorNo(errNo);
        }
        return errNo;
    }

    /**
     * Returns quota details parsed by UserSpaceInfoParser. A positive errno is logged, but the
     * object is returned either way, so callers must check getErrno themselves.
     */
    public UserSpaceInfo getAccountInfo(String uid, String sid) throws JSONException,
            NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        String data = getJsonDataString(JCA_GET_ACOUNT_INFO, jsonPara);
        Log.debug(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT, data);
        UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) mHttpApi.doHttpRequest(httpPost,
                new UserSpaceInfoParser());

        if (sUserSpaceInfo != null && sUserSpaceInfo.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sUserSpaceInfo.getErrno());
        }
        return sUserSpaceInfo;
    }

    /**
     * Returns DATA.authcode when ERRNO is 0 and null for any other error number; a success reply
     * lacking DATA or authcode throws JSONException instead of returning null.
     */
    public String getAuthCode(String uid, String sid) throws JSONException,
            NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        String data = getJsonDataString(JCA_GET_AUTH, jsonPara);
        Log.debug(TAG, data);
        String result = mHttpApi.doHttpPost(DATA_PORT, data);
        int statuCode = getJsonError(result);
        if (statuCode == 0) {
            JSONObject jsonAuthcode = new JSONObject(result);
            jsonAuthcode = jsonAuthcode.getJSONObject("DATA");
            String sAuthCode = jsonAuthcode.getString(JCP_AUTHCODE);
            return sAuthCode;
        }
        return null;
    }

    /**
     * GET of the update descriptor file under UPDATE_URL, parsed by UpgradeInfoParser; no session
     * values are sent.
     */
    public UpgradeInfo getUpgradeInfo() throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException, JSONException {
        HttpGet mHttpGet = mHttpApi.createHttpGet(UPDATE_URL + UPDATE_FILE);
        UpgradeInfo sUpgradeInfo = (UpgradeInfo) mHttpApi.doHttpRequest(mHttpGet, new UpgradeInfoParser());
        if (sUpgradeInfo != null && sUpgradeInfo.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sUpgradeInfo.getErrno());
        }
        return sUpgradeInfo;
    }

    /**
     * Posts a body built by the caller, unchanged, to the share URL and returns the integer Ret
     * field, which this method does not interpret.
     */
    public int sendShareEmail(String data) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException, JSONException {
        String result = mHttpApi.doHttpPost(SHARE_RUL, data);
        JSONObject jsonReturn = new JSONObject(result);
        return jsonReturn.getInt(JCP_RET);
    }

    /**
     * Sends invite SMS messages to the phones in sendPhone, keyed by display name. Returns the
     * status field of the JSON reply, or -1 for an empty map, a reply without status, or any
     * exception during formatting, sending or parsing.
     */
    public int sendInviteSMS(String userName, String userId, HashMap<String, String> sendPhone) {
        if (sendPhone == null || sendPhone.size() == 0) {
            return -1;
        }
        // Business type fixed for invite SMS; it differs from mregsionbusitype and enters both the
        // query and each signature.
        final int sbusitype = 98;
        String surl = URL_WEBSMS
                + "?busitype={0}&act=invite&sign={1}&userid={2}&content={3}";
        StringBuffer sb = new StringBuffer(userName);
        StringBuffer sbSign = new StringBuffer();
        Set<String> sSet = sendPhone.keySet();
        Iterator<String> iname = sSet.iterator();
        String sName;
        while (iname.hasNext()) {
            sName = iname.next();
            String sphone = sendPhone.get(sName);
            // Only numbers passing isGlobalPhoneNumber with exactly 11 characters are used; others
            // are skipped, so if none pass the request still goes out with only the user name as
            // content and an empty sign list.
            if (!PhoneNumberUtils.isGlobalPhoneNumber(sphone)
                    || sphone.length() != 11) {
                continue;
            }
            // The signed text is the phone, then 98, then the last eight digits modulo
            // mregsionFlag, joined as text; for 12345678901, substring(3) gives 45678901, its
            // remainder is appended, and the MD5 hex is upper-cased before joining.
            int slast8phone = Integer.valueOf(sphone.substring(3));
            String sSign = Common.encryption(
                    "MD5",
                    (sphone + sbusitype + slast8phone % mregsionFlag)
                            .getBytes());
            // Content grows as userName;name;phone for each accepted entry, and each signature is
            // appended in the same loop, so signatures stay in the same order as the phones in the
            // content.
            sb.append(";");
            sb.append(sName);
            sb.append(";");
            sb.append(sphone);

            if (sbSign.length() > 0) {
                sbSign.append(",");
            }
            sbSign.append(sSign.toUpperCase());
        }
        try {
            // Only the content is URL-encoded; the upper-case hex signatures and the userId are
            // inserted as they are.
            surl = MessageFormat.format(surl, sbusitype, sbSign.toString(),
                    userId, URLEncoder.encode(sb.toString(), "UTF-8"));
            String sResult = mHttpApi.doHttpGet(surl);
            Log.info(TAG, sResult);
            JSONObject jsonObject = new JSONObject(sResult);
            if (jsonObject.has(JCP_STATUS)) {
                return jsonObject.getInt(JCP_STATUS);
            }
        } catch (Exception e) {
            Log.error(TAG, "sendInviteSMS", e);
        }
        return -1;
    }

    public String getShortUrl(String uid) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException, JSONException {
        // Appends the trimmed Base64 of the uid to the short-link URL and returns the reply body
        // unparsed.
        String url = URL_GET_SHORTURL + new String(Base64.encode(uid.getBytes(), 0)).trim();
        Log.debug(TAG, url);
        return mHttpApi.doHttpGet(url);
    }

    /**
     * Plain GET returning the body as text; getPushMessage and downHtml below do the same call.
     */
    public String doGet(String url) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException, JSONException {
        return mHttpApi.doHttpGet(url);
    }

    /**
     * POST to url through doHttpPost without a body argument, returning the body as text.
     */
    public String httpPost(String url) throws NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException, JSONException {
        return mHttpApi.doHttpPost(url);
    }

    /**
     * GET returning the body unchanged, the same call as doGet.
     */
    public String getPushMessage(String url) throws NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException, JSONException {
        return mHttpApi.doHttpGet(url);
    }

    /**
     * GET returning the body unchanged, the same call as doGet.
     */
    public String downHtml(String url) throws NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException, JSONException {
        return mHttpApi.doHttpGet(url);
    }

    /**
     * Reports a switch from one upload URL and rate to another to the statistics port. The body is
     * not an ACTION envelope but an object keyed upRate, with the device IMEI and software version
     * added. Returns true only when the reply's ERRNO is 0.
     */
    public boolean upUrlRate(String uid, String oldUrl, String oldRate, String newUrl, String newRate) throws JSONException,
            NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        JSONObject jsonData = new JSONObject();
        jsonData.put(JCP_ID, Common.getIMEI(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_VERSION, Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_UID, uid);
        jsonData.put(JCP_OLDURL, oldUrl);
        jsonData.put(JCP_OLDRATE, oldRate);
        jsonData.put(JCP_NEWURL, newUrl);
        jsonData.put(JCP_NEWRATE, newRate);
        jsonPara.put("upRate", jsonData);
        Log.info(TAG, jsonPara.toString());
        String result = mHttpApi.doHttpPost(STAT_PORT, jsonPara.toString());
        Log.info(TAG, result);
        return getJsonError(result) == 0;
    }

    /**
     * Posts a prebuilt statistics body unchanged and reports success as ERRNO 0.
     */
    public boolean statisticsReport(String pdata) throws NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException, JSONException {
        Log.info(TAG, pdata);
        String result = mHttpApi.doHttpPost(STAT_PORT, pdata);
        Log.info(TAG, result);
        return getJsonError(result) == 0;
    }

    /**
     * Uploads time ranges for each connection type and for battery. Each non-empty list becomes a
     * JSON array of [start, end] string pairs under 2g, 3g, wifi or battery, and a null or empty
     * list leaves its key out. The whole object, under network, is compressed into the request
     * entity instead of being sent as plain text.
     */
    public boolean statisticsNetwork(String uid, ArrayList<StatisticesLog> list2g,
                                     ArrayList<StatisticesLog> list3g, ArrayList<StatisticesLog> listwifi,
                                     ArrayList<StatisticesLog> listbattery) throws JSONException, NornevikCredentialsException, NornevikParseException,
            NornevikException,
            IOException {
        JSONObject jsonPara = new JSONObject();
        JSONObject jsonData = new JSONObject();
        jsonData.put(JCP_ID, Common.getIMEI(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_VERSION, Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_UID, uid);
        jsonData.put(JCP_CHANNEL_ID, Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_OSVERSION, Build.VERSION.RELEASE);

        // Two 2g entries with times 10 to 20 and 30 to 40 give "2g":[["10","20"],["30","40"]]; the
        // other three blocks build the same shape.
        if (list2g != null && list2g.size() > 0) {
            JSONArray sjsonArray2g = new JSONArray();
            for (int i = 0; i < list2g.size(); i++) {
                StatisticesLog sStatisticesLog = list2g.get(i);
                JSONArray sjsonLog = new JSONArray();
                sjsonLog.put(String.valueOf(sStatisticesLog.mStartTime));
                sjsonLog.put(String.valueOf(sStatisticesLog.mEndTime));
                sjsonArray2g.put(sjsonLog);
            }
            jsonData.put("2g", sjsonArray2g);
        }
        if (list3g != null && list3g.size() > 0) {
            JSONArray sjsonArray3g = new JSONArray();
            for (int i = 0; i < list3g.size(); i++) {
                StatisticesLog sStatisticesLog = list3g.get(i);
                JSONArray sjsonLog = new JSONArray();
                sjsonLog.put(String.valueOf(sStatisticesLog.mStartTime));
                sjsonLog.put(String.valueOf(sStatisticesLog.mEndTime));
                sjsonArray3g.put(sjsonLog);
            }
            jsonData.put("3g", sjsonArray3g);
        }
        if (listwifi != null && listwifi.size() > 0) {
            JSONArray sjsonArrayWifi = new JSONArray();
            for (int i = 0; i < listwifi.size(); i++) {
                StatisticesLog sStatisticesLog = listwifi.get(i);
                JSONArray sjsonLog = new JSONArray();
                sjsonLog.put(String.valueOf(sStatisticesLog.mStartTime));
                sjsonLog.put(String.valueOf(sStatisticesLog.mEndTime));
                sjsonArrayWifi.put(sjsonLog);
            }
            jsonData.put("wifi", sjsonArrayWifi);
        }

        if (listbattery != null && listbattery.size() > 0) {
            JSONArray sjsonArrayBattery = new JSONArray();
            for (int i = 0; i < listbattery.size(); i++) {
                StatisticesLog sStatisticesLog = listbattery.get(i);
                JSONArray sjsonLog = new JSONArray();
                sjsonLog.put(String.valueOf(sStatisticesLog.mStartTime));
                sjsonLog.put(String.valueOf(sStatisticesLog.mEndTime));
                sjsonArrayBattery.put(sjsonLog);
            }
            jsonData.put("battery", sjsonArrayBattery);
        }
        jsonPara.put("network", jsonData);
        Log.info(TAG, jsonPara.toString());
        // The POST is created without a body because compressedEntity installs the compressed
        // bytes as its entity.
        HttpPost sHttpPost = mHttpApi.createHttpPost(STAT_PORT);
        mHttpApi.compressedEntity(jsonPara.toString().getBytes(), sHttpPost);
        String result = mHttpApi.doHttpRequest(sHttpPost);
        Log.info(TAG, result);
        return getJsonError(result) == 0;
    }

    /**
     * Reports that a pushed message was opened, with optimes fixed at "1", the message id, and the
     * same device fields as statisticsNetwork; returns true when ERRNO is 0.
     */
    public boolean statisticsMessageOpen(String uid, String messageId) throws JSONException, NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {

        JSONObject jsonPara = new JSONObject();
        JSONObject jsonData = new JSONObject();
        jsonData.put(JCP_ID, Common.getIMEI(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_VERSION, Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_UID, uid);
        jsonData.put(JCP_CHANNEL_ID, Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_OSVERSION, Build.VERSION.RELEASE);
        jsonData.put("optimes", "1");
        jsonData.put(JCP_MSGID, messageId);
        jsonPara.put("notify", jsonData);
        Log.info(TAG, jsonPara.toString());
        String result = mHttpApi.doHttpPost(STAT_PORT, jsonPara.toString());
        Log.info(TAG, result);
        return getJsonError(result) == 0;
    }

    /**
     * Reports an app open under the open key; it sends no uid, only device ID, software version
     * and channel.
     */
    public boolean statisticsOpen()
            throws JSONException, NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        JSONObject jsonData = new JSONObject();
        jsonData.put(JCP_ID, Common.getIMEI(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_VERSION, Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_CHANNEL_ID, Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext()));
        jsonPara.put(JCP_OPEN, jsonData);
        Log.info(TAG, jsonPara.toString());
        String result = mHttpApi.doHttpPost(STAT_PORT, jsonPara.toString());
        Log.info(TAG, result);
        return getJsonError(result) == 0;
    }

    /**
     * Reports a login for uid under the login key with the device ID, version and channel; true
     * when ERRNO is 0.
     */
    public boolean statisticsLogin(String uid)
            throws JSONException, NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        JSONObject jsonData = new JSONObject();
        jsonData.put(JCP_ID, Common.getIMEI(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_VERSION, Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_UID, uid);
        jsonData.put(JCP_CHANNEL_ID, Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext()));
        jsonPara.put("login", jsonData);
        Log.info(TAG, jsonPara.toString());
        String result = mHttpApi.doHttpPost(STAT_PORT, jsonPara.toString());
        Log.info(TAG, result);
        return getJsonError(result) == 0;
    }

    /**
     * Sends the error-number map under err inside error; a null or empty map returns false without
     * a request. Keys and values are copied as strings, so the map's own text is what the server
     * receives.
     */
    public boolean statisticsError(String uid, HashMap<String, String> errorNumber)
            throws JSONException, NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException {
        if (errorNumber == null || errorNumber.size() == 0) {
            return false;
        }
        JSONObject jsonPara = new JSONObject();
        JSONObject jsonData = new JSONObject();
        jsonData.put(JCP_ID, Common.getIMEI(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_VERSION, Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
        jsonData.put(JCP_UID, uid);
        JSONObject jsonError = new JSONObject();
        Iterator<String> iterator = errorNumber.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            jsonError.put(key, errorNumber.get(key));
        }
        jsonData.put("err", jsonError);
        jsonPara.put("error", jsonData);
        Log.info(TAG, jsonPara.toString());
        String result = mHttpApi.doHttpPost(STAT_PORT, jsonPara.toString());
        Log.info(TAG, result);
        return getJsonError(result) == 0;
    }

    /**
     * Keyword search against the search port. A null keyword array sends an empty keyWords array,
     * the numeric arguments go as strings, and basePath is Base64-encoded. The parsed SearchFile
     * is returned without any statistics logging.
     */
    public SearchFile searchNetworkFile(String uId, String sId,
                                        String[] keywords, int startNumber, int lengthNumber,
                                        int matchMode, int searchScope, String bashPath) throws JSONException, NornevikCredentialsException, NornevikParseException, NornevikException,
            IOException {
        JSONObject jsonPara = new JSONObject();
        JSONArray jsonkeyWords = new JSONArray();
        if (keywords != null) {
            for (int i = 0; i < keywords.length; i++) {
                jsonkeyWords.put(keywords[i]);
            }
        }
        jsonPara.put(JCP_UID, uId);
        jsonPara.put(JCP_SID, sId);
        jsonPara.put(JCP_KEYWORDS, jsonkeyWords);
        jsonPara.put(JCP_START_NUM, String.valueOf(startNumber));
        jsonPara.put(JCP_LEN_NUM, String.valueOf(lengthNumber));
        jsonPara.put(JCP_MATCH_MODE, String.valueOf(matchMode));
        jsonPara.put(JCP_SEARCH_SCOPE, String.valueOf(searchScope));
        jsonPara.put(JCP_BASE_PATH,
                new String(Base64.encode(bashPath.getBytes(), 0)).trim());
        String data = getJsonDataString(JCA_SEARCH, jsonPara);
        Log.debug(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(SEARCH_PORT, data.toString());
        return (SearchFile) mHttpApi.doHttpRequest(httpPost, new SearchFileParser());
    }

    /**
     * Puts a chunkQuery envelope into a POST supplied by the caller and returns the raw reply; the
     * caller decides the URL and headers of that request.
     */
    public String queryChunk(HttpPost httpRequest, JSONObject param) throws JSONException,
            IOException, NornevikException {
        String data = getJsonDataString(JCA_CHUNK_QUREY, param);
        StringEntity stringEntity = new StringEntity(data);
        httpRequest.setEntity(stringEntity);
        String responseData = mHttpApi.doHttpRequest(httpRequest);
        Log.debug(TAG, responseData);
        return responseData;
    }

    /**
     * Registers a file by content id gcid at a Base64-encoded path with its size sent as a string;
     * the reply is parsed as UserSpaceInfo and no error number is logged.
     */
    public UserSpaceInfo addFile(String sid, String uid, String gcid,
                                 String path, long fileSize) throws JSONException,
            NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject param = new JSONObject();
        param.put(JCP_SID, sid);
        param.put(JCP_UID, uid);
        param.put(JCP_GCID, gcid);
        param.put(JCP_PATH, new String(Base64.encode(path.getBytes(), 0)).trim());
        param.put("fileSize", String.valueOf(fileSize));
        String data = getJsonDataString(JCA_ADD_FILE, param);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT, data.toString());
        return (UserSpaceInfo) mHttpApi.doHttpRequest(httpPost, new UserSpaceInfoParser());
    }


    /**
     * Each file becomes a [Base64 full path, file type] pair built with Common.getFileFullPath; an
     * empty list still sends a request with an empty fList. The parsed space info is returned and
     * a positive errno is logged.
     */
    public UserSpaceInfo delete(String uid, String sid, ArrayList<NornevikContent.File> fList)
            throws JSONException, NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        JSONArray jsonArray = new JSONArray();
        for (NornevikContent.File file : fList) {
            String fullPath = Common.getFileFullPath(file.filePath, file.fileName);
            JSONArray array = new JSONArray();
            array.put(new String(Base64.encode(fullPath.getBytes(), 0)).trim());
            array.put(String.valueOf(file.fileType));
            jsonArray.put(array);
        }
        jsonPara.put(JCP_FILE_LIST, jsonArray);
        String data = getJsonDataString(JCA_DELETE, jsonPara);
        Log.debug(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT, data);
        UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) mHttpApi.doHttpRequest(httpPost,
                new UserSpaceInfoParser());
        if (sUserSpaceInfo != null && sUserSpaceInfo.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sUserSpaceInfo.getErrno());
        }
        return sUserSpaceInfo;
    }

    /**
     * Uses the same source-list shape as delete, sent as srcList with the Base64 destination
     * directory as dstPath, and returns the parsed space info.
     */
    public UserSpaceInfo copy(String uid, String sid, ArrayList<NornevikContent.File> files, String toDirPath)
            throws JSONException, NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_TO_DIR_PATH,
                new String(Base64.encode(toDirPath.getBytes(), 0)).trim());
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_UID, uid);
        JSONArray jsonArray = new JSONArray();
        for (NornevikContent.File file : files) {
            String fullPath = Common.getFileFullPath(file.filePath, file.fileName);
            JSONArray array = new JSONArray();
            array.put(new String(Base64.encode(fullPath.getBytes(), 0)).trim());
            array.put(String.valueOf(file.fileType));
            jsonArray.put(array);
        }
        jsonPara.put(JCP_SRC_LIST, jsonArray);
        String data = getJsonDataString(JCA_COPY, jsonPara);
        Log.debug(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT, data);
        UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) mHttpApi.doHttpRequest(httpPost,
                new UserSpaceInfoParser());
        if (sUserSpaceInfo != null && sUserSpaceInfo.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sUserSpaceInfo.getErrno());
        }
        return sUserSpaceInfo;

    }

    /**
     * Same payload as copy under the move action, but returns only ERRNO read from the raw reply
     * instead of a parsed UserSpaceInfo.
     */
    public int move(String uid, String sid, ArrayList<NornevikContent.File> files, String toDirPath)
            throws JSONException, NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_TO_DIR_PATH,
                new String(Base64.encode(toDirPath.getBytes(), 0)).trim());
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_UID, uid);
        JSONArray jsonArray = new JSONArray();
        for (NornevikContent.File file : files) {
            String fullPath = Common.getFileFullPath(file.filePath, file.fileName);
            JSONArray array = new JSONArray();
            array.put(new String(Base64.encode(fullPath.getBytes(), 0)).trim());
            array.put(String.valueOf(file.fileType));
            jsonArray.put(array);
        }
        jsonPara.put(JCP_SRC_LIST, jsonArray);
        String data = getJsonDataString(JCA_MOVE, jsonPara);
        Log.debug(TAG, data);
        String responseData = mHttpApi.doHttpPost(DATA_PORT, data);
        int errorNo = getJsonError(responseData);
        if (errorNo > 0) {
            StatisticesLog.insertErrorNo(errorNo);
        }
        return errorNo;
    }

    /**
     * Fetches attribute strings by GET; the cc parameter is the MD2 digest of uid, clt, pv, cmt,
     * channel and sid joined in that order, so for uid u1, channel c7 and sid s9 the digested text
     * is u12100c7s9. Attributes are appended to the caller's list, which is not cleared first, and
     * ERRNO is returned.
     */
    public int getUserAttribute(String uid, String sid, ArrayList<String> userAttribute)
            throws NornevikCredentialsException, NornevikParseException, NornevikException, IOException,
            JSONException {
        StringBuffer sbUrl = new StringBuffer(URL_USERATTRIBUTE);
        sbUrl.append("attribute?");
        sbUrl.append("uid=");
        sbUrl.append(uid);
        sbUrl.append("&sid=");
        sbUrl.append(sid);
        sbUrl.append("&pv=10");
        String schannelNo = Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext());
        sbUrl.append("&cht=");
        sbUrl.append(schannelNo);
        sbUrl.append("&cmt=");
        sbUrl.append("0");
        sbUrl.append("&clt=");
        sbUrl.append("2");
        sbUrl.append("&cc=");
        StringBuffer scc = new StringBuffer();
        scc.append(uid);
        scc.append("2");
        scc.append("10");
        scc.append("0");
        scc.append(schannelNo);
        scc.append(sid);
        sbUrl.append(Common.encryption("MD2",
                scc.toString().getBytes()));
        Log.debug(TAG, sbUrl.toString());
        String result = mHttpApi.doHttpGet(sbUrl.toString());
        Log.debug(TAG, result);
        int errorNo = getJsonError(result);
        if (errorNo == 0) {
            JSONObject sjsonResult = new JSONObject(result);
            // getJSONArray throws JSONException when a success reply lacks ATTRIBUTE, so such a
            // reply ends the call with an exception rather than an empty list.
            JSONArray sJsonArray = sjsonResult.getJSONArray(JCP_ATTRIBUTE);
            if (sJsonArray != null && sJsonArray.length() > 0) {
                int length = sJsonArray.length();
                for (int i = 0; i < length; i++) {
                    userAttribute.add(sJsonArray.getString(i));
                }
            }
        }
        if (errorNo > 0) {
            StatisticesLog.insertErrorNo(errorNo);
        }
        return errorNo;
    }

    /**
     * Asks the SMS endpoint to send a registration code, signing the phone as sendInviteSMS does
     * but with mregsionbusitype in place of 98 and with the local IP added to the query. An
     * invalid number, a reply without status, or any exception returns -1; otherwise the server
     * status is returned unchanged.
     */
    public int sendRegisterSMS(String phone) {
        if (PhoneNumberUtils.isGlobalPhoneNumber(phone) && phone.length() == 11) {
            String surl = URL_WEBSMS
                    + "?phone={0}&busitype={1}&act=send&sign={2}&ip={3}";
            try {
            int slast8phone = Integer.valueOf(phone.substring(3));
            String sSign = Common.encryption(
                    "MD5",
                    (phone + mregsionbusitype + slast8phone % mregsionFlag)
                            .getBytes());
            surl = MessageFormat.format(surl, phone, mregsionbusitype,
                    sSign.toUpperCase(), Common.getLocalIpAddress());

                String sResult = mHttpApi.doHttpGet(surl);
                Log.info(TAG, sResult);
                JSONObject jsonObject = new JSONObject(sResult);
                if (jsonObject.has(JCP_STATUS)) {
                    return jsonObject.getInt(JCP_STATUS);
                }
            } catch (Exception e) {
                Log.error(TAG, "sendRegisterSMS", e);
            }
        }
        return -1;
    }

    /**
     * Checks a code received by SMS; null arguments or a number failing the 11-character check
     * return -1 at once. The code is inserted into the query as given, next to the same kind of
     * phone signature, and the reply status is returned.
     */
    public int loadRegisterCheckCode(String phone, String code) {
        if (phone == null || code == null
                || !PhoneNumberUtils.isGlobalPhoneNumber(phone)
                || phone.length() != 11) {
            return -1;
        }
        String surl = URL_WEBSMS
                + "?phone={0}&busitype={1}&act=check&code={2}&sign={3}";
        // Unlike in sendRegisterSMS, this parse and the signature are built before the try block,
        // so an exception here is not turned into -1.
        int slast8phone = Integer.valueOf(phone.substring(3));
        String sSign = Common
                .encryption(
                        "MD5",
                        (phone + mregsionbusitype + slast8phone
                                % mregsionFlag).getBytes());
        surl = MessageFormat.format(surl, phone, mregsionbusitype, code,
                sSign.toUpperCase());

        try {
            String sResult = mHttpApi.doHttpGet(surl);
            Log.info(TAG, sResult);
            JSONObject jsonObject = new JSONObject(sResult);
            if (jsonObject.has(JCP_STATUS)) {
                return jsonObject.getInt(JCP_STATUS);
            }
        } catch (Exception e) {
            Log.error(TAG, "loadRegisterCheckCode", e);
        }

        return -1;
    }

    /**
     * Looks up a user by name, signing the request with MD5 over name, first character, middle
     * third and last character. Names shorter than 6 characters return null without a request; a
     * positive errno is logged.
     */
    public UserInfo getUserInfo(String name) throws JSONException, NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {
        if (name == null || name.length() < 6) {
            return null;
        }
        char sfristchar = name.charAt(0);
        char slastchar = name.charAt(name.length() - 1);
        // For abcdefgh the length 8 gives sflag 2, so the middle is substring(2, 4) = cd and the
        // signed text is abcdefgh + a + cd + h = abcdefghacdh.
        int sflag = name.length() / 3;
        String scenterName = name.substring(sflag, sflag + sflag);

        String sSign = Common.encryption("MD5", (name + sfristchar + scenterName + slastchar)
                .getBytes());
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_USER, name);
        jsonPara.put(JCP_SIGN, sSign);
        String data = getJsonDataString(JCA_GET_USERINFO, jsonPara);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT, data);
        UserInfoParser sUserInfoParser = new UserInfoParser();
        // Type 0 is set on the parser before parsing; getFriendInfo uses type 2 with the same
        // parser family.
        sUserInfoParser.setType(0);
        UserInfo sUserInfo = (UserInfo) mHttpApi.doHttpRequest(httpPost, sUserInfoParser);

        if (sUserInfo != null && sUserInfo.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sUserInfo.getErrno());
        }
        return sUserInfo;
    }

    /**
     * Accepts or otherwise answers a share-group invite, with actionType sent as a number, and
     * returns ERRNO without statistics logging.
     */
    public int acceptShareGroup(String userId, String sId, String nsId, int actionType)
            throws JSONException, NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, userId);
        jsonPara.put(JCP_SID, sId);
        jsonPara.put(JCP_NSID, nsId);
        jsonPara.put(JCP_ACTIONTYPE, actionType);
        String data = getJsonDataString(JCA_GET_ACCEPTSHAREGROUP, jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        int errorNo = getJsonError(sResult);
        return errorNo;
    }

    /**
     * Creates a share group for the listed users. An empty or null list returns -1 without a
     * request; path and note are Base64-encoded while role and names go as given, and ERRNO is
     * returned.
     */
    public int createShareGroup(String userId, String sId, String sPath, String snote,
                                ArrayList<String> shareName, String role) throws JSONException,
            NornevikCredentialsException,
            NornevikParseException, NornevikException, IOException {
        if (shareName == null || shareName.size() == 0) {
            return -1;
        }
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, userId);
        jsonPara.put(JCP_SID, sId);
        jsonPara.put("role", role);
        jsonPara.put(JCP_SPATH, new String(Base64.encode(sPath.getBytes(), 0)).trim());
        jsonPara.put(JCP_SNOTE, new String(Base64.encode(snote.getBytes(), 0)).trim());
        JSONArray jsonName = new JSONArray();
        for (String name : shareName) {
            jsonName.put(name);
        }
        jsonPara.put(JCP_USERLIST, jsonName);
        String data = getJsonDataString(JCA_GET_CREATESHAREGROUP, jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        return getJsonError(sResult);
    }

    /**
     * Lists unchecked shared items of the given type, parsed by SharedInfoParser; no error number
     * is logged.
     */
    public SharedInfo getSharedInfoList(String userId, String sId, String type)
            throws JSONException, NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, userId);
        jsonPara.put(JCP_SID, sId);
        jsonPara.put("type", type);
        String data = getJsonDataString(JCA_GET_UNCHECKINFOLIST, jsonPara);
        Log.info(TAG, data);
        HttpPost httpPost = mHttpApi.createHttpPost(DATA_PORT, data);
        return (SharedInfo) mHttpApi.doHttpRequest(httpPost, new SharedInfoParser());
    }

    /**
     * Returns true only when DATA.pathType is 2 or 4; a reply without DATA or pathType gives
     * false, and ERRNO is not checked first.
     */
    public boolean getSharedPathType(String userId, String sId, String sPath)
            throws JSONException, NornevikCredentialsException, NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, userId);
        jsonPara.put(JCP_SID, sId);
        jsonPara.put(JCP_PATH, new String(Base64.encode(sPath.getBytes(), 0)).trim());
        String data = getJsonDataString(JCA_GET_SHAREDPATHTYPE, jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        JSONObject jsonResult = new JSONObject(sResult);
        if (jsonResult != null && jsonResult.has("DATA")) {
            JSONObject jsonPathType = jsonResult.getJSONObject("DATA");
            if (jsonPathType != null && jsonPathType.has("pathType")) {
                int stype = jsonPathType.getInt("pathType");
                return stype == 2 || stype == 4;
            }
        }
        return false;
    }

    /**
     * Performs an operation on a file-express entry, sending the action type as a string, and
     * returns ERRNO.
     */
    public int fileExpressOpt(String userId, String sId, String xpid,
                              String receiver, int actionType) throws JSONException,
            NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, userId);
        jsonPara.put(JCP_SID, sId);
        jsonPara.put("receiver", receiver);
        jsonPara.put("xpid", xpid);
        jsonPara.put("opt", String.valueOf(actionType));
        String data = getJsonDataString(JCA_GET_FILEEXPRESSOPT, jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        int errorNo = getJsonError(sResult);
        return errorNo;
    }

    /**
     * Sends a file to the listed users under recvUsers; an empty or null list returns -1 without a
     * request, and ERRNO is returned otherwise.
     */
    public int expressFile(String userId, String sId, String sPath,
                           ArrayList<String> shareName) throws JSONException,
            NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        if (shareName == null || shareName.size() == 0) {
            return -1;
        }
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, userId);
        jsonPara.put(JCP_SID, sId);
        jsonPara.put("fPath", new String(Base64.encode(sPath.getBytes(), 0)).trim());
        JSONArray jsonName = new JSONArray();
        for (String name : shareName) {
            jsonName.put(name);
        }
        jsonPara.put("recvUsers", jsonName);
        String data = getJsonDataString(JCA_GET_EXPRESSFILE, jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        return getJsonError(sResult);
    }


    /**
     * Wraps a GET for url and the shared HTTP wrapper in an HttpDownloader; downloadThumbnail
     * shows the download(stream, 0) call that writes the body to a stream.
     */
    public HttpDownloader downloadFile(String url, DownloadListener listener) {
        HttpGet httpGet = mHttpApi.createHttpGet(url);
        return new HttpDownloader(mHttpApi, httpGet, listener);
    }


    /**
     * Wraps a POST to url and the shared HTTP wrapper in an HttpUpload driven by the listener.
     */
    public HttpUpload uploadFile(String url, UploadListener listener) {
        HttpPost httpPost = mHttpApi.createHttpPost(url);
        return new HttpUpload(mHttpApi, httpPost, listener);
    }


    /**
     * Sends the conPing envelope with the local contact version as a string under conVer,
     * compressed into the entity, and returns the ContactGroup parsed from the reply.
     */
    public ContactGroup getContactCount(String sid, String uid, int version)
            throws JSONException, NornevikCredentialsException, NornevikParseException, NornevikException,
            IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_CONTACT_VERSION, String.valueOf(version));
        String data = getJsonDataString(JCA_GET_CONTACT_COUNT, jsonPara);
        HttpPost sHttpPost = mHttpApi.createHttpPost(DATA_PORT);
        mHttpApi.compressedEntity(data.getBytes(), sHttpPost);
        ContactGroup sContactGroup = (ContactGroup) mHttpApi.doHttpRequest(sHttpPost, new ContactGroupParser());
        return sContactGroup;
    }


    /**
     * Builds the same ACTION/PARA envelope that getJsonDataString produces, by hand, then
     * compresses it into the request and parses the reply as a ContactGroup.
     */
    public ContactGroup updateContacts(String sid, String uid, int version,
                                       IDownloadContactListener listener) throws JSONException, NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_CONTACT_VERSION, String.valueOf(version));
        JSONObject sJsonObject = new JSONObject();
        sJsonObject.put(NornevikClientHttpApi.JC_ACTION, JCA_UPDATE_CONTACT);
        sJsonObject.put(NornevikClientHttpApi.JC_PARA, jsonPara);
        HttpPost sHttpPost = mHttpApi.createHttpPost(DATA_PORT);
        Log.debug("updateContacts", sJsonObject.toString());
        mHttpApi.compressedEntity(sJsonObject.toString().getBytes(), sHttpPost);
        ContactGroup sContactGroup = (ContactGroup) mHttpApi.doHttpRequest(sHttpPost, new ContactGroupParser());
        return sContactGroup;
    }

    /**
     * Uploads contacts: listener.start is called first, each contact is converted with toJson, and
     * the conCommit envelope carries the list, the version and the cover flag as 1 or 0. The
     * compressed reply is parsed as a ContactGroup.
     */
    public ContactGroup commitContacts(String sid, String uid, int version, boolean cover, ArrayList<Contact> contacts, IUploadContactListener listener) throws JSONException, NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        if (listener != null) {
            listener.start();
        }
        JSONArray contactArray = new JSONArray();
        int index = 0;
        // index counts from 1, so with three contacts the listener receives (1,3), (2,3) and (3,3)
        // as each one is converted.
        for (Contact contact : contacts) {
            contactArray.put(contact.toJson());
            if (listener != null) {
                index++;
                listener.toJson(index, contacts.size());
            }
        }
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_CONTACT_COMMIT_LIST, contactArray);
        jsonPara.put(JCP_CONTACT_VERSION, String.valueOf(version));
        jsonPara.put(JCP_CONTACT_COVER, cover ? 1 : 0);
        JSONObject sJsonObject = new JSONObject();
        sJsonObject.put(NornevikClientHttpApi.JC_ACTION, JCA_COMMIT_CONTACT);
        sJsonObject.put(NornevikClientHttpApi.JC_PARA, jsonPara);
        // When version is 0 the full request JSON is also written to the backup file before
        // sending, so that copy exists even if the upload then fails.
        if (version == 0) {
            saveContact(sJsonObject.toString());
        }
        Log.debug("commitContacts", sJsonObject.toString());
        HttpPost sHttpPost = mHttpApi.createHttpPost(DATA_PORT);
        mHttpApi.compressedEntity(sJsonObject.toString().getBytes(), sHttpPost);
        ContactGroup contactGroup = (ContactGroup) mHttpApi.doHttpRequest(sHttpPost, new ContactGroupParser());

        return contactGroup;
    }

    /**
     * Overwrites the single file named contact in the backup directory; errors are printed and
     * swallowed, so commitContacts continues either way, and the directory is not created here.
     */
    private void saveContact(String contactJson) {
        FileOutputStream os = null;
        try {
            File file = new File(Const.PATH_DIR_BACKUP + "/contact");
            os = new FileOutputStream(file);
            os.write(contactJson.getBytes());
            os.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads one thumbnail into the local cache as localCacheDir/thumbnail/gcid/sizeType.jpg
     * and records it with Thumbnail.insert. Returns true on success and false after any exception,
     * in which case the partial file is removed.
     */
    public boolean downloadThumbnail(int hostId, int sizeType, String gcid,
                                     String serverPath) {
        final UserInfo sUserInfo = AppInitializer.getInstance()
                .getUserInfoPreference().getUserInfo();
        final Context sContext = NorneVikApp.getInstance().getApplicationContext();
        String localCacheDir = null;
        localCacheDir = AppInitializer.getInstance().localCacheDir;
        String thumbnailPath = localCacheDir + "/thumbnail/" + gcid + "/"
                + sizeType + ".jpg";
        String url = sUserInfo.getOneDownLoadUrl(hostId);
        // indexOf from 7 skips the slashes after http: and stops at the first path slash, so a
        // download URL of scheme, host and /dl keeps only scheme and host, and the thumbnail query
        // is added to that.
        url = url.substring(0, url.indexOf('/', 7))
                + String.format(URL_GET_THUMBNAIL, sizeType) + gcid + "&path="
                + URLEncoder.encode(serverPath) + "&userid="
                + sUserInfo.getUid() + "&sessionid=" + sUserInfo.getSid();
        Log.error(TAG, "downloadThumbnail:path-->" + thumbnailPath);
        Log.error(TAG, "downloadThumbnail:url-->" + url);
        File sDir = new File(Common.getParentPathFromPath(thumbnailPath));
        if (!sDir.exists()) {
            sDir.mkdirs();
        }
        // The body is written to a .kb file first and renamed to the final name only after the
        // download returns, so a failed transfer does not leave a .jpg behind; a leftover .kb from
        // an earlier attempt is deleted before writing.
        File sFile = new File(thumbnailPath + ".kb");
        if (sFile.exists()) {
            sFile.delete();
        }
        boolean sresult = false;
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(sFile);
            NornevikClientHttpApi.getInstance().downloadFile(url, null).download(
                    os, 0);
            File dest = new File(thumbnailPath);
            sFile.renameTo(dest);
            Thumbnail.insert(sContext, gcid, sizeType);
            sresult = true;

        } catch (Exception e) {
            Log.error(TAG, "downloadThumbnail", e);
            if (sFile != null && sFile.exists()) {
                sFile.delete();
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // a failed close is ignored
                }
            }
        }
        return sresult;
    }

    /**
     * Loads auto-upload settings from the server: the stored version is sent, and on ERRNO 0 the
     * reply may update the version, upload directory and reward space, and mark server keys as
     * uploaded in the provider. Returns true whenever ERRNO is 0, even if DATA is absent.
     */
    public boolean getPhotoInfo(String uid, String sid)
            throws JSONException, NornevikCredentialsException, NornevikParseException, NornevikException,
            IOException {
        AutoBackupSettingInfo sSettingInfo = AppInitializer.getInstance()
                .getUserInfoPreference().getAutoBackupSettingInfo();
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_VERSION, String.valueOf(sSettingInfo.getVersion()));
        String data = getJsonDataString(JCA_GET_PHOTOINFO, jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        int errorNo = getJsonError(sResult);
        if (errorNo == 0) {
            JSONObject jsonResult = new JSONObject(sResult);
            if (jsonResult != null && jsonResult.has("DATA")) {
                JSONObject jsonData = jsonResult.getJSONObject("DATA");
                if (jsonData.has("ver")) {
                    sSettingInfo.setVersion(jsonData.getInt("ver"));
                }
                if (jsonData.has("path")) {
                    String stemp = jsonData.getString("path");
                    // An empty path falls back to the app's default picture directory under the
                    // root separator instead of keeping the previous setting.
                    if (stemp != null && stemp.length() > 0) {
                        String path = new String(Base64.decode(stemp));
                        if (path != null) {
                            sSettingInfo.setAutoUploadDir(path);
                        }
                    } else {
                        sSettingInfo
                                .setAutoUploadDir(File.separator
                                        + NorneVikApp.getInstance().getApplicationContext().getString(
                                        R.string.kb_default_picdic));
                    }
                }
                if (jsonData.has("size")) {
                    sSettingInfo.setRewardSpace(jsonData.getLong("size"));
                }
                if (jsonData.has("infoList")) {
                    JSONArray sJsonArray = jsonData.getJSONArray("infoList");
                    if (sJsonArray != null && sJsonArray.length() > 0) {
                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        int length = sJsonArray.length();
                        for (int i = 0; i < length; i++) {
                            String skey = sJsonArray.getString(i);
                            // Keys already known to AutoUploadMapping are skipped, so repeated
                            // calls do not insert duplicate mappings.
                            if (skey != null && skey.length() > 0
                                    && !AutoUploadMapping.checkServerKey(skey)) {
                                // Each new key adds two operations: insert a mapping with
                                // mUploaded 2 and delete any pending upload task with that
                                // serverid.
                                AutoUploadMapping sAutoUploadMapping = new AutoUploadMapping();
                                sAutoUploadMapping.mServerId = skey;
                                sAutoUploadMapping.mUploaded = 2;
                                ops.add(ContentProviderOperation
                                        .newInsert(AutoUploadMapping.CONTENT_URI)
                                        .withValues(
                                                sAutoUploadMapping
                                                        .toContentValues())
                                        .build());
                                ops.add(ContentProviderOperation
                                        .newDelete(AutoUploadTask.CONTENT_URI)
                                        .withSelection("serverid=?",
                                                new String[]{skey}).build());
                                // Flushes once more than 200 operations are queued; with 150 new
                                // keys the flush happens after key 101 at 202 operations and the
                                // last 49 keys give 98 operations flushed after the loop.
                                if (ops.size() > 200) {
                                    addUploadMapping(ops);
                                }
                            }
                        }
                        if (ops.size() > 0) {
                            addUploadMapping(ops);
                        }
                    }
                }
                // All setting changes above are saved in one write after DATA is processed.
                AppInitializer.getInstance().getUserInfoPreference().save();
            }
            return true;
        }
        return false;
    }

    /**
     * Applies the batch to the provider authority named in the call and clears the list only on
     * success; a failed batch is logged and its operations stay in ops, so they are tried again
     * with the next flush.
     */
    private void addUploadMapping(ArrayList<ContentProviderOperation> ops) {
        try {
            NorneVikApp.getInstance().getApplicationContext().getContentResolver()
                    .applyBatch("bnu.box.provider", ops);
            ops.clear();
        } catch (Exception e) {
            Log.error(TAG, "addUploadMapping", e);
        }
    }

    /**
     * Sets the server-side auto-upload directory and, only on ERRNO 0, stores the same path
     * locally and saves the preference. The path is Base64-encoded with encodeToString and is not
     * trimmed.
     */
    public boolean setPhotoPath(String uid, String sid, String path) throws JSONException,
            NornevikCredentialsException, NornevikParseException, NornevikException, IOException {

        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        jsonPara.put(JCP_PATH, Base64.encodeToString(path.getBytes(), 0));
        String data = getJsonDataString(JCA_SET_PHOTOPATH, jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        int errorNo = getJsonError(sResult);
        if (errorNo == 0) {
            AppInitializer.getInstance().getUserInfoPreference().getAutoBackupSettingInfo()
                    .setAutoUploadDir(path);
            AppInitializer.getInstance().getUserInfoPreference().save();
            return true;
        }
        return false;
    }

    /**
     * Asks for version information on a list of paths with the getVerEx action, each path sent as
     * trimmed Base64. An empty or null list returns null without a request, and the DATA.infoList
     * array is returned when present, otherwise null.
     */
    public JSONArray checkFileVersion(String uid, String sid, ArrayList<String> pathList) throws JSONException, NornevikCredentialsException, NornevikParseException, NornevikException,
            IOException {
        if (pathList == null || pathList.size() == 0) {
            return null;
        }
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_UID, uid);
        jsonPara.put(JCP_SID, sid);
        JSONArray sjsonArraypath = new JSONArray();
        for (int i = 0; i < pathList.size(); i++) {
            sjsonArraypath.put(Base64.encodeToString(pathList.get(i).getBytes(), 0).trim());
        }
        jsonPara.put("pathList", sjsonArraypath);
        String data = getJsonDataString("getVerEx", jsonPara);
        Log.info(TAG, data);
        String sResult = mHttpApi.doHttpPost(DATA_PORT, data);
        Log.info(TAG, sResult);
        int errorNo = getJsonError(sResult);
        if (errorNo == 0) {
            JSONObject sjsonResult2 = new JSONObject(sResult);
            sjsonResult2 = sjsonResult2.getJSONObject("DATA");
            if (sjsonResult2.has("infoList")) {
                return sjsonResult2.getJSONArray("infoList");
            }
        }
        return null;
    }

    /**
     * GET of the recommendation version file, converted by RecommandVersion.conversionsToVersion.
     */
    public RecommandVersion checkRecommandVersion() throws NornevikCredentialsException,
            NornevikParseException,
            NornevikException, IOException {
        String response = mHttpApi.doHttpGet(URL_RECOMMEND_VERSION);
        RecommandVersion sVersion = RecommandVersion.conversionsToVersion(response);
        return sVersion;
    }

    /**
     * GET of a named file under the recommendation base URL, returning the body unchanged.
     */
    public String checkRecommandInfo(String fileName) throws NornevikCredentialsException, NornevikParseException,
            NornevikException,
            IOException {
        String url = URL_RECOMMEND_MAPPING + fileName;
        String response = mHttpApi.doHttpGet(url);
        return response;
    }

    /**
     * Produces {"ACTION":action,"PARA":para} as text; putOpt leaves PARA out when para is null.
     */
    private String getJsonDataString(String action, JSONObject para) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JC_ACTION, action);
        json.putOpt(JC_PARA, para);
        return json.toString();
    }

    /**
     * Reads ERRNO as an int, which org.json also accepts when the value is a numeric string; a
     * body that is not a JSON object or lacks ERRNO throws JSONException, which most callers let
     * propagate.
     */
    public static int getJsonError(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        return json.getInt("ERRNO");
    }

    /**
     * The command object goes under the ACTION key itself rather than PARA, next to a C2S_RC
     * header whose uid and sid come from the saved UserInfo, so these calls rely on a session
     * already stored in preferences.
     */
    private String addCommonJsonAction(JSONObject para) throws JSONException {
        JSONObject json = new JSONObject();
        UserInfo sUserInfo = AppInitializer.getInstance()
                .getUserInfoPreference().getUserInfo();
        JSONObject jsonCommon = new JSONObject();
        jsonCommon.put("Ver", PROTOCOLVERSION);
        jsonCommon.put(JCP_UID, sUserInfo.getUid());
        jsonCommon.put(JCP_SID, sUserInfo.getSid());
        jsonCommon.put("SoftVer",
                Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext()));
        jsonCommon.put("ch", Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext()));
        jsonCommon.put("SysVer", AppInitializer.getInstance().getConfiguration().getDeviceInfo().getOSVersion());
        jsonCommon.put("did", Common.getIMEI());
        jsonCommon.put("PlatformType", "3");
        jsonCommon.put("Vender", AppInitializer.getInstance().getConfiguration().getDeviceInfo().getDeviceModel());

        json.put(JCP_C2S_RC, jsonCommon);
        json.put(JC_ACTION, para);
        return json.toString();
    }

    /**
     * Sends one mobile-port command and returns the parsed entity, or null when any exception
     * occurs in building, sending or parsing; callers therefore treat null as failure.
     */
    private NornevikType commitNetworkRequest(JSONObject json,
                                            Parser<? extends NornevikType> parser) {
        NornevikType type = null;
        try {
            String data = addCommonJsonAction(json);
            Log.info(TAG, data);
            HttpPost sHttpPost = mHttpApi.createHttpPost(DATA_MOBILE_PORT, data);
            type = mHttpApi.doHttpRequest(sHttpPost, parser);
        } catch (Exception e) {
            Log.error(TAG, "commit network request", e);
        }
        return type;
    }

    /**
     * Lists a remote directory through the mobile port with the GetFileList command, the Base64
     * path and the modify time as a string. A positive errno is logged and also written to the
     * debug log.
     */
    public UserSpaceInfo getFileList(String uid, String sid, String dirPath, int itemNums,
                                     long modifyTime) throws JSONException,
            NornevikCredentialsException, NornevikParseException, NornevikException, IOException {
        JSONObject jsonPara = new JSONObject();
        jsonPara.put(JCP_CMD, "GetFileList");
        jsonPara.put(JCP_PATH, new String(Base64.encode(dirPath.getBytes(), 0)).trim());
        jsonPara.put(JCP_ITEM_NUMBER, "0");
        jsonPara.put(JCP_MODIFY_TIME, String.valueOf(modifyTime));
        UserSpaceInfoParser sUserSpaceInfoParser = new UserSpaceInfoParser();
        // Protocol version 1 is set on the parser, as the other typed parsers used with
        // commitNetworkRequest in this class are set.
        sUserSpaceInfoParser.mProtocolV = 1;
        UserSpaceInfo sUserSpaceInfo = (UserSpaceInfo) commitNetworkRequest(jsonPara,
                sUserSpaceInfoParser);

        if (sUserSpaceInfo != null && sUserSpaceInfo.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sUserSpaceInfo.getErrno());
            Log.info(TAG, "getFileList errno=" + sUserSpaceInfo.getErrno());
        }
        return sUserSpaceInfo;
    }

    /**
     * Removes accounts from a share group; null or empty nsid or accounts, or a null keepfolder,
     * returns false without a request. Returns true only for a parsed reply with errno 0.
     */
    public boolean kickMember(String nsid, ArrayList<String> accounts, String keepfolder)
            throws JSONException {
        boolean sflag = false;
        if (accounts == null || nsid == null
                || nsid.length() == 0
                || accounts.size() == 0 || keepfolder == null) {
            return sflag;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < accounts.size(); i++) {
            jsonArray.put(accounts.get(i));
        }
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "KickMember");
        json.put(JCP_NSID, nsid);
        json.put("Accounts", jsonArray);
        json.put("KeepFolder", keepfolder);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        // A null result from commitNetworkRequest counts as failure, and only positive error
        // numbers are logged; this pattern repeats in the boolean mobile-port methods below.
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Sends one [account, role] pair per map entry as UserList; null or empty arguments return
     * false without a request. The pair order follows the map's key iteration order.
     */
    public boolean setRole(String nsid, HashMap<String, String> accounts) throws JSONException {
        boolean sflag = false;
        if (nsid == null || accounts == null || nsid.length() == 0 || accounts.size() == 0) {
            return sflag;
        }
        JSONArray jsonAccount = new JSONArray();
        Set<String> sSet = accounts.keySet();
        Iterator<String> iname = sSet.iterator();
        String sName;
        while (iname.hasNext()) {
            sName = iname.next();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(sName);
            jsonArray.put(accounts.get(sName));
            jsonAccount.put(jsonArray);
        }
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "SetRole");
        json.put(JCP_NSID, nsid);
        json.put("UserList", jsonAccount);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Performs a share-group action; unlike kickMember there is no argument check, so null values
     * are sent as given into the JSON.
     */
    public boolean shareGroupOpt(String nsid, String actionType, String keepfolder)
            throws JSONException {
        boolean sflag = false;
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "ShareGroupOpt");
        json.put(JCP_NSID, nsid);
        json.put("ActionType", actionType);
        json.put("KeepFolder", keepfolder);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Lists members of a share group filtered by status, parsing each entry with
     * GroupMembersUserInfoParser inside a GroupParser; null means the request failed.
     */
    public Group<GroupMembersUserInfo> getGroupMembers(String nsid, String status)
            throws JSONException {
        GroupParser sGroupParser = new GroupParser(new GroupMembersUserInfoParser());
        sGroupParser.mProtocolV = 1;
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "GetGroupMembers");
        json.put(JCP_NSID, nsid);
        json.put("Status", status);
        Group<GroupMembersUserInfo> sNornevikType = (Group<GroupMembersUserInfo>) commitNetworkRequest(
                json, sGroupParser);
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sNornevikType;
    }

    /**
     * Invites accounts to a share group with a note and role; null or empty nsid or accounts
     * returns false without a request.
     */
    public boolean inviteToShareGroup(String nsid, String note, ArrayList<String> accounts,
                                      String role) throws JSONException {
        boolean sflag = false;
        if (nsid == null || accounts == null || nsid.length() == 0 || accounts.size() == 0) {
            return sflag;
        }
        JSONArray jsonAccount = new JSONArray();
        for (int i = 0; i < accounts.size(); i++) {
            jsonAccount.put(accounts.get(i));
        }
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "InviteToShareGroup");
        json.put(JCP_NSID, nsid);
        json.put("Note", note);
        json.put("UserList", jsonAccount);
        json.put("Role", role);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Lists share groups filtered by status, parsed with ShareGroupInfoParser; null means the
     * request failed.
     */
    public Group<ShareGroupInfo> getShareGroupInfo(String status) throws JSONException {
        GroupParser sGroupParser = new GroupParser(new ShareGroupInfoParser());
        sGroupParser.mProtocolV = 1;
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "GetShareGroupList");
        json.put("Status", status);
        Group<ShareGroupInfo> sNornevikType = (Group<ShareGroupInfo>) commitNetworkRequest(json,
                sGroupParser);
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sNornevikType;
    }

    /**
     * Lists friends in the given group, parsed with FriendInfoParser; null means the request
     * failed.
     */
    public Group<FriendInfo> getFriendList(String groupId) throws JSONException {
        GroupParser sGroupParser = new GroupParser(new FriendInfoParser());
        sGroupParser.mProtocolV = 1;
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "GetFriendList");
        json.put("GroupId", groupId);
        Group<FriendInfo> sNornevikType = (Group<FriendInfo>) commitNetworkRequest(json, sGroupParser);
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sNornevikType;
    }

    /**
     * Sends one [friend id, group id, Base64 remark] triple per friend under UserList; null
     * entries are skipped, and a null or empty list returns false without a request.
     */
    public boolean setFriendInfo(String actionType, ArrayList<FriendInfo> friendlist)
            throws JSONException {
        boolean sflag = false;
        if (friendlist == null || friendlist.size() == 0) {
            return sflag;
        }
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "SetFriendInfo");
        json.put("ActionType", actionType);
        JSONArray sFriendList = new JSONArray();
        for (int i = 0; i < friendlist.size(); i++) {
            JSONArray sarray = new JSONArray();
            FriendInfo sInfo = friendlist.get(i);
            if (sInfo != null) {
                sarray.put(sInfo.mFriendId);
                sarray.put(sInfo.mGroupId);
                sarray.put(new String(Base64.encode(sInfo.mRemark.getBytes(), 0)).trim());
                sFriendList.put(sarray);
            }
        }
        json.put("UserList", sFriendList);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Deletes friends by id, sending the ids as a JSON array of numbers; a null or empty list
     * returns false without a request.
     */
    public boolean delFriend(ArrayList<Long> friendsId) throws JSONException {
        boolean sflag = false;
        if (friendsId == null || friendsId.size() == 0) {
            return sflag;
        }
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "DelFriend");
        JSONArray sarray = new JSONArray();
        for (int i = 0; i < friendsId.size(); i++) {
            sarray.put(friendsId.get(i));
        }
        json.put("UserList", sarray);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Looks up another user with the same signing scheme as getUserInfo but without the length
     * check: for abcdefgh the signed text is abcdefghacdh. Returns the parsed FriendInfo or null
     * on failure, without logging errno.
     */
    public FriendInfo getFriendInfo(String friend) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "GetUserInfo");
        json.put("user", friend);
        String sTemp = friend;
        sTemp = sTemp + sTemp.substring(0, 1)
                + sTemp.substring(sTemp.length() / 3, (sTemp.length() / 3) * 2)
                + sTemp.substring(sTemp.length() - 1, sTemp.length());
        Log.info(TAG, sTemp);
        json.put("sign", Common.encryption("MD5", sTemp.getBytes()));
        FriendInfoParser sInfoParser = new FriendInfoParser();
        sInfoParser.mProtocolV = 1;
        sInfoParser.setType(2);
        FriendInfo sNornevikType = (FriendInfo) commitNetworkRequest(json, sInfoParser);
        return sNornevikType;
    }

    /**
     * Lists friend groups for the given id, parsed with FriendGroupInfoParser; null means the
     * request failed.
     */
    public Group<FriendGroupInfo> getFriendGroup(String groupId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "GetFriendGroup");
        json.put("GroupId", groupId);
        GroupParser sGroupParser = new GroupParser(new FriendGroupInfoParser());
        sGroupParser.mProtocolV = 1;
        Group<FriendGroupInfo> sNornevikType = (Group<FriendGroupInfo>) commitNetworkRequest(json,
                sGroupParser);
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sNornevikType;
    }

    /**
     * Creates a friend group with a Base64 name and returns the parsed FriendGroupInfo, or null on
     * failure.
     */
    public FriendGroupInfo addFriendGroup(String name) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "AddFriendGroup");
        json.put("Name", new String(Base64.encode(name.getBytes(), 0)).trim());
        FriendGroupInfoParser sInfoParser = new FriendGroupInfoParser();
        sInfoParser.setType(2);
        sInfoParser.mProtocolV = 1;
        FriendGroupInfo sNornevikType = (FriendGroupInfo) commitNetworkRequest(json, sInfoParser);
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sNornevikType;
    }

    /**
     * Deletes a friend group by id; true only for a parsed reply with errno 0.
     */
    public boolean delFriendGroup(String groupId) throws JSONException {
        boolean sflag = false;
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "DelFriendGroup");
        json.put("GroupId", groupId);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Renames a friend group, sending the new name as trimmed Base64; true only for errno 0.
     */
    public boolean renameFriendGroup(String groupName, String groupId) throws JSONException {
        boolean sflag = false;
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "RenameFriendGroup");
        json.put("GroupId", groupId);
        json.put("Name", new String(Base64.encode(groupName.getBytes(), 0)).trim());
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * Updates the nickname and icon; the nickname is trimmed, Base64-encoded, trimmed again and
     * stripped of line breaks by deleteN, while the icon is sent as given.
     */
    public boolean setUserInfo(String nickName, String icon) throws JSONException {
        boolean sflag = false;
        JSONObject json = new JSONObject();
        json.put(JCP_CMD, "SetUserInfo");
        json.put("nickName",
                deleteN(new String(Base64.encode(nickName.trim().getBytes(), 0)).trim()));
        json.put("icon", icon);
        NornevikType sNornevikType = commitNetworkRequest(json, new BaseNornevikParser());
        sflag = sNornevikType != null && sNornevikType.getErrno() == 0;
        if (sNornevikType != null && sNornevikType.getErrno() > 0) {
            StatisticesLog.insertErrorNo(sNornevikType.getErrno());
        }
        return sflag;
    }

    /**
     * trim only strips the ends, so this removes every newline left inside the text; ab\ncd\nef
     * becomes abcdef.
     */
    private String deleteN(String name) {
        StringBuilder tempName = new StringBuilder(name);
        while (true) {
            int index = tempName.indexOf("\n");
            if (index == -1) {
                break;
            }
            tempName.delete(index, index + 1);
        }
        return tempName.toString();
    }

    /**
     * Sends a share-group web GET: the common query prefix is filled from stored session and
     * device values, and parameter is appended after an ampersand. Returns the body, or null when
     * any exception occurs.
     */
    private String commitWebGetRequest(String parameter) {
        String sResult = null;
        try {
            UserInfo sUserInfo = AppInitializer.getInstance().getUserInfoPreference().getUserInfo();
            String sRequestUrl = URL_WEB_SHAREDGROUP_PORT + MessageFormat.format(URL_WEB_SHAREDGROUP_COMM_P, PROTOCOLVERSION,
                    sUserInfo.getUid(), sUserInfo.getSid(), URLEncoder.encode(Common.getLocalIpAddress()),
                    Common.getChannelNo(NorneVikApp.getInstance().getApplicationContext()),
                    URLEncoder.encode(AppInitializer.getInstance().getConfiguration().getDeviceInfo().getOSVersion()),
                    URLEncoder.encode(AppInitializer.getInstance().getConfiguration().getDeviceInfo().getDeviceModel()),
                    URLEncoder.encode(Common.getIMEI()))
                    + "&" + parameter;
            Log.info(TAG, sRequestUrl);
            sResult = mHttpApi.doHttpGet(sRequestUrl);
            Log.info(TAG, sResult);
        } catch (Exception e) {
            Log.error(TAG, "commitWebGetRequest", e);
        }

        return sResult;
    }

    /**
     * True only when the reply is JSON whose Ret string is "1"; null, unparsable or missing fields
     * give false.
     */
    public boolean checkWebGetRequestResult(String result) {
        boolean sflag = false;
        if (result == null) {
            return sflag;
        }

        try {
            JSONObject json = new JSONObject(result);
            sflag = json.getString("Ret").equals("1");
        } catch (Exception e) {
            Log.error(TAG, "checkWebGetRequestResult", e);
        }

        return sflag;
    }

    /**
     * Returns the res string of a reply, or an empty string when the reply cannot be parsed or has
     * no res.
     */
    public String getWebGetRequestResultError(String result) {
        String sError = "";
        try {
            JSONObject json = new JSONObject(result);
            sError = json.getString("res");
        } catch (Exception e) {
            Log.error(TAG, "getWebGetRequestResultError", e);
        }
        return sError;
    }

    /**
     * Requests a share link for a path; path is URL-encoded and forceNew becomes 1 or 0. Returns
     * Res.Link when Ret is "1", with an empty link turned into null, and null on any failure.
     */
    public String openSharedGroupUrl(String path, String sharedId, String sharedUrlType,
                                     boolean forceNew) {
        String sParameter = "m=openSGL&Path={0}&ShareId={1}&Type={2}&ForceNew={3}";
        String sresult = commitWebGetRequest(MessageFormat.format(sParameter,
                URLEncoder.encode(path), sharedId, sharedUrlType, forceNew ? "1" : "0"));
        if (checkWebGetRequestResult(sresult)) {
            try {
                JSONObject json = new JSONObject(sresult);
                json = json.getJSONObject("Res");
                String sresult1 = json.getString("Link");
                if (sresult1 != null && sresult1.length() == 0) {
                    sresult1 = null;
                }
                Log.info(TAG, sresult1);
                return sresult1;
            } catch (Exception e) {
                Log.error(TAG, "openSharedGroupUrl", e);
            }
        }
        return null;
    }

    /**
     * Cancels a share link, URL-encoding the link, and returns the raw reply for the caller to
     * check with checkWebGetRequestResult.
     */
    public String cancelAllowInvite(String sharedId, String sharedUrl) {
        String sParameter = "m=cancelSGL&ShareId={0}&Link={1}";
        String sresult = commitWebGetRequest(MessageFormat.format(sParameter,
                sharedId, URLEncoder.encode(sharedUrl)));
        return sresult;
    }

    /**
     * Turns invitations on or off for a share, sending 1 or 0, and returns the raw reply text or
     * null.
     */
    public String setAllowInvite(String sharedId, boolean invite) {
        String sParameter = "m=setAllowInvite&ShareId={0}&Value={1}";
        String sresult = commitWebGetRequest(MessageFormat.format(sParameter,
                sharedId, invite ? 1 : 0));
        return sresult;
    }
}
