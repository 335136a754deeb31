/*
 * Checks one launch end to end: start() brings up the core activity, the service and the engine.
 * The test confirms the application class, the app and service names taken from resources, the
 * input view, the registered service and core, and the APPStart trace line with the SDK level and
 * files folder.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AppConfig;
import unnamed.InputGLSurfaceView;

public class StartTest extends AppTestBase {
    @Test
    public void launcherStartsServiceAndEngine() throws Exception {
        NeutronMPCore core = start();

        assertTrue(app() instanceof NeutronMP);
        assertEquals(app().getString(R.string.app_name), AppConfig.appName);
        assertEquals(app().getString(R.string.service_name), AppConfig.serviceName);
        assertTrue(core.view instanceof InputGLSurfaceView);
        assertSame(service.get(), NeutronMP.getService());
        assertSame(core, NeutronMP.getCore());
        assertTrue(trace().contains("APPStart " + NeutronMP.sdkLevel + " 0 0 0 " + app().getFilesDir()));
    }
}
