/*
 * Writes the given priority value straight into the Notification's priority field.
 */
package unnamed;

import android.app.Notification;

public abstract class NotificationPrioritySetter {
    public static void setPriority(Notification notification, int priority) {
        notification.priority = priority;
    }
}
