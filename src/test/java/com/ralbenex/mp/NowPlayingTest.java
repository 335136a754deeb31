/*
 * Drives the app's track callbacks on NeutronMP and reads back the service's last foreground
 * notification through Robolectric. Each step checks the title, text, sub text, progress, large
 * icon and category. Each update makes a new notification, so the test reads the latest one after
 * each batch of calls. A final empty state takes the service out of the foreground.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class NowPlayingTest extends AppTestBase {
    /**
     * Encodes a real 4x4 RGB image as PNG bytes, so album art decodes under strict bitmap
     * decoding, unlike the text bytes sent for the invalid case.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void trackIsShownInTheForegroundNotification() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device
        start();
        ShadowService shadow = shadowOf(service.get());

        // Arguments 10, 100, 1, 10 are progress, maximum, index and count: index 1 of 10 is shown
        // as 2/10, so the shown position is one more than the index passed.
        NeutronMP.onTrackStateUpdated(1, 7, "Song A", "Artist", "Album", "/a.mp3", 10, 100, 1, 10);
        Notification shown = shadow.getLastForegroundNotification();
        assertEquals("Song A", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist - Album", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("2/10", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(10, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(Notification.CATEGORY_TRANSPORT, shown.category);
        assertEquals(NeutronMPCore.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        NeutronMP.onTrackStateUpdated(1, 8, "Song B", "Artist", "Album", "/b.mp3", 0, 100, 2, 10);
        // Neither art call gives a large icon: Song A's art is for a track no longer current and
        // Song B's bytes are not an image; rating 2 for id 7 also leaves the sub text with no
        // stars.
        NeutronMP.onTrackAlbumArtUpdated("Song A", png());
        NeutronMP.onTrackAlbumArtUpdated("Song B", "not an image".getBytes());
        NeutronMP.onTrackRatingUpdated(7, 2);
        shown = shadow.getLastForegroundNotification();
        assertEquals("Song B", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shown.getLargeIcon());
        assertEquals("3/10", shown.extras.getString(Notification.EXTRA_SUB_TEXT));

        NeutronMP.onTrackAlbumArtUpdated("Song B", png());
        NeutronMP.onTrackRatingUpdated(8, 4);
        NeutronMP.onTrackProgressUpdated(1, 2, 3, 4, 5, 6, 7, 30000, 200000);
        shown = shadow.getLastForegroundNotification();
        assertNotNull(shown.getLargeIcon());
        // Rating 4 for id 8, the current track, appends four stars; progress and its maximum now
        // come from the last two arguments of onTrackProgressUpdated.
        assertEquals("3/10 \u2605\u2605\u2605\u2605", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(30000, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(200000, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // An all-empty state, first argument 0, both stops the foreground and removes the
        // notification.
        NeutronMP.onTrackStateUpdated(0, 0, null, null, null, null, 0, 0, 0, 0);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
    }
}
