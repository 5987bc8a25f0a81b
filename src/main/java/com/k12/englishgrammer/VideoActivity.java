/*
 * Plays one lesson video with ExoPlayer and hosts a navigation drawer whose header shows the
 * stored name, mobile number and profile picture. onCreate wires the toolbar and drawer, then init
 * builds the single SimpleExoPlayer, derives videoURL from the "video" extra and calls startVideo,
 * which prepares the source and swaps in a listener that drives the loading spinner. The lifecycle
 * keeps the player in step: onResume prepares again, onStop stops, and onDestroy or back releases
 * it, so startVideo relies on the player created in init not yet being released. The play button
 * leads to QuestionActivity, and drawer items open other screens or log out after clearing the
 * stored preferences.
 */
package com.k12.englishgrammer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.k12.englishgrammer.utils.BitmapUtils;

import java.io.File;

public class VideoActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private TextView navSubTitle, head_number;
    private ImageView navImage;
    private ImageView toolbarImage;
    private String name;
    private SharedPreferences shared_basicInfo;
    private int mStatusCode;
    private MaterialButton playBtn;
    private String videoURL;
    private String localBase = "http://192.168.0.142:8000/";
    /**
     * Must end with a slash, since init drops its last character before appending the video path.
     */
    private String prodBase = "https://lessons.example/";
    private String url = prodBase + "practice/level_wise_topic/";
    /**
     * Single player for the activity's lifetime: created in init, reused by every startVideo call,
     * stopped in onStop and released on destroy or back.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * The listener from the latest startVideo call, kept so the next call can remove it and
     * listeners do not pile up on the reused player.
     */
    private Player.EventListener playerListener;
    /**
     * Loading spinner: shown in init, hidden by startVideo, then toggled by the player listener.
     */
    private ProgressBar progressBar;
    private PlayerView simpleExoPlayerView;
    private MaterialButton startOver;
    private String TAG="VIDEOACTIVITY";
    private LinearLayout optionLayout;
    private int levelId;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Non-null here because setSupportActionBar was just called with a toolbar.
        getSupportActionBar().setTitle("Video");
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // Make the status bar translucent while the drawer is opening, restore it while closing
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawer.isDrawerOpen(Gravity.START)) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                    invalidateOptionsMenu();
                }

            }
        };
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer indicator to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // init reads the name, number and picture views from this first header, so it runs after
        // the navigation view is looked up.
        View hView =  navigationView.getHeaderView(0);
        init(hView);

    }

    /**
     * Looks up the views, creates the player and loads stored user data. progressBar is assigned
     * before startVideo runs, since startVideo sets its visibility and would throw on a null
     * field.
     */
    private void init(View hView){
        navSubTitle = hView.findViewById(R.id.subTitle);
        navImage=hView.findViewById(R.id.nav_image);
        toolbarImage=findViewById(R.id.search_toolbar_icon);
        head_number=hView.findViewById(R.id.head_number);
        playBtn = findViewById(R.id.play_btn);
        simpleExoPlayerView = findViewById(R.id.player_view);
        optionLayout = findViewById(R.id.option_layout);
        startOver = findViewById(R.id.start_over);
        // Created before startVideo, which attaches this instance to the player view.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        // Join the base address and the relative video path without doubling the slash
        videoURL = prodBase.substring(0,prodBase.length()-1)+getIntent().getStringExtra("video");

        shared_basicInfo = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
        // The "---- ----" placeholder is shown when the key is absent, e.g. after logout clears
        // User Information.
        name = shared_basicInfo.getString("name", "---- ----");
        String mobileNumber = shared_basicInfo.getString("mobileNumber", "---- ----");

        SharedPreferences shared = this.getApplicationContext().getSharedPreferences("Test Information", MODE_PRIVATE);
        // Falls back to -1 when no level was chosen.
        levelId = shared.getInt("levelId", -1);

        head_number.setText(mobileNumber);
        navSubTitle.setText(name);
        progressBar = findViewById(R.id.video_progressBar);

        progressBar.setVisibility(View.VISIBLE);

        getBitmap(getApplicationContext().getFilesDir().getPath()+"/profilePicture.jpg");
        startVideo();
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopped before leaving because this activity is not finished; coming back from
                // QuestionActivity runs onResume, which prepares the video again from 0.
                exoPlayer.stop();
                startActivity(new Intent(VideoActivity.this,QuestionActivity.class));
            }
        });

        startOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stop followed by a fresh prepare restarts playback at position 0.
                exoPlayer.stop();
                startVideo();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prepares again after onStop stopped the player. On first launch this follows the call
        // made from init, so the source is prepared twice and the second call restarts from 0.
        startVideo();
    }

    @Override
    protected void onStop() {
        // Stops rather than releases, so onResume can prepare the same player again.
        exoPlayer.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the player as the activity ends.
        exoPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Releases the player and opens TopicActivity instead of the default back behaviour, since
        // super.onBackPressed() is not called. This activity finishes, so it never resumes with
        // the released player.
        exoPlayer.release();
        startActivity(new Intent(VideoActivity.this,TopicActivity.class));
        finish();
    }

    /**
     * Sets the toolbar and drawer-header images from the file at path, decoding it at requested
     * sizes of 40 by 40 and 70 by 70, or the grammer_icon drawable when the file is missing. Any
     * exception is printed and leaves whatever images were set before it.
     */
    public void getBitmap(String path){

        Bitmap bitmap;

        try {
            File imgFile = new  File(path);
            if(imgFile.exists()){

                bitmap = BitmapUtils.decodeSampledBitmapFromFile(path,
                        40,40);
                toolbarImage.setImageBitmap(bitmap);
                navImage.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(path,
                        70,70));

            }else{
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
                navImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Attaches the shared player to the view and prepares a progressive source from videoURL, so
     * playback starts at position 0. videoURL is prodBase without its trailing slash plus the
     * "video" extra, so base "h/" and extra "/v.mp4" give "h/v.mp4". A null extra is appended as
     * "null". Each call replaces the listener that the call before registered.
     */
    private void startVideo(){
        simpleExoPlayerView = findViewById(R.id.player_view);
        simpleExoPlayerView.setPlayer(exoPlayer);
        // Play-when-ready is set both before and after prepare, so playback starts as soon as
        // enough is buffered.
        exoPlayer.setPlayWhenReady(true);
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "VideoPlayer"));
        ExtractorMediaSource mediaSource =
                new ExtractorMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(videoURL));
        // Hidden before prepare; the listener below shows it again while the player loads or
        // buffers.
        progressBar.setVisibility(View.INVISIBLE);
        exoPlayer.prepare(mediaSource);
        exoPlayer.setPlayWhenReady(true);
        // Null only on the first call.
        if (playerListener != null) {
            exoPlayer.removeListener(playerListener);
        }
        playerListener = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Both this and onPlayerStateChanged set the spinner, so whichever callback comes
                // last decides its visibility.
                if (isLoading) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // STATE_IDLE counts as waiting, so the bar stays visible after stop(), but not
                // after a playback error, which onPlayerError reports.
                if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE && exoPlayer.getPlayerError() == null) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Hides the spinner and shows a short toast; playback resumes only if a later
                // startVideo call prepares the source again.
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(VideoActivity.this, "Something went Wrong!!", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        };
        exoPlayer.addListener(playerListener);
    }

    /**
     * Checks the item against each known id in turn and opens the matching screen without
     * finishing this one; log out goes through the confirmation dialog. The drawer closes for
     * every item, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (id == R.id.nav_home) {
            startActivity(new Intent(VideoActivity.this,LevelsActivity.class));
        }
        if (id == R.id.nav_logOut) {
            showDialog();
        }
        if (id == R.id.nav_profile) {
            startActivity(new Intent(VideoActivity.this,ProfileActivity.class));
        }
        if (id == R.id.nav_settings) {
            startActivity(new Intent(VideoActivity.this, SettingsActivity.class));

        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Removes the stored profile picture if present and logs whether the delete worked; nothing is
     * logged when no file exists.
     */
    private void deleteImage(){
        File fileDelete = new File(getApplicationContext().getFilesDir().getPath() + "/profilePicture.jpg");
        if (fileDelete.exists()) {
            if (fileDelete.delete()) {
                Log.d(TAG, "deleteImage: SUCCESS");
            } else {
                Log.d(TAG, "deleteImage: FAILED");
            }
        }
    }
    /**
     * Asks before logging out. YES deletes the profile picture, clears TestProgress, User
     * Information, Topic Progress and Test Information, marks the session LoggedOut and opens
     * LogInActivity. Cancel only closes the dialog.
     */
    private void showDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Alert...");
        builder.setMessage("Are you sure you want to log out?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteImage();
                // Each clear uses apply, so the disk writes happen in the background while
                // LogInActivity starts.
                SharedPreferences shared_Progress = getApplicationContext().getSharedPreferences("TestProgress", Context.MODE_PRIVATE);
                shared_Progress.edit().clear().apply();
                SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
                sharedpreferences.edit().clear().apply();
                SharedPreferences shared_loginSession= getApplicationContext().getSharedPreferences("Login Session", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit= shared_loginSession.edit();
                // Login Session is updated rather than cleared: only sessionStatus is set to
                // "LoggedOut" and its other keys stay.
                edit.putString("sessionStatus","LoggedOut");
                edit.apply();
                SharedPreferences shared_topicProgress = getApplicationContext().getSharedPreferences("Topic Progress", Context.MODE_PRIVATE);
                shared_topicProgress.edit().clear().apply();
                SharedPreferences sharedpreferences_testInfo = getApplicationContext().getSharedPreferences("Test Information", Context.MODE_PRIVATE);
                sharedpreferences_testInfo.edit().clear().apply();
                // Started without finishing this activity.
                startActivity(new Intent(VideoActivity.this,LogInActivity.class));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismisses the dialog with no preference changes.
                dialogInterface.cancel();
            }
        });
        builder.show();
    }
}
