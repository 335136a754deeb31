package com.ralbenex.mp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public abstract class AndroidCompat {
    /**
     * Explicit to this app's package, and mutable so that the system can add its answer.
     */
    public static PendingIntent createBroadcastIntent(Context ctx, Intent intent) {
        intent.setPackage(ctx.getPackageName());
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * The receiver hears this app alone; the flag exists from API 33.
     */
    public static void registerReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }
}
