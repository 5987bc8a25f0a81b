package com.k12.englishgrammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity activity = AppHarness.launch();
        assertTrue(activity instanceof LogInActivity);
        assertNotNull(activity.findViewById(R.id.mobileNumber));
        assertTrue(AppHarness.shows(activity, "Log in"));
        assertTrue(AppHarness.shows(activity, "Sign in"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loggedInSessionOpensLevels() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Login Session", Context.MODE_PRIVATE)
                .edit().putString("sessionStatus", "LoggedIn").apply();
        Activity activity = AppHarness.launch();
        assertEquals(LevelsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
