package com.ralbenex.mp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public abstract class PendingIntentHelper {
    public static PendingIntent forService(Context ctx, Intent intent, int flags) {
        return PendingIntent.getService(ctx, 0, intent, flags);
    }
}
