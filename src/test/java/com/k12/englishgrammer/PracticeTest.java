package com.k12.englishgrammer;

import static com.k12.englishgrammer.AppHarness.backend;
import static com.k12.englishgrammer.AppHarness.follow;
import static com.k12.englishgrammer.AppHarness.leave;
import static com.k12.englishgrammer.AppHarness.loggedIn;
import static com.k12.englishgrammer.AppHarness.newNumber;
import static com.k12.englishgrammer.AppHarness.row;
import static com.k12.englishgrammer.AppHarness.rows;
import static com.k12.englishgrammer.AppHarness.start;
import static com.k12.englishgrammer.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private int student;
    private String number;

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Logs a new student in and opens level 1 "Tenses" up to its practice, as the user taps. */
    private QuestionActivity practiseTenses() throws Exception {
        number = newNumber();
        LevelsActivity levels = loggedIn("Tara", number);
        student = prefs("User Information").getInt("id", -1);
        return practiseAgain(levels);
    }

    private QuestionActivity practiseAgain(Activity from) throws Exception {
        LevelsActivity levels = from instanceof LevelsActivity ? (LevelsActivity) from : start(new Intent(app, LevelsActivity.class));
        row(rows(levels, R.id.recyclerView, 4), R.id.level_title, "BEGINNER").performClick();
        TopicActivity topics = follow(levels);
        row(rows(topics, R.id.topic_recyclerView, 2), R.id.topic_title, "Tenses").performClick();
        VideoActivity video = follow(topics);
        video.findViewById(R.id.play_btn).performClick();
        QuestionActivity questions = follow(video);
        waitUntil(() -> questions.findViewById(R.id.ques_number) != null);
        return questions;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void answer(Activity activity, int option) {
        ((RadioButton) activity.findViewById(option)).setChecked(true);
        activity.findViewById(R.id.ques_nextbtn).performClick();
    }

    private void next(Activity activity, String expected) throws Exception {
        activity.findViewById(R.id.ques_nextbtn).performClick();
        waitUntil(() -> text(activity, R.id.ques_number).equals(expected));
    }

    private boolean red(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor() == Color.RED;
    }

    @Test
    public void practiseTextImageAudioAndImageQuestions() throws Exception {
        QuestionActivity q = practiseTenses();
        assertEquals("Question 1", text(q, R.id.ques_number));
        assertEquals("Question: 1/4", text(q, R.id.ques_numberTotal));
        assertEquals("Question: Yesterday I ____ to school.", text(q, R.id.ques_text));
        assertEquals("gone", text(q, R.id.ques_option3));
        assertFalse(q.findViewById(R.id.ques_nextbtn).isEnabled());
        ((RadioButton) q.findViewById(R.id.ques_option1)).setChecked(true);
        assertTrue(q.findViewById(R.id.ques_nextbtn).isEnabled());
        q.findViewById(R.id.ques_nextbtn).performClick();
        assertEquals("Correct Answer : went", text(q, R.id.res_correctAnswer));
        assertEquals("Your Answer : go", text(q, R.id.res_yourAnswer));
        assertTrue(red(q, R.id.res_yourAnswer));
        assertFalse(q.findViewById(R.id.ques_option2).isEnabled());
        assertEquals("Next", text(q, R.id.ques_nextbtn));
        waitUntil(() -> Boolean.FALSE.equals(backend().recordedAnswer(student, 1)));
        next(q, "Question 2");
        assertEquals("1", prefs("TestProgress").getString("1", ""));

        // text question with a picture, loaded from the stand-in by Glide
        ImageView inText = q.findViewById(R.id.inTextImage);
        assertEquals(View.VISIBLE, inText.getVisibility());
        waitUntil(() -> inText.getDrawable() != null);
        answer(q, R.id.ques_option3);
        assertFalse(red(q, R.id.res_yourAnswer));
        waitUntil(() -> Boolean.TRUE.equals(backend().recordedAnswer(student, 2)));
        next(q, "Question 3");

        // text question with an audio link: tap plays, tap again pauses; the next question
        // releases the player
        String clip = "https://grammar.example/media/clip.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ImageView audio = q.findViewById(R.id.inTextImage);
        assertEquals(R.drawable.play_icon, shadowOf(audio.getDrawable()).getCreatedFromResId());
        assertFalse(text(q, R.id.ques_text).contains(clip));
        audio.performClick();
        assertEquals(R.drawable.pause_icon, shadowOf(audio.getDrawable()).getCreatedFromResId());
        audio.performClick();
        assertEquals(R.drawable.play_icon, shadowOf(audio.getDrawable()).getCreatedFromResId());
        audio.performClick();
        MediaPlayer player = ReflectionHelpers.getField(q.getSupportFragmentManager().findFragmentById(R.id.test_frame), "mediaPlayer");
        assertTrue(player.isPlaying());
        answer(q, R.id.ques_option1);
        waitUntil(() -> Boolean.TRUE.equals(backend().recordedAnswer(student, 3)));
        next(q, "Question 4");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // image question: question image and four image options; a right pick is shown and sent as right
        assertEquals(View.VISIBLE, q.findViewById(R.id.ques_imagecard).getVisibility());
        assertEquals(View.GONE, q.findViewById(R.id.ques_textcard).getVisibility());
        waitUntil(() -> ((ImageView) q.findViewById(R.id.ques_image_ques)).getDrawable() != null
                && q.findViewById(R.id.ques_image_option4).getBackground() instanceof BitmapDrawable);
        answer(q, R.id.ques_image_option2);
        assertEquals("Your Answer : Option2", text(q, R.id.res_yourAnswer));
        assertEquals("Correct Answer : Option2", text(q, R.id.res_correctAnswer));
        assertFalse(red(q, R.id.res_yourAnswer));
        assertFalse(q.findViewById(R.id.ques_image_option3).isEnabled());
        waitUntil(() -> Boolean.TRUE.equals(backend().recordedAnswer(student, 4)));
        assertEquals("Finish", text(q, R.id.ques_nextbtn));
        q.findViewById(R.id.ques_nextbtn).performClick();
        assertTrue(follow(q) instanceof TopicActivity);
    }

    @Test
    public void savedAnswersAreRestoredAndPracticeResumes() throws Exception {
        QuestionActivity q = practiseTenses();
        assertFalse(q.findViewById(R.id.ques_backbtn).isEnabled());
        answer(q, R.id.ques_option2);
        waitUntil(() -> Boolean.TRUE.equals(backend().recordedAnswer(student, 1)));
        next(q, "Question 2");
        q.findViewById(R.id.ques_backbtn).performClick();
        waitUntil(() -> text(q, R.id.ques_number).equals("Question 1"));
        assertTrue(((RadioButton) q.findViewById(R.id.ques_option2)).isChecked());
        assertFalse(q.findViewById(R.id.ques_option1).isEnabled());
        assertEquals(View.VISIBLE, q.findViewById(R.id.answerLayout).getVisibility());
        assertEquals("Your Answer : went", text(q, R.id.res_yourAnswer));
        assertEquals("Next", text(q, R.id.ques_nextbtn));
        next(q, "Question 2");

        // leaving stores where the practice stands and the topic's percentage; coming back resumes there
        leave(q);
        String progress = "TestProgress" + 1 + 1 + number;
        assertEquals(1, prefs(progress).getInt("questionNumber", -1));
        assertTrue(prefs("PercentageInfo").contains(number + 1 + "percentage"));
        QuestionActivity again = practiseAgain(q);
        assertEquals("Question 2", text(again, R.id.ques_number));
        leave(again);
        // one right answer recorded before this practice began, out of 4 questions + 1 practised
        assertEquals(20, prefs("PercentageInfo").getInt(number + 1 + "percentage", -1));
    }

    @Test
    public void answerFailingAfterNextIsShownWithoutCrash() throws Exception {
        QuestionActivity q = practiseTenses();
        String port = System.getProperty("https.proxyPort");
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            answer(q, R.id.ques_option2);
            silent.setSoTimeout(20000);
            Socket held = silent.accept();
            System.setProperty("https.proxyPort", port);
            next(q, "Question 2");
            held.close();
        }
        waitUntil(() -> "timeout error".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyTopicExitAndBack() throws Exception {
        QuestionActivity q = practiseTenses();
        q.onBackPressed();
        assertEquals("Press again to exit Test.", ShadowToast.getTextOfLatestToast());
        assertFalse(q.isFinishing());
        q.onBackPressed();
        assertTrue(q.isFinishing());

        q.findViewById(R.id.ques_exitbtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to Exit Test?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(follow(q) instanceof TopicActivity);

        // level 4 "Tenses" has no questions yet
        prefs("Test Information").edit().putInt("levelId", 4).putInt("topicId", 7).apply();
        QuestionActivity empty = start(new Intent(app, QuestionActivity.class));
        waitUntil(() -> empty.findViewById(R.id.noDataText).getVisibility() == View.VISIBLE);
    }
}
