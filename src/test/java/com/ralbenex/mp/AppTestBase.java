package com.ralbenex.mp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import stubs.FolderDocumentsProvider;

/**
 * Starts the app as the system would: the launcher activity, then the service that it asked for.
 * What the engine stand-in printed is read back from its trace file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File TRACE = new File(System.getenv("NEUTRONMP_TRACE"));

    ActivityController<NeutronMPCore> activity;
    ServiceController<NeutronMPService> service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    NeutronMPCore start(Intent launch) {
        activity = Robolectric.buildActivity(NeutronMPCore.class, launch).setup();
        Intent started = shadowOf(app()).getNextStartedService();
        service = Robolectric.buildService(NeutronMPService.class, started).create().startCommand(0, 1);
        return activity.get();
    }

    NeutronMPCore start() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static void registerDocuments() {
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
    }

    @Before
    public void clearTrace() throws Exception {
        Files.write(TRACE.toPath(), new byte[0]);
    }

    static String trace() throws Exception {
        return new String(Files.readAllBytes(TRACE.toPath()));
    }

    @After
    public void stop() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }
}
