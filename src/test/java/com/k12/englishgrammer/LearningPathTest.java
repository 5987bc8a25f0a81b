/*
 * Robolectric tests that walk the learning path as a user does. The path runs from the level grid
 * to the topics of a level, with their progress and lock state, then to the topic video, the
 * questions, the drawer links and log-out. Every test starts from a freshly registered student,
 * obtained with loggedIn and newNumber. The helpers reach each screen by clicking a bound row and
 * following the activity it launches. The state checked is kept in the "Test Information", "Topic
 * Progress", "User Information" and "Login Session" preferences and in the answers the backend
 * records for each student.
 */
package com.k12.englishgrammer;

import static com.k12.englishgrammer.AppHarness.backend;
import static com.k12.englishgrammer.AppHarness.follow;
import static com.k12.englishgrammer.AppHarness.loggedIn;
import static com.k12.englishgrammer.AppHarness.newNumber;
import static com.k12.englishgrammer.AppHarness.row;
import static com.k12.englishgrammer.AppHarness.rows;
import static com.k12.englishgrammer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LearningPathTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens one of the app's private preference files by name, for both checking and seeding
     * values.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Waits until all four level rows are bound, taps the row with this title and starts the
     * activity it launched. Each call makes a new TopicActivity from the same LevelsActivity.
     */
    private TopicActivity openLevel(LevelsActivity levels, String title) throws Exception {
        row(rows(levels, R.id.recyclerView, 4), R.id.level_title, title).performClick();
        return follow(levels);
    }

    /**
     * Goes through openLevel, waits for that level's two topic rows, taps the named topic and
     * starts the video screen it opens.
     */
    private VideoActivity openTopic(LevelsActivity levels, String level, String topic) throws Exception {
        TopicActivity topics = openLevel(levels, level);
        row(rows(topics, R.id.topic_recyclerView, 2), R.id.topic_title, topic).performClick();
        return follow(topics);
    }

    /** The three activities with the drawer, reached as the user reaches them. */
    private Activity[] drawerActivities(String name) throws Exception {
        // The first array item is LevelsActivity itself, and the other two are separate activities
        // opened from it.
        LevelsActivity levels = loggedIn(name, newNumber());
        return new Activity[]{levels, openLevel(levels, "BEGINNER"), openTopic(levels, "BEGINNER", "Tenses")};
    }

    /**
     * The resource id the row's lock drawable was created from, which tells the locked icon from
     * the open one.
     */
    private int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.lock_image)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Runs a drawer menu item directly, without opening the drawer first.
     */
    private void drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void levelsShowAsCardsAndOpenTopics() throws Exception {
        String number = newNumber();
        LevelsActivity levels = loggedIn("Lata", number);
        RecyclerView recycler = rows(levels, R.id.recyclerView, 4);
        // Levels are laid out two per row.
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        String[] titles = {"BEGINNER", "INTERMEDIATE", "ADVANCED", "EXPERT"};
        int[] images = {R.drawable.level1, R.drawable.level2, R.drawable.level3, R.drawable.level4};
        // Titles and images are checked by adapter position, so the order of levels is part of
        // what is asserted.
        for (int i = 0; i < 4; i++) {
            View row = recycler.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.level_title)).getText().toString());
            assertEquals(images[i], shadowOf(((ImageView) row.findViewById(R.id.level_image)).getDrawable()).getCreatedFromResId());
        }
        // Once the levels are bound, both the progress bar and the no-data text are hidden.
        assertEquals(View.GONE, levels.findViewById(R.id.level_progressBar).getVisibility());
        assertEquals(View.GONE, levels.findViewById(R.id.noDataText).getVisibility());
        // The drawer header shows the student's name and number.
        assertEquals("Lata", ((TextView) levels.findViewById(R.id.subTitle)).getText().toString());
        assertEquals(number, ((TextView) levels.findViewById(R.id.head_number)).getText().toString());

        assertTrue(openLevel(levels, "INTERMEDIATE") instanceof TopicActivity);
        // Opening a level saves its id and name for later screens; the saved name "Intermediate"
        // is cased differently from the title on the card.
        assertEquals(2, prefs("Test Information").getInt("levelId", -1));
        assertEquals("Intermediate", prefs("Test Information").getString("levelName", ""));
    }

    @Test
    public void topicsShowProgressAndUnlockOneLevelUp() throws Exception {
        LevelsActivity levels = loggedIn("Omar", newNumber());
        View lockedArticles = row(rows(openLevel(levels, "INTERMEDIATE"), R.id.topic_recyclerView, 2), R.id.topic_title, "Articles");
        // Before any practice, a level-2 topic row is disabled, faded to 0.6 alpha and shows the
        // closed lock.
        assertFalse(lockedArticles.isEnabled());
        assertEquals(0.6f, lockedArticles.getAlpha(), 0.001);
        assertEquals(R.drawable.ic_lock_black_24dp, icon(lockedArticles));

        // practise one of the two level-1 Articles questions, right
        VideoActivity video = openTopic(levels, "BEGINNER", "Articles");
        // Opening a topic saves its id and name the same way a level is saved.
        assertEquals(2, prefs("Test Information").getInt("topicId", -1));
        assertEquals("Articles", prefs("Test Information").getString("topicName", ""));
        video.findViewById(R.id.play_btn).performClick();
        QuestionActivity questions = follow(video);
        // The options exist only once the questions have come from the network.
        waitUntil(() -> questions.findViewById(R.id.ques_option2) != null);
        ((RadioButton) questions.findViewById(R.id.ques_option2)).setChecked(true);
        questions.findViewById(R.id.ques_nextbtn).performClick();
        int student = prefs("User Information").getInt("id", -1);
        // Waits until the backend has recorded this student's answer to question 5 before
        // reloading any topic lists.
        waitUntil(() -> backend().recordedAnswer(student, 5) != null);

        TopicActivity beginner = openLevel(levels, "BEGINNER");
        View articles = row(rows(beginner, R.id.topic_recyclerView, 2), R.id.topic_title, "Articles");
        // One of two questions answered gives "50%" and a bar at 1 of 2.
        assertEquals("50%", ((TextView) articles.findViewById(R.id.topic_progressPercentage)).getText().toString());
        assertEquals(1, ((ProgressBar) articles.findViewById(R.id.topic_progressBar)).getProgress());
        assertEquals(2, ((ProgressBar) articles.findViewById(R.id.topic_progressBar)).getMax());
        assertEquals(R.drawable.ic_lock_open_black_24dp, icon(articles));
        // "Topic Progress" keeps a level number for each topic name; practising Articles in level
        // 1 stores 1.
        assertEquals(1, prefs("Topic Progress").getInt("Articles", 0));

        // With level 1 reached for Articles, Articles in level 2 is enabled with the open lock,
        // while Tenses there stays locked.
        RecyclerView intermediate = rows(openLevel(levels, "INTERMEDIATE"), R.id.topic_recyclerView, 2);
        assertTrue(row(intermediate, R.id.topic_title, "Articles").isEnabled());
        assertEquals(R.drawable.ic_lock_open_black_24dp, icon(row(intermediate, R.id.topic_title, "Articles")));
        assertFalse(row(intermediate, R.id.topic_title, "Tenses").isEnabled());

        // a higher level saved for the topic stays when level 1 is viewed again; loading the
        // topics starts no more request threads
        prefs("Topic Progress").edit().putInt("Articles", 2).apply();
        // Counts Volley dispatcher threads, so reloading the topics can be shown to start none and
        // to reuse the queue already running.
        long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        rows(openLevel(levels, "BEGINNER"), R.id.topic_recyclerView, 2);
        // Viewing level 1 again keeps the higher stored level 2 instead of lowering it to 1.
        assertEquals(2, prefs("Topic Progress").getInt("Articles", 0));
        assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());

        // Back from the topic list starts LevelsActivity.
        beginner.onBackPressed();
        assertTrue(follow(beginner) instanceof LevelsActivity);
    }

    @Test
    public void videoPlaysTopicVideoFromBackend() throws Exception {
        VideoActivity video = openTopic(loggedIn("Ira", newNumber()), "BEGINNER", "Tenses");
        // The intent carries only a path, and the player's media item is that path under the
        // lesson host.
        assertEquals("/media/lesson.mp4", video.getIntent().getStringExtra("video"));
        Player player = ((PlayerView) video.findViewById(R.id.player_view)).getPlayer();
        assertEquals("https://lessons.example/media/lesson.mp4", player.getCurrentMediaItem().playbackProperties.uri.toString());
        // the duration is known once the stand-in's file has been fetched and read
        waitUntil(() -> player.getDuration() > 0);

        // Start over seeks to 0 and leaves the player prepared rather than idle.
        video.findViewById(R.id.start_over).performClick();
        assertEquals(0, player.getCurrentPosition());
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE);

        // Play stops the player, so it is idle before the questions screen opens.
        video.findViewById(R.id.play_btn).performClick();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(follow(video) instanceof QuestionActivity);

        // Back from the video starts the topic list and finishes the video screen.
        video.onBackPressed();
        assertTrue(follow(video) instanceof TopicActivity);
        assertTrue(video.isFinishing());
    }

    @Test
    public void drawerOpensHomeProfileAndSettings() throws Exception {
        // Each drawer screen must open Profile and Settings.
        for (Activity activity : drawerActivities("Nia")) {
            drawer(activity, R.id.nav_profile);
            assertTrue(follow(activity) instanceof ProfileActivity);
            drawer(activity, R.id.nav_settings);
            SettingsActivity settings = follow(activity);
            assertEquals("Settings", settings.getSupportActionBar().getTitle());
            // Home from LevelsActivity starts nothing, while from the other two screens it starts
            // LevelsActivity.
            drawer(activity, R.id.nav_home);
            if (activity instanceof LevelsActivity) {
                assertNull(shadowOf(activity).getNextStartedActivity());
            } else {
                assertTrue(follow(activity) instanceof LevelsActivity);
            }
        }
    }

    @Test
    public void logOutAsksThenClearsEverything() throws Exception {
        File picture = new File(app.getFilesDir(), "profilePicture.jpg");
        String[] cleared = {"TestProgress", "User Information", "Topic Progress", "Test Information"};
        for (Activity activity : drawerActivities("Ben")) {
            // Each pass recreates an empty picture file and marks every preference file, so the
            // clearing can be seen again on every screen.
            new FileOutputStream(picture).close();
            for (String name : cleared) prefs(name).edit().putString("kept", "yes").apply();
            prefs("Login Session").edit().putString("sessionStatus", "LoggedIn").apply();

            drawer(activity, R.id.nav_logOut);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Are you sure you want to log out?", shadowOf(dialog).getMessage().toString());
            // Choosing the negative button in the confirmation dialog leaves the file and every
            // marker in place.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(picture.exists());
            for (String name : cleared) assertEquals("yes", prefs(name).getString("kept", ""));

            drawer(activity, R.id.nav_logOut);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(follow(activity) instanceof LogInActivity);
            assertFalse(picture.exists());
            for (String name : cleared) assertTrue(prefs(name).getAll().isEmpty());
            assertEquals("LoggedOut", prefs("Login Session").getString("sessionStatus", ""));
        }
    }
}
