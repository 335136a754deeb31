package com.ralbenex.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import stubs.FolderDocumentsProvider;

public class FilesTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root;

    @Before
    public void folder() throws Exception {
        root = tmp.newFolder("music");
        Files.write(new File(root, "a.mp3").toPath(), "abc".getBytes());
        Files.write(new File(root, "b.flac").toPath(), "flac".getBytes());
        new File(root, "sub").mkdir();
        registerDocuments();
    }

    String document(String name) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, root.getPath());
        return DocumentsContract.buildDocumentUriUsingTree(tree, new File(root, name).getPath()).toString();
    }

    /**
     * The open descriptor's access mode, from /proc: 0 read, 1 write, 2 both.
     */
    static int accessMode(int fd) throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/fdinfo/" + fd))) {
            if (line.startsWith("flags:")) {
                return Integer.parseInt(line.substring(6).trim(), 8) & 3;
            }
        }
        return -1;
    }

    @Test
    public void engineListsOpensRenamesAndDeletesDocuments() throws Exception {
        start();
        FileUtil.FileItem[] items = NeutronMP.onSafGetFileList(document(""));
        Arrays.sort(items, Comparator.comparing(item -> item.name));
        assertEquals("a.mp3 false, b.flac false, sub true", items[0].name + " " + items[0].isFolder + ", "
                + items[1].name + " " + items[1].isFolder + ", " + items[2].name + " " + items[2].isFolder);
        assertEquals(document("a.mp3"), items[0].uri);

        assertEquals(2, NeutronMP.onSafGetFileType(document("sub")));
        assertEquals(1, NeutronMP.onSafGetFileType(document("a.mp3")));
        assertEquals(0, NeutronMP.onSafGetFileType(document("none.mp3")));

        int fd = NeutronMP.onSafOpenFileObject(document("a.mp3"), true, 1);
        assertArrayEquals("abc".getBytes(), Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)));
        assertEquals(0, accessMode(fd));
        assertEquals(2, accessMode(NeutronMP.onSafOpenFileObject(document("a.mp3"), false, 3)));
        assertEquals(-1, NeutronMP.onSafOpenFileObject(document("none.mp3"), true, 1));

        assertTrue(NeutronMP.onSafRenameFileObject(document("a.mp3"), "c.mp3"));
        assertTrue(new File(root, "c.mp3").exists() && !new File(root, "a.mp3").exists());
        assertFalse(NeutronMP.onSafRenameFileObject(document("a.mp3"), "d.mp3"));

        NeutronMP.onSafDeleteFileObject(document("b.flac"));
        assertFalse(new File(root, "b.flac").exists());
    }

    @Test
    public void withoutServiceEachFallsBack() {
        NeutronMP.setService(null);
        assertNull(NeutronMP.onSafGetFileList(document("")));
        assertEquals(0, NeutronMP.onSafGetFileType(document("sub")));
        assertEquals(-1, NeutronMP.onSafOpenFileObject(document("a.mp3"), true, 1));
        assertFalse(NeutronMP.onSafRenameFileObject(document("a.mp3"), "c.mp3"));
        NeutronMP.onSafDeleteFileObject(document("b.flac"));
        assertTrue(new File(root, "a.mp3").exists() && new File(root, "b.flac").exists());
    }

    @Test
    public void sendToSharesOneFileOrSeveral() {
        NeutronMPCore core = start();
        File a = new File(root, "a.mp3");
        File b = new File(root, "b.flac");

        NeutronMP.onSendTo("Share", a.getPath());
        Intent send = shadowOf(core).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getType(), send.getType().matches("audio/(mpeg|mp3)"));
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        NeutronMP.onSendTo("Share", "multiple_uri://" + a.getPath() + "|" + b.getPath());
        send = shadowOf(core).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        NeutronMP.onSendTo("Share", new File(root, "none.mp3").getPath());
        assertNull(shadowOf(core).getNextStartedActivity());
    }
}
