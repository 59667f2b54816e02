/*
 * Uploads one local file in 4 MB chunks, first asking the server about each chunk's content id so
 * that chunks it already holds are skipped, a partial chunk resumes from a server-given offset,
 * and the rest are sent through HttpUpload. Callers run uploadPre, which checks the login data, SD
 * card and task, picks the endpoint (pinging alternatives after a slow upload) and sets maid, and
 * then uploading, which drives queryChunk and uploadOneChunk per chunk and finally computes mgcid.
 * Every outcome reaches the NornevikUploadListener through nornevikUploadEnded, which forwards
 * errors at any chunk but success only at the last one. cancel sets a flag that the loops check
 * between steps.
 */
package com.nornevik.lib.uploadtask;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.log.Log;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.sharepreference.UserInfoPreference;
import com.nornevik.lib.upload.HttpUpload;
import com.nornevik.lib.upload.UploadListener;
import com.nornevik.lib.util.Base64;
import com.nornevik.lib.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class NornevikUpload {

    /************************* final params. ***********************/

    private static final String TAG = NornevikUpload.class.getName();
    /**
     * CHUNK_SIZE is KB * KB * 4 = 4,194,304 bytes.
     */
    private static final int KB = 1024;

    /************************* http request url params ************************/

    private static final String URL_PARAMS_TYPE = "type=2";
    /**
     * The protocol type goes only on the chunk query URL and the phone type only on the upload
     * URL; URL_PARAMS_TYPE goes on both.
     */
    private static final String URL_PARAMS_PROTOCOL = "protocoltype=0";
    private static final String URL_PARAMS_PHONE_TYPE = "phonetype=0";

    /************************** final params. *******************************/
    private static final int CHUNK_SIZE = KB * KB * 4;

    /************************** variable params **************************/
    private NornevikUploadListener mNornevikUploadListener;
    /**
     * Receives HttpUpload callbacks and relays them into this object's forwarding methods.
     */
    private TaskUploadListener mTaskUploadListener;

    /**
     * Kept so cancel can stop the transfer or query in flight; each is replaced on the next upload
     * or query attempt.
     */
    private HttpUpload mHttpUpload;
    private HttpPost mHttpRequest;

    /**
     * nornevikUploadEnded forwards a success only at the last chunk (mcurrChunkCount ==
     * mchunkCount - 1). Errors are always forwarded.
     */
    private int mchunkCount;
    /**
     * Result of the latest queryChunk: -1 means the server already holds the chunk, -2 means it
     * answered 10906 or 10907, and 0 means anything else; it is reset to 0 at the start of each
     * query.
     */
    private int mchunkcode;
    private int mcurrChunkCount;
    /**
     * Action id from Common.getAid, set in uploadPre and sent with every query and upload of this
     * file.
     */
    private String maid;
    /**
     * Set when all chunks are done: the single chunk's id, or a SHA-1 digest of the concatenated
     * 20-byte chunk ids.
     */
    private String mgcid;
    /**
     * Bytes of the current chunk that the server reports it already has (answer 10904); the upload
     * then starts that far into the chunk.
     */
    private int mchunkOffset;

    private boolean mCancel;
    /**
     * Keeps the started callback to one call for the life of this object.
     */
    private boolean mStarted;

    /**
     * Loaded once in the constructor; uploadPre may change its upload address and save it.
     */
    private UserInfo mUserInfo;

    /**
     * Set by uploadPre, so uploading needs a successful uploadPre before it runs.
     */
    private File muploadFile;
    private UploadTaskInfo mcurrTask;

    private UserInfoPreference mUserInfoPreference;

    /**
     * Status of the latest uploadOneChunk: 0 on success, the server code, or 4 for failures
     * treated as retryable; uploading reads it to decide on a retry.
     */
    private int muploadChunkCode;

    /**
     * The auto type adds the task's hash and ifrot=1 to both the chunk query and the upload.
     */
    public static final int UPLOAD_TYPE_AUTO = 1;     // auto upload
    public static final int UPLOAD_TYPE_NONE = 2;     // normal uploads
    private int mUploadType = UPLOAD_TYPE_NONE;

    /** 是否进行ping检测切换上传ip */
    private boolean mIsPing;
    /** ping的次数 */
    private int mPingCount;
    /**
     * Current endpoint; UrlIp is used instead of Url whenever it is non-null.
     */
    private UrlEntity mUrlEntity;

    /** 计算上传速度 */
    private long mUploadStartTime;
    private long mUploadEndTime;

    /**
     * Any value other than UPLOAD_TYPE_AUTO behaves like UPLOAD_TYPE_NONE; it must be set before
     * uploading to affect the requests.
     */
    public void setUploadType(int type){
        this.mUploadType = type;
    }

    public NornevikUpload(UploadTaskInfo sTask, NornevikUploadListener sNornevikUploadListener) {

        this.mcurrTask = sTask;
        this.mNornevikUploadListener = sNornevikUploadListener;
        this.mTaskUploadListener = new TaskUploadListener();

        this.mUserInfoPreference = AppInitializer.getInstance().getUserInfoPreference();
        this.mUserInfo = mUserInfoPreference.getUserInfo();
    }

    private boolean iscancel() {
        return mCancel;
    }

    /**
     * Null-safe string equality where two nulls count as equal.
     */
    private static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Sets the flag and aborts any running HttpUpload or chunk query. The loops notice the flag at
     * their next check and report code 1 with state 3.
     */
    public void cancel() {
        Log.info(TAG, "cancel");
        mCancel = true;
        if (mHttpUpload != null) {
            mHttpUpload.cancel();
        }
        if (mHttpRequest != null) {
            mHttpRequest.abort();
        }
    }

    /**
     * Each false return has already reported its code to the listener: 2 for missing login name or
     * upload URL, 7 for no SD card, 6 for a missing task or file, 1 for cancel. As mchunkCount is
     * still 0, the chunk test in nornevikUploadEnded fails and these errors go through its error
     * branch.
     */
    public boolean uploadPre() {
        if (mUserInfo == null || mUserInfo.getloginName() == null || mUserInfo.getloginName().length() == 0
                || mUserInfo.getUpUrl() == null || mUserInfo.getUpUrl().length() == 0) {
            this.nornevikUploadEnded(new UploadException(2), 4);
            return false;
        }

        if (!Common.isSDCardAvailable()) {
            this.nornevikUploadEnded(new UploadException(7), 4);
            return false;
        }

        /** 进行ping检测切换上传ip */
        if (mIsPing && mUrlEntity != null && mPingCount < 3){
            mUrlEntity.Rate = 0;
            mPingCount++;

            PingUploadUrlManager sPingManager = new PingUploadUrlManager(mUserInfo.getUploadUrlList(), mUrlEntity);
            UrlEntity sUrlEntity = sPingManager.executePingAll();

            /** 如果原来的上传IP和ping得到的IP不一样，最重要的是ping的速率比原来的速率大，才切换 */
            if (sUrlEntity != null
                    && (!sameText(sUrlEntity.Url, mUrlEntity.Url) || !sameText(sUrlEntity.UrlIp, mUrlEntity.UrlIp))
                    && (sUrlEntity.Rate > mUrlEntity.Rate)){
                // When the ping result carries a positive old rate, the old and new rates are
                // reported to the server; a failure there is only logged and the switch goes
                // ahead.
                if (sUrlEntity.oldRate > 0){
                    try {
                        NornevikClientHttpApi.getInstance().upUrlRate(mUserInfo.getUid(), sUrlEntity.oldUrlIp, String.valueOf(sUrlEntity.oldRate), sUrlEntity.UrlIp, String.valueOf(sUrlEntity.Rate));
                    } catch (Exception e) {
                        Log.error(TAG, "", e);
                    }
                }

                mUrlEntity = sUrlEntity;

                // 更新sdk中保存的地址和ip
                try {
                    URI sUri = new URI(mUrlEntity.Url);
                    mUrlEntity.UrlIp = sUri.getScheme() + "://" + mUrlEntity.UrlIp;

                    mUserInfo.setUpUrlIp(mUrlEntity.UrlIp);
                    mUserInfo.setUpUrl(mUrlEntity.Url);
                } catch (Exception e){
                }

                // save
                mUserInfoPreference.save();
            }

            // One ping per slow-upload signal; the next uploadPre takes the saved-address branch
            // unless another slow upload sets the flag again.
            mIsPing = false;
        } else {
            // 使用保存的上传地址
            mUrlEntity = new UrlEntity();
            // Also reached when a ping is pending but three have already been done.
            mUrlEntity.Url = mUserInfo.getUpUrl();
            mUrlEntity.UrlIp = mUserInfo.getUpUrlIp();
        }

        // check parameters.
        if (mcurrTask == null || mcurrTask.filePath == null || mcurrTask.filePath.length() == 0
                || mcurrTask.fileName == null || mcurrTask.fileName.length() == 0) {
            this.nornevikUploadEnded(new UploadException(6), 4);
            return false;
        }

        {
            if (mcurrTask == null) {
                return false;
            }

            muploadFile = new File(Common.getFileFullPath(mcurrTask.filePath, mcurrTask.fileName));
            if (!muploadFile.exists()) {
                this.nornevikUploadEnded(new UploadException(6), 4);
                return false;
            }

            if (iscancel()) {
                this.nornevikUploadEnded(new UploadException(1), 3);
                return false;
            }

            if (mcurrTask == null) {
                return false;
            }

            // Recorded here and passed to HttpUpload as the total length for every chunk.
            mcurrTask.fileLength = muploadFile.length();
        }

        maid = Common.getAid();

        if (iscancel()) {
            this.nornevikUploadEnded(new UploadException(1), 3);
            return false;
        }

        return true;
    }

    /**
     * Returns true once every chunk has been skipped or sent; success itself reaches the listener
     * only through HttpUpload's uploadEnded callback on the last chunk.
     */
    public boolean uploading() {
        if (!iscancel()) {
            mUploadStartTime = System.currentTimeMillis();

            long fileSize = muploadFile.length();
            // Ceiling division, e.g. 10,485,760 bytes gives 2 full chunks plus 2,097,152 left
            // over, so 3 chunks; a zero-length file gives 0, the loop is skipped and mgcid is
            // taken over an empty array.
            int count = (int) (fileSize / CHUNK_SIZE) + (((fileSize % CHUNK_SIZE) > 0) ? 1 : 0);
            mchunkCount = count;

            long startPos = 0;
            int chunkLength = 0;
            String chunkCid = "";

            // Holds 20 bytes per chunk id; it is filled only when there is more than one chunk.
            byte[] gcidByteArray = new byte[count * 20];

            String sUrl;
            StringBuilder baseparmas = new StringBuilder();
            // sessionid stays as the MessageFormat placeholder {0} so the sid is read at each
            // chunk; URLEncoder writes spaces as "+", which are turned into "%20".
            baseparmas.append("userid=").append(mUserInfo.getUid())
                    .append("&sessionid={0}")
                    .append("&actionid=").append(maid)
                    .append("&filesize=").append(fileSize)
                    .append("&").append(URL_PARAMS_TYPE)
                    .append("&").append(URL_PARAMS_PHONE_TYPE)
                    .append("&chunkCount=").append(count)
                    .append("&fileName=").append(URLEncoder.encode(mcurrTask.serverPath).replace("+", "%20"));

            // retry counts consecutive failures of the same chunk and is cleared after a chunk
            // succeeds.
            int i = 0;
            int retry = 0;

            while (i < count) {
                // Read by nornevikUploadEnded to decide whether a null result is forwarded.
                mcurrChunkCount = i;

                if (iscancel()) {
                    this.nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }

                // The smaller of CHUNK_SIZE and the bytes left; the third chunk of the
                // 10,485,760-byte file is 2,097,152 bytes.
                chunkLength = (int) (((fileSize - startPos) > CHUNK_SIZE) ? CHUNK_SIZE : (fileSize - startPos));
                long endPos = startPos + chunkLength;

                Log.info(TAG, "startPos:" + startPos + "  endPos:" + endPos);
                if (!muploadFile.exists()) {
                    this.nornevikUploadEnded(new UploadException(6), 4);
                    return false;
                }

                // 计算分块CID
                chunkCid = Common.getFile4MCID(muploadFile, startPos, endPos);

                // An empty id is treated like an unreadable file, code 6.
                if (chunkCid == null || chunkCid.length() == 0) {
                    this.nornevikUploadEnded(new UploadException(6), 4);
                    return false;
                }

                // With one chunk the array is not needed, since that chunk's id becomes mgcid.
                if (count > 1) {
                    System.arraycopy(Common.hexStringToByteArray(chunkCid), 0, gcidByteArray, i * 20, 20);
                }

                //通过chunkCID向服务器验证
                if (!queryChunk(mUserInfo.getUid(), maid, chunkCid, i, count, fileSize)) {
                    // queryChunk has already reported the failure.
                    return false;
                }

                if (iscancel()) {
                    this.nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }

                // The server already holds this chunk, so the position moves on without sending it
                // and progress reports the new position.
                if (mchunkcode == -1) {

                    //可以秒
                    startPos += chunkLength;

                    this.nornevikUploadProgress(startPos);

                } else {

                    // dataoffset carries the resume offset from queryChunk, 0 unless the server
                    // answered 10904.
                    StringBuilder strParams = new StringBuilder();
                    strParams.append("&pos=").append(startPos)
                            .append("&chunkIndex=").append(i)
                            .append("&chunkCid=").append(chunkCid)
                            .append("&chunkLength=").append(chunkLength)
                            .append("&dataoffset=").append(mchunkOffset)
                            .append("&uploadType=").append(mUploadType == UPLOAD_TYPE_AUTO ? "1" : "0");

                    if(mUploadType == UPLOAD_TYPE_AUTO){
                        strParams.append("&hash=" + mcurrTask.autoUploadHash);
                        strParams.append("&ifrot=1");
                    }

                    sUrl = new StringBuilder().append(mUrlEntity.UrlIp == null ? mUrlEntity.Url : mUrlEntity.UrlIp).append("?")
                            .append(baseparmas.toString())
                            .append(strParams.toString()).toString();

                    // Fills {0} with the current sid.
                    sUrl = MessageFormat.format(sUrl, mUserInfo.getSid());

                    // Sends from the absolute file position plus the offset, and the chunk length
                    // minus the offset, e.g. offset 1,000 on a 4,194,304-byte chunk at 0 sends
                    // 4,193,304 bytes from position 1,000.
                    if (!uploadOneChunk(sUrl, startPos + mchunkOffset, endPos, chunkLength - mchunkOffset)) {

                        // 只有这些错误码才重试
                        if (muploadChunkCode != 10901
                                && muploadChunkCode != 10902
                                && muploadChunkCode != 4
                                && (muploadChunkCode < 10301 || muploadChunkCode > 10304)) {
                            // Codes outside the retry set end the upload here; uploadOneChunk
                            // reports such failures itself.
                            return false;
                        }

                        //跳转到开始，准备同一个Chunk进行重试
                        i--;
                        // The decrement above and the increment at the loop end repeat the same
                        // chunk; the fourth consecutive failure ends the upload with code 8, so
                        // one chunk gets at most four attempts.
                        retry++;

                        // 防范死循环，如果重试超过3次就中断
                        if (retry > 3) {
                            this.nornevikUploadEnded(new UploadException(8), 4);
                            return false;
                        }

                        if (iscancel()) {
                            this.nornevikUploadEnded(new UploadException(1), 3);
                            return false;
                        }

                        try {
                            // cancel does not interrupt this thread, so a cancel during the
                            // 30-second wait is seen only when the wait ends.
                            Thread.sleep(30 * 1000);
                        } catch (InterruptedException e) {
                        }
                        if (iscancel()) {
                            this.nornevikUploadEnded(new UploadException(1), 3);
                            return false;
                        }

                    } else {
                        //上传成功，进行下个Chunk
                        startPos = endPos;
                        // The chunk was sent from its offset up to endPos, so the next chunk
                        // starts at endPos.
                        retry = 0;
                    }
                }

                i++;
            }

            if (count == 1) {
                mgcid = chunkCid;
            } else {
                mgcid = Common.encryption("SHA-1", gcidByteArray);
            }

            return true;
        }

        // Reached only if cancel came before the loop started.
        this.nornevikUploadEnded(new UploadException(1), 3);
        return false;
    }

    /**
     * Posts the chunk's description as JSON up to three times: 0 with errno 0 marks it as held,
     * 10904 gives a resume offset, 10723 fails with 8 and 10801 to 10803 fail with 9. 10301 to
     * 10304 trigger autoLogin and another attempt, and other answers retry at once; only
     * exceptions wait 30 seconds first.
     */
    public boolean queryChunk(String uid, String aid, String cid, int chunkIndex, int chunkCount, long filesize) {
        // The query URL carries only protocol and type; the user and chunk data go in the JSON
        // body.
        String sUrl = new StringBuilder().append(mUrlEntity.UrlIp == null ? mUrlEntity.Url : mUrlEntity.UrlIp).append("?")
                .append(URL_PARAMS_PROTOCOL).append("&").append(URL_PARAMS_TYPE).toString();

        int count = 0;
        // Reset so an offset or code from the previous chunk is not reused.
        mchunkOffset = 0;
        mchunkcode = 0;

        do {
            count++;
            try {
                if (iscancel()) {
                    this.nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }

                JSONObject params = new JSONObject();
                params.put("sid", mUserInfo.getSid());
                params.put("uid", uid);
                params.put("aid", aid);
                params.put("chunkCid", cid);
                params.put("chunkIndex", String.valueOf(chunkIndex));
                params.put("chunkCount", String.valueOf(chunkCount));
                params.put("fileSize", String.valueOf(filesize));
                params.put("phoneType", "0");
                // The server path is Base64 here but URL-encoded in the upload URL; getBytes uses
                // the platform default charset and trim strips whitespace around the result.
                params.put("fileName", new String(Base64.encode(mcurrTask.serverPath.getBytes(), 0)).trim());

                params.put("uploadType", mUploadType == UPLOAD_TYPE_AUTO ? "1" : "0");

                if(mUploadType == UPLOAD_TYPE_AUTO){
                    params.put("hash", mcurrTask.autoUploadHash);
                    params.put("ifrot", "1");
                }

                // Stored so cancel can abort it.
                mHttpRequest = new HttpPost(sUrl);
                if (iscancel()) {
                    this.nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }

                // Statistics counters: 1 before each query, 2 when a chunk is skipped, 4 for a
                // timeout, 3 for other exceptions.
                NornevikContent.StatisticesLog.insertUploadSecondkill(1);

                String content = NornevikClientHttpApi.getInstance().queryChunk(mHttpRequest, params);

                int errno = NornevikClientHttpApi.getJsonError(content);

                if (errno != 0){
                    NornevikContent.StatisticesLog.insertErrorNo(errno);
                }

                // A reply without DATA or secondKill throws, which takes the exception path and
                // its 30-second wait.
                JSONObject jsonObj = new JSONObject(content);
                JSONObject sdata = jsonObj.getJSONObject("DATA");

                int secondKill = sdata.getInt("secondKill");

                // A chunk is skipped only when both the error number and secondKill are 0.
                if (errno == 0 && secondKill == 0) {
                    mchunkcode = -1;//秒传。虚拟状态码
                    NornevikContent.StatisticesLog.insertUploadSecondkill(2);
                    return true;
                } else if (secondKill == 10904) {
                    // mchunkcode stays 0, so uploading sends the rest of the chunk starting at
                    // this offset.
                    mchunkOffset = sdata.getInt("offset");
                    return true;
                } else if (secondKill == 10906
                        || secondKill == 10907) {
                    // Marked and then asked again at the next attempt.
                    mchunkcode = -2;
                } else if (secondKill >= 10301 && secondKill <= 10304) {
                    // 重新获取Token
                    Common.autoLogin();

                } else if (secondKill == 10723) {
                    this.nornevikUploadEnded(new UploadException(8), 4);
                    return false;
                } else if (secondKill == 10801
                        || secondKill == 10803
                        || secondKill == 10802) {
                    this.nornevikUploadEnded(new UploadException(9), 4);
                    return false;
                }

            } catch (Exception e) {

                if (e.getMessage() != null && e.getMessage().contains("timed out")) {
                    NornevikContent.StatisticesLog.insertUploadSecondkill(4);
                }else{
                    NornevikContent.StatisticesLog.insertUploadSecondkill(3);
                }

                Log.error(TAG, "queryChunk", e);

                if (iscancel()) {
                    this.nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }

                try {
                    Thread.sleep(30 * 1000);
                } catch (Exception ex) {
                }

                if (iscancel()) {
                    this.nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }
            }

            // 3次尝试机会
        } while (count < 3);

        // Three attempts passed without a deciding answer, so the upload fails with code 8.
        if (mchunkcode == -2 || mchunkcode == 0) {
            this.nornevikUploadEnded(new UploadException(8), 4);
            return false;
        }

        return true;
    }

    /**
     * Opens the file anew for each attempt and returns true only when HttpUpload returns 0. 10301
     * to 10304 call autoLogin, and 10901 or 10902 return false unreported for uploading to retry;
     * other codes are reported as 9 or 8. The stream is closed in finally.
     */
    public boolean uploadOneChunk(String sUrl, long startPos, long endPos, int chunkLength) {
        FileInputStream mFileInputStream = null;

        try {

            mFileInputStream = new FileInputStream(muploadFile);
            Log.debug(TAG, sUrl);

            if (iscancel()) {
                this.nornevikUploadEnded(new UploadException(1), 3);
                return false;
            }

            // Cleared so an exception thrown by the upload does not leave the previous chunk's
            // code behind.
            muploadChunkCode = 0;
            mHttpUpload = NornevikClientHttpApi.getInstance().uploadFile(sUrl, mTaskUploadListener);
            muploadChunkCode = mHttpUpload.upload(mFileInputStream, mcurrTask.fileLength, startPos, chunkLength, mcurrTask.fileName);
            Log.info(TAG, "muploadChunkCode=" + muploadChunkCode);

            if (muploadChunkCode == 0) {
                return true;
            } else {
                NornevikContent.StatisticesLog.insertErrorNo(muploadChunkCode);

                if (iscancel()) {
                    this.nornevikUploadEnded(new UploadException(1), 3);
                    return false;
                }

                // Not reported; uploading retries these codes after autoLogin.
                if (muploadChunkCode >= 10301 && muploadChunkCode <= 10304) {
                    Common.autoLogin();
                } else if (muploadChunkCode == 10901
                        || muploadChunkCode == 10902) {
                    // 由调用方重试
                    return false;
                } else if (muploadChunkCode == 10801
                        || muploadChunkCode == 10803
                        || muploadChunkCode == 10802) {
                    this.nornevikUploadEnded(new UploadException(9), 4);
                    return false;
                }else{
                    this.nornevikUploadEnded(new UploadException(8), 4);
                }

                return false;
            }

        } catch (FileNotFoundException e) {

            if (iscancel()) {
                this.nornevikUploadEnded(new UploadException(1), 3);
            } else {
                this.nornevikUploadEnded(new UploadException(6), 4);
                Log.error(TAG, "uploadOneChunk", e);
            }

            return false;
        } catch (UploadException ex) {
            if (iscancel()) {
                this.nornevikUploadEnded(new UploadException(1), 3);

            } else {
                int e = ex.getCode();
                // Code 4 is not reported; storing it makes uploading retry the chunk.
                if(4 == e){
                    muploadChunkCode = e;
                } else if (e == 1) {
                    //手动停止上传
                    this.nornevikUploadEnded(ex, 3);
                } else {
                    this.nornevikUploadEnded(ex,4);
                }

                Log.error(TAG, "uploadOneChunk", ex);
            }

            return false;
        } catch (IOException e) {
            if (iscancel()) {
                this.nornevikUploadEnded(new UploadException(1), 3);
            } else {
                this.nornevikUploadEnded(new UploadException(8), 4);
            }
            Log.error(TAG, "uploadOneChunk", e);

            return false;
        } catch (Exception e) {
            // 其他异常按可重试处理
            muploadChunkCode = 4;

            // Unexpected exceptions are not reported; code 4 makes uploading retry the chunk.
            return false;
        } finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Forwarded once per file, at the first chunk actually sent.
     */
    private void nornevikUploadStarted(int chunkSize) {
        if (mNornevikUploadListener != null && !mStarted) {
            mStarted = true;
            // The value is whatever HttpUpload passed to uploadStarted.
            mNornevikUploadListener.nornevikUploadStarted(chunkSize);
        }
    }

    /**
     * Receives both positions from skipped chunks and sizes from HttpUpload callbacks.
     */
    private void nornevikUploadProgress(long uploadSize) {
        if (mNornevikUploadListener != null) {
            mNornevikUploadListener.nornevikUploadProgress(uploadSize);
        }
    }

    /**
     * Errors always reach the listener. A null (success) result is forwarded, and triggers the
     * speed check, only at the last chunk.
     */
    private void nornevikUploadEnded(UploadException e, int state) {
        // With 3 chunks, a null result is forwarded only while mcurrChunkCount is 2; before the
        // chunk loop mchunkCount is 0, so this test fails and only errors are forwarded.
        if (mcurrChunkCount == mchunkCount - 1) {
            if (mNornevikUploadListener != null) {
                mNornevikUploadListener.nornevikUploadEnded(e, state);
            }

            if (e == null){
                checkSwitchUploadIp();
            }
        } else if (e != null) {

            // 只有出错时才回调
            if (mNornevikUploadListener != null) {
                mNornevikUploadListener.nornevikUploadEnded(e, state);
            }
        }
    }

    private void checkSwitchUploadIp(){
        if (mcurrTask != null){
            try {
                mUploadEndTime = System.currentTimeMillis();
                long sFileSize = mcurrTask.fileLength;
                // Bytes per second over whole seconds, e.g. 8,388,608 bytes in 500 s gives 16,777;
                // under one second the divisor is 0, the ArithmeticException is caught and logged,
                // and nothing changes.
                long uploadRate = sFileSize / ((mUploadEndTime - mUploadStartTime)/1000);
                Log.info(TAG, "sFileSize=" + sFileSize + "      mUploadEndTime - mUploadStartTime=" + (mUploadEndTime - mUploadStartTime)/1000 );
                // 20,480 bytes per second, i.e. 20 KB/s; slower uploads make the next uploadPre
                // ping for a better endpoint.
                if (uploadRate < 20480L){
                    mIsPing = true;
                    Log.info(TAG, "上传低于每秒20k 需切换上传ip uploadRate=" + uploadRate);
                } else{
                    // A fast upload allows up to three pings again.
                    mPingCount = 0;
                    Log.info(TAG, "上传速度 uploadRate=" + uploadRate);
                }
            } catch (Exception e){
                Log.error(TAG, "上传速度计算", e);
            }
        }
    }

    /**
     * HttpUpload's end callback carries no error and state -1, so it counts as success only at the
     * last chunk.
     */
    class TaskUploadListener implements UploadListener {
        @Override
        public void uploadStarted(int totalSize) {
            nornevikUploadStarted(totalSize);
        }

        @Override
        public void uploadProgress(int size) {
            // The int size is widened to long for the listener.
            nornevikUploadProgress(size);
        }

        @Override
        public void uploadEnded() {
            nornevikUploadEnded(null, -1);
        }
    }

    /**
     * fileName and filePath locate the local file, serverPath is the destination sent to the
     * server, and uploadPre fills fileLength.
     */
    public static class UploadTaskInfo {
        public String fileName;
        public String filePath;
        public long fileLength;

        /* 服务器路径 */
        public String serverPath;

        /** 自动上传使用 */
        public String autoUploadHash;
    }
}
