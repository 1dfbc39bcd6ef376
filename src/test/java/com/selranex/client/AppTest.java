package com.selranex.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the responder, a stored user, and waiting on the main looper while the
 * app's requests go out and come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String UID = "7";
    protected static final String TOKEN = "tok-7";

    protected Responder server;
    protected Context context;

    @Before
    public void setUp() throws Exception {
        server = Responder.get();
        server.reset();
        context = RuntimeEnvironment.getApplication();
        // As on a device, the app's own process runs in the foreground; Plane keeps its first
        // context, so it starts anew with each test's application.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ReflectionHelpers.setStaticField(Plane.class, "mInstance", null);
        Chat.active = false;
        // Firebase keeps its app and its topic store in statics: each test starts them anew. The
        // marker file tells it that the app ran here before, as on a device, so that it does not
        // wipe its preferences as a restored app's while a topic operation is being queued.
        FirebaseApp.clearInstancesForTest();
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.google.firebase.messaging.TopicsStore"), "clearCaches");
    }

    @After
    public void stopPubNub() {
        if (PubnubSingleton.mInstance != null) {
            PubnubSingleton.mInstance.pubnub.destroy();
            PubnubSingleton.mInstance = null;
        }
    }

    protected void storeUser() {
        new UserDB(context).insert(UID, "Ana", "Paz", "ana@example.com", TOKEN);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting");
    }

    /** Waits for the app to have posted that many forms to that endpoint. */
    protected void untilReceived(String file, int count) {
        until(() -> server.received(file).size() >= count);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list, measured and laid out so that its rows exist. */
    protected static RecyclerView rows(Activity activity, int id) {
        RecyclerView rows = activity.findViewById(id);
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 400);
        return rows;
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
