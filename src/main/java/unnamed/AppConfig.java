/*
 * Holds app-wide names and the default port as mutable statics, and loadLocalizedNames replaces
 * the two built-in name defaults with the Context's string resources.
 */
package unnamed;

import android.content.Context;

import com.ralbenex.mp.R;

public abstract class AppConfig {
    public static int defaultPort = 7612;
    public static String serviceName = "Neutron";
    public static String appName = "Neutron";
    public static String packageName = "com.ralbenex.mp";

    public static void loadLocalizedNames(Context context) {
        serviceName = context.getString(R.string.service_name);
        appName = context.getString(R.string.app_name);
    }
}
