package com.k12.englishgrammer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/**
 * The host's part for tests and StartApp: starts the backend stand-in once per JVM and points the
 * app at it through the proxy settings, trusting its certificate, starts activities as the system
 * would, and waits for the app's network answers.
 */
public final class AppHarness {
    private static BackendStandIn backend;
    private static int numbers = (int) (System.nanoTime() % 100000);

    public static synchronized BackendStandIn backend() {
        if (backend == null) {
            int port;
            try {
                backend = new BackendStandIn(Paths.get("stubs/backend"));
                port = backend.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(port));
            }
            System.setProperty("javax.net.ssl.trustStore", backend.keyStore().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", BackendStandIn.PASSWORD);
            System.out.println("Backend stand-in listening on 127.0.0.1:" + port);
        }
        return backend;
    }

    /** A 10-digit number no student has yet. */
    public static String newNumber() {
        return String.format("98%08d", ++numbers);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, found through the PackageManager. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        return start(new Intent(intent).setClassName(context, info.name));
    }

    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Takes activity off the screen as the system does when the user leaves it. */
    public static void leave(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** Fills SignInActivity's name and number, taps its button and the dialog's "OK". */
    public static SignInActivity signIn(String name, String number) throws Exception {
        backend();
        SignInActivity signIn = start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        ((EditText) signIn.findViewById(R.id.name)).setText(name);
        ((EditText) signIn.findViewById(R.id.mobileNumber)).setText(number);
        signIn.findViewById(R.id.nxt_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return signIn;
    }

    /** Registers a new student through SignInActivity and OTPverification; returns the LevelsActivity it opens. */
    public static LevelsActivity loggedIn(String name, String number) throws Exception {
        OTPverification otp = follow(signIn(name, number));
        ((EditText) otp.findViewById(R.id.otp)).setText(backend().lastOtp(number));
        otp.findViewById(R.id.nxt_btn).performClick();
        return follow(otp);
    }

    /** Waits until from has started another activity, then starts that one. */
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(next[0]);
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** The list's rows once count of them are bound. */
    public static RecyclerView rows(Activity activity, int list, int count) throws Exception {
        RecyclerView recycler = activity.findViewById(list);
        waitUntil(() -> recycler.getChildCount() == count);
        return recycler;
    }

    public static View row(RecyclerView recycler, int titleId, String title) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (((TextView) row.findViewById(titleId)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** The first visible TextView under view whose text is text, or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Prints the texts (or hints) of the visible views under view. */
    public static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            if (text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
