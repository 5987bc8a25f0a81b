/*
 * Robolectric tests that drive the real account screens against the backend from AppHarness:
 * logging in, registering with an OTP, showing rank and trophy, and editing name, number and
 * picture. They check results in two places, the "User Information" and "Login Session"
 * preferences and the profile picture file. After an edit, a test clears those preferences and
 * logs in again to show the server kept the change. Each test takes a fresh number from newNumber,
 * because the backend lives for the whole JVM and keeps every student.
 */
package com.k12.englishgrammer;

import static com.k12.englishgrammer.AppHarness.backend;
import static com.k12.englishgrammer.AppHarness.follow;
import static com.k12.englishgrammer.AppHarness.loggedIn;
import static com.k12.englishgrammer.AppHarness.newNumber;
import static com.k12.englishgrammer.AppHarness.shows;
import static com.k12.englishgrammer.AppHarness.signIn;
import static com.k12.englishgrammer.AppHarness.start;
import static com.k12.englishgrammer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.k12.englishgrammer.utils.JWTUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Robolectric's application context, whose preference files and files directory tests read
     * directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The preference file the app writes the student's fields to; tests read it to see what login
     * or an edit stored.
     */
    private SharedPreferences user() {
        return app.getSharedPreferences("User Information", Context.MODE_PRIVATE);
    }

    /**
     * Where the app keeps the downloaded or chosen profile picture; tests only check that it
     * exists.
     */
    private File picture() {
        return new File(app.getFilesDir(), "profilePicture.jpg");
    }

    /**
     * Starts a new LogInActivity, types number and taps next, without waiting. The activity is
     * returned so the caller can follow the screen it opens or check what it shows.
     */
    private Activity logIn(String number) throws Exception {
        LogInActivity login = start(new Intent(app, LogInActivity.class));
        ((EditText) login.findViewById(R.id.mobileNumber)).setText(number);
        login.findViewById(R.id.nxt_btn).performClick();
        return login;
    }

    /**
     * Opens the profile through the drawer's menu item, as a user would, then starts the activity
     * that item launched.
     */
    private ProfileActivity openProfile(Activity from) throws Exception {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        return follow(from);
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void logIn() throws Exception {
        // Registers the student first and then wipes both local preference files, so every value
        // checked below must come from the login answer.
        String number = newNumber();
        loggedIn("Meera", number);
        user().edit().clear().apply();
        app.getSharedPreferences("Login Session", Context.MODE_PRIVATE).edit().clear().apply();

        Activity levels = follow(logIn(number));
        assertTrue(levels instanceof LevelsActivity);
        assertEquals("LoggedIn", app.getSharedPreferences("Login Session", Context.MODE_PRIVATE).getString("sessionStatus", ""));
        assertEquals(number, user().getString("mobileNumber", ""));
        assertEquals("Meera", user().getString("name", ""));
        // A student with no picture is stored with an empty string rather than a missing key, and
        // no picture file is written.
        assertEquals("", user().getString("propic_img", null));
        assertTrue(user().getInt("id", -1) > 0);
        assertNotNull(user().getString("token", null));
        assertFalse(picture().exists());

        // A five-digit number is checked without any wait, so its toast appears on the click
        // itself.
        logIn("98765");
        assertEquals("Not a Valid Number", ShadowToast.getTextOfLatestToast());
        // A well-formed number nobody registered is refused only once the server answers, so this
        // one is waited for.
        Activity unregistered = logIn("1234567890");
        waitUntil(() -> shows(unregistered, "First Register"));
    }

    @Test
    public void registerWithOtp() throws Exception {
        String number = newNumber();
        SignInActivity signIn = signIn("Ravi", number);
        waitUntil(() -> shows(signIn, "OTP Sent"));
        OTPverification otp = follow(signIn);
        assertEquals("Verify " + number, text(otp, R.id.title));

        // Picks a code that cannot be the one sent: if the sent code is "000000", "111111" is
        // typed, otherwise "000000".
        String first = backend().lastOtp(number);
        ((EditText) otp.findViewById(R.id.otp)).setText(first.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.nxt_btn).performClick();
        // A wrong code keeps the OTP screen open and makes its error view visible.
        waitUntil(() -> otp.findViewById(R.id.otp_error).getVisibility() == View.VISIBLE);

        // Resending must record a code different from the first one and show the message; the wait
        // checks both.
        otp.findViewById(R.id.resend_layout).performClick();
        waitUntil(() -> !first.equals(backend().lastOtp(number)) && shows(otp, "OTP Sent"));
        ((EditText) otp.findViewById(R.id.otp)).setText(backend().lastOtp(number));
        otp.findViewById(R.id.nxt_btn).performClick();
        assertTrue(follow(otp) instanceof LevelsActivity);
        assertEquals("Ravi", user().getString("name", ""));
        assertEquals(number, user().getString("mobileNumber", ""));
        assertEquals("LoggedIn", app.getSharedPreferences("Login Session", Context.MODE_PRIVATE).getString("sessionStatus", ""));

        // Signing up again with a number that is already registered is refused by the server.
        SignInActivity again = signIn("Ravi", number);
        waitUntil(() -> shows(again, "User Already Registered. Please Log In"));
    }

    @Test
    public void accountRequestsGoOverHttps() throws Exception {
        // backend() runs first so it has set both proxy properties. Clearing only the HTTP one
        // leaves HTTPS still routed, so a plain-HTTP request would never reach the backend and the
        // waits below would time out.
        backend();
        String number = newNumber();
        System.clearProperty("http.proxyHost");
        try {
            ProfileActivity profile = openProfile(loggedIn("Lata", number));
            // The rank text can only appear after the rank request succeeds over HTTPS.
            waitUntil(() -> text(profile, R.id.national_rank).startsWith("Congratulations!"));
            profile.findViewById(R.id.btn_editName).performClick();
            ((EditText) profile.findViewById(R.id.editText_name)).setText("Latha");
            profile.findViewById(R.id.btn_name_save).performClick();
            waitUntil(() -> shows(profile, "Profile Updated"));
            // Clearing local data before logging in again proves the new name was saved on the
            // server.
            user().edit().clear().apply();
            assertTrue(follow(logIn(number)) instanceof LevelsActivity);
            assertEquals("Latha", user().getString("name", ""));
        } finally {
            // Restores the value backend() set, so later tests in the same JVM still route HTTP to
            // the backend.
            System.setProperty("http.proxyHost", "127.0.0.1");
        }
    }

    @Test
    public void profileShowsUserAndRank() throws Exception {
        String number = newNumber();
        ProfileActivity profile = openProfile(loggedIn("Kiran", number));
        assertEquals("Kiran", text(profile, R.id.text_name));
        assertEquals("+91 " + number, text(profile, R.id.text_phone));
        // With no picture stored, the profile image comes from the app's default icon resource.
        assertEquals(R.drawable.grammer_icon, shadowOf(((ImageView) profile.findViewById(R.id.profile_pic)).getDrawable()).getCreatedFromResId());
        waitUntil(() -> text(profile, R.id.national_rank).matches("Congratulations! You scored Rank [0-9]+"));
        // The rank that is shown is also cached under "nation_rank".
        assertTrue(user().getInt("nation_rank", -1) > 0);
    }

    @Test
    public void trophyFollowsStoredRank() throws Exception {
        backend();
        // Each pair is a stored rank and the trophy drawable expected for it: 1 gives gold, 2
        // gives silver and 7 gives bronze.
        int[][] trophies = {{1, R.drawable.trophy_gold_64}, {2, R.drawable.trophy_silver_64}, {7, R.drawable.trophy_bronze_64}};
        for (int[] trophy : trophies) {
            // The rank is put straight into preferences without a login, and the profile is
            // asserted with no wait, so the trophy follows the stored value as soon as the screen
            // starts.
            user().edit().putInt("nation_rank", trophy[0]).apply();
            ProfileActivity profile = start(new Intent(app, ProfileActivity.class));
            assertEquals("Congratulations! You scored Rank " + trophy[0], text(profile, R.id.national_rank));
            assertEquals(trophy[1], shadowOf(((ImageView) profile.findViewById(R.id.trophy_image)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void editName() throws Exception {
        String number = newNumber();
        ProfileActivity profile = openProfile(loggedIn("Anu", number));
        profile.findViewById(R.id.btn_editName).performClick();
        ((EditText) profile.findViewById(R.id.editText_name)).setText("Anita");
        // Cancel drops the typed name and brings the read-only name view back.
        profile.findViewById(R.id.btn_name_cancel).performClick();
        assertEquals("Anu", text(profile, R.id.text_name));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.name_view).getVisibility());

        profile.findViewById(R.id.btn_editName).performClick();
        ((EditText) profile.findViewById(R.id.editText_name)).setText("Anita");
        // Save updates the screen and the preferences; logging in again with cleared preferences
        // then shows the server kept "Anita".
        profile.findViewById(R.id.btn_name_save).performClick();
        waitUntil(() -> shows(profile, "Profile Updated"));
        assertEquals("Anita", text(profile, R.id.text_name));
        assertEquals("Anita", user().getString("name", ""));

        user().edit().clear().apply();
        follow(logIn(number));
        assertEquals("Anita", user().getString("name", ""));
    }

    @Test
    public void changeNumber() throws Exception {
        String number = newNumber(), newNumber = newNumber();
        ProfileActivity profile = openProfile(loggedIn("Dev", number));
        profile.findViewById(R.id.btn_editphone).performClick();
        // The edit field starts filled with the current number.
        assertEquals(number, text(profile, R.id.editText_phone));
        ((EditText) profile.findViewById(R.id.editText_phone)).setText("12345");
        // A five-digit number is refused and no OTP screen is opened.
        profile.findViewById(R.id.btn_phone_save).performClick();
        waitUntil(() -> shows(profile, "Not a Valid Number"));

        ((EditText) profile.findViewById(R.id.editText_phone)).setText(newNumber);
        profile.findViewById(R.id.btn_phone_save).performClick();
        // A valid new number moves to OTP verification, and the code is sent to the new number,
        // not the old one.
        OTPverification otp = follow(profile);
        waitUntil(() -> backend().lastOtp(newNumber) != null);
        String right = backend().lastOtp(newNumber);
        ((EditText) otp.findViewById(R.id.otp)).setText(right.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.nxt_btn).performClick();
        waitUntil(() -> shows(otp, "Something went Wrong!! Try Again"));

        ((EditText) otp.findViewById(R.id.otp)).setText(right);
        otp.findViewById(R.id.nxt_btn).performClick();
        // The right code returns to a new ProfileActivity that already shows and stores the new
        // number; the "Profile Updated" message is looked for on the OTP screen.
        ProfileActivity changed = follow(otp);
        assertEquals("+91 " + newNumber, text(changed, R.id.text_phone));
        assertEquals(newNumber, user().getString("mobileNumber", ""));
        waitUntil(() -> shows(otp, "Profile Updated"));

        user().edit().clear().apply();
        // Logging in with the new number brings back the same name, so the existing account moved
        // to it rather than a new one being made.
        follow(logIn(newNumber));
        assertEquals("Dev", user().getString("name", ""));
    }

    @Test
    public void changePictureThenLogInRestoresIt() throws Exception {
        String number = newNumber();
        ProfileActivity profile = openProfile(loggedIn("Zoya", number));
        profile.findViewById(R.id.change_image).performClick();
        // Tapping change image asks for a result from a chooser intent rather than starting a
        // picker directly.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver returns a few bytes for the picked URI, so the app has something to
        // read and upload.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // Success needs both the local picture file and the message; the stored "propic_img" value
        // must not be empty, and the image no longer comes from the default icon.
        waitUntil(() -> picture().exists() && shows(profile, "Profile Updated"));
        String stored = user().getString("propic_img", "");
        assertFalse(stored.isEmpty());
        assertNotEquals(R.drawable.grammer_icon, shadowOf(((ImageView) profile.findViewById(R.id.profile_pic)).getDrawable()).getCreatedFromResId());

        // Deleting the file and preferences before logging in again shows that login restores the
        // same stored value and writes the file back.
        assertTrue(picture().delete());
        user().edit().clear().apply();
        follow(logIn(number));
        assertEquals(stored, user().getString("propic_img", ""));
        assertTrue(picture().exists());
    }

    @Test
    public void jwtBodyIsDecodedFromUrlSafeBase64() throws Exception {
        // "{"a":"??>"}" encodes to eyJhIjoiPz8+In0 in plain Base64 and eyJhIjoiPz8-In0 URL-safe, unpadded
        JWTUtils.decoded("eyJhbGciOiJIUzI1NiJ9.eyJhIjoiPz8-In0.c2ln");
        assertEquals("{\"a\":\"??>\"}", JWTUtils.getBody());
    }

    @Test
    public void serverErrorShowsInvalidCredentialsAndServerError() throws Exception {
        backend();
        // no student is stored, so the rank request names an unknown student and the server fails
        start(new Intent(app, ProfileActivity.class));
        // Both messages come from the failing network answer, so the test waits until at least two
        // toasts exist and then checks each text without relying on their order.
        waitUntil(() -> ShadowToast.shownToastCount() >= 2);
        assertTrue(ShadowToast.showedToast("Invalid Credentials"));
        assertTrue(ShadowToast.showedToast("Server error"));
    }
}
