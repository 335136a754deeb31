/*
 * Covers requests NeutronMP forwards to the running service: audio gain, ringtone, URL opening,
 * broadcasts, haptic feedback, the wake alarm, hibernation and purchase activation. Each test
 * calls start() first so a service is registered, because the requests act through it; after
 * setService(null) a request does nothing.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import stubs.Billing;

public class ServiceRequestsTest extends AppTestBase {
    @Test
    public void gainRingtoneUrlAndMiscEvents() {
        start();
        NeutronMP.onSetGlobalAudioGain(0.5f);
        assertEquals(0.5f, NeutronMP.onGetGlobalAudioGain(), 0f);

        // With no content URI the ringtone is set from the file path and the title is shown in a
        // toast; when a content URI is given it is used instead of the path.
        NeutronMP.onSetRingtone("/sdcard/Music/a.mp3", null, "Song A");
        assertEquals(Uri.fromFile(new java.io.File("/sdcard/Music/a.mp3")),
                RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));
        assertEquals("Song A", ShadowToast.getTextOfLatestToast());
        NeutronMP.onSetRingtone("/sdcard/Music/b.mp3", "content://media/external/audio/media/2", "Song B");
        assertEquals(Uri.parse("content://media/external/audio/media/2"),
                RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE));

        NeutronMP.onOpenURL("https://example.org/a");
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        // The first argument becomes the broadcast action and the second the "value" extra; the
        // newest broadcast is read because others may have been sent before it.
        NeutronMP.onMiscEvent("a.b.EVENT", "v");
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("a.b.EVENT", sent.get(sent.size() - 1).getAction());
        assertEquals("v", sent.get(sent.size() - 1).getStringExtra("value"));

        // Once the service is cleared, URL requests are dropped, so no activity is started.
        NeutronMP.setService(null);
        NeutronMP.onOpenURL("https://example.org/b");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void buttonFeedbackVibratesOnlyWithHapticFeedbackOn() {
        start();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        // With haptic feedback off in system settings there is no vibration; after the setting is
        // turned on the next press vibrates.
        NeutronMP.onButtonPressFeedback(4);
        assertFalse(shadowOf(vibrator).isVibrating());
        Settings.System.putInt(app().getContentResolver(), "haptic_feedback_enabled", 1);
        NeutronMP.onButtonPressFeedback(4);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void wakeTimerSchedulesCancelsAndWakes() {
        start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Setting the same time twice leaves one alarm, so a new request replaces the earlier one
        // instead of adding to it.
        NeutronMP.onWakeTimerSet(true, 7, 30);
        NeutronMP.onWakeTimerSet(true, 7, 30);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger is the next 7:30 in local time, an RTC_WAKEUP alarm later than now and at
        // most one day ahead.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis()
                && at.getTimeInMillis() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);

        // Turning the timer off cancels the alarm; its PendingIntent, kept in alarm, is replayed
        // below to act out the wake-up.
        NeutronMP.onWakeTimerSet(false, 7, 30);
        assertEquals(0, alarms.getScheduledAlarms().size());

        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        // Delivering the saved intent to a fresh service takes a wake lock and launches
        // NeutronMPCore.
        Robolectric.buildService(NeutronMPService.class, wake).startCommand(0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(NeutronMPCore.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hibernateLeavesAndReturnsToTheForeground() {
        start();
        // A track is set first so the service is in the foreground before hibernating.
        NeutronMP.onTrackStateUpdated(1, 7, "Song A", "Artist", "Album", "/a.mp3", 0, 100, 0, 1);
        NeutronMP.onHibernate(true);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        NeutronMP.onHibernate(false);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void purchaseIsActiveOnlyWhenBillingSaysPaid() {
        start();
        // Billing answers unpaid, so activation shows the purchase_not_active text and stores no
        // setting.
        NeutronMP.onActivatePurchase(3);
        assertEquals(app().getString(R.string.purchase_not_active), ShadowToast.getTextOfLatestToast());
        assertNull(NeutronMP.getSettingString("Purchase:3"));

        Billing.setPurchased(3, true);
        try {
            // Once paid, the setting Purchase:3 is stored as "1"; the finally block unmarks the id
            // because the paid set is static and shared with later tests.
            NeutronMP.onActivatePurchase(3);
            assertEquals("1", NeutronMP.getSettingString("Purchase:3"));
        } finally {
            Billing.setPurchased(3, false);
        }
    }
}
