/*
 * Application class that loads the neutronmp native library at class load and acts as a static
 * bridge between that native engine and the Android side. The running NeutronMPService is kept in
 * a weak reference guarded by a lock. Most static on* callbacks look up the service or its core
 * and forward to it, doing nothing or returning a neutral value when it is gone. Settings are read
 * and written through native APPSetting* calls, with small parsing helpers on top. Platform checks
 * compare against sdkLevel, which starts as the raw SDK_INT and is replaced in onCreate, so checks
 * made before onCreate ignore the preview increment. The other helpers build PendingIntents, share
 * files, scan the mount table for removable storage, and map input and audio modes.
 */
package com.ralbenex.mp;

import android.app.Application;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.Extension;
import unnamed.StoragePathUtils;
import unnamed.AppConfig;

public class NeutronMP extends Application {
    /**
     * Weak, so holding it here does not keep the service reachable; it is read and replaced only
     * while holding lock.
     */
    public static WeakReference<NeutronMPService> serviceRef;
    /**
     * Monitor for serviceRef in getService and setService.
     */
    public static Object lock;
    /**
     * Set true at class load and recomputed in onSettingUpdate as whether AppConfig.packageName
     * still equals PACKAGE.
     */
    public static boolean isDefaultPackage;
    public static String PACKAGE;
    /**
     * Holds the raw SDK_INT at class load; onCreate replaces it with computeSdkLevel, which adds
     * one on preview builds.
     */
    public static int sdkLevel;
    /**
     * Set in onCreate from the package manager; stays false before that or when no PackageManager
     * is available.
     */
    public static boolean hasTelephony;

