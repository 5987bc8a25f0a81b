/*
 * Shows the topics of the level saved in preferences, each with the signed-in student's practice
 * counts, inside a screen with a navigation drawer. onCreate sets up the toolbar and drawer, then
 * init reads the level and student ids and fills the drawer header, and only after that does
 * getTopicData post the level id. For every topic in that reply, getTopicProgress posts the
 * student id and looks the topic up by name in the progress reply. All progress replies append to
 * the shared topicListitems list, and both request types write the shared mStatusCode field.
 * Logging out from the drawer clears the stored preferences and deletes the saved profile picture.
 */
package com.k12.englishgrammer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.k12.englishgrammer.utils.AppRequestQueue;
import com.google.android.material.navigation.NavigationView;
import com.k12.englishgrammer.Adapter.TopicAdapter;
import com.k12.englishgrammer.Listitems.TopicListitem;
import com.k12.englishgrammer.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The two endpoint fields below are built from this base when the activity is constructed, so
     * changing it here moves both requests.
     */
    private String prodBase = "https://grammar.example/";
    private String urlProgress = prodBase + "practice/student_practice_status/";
    private String url = prodBase + "practice/level_wise_topic/";
    public int percentage;
    public int student_id;
    public int levelId;
    /**
     * HTTP status of whichever response was parsed last, from either request; parseNetworkResponse
     * sets it before the listener runs, and getTopicData's listener only builds the list when it
     * is 200.
     */
    private int mStatusCode;
    private int attempted_answers;
    private int total_questions;
    private TopicAdapter adapter;
    /**
     * Filled by getTopicProgress, one item per matched topic, in the order the progress replies
     * arrive; every reply rebuilds the adapter over the whole list.
     */
    private ArrayList<TopicListitem> topicListitems = new ArrayList<>();
    private ImageView navImage, toolbarImage;
    private TextView noDataText, navSubTitle, head_number;
    private String name;
    private RecyclerView recylerView;
    private ProgressBar progressBar;
    private SharedPreferences shared_basicInfo;
    private Bitmap bitmap = null;
    private String TAG = "TOPICACTIVITY";
    private String localBase = "http://192.168.0.142:8000/";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Topics");
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // While the drawer starts settling, the status bar is made translucent if the drawer is
        // still closed (so it is opening) and made opaque again if it is open (so it is closing).
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawer.isDrawerOpen(GravityCompat.START)) {
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }

                    // Asks for the options menu to be rebuilt so it matches the new drawer state.
                    invalidateOptionsMenu();
                }
            }


        };
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        // init must run before the two lines below, because it assigns progressBar and loads
        // levelId; without it the spinner call would hit a null view and the request would send 0.
        init(headerView);

        progressBar.setVisibility(View.VISIBLE);
        // If no level was ever stored, init leaves levelId at -1 and that value is what gets
        // posted.
        getTopicData(levelId, url);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init(View headerView) {
        // levelId and student_id fall back to -1 when their preference files have no entry.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("Test Information", Context.MODE_PRIVATE);
        levelId = sp.getInt("levelId", -1);


        student_id = getSharedPreferences("User Information", Context.MODE_PRIVATE).getInt("id", -1);

        navSubTitle = headerView.findViewById(R.id.subTitle);
        head_number = headerView.findViewById(R.id.head_number);
        navImage = headerView.findViewById(R.id.nav_image);
        // Unlike the header views, the toolbar icon is looked up in the activity layout itself.
        toolbarImage = findViewById(R.id.search_toolbar_icon);
        recylerView = findViewById(R.id.topic_recyclerView);
        progressBar = findViewById(R.id.topic_progressBar);
        noDataText = findViewById(R.id.noDataText);
        // Stays hidden until a reply shows there are no topics to list.
        noDataText.setVisibility(View.GONE);

        shared_basicInfo = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
        // "---- ----" is shown in the header when the name or mobile number was never saved.
        name = shared_basicInfo.getString("name", "---- ----");
        String m_number = shared_basicInfo.getString("mobileNumber", "---- ----");


        navSubTitle.setText(name);
        head_number.setText(m_number);


        // Same file that deleteImage removes on logout, so after logout the default icon appears.
        String imagePath = getApplicationContext().getFilesDir().getPath() + "/profilePicture.jpg";
        getBitmap(imagePath);
    }

    /**
     * Decodes the saved picture twice at different sample sizes, 40x40 for the toolbar icon and
     * 70x70 for the drawer header, or falls back to grammer_icon when the file is absent; any
     * exception is only printed, leaving the images as they were.
     */
    public void getBitmap(String imagePath) {
        try {
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                toolbarImage.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(imagePath, 40, 40));
                navImage.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(imagePath, 70, 70));
            } else {
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
                navImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts {"level_id": levelId} and expects an array of objects, each with a topic_fk object
     * holding id and topic_name plus a video string; each element triggers its own progress
     * request.
     */
    private void getTopicData(int levelId, final String url) {
        Log.d(TAG, "getTopicData: Hitting Url -- " + url);
        final JSONObject entity = new JSONObject();
        try {
            entity.put("level_id", levelId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The body argument is null because the JSON body is supplied by the getBody override
        // below.
        JsonArrayRequest topic_request = new JsonArrayRequest(Request.Method.POST, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG, "onResponse: RESPONSE CODE-- " + mStatusCode);
                // Any other successful status leaves the spinner showing and sends no progress
                // requests.
                if (mStatusCode == 200) {
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            boolean lastIndexWithEmptyArray = false;

                            //check if it is last index of the response array and the topic list is empty
                            lastIndexWithEmptyArray = (i == response.length() - 1 && topicListitems.isEmpty());

                            // A missing key throws JSONException, which ends the loop, so topics
                            // after the bad element get no progress request.
                            getTopicProgress(response.getJSONObject(i).getJSONObject("topic_fk").getInt("id"), response.getJSONObject(i).getJSONObject("topic_fk").getString("topic_name"), response.getJSONObject(i).getString("video"), lastIndexWithEmptyArray);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty array means the level has no topics, so the empty message is shown
                    // directly.
                    if (response.length() == 0) {
                        noDataText.setVisibility(View.VISIBLE);
                    }
                    // The spinner is hidden once all progress requests are queued, before their
                    // replies come back.
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                NetworkResponse networkResponse = error.networkResponse;
                // A 500 reply is also a ServerError in Volley, so it produces this toast and then
                // the "Server error" toast below.
                if (networkResponse != null && networkResponse.statusCode == 500) {
                    Toast.makeText(TopicActivity.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                }
                // NoConnectionError is a subclass of NetworkError in Volley, so this branch has to
                // come before the NetworkError check or no-connection cases would get the network
                // message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(TopicActivity.this, "timeout error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(TopicActivity.this, "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(TopicActivity.this, "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(TopicActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(TopicActivity.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());

            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread before the listener is called on the main thread,
                // which is what lets onResponse read the status.
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                Log.d(TAG, "getBodyContentType: START");
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                try {
                    // String.getBytes() uses the platform default charset.
                    return entity.toString().getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        RequestQueue mRequestQuene = AppRequestQueue.get(getApplicationContext());
        mRequestQuene.add(topic_request);
    }

    /**
     * Posts {"student_id": student_id} and gets progress for all levels; only entries whose
     * level_id equals levelId are read, and inside them every topic_wise_count entry whose
     * topic_name equals this topic's name adds an item with its practiced and question counts.
     */
    private void getTopicProgress(final int topic_id, final String topic_name, final String videoUrl, final boolean lastIndexWithEmptyArray) {
        final JSONObject entity = new JSONObject();
        Log.d(TAG, "getTopicProgress: " + urlProgress);
        try {
            entity.put("student_id", student_id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonArrayRequest levelWiseProgress_request = new JsonArrayRequest(Request.Method.POST, urlProgress, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d(TAG, "onResponse: asdf " + response.toString());
                Log.d(TAG, "onResponse: asdf " + student_id);
                try {

                    for (int i = 0; i < response.length(); i++) {
                        // Each level entry that matches is handled separately, so a level listed
                        // twice can add the same topic twice.
                        if (response.getJSONObject(i).getInt("level_id") == levelId) {

                            for (int j = 0; j < response.getJSONObject(i).getJSONArray("topic_wise_count").length(); j++) {
                                // Matching is by exact name, not by topic_id; a non-empty count
                                // list without this name adds nothing, and the topic is left out
                                // of the screen.
                                if (response.getJSONObject(i).getJSONArray("topic_wise_count").getJSONObject(j).getString("topic_name").equals(topic_name)) {

                                    int total_practiced_count = response.getJSONObject(i).getJSONArray("topic_wise_count").getJSONObject(j).getInt("total_practiced_count");
                                    int total_question_count = response.getJSONObject(i).getJSONArray("topic_wise_count").getJSONObject(j).getInt("total_question_count");

                                    topicListitems.add(new TopicListitem(topic_id, topic_name, total_practiced_count, total_question_count, videoUrl, levelId));
                                }
                            }
                            // A level with no counts at all still lists the topic, with both
                            // counts at 0.
                            if (response.getJSONObject(i).getJSONArray("topic_wise_count").length() == 0) {
                                topicListitems.add(new TopicListitem(topic_id, topic_name, 0, 0, videoUrl, levelId));
                            }


                            // The empty message is only shown when this is the last topic's
                            // request and nothing has been added by any reply; otherwise the
                            // adapter and layout manager are recreated over the full list after
                            // every reply.
                            if (lastIndexWithEmptyArray && topicListitems.isEmpty()) {
                                // last topic processed and no topics were added
                                noDataText.setVisibility(View.VISIBLE);
                            } else {
                                // This rebuild happens inside the level loop, once for each level
                                // entry that matches.
                                adapter = new TopicAdapter(topicListitems, getApplicationContext());
                                recylerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                recylerView.setAdapter(adapter);
                            }


                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // progress could not be read; show the topic without progress
                    topicListitems.add(new TopicListitem(topic_id, topic_name, 0, 0, videoUrl, levelId));
                    adapter = new TopicAdapter(topicListitems, getApplicationContext());
                    recylerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                    recylerView.setAdapter(adapter);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is not touched here, and the topic whose request failed is simply
                // missing from the list.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.statusCode == 500) {
                    Toast.makeText(TopicActivity.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                }
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(TopicActivity.this, "timeout error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(TopicActivity.this, "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(TopicActivity.this, "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(TopicActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(TopicActivity.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d("dddddd", "onErrorResponse: ERROR" + error.toString());
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                // Writes the same field that getTopicData's listener reads.
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                Log.d("dddd", "getBodyContentType: START");
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                try {
                    return entity.toString().getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        RequestQueue mRequestQuene = AppRequestQueue.get(getApplicationContext());
        mRequestQuene.add(levelWiseProgress_request);
    }

    /**
     * Back always opens the levels screen and finishes this one instead of returning to whatever
     * came before.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(TopicActivity.this, LevelsActivity.class);
        startActivity(intent);
        finish();
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Looked up again here because onCreate keeps the drawer only as a local variable.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Home opens the levels screen but, unlike back, leaves this activity on the stack.
        if (id == R.id.nav_home) {
            Intent intent = new Intent(TopicActivity.this, LevelsActivity.class);
            startActivity(intent);
        }

        if (id == R.id.nav_logOut) {
            // Logout only opens a confirmation dialog; the preferences are cleared when YES is
            // chosen.
            showDialog();
        }

        if (id == R.id.nav_profile) {
            Intent intent = new Intent(TopicActivity.this, ProfileActivity.class);
            startActivity(intent);
        }

        if (id == R.id.nav_settings) {
            Intent intent = new Intent(TopicActivity.this, SettingsActivity.class);
            startActivity(intent);
        }

        // The drawer is closed for every item, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * YES deletes the profile picture and resets the stored preferences before opening the login
     * screen; Cancel just dismisses the dialog.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert...");
        builder.setMessage("Are you sure you want to log out?");

        // What should happen when yes is clicked
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteImage();
                // apply() writes in the background, so these changes are not guaranteed on disk
                // when the login screen starts.
                getApplicationContext().getSharedPreferences("TestProgress", Context.MODE_PRIVATE).edit().clear().apply();
                getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE).edit().clear().apply();
                // The login session file is not cleared; only its sessionStatus is overwritten
                // with "LoggedOut".
                getApplicationContext().getSharedPreferences("Login Session", Context.MODE_PRIVATE).edit().putString("sessionStatus", "LoggedOut").apply();
                getApplicationContext().getSharedPreferences("Topic Progress", Context.MODE_PRIVATE).edit().clear().apply();
                getApplicationContext().getSharedPreferences("Test Information", Context.MODE_PRIVATE).edit().clear().apply();
                Intent intent = new Intent(TopicActivity.this, LogInActivity.class);
                // This activity is not finished, so it stays on the back stack beneath the login
                // screen.
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        builder.show();
    }

    /**
     * Deletes the picture that getBitmap loads; when it is missing nothing happens, and a failed
     * delete is only logged.
     */
    private void deleteImage() {
        String path = getApplicationContext().getFilesDir().getPath() + "/profilePicture.jpg";
        File fdelete = new File(path);
        if (fdelete.exists()) {
            if (fdelete.delete()) {
                Log.d(TAG, "deleteImage: SUCCESS");
            } else {
                Log.d(TAG, "deleteImage: FAILED");
            }
        }
    }


}
