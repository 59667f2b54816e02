/*
 * Holds the signed-in account's state in one shared instance that getInstances creates on first
 * use. That state covers session and login ids, upload and download addresses, upgrade offer
 * details, display settings and a small contacts map. logout clears the session and identity
 * fields but keeps loginName, userDir and the contacts, and isLogin reads the two session ids it
 * cleared. Contacts live as a map and can be packed into one string, with getContactsAsString and
 * setContacts(String) as the matching writer and reader. dispose drops the instance so the next
 * getInstances starts empty.
 */
package com.nornevik.lib.entity;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.util.Base64;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.ContactsEntry;

import java.util.HashMap;
import java.util.Iterator;

public class UserInfo implements NornevikType
{
    /**
     * Values for mUpgradeType: 0 no upgrade, 1 optional, 2 required.
     */
    public static final int UPGRADE_TYPE_NO = 0;
    public static final int UPGRADE_TTPE_GENERAL = 1;
    public static final int UPGRADE_TYPE_OBLIGED = 2;

    /**
     * 升级信息
     * */
    private String mUpgradeToVer;// 服务器提示可以升级的版本
    private int mUpgradeType; // 1: 普通升级, 2: 强制升级, 0 没有升级;
    private String mUpgradeUrl; // 升级地址;
    private String mUpgradeMd5;// 升级文件的MD5;
    private long mUpgradeFileSize;// 升级文件的大小;
    private String mUpgradeNote;// 升级时候的提示;

    /**
     * 登录账号,string;
     * */
    private String loginName;

    /**
     * 用户目录,string;
     * */
    private String userDir;

    /**
     * 上次自动备份的时间
     * */
    private long lastBackupTime;

    /**
     * email邮箱账号,string;
     * */
    private String username;

    /**
     * 密码
     * */
    private String password;

    /**
     * phone手机账号号,string;
     * */
    private String phone;

    /**
     * phone手机号status;
     * */
    private int phoneStatus;

    /**
     * email邮箱账号status;
     * */
    private int emailStatus;

    /**
     * 服务器返回的错误码,0 : 表示成功登录;
     * */
    private int errno;

    /**
     * 用户名，对应于email或者mobile,
     * */
    private String uid;

    /**
     * 请求其他接口的凭证(存在有效期)
     * */
    private String sid;

    /**
     * 头像
     * */
    public String mIcon;

    /**
     * 头像host
     * */
    public String mIconHost;

    /**
     * 目前登录账号的昵称(可取代username显示用户身份信息);
     * */
    public String mNickName;

    /**
     * 上传文件的服务器地址,取upload_url数组第一个地址， 为string;
     * */
    private String upurl;

    /**
     * 上传文件的服务器地址的IP地址,单独提供IP地址,以在网络环境差的情况下上传文件用,为string;
     * */
    private String upurlIp;

    /**
     * 服务器的动态URL
     * */
    private String upgradeUrl;

    /** 其他的上传Url **/
    private String[] uploadUrl;

    /** 下载Url **/
    private String[] downloadUrl;

    /** 错误信息 * */
    private String errmsg;

    /**
     * 文件列表显示方式 0表示普通方式 1表示大图排列方式
     * */
    private int viewType = 0;

    /**
     * Maps a contact value to its label. addContact stores ContactsEntry.value as the key and
     * ContactsEntry.key as the value, turning a null label into an empty string.
     */
    private HashMap<String, String> contacts;

    /** 是否建议升级* */
    private int recommandVersion;

    /**
     * Starts at -1 until setPcLogin stores a value.
     */
    private int mPcLogin = -1;

    private static UserInfo mInstances;

    private UserInfo()
    {

    }

    public void setUpgradeToVer(String tover)
    {
        mUpgradeToVer = tover;
    }

    public void setUpgradeType(int type)
    {
        mUpgradeType = type;
    }

    public void setUpgradeDownloadUrl(String upgradeUrl)
    {
        mUpgradeUrl = upgradeUrl;
    }

    public void setUpgradeMd5(String md5)
    {
        mUpgradeMd5 = md5;
    }

    public void setUpgradeFileSize(long size)
    {
        mUpgradeFileSize = size;
    }

    public void setUpgradeNote(String note)
    {
        mUpgradeNote = note;
    }

    public String getUpgradeNote()
    {
        return mUpgradeNote;
    }

    public long getUpgradeFileSize()
    {
        return mUpgradeFileSize;
    }

    public String getUpgradeMd5()
    {
        return mUpgradeMd5;
    }

    public String getUpgradeDownloadUrl()
    {
        return mUpgradeUrl;
    }

    public String getUpgradeToVer()
    {
        return mUpgradeToVer;
    }

