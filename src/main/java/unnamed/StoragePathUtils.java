/*
 * Finds file-system locations: app cache, files and public directories, mounted removable volumes,
 * and real paths behind content and document URIs. getStoragePaths lists removable volume roots,
 * falling back to /storage/<uuid> when no path can be read, and resolveDocumentPath matches a
 * document id against such a list. The existence and readability checks catch every Throwable and
 * report false.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.system.Os;
import android.text.TextUtils;

import com.ralbenex.mp.NeutronMP;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StoragePathUtils {
    /**
     * Any failure, such as a null path making the File constructor throw, counts as nonexistent.
     */
    public static boolean fileExists(String path) {
        try {
            File file = new File(path);

            return file.exists();
        }
        catch (Throwable exception) {
            return false;
        }
    }

    public static boolean isReadablePath(String path) {
        try {
            File file = new File(path);

            return file.canRead();
        }
        catch (Throwable exception) {
            return false;
        }
    }

    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }

    public static File getFilesDirectory(Context context) {
        return context.getFilesDir();
    }

    public static List<String> getStoragePaths(Context context) {
        List<String> paths = getRemovablePaths(context);

        // The fallback runs only when no path was found, for example when the hidden getPath
        // lookup fails on API 24 to 29.
        if (paths.size() == 0) {
            List<String> uuids = getRemovableUuids(context);
            Iterator<String> it = uuids.iterator();

            while (it.hasNext()) {
                paths.add("/storage/" + it.next());
            }
        }

        return paths;
    }

    public static List<String> getRemovablePaths(Context context) {
        List<String> paths = new ArrayList<>();
        // Below API 24 StorageManager has no getStorageVolumes, so the list stays empty.
        if (!NeutronMP.isAtLeastApi24()) return paths;

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) return paths;

        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        if (volumes == null) return paths;

        Method getPath = null;

        // Before API 30 the volume path is only reachable through the hidden getPath()
        if (!NeutronMP.isAtLeastApi30()) {
            try {
                getPath = StorageVolume.class.getMethod("getPath");
            }
            catch (Throwable exception) {
                exception.printStackTrace();
            }

            if (getPath == null) return paths;
        }

        Iterator<StorageVolume> it = volumes.iterator();

        while (it.hasNext()) {
            StorageVolume volume = it.next();

            // Keeps only physical, removable, mounted volumes, the same filter getRemovableUuids
            // uses, so its fallback covers the same volumes.
            if (volume.isEmulated() || !volume.isRemovable() || !Environment.MEDIA_MOUNTED.equals(volume.getState())) continue;

            try {
                // From API 30 getPath stays null and getDirectory is used; a failure on one volume
                // is logged and the rest are still read.
                if (getPath != null) paths.add((String) getPath.invoke(volume));
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    paths.add(volume.getDirectory().getAbsolutePath());
                }
            }
            catch (Throwable exception) {
                exception.printStackTrace();
            }
        }

        return paths;
    }

    public static List<String> getRemovableUuids(Context context) {
        List<String> uuids = new ArrayList<>();
        if (!NeutronMP.isAtLeastApi24()) return uuids;

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) return uuids;

        List<StorageVolume> volumes = storageManager.getStorageVolumes();
        if (volumes == null) return uuids;

        Iterator<StorageVolume> it = volumes.iterator();

        while (it.hasNext()) {
            StorageVolume volume = it.next();

            if (volume.isEmulated() || !volume.isRemovable() || !Environment.MEDIA_MOUNTED.equals(volume.getState())) continue;

            uuids.add(volume.getUuid());
        }

        return uuids;
    }

    public static String resolveDocumentPath(Uri uri, String primaryDir, List<String> paths) {
        String wholeId = uri.getLastPathSegment();
        if (wholeId == null) return null;

        // Ids have the form volume:relative path, such as 1234-5678:Music/a.mp3; an id with no
        // colon or with more than one is rejected.
        String[] split = wholeId.split(":");
        if (split.length != 2) return null;

        Iterator<String> it = paths.iterator();

        while (it.hasNext()) {
            String rootPath = it.next();

            String uuid;

            // The primary root matches the literal id primary, other roots match their last path
            // component, so /storage/1234-5678 matches 1234-5678 and yields
            // /storage/1234-5678/Music/a.mp3.
            if (rootPath.equals(primaryDir)) {
                uuid = "primary";
            }
            else uuid = rootPath;

            String[] parts = uuid.split(File.separator);
            if (parts == null || parts.length == 0) continue;

            String uuidFromDocument = parts[parts.length - 1];

            if (uuidFromDocument.equals(split[0])) {
                String resolvedPath = rootPath + File.separator + split[1];

                // The first matching root decides: if the joined file is missing, the search stops
                // with null instead of trying later roots.
                if (fileExists(resolvedPath)) return resolvedPath;
                else break;
            }
        }

        return null;
    }

    public static String resolveContentUri(Context context, Uri uri) {
        // Try-with-resources closes the descriptor, and its /proc/self/fd link names the file the
        // provider actually opened.
        try (ParcelFileDescriptor parcelFile = context.getContentResolver().openFileDescriptor(uri, "r")) {
            File symFile = new File("/proc/self/fd/" + parcelFile.getFd());

            String path = Os.readlink(symFile.getAbsolutePath());

            if (TextUtils.isEmpty(path)) return null;

            if (path.charAt(0) != '/') return null;

            // no reference to filesystem, so far
            if (path.startsWith("/proc/") || path.startsWith("/fd/")) return null;

            // resolve special dirs
            if (path.startsWith("/mnt/media_rw/")) {
                // 14 is the length of /mnt/media_rw/, so /mnt/media_rw/ABCD-1234/x.mp3 becomes
                // /storage/ABCD-1234/x.mp3.
                path = "/storage/" + path.substring(14);
            }

            if (fileExists(path)) return path;
        }
        catch (Throwable exception) {
        }

        return null;
    }

    public static String getIntentPath(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return null;

        String scheme = uri.getScheme();

        // File URIs yield their plain path, any other scheme such as content returns the whole URI
        // string, and a missing data URI gives null.
        if (scheme != null && scheme.equalsIgnoreCase("file")) {
            return uri.getPath();
        }
        else return uri.toString();
    }

    public static File getPublicStorageDir(Context context) {
        File dir = null;
        File externalDir = null;

        try {
            externalDir = Environment.getExternalStorageDirectory();

            // External storage is used only as a readable, writable directory; if the check
            // throws, the external directory is kept anyway, and with none the app files directory
            // is used.
            if (isWritableDir(externalDir)) dir = externalDir;
        }
        catch (Throwable exception) {
            exception.printStackTrace();
            dir = externalDir;
        }

        if (dir == null) dir = getFilesDirectory(context);

        return dir;
    }

    public static boolean isReadableDir(File file) {
        return (file != null && file.isDirectory() && file.canRead());
    }

    public static boolean isWritableDir(File file) {
        return (isReadableDir(file) && file.canWrite());
    }
}
