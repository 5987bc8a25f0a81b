/*
 * Verifies a phone number by one-time code, in two flows chosen by the "mode" intent extra. In
 * "refactorMode" a code is requested for the new number as soon as the screen opens, and the
 * entered code goes with the old and new numbers to the profile-edit endpoint; in any other mode
 * the code, name and number go to the login/registration endpoint. Each call is a Volley JSON POST
 * whose body comes from a JSONObject built beforehand. On success the returned JWT and its decoded
 * claims are stored, a login-session flag is set and the next activity starts.
 */
package com.k12.englishgrammer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the intent extras, the typed code and the last JWT in fields, because the Volley listeners
 * are anonymous classes that run later on the main thread and read or write these fields there.
 */
public class OTPverification extends AppCompatActivity {
    // Status code of the last response, captured in parseNetworkResponse
    private int mStatusCode;
    private LinearLayout resendLayout;
    private MaterialButton nxtBtn;
    private String phoneNumber, userName;
    private ProgressBar progressBar;
    private String TAG = "OTPVERIFICATION";
    private String localBase = "http://192.168.0.142:8000/";
    private String prodBase = "https://backend.example/";
    /**
     * Endpoint that sends a code to a number; loginRequest posts here on start in refactorMode and
     * on each resend tap.
     */
    private String url = prodBase + "authentication/phone_verifications/";
    /**
     * Profile-edit endpoint, used only in refactorMode; its reply is judged by an "error" key, not
     * by status code.
     */
    private String editProfileUrl = prodBase + "authentication/edit_profile/";
    /**
     * Login/registration endpoint that checks the code in the other modes and returns the JWT.
     */
    private String otpUrl = prodBase + "authentication/login_reg_student/";
    private TextView title, description;
    /**
     * mode selects the flow; oldPhoneNumber is set only in refactorMode; otp holds the text read
     * on the last Next tap and is read later by OTPverificationRequest when it builds the body.
     */
    private String mode, token, oldPhoneNumber, otp;
    private TokenPojo tokenPojo;
    private TextView otpError;
    TextInputEditText otpText;
    /**
     * Editor for the "Login Session" preferences, reassigned on each successful verification
     * before "sessionStatus" is written.
     */
    private SharedPreferences.Editor editor_session;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otpverification);

        // init must run before the mode check because it assigns mode; a launch intent with no
        // "mode" extra leaves mode null and the equals call throws.
        init();
        // In refactorMode the code is requested as soon as the screen opens; in other modes
        // nothing is sent until the user taps resend or Next.
        if (mode.equals("refactorMode")) {
            loginRequest(url, phoneNumber);
        }

        resendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is hidden again by the response or error listener of loginRequest.
                progressBar.setVisibility(View.VISIBLE);
                loginRequest(url, phoneNumber);


            }
        });

        nxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // The code is read at tap time, so each tap sends whatever is typed then,
                // including an empty string.
                otp = otpText.getText().toString();

                if (mode.equals("refactorMode")) {
                    Log.d(TAG, "onResponse: ");
                    progressBar.setVisibility(View.VISIBLE);

                    // Only the number changes here: number_change is true, while name and pro_pic
                    // are sent as empty strings.
                    editProfileRequest(oldPhoneNumber, phoneNumber, true, otp, "", "");

                } else {
                    // The body of this request is built from the userName, phoneNumber and otp
                    // fields.
                    OTPverificationRequest(otpUrl, mode);
                }


            }
        });


    }


    /**
     * Posts the name, number and code to the given url; on a 200 reply it stores the JWT and its
     * decoded claims, marks the session logged in and opens LevelsActivity.
     */
    private void OTPverificationRequest(String url, String mode) {

        // The body is built once here and captured by getBody below; a failed put is only logged,
        // and that key is then left out of the body.
        JSONObject params = new JSONObject();
        try {
            params.put("name", userName);
            params.put("phoneNumber", phoneNumber);
            params.put("otp", otp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The JSON request argument is null because getBody is overridden to send params.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(TAG, "onResponse: in response");
                    // mStatusCode was written by parseNetworkResponse on Volley's worker thread
                    // before this listener runs on the main thread. Volley routes statuses outside
                    // 200–299 to the error listener, so the else branch sees other 2xx codes such
                    // as 201.
                    if (mStatusCode == 200) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            Log.d(TAG, "onResponse: RESPONSE received");
                            otpError.setVisibility(View.GONE);
                            // A reply without "token" throws JSONException here, which lands in
                            // the catch below that looks for an "error" message.
                            token = response.getString("token");
                            SharedPreferences spo = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = spo.edit();
                            // The token and the claims below share one editor and are applied
                            // together.
                            editor.putString("token", token);
                            Log.d(TAG, "onResponse: TOKEN DECODE ----- ");
                            // The token goes to JWTUtils.decoded first; only after that is
                            // JWTUtils.getBody parsed by Gson into TokenPojo, whose id, mobile
                            // number and name are stored.
                            JWTUtils.decoded(response.getString("token"));
                            tokenPojo = new Gson().fromJson(JWTUtils.getBody(), TokenPojo.class);
                            editor.putInt("id", tokenPojo.getId());
                            editor.putString("mobileNumber", tokenPojo.getMobileNumber());
                            editor.putString("name", tokenPojo.getName());
                            editor.apply();
                            // The session flag is written after the user data is applied, then
                            // LevelsActivity starts; this method does not call finish.
                            editor_session = getApplicationContext().getSharedPreferences("Login Session", Context.MODE_PRIVATE).edit();
                            editor_session.putString("sessionStatus", "LoggedIn");
                            editor_session.apply();
                            startActivity(new Intent(OTPverification.this, LevelsActivity.class));

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Shows the inline error only when the reply carries exactly this
                            // message; a reply with no "error" key throws again here and is caught
                            // by the outer catch, so nothing is shown.
                            if (response.getString("error").equals("otp is not correct")) {
                                otpError.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Reached for a 2xx reply other than 200; the snackbar is stretched to
                        // full width through its layout params.
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Something went Wrong!!", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        snackbar.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 500 status gets its own toast first, then the error's class picks one more, so
                // a 500 reply shows both "Invalid Credentials" and "Server error".
                progressBar.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    switch (response.statusCode) {
                        case 500:
                            Toast.makeText(OTPverification.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                    }
                }

                // TimeoutError and NoConnectionError are tested first; NoConnectionError is a
                // subclass of NetworkError, so testing NetworkError earlier would catch it as "No
                // network connection".
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(OTPverification.this, "timeout error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(OTPverification.this, "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(OTPverification.this, "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(OTPverification.this, "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(OTPverification.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread before the listener; the field is shared with
                // loginRequest, so it holds the status of whichever of the two requests was parsed
                // last.
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                // Content-Type is given both as a header and through getBodyContentType, as
                // application/json in both.
                header.put("Content-Type", "application/json");
                return header;
            }

            @Override
            public String getBodyContentType() {
                Log.d(TAG, "getBodyContentType: START");
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                try {
                    // Encodes the JSON text with the platform default charset, UTF-8 on Android.
                    return params.toString().getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }


        };

        // 60000 ms socket timeout with Volley's default retry count and backoff multiplier; with
        // one retry and a multiplier of 1, the second attempt waits 60000 + 60000 = 120000 ms.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        // The request goes to the queue returned by AppRequestQueue for the application context.
        RequestQueue queue = AppRequestQueue.get(getApplicationContext());
        queue.add(jsonRequest);

    }

    /**
     * Posts both numbers, the change flag, the code, name and picture to the profile-edit
     * endpoint. Success is judged by the absence of an "error" key; when a "token" is present it
     * is stored and decoded as in the login flow and ProfileActivity starts.
     */
    public void editProfileRequest(String old_number, String new_number, boolean number_change, String otp, String name, String pro_pic) {
        JSONObject params = new JSONObject();
        try {
            params.put("old_number", old_number);
            params.put("new_number", new_number);
            params.put("number_change", number_change);
            params.put("otp", otp);
            params.put("name", name);
            params.put("pro_pic", pro_pic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No retry policy or parseNetworkResponse override here, so Volley's default timeout
        // applies and mStatusCode keeps the value set by the last login-type request.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, editProfileUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.has("error")) {
                        // A reply without "error" and without "token" skips storage and navigation
                        // but still shows "Profile Updated".
                        if(response.has("token")) {
                            token = response.getString("token");

                            SharedPreferences spo = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = spo.edit();
                            editor.putString("token", token);
                            Log.d(TAG, "onResponse: TOKEN DECODE ----- ");
                            // A decode failure is only logged, and the steps below still run.
                            try {
                                JWTUtils.decoded(response.getString("token"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            tokenPojo = new Gson().fromJson(JWTUtils.getBody(), TokenPojo.class);
                            editor.putInt("id", tokenPojo.getId());
                            editor.putString("mobileNumber", tokenPojo.getMobileNumber());
                            editor.putString("name", tokenPojo.getName());
                            editor.apply();
                            editor_session = getApplicationContext().getSharedPreferences("Login Session", Context.MODE_PRIVATE).edit();
                            editor_session.putString("sessionStatus", "LoggedIn");
                            editor_session.apply();
                            Intent i = new Intent(OTPverification.this,ProfileActivity.class);
                            startActivity(i);
                        }
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Profile Updated", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        snackbar.show();


                    } else {
                        // The server's error text goes only to the log; the user sees a generic
                        // message.
                        Log.d(TAG, "onResponse: " + response.getString("error"));
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Something went Wrong!! Try Again", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        snackbar.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                // Outside the try, so the spinner hides after success, an error reply or a
                // JSONException alike.
                progressBar.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    switch (response.statusCode) {
                        case 500:
                            Toast.makeText(OTPverification.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                    }
                }

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(OTPverification.this, "timeout error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(OTPverification.this, "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(OTPverification.this, "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(OTPverification.this, "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(OTPverification.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                return header;
            }

            @Override
            public String getBodyContentType() {
                Log.d(TAG, "getBodyContentType: START");
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                try {
                    Log.d(TAG, "getBody: PARAMS--- ");

                    return params.toString().getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        AppRequestQueue.get(getApplicationContext()).add(jsonRequest);
    }


    /**
     * Reads the launch extras and binds views; it must run after setContentView, since
     * findViewById searches the layout set there.
     */
    private void init() {
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        userName = getIntent().getStringExtra("userName");
        mode = getIntent().getStringExtra("mode");
        // oldNumber is read only in refactorMode, where editProfileRequest sends it as old_number;
        // in other modes oldPhoneNumber stays null.
        if(mode.equals("refactorMode")){
            oldPhoneNumber = getIntent().getStringExtra("oldNumber");
        }
        Log.d(TAG, "init: INTENT DATA --" + phoneNumber + userName + mode);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        progressBar = findViewById(R.id.progressBar);
        resendLayout = findViewById(R.id.resend_layout);
        nxtBtn = findViewById(R.id.nxt_btn);
        otpText = findViewById(R.id.otp);
        otpError = findViewById(R.id.otp_error);
        // Both texts show phoneNumber, which in refactorMode is the new number sent as new_number.
        title.setText("Verify " + phoneNumber);
        description.setText("OTP is sent on Number " + phoneNumber + ". Enter OTP below:");

    }

    /**
     * Asks the server to send a code to phone; shows "OTP Sent" on a 200 reply and "Invalid
     * Username" on another status delivered as success. The url parameter shadows the field of the
     * same name, and both callers pass that field.
     */
    private void loginRequest(String url, String phone) {

        Log.d(TAG, "loginRequest: IN LOGIN REQUEST" + phone);

        JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }


        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(TAG, "onResponse: in response");
                    // Same status test as OTPverificationRequest; the reply body is only logged,
                    // not read.
                    if (mStatusCode == 200) {
                        progressBar.setVisibility(View.GONE);

                        Log.d(TAG, "onResponse: RESPONSE : " + response.toString());
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "OTP Sent", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        snackbar.show();

                    } else {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Invalid Username", Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        snackBarView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        snackbar.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Same error mapping as the other requests, so a 500 reply yields two toasts.
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    switch (response.statusCode) {
                        case 500:
                            Toast.makeText(OTPverification.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                    }
                }

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(OTPverification.this, "timeout error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(OTPverification.this, "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(OTPverification.this, "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(OTPverification.this, "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(OTPverification.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Writes the same mStatusCode field that OTPverificationRequest reads.
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                return header;
            }

            @Override
            public String getBodyContentType() {
                Log.d(TAG, "getBodyContentType: START");
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                try {
                    return params.toString().getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }


        };

        // Same 60-second timeout policy as OTPverificationRequest.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = AppRequestQueue.get(getApplicationContext());
        queue.add(jsonRequest);
    }

    /**
     * Hides the keyboard through the window token of the focused view.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        Log.d(TAG, "hideSoftKeyboard: ");
        // With no focused view a new View is made; it is not attached to a window, so its token is
        // null and null is what gets passed on.
        if (view == null) {
            Log.d(TAG, "hideSoftKeyboard: view null");
            view = new View(this.getApplicationContext());
        }
        Log.d(TAG, "hideSoftKeyboard: " + view.getWindowToken());
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


}
