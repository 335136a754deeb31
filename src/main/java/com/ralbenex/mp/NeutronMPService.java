package com.ralbenex.mp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.File;
import java.util.Calendar;

import stubs.Billing;
import unnamed.AppConfig;
import unnamed.NotificationCategorySetter;
import unnamed.NotificationPrioritySetter;
import unnamed.StoragePathUtils;
import unnamed.UsbDeviceManager;

/**
 * Runs the engine and carries out its requests; while a track is loaded it is a foreground
 * service with the now-playing notification.
 */
public class NeutronMPService extends Service {
    public static final String ACTION_WAKE = "com.ralbenex.mp.WAKE";
    public static final String CHANNEL_ID = "playback";
    public static final int NOTIFICATION_ID = 1;

    public UsbDeviceManager usbDeviceManager;
    public float globalAudioGain = 1.0f;

    public Notification.Builder nowPlaying;
    public Notification notification;
    public long trackId;
    public String trackTitle;
    public String trackPosition;
    public int trackRating;

    @Override
    public void onCreate() {
        super.onCreate();
        NeutronMP.setService(this);

        NeutronMP.APPStart(this, NeutronMP.sdkLevel, 0, 0, 0,
                StoragePathUtils.getFilesDirectory(this).getAbsolutePath(),
                StoragePathUtils.getCacheDirectory(this).getAbsolutePath(),
                StoragePathUtils.getPublicStorageDir(this).getAbsolutePath(),
                NeutronMP.joinList(NeutronMP.getExternalStoragePaths(this, null)),
                NeutronMP.getDeviceFingerprint(), NeutronMP.PACKAGE, AppConfig.appName,
                null, null, null, null);

        usbDeviceManager = new UsbDeviceManager();
        usbDeviceManager.initialize(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_WAKE.equals(intent.getAction())) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            pm.newWakeLock(NeutronMP.getWakeLockFlags(), "neutronmp:wake").acquire(10000);
            NeutronMP.launchMainActivity(this);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        usbDeviceManager.release();
        NeutronMP.APPStop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public NeutronMPCore getCore() {
        return NeutronMPCore.current;
    }

    public void onUsbDeviceAttached(UsbDevice device, boolean attached) {
        usbDeviceManager.attachDevice(device, attached);
    }

    public float getGlobalAudioGain() {
        return globalAudioGain;
    }

    public void setGlobalAudioGain(float gain) {
        globalAudioGain = gain;
    }

    public void setRingtone(String path, String uri, String title) {
        Uri ringtone = (uri != null && uri.length() != 0) ? Uri.parse(uri) : Uri.fromFile(new File(path));
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtone);
        NeutronMP.showToast(this, title);
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void performButtonFeedback(int keyCode) {
        if (NeutronMP.isHapticFeedbackEnabled(this)) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
        }
    }

    /**
     * The alarm starts this service with ACTION_WAKE at the next hour:minute.
     */
    public void handleWakeTimerSet(boolean enabled, int hour, int minute) {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent wake = NeutronMP.createMutableServiceIntent(this, ACTION_WAKE);
        if (!enabled) {
            alarms.cancel(wake);
            return;
        }

        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (!at.after(now)) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarms.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), wake);
    }

    /**
     * ForceDisplayMode is the one engine setting that the app applies itself.
     */
    public void handleSettingUpdate(int flags) {
        NeutronMPCore core = getCore();
        if (core != null) {
            core.forceDisplayMode(NeutronMP.getForcedDisplayMode());
        }
    }

    public void handleSettingChanged(String name) {
        if ("ForceDisplayMode".equals(name)) {
            handleSettingUpdate(0);
        }
    }

    public void setHibernate(boolean started) {
        if (started) {
            stopForeground(false);
        } else if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public void handleMiscEvent(String id, String value) {
        sendBroadcast(new Intent(id).putExtra("value", value));
    }

    public void activatePurchase(int id) {
        if (Billing.isPurchased(id)) {
            NeutronMP.setSettingValue("Purchase:" + id, "1", true);
        } else {
            NeutronMP.showToast(this, getString(R.string.purchase_not_active));
        }
    }

    /**
     * State 0 means that nothing is loaded: the notification goes and the service leaves the
     * foreground.
     */
    public void handleTrackState(int state, long trackId, String title, String artist, String album, String path,
                                 long position, long duration, int index, int count) {
        if (state == 0) {
            stopForeground(true);
            nowPlaying = null;
            notification = null;
            return;
        }

        if (nowPlaying == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, AppConfig.serviceName,
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            nowPlaying = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentIntent(NeutronMP.createLaunchIntent(this, null, PendingIntent.FLAG_IMMUTABLE));
        }

        if (trackId != this.trackId) {
            nowPlaying.setLargeIcon((Bitmap) null);
            trackRating = 0;
        }
        this.trackId = trackId;
        trackTitle = title;
        trackPosition = (index + 1) + "/" + count;
        nowPlaying.setContentTitle(title)
                .setContentText(artist + " - " + album)
                .setProgress((int) duration, (int) position, false);
        showNowPlaying();
    }

    /**
     * Bytes that do not decode leave the icon as it is.
     */
    public void handleAlbumArtUpdated(String title, byte[] image) {
        Bitmap art = image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
        if (nowPlaying != null && art != null && title != null && title.equals(trackTitle)) {
            nowPlaying.setLargeIcon(art);
            showNowPlaying();
        }
    }

    public void handleTrackRating(long id, int rating) {
        if (nowPlaying != null && id == trackId) {
            trackRating = rating;
            showNowPlaying();
        }
    }

    /**
     * The seven values are the engine's own.
     */
    public void handleTrackProgress(int value1, int value2, int value3, int value4, int value5, int value6,
                                    int value7, long position, long duration) {
        if (nowPlaying != null) {
            nowPlaying.setProgress((int) duration, (int) position, false);
            showNowPlaying();
        }
    }

    /**
     * The sub text is the track's place in the list, then its rating in stars.
     */
    public void showNowPlaying() {
        StringBuilder subText = new StringBuilder(trackPosition);
        for (int i = 0; i < trackRating; i++) {
            subText.append(i == 0 ? " \u2605" : "\u2605");
        }
        notification = nowPlaying.setSubText(subText.toString()).build();
        NotificationCategorySetter.setCategory(notification, Notification.CATEGORY_TRANSPORT);
        NotificationPrioritySetter.setPriority(notification, Notification.PRIORITY_LOW);
        startForeground(NOTIFICATION_ID, notification);
    }
}
