/*
 * Runs uploads, downloads and thumbnails through the same task singletons the file list uses,
 * against the server, as the signed-in test user. Setup binds the service and installs one
 * thumbnail listener that records each result in mThumbnails, keyed by picture path. The upload,
 * download and thumbnail helpers each start a job and then poll with Host.waitFor until a listener
 * has stored a result. Files are listed through listedRow first, because the download reads gcid,
 * hostId and fileLength from the local row. Several tests hold or exhaust connections to the
 * server to check that a stopped or failing thumbnail does not stall later work.
 */
package com.nornevik.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornevik.Host;
import com.nornevik.lib.controller.NornevikClientHttpApi;
import com.nornevik.lib.downloadtask.NornevikDownload.DownloadTaskInfo;
import com.nornevik.lib.downloadtask.single.SingleDownloadTask;
import com.nornevik.lib.downloadtask.single.SingleDownloadTasklistener;
import com.nornevik.lib.downloadthumbnail.DownloadThumbnailTask;
import com.nornevik.lib.downloadthumbnail.ThumbnailDownloadListener;
import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.DownloadException;
import com.nornevik.lib.exception.UploadException;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.provider.NornevikContent.Task;
import com.nornevik.lib.uploadtask.UploadTask;
import com.nornevik.lib.uploadtask.UploadTasklistener;
import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.Const;
import com.nornevik.wp.activity.controller.UploadController;
import com.nornevik.wp.service.NornevikBindService;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest extends EngineTest {
    private Context mContext;

    @Before
    public void signInAndBind() {
        mContext = RuntimeEnvironment.getApplication();
        signIn("ann@example.com", "secret1");
        Host.bindService();
        NornevikBindService.getInstance().bindService();
        DownloadThumbnailTask.getInstance().addListener(new ThumbnailDownloadListener() {
            public void DownloadThmbnail(boolean success, String key) {
                // Only the text before the first comma in the key is kept as the path. For "/a,
                // b.png" the stored key is "/a".
                mThumbnails.put(key.split(",")[0], success);
            }
        });
    }

    /** Uploads local files to the server folder the way the file list does, and waits for the queue. */
    private void upload(final String serverDir, final File... files) {
        // This stays null until uploadTaskDone fires, so the wait can tell "not finished yet" from
        // a failed queue.
        final AtomicReference<Boolean> done = new AtomicReference<Boolean>();
        UploadTask.getInstance().addListener(new UploadTasklistener() {
            public void startConnecting(Task task, int totalTask, int progressTask) { }
            public void uploadStarted(Task task, int totalTask, int progressTask, long totalSize) { }
            public void uploadProgress(Task task, int totalTask, int progressTask, long size) { }
            public void uploadCommit(Task task, int totalTask, int progressTask) { }
            public void uploadEnded(Task task, int totalTask, int progressTask) { }
            public void endConnecting(Task task, int totalTask, int progressTask, UploadException result) { }
            public void uploadTaskDone(int totalTask, int progressTask, boolean success) {
                done.set(success);
            }
            public void refreshUI() { }
        });
        // When loadData runs, UploadController pulls the target folder and the local file paths
        // from this callback, the way the file list supplies them.
        new UploadController(new UploadController.UploadCallback() {
            public UploadController.UploadInfo onUploadControllerLoadData() {
                UploadController.UploadInfo info = new UploadController.UploadInfo();
                info.mServerPath = serverDir;
                info.mUploadFilePath = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    info.mUploadFilePath[i] = files[i].getPath();
                }
                return info;
            }
            public void onUploadControllerEndLoadData(UploadController.UploadResultInfo result) { }
            public void onUploadControllerDone(UploadController.UploadResultInfo result) { }
        }).loadData();
        // The wait ends on the queue's final report, and a false success then fails the assertion
        // with its message.
        Host.waitFor(() -> done.get() != null);
        assertTrue("upload succeeded", done.get());
    }

    private File localFile(String name, byte[] bytes) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    /** Opens the listed root file as the file list does (a single download), and returns "ok" or the error. */
    private Object download(NornevikContent.File row) {
        // This holds "ok" on success or the DownloadException itself, so callers either compare
        // with "ok" or check the type.
        final AtomicReference<Object> ended = new AtomicReference<Object>();
        SingleDownloadTasklistener listener = new SingleDownloadTasklistener() {
            public void startConnecting(DownloadTaskInfo task) { }
            public void downloadStarted(DownloadTaskInfo task) { }
            public void downloadProgress(DownloadTaskInfo task, long size) { }
            public void downloadEnded(DownloadTaskInfo task, DownloadException result) {
                ended.set(result == null ? "ok" : result);
            }
        };
        SingleDownloadTask.getInstance().addListener(listener);
        DownloadTaskInfo info = new DownloadTaskInfo();
        info.fileName = row.fileName;
        // A local folder of "/" and a server path of "/" plus the name only fit files at the
        // server root, and every caller lists "/" first.
        info.filePath = "/";
        info.serverPath = "/" + row.fileName;
        info.fileLength = row.fileLength;
        info.gcid = row.gcid;
        info.hostId = row.hostId;
        SingleDownloadTask.getInstance().downloadFile(info);
        Host.waitFor(() -> ended.get() != null);
        // The listener is removed so a later download in the same test does not write into this
        // call's reference.
        SingleDownloadTask.getInstance().removeListener(listener);
        return ended.get();
    }

    /** The thumbnail worker's results so far, by picture path. */
    private final Map<String, Boolean> mThumbnails = new ConcurrentHashMap<String, Boolean>();

    /** Asks for the picture's list thumbnail as the file list does, and waits for the worker's result. */
    private boolean thumbnail(String path) {
        // Size 4 and the tag "icon" are the values this test class passes for a list thumbnail.
        // The same 4 is used later to find the thumbnail file.
        DownloadThumbnailTask.getInstance().addDownloadThumbnailTask(path, 4, "icon");
        Host.waitFor(() -> mThumbnails.containsKey(path));
        // This returns the worker's result, which is false when no thumbnail could be made.
        return mThumbnails.get(path);
    }

    private NornevikContent.File listedRow(String dir, String name) {
        controller.loadFileList(dir, 0, 0L);
        calls.ok("loadFileList");
        // The path is joined before fingerprinting, so "/" and "big.bin" give "/big.bin".
        return NornevikContent.File.loadFile(mContext, Common.computeFingerprint(Common.getFileFullPath(dir, name)));
    }

    @Test
    public void uploadSeveralChunksListDownloadAndSpaceUsed() throws Exception {
        // This is 9 * 1024 * 1024 + 123 = 9437307 bytes, large enough to span several upload
        // chunks and not a round size.
        byte[] bytes = new byte[9 * 1024 * 1024 + 123];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(bytes);
        upload("/", localFile("big.bin", bytes));
        assertArrayEquals(bytes, server.fileBytes("ann@example.com", "/big.bin"));

        NornevikContent.File row = listedRow("/", "big.bin");
        assertEquals(bytes.length, row.fileLength);

        // Space used must equal the exact byte count of the one uploaded file after the account
        // info is refreshed.
        controller.getAccountInfo(UserInfo.getInstances().getUid(), UserInfo.getInstances().getSid());
        calls.ok("accountInfo");
        assertEquals(bytes.length, UserSpaceInfo.getInstances().getUsed());

        assertEquals("ok", download(row));
        // The single download writes under the user's folder below Const.PATH_DIR_ROOT and keeps
        // the server's file name.
        File local = new File(Const.PATH_DIR_ROOT + "/" + UserInfo.getInstances().getUserDir(), "big.bin");
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void thumbnailOfAnUploadedImage() throws Exception {
        // The picture is 300 by 200, and its list thumbnail must come out no wider than 100
        // pixels.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        File png = new File(mContext.getCacheDir(), "photo.png");
        ImageIO.write(image, "png", png);
        upload("/", png);
        NornevikContent.File row = listedRow("/", "photo.png");

        assertTrue(thumbnail("/photo.png"));
        File thumb = new File(Common.getThumbnailLocalPath(mContext, row.gcid, 4));
        assertTrue(ImageIO.read(thumb).getWidth() <= 100);
    }

    @Test
    public void aThumbnailStoppedWhileWaitingForAConnectionLeavesTheWorkerRunning() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        server.putFile("ann@example.com", "/a.png", png.toByteArray());
        server.putFile("ann@example.com", "/b.png", png.toByteArray());
        listedRow("/", "a.png");
        // replies not yet read hold all eight connections to the server, as transfers in flight do
        List<HttpResponse> busy = new ArrayList<HttpResponse>();
        for (int i = 0; i < 8; i++) {
            busy.add(NornevikClientHttpApi.getInstance().httpPost(new HttpPost(server.url() + "/")));
        }
        DownloadThumbnailTask.getInstance().addDownloadThumbnailTask("/a.png", 4, "icon");
        // The test waits until the worker has taken the task. It then gives the request half a
        // second to block on a connection before stopping it.
        Host.waitFor(() -> DownloadThumbnailTask.getInstance().getCurrentTask() != null);
        Thread.sleep(500);
        // a new screen stops the thumbnails (FileIconHelper.clear) while the request waits for a connection
        DownloadThumbnailTask.getInstance().stopDownloadTask();
        // The stopped task must still report a result. Only after that are the eight held replies
        // consumed, which frees their connections.
        Host.waitFor(() -> mThumbnails.containsKey("/a.png"));
        for (HttpResponse reply : busy) {
            EntityUtils.consume(reply.getEntity());
        }
        // A second picture must still get a thumbnail, which shows the worker kept running after
        // the stop.
        assertTrue(thumbnail("/b.png"));
    }

    @Test
    public void picturesWithoutAThumbnailLeaveConnectionsForADownload() throws Exception {
        server.putFile("ann@example.com", "/a.png", "not a picture".getBytes());
        server.putFile("ann@example.com", "/b.png", "not a picture either".getBytes());
        server.putFile("ann@example.com", "/plan.txt", "plan".getBytes());
        NornevikContent.File plan = listedRow("/", "plan.txt");
        // four tries a picture: eight error replies, as many as there are connections to the server
        assertFalse(thumbnail("/a.png"));
        assertFalse(thumbnail("/b.png"));
        // The text file must still download after the failed picture requests.
        assertEquals("ok", download(plan));
    }

    @Test
    public void aNewerFileWithoutAnExtensionKeepsTheLocalCopyBesideIt() throws Exception {
        server.putFile("ann@example.com", "/notes", "the server's notes".getBytes());
        NornevikContent.File notes = listedRow("/", "notes");
        // the user's folder, named after the e-mail address, has a dot in it
        File dir = new File(Const.PATH_DIR_ROOT + "/" + UserInfo.getInstances().getUserDir());
        dir.mkdirs();
        Files.write(new File(dir, "notes").toPath(), "my own notes".getBytes());
        assertEquals("ok", download(notes));
        // The server's content takes the file's own name. The loop then looks for the older local
        // content under some other name in the same folder.
        assertArrayEquals("the server's notes".getBytes(), Files.readAllBytes(new File(dir, "notes").toPath()));
        List<String> kept = new ArrayList<String>();
        for (File file : dir.listFiles()) {
            kept.add(new String(Files.readAllBytes(file.toPath())));
        }
        assertTrue(kept.contains("my own notes"));
    }

    @Test
    public void aPictureWithACommaInItsNameLeavesLaterThumbnailsComing() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        server.putFile("ann@example.com", "/a, b.png", png.toByteArray());
        server.putFile("ann@example.com", "/c.png", png.toByteArray());
        listedRow("/", "c.png");
        // The listener stores this picture's result under "/a", so the test does not wait for it.
        // It only checks that /c.png, queued after it, still completes.
        DownloadThumbnailTask.getInstance().addDownloadThumbnailTask("/a, b.png", 4, "icon");
        assertTrue(thumbnail("/c.png"));
    }

    @Test
    public void aDownloadAfterTheSessionEndedSignsInAgain() throws Exception {
        server.putFile("ann@example.com", "/notes.txt", "notes".getBytes());
        NornevikContent.File notes = listedRow("/", "notes.txt");
        UserInfo me = UserInfo.getInstances();
        // The old session id is kept so the wait below can tell when the engine has replaced it.
        String ended = me.getSid();
        NornevikClientHttpApi.getInstance().logout(ended, me.getUid());
        // the first try meets the ended session; the engine signs in again by itself, and the next try downloads the file
        assertTrue(download(notes) instanceof DownloadException);
        Host.waitFor(() -> !ended.equals(me.getSid()));
        assertEquals("ok", download(notes));
    }

}