    public int getUpgradeType()
    {
        // 当前版本已是目标版本时不再进行升级动作;
        if (mUpgradeType != UserInfo.UPGRADE_TYPE_NO)
        {
            // With mUpgradeToVer equal to the version name read from the app context, a stored
            // type of 2 still returns 0. A stored 0 is returned without reading the version at
            // all.
            String sVersionName = Common.getSoftwareVersionName(NorneVikApp.getInstance().getApplicationContext());
            return (mUpgradeToVer != null && mUpgradeToVer.equals(sVersionName)) ? UserInfo.UPGRADE_TYPE_NO : mUpgradeType;
        }
        return mUpgradeType;
    }

    public static UserInfo getInstances()
    {
        if (mInstances == null)
        {
            mInstances = new UserInfo();
        }
        return mInstances;
    }

    public void logout()
    {
        // Clears the session ids, upload address, phone, email name and both statuses, and sets
        // the upgrade type to 0. loginName, userDir, password, upurlIp, the URL lists and contacts
        // are left as they are.
        uid = null;
        sid = null;
        upurl = null;
        phone = null;
        username = null;
        phoneStatus = 0;
        emailStatus = 0;
        mUpgradeType = 0;

    }

    public boolean isLogin()
    {
        // Counts as signed in while either sid or uid is set; after logout both are null, so this
        // returns false.
        return !(sid == null && uid == null);
    }

    public long getLastBackupTime()
    {
        return lastBackupTime;
    }

    public void setLastBackupTime(long lastBackupTime)
    {
        this.lastBackupTime = lastBackupTime;
    }

    public void setUploadUrlList(String[] uploadurllist)
    {
        uploadUrl = uploadurllist;
        // The first upload address is copied to upurl only when upurl is empty. With upurl null
        // and the list {u1, u2}, upurl becomes u1 and upurlIp is cleared. An upurl already set,
        // for example by setUpUrl, is kept, and the list is only stored.
        if (upurl == null || upurl.length() == 0)
        {
            if (uploadUrl != null && uploadUrl.length > 0)
            {
                upurl = uploadUrl[0];
                upurlIp = null;
            }
        }
    }

    public String[] getUploadUrlList()
    {
        return uploadUrl;
    }

    public void setPcLogin(int pcLogin)
    {
        mPcLogin = pcLogin;
    }

    public int getPcLogin()
    {
        return mPcLogin;
    }

    public void setloginName(String name)
    {
        loginName = name;
    }

    public String getloginName()
    {
        // Falls back to username and writes it into loginName. After one call with loginName
        // empty, it stays equal to that username even if setUsername later changes it.
        if (loginName == null || loginName.length() == 0)
        {
            loginName = username;
        }
        return loginName;
    }

    public boolean getloginNameStatus()
    {
        boolean status = true;
        // The login name is compared with username to pick the status: equal reads the email
        // status, anything else reads the phone status. Only a status of 1 gives true.
        if (loginName.equals(username))
        {
            status = emailStatus == 1 ? true : false;
        }
        else
        {
            status = phoneStatus == 1 ? true : false;
        }
        return status;
    }

    public void setUserDir(String dirName)
    {
        userDir = dirName;
    }

    public String getUserDir()
    {
        // Same fallback as getloginName: an empty userDir takes username and keeps it.
        if (userDir == null || userDir.length() == 0)
        {
            userDir = username;
        }
        return userDir;
    }

    public void setphone(String phone)
    {
        this.phone = phone;
    }

    public String getphone()
    {
        return phone;
    }

    public void setphoneStatus(int status)
    {
        this.phoneStatus = status;
    }

    public int getphoneStatus()
    {
        return phoneStatus;
    }

    public void setEmailStatus(int status)
    {
        this.emailStatus = status;
    }

    public int getEmailStatus()
    {
        return emailStatus;
    }

    public void setDownLoadUrl(String[] downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }

    public String[] getDownLoadUrl()
    {
        return downloadUrl;
    }

    public String getDownLoadUrl(int index)
    {
        // Returns null for a null list or an index outside 0..length-1. By contrast,
        // getOneDownLoadUrl returns an empty string when the list is null or the index is past the
        // end.
        if (index >= 0 && downloadUrl != null && downloadUrl.length > index)
        {
            return downloadUrl[index];
        }
        else
        {
            return null;
        }
    }

    public String getOneDownLoadUrl(int index)
    {
        String defaultUrl = "";
        if (downloadUrl == null)
        {
            return defaultUrl;
        }
        else if (downloadUrl.length > index)
        {
            defaultUrl = downloadUrl[index];
        }
        return defaultUrl;
    }

