/*
 * Shows the signed-in student's levels in a two-column grid behind a navigation drawer, and
 * handles logging out. onCreate builds the toolbar and drawer. It then calls init, which binds the
 * views and fills the drawer header from the "User Information" preferences and the saved profile
 * picture. Only after that does getLevelData fetch the levels, because its callbacks use views
 * that init looks up. The request's parseNetworkResponse stores the HTTP status in mStatusCode
 * before the success listener reads it. Choosing log out opens a confirm dialog whose YES path
 * deletes the picture, clears several preference files and opens LogInActivity.
 */
package com.k12.englishgrammer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.k12.englishgrammer.utils.AppRequestQueue;
import com.google.android.material.navigation.NavigationView;
import com.k12.englishgrammer.Adapter.LevelAdapter;
import com.k12.englishgrammer.Listitems.LevelListitem;
import com.k12.englishgrammer.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class LevelsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    TextView navSubTitle, noDataText;
    TextView head_number;
    private String localBase = "http://192.168.0.142:8000/", prodBase = "https://api.example/";
    private String url = prodBase + "english/level/";
    /**
     * Holds the HTTP status of the latest level response, written in parseNetworkResponse before
     * the success listener runs. It is 0 until a response arrives, and the list is filled only
     * when it equals 200.
     */
    private int mStatusCode = 0;
    private String TAG = "LEVELSACTIVITY";
    private String name, image;
    private ImageView navImage, toolbarImage;
    private Bitmap bitmap = null;
    private RecyclerView recylerView;
    private ProgressBar progressBar;
    /**
     * Filled by the level request and handed to LevelAdapter. It is never cleared in this class,
     * so each successful response appends to what is already there.
     */
    private ArrayList<LevelListitem> levelListitems = new ArrayList<>();
    private LevelAdapter adapter;
    SharedPreferences shared_basicInfo;
    /**
     * Read from preferences in init, and -1 when no id was stored.
     */
    private int studentId;
    private String rankUrl = prodBase + "practice/calculate_national_rank/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_level);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The support action bar exists only after setSupportActionBar above, so these calls must
        // follow it.
        getSupportActionBar().setTitle("Levels");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {

                    // Translucent status bar while the drawer is opening, normal again while closing
                    if (!drawer.isDrawerOpen(GravityCompat.START)) {
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    } else {
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    }
                    // Asks the options menu to be rebuilt each time the drawer starts settling
                    // toward its new state.
                    invalidateOptionsMenu();
                }
            }
        };
        drawer.addDrawerListener(toggle);
        // Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(LevelsActivity.this);
        navigationView.setCheckedItem(R.id.nav_home);
        // Header view 0 holds the subtitle, picture and number views that init looks up.
        View headerView = navigationView.getHeaderView(0);
        // init must run before getLevelData, because the response callbacks touch progressBar,
        // noDataText and recylerView, which stay null until init assigns them.
        init(headerView);
        getLevelData(url);

    }

    /**
     * Sends a GET for a JSON array of levels through AppRequestQueue. Each element must carry an
     * integer "id" and a string "question_level", which become one LevelListitem. A missing key or
     * a non-object element throws inside the loop, and the catch hides the spinner and shows a
     * toast. Items added before the failure stay in the list.
     */
    private void getLevelData(String url) {

        JsonArrayRequest levelRequest = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Proceeds only on status 200 as captured by parseNetworkResponse.
                    if (mStatusCode == 200) {
                        int i = 0;
                        for (i = 0; i < response.length(); i++) {
                            levelListitems.add(new LevelListitem(response.getJSONObject(i).getInt("id"), response.getJSONObject(i).getString("question_level")));
                        }
                        // The loop ends with i equal to the array length once every element has
                        // been added without throwing.
                        if (i == response.length()) {
                            // An empty array shows the no-data text and hides the spinner. With
                            // items, the progress bar is passed on to LevelAdapter instead of
                            // being hidden here.
                            if (levelListitems.isEmpty()) {
                                noDataText.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            } else {
                                adapter = new LevelAdapter(levelListitems, progressBar, getApplicationContext());
                                // Two columns, so for example five levels lay out as rows of 2, 2
                                // and 1.
                                recylerView.setLayoutManager(new GridLayoutManager(LevelsActivity.this, 2));
                                recylerView.setHasFixedSize(true);
                                recylerView.setAdapter(adapter);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(LevelsActivity.this, "Something went Wrong!!", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the spinner, then shows one toast chosen by the error type. A 500 reply
                // gets "Invalid Credentials" and, because Volley reports 5xx replies as
                // ServerError, also "Server error".
                progressBar.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                if (response != null && response.statusCode == 500) {
                    Toast.makeText(LevelsActivity.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                }
                // TimeoutError and NoConnectionError are tested first. NoConnectionError is a
                // subclass of NetworkError and would otherwise fall into the "No network
                // connection" branch.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(LevelsActivity.this, "timeout error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(LevelsActivity.this, "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(LevelsActivity.this, "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(LevelsActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(LevelsActivity.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());
            }
        }) {
            // Volley calls this before delivering the result, so recording the status here lets
            // onResponse test it.
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };
        // Queues the request on the queue returned for the application context. The listeners run
        // later, on the main thread.
        AppRequestQueue.get(getApplicationContext()).add(levelRequest);

    }

    /**
     * Binds views from both the drawer header and the activity layout, shows the spinner and hides
     * the no-data text. It fills the header from "User Information", where each missing string
     * falls back to "---- ----" and a missing id to -1.
     */
    private void init(View view) {

        navSubTitle = view.findViewById(R.id.subTitle);
        navImage = view.findViewById(R.id.nav_image);
        toolbarImage = findViewById(R.id.search_toolbar_icon);
        head_number = view.findViewById(R.id.head_number);
        recylerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.level_progressBar);
        noDataText = findViewById(R.id.noDataText);
        noDataText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        shared_basicInfo = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
        name = shared_basicInfo.getString("name", "---- ----");
        studentId = shared_basicInfo.getInt("id", -1);
        image = shared_basicInfo.getString("propic_img", "---- ----");
        String mobileNumber = shared_basicInfo.getString("mobileNumber", "---- ----");
        navSubTitle.setText(name);
        head_number.setText(mobileNumber);
        // Uses the same profilePicture.jpg path that LogInActivity.saveImage writes and
        // deleteImage removes.
        getBitmap(getApplicationContext().getFilesDir().getPath() + "/profilePicture.jpg");
    }

    /**
     * Decodes the saved picture twice: 40 by 40 for the toolbar icon and 70 by 70 for the drawer
     * header. When the file does not exist, both views get grammer_icon. Any exception is printed
     * and leaves the views as they were.
     */
    public void getBitmap(String file) {
        try {
            File imgFile = new  File(file);
            if(imgFile.exists()){
                toolbarImage.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(file,40,40));
                navImage.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(file,70,70));
            } else {
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
                navImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the log out, profile and settings items. Any other item only closes the drawer, and
     * returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if(id==R.id.nav_logOut){
            showDialog();
        }
        if(id==R.id.nav_profile){
            startActivity(new Intent(LevelsActivity.this,ProfileActivity.class));
        }
        if(id==R.id.nav_settings){
            startActivity(new Intent(this,SettingsActivity.class));
        }

        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Removes the stored profile picture if present and logs whether the delete worked. A missing
     * file is silently skipped.
     */
    private void deleteImage() {
        String path = getApplicationContext().getFilesDir().getPath() + "/profilePicture.jpg";
        File imgFile = new  File(path);
        if(imgFile.exists()) {
            if (imgFile.delete())
                Log.d(TAG, "deleteImage: SUCCESS");
            else
                Log.d(TAG, "deleteImage: FAILED");
        }
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }
    /**
     * Asks for confirmation before logging out. YES wipes the local account state, and Cancel only
     * dismisses the dialog.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LevelsActivity.this);
        builder.setTitle("Alert...");
        builder.setMessage("Are you sure you want to log out?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the picture, then clears TestProgress, User Information, Test
                // Information and Topic Progress. Login Session is not cleared but set to
                // "LoggedOut", so LogInActivity.onCreate stays on the login screen. apply updates
                // the in-memory values at once, so the next screen already sees them.
                deleteImage();
                SharedPreferences testProgress= getApplicationContext().getSharedPreferences("TestProgress",Context.MODE_PRIVATE);
                testProgress.edit().clear().apply();
                SharedPreferences userInformation= getApplicationContext().getSharedPreferences("User Information",Context.MODE_PRIVATE);
                userInformation.edit().clear().apply();
                SharedPreferences loginSession=getApplicationContext().getSharedPreferences("Login Session",Context.MODE_PRIVATE);
                loginSession.edit().putString("sessionStatus","LoggedOut").apply();
                SharedPreferences testInformation=getApplicationContext().getSharedPreferences("Test Information",Context.MODE_PRIVATE);
                testInformation.edit().clear().apply();
                SharedPreferences topicProgress=getApplicationContext().getSharedPreferences("Topic Progress",Context.MODE_PRIVATE);
                topicProgress.edit().clear().apply();

                // This activity is not finished here, so it remains on the back stack below the
                // login screen.
                startActivity(new Intent(LevelsActivity.this, LogInActivity.class));
            }

        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Decodes Base64 text with the DEFAULT flags and then decodes the bytes as an image. Malformed
     * Base64 throws IllegalArgumentException, and bytes that are not a decodable image give null.
     */
    private Bitmap base64ToBitmap(String encodedImage) {
        byte[] decodedString = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }
}
