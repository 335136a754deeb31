/*
 * Checks NeutronMP's static platform helpers at the SDK level of 35 this run uses: API level
 * gates, device queries backed by system services and Build fields, and small parsing, mapping and
 * clock rules. The API gates read the static NeutronMP.sdkLevel, so a test that lowers it restores
 * it from computeSdkLevel in a finally block, or later tests in the same JVM would see the wrong
 * level.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;

public class PlatformTest extends AppTestBase {
    @Test
    public void apiLevelsFollowSdkLevel() {
        assertEquals(35, NeutronMP.computeSdkLevel());
        assertTrue(NeutronMP.isAtLeastApi31());
        assertTrue(NeutronMP.targetsOreoOrLater(app()));
        // At level 23 the gate for 24 turns false while those for 23 and 21 stay true, and the
        // wake lock flags change with the level.
        NeutronMP.sdkLevel = 23;
        try {
            assertFalse(NeutronMP.isAtLeastApi24());
            assertTrue(NeutronMP.isAtLeastApi23());
            assertTrue(NeutronMP.isAtLeastApi21());
            assertEquals(301989894, NeutronMP.getWakeLockFlags());
        } finally {
            NeutronMP.sdkLevel = NeutronMP.computeSdkLevel();
        }
    }

    @Test
    public void deviceQueries() {
        assertTrue(NeutronMP.isScreenActive(app()));
        // The fingerprint is eight fields joined by '|', so splitting on the escaped bar yields
        // eight parts.
        assertEquals(8, NeutronMP.getDeviceFingerprint().split("\\|").length);

        assertFalse(NeutronMP.isCarModeSupported(app()));
        ((UiModeManager) app().getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        assertTrue(NeutronMP.isCarModeSupported(app()));

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertTrue(NeutronMP.isInCall(app()));
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertFalse(NeutronMP.isInCall(app()));

        assertFalse(NeutronMP.isHapticFeedbackEnabled(app()));
        Settings.System.putInt(app().getContentResolver(), "haptic_feedback_enabled", 1);
        assertTrue(NeutronMP.isHapticFeedbackEnabled(app()));

        // Emulator-like model and product alone leave isEmulator false; it turns true only once
        // the fingerprint is set to a generic one.
        assertFalse(NeutronMP.isEmulator());
        ShadowBuild.setModel("sdk");
        ShadowBuild.setProduct("google_sdk");
        assertFalse(NeutronMP.isEmulator());
        ShadowBuild.setFingerprint("generic/sdk");
        assertTrue(NeutronMP.isEmulator());
    }

    @Test
    public void valueRules() {
        assertEquals("a;b", NeutronMP.joinList(Arrays.asList("a", "b")));
        assertNull(NeutronMP.joinList(Collections.emptyList()));
        assertNull(NeutronMP.joinList(null));

        assertTrue(NeutronMP.parseBoolean("10"));
        assertTrue(NeutronMP.parseBoolean("True"));
        assertFalse(NeutronMP.parseBoolean("yes"));
        assertFalse(NeutronMP.parseBoolean(""));

        assertEquals(12290, NeutronMP.mapPlatformFlags(1));
        assertEquals(0xD1, NeutronMP.mapPlatformFlags(2));
        assertEquals(0x81, NeutronMP.mapPlatformFlags(3));
        assertEquals(1, NeutronMP.mapPlatformFlags(0));

        // Hour 0 shows as 12 AM and hour 12 as 12 PM; afternoon hours drop by 12, so 15 shows as 3
        // PM, while 9 stays 9 AM.
        assertClock(0, 12, true);
        assertClock(12, 12, false);
        assertClock(15, 3, false);
        assertClock(9, 9, true);
    }

    /**
     * Builds a cycle at minute 0 and checks the shown hour and the AM flag.
     */
    private static void assertClock(int hour, int shown, boolean am) {
        NeutronMP.TwelveHourCycle cycle = new NeutronMP.TwelveHourCycle(hour, 0);
        assertEquals(shown, cycle.hour);
        assertEquals(am, cycle.isAm);
    }

    @Test
    public void launchMainActivityStartsTheLauncherInANewTask() {
        NeutronMP.launchMainActivity(app());
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(NeutronMPCore.class.getName(), launch.getComponent().getClassName());
        // Exact equality means no flag but NEW_TASK and CLEAR_TASK is set, so the launcher starts
        // alone in a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getFlags());
    }
}