    @Override
    public void setErrno(int errno)
    {
        this.errno = errno;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public void setSid(String sid)
    {
        this.sid = sid;
    }

    public void setErrMsg(String errmsg)
    {
        this.errmsg = errmsg;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setUserPassword(String password)
    {
        this.password = password;
    }

    public void setUpUrlIp(String ip)
    {
        upurlIp = ip;
    }

    public void setUpUrl(String url)
    {
        upurl = url;
    }

    /**
     * Descr : 已弃用的功能
     */
    @Deprecated
    public void setUpgradeUrl(String upgradeUrl)
    {
        this.upgradeUrl = upgradeUrl;
    }

    public void setViewType(int viewType)
    {
        this.viewType = viewType;
    }

    @Override
    public int getErrno()
    {
        return errno;
    }

    public String getUid()
    {
        return uid;
    }

    public String getSid()
    {
        return sid;
    }

    public String getErrMsg()
    {
        return errmsg;
    }

    public String getUsername()
    {
        return username;
    }

    public String getUserPassword()
    {
        return password;
    }

    public String getUpUrl()
    {
        return upurl;
    }

    public String getUpUrlIp()
    {
        return upurlIp;
    }

    /**
     * Descr : 已弃用的功能
     */
    @Deprecated
    public String getUpgradeUrl()
    {
        return upgradeUrl;
    }

    public int getViewType()
    {
        return viewType;
    }

    public void setContacts(HashMap<String, String> contacts)
    {
        this.contacts = contacts;
    }

    public void setContacts(String str)
    {
        HashMap<String, String> map;
        String splite1 = ",";
        String splite2 = ";";
        map = new HashMap<String, String>();

        // Reads the string written by getContactsAsString, splitting entries on ';'. An entry
        // containing ',' gives a decoded key and a decoded value, and one without gives a decoded
        // key with an empty value. A null or empty string yields an empty map, never null.
        if (str != null && str.length() > 0)
        {
            String[] contacts = str.split(splite2);
            for (String strContact : contacts)
            {
                if (strContact.contains(","))
                {
                    String[] strs = strContact.split(splite1);
                    map.put(base64Decode(strs[0]), base64Decode(strs[1]));
                }
                else
                {
                    map.put(base64Decode(strContact), "");
                }

            }
        }
        this.contacts = map;
    }

    public HashMap<String, String> getContacts()
    {
        return contacts;
    }

    public String getContactsAsString()
    {
        StringBuffer sBuffer = new StringBuffer();
        String splite1 = ",";
        String splite2 = ";";

        // A null or empty map gives an empty string, which setContacts(String) reads back as an
        // empty map.
        if (contacts == null || contacts.size() == 0)
        {
            return "";
        }
        else
        {
            Iterator<String> keySet = contacts.keySet().iterator();
            while (keySet.hasNext())
            {
                String sKey = keySet.next();
                sBuffer.append(base64Encode(sKey));
                String sValue = contacts.get(sKey);
                // The ',' and encoded value are written only for a non-empty value, and every
                // entry ends with ';'. For example, {k1=v1, k2=""} becomes E(k1),E(v1);E(k2); in
                // map iteration order, where E is the base64 encoding.
                if (sValue != null && sValue.length() > 0)
                {
                    sBuffer.append(splite1);
                    sBuffer.append(base64Encode(contacts.get(sKey)));
                }
                sBuffer.append(splite2);
            }
            return sBuffer.toString();
        }

    }

    public void addContact(ContactsEntry contact)
    {
        if (contacts == null)
        {
            contacts = new HashMap<String, String>();
        }
        // Caps the map by removing one entry once more than 100 are held. At 101 entries one is
        // dropped before the put, so a new contact keeps the count at 101. The dropped entry is
        // the first key in HashMap iteration order, which follows hashing rather than the order
        // contacts were added.
        if (contacts.size() > 100)
        {
            Iterator<String> keys = contacts.keySet().iterator();
            if (keys.hasNext())
            {
                contacts.remove(keys.next());
            }
        }
        contacts.put(contact.value, (contact.key == null) ? "" : contact.key);
    }

    public int getRecommandVersion()
    {
        return recommandVersion;
    }

    public void setRecommandVersion(int recommandVersion)
    {
        this.recommandVersion = recommandVersion;
    }

    private String base64Decode(String str)
    {
        // Both helpers pass flag 0 to the Base64 utility and convert between bytes and text with
        // the platform default charset.
        return new String(Base64.decode(str.getBytes(), 0));
    }

    private String base64Encode(String str)
    {
        return new String(Base64.encode(str.getBytes(), 0));
    }
    

    /**
     * 释放单例实例
     */
    public void dispose()
    {
        // After this the next getInstances returns a new object with every field at its default,
        // including mPcLogin back at -1 and contacts null.
        mInstances = null;
    }
}
