/*
 * Registered as a Robolectric shadow, it replaces detachFd so the descriptor stays open and is
 * recorded in detached before its number is returned.
 */
package com.ralbenex.mp;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's ParcelFileDescriptor cannot detach its descriptor (the JDK's FileDescriptor lacks
 * Android's owner id), so this hands it over as Android does: open, and no longer the
 * ParcelFileDescriptor's to close.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableFd extends ShadowParcelFileDescriptor {
    /**
     * Static and never cleared in this class, so entries stay across tests in the same JVM.
     */
    static final List<FileDescriptor> detached = new ArrayList<>();

    @Implementation
    protected int detachFd() {
        // Keeping the FileDescriptor in the list holds it reachable while the caller uses the
        // returned number.
        detached.add(getFileDescriptor());
        return getFd();
    }
}
