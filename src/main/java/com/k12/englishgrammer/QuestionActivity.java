/*
 * Loads a practice question set for the signed-in student and shows it in a QuestionFragment.
 * onCreate reads the student id and mobile number from "User Information" preferences and the
 * level and topic ids from "Test Information". It then posts them as JSON with Volley and loads
 * the saved profile picture into the toolbar icon. parseNetworkResponse stores the HTTP status in
 * mStatusCode before onResponse reads it. On a 200 with questions, the fragment starts at a saved
 * question number kept in per-test preferences or at 0. An empty list shows noDataText instead.
 * Back presses need a confirming second press.
 */
package com.k12.englishgrammer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.k12.englishgrammer.utils.AppRequestQueue;
import com.k12.englishgrammer.Fragment.QuestionFragment;
import com.k12.englishgrammer.utils.BitmapUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class QuestionActivity extends AppCompatActivity{

    /**
     * Number of back presses so far; onBackPressed warns on the first and leaves on the second.
     */
    public int count = 0 ;
    private SharedPreferences shared_basicInfo;
    private int userId ;
    private int levelId,topicId;
    private SharedPreferences shared_testInfo;

    private TextView noDataText ;
    private String localBase = "http://192.168.0.142:8000/";
    private String prodBase = "https://api.example/";
    private ImageView toolbarImage;
    private String mobileNumber ;

    private String url = prodBase+"practice/start_practice/";
    private String TAG ="QUESTIONACTIVITY";
    /**
     * Written on Volley's parsing step before onResponse runs on the main thread; 0 until a
     * response has been parsed.
     */
    private int mStatusCode = 0;
    /**
     * Holds the raw response JSON as a string under the key "practiceData"; the whole map is
     * handed to QuestionFragment.newInstance.
     */
    private HashMap<String,String> practiceData = new HashMap<>();

    /**
     * Length of the "all_question_data" array from the last 200 response; compared against the
     * saved question number to decide where to resume.
     */
    private int totalQuestions=0;
    private int correctAttemptedQuestion =0;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Questions");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        shared_basicInfo = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
        // Missing values fall back to id 0 and mobile number "N/A", and those defaults flow into
        // the request body and the progress preferences name.
        userId = shared_basicInfo.getInt("id", 0);
        mobileNumber =  shared_basicInfo.getString("mobileNumber","N/A");
        Log.d(TAG, "onCreate: MOBILE NUMBER --"+mobileNumber);

        shared_testInfo = getApplicationContext().getSharedPreferences("Test Information", Context.MODE_PRIVATE);
        // Both ids default to 0 when no test has been chosen; they select the question set and
        // name the progress preferences.
        levelId = shared_testInfo.getInt("levelId",0);
        topicId = shared_testInfo.getInt("topicId",0);

        noDataText = findViewById(R.id.noDataText);
        // Stays hidden unless a 200 response comes back with an empty question array.
        noDataText.setVisibility(View.GONE);

        toolbarImage = findViewById(R.id.search_toolbar_icon);

        // Only queues the request; the fragment is attached later from onResponse, so the picture
        // below loads before any questions appear.
        getQuestionRequest(userId,levelId,topicId);

        // The profile picture is looked up as a fixed file name inside the app's private files
        // directory.
        String mImagePath = getApplicationContext().getFilesDir().getPath()+"/profilePicture.jpg";
        getBitmap(mImagePath);
    }

    /**
     * Shows the picture at path in the toolbar when the file exists, otherwise the app's
     * grammer_icon drawable. The bitmap comes from BitmapUtils.decodeSampledBitmapFromFile with a
     * 40 by 40 target. Any exception is only printed, leaving the icon unchanged.
     */
    public void getBitmap(String path){
        try {
            File f= new File(path);
            if(f.exists()){
                Bitmap b = BitmapUtils.decodeSampledBitmapFromFile(path,40,40);
                toolbarImage.setImageBitmap(b);
            }
            else{
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a JSON body from the three ids and posts it on the shared request queue. The success
     * listener picks the start question and attaches the fragment. The error listener shows
     * toasts.
     */
    private void getQuestionRequest(final int userId,final int levelId,final int topicId) {


        Log.d(TAG, "getQuestionRequest:  USER ID-- "+userId+" LEVEL ID-- "+levelId+" TOPIC ID-- "+topicId);

        // Built once and captured by getBody below, which serializes it each time the body is
        // requested.
        final JSONObject params = new JSONObject();
        try {
            params.put("student_id",userId);
            params.put("level_id",levelId);
            params.put("topic_id",topicId);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // The JSON argument is null because the body is supplied by the getBody override instead.
        JsonObjectRequest submitCredentials = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try{

                    Log.d(TAG, "onResponse: in response");
                    // mStatusCode was set in parseNetworkResponse for this same response, so any
                    // success status other than 200 shows the failure toast.
                    if(mStatusCode == 200){
                        Log.d(TAG, "RESPONSE -- : "+response.toString());
                        practiceData.put("practiceData",response.toString());
                        // getJSONArray throws if "all_question_data" is missing or not an array;
                        // the catch below turns that into the failure toast.
                        totalQuestions = response.getJSONArray("all_question_data").length();
                        if(response.getJSONArray("all_question_data").length()!=0){
                            // Progress is stored in preferences whose name joins "TestProgress",
                            // the level id, the topic id and the mobile number.
                            SharedPreferences sharedPreferences = getSharedPreferences("TestProgress" + levelId + topicId+mobileNumber, MODE_PRIVATE);
                            // Resumes only if a saved index exists and the question after it is
                            // still in range. Example: saved 4 with 10 questions gives 5 < 10, so
                            // it resumes at 4. Saved 9 gives 10 < 10, false, so it starts over at
                            // 0.
                            if(sharedPreferences.contains("questionNumber") && sharedPreferences.getInt("questionNumber", 0)+1 < totalQuestions) {
                                Log.d(TAG, "onResponse: QUESTIONNUMBER in response -- " + sharedPreferences.getInt("questionNumber", -1));
                                getSupportFragmentManager().beginTransaction().replace(R.id.test_frame, QuestionFragment.newInstance(practiceData,sharedPreferences.getInt("questionNumber", 0))).commit();
                            }
                            else {
                                getSupportFragmentManager().beginTransaction().replace(R.id.test_frame, QuestionFragment.newInstance(practiceData,0)).commit();
                            }
                        }else{
                            noDataText.setVisibility(View.VISIBLE);
                        }


                    }
                    else{
                        Toast.makeText(getApplicationContext(),"Something went Wrong!!",Toast.LENGTH_SHORT).show();
                    }

                }
                catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Something went Wrong!!",Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // A 500 with a body shows this toast and then, being a ServerError, also the
                // "Server error" toast from the chain below.
                if (response != null && response.statusCode == 500) {
                    Toast.makeText(QuestionActivity.this,
                            "Invalid Credentials", Toast.LENGTH_SHORT).show();

                }
                // Volley's NoConnectionError extends NetworkError, so it has to be tested before
                // the NetworkError branch to get this message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(QuestionActivity.this,
                            "timeout error", Toast.LENGTH_SHORT).show();
                }
                else if (error instanceof AuthFailureError) {
                    Toast.makeText(QuestionActivity.this,
                            "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(QuestionActivity.this,
                            "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(QuestionActivity.this,
                            "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(QuestionActivity.this,
                            "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());
            }
        }) {

            // Remember the HTTP status so onResponse can check it
            @Override
            protected Response<JSONObject> parseNetworkResponse
                    (NetworkResponse response) {
                // Runs before the parsed result is delivered, which is what lets onResponse
                // compare against the real status code.
                mStatusCode = response.statusCode;

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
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
                    // String.getBytes() encodes with the platform default charset.
                    return params.toString().getBytes();
                } catch (Exception uee) {
                    uee.printStackTrace();
                    return null;
                }
            }
        };

        // First attempt waits up to 60000 ms; retry count and backoff multiplier are Volley's
        // defaults.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        submitCredentials.setRetryPolicy(retryPolicy);
        // Uses the app-wide queue from AppRequestQueue keyed on the application context, so the
        // request is not tied to this activity's context.
        RequestQueue queue = AppRequestQueue.get(getApplicationContext());
        queue.add(submitCredentials);
    }



    @Override
    public void onBackPressed() {
        // First press only warns; the second calls the default back handling, which finishes the
        // activity. Further presses find count past 2 and do nothing.
        count++;
        if(count == 1){
            Toast.makeText(QuestionActivity.this, "Press again to exit Test.", Toast.LENGTH_SHORT).show();
        } else if(count == 2){
             super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through the same two-press back logic.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
