/*
 * Builds message rows and writes them through the app's content resolver to
 * NornevikContent.Message.CONTENT_URI. Each public instance method fills a NornevikContent.Message
 * with a title pair, a time and a numeric msgType, then hands it to the private static
 * insertMessage. File-share messages first delete every row matching msgtype=3, then add one row
 * per SharedInfo entry. An upgrade message is added only while no msgtype=1 row exists. The nested
 * PushMessage and FileShare turn a few fields into a JSON string and back, and FileShare stores
 * that string in the message's detail. Callers get the controller from a lazily created singleton.
 */
package com.nornevik.lib.message;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;

import org.json.JSONObject;

/**
 * 消息控制器，可以产生消息
 */
public class MessageController {
    private static final String TAG = MessageController.class.getSimpleName();

    //插入弹框提示
    public void insertAlertHint(String pTitle, String pTwoTitle) {
        NornevikContent.Message sMessage = new NornevikContent.Message();
        sMessage.dateTime = System.currentTimeMillis();
        sMessage.title = pTitle;
        sMessage.twotitle = pTwoTitle;
        // Alert hints are tagged 4 and leave detail unset. The confirm variant below differs only
        // by tag 5 and its detail text.
        sMessage.msgType = 4;
        MessageController.insertMessage(sMessage);
    }

    //插入通知提示
    public void insertConfirmHint(String pTitle, String pTwoTitle, String pDetail) {
        NornevikContent.Message sMessage = new NornevikContent.Message();
        sMessage.dateTime = System.currentTimeMillis();
        sMessage.title = pTitle;
        sMessage.twotitle = pTwoTitle;
        sMessage.msgType = 5;
        sMessage.detail = pDetail;
        MessageController.insertMessage(sMessage);
    }

    //用最新的共享信息替换原有的共享信息
    public void insertFileShareMessage(SharedInfo pSharedInfo) {
        // A null info, a null list or an empty list returns without touching existing rows, so old
        // share rows are removed only when a non-empty replacement arrives.
        if (pSharedInfo != null && pSharedInfo.getSharedInfo() != null && pSharedInfo.getSharedInfo().size() > 0) {
            //删除原来的所有文件共享信息
            if (NornevikContent.count(NorneVikApp.getInstance().getApplicationContext(), NornevikContent.Message.CONTENT_URI, "msgtype=3", null) > 0) {
                // Deletion runs before the inserts, so afterwards the table holds exactly the new
                // list. For example, 5 old share rows and a 2-entry list end as 2 rows.
                NorneVikApp.getInstance().getApplicationContext().getContentResolver()
                        .delete(NornevikContent.Message.CONTENT_URI, "msgtype=3", null);
            }
            //插入最新的共享文件
            int sCount = pSharedInfo.getSharedInfo().size();
            for (int i = 0; i < sCount; i++) {
                // A fresh FileShare per entry means each row's detail JSON holds only that entry's
                // nsid.
                new FileShare().insertFileShareMessage(pSharedInfo.getSharedInfo().get(i));
            }
        }
    }

    //插入Kanbox升级消息
    public void insertUpgradeMessage(NornevikUpgrade pNornevikUpgrade) {
        NornevikContent.Message sMessage = new NornevikContent.Message();
        sMessage.dateTime = System.currentTimeMillis();
        sMessage.title = pNornevikUpgrade.mTitle;
        sMessage.twotitle = pNornevikUpgrade.mTwoTitle;
        sMessage.msgType = 1;
        sMessage.level = 10002;
        //已有升级消息时不再插入
        int scount = NornevikContent.count(NorneVikApp.getInstance().getApplicationContext(), NornevikContent.Message.CONTENT_URI, "msgtype=1", null);
        // A count of 1 or more skips the insert, so the first stored upgrade titles stay until
        // that row is removed elsewhere.
        if (scount == 0) {
            insertMessage(sMessage);
        }
    }

    /**
     * Static so the nested FileShare can share it. The row's columns come from the message's
     * toContentValues.
     */
    private static void insertMessage(NornevikContent.Message pMessage) {
        NorneVikApp.getInstance().getContentResolver()
                .insert(NornevikContent.Message.CONTENT_URI, pMessage.toContentValues());
    }

    /**
     * Only msgId, title, content and webUrl round-trip through the JSON methods. msgTime, imgUrl,
     * ver, startTime and endTime are not written or read there.
     */
    public static class PushMessage {
        public long msgId;
        public long msgTime;

        public String title;
        public String content;
        public String webUrl;

        public String imgUrl;
        public int ver = 0;

        public long startTime;
        public long endTime;

        /**
         * If put throws, the error is logged and the fields added so far are still serialized.
         */
        public String converContent() {
            JSONObject sjsonContent = new JSONObject();
            try {
                sjsonContent.put("sId", msgId);
                sjsonContent.put("title", title);
                sjsonContent.put("content", content);
                sjsonContent.put("weburl", webUrl);
            } catch (Exception e) {
                Log.info(TAG, "PushMessage converContent json error");
            }
            return sjsonContent.toString();
        }

        /**
         * Never returns null. A missing or mistyped key makes getLong or getString throw, and the
         * fields after it stay unset. For example, with no "content" key both content and webUrl
         * remain null.
         */
        public static PushMessage parserContent(String jsonString) {
            PushMessage msg = new PushMessage();
            try {
                JSONObject sjsonContent = new JSONObject(jsonString);
                msg.msgId = sjsonContent.getLong("sId");
                msg.title = sjsonContent.getString("title");
                msg.content = sjsonContent.getString("content");
                msg.webUrl = sjsonContent.getString("weburl");
            } catch (Exception e) {
                Log.info(TAG, "PushMessage converContent json error");
            }
            return msg;
        }
    }

    public static class Contact {
    }

    /**
     * mnSId is set by insertFileShareMessage just before converContent runs, so the JSON always
     * carries the share ID of the entry being inserted.
     */
    public static class FileShare {
        public String mnSId;

        public void insertFileShareMessage(SharedInfo pSharedInfo) {
            NornevikContent.Message sMessage = new NornevikContent.Message();
            // The time comes from the share's creation time, unlike the other message kinds, which
            // stamp the current time.
            sMessage.dateTime = pSharedInfo.getcreateTime();
            sMessage.title = pSharedInfo.getServerPath();
            sMessage.twotitle = pSharedInfo.getInviteName();
            sMessage.msgType = 3;
            mnSId = pSharedInfo.getnsid();//记录
            sMessage.detail = converContent();
            MessageController.insertMessage(sMessage);
        }

        public String converContent() {
            JSONObject sjsonContent = new JSONObject();
            try {
                sjsonContent.put("sId", mnSId);
            } catch (Exception e) {
                Log.info(TAG, "FileShare converContent json error");
            }
            return sjsonContent.toString();
        }

        /**
         * As with PushMessage, a parse failure is logged and a FileShare with a null mnSId is
         * returned rather than null.
         */
        public static FileShare parserContent(String jsonString) {
            FileShare sFileShare = new FileShare();
            try {
                JSONObject sjsonContent = new JSONObject(jsonString);
                sFileShare.mnSId = sjsonContent.getString("sId");
            } catch (Exception e) {
                Log.info(TAG, "FileShare converContent json error");
            }
            return sFileShare;
        }
    }

    public static class NornevikUpgrade {
        public String mTitle;
        public String mTwoTitle;
    }

    private static MessageController mInstance;

    /**
     * Created on the first call, and that same instance is returned after that.
     */
    public static MessageController getInstance() {
        if (mInstance == null) {
            mInstance = new MessageController();
        }
        return mInstance;
    }

    private MessageController() {

    }
}
