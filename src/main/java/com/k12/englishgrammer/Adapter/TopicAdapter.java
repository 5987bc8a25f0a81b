/*
 * Shows each topic as a card with its name, an animated progress bar and a percentage of questions
 * attempted, and locks or unlocks the card from the "Topic Progress" preferences, keyed by topic
 * name. A tap on an unlocked card stores topicId and topicName in "Test Information" and opens
 * VideoActivity with the topic's video path as the "video" extra. Binding also writes back to
 * "Topic Progress", so showing a topic at 50% or more raises its saved level, which the lock check
 * reads on later binds.
 */
package com.k12.englishgrammer.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.k12.englishgrammer.Listitems.TopicListitem;
import com.k12.englishgrammer.R;
import com.k12.englishgrammer.VideoActivity;

import java.util.List;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.ViewHolder>{


    private List<TopicListitem> listitems;
    private Context mContext;

    private SharedPreferences.Editor edit_testInfo, edit_topicProgress;




    public TopicAdapter(List<TopicListitem> listitems, Context mContext) {
        this.listitems = listitems;
        this.mContext = mContext;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_topic,parent,false);
        ViewHolder viewHolder=new ViewHolder(v);
        return viewHolder;
    }

    /**
     * Needs API 24 for the animated setProgress(int, boolean) call below.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final TopicListitem listitem=listitems.get(position);
        edit_testInfo = mContext.getSharedPreferences("Test Information", Context.MODE_PRIVATE).edit();
        edit_topicProgress = mContext.getSharedPreferences("Topic Progress", Context.MODE_PRIVATE).edit();

        holder.progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#4C9A2A")));
        holder.topicTitle.setText(listitem.getTopicName());
        holder.topicCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fetches a fresh editor at tap time rather than using the one left by the latest
                // bind.
                edit_testInfo = mContext.getSharedPreferences("Test Information", Context.MODE_PRIVATE).edit();
                edit_testInfo.putInt("topicId", listitem.getId());
               edit_testInfo.putString("topicName", listitem.getTopicName());
                edit_testInfo.apply();
                Intent i=new Intent(mContext,VideoActivity.class);
                Log.d("ddd", "onClick: VIDEO PATH---"+listitem.getVideo());
                // VideoActivity appends this path to its base address with the base's trailing
                // slash dropped, so a path such as "/v.mp4" joins cleanly.
                i.putExtra("video",listitem.getVideo());
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);
            }
        });

        // Max is the total and progress the attempted count, so the bar fills in the same ratio as
        // the percentage text.
        holder.progressBar.setMax(listitem.getTotalQuestions());
        holder.progressBar.setProgress(listitem.getQuestionsAttempted(),true);

        // Truncated integer percentage: 3 of 8 gives 37.5, shown as 37%. With a total of 0 the
        // double division gives NaN for 0 attempted, cast to 0, and Infinity for any attempted
        // count above 0, cast to Integer.MAX_VALUE, which passes the 50% check below.
        int topicPercentage=(int)(((double)listitem.getQuestionsAttempted()/(double)listitem.getTotalQuestions())*100);

        holder.topicPercentage.setText(topicPercentage+"%");

        // Highest level up to which this topic is unlocked
        int savedLevel = mContext.getSharedPreferences("Topic Progress", Context.MODE_PRIVATE).getInt(listitem.getTopicName(), 0);
        Log.d("levelTesting", "onBindViewHolder: LEVEL --"+savedLevel+" present --"+(listitem.getLevelId()-1));
        // A topic is open when the saved level reaches one below its levelId: with nothing saved
        // (0) levels 0 and 1 are open, and a saved 2 opens level 3 but not level 4.
        if(savedLevel>=(listitem.getLevelId()-1)) {
            holder.topicCard.setEnabled(true);
            holder.topicCard.setAlpha(1);
            holder.lockImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_lock_open_black_24dp));
        } else {
            // A disabled card does not perform clicks, so the listener set above does not fire for
            // a locked topic.
            holder.topicCard.setEnabled(false);
            holder.topicCard.setAlpha(0.6f);
            holder.lockImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_lock_black_24dp));
        }


        // At 50% or more, the topic's levelId is saved unless a higher level is saved already,
        // which unlocks the topic with the same name one level up. Below 50%, the saved value is
        // written back unchanged. The lock check above used the value from before this write, so
        // a new unlock shows on the next bind.
        if (topicPercentage >= 50) {
            Log.d("levelTesting", "onBindViewHolder: IF TRUE ");
            // E.g. saved 1 and this topic at level 2 with 60% writes 2, while a saved 3 stays 3.
            edit_topicProgress.putInt(listitem.getTopicName(), Math.max(savedLevel, listitem.getLevelId())).apply();
        } else {
            Log.d("levelTesting", "onBindViewHolder: IF FALSE ");
            edit_topicProgress.putInt(listitem.getTopicName(), savedLevel).apply();
        }





     }



    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Holds the row's views, looked up once when the row is created and reused across binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView topicTitle,topicPercentage;
       CardView topicCard;
       ProgressBar progressBar;
       ImageView lockImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            topicTitle=itemView.findViewById(R.id.topic_title);
            topicCard=itemView.findViewById(R.id.topic_card);
            topicPercentage=itemView.findViewById(R.id.topic_progressPercentage);
            progressBar=itemView.findViewById(R.id.topic_progressBar);
            lockImage = itemView.findViewById(R.id.lock_image);

        }
    }
}
