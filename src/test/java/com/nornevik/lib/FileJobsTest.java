/*
 * Drives the controller's folder jobs against the server as the signed-in test user. It checks
 * both the server's tree and the local database rows. Each helper issues one controller call and
 * then blocks on the matching Calls entry, so steps run strictly one after another. Rows are found
 * by Common.computeFingerprint of the full server path. Copy, move and delete take row ids, so a
 * folder must be listed before its children can be passed to ids.
 */
package com.nornevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.lib.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends EngineTest {
    private Context mContext;

    @Before
    public void signInAnn() {
        mContext = RuntimeEnvironment.getApplication();
        signIn("ann@example.com", "secret1");
    }

    private void makeDirs(String... paths) {
        for (String path : paths) {
            controller.makeDirFile(path);
            calls.ok("makeDir");
        }
    }

    private UserSpaceInfo list(String path) {
        // Listing both fills the local rows and returns the same UserSpaceInfo through the
        // callback's value.
        controller.loadFileList(path, 0, 0L);
        return (UserSpaceInfo) calls.ok("loadFileList");
    }

    /** The local row of a listed file or folder. */
    private NornevikContent.File row(String fullPath) {
        return NornevikContent.File.loadFile(mContext, Common.computeFingerprint(fullPath));
    }

    /**
     * row gives null for a path whose parent was never listed, and ids then throws a
     * NullPointerException. That is why each test lists the parent folder before calling ids.
     */
    private ArrayList<Long> ids(String... fullPaths) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String path : fullPaths) {
            ids.add(row(path).mId);
        }
        return ids;
    }

    @Test
    public void listAFolderIntoTheLocalDatabase() {
        makeDirs("/docs", "/music");
        UserSpaceInfo listed = list("/");
        assertEquals(2, listed.getFileInfo().size());
        assertEquals("docs", row("/docs").fileName);
        assertEquals(1, row("/music").fileType);
    }

    @Test
    public void makeRenameDeleteCopyAndMove() {
        // In order: /docs becomes /papers, /papers is copied into /archive, and /papers/old moves
        // to the root. Deleting /archive then removes the copy too, leaving only /old and /papers.
        // A list before each ids call refreshes the rows so the renamed or moved paths can be
        // found.
        makeDirs("/docs", "/archive", "/docs/old");
        list("/");
        controller.renameFile("/docs", "papers", 1);
        calls.ok("rename");
        list("/");
        controller.copyFile(ids("/papers"), "/archive");
        calls.ok("copy");
        list("/papers");
        controller.moveFile(ids("/papers/old"), "/");
        calls.ok("move");
        list("/");
        controller.deleteFile(ids("/archive"));
        calls.ok("delete");
        assertEquals(Arrays.asList("/old", "/papers"), server.listPaths("ann@example.com"));
    }

    @Test
    public void makeDirNameClashIsRefused() {
        makeDirs("/docs");
        controller.makeDirFile("/docs");
        // Only a nonzero state number is required, not a particular one.
        assertTrue(calls.next("makeDir").error.getStateNo() != 0);
    }

    @Test
    public void copyIntoItselfIsRefusedButIntoANamesakeFolderIsNot() {
        makeDirs("/a", "/b", "/b/a");
        list("/");
        // /a/x lies inside /a, so the server refuses with 10714. /b/a only shares the name a, so
        // it is accepted and gives /b/a/a.
        controller.copyFile(ids("/a"), "/a/x");
        assertEquals(10714, calls.next("copy").error.getStateNo());
        controller.copyFile(ids("/a"), "/b/a");
        calls.ok("copy");
        assertTrue(server.listPaths("ann@example.com").contains("/b/a/a"));
    }

    @Test
    public void aFolderGoneFromAListingTakesItsCachedSubtreeWithIt() {
        // /top/docsmore starts with the text /top/docs, so its row surviving shows that pruning
        // compares whole path segments rather than string prefixes.
        makeDirs("/top", "/top/docs", "/top/docs/old", "/top/docs/old/x", "/top/docsmore");
        list("/top");
        list("/top/docs");
        list("/top/docs/old");
        assertNotNull(row("/top/docs/old/x"));
        controller.renameFile("/top/docs", "papers", 1);
        calls.ok("rename");
        list("/top");
        // Listing /top alone must drop the rows the earlier listings cached under the renamed
        // /top/docs, down to its grandchild.
        assertNull(row("/top/docs/old"));
        assertNull(row("/top/docs/old/x"));
        assertNotNull(row("/top/docsmore"));
    }

    @Test
    public void searchByName() {
        makeDirs("/report2024", "/notes", "/notes/report-old");
        controller.searchNetworkFile("report", 0, 500, "/");
        SearchFile found = (SearchFile) calls.ok("search");
        // Two folder names contain "report". notes only has such a child, so it must not match
        // itself.
        assertEquals(2, found.getTotalNumber());
        ArrayList<String> names = new ArrayList<String>();
        for (Object file : found.getSearchFile()) {
            names.add(((FileInfo) file).getFileName());
        }
        assertTrue(names.containsAll(Arrays.asList("report2024", "report-old")));
        assertFalse(names.contains("notes"));
    }
}
