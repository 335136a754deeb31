/*
 * Assigns the given category string directly onto a Notification's public category field.
 */
package unnamed;

import android.app.Notification;

public abstract class NotificationCategorySetter {
    public static void setCategory(Notification notification, String notificationCategory) {
        notification.category = notificationCategory;
    }
}
