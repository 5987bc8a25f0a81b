/*
 * Shows and edits the student's profile: name, phone number, profile picture and national rank.
 * init reads cached values from the "User Information" preferences, fills the views, loads the
 * stored picture file and queues a rank request whose reply overwrites the cached rank. Name and
 * picture changes go through editProfileRequest, which posts a JSON body and, on success, writes
 * the new name or the returned picture back to the same preferences, plus the picture to an
 * internal file that getBitmap reads on the next start. Phone changes are handed to the
 * OTPverification screen instead of being posted here.
 */
package com.k12.englishgrammer;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import com.android.volley.toolbox.JsonObjectRequest;
import com.k12.englishgrammer.utils.AppRequestQueue;
import com.google.android.material.snackbar.Snackbar;
import com.k12.englishgrammer.utils.AppExecutors;
import com.k12.englishgrammer.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * onActivityResult only acts on results that carry this request code together with RESULT_OK.
     */
    private static final int RC_PHOTO_PICKER = 1;
    private final static int CAMERA_REQUEST = 2;
    private TextView navSubTitle;
    /**
     * Each editable value has a view row and an edit row; the edit, cancel and save handlers swap
     * which one of the pair is visible.
     */
    private LinearLayout nameViewLayout;
    private LinearLayout nameEditLayout;
    private EditText editTextName;
    private ImageView btnSaveName;
    private ImageView btnCancelName;

    private LinearLayout nationalRankLayout;
    private TextView nationalRankView;
    private ImageView trophyImage;
    private TextView textName;
    private ImageView btnNameEdit;
    private LinearLayout phoneEditLayout;
    private EditText editTextPhone;
    private ImageView btnSavePhone;
    private ImageView btnCancelPhone;
    private LinearLayout phoneViewLayout;
    private TextView textPhone;
    private ImageView btnPhoneEdit;
    private ImageView changeImage;
    private ImageView toolbarImage;
    /**
     * Assigned on the disk executor thread in onActivityResult, not on the UI thread.
     */
    private Bitmap bitmap = null;
    /**
     * Created in init, so it exists before any picker result can arrive.
     */
    AppExecutors appExecutors;

    public ProgressBar progressBar;
    private ImageView profileImage;
    private String TAG = "ProfileActivity";
    private String localBase = "http://192.168.0.142:8000/";
    private String prodBase = "https://quiz-api.example/";
    /**
     * Both endpoints are built from prodBase when the activity is constructed, because field
     * initializers run in declaration order.
     */
    private String url = prodBase + "authentication/edit_profile/";
    private String rankUrl = prodBase + "practice/calculate_national_rank/";
    /**
     * Cached copies read in init; phoneNumber is sent as old_number with every edit request, and
     * propic_img is read but the shown picture comes from the saved file.
     */
    private String name, phoneNumber, propic_img;
    /**
     * -1 means no rank has been cached; studentId also falls back to -1 when no "id" is stored,
     * and that value is posted as is.
     */
    private int nationalRank;
    private int studentId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Profile");
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // init assigns every view field used below, so it must run before the listeners are
        // attached, or each setOnClickListener call would hit a null field.
        init();

        changeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen image comes back as a content URI in onActivityResult under
                // RC_PHOTO_PICKER.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), RC_PHOTO_PICKER);
            }
        });

        btnNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeding the field from the label means cancel leaves the shown name untouched.
                nameViewLayout.setVisibility(View.GONE);
                nameEditLayout.setVisibility(View.VISIBLE);
                editTextName.setText(textName.getText().toString());
            }
        });
        btnPhoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneViewLayout.setVisibility(View.GONE);
                phoneEditLayout.setVisibility(View.VISIBLE);
                // strip the "+91 " prefix shown in the view
                editTextPhone.setText(textPhone.getText().subSequence(4, textPhone.getText().length()));
            }
        });
        btnCancelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden while the edit field may still hold focus, before its row
                // is hidden.
                hideSoftKeyboard();
                nameEditLayout.setVisibility(View.GONE);
                nameViewLayout.setVisibility(View.VISIBLE);
            }
        });
        btnCancelPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                phoneEditLayout.setVisibility(View.GONE);
                phoneViewLayout.setVisibility(View.VISIBLE);
            }
        });
        btnSaveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard();
                // The label changes before the server replies; if the request fails, preferences
                // still hold the old name, which init shows again on the next start.
                textName.setText(editTextName.getText());
                nameEditLayout.setVisibility(View.GONE);
                nameViewLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Empty new number, otp and picture with number_change false leave the name as the
                // only change, and the non-empty name selects the name branch in the success
                // handler.
                editProfileRequest(phoneNumber,"",false,"",editTextName.getText().toString(),"");
            }
        });
        btnSavePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the length is checked: exactly 10 characters pass, 9 or 11 show the
                // snackbar. Nothing is posted from here; the verification screen gets the old and
                // new numbers, the shown name and the mode "refactorMode".
                if (editTextPhone.getText().length() == 10) {
                    hideSoftKeyboard();
                    Log.d(TAG, "onClick: EDITTEXT-- " + editTextPhone.getText());
                    Intent otpVerificationIntent = new Intent(ProfileActivity.this, OTPverification.class);
                    otpVerificationIntent.putExtra("oldNumber", phoneNumber);
                    otpVerificationIntent.putExtra("phoneNumber", editTextPhone.getText().toString());
                    // getText returns a CharSequence, so this extra is stored as a CharSequence,
                    // not a String.
                    otpVerificationIntent.putExtra("userName", textName.getText());
                    otpVerificationIntent.putExtra("mode", "refactorMode");
                    startActivity(otpVerificationIntent);
                } else {
                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), "Not a Valid Number", Snackbar.LENGTH_LONG);
                    View sbView = snackbar.getView();
                    // Stretches the snackbar to the full screen width.
                    sbView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    snackbar.show();

                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled pick, falls through with no effect.
        if (requestCode == RC_PHOTO_PICKER && resultCode == RESULT_OK) {

            // A result with no content URI is ignored and the progress bar stays hidden.
            if (data.getData() != null) {
                final Uri uri = data.getData();
                progressBar.setVisibility(View.VISIBLE);
                // Loading the full image and Base64-encoding it run on the disk executor, off the
                // UI thread.
                appExecutors.diskIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                            String base64 = getBase64(bitmap);
                            progressBar.setVisibility(View.VISIBLE);
                            // The empty name makes the success handler skip the name branch and
                            // look for propic_img in the reply instead.
                            editProfileRequest(phoneNumber,"",false,"","",base64);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The toast and the progress bar change are sent back to the UI
                            // thread, since this catch runs on the executor thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(ProfileActivity.this, "Some Error Occured. Please Try Again", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                });

            }
        }
    }

    /**
     * Turns the server's Base64 picture text into bytes and then a Bitmap; BitmapFactory returns
     * null when the bytes are not a decodable image.
     */
    private Bitmap base64ToBitmap(String base64) {
        byte[] decodedString = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;
    }

    /**
     * Posts {"student_id": studentId} and, on success, caches nation_rank and updates the rank
     * text. The layout visibility and trophy are set only in init from the cached value, so a
     * changed rank shows its trophy on the next start.
     */
    private void getNationRank() {
        JSONObject postparams = new JSONObject();
        try {

            postparams.put("student_id", studentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No JSON request object is passed; the body comes from the getBody override below.
        JsonObjectRequest mjsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, rankUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            SharedPreferences.Editor edit = getApplicationContext()
                                    .getSharedPreferences("User Information", Context.MODE_PRIVATE).edit();
                            // getInt throws if nation_rank is missing, and the catch then leaves
                            // the cache and text unchanged.
                            Log.d(TAG, "onResponse: NATIONAL RANK -- " + response.getInt("nation_rank"));
                            edit.putInt("nation_rank", response.getInt("nation_rank")).apply();
                            nationalRank = response.getInt("nation_rank");
                            nationalRankView.setText("Congratulations! You scored Rank " + nationalRank);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        // This check is separate from the chain below, so a 500 reply can show
                        // this toast and the ServerError toast together.
                        if (response != null && response.statusCode == 500) {
                            Toast.makeText(ProfileActivity.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                        }

                        // NoConnectionError is a subclass of NetworkError, so it must be tested
                        // before the NetworkError branch or it would get the wrong message.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Toast.makeText(ProfileActivity.this, "timeout error", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof AuthFailureError) {
                            Toast.makeText(ProfileActivity.this, "Authentication failure error", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof ServerError) {
                            Toast.makeText(ProfileActivity.this, "Server error", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof NetworkError) {
                            Toast.makeText(ProfileActivity.this, "No network connection", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof ParseError) {
                            Toast.makeText(ProfileActivity.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();

                        }
                        Log.d(TAG, "onErrorResponse: ERROR" + error.toString());

                    }
                }
                ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The JSON type is sent both as a header and through getBodyContentType.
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
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    return postparams.toString().getBytes();
                } catch (Exception x) {
                    x.printStackTrace();
                    return null;
                }
            }
        };
        // The request runs asynchronously; the method returns before any reply and the listeners
        // handle the result.
        RequestQueue requestQueue = AppRequestQueue.get(getApplicationContext());
        requestQueue.add(mjsonObjectRequest);
    }

    /**
     * Sends all six fields on every call, empty strings included. The callers here pass either a
     * name or a Base64 picture, never both. The name parameter hides the field of the same name,
     * so the check in the listener tests what was sent, not the cached name.
     */
    public void editProfileRequest(String oldNumber, String newNumber, boolean numberChange,
                                   String otp,String name,String profile_pic) {

        JSONObject postparams = new JSONObject();
        try {
            postparams.put("old_number", oldNumber);
            postparams.put("new_number", newNumber);
            postparams.put("number_change", numberChange);
            postparams.put("otp", otp);
            postparams.put("name",name);
            postparams.put("pro_pic",profile_pic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest mjsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A reply with no "error" key is treated as success.
                            if (!response.has("error")) {
                                if (response.has("token")) {
                                    // If token is present without a response key, getString throws
                                    // and the catch skips the saving and the snackbar; the
                                    // progress bar is still hidden because that line sits after
                                    // the try.
                                    Log.d(TAG, "onResponse: " + response.getString("response")
                                            + response.getString("token"));

                                }
                                if(!name.equals("")) {
                                    SharedPreferences.Editor edit = getApplicationContext()
                                            .getSharedPreferences("User Information", Context.MODE_PRIVATE).edit();
                                    // Saves the label text, which the save handler already set to
                                    // the sent name.
                                    edit.putString("name",textName.getText().toString()).apply();
                                    editTextName.setText(textName.getText());
                                }
                                else if(response.has("propic_img")){
                                    SharedPreferences.Editor edit = getApplicationContext()
                                            .getSharedPreferences("User Information", Context.MODE_PRIVATE).edit();
                                    edit.putString("propic_img",response.getString("propic_img"));
                                    edit.apply();
                                    // The decoded image replaces both views and is written to
                                    // profilePicture.jpg, which getBitmap reads on the next start.
                                    uploadPicture(base64ToBitmap(response.getString("propic_img")));
                                }
                                Snackbar snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Profile Updated", Snackbar.LENGTH_LONG);
                                View sbView = snackbar.getView();
                                sbView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                snackbar.show();

                            } else {
                                Log.d(TAG, "onResponse: " + response.getString("error"));
                                Snackbar snackbar = Snackbar
                                        .make(findViewById(android.R.id.content), "Some Error Occured. Please Try Again", Snackbar.LENGTH_LONG);
                                View sbView = snackbar.getView();
                                sbView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                snackbar.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after success, after a server error reply and after a caught JSON
                        // error alike.
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The spinner is hidden first, whatever kind of error follows.
                        progressBar.setVisibility(View.GONE);
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.statusCode == 500) {
                            Toast.makeText(ProfileActivity.this, "Invalid Credentials", Toast.LENGTH_SHORT).show();
                        }

                        // Same order as in getNationRank: NoConnectionError has to be caught
                        // before its parent NetworkError.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Toast.makeText(ProfileActivity.this, "timeout error", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof AuthFailureError) {
                            Toast.makeText(ProfileActivity.this, "Authentication failure error", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof ServerError) {
                            Toast.makeText(ProfileActivity.this, "Server error", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof NetworkError) {
                            Toast.makeText(ProfileActivity.this, "No network connection", Toast.LENGTH_SHORT).show();

                        } else if (error instanceof ParseError) {
                            Toast.makeText(ProfileActivity.this, "Please wait,parse error", Toast.LENGTH_SHORT).show();

                        }
                        Log.d(TAG, "onErrorResponse: ERROR" + error.toString());

                    }
                }
                ) {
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
                    return postparams.toString().getBytes();
                } catch (Exception x) {
                    x.printStackTrace();
                    return null;
                }
            }
        };
        RequestQueue requestQueue = AppRequestQueue.get(getApplicationContext());
        requestQueue.add(mjsonObjectRequest);
    }

    /**
     * Shows the bitmap in the profile and toolbar images, then saves it so it survives a restart.
     */
    private void uploadPicture(Bitmap bitmap) {
        profileImage.setImageBitmap(bitmap);
        toolbarImage.setImageBitmap(bitmap);
        saveImage(bitmap);

    }

    /**
     * The KitKat target matches the try-with-resources below, which closes the stream even when
     * compress fails.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void saveImage(Bitmap finalBitmap) {

        String fileName = "profilePicture.jpg";
        // Builds the same path that init passes to getBitmap; each save overwrites the previous
        // file.
        String path = getApplicationContext().getFilesDir().getPath() + "/" + fileName;
        File file = new File(path);

        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are PNG-encoded whatever the file's extension, and the quality value 100
            // is ignored for PNG.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "saveImage: PROFILE PIC PATH -- " + path);


    }

    /**
     * Encodes the bitmap as PNG and then Base64; Base64.DEFAULT breaks lines every 76 characters
     * and ends with a newline, and this text is sent as pro_pic.
     */
    private String getBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);

    }

    /**
     * Binds views, loads the cached profile and fills the screen. The rank request is queued
     * before appExecutors is created and before the cached rank is shown, so its reply later
     * overwrites the text set here.
     */
    private void init() {
        nameViewLayout = findViewById(R.id.name_view);
        textName = findViewById(R.id.text_name);
        btnNameEdit = findViewById(R.id.btn_editName);
        changeImage = findViewById(R.id.change_image);
        progressBar = findViewById(R.id.profile_progressBar);
        profileImage = findViewById(R.id.profile_pic);
        nationalRankView = findViewById(R.id.national_rank);
        trophyImage = findViewById(R.id.trophy_image);
        nationalRankLayout = findViewById(R.id.nationalRankLayout);

        //nameview and nameedit
        nameEditLayout = findViewById(R.id.name_edit);
        editTextName = findViewById(R.id.editText_name);
        btnSaveName = findViewById(R.id.btn_name_save);
        btnCancelName = findViewById(R.id.btn_name_cancel);

        //numberView and Numebredit
        phoneEditLayout = findViewById(R.id.phone_edit);
        editTextPhone = findViewById(R.id.editText_phone);
        btnSavePhone = findViewById(R.id.btn_phone_save);
        btnCancelPhone = findViewById(R.id.btn_phone_cancel);
        phoneViewLayout = findViewById(R.id.phone_view);
        textPhone = findViewById(R.id.text_phone);
        btnPhoneEdit = findViewById(R.id.btn_editphone);

        // The edit rows start hidden, so only the view rows show on entry.
        nameEditLayout.setVisibility(View.GONE);
        phoneEditLayout.setVisibility(View.GONE);

        toolbarImage = findViewById(R.id.search_toolbar_icon);

        SharedPreferences pref = getApplicationContext().getSharedPreferences("User Information", Context.MODE_PRIVATE);
        // With nothing cached, "N/A" is shown; the phone label then reads "+91 N/A", and editing
        // it leaves "N/A" after the first four characters are cut.
        name = pref.getString("name", "N/A");
        phoneNumber = pref.getString("mobileNumber", "N/A");
        propic_img = pref.getString("propic_img", "N/A");
        nationalRank = pref.getInt("nation_rank", -1);
        studentId = pref.getInt("id", -1);
        textName.setText(name);
        textPhone.setText("+91 " + phoneNumber);
        getNationRank();
        appExecutors = new AppExecutors();
        // Rank 1 gets the gold trophy, 2 the silver one, and any other rank, 3 or higher, the
        // bronze one; with -1 the layout keeps its default visibility.
        if (nationalRank != -1) {
            nationalRankLayout.setVisibility(View.VISIBLE);
            nationalRankView.setText("Congratulations! You scored Rank " + nationalRank);
            if (nationalRank == 1) {
                trophyImage.setImageDrawable(getResources().getDrawable(R.drawable.trophy_gold_64));

            } else if (nationalRank == 2) {
                trophyImage.setImageDrawable(getResources().getDrawable(R.drawable.trophy_silver_64));

            } else {
                trophyImage.setImageDrawable(getResources().getDrawable(R.drawable.trophy_bronze_64));

            }
        }
        Log.d(TAG, "init: -- GETTING BITMAP FROM BASE 64--- " );
        // Uses the same internal path that saveImage writes.
        getBitmap(getApplicationContext().getFilesDir().getPath()+"/profilePicture.jpg");
        Log.d(TAG, "init: -- SETTING PROFILE IMAGE --");

    }

    /**
     * Decodes the file twice through BitmapUtils, with 40,40 for the toolbar and 200,200 for the
     * profile image; with no file, both fall back to the app icon. Any exception is printed and
     * leaves the images as they were.
     */
    public void getBitmap(String path) {
        try {
            File f = new File(path);
            if (f.exists()) {
                toolbarImage.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(path,40,40));
                profileImage.setImageBitmap(BitmapUtils.decodeSampledBitmapFromFile(path,200,200));
            } else {
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.grammer_icon));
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
     * When nothing has focus, a new unattached View is used instead, so the call still gets a
     * View, but its window token is null.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        Log.d(TAG, "hideSoftKeyboard: ");
        if (view == null) {
            Log.d(TAG, "hideSoftKeyboard: view null");
            view = new View(getApplicationContext());
        }
        Log.d(TAG, "hideSoftKeyboard: " + view.getWindowToken());
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up starts LevelsActivity instead of finishing, so this activity stays on the back stack;
        // returning true marks the event handled.
        startActivity(new Intent(ProfileActivity.this, LevelsActivity.class));
        return true;
    }
}
