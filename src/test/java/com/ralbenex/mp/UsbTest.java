/*
 * Builds USB devices by setting UsbDevice fields through reflection and lists them in the shadow
 * UsbManager. It then follows the service's UsbDeviceManager through the trace lines it sends to
 * the core: device reports at start, open results, permission prompts answered by broadcasts,
 * detach, and unregistering receivers on destroy.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.UsbDeviceManager;

public class UsbTest extends AppTestBase {
    /**
     * 305419896 is 0x12345678, the DAC's vendor id 0x1234 followed by its product id 0x5678.
     */
    static final long AUDIO_ID = 305419896;

    static UsbDevice device(String name, int vendor, int product, int interfaceClass, int subclass) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/" + name);
        ReflectionHelpers.setField(device, "mProductName", name);
        ReflectionHelpers.setField(device, "mVendorId", vendor);
        ReflectionHelpers.setField(device, "mProductId", product);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[0]);
        // One interface carrying the given class and subclass; at start only the DAC, class 1
        // subclass 2, is reported, while the class 3 device named Keys is not.
        ReflectionHelpers.setField(device, "mInterfaces",
                new UsbInterface[] {new UsbInterface(0, 0, name, interfaceClass, subclass, 0)});
        return device;
    }

    static void broadcast(String action, UsbDevice device, boolean granted) {
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling the main looper delivers the broadcast to its receivers before the caller checks
        // the trace.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void audioDevicesAreReportedOpenedAndClosed() throws Exception {
        ShadowUsbManager usb = shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE));
        UsbDevice audio = device("DAC", 0x1234, 0x5678, 1, 2);
        usb.addOrUpdateUsbDevice(audio, true);
        usb.addOrUpdateUsbDevice(device("Keys", 0x1111, 0x2222, 3, 0), true);
        start();
        // The APPStart line is removed so only the device report is compared; the final true is
        // false in the detach report below.
        assertEquals("COREUsbDevice DAC 305419896 true\n", trace().replaceAll("APPStart.*\n", ""));
        UsbDeviceManager manager = service.get().usbDeviceManager;

        clearTrace();
        manager.openDeviceById(AUDIO_ID);
        // In these trace lines the third number is 0 when an open succeeds and -1 when it fails;
        // closing fd 0 leaves no open connection.
        assertEquals("COREAction 37 1 0 305419896\n", trace());
        manager.closeConnectionByFd(0);
        assertTrue(manager.openConnections.isEmpty());

        usb.revokePermission(audio, app().getPackageName());
        clearTrace();
        // Without permission, two open requests leave one pending entry and report nothing until
        // the permission broadcast answers: a denial reports -1, a later grant reports 0.
        manager.openDeviceById(AUDIO_ID);
        manager.openDeviceById(AUDIO_ID);
        assertEquals(1, manager.pendingPermissions.size());
        assertEquals("", trace());
        broadcast("com.ralbenex.mp.USB_PERMISSION", audio, false);
        assertEquals("COREAction 37 1 -1 305419896\n", trace());
        broadcast("com.ralbenex.mp.USB_PERMISSION", audio, true);
        assertEquals("COREAction 37 1 -1 305419896\nCOREAction 37 1 0 305419896\n", trace());

        clearTrace();
        // An id that matches no listed device fails at once with -1.
        manager.openDeviceById(42);
        assertEquals("COREAction 37 1 -1 42\n", trace());

        clearTrace();
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, audio, false);
        assertEquals("COREUsbDevice DAC 305419896 false\n", trace());

        // Destroying the service unregisters both receivers and nulls their fields, so no receiver
        // for detached devices stays registered with the application.
        service.destroy();
        service = null;
        assertNull(manager.permissionReceiver);
        assertNull(manager.attachedReceiver);
        assertFalse(shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED)));
    }

    /** A device that is granted but cannot be opened. */
    @Implements(UsbManager.class)
    public static class ShadowUnopenableUsbManager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Returning null makes every open fail even when permission is granted.
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowUnopenableUsbManager.class)
    public void deviceThatFailsToOpenIsClosedForTheCore() throws Exception {
        ShadowUsbManager usb = shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE));
        usb.addOrUpdateUsbDevice(device("DAC", 0x1234, 0x5678, 1, 2), true);
        start();
        clearTrace();
        // The failed open reports -1 to the core, the same line as a denied permission.
        service.get().usbDeviceManager.openDeviceById(AUDIO_ID);
        assertEquals("COREAction 37 1 -1 305419896\n", trace());
    }
}