    /**
     * Adds one to SDK_INT on a preview build from M onward, so feature checks treat a preview as
     * the next release; for example SDK_INT 33 with PREVIEW_SDK_INT 2 gives 34.
     */
    public static int computeSdkLevel() {
        return Build.VERSION.SDK_INT + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getPreviewSdkFlag() : 0);
    }

    /**
     * Returns null when no service was ever set or when the referenced service has been collected.
     */
    public static NeutronMPService getService() {
        synchronized (lock) {
            return serviceRef == null ? null : serviceRef.get();
        }
    }

    /**
     * Clears the previous reference before replacing it; passing null stores a reference to null,
     * so getService then returns null.
     */
    public static void setService(NeutronMPService service) {
        synchronized (lock) {
            if (serviceRef != null) {
                serviceRef.clear();
                serviceRef = null;
            }

            serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Parses as a long and narrows to int, keeping the low 32 bits: "4294967297" gives 1. A null
     * or non-numeric setting prints the exception and gives 0.
     */
    public static int getSettingInt(String name) {
        String v = getSettingString(name);

        try {
            return (int) Long.parseLong(v);
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }

    public static String getSettingString(String name) {
        return APPSettingGet(name);
    }

    /**
     * Reads through APPStringGet, a separate native lookup from the settings one.
     */
    public static String getStringValue(String name) {
        return APPStringGet(name);
    }

    public static void setSettingValue(String name, String v, boolean apply) {
        APPSettingSet(name, v, apply);
    }

    /**
     * Null when no service is registered or the service has no core.
     */
    public static NeutronMPCore getCore() {
        NeutronMPService service = getService();
        return service != null ? service.getCore() : null;
    }

    public static Extension getNone() {
        return null;
    }

    /**
     * A foreground start is only requested from API 26 (judged by sdkLevel); below that, and
     * whenever asForeground is false, a plain startService is used. A null action leaves the
     * intent without one.
     */
    public static void startNeutronService(Context ctx, String action, boolean asForeground) {
        Intent intent = new Intent(ctx, NeutronMPService.class);
        if (action != null) {
            intent.setAction(action);
        }

        if (asForeground) {
            if (isAtLeastApi26()) {
                startForegroundCompat(ctx, intent);
            } else {
                ctx.startService(intent);
            }
        } else {
            ctx.startService(intent);
        }
    }

    /**
     * Calls startForegroundService directly, which exists only from API 26, so callers must
     * already have checked the level, as startNeutronService does.
     */
    public static void startForegroundCompat(Context ctx, Intent intent) {
        ctx.startForegroundService(intent);
    }

    /**
     * Adds FLAG_MUTABLE and no other flag.
     */
    public static PendingIntent createMutableServiceIntent(Context ctx, String action) {
        return createServicePendingIntent(ctx, action, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * With an action, delegates to the service PendingIntent; without one, builds an activity
     * PendingIntent for NeutronMPCore with request code 0.
     */
    public static PendingIntent createLaunchIntent(Context ctx, String action, int flags) {
        PendingIntent pi;
        if (action != null) {
            pi = createServicePendingIntent(ctx, action, flags);
        } else {
            Intent intent = new Intent(ctx, NeutronMPCore.class);
            intent.setPackage(ctx.getPackageName());
            // FLAG_MUTABLE is added unless the caller already asked for FLAG_IMMUTABLE:
            // FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_MUTABLE, while FLAG_IMMUTABLE
            // passes through unchanged.
            pi = PendingIntent.getActivity(
                    ctx,
                    0,
                    intent,
                    (flags &
                            PendingIntent.FLAG_IMMUTABLE) != 0
                            ? flags
                            : (flags | PendingIntent.FLAG_MUTABLE));
        }

        return pi;
    }

    /**
     * The explicit package and component pin the intent to this app's service; the action is what
     * the service receives.
     */
    public static PendingIntent createServicePendingIntent(Context ctx, String action, int flags) {
        Intent intent = new Intent(ctx, NeutronMPService.class);
        intent.setPackage(ctx.getPackageName());
        intent.setAction(action);
        return PendingIntentHelper.forService(ctx, intent, flags);
    }

    /**
     * Each isAtLeastApi check below compares sdkLevel, so before onCreate it reflects the raw
     * SDK_INT and afterward includes the preview increment.
     */
    public static boolean isAtLeastApi8() {
        return sdkLevel >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isAtLeastApi9() {
        return sdkLevel >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isAtLeastApi11() {
        return sdkLevel >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAtLeastApi12() {
        return sdkLevel >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean isAtLeastApi14() {
        return sdkLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isAtLeastApi16() {
        return sdkLevel >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAtLeastApi17() {
        return sdkLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isAtLeastApi18() {
        return sdkLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAtLeastApi19() {
        return sdkLevel >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastApi20() {
        return sdkLevel >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Unlike its neighbours, reads Build.VERSION.SDK_INT directly, so the preview increment in
     * sdkLevel does not affect this one.
     */
    public static boolean isAtLeastApi21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastApi22() {
        return sdkLevel >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isAtLeastApi23() {
        return sdkLevel >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastApi24() {
        return sdkLevel >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastApi26() {
        return sdkLevel >= Build.VERSION_CODES.O;
    }

    public static boolean isAtLeastApi27() {
        return sdkLevel >= Build.VERSION_CODES.O_MR1;
    }

    public static boolean isAtLeastApi30() {
        return sdkLevel >= Build.VERSION_CODES.R;
    }

    public static boolean isAtLeastApi31() {
        return sdkLevel >= Build.VERSION_CODES.S;
    }

    /**
     * From API 20 only a display state of STATE_ON counts as active, so dozing or off states give
     * false; older levels ask PowerManager.isScreenOn.
     */
    public static boolean isScreenActive(Context ctx) {
        if (isAtLeastApi20()) {
            return isDisplayOn(ctx);
        }
        return isScreenInteractive(ctx);
    }

    /**
     * False when the window service or the default display is unavailable.
     */
    public static boolean isDisplayOn(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            return display != null && display.getState() == Display.STATE_ON;
        } else {
            return false;
        }
    }

    public static boolean isScreenInteractive(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isScreenOn();
    }

    /**
     * Joins eight Build fields with '|' in a fixed order; a null field appears as the text null
     * through string concatenation.
     */
    public static String getDeviceFingerprint() {
        String s = "";
        s += Build.DEVICE;
        s += "|";
        s += Build.BOARD;
        s += "|";
        s += Build.BRAND;
        s += "|";
        s += Build.MANUFACTURER;
        s += "|";
        s += Build.CPU_ABI;
        s += "|";
        s += Build.DISPLAY;
        s += "|";
        s += Build.MODEL;
        s += "|";
        s += Build.PRODUCT;
        return s;
    }

    /**
     * All three tests must hold: MODEL exactly "sdk", PRODUCT containing "sdk" (the optional
     * underscores in the pattern let any such product match), and FINGERPRINT containing
     * "generic".
     */
    public static boolean isEmulator() {
        String model = Build.MODEL;
        if (model != null && model.equals("sdk")) {
            String product = Build.PRODUCT;
            if (product != null && product.matches(".*_?sdk_?.*")) {
                String fingerprint = Build.FINGERPRINT;
                if (fingerprint != null && fingerprint.contains("generic")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 1 when the platform reports any positive preview SDK number, else 0.
     */
    public static int getPreviewSdkFlag() {
        return (Build.VERSION.PREVIEW_SDK_INT < 1) ? 0 : 1;
    }

    static {
        // Runs at class load, before onCreate. A failure to load the native library is printed and
        // rethrown, so class initialization fails.
        serviceRef = null;
        lock = new Object();
        isDefaultPackage = true;
        PACKAGE = AppConfig.packageName;
        sdkLevel = Build.VERSION.SDK_INT;

        try {
            System.loadLibrary("neutronmp");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns null when no service is registered; the id is wrapped as a SafPath with false as its
     * second argument, as in every SAF callback here.
     */
    public static FileUtil.FileItem[] onSafGetFileList(String fid) {
        NeutronMPService s = getService();

        return s != null ? FileUtil.listFiles(s, new FileUtil.SafPath(fid, false)) : null;
    }

    /**
     * 0 when no service is registered.
     */
    public static int onSafGetFileType(String uri) {
        NeutronMPService s = getService();

        return s != null ? FileUtil.getFileType(s, new FileUtil.SafPath(uri, false)) : 0;
    }

    /**
     * type picks the mode string: 1 gives "r", 2 gives "w", 3 gives "rw", anything else "r".
     * Returns -1 when no service is registered, otherwise whatever FileUtil.openFileObject
     * returns.
     */
    public static int onSafOpenFileObject(String name, boolean ro, int type) {
        NeutronMPService s = getService();
        String mode = "r";

        if (type != 1) {
            mode = (type != 2) ? (type != 3 ? "r" : "rw") : "w";
        }

        if (s != null)
            return FileUtil.openFileObject(s, new FileUtil.SafPath(name, false), ro, mode);
        else
            return -1;
    }

    /**
     * False when no service is registered.
     */
    public static boolean onSafRenameFileObject(String name, String newName) {
        NeutronMPService s = getService();
        return s != null && FileUtil.renameFileObject(s, new FileUtil.SafPath(name, false), newName);
    }

    public static void onSafDeleteFileObject(String uri) {
        NeutronMPService s = getService();
        if (s != null) {
            FileUtil.deleteFileObject(s, new FileUtil.SafPath(uri, false));
        }
    }

    public static void onHibernate(boolean started) {
        NeutronMPService service = getService();
        if (service != null)
            service.setHibernate(started);
    }

    /**
     * Refreshes isDefaultPackage before forwarding, so the service already sees the updated value
     * while handling flags.
     */
    public static void onSettingUpdate(int flags) {
        isDefaultPackage = AppConfig.packageName.equals(PACKAGE);

        NeutronMPService service = getService();
        if (service != null)
            service.handleSettingUpdate(flags);
    }

    /**
     * 0.0 when no service is registered.
     */
    public static float onGetGlobalAudioGain() {
        NeutronMPService service = getService();

        return (service != null) ? service.getGlobalAudioGain() : 0.0f;
    }

    public static void onSetGlobalAudioGain(float gain) {
        NeutronMPService service = getService();

        if (service != null) {
            service.setGlobalAudioGain(gain);
        }
    }

    public static void onSetRingtone(String path, String uri, String title) {
        NeutronMPService service = getService();

        if (service != null) {
            service.setRingtone(path, uri, title);
        }
    }

    public static void onOpenURL(String url) {
        NeutronMPService service = getService();
        if (service != null)
            service.openUrl(url);
    }

    public static void onActivatePurchase(int id) {
        NeutronMPService service = getService();
        service.activatePurchase(id);
    }

    /**
     * Goes through getCore, so nothing happens when either the service or its core is missing.
     */
    public static void onSleepInterrupt() {
        NeutronMPCore core = getCore();
        if (core != null) {
            core.interruptSleep();
        }
    }

    public static void onButtonPressFeedback(int buttonKeyCode) {
        NeutronMPService service = getService();
        if (service != null) {
            service.performButtonFeedback(buttonKeyCode);
        }
    }

    public static void onSettingChanged(String name) {
        NeutronMPService service = getService();
        if (service != null) {
            service.handleSettingChanged(name);
        }
    }

    /**
     * size is passed to the core unchanged; nothing happens without a core.
     */
    public static void onForceDisplayMode(int size) {
        NeutronMPCore core = getCore();
        if (core != null)
            core.forceDisplayMode(size);
    }

    public static void onMiscEvent(String id, String value) {
        NeutronMPService service = getService();

        if (service != null) {
            service.handleMiscEvent(id, value);
        }
    }

    public static void onWakeTimerSet(boolean enabled, int hour, int minute) {
        NeutronMPService service = getService();
        if (service != null) {
            service.handleWakeTimerSet(enabled, hour, minute);
        }
    }

    /**
     * Always returns null; it only asks the core, if present, to request clipboard data.
     */
    public static String onGetClipboardData() {
        NeutronMPCore core = getCore();
        if (core != null) {
            core.requestClipboardData();
        }

        return null;
    }

    public static void onShowSoftKeyboard(boolean show, int type, String text) {
        NeutronMPCore core = getCore();

        if (core != null) {
            core.showSoftKeyboard(show, type, text);
        }
    }

    /**
     * All values are passed unchanged to the service's handleTrackState.
     */
    public static void onTrackStateUpdated(
            int state,
            long trackId,
            String title,
            String artist,
            String album,
            String path,
            long position,
            long duration,
            int index,
            int count) {
        NeutronMPService service = getService();

        if (service != null) {
            service.handleTrackState(state, trackId, title, artist, album, path, position, duration, index, count);
        }
    }

    public static void onTrackAlbumArtUpdated(String title, byte[] image) {
        NeutronMPService service = getService();

        if (service != null) {
            service.handleAlbumArtUpdated(title, image);
        }
    }

    public static void onTrackRatingUpdated(long id, int rating) {
        NeutronMPService service = getService();

        if (service != null) {
            service.handleTrackRating(id, rating);
        }
    }

    public static void onTrackProgressUpdated(
            int value1,
            int value2,
            int value3,
            int value4,
            int value5,
            int value6,
            int value7,
            long position,
            long duration) {
        NeutronMPService service = getService();

        if (service != null) {
            service.handleTrackProgress(value1, value2, value3, value4, value5, value6, value7, position, duration);
        }
    }

    public static void onSendTo(final String type, String path) {
        if (isAtLeastApi24()) {
            disableFileUriExposureCheck();
        }

        if (path.startsWith("multiple_uri://")) {
            try {
                sendMultipleUris(type, path);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            sendFile(type, path);
        }

        if (isAtLeastApi24()) {
            enableFileUriExposureCheck();
        }
    }

    /**
     * The StrictMode method is looked up and invoked by reflection; any failure is printed and
     * ignored, leaving the check as it was. The inner level test makes a call below API 24 do
     * nothing.
     */
    public static void disableFileUriExposureCheck() {
        if (isAtLeastApi24()) {
            try {
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public static void enableFileUriExposureCheck() {
        if (isAtLeastApi24()) {
            try {
                StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // sdkLevel is recomputed first so that the API 11 check below already counts a preview
        // build.
        NeutronMP.sdkLevel = computeSdkLevel();
        AppConfig.loadLocalizedNames(this);

        PackageManager pm = getPackageManager();
        if (pm != null) {
            hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }

        if (NeutronMP.isAtLeastApi11()) {
            NeutronMP.initApi11Features();
        }

        initPlatform();
    }

    public static void initApi11Features() {
    }

    public final void initPlatform() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Uses the core as the Context and returns without sharing when it is absent or when the path
     * cannot be turned into a share URI.
     */
    public static void sendFile(String caption, String uri) {
        Context ctx = getCore();

        if (ctx == null) {
            return;
        }

        String ext = FileUtil.getExtension(uri);
        String t = (ext != null) ?
                (MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)) :
                ("audio/*");

        if (t == null) {
            String subtype = (ext == null) ? "*" : ext;
            t = "audio/" + subtype;
        }

        Uri pathUri = FileUtil.toShareUri(ctx, uri);
        if (pathUri == null) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(t);
        // The read grant lets the receiving app open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, pathUri);

        Intent result = Intent.createChooser(shareIntent, caption);
        if (result != null) {
            ctx.startActivity(result);
        }
    }

    public static void sendMultipleUris(String caption, String urisPath) {
        Context ctx = getCore();

        // entries follow the "multiple_uri://" prefix, separated by '|'
        String[] entries = urisPath.substring(15).split("\\|");
        ArrayList<Uri> uris = new ArrayList<>();

        for (String entry : entries) {
            Uri itemUri = FileUtil.toShareUri(ctx, Uri.decode(entry));
            if (itemUri != null) {
                uris.add(itemUri);
            }
        }

        if (uris.size() == 0) {
            return;
        }
        Intent target = new Intent(Intent.ACTION_SEND_MULTIPLE);
        target.setType("audio/*");
        target.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Intent result = Intent.createChooser(target, caption);

        if (result != null && ctx != null)
            ctx.startActivity(result);
    }

    /**
     * Joins with ';', so [a, b] gives "a;b"; a null or empty list gives null rather than an empty
     * string, and a null item appears as the text null.
     */
    public static String joinList(List<String> list) {
        String result = null;
        if (list != null) {
            boolean first = true;
            for (String item : list) {
                result = (first ? "" : result + ";") + item;
                first = false;
            }
        }
        return result;
    }

    public static void showToast(Context ctx, String text) {
        Toast toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.show();
        }
    }

    // Collects writable removable storage roots from /proc/mounts and the system storage list,
    // keeping only accessible ones that are not already covered by a /storage/ path.
    public static List<String> getExternalStoragePaths(Context ctx, String exclude) {
        List<String> result = new ArrayList<>();
        List<String> voldMounts = new ArrayList<>();
        List<String> fuseMounts = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        Reader fileReader = null;
        BufferedReader bufferedReader = null;

        // The whole mount table is read into memory first; a read failure keeps whatever lines
        // were read before it.
        try {
            fileReader = new FileReader("/proc/mounts");
            bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Both readers are closed in separate try blocks so a failure closing one does not skip
        // the other.
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        try {
            for (String line : lines) {
                String lower = line.toLowerCase(Locale.US);
                // Lines mentioning asec or secure are ignored outright.
                if (lower.contains("asec") || lower.contains("secure")) {
                    continue;
                }

                // A read-write vold mount of a listed filesystem contributes each absolute token
                // not containing vold, so from a /dev/block/vold/... line only the mount point,
                // such as /mnt/media_rw/ABCD-1234, is kept.
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4|sdfat).*rw.*")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("vold")) {
                            voldMounts.add(part);
                        }
                    }
                    continue;
                }

                // Read-write fuse lines contribute their absolute tokens that do not contain fuse.
                if (line.matches("(?i).*fuse.*(fuse).*rw.*")) {
                    for (String part : line.split(" ")) {
                        if (part.startsWith("/") && !part.toLowerCase(Locale.US).contains("fuse")) {
                            fuseMounts.add(part);
                        }
                    }
                }
            }

            // A fuse path is kept only when its last segment appears, ignoring case, in some vold
            // path: /storage/ABCD-1234 is kept when /mnt/media_rw/ABCD-1234 is a vold mount.
            // Splitting "/" gives no segments, so such a path is skipped.
            for (String fusePath : fuseMounts) {
                String[] segments = fusePath.split("/");
                if (segments.length != 0) {
                    for (String voldPath : voldMounts) {
                        if (voldPath.toLowerCase(Locale.US).contains(segments[segments.length - 1].toLowerCase(Locale.US))
                                && !result.contains(fusePath)) {
                            result.add(fusePath);
                        }
                    }
                }
            }

            // Fallback when there are no fuse mounts: sdcardfs lines under /storage, except
            // /enc_emulated, that mention a vold path add their second field, the mount point.
            // Lines with fewer than three fields or an already listed mount point are skipped.
            if (fuseMounts.size() == 0) {
                for (String line : lines) {
                    String lower = line.toLowerCase(Locale.US);
                    if (lower.contains("sdcardfs") && lower.contains("/storage") && !lower.contains("/enc_emulated")) {
                        for (String voldPath : voldMounts) {
                            if (line.contains(voldPath)) {
                                String[] parts = line.split(" ");
                                if (parts.length < 3 || result.contains(parts[1])) {
                                    continue;
                                }
                                result.add(parts[1]);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Paths reported by StoragePathUtils are appended after the mount-table ones, without
        // duplicates, so list order follows discovery.
        for (String path : StoragePathUtils.getStoragePaths(ctx)) {
            if (!result.contains(path)) {
                result.add(path);
            }
        }

        // Paths under /storage/ serve as the reference set for the duplicate check below.
        List<String> storagePaths = new ArrayList<>();
        for (String path : result) {
            if (path.startsWith("/storage/")) {
                storagePaths.add(path);
            }
        }

        List<String> accessible = new ArrayList<>();
        outer:
        for (String path : result) {
            // Skips the excluded path and any path ending in the app's package name; the || binds
            // loosest, so the package test applies even when exclude is null.
            if (exclude != null && exclude.equals(path) || path.endsWith("com.ralbenex.mp")) {
                continue;
            }

            try {
                // An unreadable directory, or a check that throws, drops the path.
                if (!StoragePathUtils.isReadableDir(new File(path))) {
                    continue;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                continue;
            }

            // A path outside /storage/ is dropped when some /storage/ path ends with its last
            // segment, so /mnt/media_rw/ABCD-1234 yields to /storage/ABCD-1234. This is a text
            // suffix test, so /storage/XABCD-1234 would cover it as well.
            if (!storagePaths.contains(path)) {
                String[] segments = path.split("/");
                if (segments.length == 0) {
                    continue;
                }
                String last = segments[segments.length - 1];
                for (String storagePath : storagePaths) {
                    if (storagePath.endsWith(last)) {
                        continue outer;
                    }
                }
            }
            accessible.add(path);
        }
        return accessible;
    }

    /**
     * -1 when the setting is null, empty or not a valid int; otherwise the parsed value.
     */
    public static int getForcedDisplayMode() {
        String value = getSettingString("ForceDisplayMode");
        if (value != null && value.length() != 0) {
            try {
                return Integer.parseInt(value);
            } catch (Throwable t) {
                t.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * The IME options of the engine's text field: no extract UI, so the keyboard does not go
     * full screen over the surface.
     */
    public static int getServiceFlags() {
        return EditorInfo.IME_FLAG_NO_EXTRACT_UI;
    }

    /**
     * Picks one of two fixed values depending only on whether sdkLevel reaches API 11.
     */
    public static int getWakeLockFlags() {
        return isAtLeastApi11() ? 301989894 : 268435462;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A null launch intent or a failed start ends in the catch, which only prints. NEW_TASK allows
     * a start from a non-activity context and CLEAR_TASK removes the activities already in the
     * task.
     */
    public static void launchMainActivity(Context ctx) {
        try {
            ComponentName component = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()).getComponent();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(component);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Exits the process right after asking for the launch, without waiting for the activity to
     * appear.
     */
    public static void relaunchAndExit(Context ctx) {
        launchMainActivity(ctx);
        System.exit(0);
    }

    /**
     * False below API 8; otherwise true only when the current UI mode type is car.
     */
    public static boolean isCarModeSupported(Context ctx) {
        if (isAtLeastApi8()) {
            return isCarMode(ctx);
        }
        return false;
    }

    public static boolean isCarMode(Context ctx) {
        UiModeManager manager = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public static boolean hasSettingTrue(String name) {
        return parseBoolean(getSettingString(name));
    }

    /**
     * Reads the setting named SystemProperty:<name>; a null or empty value keeps defValue,
     * anything else goes through parseBoolean, so "0" or "no" gives false even with a true
     * default.
     */
    public static boolean getSystemPropertyBoolean(String name, boolean defValue) {
        boolean result = defValue;

        String data = getSettingString("SystemProperty:" + name);
        if (data != null && data.length() != 0) {
            result = parseBoolean(data);
        }

        return result;
    }

    /**
     * True for any value starting with '1' (so "10" counts) or equal to "true" ignoring case;
     * null, empty, "yes" and "0" give false.
     */
    public static boolean parseBoolean(String value) {
        return value != null &&
                value.length() != 0 &&
                (
                        value.charAt(0) == '1' ||
                                value.equalsIgnoreCase("true")
                );
    }

    /**
     * Modes 1, 2 and 3 have their own input types. Any other mode, including 0 and negatives, gives
     * plain text.
     */
    public static int mapPlatformFlags(int mode) {
        int flags;
        if (mode != 1) {
            if (mode != 2) {
                flags = mode != 3 ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            } else {
                flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
            }
        } else {
            flags = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        return flags;
    }

    public static boolean isExcludedDevice(Context ctx) {
        return false;
    }

    /**
     * Requires both the device level and the app's targetSdkVersion to be at least API 26.
     */
    public static boolean targetsOreoOrLater(Context ctx) {
        return isAtLeastApi26() && ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O;
    }

    /**
     * MODE_IN_COMMUNICATION and other modes map to normal in getAudioModeType, so they give false
     * here.
     */
    public static boolean isInCall(Context ctx) {
        int modeType = getAudioModeType(ctx);

        return modeType == AudioManager.MODE_RINGTONE || modeType == AudioManager.MODE_IN_CALL;
    }

    /**
     * Only the ringtone and in-call modes pass through. Every other mode, and a missing AudioManager,
     * give the normal mode.
     */
    public static int getAudioModeType(Context ctx) {
        AudioManager mgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (mgr == null) {
            return AudioManager.MODE_NORMAL;
        }
        int mode = mgr.getMode();
        if (mode == AudioManager.MODE_RINGTONE) {
            return AudioManager.MODE_RINGTONE;
        }
        if (mode == AudioManager.MODE_IN_CALL) {
            return AudioManager.MODE_IN_CALL;
        }
        return AudioManager.MODE_NORMAL;
    }

    /**
     * browseMedia and playItem share one native entry, told apart by the action string; playItem
     * discards the returned array.
     */
    public static Object[] browseMedia(String fileType) {
        return APPMlibTreeLeaf(fileType, "browse");
    }

    public static void playItem(String itemName) {
        APPMlibTreeLeaf(itemName, "play");
    }

    /**
     * Only a stored value of exactly 1 counts; a missing setting defaults to 0, and a lookup
     * failure is printed and also gives false.
     */
    public static boolean isHapticFeedbackEnabled(Context ctx) {
        int enabled = 0;
        try {
            enabled = Settings.System.getInt(ctx.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return enabled == 1;
    }

    /**
     * The native methods below are bound from the neutronmp library loaded in the static
     * initializer.
     */
    public static native Object[] APPMlibTreeLeaf(String leaf, String action);


    public static native int APPStart(NeutronMPService arg0, int arg1, int arg2, int arg3,
                                     int arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10,
                                     String arg11, String arg12, String arg13, String arg14, String arg15);

    public static native void APPStop();

    public static native void COREClipboardResult(String text);


    public static native int APPRunOneFrame();

    public static native boolean APPIsReadyToTerminate(int arg0);

    public static native boolean APPNotify(
            boolean arg0,
            boolean arg1,
            boolean arg2,
            boolean arg3,
            String arg4,
            String arg5,
            String arg6,
            String arg7);

    public static native void APPUserFolder(String arg0, boolean arg1, boolean arg2);

    public static native void COREAction(int arg0, int arg1, int arg2, long arg3);

    public static native void COREOnPlayFile(String arg0, int arg1);

    public static native boolean UIOnVisible(boolean arg0, boolean arg1, boolean arg2);

    public static native void INPOnTouchDown(int arg0, float arg1, float arg2, float arg3);

    public static native void INPOnTouchMove(int arg0, float arg1, float arg2, float arg3);

    public static native void INPOnTouchUp(int arg0, float arg1, float arg2, float arg3);

    public static native void INPOnMouseWheel(int delta);

    public static native boolean UIOnBackButton();

    public static native boolean UIRestart();

    public static native boolean EXTAssetsNeedUpdate(String arg0);

    /**
     * Backing call for getSettingString and every helper built on it.
     */
    public static native String APPSettingGet(String name);

    public static native String APPStringGet(String name);

    public static native void APPSettingSet(String name, String value, boolean apply);

    public static native void UIOnDisplaySize(int arg0, int arg1, int arg2, int arg3);

    public static native void UIOnOrientationReverse(boolean arg0);

    public static native void COREUsbDevice(String deviceName, long deviceId, boolean attached);

    /**
     * Converts a 24-hour hour into 12-hour form at construction; period is stored unchanged.
     */
    public static class TwelveHourCycle {
        public int hour;
        public int period;
        public boolean isAm;

        public TwelveHourCycle(int hour, int period) {
            this.hour = hour;
            this.period = period;
            // isAm is the negation of normalizeHour's result, and that single call also rewrites
            // hour, so the two fields agree only from this one call.
            this.isAm = !normalizeHour();
        }


        /**
         * Mutates hour and returns whether it was a PM hour: 0 and 24 become 12 and give false, 12
         * stays and gives true, 15 becomes 3 and gives true, 1 to 11 stay and give false. Values
         * above 24 also lose only 12, so 25 becomes 13. Because hour changes, a second call on a
         * constructed 0 now reports true.
         */
        public final boolean normalizeHour() {
            switch (hour) {
                case 0:
                case 24: {
                    hour = 12;
                    return false;
                }
                case 12: {
                    hour = 12;
                    return true;
                }
                default: {
                    if (hour>12) {
                        hour = hour-12;
                        return true;
                    }
                    return false;
                }
            }

        }

    }
}
