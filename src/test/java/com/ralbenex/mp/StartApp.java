/*
 * Starts the app as a launch would, with the documents provider registered, then prints the
 * application class and the configured app and service names. It also prints the activity and its
 * content view, the service class, and whether the registered service and core are the ones just
 * started.
 */
package com.ralbenex.mp;

import org.junit.Test;

import unnamed.AppConfig;

/**
 * The app's start under Robolectric: mvn -q test -Dtest=StartApp. Its name matches no test
 * pattern, so the test run leaves it out.
 */
public class StartApp extends AppTestBase {
    @Test
    public void launch() {
        registerDocuments();
        NeutronMPCore core = start();
        System.out.println("application: " + app().getClass().getName() + ", app name \"" + AppConfig.appName
                + "\", service name \"" + AppConfig.serviceName + "\"");
        System.out.println("activity: " + core.getClass().getName() + ", content " + core.view.getClass().getName());
        System.out.println("service: " + NeutronMP.getService().getClass().getName() + ", registered "
                + (NeutronMP.getService() == service.get()) + ", core on screen " + (NeutronMP.getCore() == core));
        activity = null;
        service = null;
    }
}
