/*
 * Connects USB audio devices to the native core for a NeutronMPService. initialize stores the
 * service weakly, registers receivers for permission results and for attach and detach broadcasts,
 * then reports devices already plugged in. Later instance methods reach the service through
 * serviceRef, so initialize must come first and release last. A native request for a device id
 * either opens it at once when permission exists, or queues the id in pendingPermissions until the
 * permission broadcast opens or releases it. Opened connections stay in openConnections until
 * closeConnectionByFd closes them by descriptor.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralbenex.mp.AndroidCompat;
import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDeviceManager {
    /**
     * One action string serves both the permission PendingIntent and the receiver's filter, which
     * is how results find permissionReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.ralbenex.mp.USB_PERMISSION";

    public boolean usbReady = false;
    public boolean enabled = false;

    public BroadcastReceiver permissionReceiver = null;
    public WeakReference<NeutronMPService> serviceRef = null;

    public BroadcastReceiver attachedReceiver = null;

    public ArrayList<UsbDeviceConnection> openConnections = new ArrayList<>();
    /**
     * Combined ids with a permission request in flight; guarded by synchronizing on the list and
     * cleared when that device's permission broadcast arrives.
     */
    public ArrayList<Long> pendingPermissions = new ArrayList<>();

    public UsbDeviceManager() {
        // USB host APIs exist only from API 12, so construction fails below it.
        if (!NeutronMP.isAtLeastApi12()) {
            throw new UnsupportedOperationException();
        }
    }

    public static boolean hasAudioStreamingInterface(UsbDevice usbDevice) {
        if (usbDevice == null) return false;

        final int count = usbDevice.getInterfaceCount();

        for (int i = 0; i < count; i++) {
            UsbInterface usbIface = usbDevice.getInterface(i);

            if (usbIface == null) continue;

            int interfaceClass = usbIface.getInterfaceClass();
            int interfaceSubclass = usbIface.getInterfaceSubclass();

            // Audio class with subclass 2; devices lacking such an interface are ignored by
            // scanning, attach handling and id-0 requests.
            if (interfaceClass == UsbConstants.USB_CLASS_AUDIO && interfaceSubclass == 2) {
                return true;
            }
        }

        return false;
    }

    public static void closeNativeDevice(long deviceId) {
        // Same native action as a successful open, but with -1 where the file descriptor goes.
        NeutronMP.COREAction(37, 1, -1, deviceId);
    }

    public final UsbDeviceConnection openConnection(UsbDevice usbDevice, boolean alreadyHaveAccess) {
        if (usbDevice == null) return null;

        UsbManager usbService = (UsbManager) serviceRef.get().getSystemService(Context.USB_SERVICE);
        if (usbService == null) return null;

        UsbDeviceConnection usbDeviceConnection;

        // Without permission, a request is sent and null returned; the answer arrives later
        // through permissionReceiver.
        if (alreadyHaveAccess || usbService.hasPermission(usbDevice)) {
            usbDeviceConnection = usbService.openDevice(usbDevice);
            if (usbDeviceConnection == null) {
                return null;
            }
        }
        else {
            usbService.requestPermission(usbDevice, createPermissionIntent());
            return null;
        }

        return usbDeviceConnection;
    }

    public void closeConnectionByFd(int usbFd) {
        synchronized (openConnections) {
            Iterator<UsbDeviceConnection> it = openConnections.iterator();

            while (it.hasNext()) {
                UsbDeviceConnection connection = it.next();

                // The break is needed: removing from the list mid-iteration would make a further
                // call to next throw ConcurrentModificationException.
                if (connection.getFileDescriptor() == usbFd) {
                    connection.close();
                    openConnections.remove(connection);
                    break;
                }
            }
        }
    }

    public final PendingIntent createPermissionIntent() {
        return AndroidCompat.createBroadcastIntent(serviceRef.get().getApplicationContext(), new Intent(ACTION_USB_PERMISSION));
    }

    public void attachDevice(UsbDevice usbDevice, boolean attached) {
        // The native side gets the product name, null below API 21, the combined id, and whether
        // the device arrived or left.
        if (usbDevice != null) NeutronMP.COREUsbDevice(getDeviceName(usbDevice), getDeviceId(usbDevice), attached);
    }

    public final void openDevice(UsbDevice usbDevice, boolean alreadyHaveAccess) {
        if (usbDevice == null) return;

        final UsbDeviceConnection usbDeviceConnection = openConnection(usbDevice, true);
        if (usbDeviceConnection != null) {
            int usbFd = usbDeviceConnection.getFileDescriptor();

            // A descriptor of -1 counts as failure and, like a null connection, closes the native
            // request for this device.
            if (usbFd != -1) {
                synchronized (openConnections) {
                    // Recorded so closeConnectionByFd can later close it by this descriptor.
                    openConnections.add(usbDeviceConnection);
                }

                NeutronMP.COREAction(37, 1, usbFd, getDeviceId(usbDevice));
            }
            else {
                releaseDevice(usbDevice);
            }
        }
        else {
            releaseDevice(usbDevice);
        }
    }

    /**
     * The native request stays open while permission is pending. Only when no matching device
     * exists, or it fails to open, is it closed.
     */
    public void openDeviceById(long usbDeviceId) {
        boolean permissionRequested = requestPermissionForId(usbDeviceId);

        if (!permissionRequested) {
            closeNativeDevice(usbDeviceId);
        }
    }

    public final void scanConnectedDevices() {
        UsbManager usbService = (UsbManager) serviceRef.get().getSystemService(Context.USB_SERVICE);
        if (usbService == null) return;

        HashMap<String, UsbDevice> deviceList = usbService.getDeviceList();
        if (deviceList == null) return;

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();

            // Devices plugged in before the attach receiver existed produce no attach broadcast,
            // so they are reported here as attached.
            if (hasAudioStreamingInterface(usbDevice)) serviceRef.get().onUsbDeviceAttached(usbDevice, true);
        }
    }

    public final void releaseDevice(UsbDevice usbDevice) {
        if (usbDevice == null) return;

        closeNativeDevice(getDeviceId(usbDevice));
    }

    public boolean initialize(NeutronMPService service) {
        serviceRef = new WeakReference<>(service);

        try {
            registerPermissionReceiver();
            registerAttachReceiver();
        }
        catch (Throwable exception) {
            exception.printStackTrace();
            // A failed registration unregisters whatever receiver got in, clears serviceRef and
            // skips the scan.
            release();

            return false;
        }

        scanConnectedDevices();

        return true;
    }

    public boolean registerPermissionReceiver() {
        // Calling again while registered does nothing and reports success.
        if (permissionReceiver != null) return true;

        UsbManager usbService = (UsbManager) serviceRef.get().getSystemService(Context.USB_SERVICE);
        if (usbService == null) return false;

        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;

                String action = intent.getAction();
                if (action == null) return;

                if (ACTION_USB_PERMISSION.equals(action)) {
                    final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice == null) return;

                    long deviceId = getDeviceId(usbDevice);

                    synchronized (pendingPermissions) {
                        // The id is cleared first so a later requestPermissionForId can ask again
                        // for this device.
                        pendingPermissions.remove(Long.valueOf(deviceId));
                    }

                    // A grant opens the device; a denial closes the native request for that id.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        UsbDeviceManager.this.openDevice(usbDevice, true);
                    }
                    else {
                        UsbDeviceManager.this.releaseDevice(usbDevice);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        AndroidCompat.registerReceiver(serviceRef.get(), permissionReceiver, filter);

        return true;
    }

    /**
     * Devices with an audio streaming interface are handed to the service as attached or
     * detached.
     */
    public void registerAttachReceiver() {
        if (attachedReceiver != null) return;

        attachedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (hasAudioStreamingInterface(usbDevice)) {
                    // One receiver handles both actions: attach reports true, detach reports
                    // false.
                    serviceRef.get().onUsbDeviceAttached(usbDevice, UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()));
                }
            }
        };

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        AndroidCompat.registerReceiver(serviceRef.get(), attachedReceiver, filter);
    }

    public void release() {
        // Receivers are unregistered before serviceRef is cleared because unregistering goes
        // through the service.
        unregisterPermissionReceiver();
        unregisterAttachReceiver();

        if (serviceRef != null) {
            serviceRef.clear();
            serviceRef = null;
        }
    }

    public void unregisterAttachReceiver() {
        if (attachedReceiver == null) return;

        serviceRef.get().unregisterReceiver(attachedReceiver);
        attachedReceiver = null;
    }

    public void unregisterPermissionReceiver() {
        if (permissionReceiver == null) return;

        serviceRef.get().unregisterReceiver(permissionReceiver);
        permissionReceiver = null;
    }

    // An id of 0 matches the first attached device with an audio streaming interface
    public final boolean requestPermissionForId(long usbDeviceId) {
        boolean permissionRequested = false;

        synchronized (pendingPermissions) {
            // An id already waiting for permission counts as requested, so no second request is
            // sent.
            if (pendingPermissions.contains(usbDeviceId)) {
                return true;
            }
        }

        UsbManager usbService = (UsbManager) serviceRef.get().getSystemService(Context.USB_SERVICE);
        if (usbService == null) return false;

        HashMap<String, UsbDevice> deviceList = usbService.getDeviceList();

        if (deviceList != null && !deviceList.isEmpty()) {
            Iterator<String> deviceIterator = deviceList.keySet().iterator();

            while (deviceIterator.hasNext()) {
                String deviceName = deviceIterator.next();
                UsbDevice usbDevice = deviceList.get(deviceName);
                if (usbDevice == null) continue;

                long deviceId = getDeviceId(usbDevice);

                // A nonzero id needs an exact match and skips the interface check; the loop ends
                // at the first device that qualifies.
                if ((usbDeviceId == 0 || usbDeviceId == deviceId) && (usbDeviceId != 0 || hasAudioStreamingInterface(usbDevice))) {
                    if (usbService.hasPermission(usbDevice)) {
                        openDevice(usbDevice, true);
                    }
                    else {
                        synchronized (pendingPermissions) {
                            pendingPermissions.add(Long.valueOf(deviceId));
                        }

                        usbService.requestPermission(usbDevice, createPermissionIntent());
                    }

                    // Opening with permission and asking for it both count as requested; false
                    // means no service, no devices or no match, and openDeviceById then closes the
                    // native request.
                    permissionRequested = true;
                    break;
                }
            }
        }

        return permissionRequested;
    }

    public static String getDeviceName(UsbDevice usbDevice) {
        String deviceName = null;

        // getProductName exists only from API 21, so older devices report a null name.
        if (NeutronMP.isAtLeastApi21()) deviceName = getProductName(usbDevice);

        return deviceName;
    }

    public static String getProductName(UsbDevice usbDevice) {
        return usbDevice.getProductName();
    }

    // Vendor id in the upper bits, product id in the lower 16 bits
    public static long getDeviceId(UsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        // Shifting as a long keeps large vendor ids positive: vendor 0x1234 and product 0x5678
        // give 0x12345678, and vendor 0xFFFF gives 0xFFFF0000 rather than a negative int.
        long longVendorId = (long) vendorId << 16;

        return longVendorId | productId;
    }
}
