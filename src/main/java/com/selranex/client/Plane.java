/*
 * Process-wide singleton that reports whether the app's own process is in the foreground.
 * getInstance keeps the context from its first call, and isExecute scans the running processes for
 * "com.selranex.client" with foreground importance.
 */
package com.selranex.client;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Plane
{
    /**
     * Static and written only by the constructor, which runs once, so every later getInstance call
     * keeps using the first caller's context.
     */
    private static Context mCtx;
    private static Plane mInstance;

    private Plane(Context context) {mCtx = context;}
    public static synchronized Plane getInstance(Context context)
    {
        if (mInstance == null) {mInstance = new Plane(context);}
        return mInstance;
    }

    public boolean isExecute()
    {
        ActivityManager activityManager = (ActivityManager)mCtx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo processInfo : procInfos)
        {
            // The name match ignores case, and only IMPORTANCE_FOREGROUND counts; a visible but
            // non-foreground process yields false.
            if("com.selranex.client".equalsIgnoreCase(processInfo.processName) && ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == processInfo.importance) {return true;}
        }
        return false;
    }
}
