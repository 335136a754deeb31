/*
 * Tests storage paths from StoragePathUtils and NeutronMP against folders in a temporary
 * directory. It covers a removable volume added to the shadow StorageManager, document ids of the
 * form volume:path resolved against known roots, and the release of descriptors when content URIs
 * are resolved.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubs.FolderDocumentsProvider;
import unnamed.StoragePathUtils;

public class StorageTest extends AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void externalStoragePathsIncludeRemovableVolumes() throws Exception {
        File card = tmp.newFolder("ABCD-1234");
        StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("card", card, "SD card",
                Process.myUserHandle(), "mounted").setIsRemovable(true).build());

        // The card is the only path StoragePathUtils lists; passing the card path as the second
        // argument to getExternalStoragePaths leaves it out of the result.
        assertEquals(Arrays.asList(card.getPath()), StoragePathUtils.getStoragePaths(app()));
        assertTrue(NeutronMP.getExternalStoragePaths(app(), null).contains(card.getPath()));
        assertFalse(NeutronMP.getExternalStoragePaths(app(), card.getPath()).contains(card.getPath()));
    }

    @Test
    public void documentUrisResolveToPaths() throws Exception {
        File root = tmp.newFolder("1234-ABCD");
        File song = new File(root, "a.mp3");
        song.createNewFile();
        List<String> roots = Arrays.asList("/storage/emulated/0", root.getPath());

        Uri document = Uri.parse("content://docs/document/1234-ABCD%3Aa.mp3");
        // %3A decodes to a colon, so the id 1234-ABCD:a.mp3 resolves to a.mp3 under the root whose
        // folder is named 1234-ABCD; a file that does not exist gives null, as does an id with no
        // colon.
        assertEquals(song.getPath(), StoragePathUtils.resolveDocumentPath(document, "/storage/emulated/0", roots));
        assertNull(StoragePathUtils.resolveDocumentPath(Uri.parse("content://docs/document/1234-ABCD%3Ab.mp3"),
                "/storage/emulated/0", roots));
        assertNull(StoragePathUtils.resolveDocumentPath(Uri.parse("content://docs/document/a.mp3"),
                "/storage/emulated/0", roots));

        assertTrue(StoragePathUtils.isWritableDir(StoragePathUtils.getPublicStorageDir(app())));
    }

    @Test
    public void resolvingContentUrisClosesTheirDescriptors() throws Exception {
        registerDocuments();
        Uri song = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, tmp.newFile("a.mp3").getPath());
        // Counts this process's open descriptors; on a host with no /proc, list() returns null and
        // this line throws.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            StoragePathUtils.resolveContentUri(app(), song);
        }
        // A margin of 50 over 100 calls allows some unrelated descriptors but fails if every call
        // left one open.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }
}
