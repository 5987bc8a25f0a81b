/*
 * Signs up a new student by phone number. The next button reads a phone number and a name and
 * requires the number to be exactly 10 characters. It then asks for confirmation in a dialog
 * before posting the number as JSON through Volley. On a 200, a specific "already registered"
 * reply shows a snackbar, and any other reply opens OTPverification with the phone number, name
 * and a "signInMode" flag. The login button opens LogInActivity directly. mStatusCode is written
 * in parseNetworkResponse before onResponse reads it. The progress bar is shown when the request
 * starts and hidden when either listener runs.
 */
package com.k12.englishgrammer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.k12.englishgrammer.utils.AppRequestQueue;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {

    private MaterialButton nxtBtn;
    TextInputEditText editText;
    TextInputEditText nameText;
    private String phoneNumber;
    /**
     * Status of the last parsed response, written before onResponse runs; 0 until then.
     */
    private int mStatusCode = 0;
    private String localBase = "http://192.168.0.142:8000/";
    private String prodBase = "https://api.example/";
    private String url = prodBase+"authentication/phone_verifications/";
    private String TAG ="LoginActivity";
    private ProgressBar progressBar;
    /**
     * Captured when the next button is clicked and read later in onResponse, so the name sent on
     * is the one entered at click time.
     */
    private String userName ;
    private MaterialButton login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        init();
        nxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields are read before the keyboard is hidden and before validation, so the
                // stored values match what was on screen at the click.
                phoneNumber = editText.getText().toString();
                userName = nameText.getText().toString();
                hideSoftKeyboard();
                // Only the character count is checked, not the content. A 9-character entry shows
                // the snackbar and sends no request.
                if(phoneNumber.length() == 10){
                    showDialog(phoneNumber);
                }
                else{
                    Snackbar snackbar = Snackbar.make(SignInActivity.this.findViewById(android.R.id.content), "Not a Valid Number", Snackbar.LENGTH_LONG);
                    View snackView = snackbar.getView();
                    // Widening the snackbar's layout params makes it span the full screen width;
                    // the same three steps repeat for every snackbar here.
                    snackView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    snackbar.show();
                }



            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen without finishing this one, so back returns here.
                Intent mIntent = new Intent(SignInActivity.this,LogInActivity.class);
                startActivity(mIntent);
            }
        });

    }


    /**
     * Asks the user to confirm the number. OK shows the progress bar and sends the request. Edit
     * only dismisses the dialog and leaves both fields as typed.
     */
    private void showDialog(final String phoneNumber){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert...");
        builder.setMessage("We will be verifying the phone number: " + phoneNumber + ". Is this OK? Do you want to edit?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                progressBar.setVisibility(View.VISIBLE);

                loginRequest(url,phoneNumber);
            }
        });
        builder.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();


    }


    /**
     * Posts {"phoneNumber": ...} to the given url on the shared queue. The success listener
     * branches on the server's "response" text. The error listener hides the progress bar and
     * shows a toast chosen by error type.
     */
    private void loginRequest(String url, final String phoneNumber) {

        Log.d(TAG, "loginRequest: IN LOGIN REQUEST"+url);
        // Built once and captured by getBody, which serializes it when Volley asks for the body.
        final JSONObject params = new JSONObject();
        try {
            params.put("phoneNumber",phoneNumber);
        }
        catch(Exception e){
            e.printStackTrace();
        }



        // The JSON argument is null because the body comes from the getBody override.
        JsonObjectRequest submitCredentials = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                try{

                    Log.d(TAG, "onResponse: in response");
                    // Hidden first inside the try, so it is already gone even if reading
                    // "response" below throws.
                    progressBar.setVisibility(View.GONE);
                    // Compares against the status saved in parseNetworkResponse; any other success
                    // code shows "Invalid Username".
                    if(mStatusCode == 200){
                        Log.d(TAG, "onResponse: RESPONSE : "+response.toString());
                        // An exact string match. Any other value, including different wording,
                        // goes to the OTP branch, and a missing "response" key throws and is only
                        // printed.
                        if(response.get("response").equals("Student already registred ,plz login")){
                            Snackbar snackbar = Snackbar.make(SignInActivity.this.findViewById(android.R.id.content), "User Already Registered. Please Log In", Snackbar.LENGTH_LONG);
                            View snackView = snackbar.getView();
                            snackView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            snackbar.show();
                        }
                        else{
                            Snackbar snackbar = Snackbar.make(SignInActivity.this.findViewById(android.R.id.content), "OTP Sent", Snackbar.LENGTH_LONG);
                            View snackView = snackbar.getView();
                            snackView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            snackbar.show();

                            // The extras carry the number confirmed in the dialog, the name
                            // captured at click time, and the mode string OTPverification
                            // receives.
                            Intent myIntent = new Intent(SignInActivity.this, OTPverification.class);
                            myIntent.putExtra("phoneNumber", phoneNumber);
                            myIntent.putExtra("userName",userName);
                            myIntent.putExtra("mode","signInMode");
                            startActivity(myIntent);
                        }

                    }
                    else{
                        Snackbar snackbar = Snackbar.make(SignInActivity.this.findViewById(android.R.id.content), "Invalid Username", Snackbar.LENGTH_LONG);
                        View snackView = snackbar.getView();
                        snackView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        snackbar.show();
                    }

                }
                catch(Exception e){
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                NetworkResponse response = error.networkResponse;
                // A 500 with a body shows this toast and then also the "Server error" toast from
                // the chain below.
                if (response != null && response.statusCode == 500) {
                    Toast.makeText(SignInActivity.this,
                            "Invalid Credentials", Toast.LENGTH_SHORT).show();

                }
                // Volley's NoConnectionError extends NetworkError, so it is tested before the
                // NetworkError branch to get this message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(SignInActivity.this,
                            "timeout error", Toast.LENGTH_SHORT).show();
                }
                else if (error instanceof AuthFailureError) {
                    Toast.makeText(SignInActivity.this,
                            "Authentication failure error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(SignInActivity.this,
                            "Server error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(SignInActivity.this,
                            "No network connection", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(SignInActivity.this,
                            "Please wait,parse error", Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "onErrorResponse: ERROR" + error.toString());
            }
        }) {

            // Remember the HTTP status so onResponse can check it
            @Override
            protected Response<JSONObject> parseNetworkResponse
                    (NetworkResponse response) {
                // Runs before the parsed result is delivered, which is what lets onResponse check
                // the real status code.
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

        // First attempt waits up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        final DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        submitCredentials.setRetryPolicy(retryPolicy);
        RequestQueue queue = AppRequestQueue.get(getApplicationContext());
        queue.add(submitCredentials);
    }



    /**
     * Binds the views used by the click handlers and request callbacks; it has to run before the
     * listeners in onCreate are set.
     */
    private void init() {
        nxtBtn = findViewById(R.id.nxt_btn);
        editText = findViewById(R.id.mobileNumber);
        progressBar = findViewById(R.id.progressBar);
        nameText = findViewById(R.id.name);
        login = findViewById(R.id.login_btn);

    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        Log.d(TAG, "hideSoftKeyboard: ");
        if (view == null) {
            Log.d(TAG, "hideSoftKeyboard: view null");
            // With nothing focused, a new unattached View stands in so getWindowToken has an
            // object to be called on.
            view = new View(getApplicationContext());
        }
        Log.d(TAG, "hideSoftKeyboard: "+view.getWindowToken());
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
