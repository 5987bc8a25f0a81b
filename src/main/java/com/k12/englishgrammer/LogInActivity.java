/*
 * Logs a student in by phone number and stores what the server returns before opening
 * LevelsActivity. onCreate first reads the "Login Session" preference and goes straight to the
 * levels screen when it is "LoggedIn"; otherwise the next button checks the number and calls
 * loginRequest. That POST sends the number as JSON, and parseNetworkResponse captures the status
 * code. A 200 reply without an "error" key has its token decoded through JWTUtils into a TokenPojo
 * whose fields go to "User Information". A non-empty picture is decoded and written to
 * profilePicture.jpg, which LevelsActivity reads and deletes on logout.
 */
package com.k12.englishgrammer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.k12.englishgrammer.utils.AppRequestQueue;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.k12.englishgrammer.Model.TokenPojo;
import com.k12.englishgrammer.utils.JWTUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogInActivity extends AppCompatActivity {
    private MaterialButton nextbtn, signinbtn;
    private TextInputEditText mobileNumberText;
    private String phoneNumber;
    /**
     * Set in parseNetworkResponse before onResponse runs, and compared with 200 there.
     */
    private int mStatusCode;
    private String localBase = "http://192.168.0.142:8000/", prodBase = "https://api.example/";
    private String url = prodBase + "authentication/login_reg_student/";
    private String token;
    private TokenPojo tokenPojo;
    private String session;
    private SharedPreferences shared_session;
    /**
     * Reused for two preference files in turn: first "User Information", then "Login Session".
     */
    private SharedPreferences.Editor editor_session;
    private String TAG = "LOGINACTIVITY";
    private ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        init();
        shared_session = getApplicationContext().getSharedPreferences("Login Session", MODE_PRIVATE);
        session = shared_session.getString("sessionStatus", "LoggedOut");
        Log.d(TAG, "onCreate: SESSION -- " + session);
        // A fresh install reads the default "LoggedOut" and stays here. finish removes this
        // screen, so back does not return to it.
        if (session.equals("LoggedIn")) {
            startActivity(new Intent(LogInActivity.this, LevelsActivity.class));
            finish();
        }
        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = mobileNumberText.getText().toString();
                // Only the length is checked. Any 10-character text starts the request, and
                // anything shorter or longer shows the toast.
                if (phoneNumber.length() == 10) {
                    progressBar.setVisibility(View.VISIBLE);

                    loginRequest(url, phoneNumber);
                } else {
                    Toast.makeText(LogInActivity.this, "Not a Valid Number", Toast.LENGTH_LONG).show();
                }
            }
        });
        signinbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LogInActivity.this, SignInActivity.class));
            }
        });

    }

    private void loginRequest(String url, final String phoneNumber) {
        // The phone number goes into the JSON that getBody sends.
        final JSONObject param = new JSONObject();
        try {
            param.put("phoneNumber", phoneNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No JSON object is passed as the request body; the getBody override below supplies the
        // bytes instead.
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(TAG, "onResponse: in response");
                    if (mStatusCode == 200) {
                        hideSoftKeyboard();
                        try {
                            // A reply containing an "error" key saves nothing and shows a
                            // full-width "First Register" snackbar.
                            if (!response.has("error")) {
                                Log.d(TAG, "onResponse: RESPONSE received");
                                token = response.getString("token");
                                SharedPreferences tempspf = getApplicationContext().getSharedPreferences("User Information", MODE_PRIVATE);
                                editor_session = tempspf.edit();
                                editor_session.putString("token", token);
                                // The token is decoded with JWTUtils, and the body that getBody
                                // then returns is parsed by Gson into TokenPojo.
                                JWTUtils.decoded(response.getString("token"));
                                Gson g = new Gson();
                                tokenPojo = g.fromJson(JWTUtils.getBody(), TokenPojo.class);
                                editor_session.putInt("id", tokenPojo.getId());
                                editor_session.putString("mobileNumber", tokenPojo.getMobileNumber());
                                editor_session.putString("name", tokenPojo.getName());
                                editor_session.putString("propic_img", tokenPojo.getImage());
                                editor_session.apply();
                                // A null picture would throw NullPointerException here. The catch
                                // below then shows "Something went Wrong!!", after the user data
                                // was applied but before the session is marked LoggedIn.
                                if (!tokenPojo.getImage().equals("")) {
                                    Bitmap bmp = base64ToBitmap(tokenPojo.getImage());
                                    saveImage(bmp);
                                }
                                // The session is marked LoggedIn only after every step above
                                // succeeds, so any failure leaves it logged out.
                                editor_session = shared_session.edit();
                                editor_session.putString("sessionStatus", "LoggedIn");
                                editor_session.apply();

                                startActivity(new Intent(LogInActivity.this, LevelsActivity.class));
                            } else {

                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "First Register", Snackbar.LENGTH_LONG);
                                ViewGroup.LayoutParams params = snackbar.getView().getLayoutParams();
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                snackbar.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Something went Wrong!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went Wrong!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Hides the spinner after every path of the success listener, including the caught
                // exceptions.
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the spinner and keyboard, then maps the error to toasts in the same order
                // as LevelsActivity. NoConnectionError must be tested before its parent class,
                // NetworkError.
                progressBar.setVisibility(View.GONE);
                hideSoftKeyboard();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.statusCode == 500) {
                    Toast.makeText(LogInActivity.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();

                }
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(LogInActivity.this, "timeout error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(LogInActivity.this, "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {

                    Toast.makeText(LogInActivity.this, "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {

                    Toast.makeText(LogInActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {

                    Toast.makeText(LogInActivity.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());

            }
        }) {
            // Runs before the listener, so the stored status is current when onResponse reads it.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                Log.d(TAG, "getBodyContentType: START");

                return "application/json";
            }

            @Override
            public byte[] getBody() {

                try {
                    return param.toString().getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

            }
        };
        // Allows 60000 ms per attempt, with Volley's default retry count and backoff multiplier.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        loginRequest.setRetryPolicy(retryPolicy);
        AppRequestQueue.get(getApplicationContext()).add(loginRequest);


    }
    private Bitmap base64ToBitmap(String encodedImage) {
        byte[] decodedString = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }
    /**
     * Writes the bitmap in PNG format to the .jpg path that LevelsActivity looks for. PNG ignores
     * the quality value of 100. try-with-resources closes the stream, which needs API 19, hence
     * the KITKAT target. A null bitmap throws NullPointerException, which is not caught here and
     * reaches the catch in onResponse before the session is set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void saveImage(Bitmap bmp) {

        String imgpath = getApplicationContext().getFilesDir().getPath() + "/profilePicture.jpg";

        File file = new File(imgpath);

        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "saveImage: PROFILE PIC PATH -- " + imgpath);
    }

    private void init() {
        signinbtn = findViewById(R.id.signin_btn);
        nextbtn = findViewById(R.id.nxt_btn);
        mobileNumberText = findViewById(R.id.mobileNumber);
        progressBar = findViewById(R.id.progressBar);


    }

    /**
     * Hides the keyboard using the focused view's window token. With no focused view, a new
     * detached View is used instead; its token is null, so the hide call then has no window to act
     * on.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        View view = getCurrentFocus();
        Log.d(TAG, "hideSoftKeyboard: ");
        if (view == null) {
            Log.d(TAG, "hideSoftKeyboard: view null");
            view = new View(getApplicationContext());
        }
        Log.d(TAG, "hideSoftKeyboard: " + view.getWindowToken());
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
