/*
 * Shows one practice question at a time from a practice set passed in as JSON, lets the user pick
 * one of four options, then reveals, scores and posts that pick to the server. Each move to
 * another question replaces this fragment in test_frame with a new instance built from the same
 * data map and the new index. The Next button cycles through the labels "Show Answer", "Next" and
 * "Finish", and its click handler branches on the current label. Chosen answers are kept in the
 * "TestProgress" preferences under the question id, so setData can restore a revealed, locked
 * answer when the user comes back to a question. onStop stores the current index and a percentage
 * score in preferences.
 */
package com.k12.englishgrammer.Fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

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
import com.android.volley.toolbox.StringRequest;
import com.k12.englishgrammer.utils.AppRequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.k12.englishgrammer.Model.AllQuestionData;
import com.k12.englishgrammer.Model.PracticePojo;
import com.k12.englishgrammer.Model.QuestionPracticedPojo;
import com.k12.englishgrammer.R;
import com.k12.englishgrammer.TopicActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class QuestionFragment extends Fragment {

    //TextView variables
    private TextView topicName,questionText,totalQuestion,currentQuestion,questionHint,res_correctAnswer,res_yourAnswer;

    //CardView variables
    private CardView textCard,imageCard;

    //Radio Buttons & Groups
    private RadioButton textOption1,textOption2,textOption3,textOption4,imageOption1,imageOption2,imageOption3,imageOption4;
    private RadioGroup textRadioGroup,imageRadioGroup;

    //ImageView variables
    private ImageView imageInText,quesImage;

    //Button Variables
    private Button nextBtn,backBtn,exitBtn;

    //LinearLayout variables
    private LinearLayout answerLayout;

    private MediaPlayer mediaPlayer;

    //STRING VARIABLES
    public int count = 0;
    private String localBase = "http://192.168.0.142:8000/";
    private String prodBase = "https://grammar.example/";
    /**
     * Endpoint for each answer post, built on prodBase.
     */
    private String answerUrl = prodBase+"practice/practice_each_question/";
    private String TAG ="QUESTIONFRAGMENT";
    /**
     * Sent as is_correct. Each new instance starts at "True". It is flipped to "False" when the
     * answer comparison fails and is never set back.
     */
    private String isCorrect ="True";
    /**
     * Set by setData to "imageInText" or "Audio". The inline image view's click handler acts only
     * on "Audio".
     */
    private String imageType = "none";  //can be audio and image type - initially none
    /**
     * Both are recomputed in onStop from practiceData, not kept up to date as questions are
     * answered.
     */
    public int correctAttemptedQuestion=0;
    public int totalQuestions=0;


    private String correctAnswer,yourAnswer,questionMode;
    /**
     * Zero-based index into the question list. The back and next clicks change it before replacing
     * this fragment, so onStop saves the index being moved to.
     */
    private int questionNumber;
    /**
     * Written by parseNetworkResponse and read by the success listener of the same request.
     */
    private int mStatusCode = 0;

    /**
     * Set by setData from the current question and sent with the answer post.
     */
    public int questionId;

    /**
     * Kept as received so the back and next clicks can hand the same data to the next instance.
     */
    private HashMap<String,String> hashPracticeData;

    //SharedPreferencesVariables
    private SharedPreferences shared_basicInfo,shared_testInfo;

    //Data model variable
    private PracticePojo practiceData;

    private int audioFlag = 1;
    /**
     * Holds the literal text "null" until setData finds an <a> link in the question.
     */
    private String audioLink ="null";

    /**
     * Packs the data map and the zero-based index into the arguments bundle. The index goes in as
     * a string and onCreate parses it back, so both sides must keep the same keys.
     */
    public static QuestionFragment newInstance(HashMap<String,String> data,int ques_number){
        QuestionFragment questionFragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable("practiceData",data);
        args.putString("questionNumber",String.valueOf(ques_number));
        questionFragment.setArguments(args);
        return questionFragment;
    }

    /**
     * Rebuilds practiceData from the JSON string stored under "practiceData" in the argument map.
     * Without arguments these fields stay null, so this fragment expects to be created through
     * newInstance.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = new Gson();
        if(getArguments() !=null){
            hashPracticeData = (HashMap<String, String>) getArguments().getSerializable("practiceData");
            practiceData = gson.fromJson(hashPracticeData.get("practiceData"), PracticePojo.class);

            questionNumber = Integer.parseInt(getArguments().getString("questionNumber"));
            // This log reads the first question, so a practice set with an empty question list
            // throws here.
            Log.d(TAG, "onCreate: "+practiceData.getAll_question_data().get(0).getQuestion());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question,container,false);
        // setData runs before the radio group listeners are attached. The setChecked calls it
        // makes when restoring a saved answer therefore fire no listener, which is why setData
        // also sets yourAnswer and enables nextBtn itself.
        init(view);
        setData();
        // Maps the checked text option to its number as a string, "1" to "4". That number later
        // picks the "option"+n entry from the question JSON. Any selection enables the button that
        // init disabled.
        textRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.ques_option1:
                        yourAnswer = "1";
                        break;
                    case R.id.ques_option2:
                        yourAnswer = "2";
                        break;
                    case R.id.ques_option3:
                        yourAnswer = "3";
                        break;
                    case R.id.ques_option4:
                        yourAnswer = "4";
                        break;
                }

                nextBtn.setEnabled(true);
            }
        });

        // Same mapping for the image options. Both groups write the same yourAnswer field, and
        // only one group is shown for a given question.
        imageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.ques_image_option1:
                        yourAnswer = "1";
                        break;
                    case R.id.ques_image_option2:
                        yourAnswer = "2";
                        break;
                    case R.id.ques_image_option3:
                        yourAnswer = "3";
                        break;
                    case R.id.ques_image_option4:
                        yourAnswer = "4";
                        break;
                }
                nextBtn.setEnabled(true);
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The pre-decrement changes this fragment's own questionNumber before the new
                // instance is built, so onStop, which runs as this fragment is replaced, saves the
                // earlier index. The current selection is not saved on this path.
                getFragmentManager().beginTransaction().replace(R.id.test_frame,QuestionFragment.newInstance(hashPracticeData,--questionNumber)).commit();
            }
        });

        // Acts by the button's current label: "Show Answer" reveals and scores, "Next" saves and
        // moves on, and "Finish" leaves for TopicActivity.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(nextBtn.getText().equals("Show Answer")){
                    answerLayout.setVisibility(View.VISIBLE);
                    res_correctAnswer.setText("Correct Answer : "+correctAnswer);

                    //RETRIEVE QUESTION AND PUT INTO YOUR ANSWER
                    try {
                        // In text mode, the shown answer is the chosen option's HTML reduced to
                        // its text, so it can be compared with correctAnswer, which setData
                        // reduced the same way. Example: option2 "<p>went</p>" chosen against a
                        // correct value of "<p>went</p>" gives "went" on both sides.
                        if(questionMode.equals("TextMode")){
                            JSONObject jsonObject = null;
                            jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
                            Document document = Jsoup.parse(jsonObject.getString("option"+yourAnswer));
                            res_yourAnswer.setText("Your Answer : "+ document.wholeText());
                        }else{
                            // In image mode the chosen option is shown as "Option" + its number,
                            // as a restored answer is, which is the form of the image correctAns.
                            res_yourAnswer.setText("Your Answer : Option"+yourAnswer);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Correctness is an exact match of the whole displayed line, trimmed, against
                    // "Your Answer : " plus correctAnswer. Any difference, including spacing or
                    // case, marks the answer "False" and turns both lines red.
                    if (!res_yourAnswer.getText().toString().trim().equals("Your Answer : " + correctAnswer)){
                        isCorrect = "False";
                        Log.d(TAG, "onClick: YOUR ANSWER--"+res_yourAnswer.getText().toString().trim() + "Correct Answer--"+correctAnswer);
                        res_yourAnswer.setTextColor(Color.RED);
                        res_correctAnswer.setTextColor(Color.RED);
                    }
                    // On the last index (size - 1) the label becomes "Finish", so the next click
                    // leaves the test instead of building a fragment past the end of the list.
                    if(questionNumber==practiceData.getAll_question_data().size()-1){
                        nextBtn.setText("Finish");
                    }else nextBtn.setText("Next");

                    //Update Answer to server
                    disableOptions();
                    // Options are locked before the post so the answer sent cannot be changed
                    // afterwards. The post runs in the background, and its outcome does not touch
                    // the label set above.
                    saveUserResponseRequest(practiceData.getPracticeId(),answerUrl,questionId,yourAnswer,isCorrect);
                }else if(nextBtn.getText().equals("Next")){
                    //SAVE PROGRESS WITH EACH SAVED QUESTION ANSWER
                    getActivity().getSharedPreferences("TestProgress",Context.MODE_PRIVATE)
                            .edit().putString(""+practiceData.getAll_question_data().get(questionNumber).getId(),yourAnswer)
                    .apply();
                    // The answer saved just above, under the question id, lets setData restore it
                    // whenever this question is shown again. The pre-increment also updates this
                    // fragment's questionNumber, so onStop saves the new index. Example: a click
                    // at index 3 builds index 4 and saves 4.
                    getFragmentManager().beginTransaction().replace(R.id.test_frame,QuestionFragment.newInstance(hashPracticeData,++questionNumber)).commit();
                }else if(nextBtn.getText().equals("Finish")){
                    // Opens TopicActivity; this code does not finish the current activity.
                    startActivity(new Intent(getContext(),TopicActivity.class));
                }
            }
        });

        imageInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only audio questions react to a tap. For an inline image, imageType is
                // "imageInText" and the click does nothing.
                if(imageType.equals("Audio")){
                    //Reuse the prepared player so a second click can pause it
                    if(mediaPlayer == null){
                        // The player is created and prepared on the first tap only and kept in the
                        // field, so later taps toggle the same player. prepare() is synchronous,
                        // so the main thread waits while the source at audioLink is opened.
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        final Uri myUri = Uri.parse(audioLink);

                        try {
                            mediaPlayer.setDataSource(getContext(),myUri);
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            // On a failed source, the player is released and the field cleared, so
                            // the next tap starts over with a fresh player.
                            e.printStackTrace();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            Toast.makeText(getContext(),"Something Went Wrong!!",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The icon shows the action the next tap will take: play while paused, pause
                    // while playing.
                    if(mediaPlayer.isPlaying()){
                        imageInText.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
                        mediaPlayer.pause();
                    }else{
                        imageInText.setImageDrawable(getResources().getDrawable(R.drawable.pause_icon));
                        mediaPlayer.start();
                    }


                }
            }
        });


        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        return view;
    }

    /**
     * Asks before leaving the test. YES opens TopicActivity, and Cancel only closes the dialog,
     * leaving the user on this question.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Alert...");
        builder.setMessage("Are you sure you want to Exit Test?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                startActivity(new Intent(getContext(), TopicActivity.class));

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
     * Builds a JSON body with question_id, practice_id, is_correct and student_ans, and posts it
     * to url. student_ans is the chosen option's text, read again from the current question's
     * JSON, not the option number.
     */
    private void saveUserResponseRequest(final int id, String url,final int question_id, final String student_ans,final String truth){

        final JSONObject params = new JSONObject();
        try{
            JSONObject jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
            String studentAnswer = jsonObject.getString("option"+student_ans);

            Log.d(TAG, "saveUserResponseRequest: SENDING ANSWER - "+studentAnswer);
            params.put("question_id",question_id);
            params.put("practice_id",id);
            params.put("is_correct",truth);
            // Html.fromHtml strips the option's markup so the server gets plain text. If reading
            // the question or the option fails, every put is skipped, because all of them come
            // after those reads, and the body sent is "{}".
            params.put("student_ans", Html.fromHtml(studentAnswer).toString().trim());
        }catch (Exception e){
            e.printStackTrace();
        }
        // Kept for the toasts below, which may come after the user has moved on and this
        // fragment is no longer attached.
        final Context context = getActivity().getApplicationContext();
        // A StringRequest with its body and content type overridden to send the JSON object. The
        // reply body itself is never read.
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d(TAG, "onResponse: in response");
                            // mStatusCode was set by parseNetworkResponse before this listener
                            // runs. The snackbar appears when a reply reaching this listener
                            // carries any code other than 200, for example 201.
                            if(mStatusCode != 200){
                                // Snackbar.make needs the fragment's view. If that view is gone by
                                // the time the reply arrives, the surrounding catch absorbs the
                                // exception.
                                Snackbar snackbar = Snackbar.make(getView(), "Something Went Wrong!!", Snackbar.LENGTH_LONG);
                                snackbar.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                snackbar.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener(){


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        // A 500 reply shows this toast first. Volley also reports such a reply as
                        // a ServerError, so the chain below adds "Server error" as well.
                        if(response != null && response.statusCode == 500){
                            Toast.makeText(context ,"Invalid Credentials",Toast.LENGTH_SHORT).show();
                        }
                        // NoConnectionError is a subclass of NetworkError and is checked first, so
                        // a missing connection shows "timeout error". "No network connection"
                        // appears only for other network errors.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Toast.makeText(context ,"timeout error",Toast.LENGTH_SHORT).show();
                        } else if (error instanceof AuthFailureError) {
                            Toast.makeText(context ,"Authentication failure error",Toast.LENGTH_SHORT).show();
                        } else if (error instanceof ServerError) {
                            Toast.makeText(context ,"Server error",Toast.LENGTH_SHORT).show();
                        } else if (error instanceof NetworkError) {
                            Toast.makeText(context ,"No network connection",Toast.LENGTH_SHORT).show();
                        } else if (error instanceof ParseError) {
                            Toast.makeText(context ,"Please wait,parse error",Toast.LENGTH_SHORT).show();

                        }
                        Log.d(TAG, "onErrorResponse: ERROR"+error.toString());
                    }
                }
        ){
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's worker thread before the success listener, recording the HTTP
                // status for onResponse.
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The JSON content type is sent both as this header and through
                // getBodyContentType.
                Map<String,String> params = new HashMap<>();
                params.put("Content-Type","application/json");
                return params;
            }

            @Override
            public String getBodyContentType() {
                Log.d(TAG, "getBodyContentType: START");
                return 	"application/json";
            }

            public byte[] getBody()
            {
                try
                {
                    Log.d(TAG, "getBody: " + params.toString());
                    // getBytes() is called without a charset, so the JSON text is encoded with the
                    // platform default.
                    return params.toString().getBytes();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return null;
                }
            }


        };

        // Waits up to 60000 ms (60 s) per attempt, with the library's default retry count and
        // backoff multiplier.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Every answer goes through the app's one request queue.
        RequestQueue requestQueue = AppRequestQueue.get(getActivity());
        requestQueue.add(stringRequest);
    }

    /**
     * Disables all eight options whatever the mode, so a revealed or restored answer cannot be
     * changed. The buttons of the hidden group are disabled too.
     */
    private void disableOptions(){
        textOption1.setEnabled(false);
        textOption2.setEnabled(false);
        textOption3.setEnabled(false);
        textOption4.setEnabled(false);
        imageOption1.setEnabled(false);
        imageOption2.setEnabled(false);
        imageOption3.setEnabled(false);
        imageOption4.setEnabled(false);
    }

    /**
     * Runs whenever this fragment leaves the screen, including when a back or next click replaces
     * it. It relies on init having loaded shared_testInfo and shared_basicInfo.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: STOPPED ACTIVITY");

        // The index is saved in a file whose name joins "TestProgress", the level id, the topic id
        // and the mobile number. Example: level 2, topic 5 and no number give "TestProgress25N/A".
        // This is not the plain "TestProgress" file that holds the per-question answers.
        getActivity().getSharedPreferences("TestProgress"+shared_testInfo.getInt("levelId",-1) + shared_testInfo.getInt("topicId",-1)+shared_basicInfo.getString("mobileNumber","N/A"),Context.MODE_PRIVATE)
                .edit()
                .putInt("questionNumber",questionNumber)
                .apply();

        try{
            // The total counts questions still in the set plus those already practiced. Only
            // practiced entries marked correct add to the score. This code never adds to either
            // list, so answers given in this fragment do not change the result.
            totalQuestions = practiceData.getAll_question_data().size()+practiceData.getQuestionPracticed().size();
            correctAttemptedQuestion = 0;
            for(int i=0;i<practiceData.getQuestionPracticed().size();i++){
                if(practiceData.getQuestionPracticed().get(i).isIs_correct() == true){
                    ++correctAttemptedQuestion;
                }
            }
            // Integer percentage, rounded down: 3 correct, with 8 remaining plus 2 practiced,
            // gives 3*100/10 = 30. With no questions at all the division by zero throws, the catch
            // absorbs it, and nothing is stored.
            int percentage = correctAttemptedQuestion*100/totalQuestions;

            Log.d(TAG, "onStop: PUTTING PERCENTAGE -- "+percentage);
            //PUT PERCENTAGE VALUE UNDER "MOBILE NUMBER" + "TOPIC ID" -- KEY FOR EACH USER AND TOPIC
            SharedPreferences.Editor sharedPercent = getActivity().getSharedPreferences("PercentageInfo",Context.MODE_PRIVATE).edit();
            // The key is the mobile number followed by the topic id, then "percentage". Example:
            // "N/A" and topic 5 give "N/A5percentage". Here a missing topic id defaults to 0, not
            // -1 as in the progress file name.
            String hashKey = getActivity().getSharedPreferences("User Information",Context.MODE_PRIVATE).getString("mobileNumber","N/A")+getActivity().getSharedPreferences("Test Information",Context.MODE_PRIVATE).getInt("topicId",0);
            sharedPercent.putInt(hashKey+"percentage",percentage).apply();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Releases the audio player if a tap created one and clears the field.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Looks up all views and both preference files, then resets the per-question UI: answer panel
     * hidden, inline media view hidden, and the label "Show Answer" with the button disabled until
     * an option is picked or setData restores one.
     */
    private void init(View view) {

        topicName = view.findViewById(R.id.ques_topicName);
        totalQuestion = view.findViewById(R.id.ques_numberTotal);
        currentQuestion = view.findViewById(R.id.ques_number);

        //TEXT QUESTION
        questionText = view.findViewById(R.id.ques_text);
        textCard = view.findViewById(R.id.ques_textcard);
        textRadioGroup = view.findViewById(R.id.ques_radiogroup);
        imageInText = view.findViewById(R.id.inTextImage);

        textOption1 =view.findViewById(R.id.ques_option1);
        textOption2 =view.findViewById(R.id.ques_option2);
        textOption3 =view.findViewById(R.id.ques_option3);
        textOption4 =view.findViewById(R.id.ques_option4);

        //IMAGE QUESTION
        questionHint = view.findViewById(R.id.ques_hint);
        imageCard = view.findViewById(R.id.ques_imagecard);
        imageRadioGroup = view.findViewById(R.id.ques_image_radiogroup);
        quesImage = view.findViewById(R.id.ques_image_ques);

        imageOption1 = view.findViewById(R.id.ques_image_option1);
        imageOption2 = view.findViewById(R.id.ques_image_option2);
        imageOption3 = view.findViewById(R.id.ques_image_option3);
        imageOption4 = view.findViewById(R.id.ques_image_option4);

        //Answer Layout
        answerLayout = view.findViewById(R.id.answerLayout);
        res_correctAnswer = view.findViewById(R.id.res_correctAnswer);
        res_yourAnswer = view.findViewById(R.id.res_yourAnswer);


        //Buttons
        nextBtn = view.findViewById(R.id.ques_nextbtn);
        backBtn = view.findViewById(R.id.ques_backbtn);
        exitBtn = view.findViewById(R.id.ques_exitbtn);

        shared_testInfo = getContext().getSharedPreferences("Test Information",Context.MODE_PRIVATE);
        // Header text built from the level and topic names in "Test Information", with "N/A" for a
        // missing name.
        topicName.setText("Level : "+shared_testInfo.getString("levelName","N/A")+"\nTopic : " + shared_testInfo.getString("topicName","N/A"));
        shared_basicInfo = getContext().getSharedPreferences("User Information",Context.MODE_PRIVATE);

        nextBtn.setText("Show Answer");
        Log.d(TAG, "init: ");
        nextBtn.setEnabled(false);
        // Question 0 has no previous question, so Back is disabled there.
        if(questionNumber == 0){
            backBtn.setEnabled(false);
        }
        answerLayout.setVisibility(View.GONE);
        textRadioGroup.clearCheck();
        imageInText.setVisibility(View.GONE);

    }

    /**
     * Fills the views for the question at questionNumber and, if an answer was saved for it,
     * restores that answer revealed and locked. An index at or past the end of the list leaves the
     * views as init set them.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setData() {

        if(questionNumber < practiceData.getAll_question_data().size()){
            Document document = null;
            try {
                // Each question's getQuestion() is a JSON string with a "question" entry and
                // "option1" to "option4" entries, each holding HTML.
                JSONObject jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
                document = Jsoup.parse(jsonObject.getString("question"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The saved-answer lookup below reads the same id directly from the question.
            questionId = practiceData.getAll_question_data().get(questionNumber).getId();
            //Setting Question Numbers
            currentQuestion.setText("Question "+(questionNumber+1));
            // Shown numbers are one-based: index 0 of 10 questions shows "Question 1" and
            // "Question: 1/10".
            totalQuestion.setText("Question: "+(questionNumber+1)+"/"+practiceData.getAll_question_data().size());

            //Check What Data we are working with -- TEXT MODE[is there is images in question etc or IMAGE MODE[QUESTION IS COMPLETELY IMAGE BASED]
            try{
                Document doc = null;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
                    doc = Jsoup.parse(jsonObject.getString("option1"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Text mode is chosen when the question HTML or option 1's HTML has visible text;
                // otherwise the question is treated as all images. If the question HTML failed to
                // parse, document is null and the outer catch skips the rest of the mode setup.
                if(document.hasText() || doc.hasText()){
                    questionMode = "TextMode";
                    //CHECK FOR IMAGE
                    try {
                        // Only the first <img> in the question is used. When there is none, get(0)
                        // throws and the catch leaves imageInText hidden.
                        Elements aTags = document.select("img");
                        String img = aTags.get(0).attr("src");
                        if(!img.equals(null)){
                            imageInText.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(aTags.get(0).attr("src")).into(imageInText);
                            imageType = "imageInText";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //CHECK FOR AUDIO
                    try {
                        // The first <a> link is taken as the audio source. This check runs after
                        // the image check, so a question with both ends with imageType "Audio" and
                        // the play icon on the same view.
                        Elements aTags = document.select("a");
                        String link =  aTags.get(0).attr("href");
                        if(!link.equals(null)){
                            imageInText.setVisibility(View.VISIBLE);
                            imageInText.setImageDrawable(getResources().getDrawable(R.drawable.play_icon));
                            imageType = "Audio";
                            audioLink = aTags.get(0).attr("href");
                            Log.d(TAG, "setData: AUDIO LINK -- "+audioLink);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // For audio questions, the link string is removed from the shown text, so a
                    // link whose text is its own URL does not appear in the question.
                    if(!imageType.equals("Audio")){
                        questionText.setText("Question: " + document.wholeText());
                    }else questionText.setText("Question: "+document.wholeText().replace(audioLink,""));


                    //Question is of text type, hence we proceed ahead witht the text type radio button setting
                    Document doc1 = null;

                    try {
                        // Each option's markup is reduced with text(), which also collapses runs
                        // of whitespace.
                        doc1 = Jsoup.parse(new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion()).getString("option1"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    textOption1.setText(doc1.text());
                    Document doc2 = null;
                    try {
                        jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
                        doc2 = Jsoup.parse(jsonObject.getString("option2"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    textOption2.setText(doc2.text());
                    Document doc3 = null;
                    try {
                        jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
                        doc3 = Jsoup.parse(jsonObject.getString("option3"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    textOption3.setText(doc3.text());
                    Document doc4 = null;
                    try {
                        jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
                        doc4 = Jsoup.parse(jsonObject.getString("option4"));
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    textOption4.setText(doc4.text());
                    try {
                        // The correct answer is the value under the first key the correctAns
                        // iterator returns, reduced to text. Example: {"option2":"<p>went</p>"}
                        // gives "went".
                        Document correct = Jsoup.parse(new JSONObject(practiceData.getAll_question_data().get(questionNumber).getCorrectAns())
                                .getString(new JSONObject(practiceData.getAll_question_data().get(questionNumber).getCorrectAns()).keys().next()));
                        correctAnswer = correct.text();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //QUESTION IS ENTILRELY IN IMAGE MODE
                }else {
                    // Image mode shows the image card in place of the text card and loads the
                    // question image and each option's first <img> src with Glide. A missing image
                    // makes get(0) throw, and the outer catch stops the setup at that point.
                    questionMode = "ImageMode";
                    Log.d(TAG, "getData: ONLY IMAGE SECTION");
                    //Son We are working on a image based bad boy, our job is to extract the image with "src" attribute of the JSOUP class,while push them into our imageviewers
                    Elements mainImg = null;
                    //Extract the main question image
                    mainImg = document.select("img");
                    //Here ends the question image selection

                    imageCard.setVisibility(View.VISIBLE);
                    textCard.setVisibility(View.GONE);
                    Glide.with(getActivity()).load(mainImg.get(0).attr("src")).into(quesImage);


                    //Start the 4 options image selections and setting
                    Elements option1 = null;
                    option1 = Jsoup.parse(new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion()).getString("option1")).select("img");
                    // Each option image is loaded as a bitmap and set as that radio button's
                    // background once it arrives. onLoadCleared leaves the last background in
                    // place.
                    Glide.with(getActivity()).asBitmap().load(option1.get(0).attr("src")).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Drawable drawable = new BitmapDrawable(getResources(),resource);
                            imageOption1.setBackground(drawable);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

                    Elements option2 = null;
                    option2 = Jsoup.parse(new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion()).getString("option2")).select("img");
                    Glide.with(getActivity()).asBitmap().load(option2.get(0).attr("src")).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Drawable drawable = new BitmapDrawable(getResources(),resource);
                            imageOption2.setBackground(drawable);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

                    Elements option3 = null;
                    option3 = Jsoup.parse(new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion()).getString("option3")).select("img");
                    Glide.with(getActivity()).asBitmap().load(option3.get(0).attr("src")).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Drawable drawable = new BitmapDrawable(getResources(),resource);
                            imageOption3.setBackground(drawable);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

                    Elements option4 = null;
                    option4 = Jsoup.parse(new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion()).getString("option4")).select("img");
                    Glide.with(getActivity()).asBitmap().load(option4.get(0).attr("src")).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Drawable drawable = new BitmapDrawable(getResources(),resource);
                            imageOption4.setBackground(drawable);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

                    //Getting the correct answer for later purposes
                    try {
                        // In image mode, the correct answer is the first key itself, not its
                        // value, reduced to text. Example: a key "Option3" gives "Option3",
                        // matching the "Option"+n form shown for the user's answer.
                        jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getCorrectAns());
                        Iterator<String> iter = jsonObject.keys();
                        Document document1 = Jsoup.parse(iter.next());
                        correctAnswer = document1.text();

                        Log.d(TAG, "setData: IMAGE CORRECT ANSWER-- "+ correctAnswer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                }
            }catch (Exception e){
                e.printStackTrace();
            }


            //get Typed Answer

            try {
                // Reads the answer the Next click saved under this question id in the plain
                // "TestProgress" file. "empty" means no answer was saved.
                String answer = getActivity().getSharedPreferences("TestProgress", Context.MODE_PRIVATE).getString(""+practiceData.getAll_question_data().get(questionNumber).getId(),"empty");
                Log.d(TAG, "getData: ANSWER -- "+ answer);
                if(!answer.equals("empty")){
                    // Picks the text options when the image card is hidden. setData makes that
                    // card visible only in image mode, so in text mode this relies on the card's
                    // state from the layout.
                    if(imageCard.getVisibility()==View.GONE){
                        Log.d(TAG, "setData: SETTING TEXT ANSWERS");
                        switch (answer){
                            case "1":
                                // onCreateView attaches the group listeners after setData, so this
                                // setChecked triggers none of them and yourAnswer is set by hand.
                                textOption1.setChecked(true);
                                yourAnswer = "1";
                                break;
                            case "2":
                                textOption2.setChecked(true);
                                yourAnswer = "2";
                                break;
                            case "3":
                                textOption3.setChecked(true);
                                yourAnswer = "3";
                                break;
                            case "4":
                                textOption4.setChecked(true);
                                yourAnswer = "4";
                                break;
                        }
                        nextBtn.setEnabled(true);
                    }else{
                        Log.d(TAG, "setData: SETTING IMAGE ANSWERS");
                        switch (answer){
                            case "1":
                                imageOption1.setChecked(true);
                                yourAnswer = "1";
                                break;
                            case "2":
                                imageOption2.setChecked(true);
                                yourAnswer = "2";
                                break;
                            case "3":
                                imageOption3.setChecked(true);
                                yourAnswer = "3";
                                break;
                            case "4":
                                imageOption4.setChecked(true);
                                yourAnswer = "4";
                                break;
                        }
                        nextBtn.setEnabled(true);
                    }
                    answerLayout.setVisibility(View.VISIBLE);
                    res_correctAnswer.setText("Correct Answer : "+correctAnswer);
                    // The restored text answer is reduced with Html.fromHtml, not the Jsoup
                    // wholeText used on the Show Answer click, so the comparison below works on
                    // this form of the option text.
                    if(questionMode.equals("TextMode")){
                        JSONObject jsonObject = new JSONObject(practiceData.getAll_question_data().get(questionNumber).getQuestion());
                        res_yourAnswer.setText("Your Answer : "+Html.fromHtml(jsonObject.getString("option"+answer)).toString().trim());
                    }else res_yourAnswer.setText("Your Answer : Option"+answer);

                    // Same trimmed exact match as on the Show Answer click, so a restored wrong
                    // answer shows in red again.
                    if (!res_yourAnswer.getText().toString().trim().equals("Your Answer : " + correctAnswer)){
                        isCorrect = "False";
                        Log.d(TAG, "onClick: YOUR ANSWER--"+res_yourAnswer.getText().toString().trim() + "Correct Answer--"+correctAnswer);
                        res_yourAnswer.setTextColor(Color.RED);
                        res_correctAnswer.setTextColor(Color.RED);
                    }

                    // A restored answer is shown locked and the label goes straight to "Next", so
                    // the Show Answer branch, and with it the server post, does not run again for
                    // it.
                    disableOptions();
                    nextBtn.setText("Next");
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        }


    }
}
