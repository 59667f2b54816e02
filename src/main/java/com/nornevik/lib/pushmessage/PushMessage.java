/*
 * Fetches the pushed-notice list from the update server and turns each entry into a
 * MessageController.PushMessage. Each notice is keyed "push" plus its msgId, which prevents
 * duplicates. Entries that are not yet stored and not expired are inserted through the content
 * resolver. Any exception is logged and ends the run.
 */
package com.nornevik.lib.pushmessage;

import com.nornevik.lib.NorneVikApp;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.message.MessageController;
import com.nornevik.lib.provider.NornevikContent;

import org.json.JSONArray;
import org.json.JSONObject;

// Fetches the pushed notices and stores each new, unexpired one as a message-box row (msgType 2).
// Reply: {"msgList":[{"sId":n,"title":"..","content":"..","weburl":"..","time":ms,"end":ms}]}.
public class PushMessage {
    private static final String TAG = "PushMessage";
    public static final String URL_PUSH_MESSAGE = NornevikClientHttpApi.UPDATE_URL + "message.jso";

    public void loadMessage() {
        try {
            String result = NornevikClientHttpApi.getInstance().getPushMessage(URL_PUSH_MESSAGE);
            JSONArray list = new JSONObject(result).getJSONArray("msgList");
            // One timestamp serves the whole batch, both as the default message time and as the
            // expiry cut-off.
            long now = System.currentTimeMillis();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                MessageController.PushMessage push = MessageController.PushMessage.parserContent(item.toString());
                // A missing time falls back to now; a missing end gives 0, which the check below
                // treats as never expiring.
                push.msgTime = item.optLong("time", now);
                push.endTime = item.optLong("end");
                // Example: msgId 17 gives key push17, so a later fetch that finds push17 already
                // stored skips the entry.
                String key = "push" + push.msgId;
                // a notice already stored (even if deleted since) or expired is skipped
                if ((push.endTime > 0 && push.endTime < now) || NornevikContent.Message.checkKey(key) != null) {
                    continue;
                }
                NornevikContent.Message message = new NornevikContent.Message();
                message.msgType = NornevikContent.Message.TYPE_PUSHMESSAGE;
                message.title = push.title;
                message.twotitle = push.content;
                message.detail = push.converContent();
                message.dateTime = push.msgTime;
                message.key = key;
                NorneVikApp.getInstance().getContentResolver()
                        .insert(NornevikContent.Message.CONTENT_URI, message.toContentValues());
            }
        } catch (Exception e) {
            // The first failure, such as a network error or a malformed reply, stops the loop, and
            // rows inserted before it stay in place.
            Log.error(TAG, "loadMessage", e);
        }
    }
}
