package com.k12.englishgrammer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: starts the backend stand-in, then the
 * launcher activity, and prints what it shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHarness.backend();
        Activity activity = AppHarness.launch();
        System.out.println("Started " + activity.getClass().getSimpleName() + ", showing:");
        AppHarness.print(activity.getWindow().getDecorView());
    }
}
