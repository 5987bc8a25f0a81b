/*
 * Shows each level as a card with its upper-cased title and a drawable picked by list position,
 * and makes a tap open TopicActivity. Before starting it, the tap writes the level's id and title
 * to the "Test Information" preferences under levelId and levelName, which is how the chosen level
 * reaches the next screen. The progress bar handed in by the caller is hidden once the last row is
 * bound, so an empty list leaves it showing.
 */
package com.k12.englishgrammer.Adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.k12.englishgrammer.Listitems.LevelListitem;
import com.k12.englishgrammer.R;
import com.k12.englishgrammer.TopicActivity;

import java.util.List;

public class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.ViewHolder> {


    private List<LevelListitem> listitems;
    private ProgressBar progressBar;
    private Context mContext;
    /**
     * Reassigned on every bind. Click listeners read this field when tapped, so a tap writes
     * through the editor from the latest bind, which points at the same preferences file.
     */
    private SharedPreferences.Editor edit_testInfo;

    public LevelAdapter(List<LevelListitem> listitems, ProgressBar progressBar, Context mContext) {
        this.listitems = listitems;
        this.progressBar = progressBar;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_levels,parent,false);
        ViewHolder viewHolder=new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final LevelListitem listitem = listitems.get(position);
        edit_testInfo = mContext.getSharedPreferences("Test Information", Context.MODE_PRIVATE).edit();
        holder.title.setText(listitem.getTitle().toUpperCase());
        holder.levelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, TopicActivity.class);
                // Needed when mContext is not an Activity, since starting an activity from a plain
                // Context requires a new task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                edit_testInfo.putInt("levelId", listitem.getId());
                edit_testInfo.putString("levelName", listitem.getTitle());
                // apply updates the in-memory preferences at once, so TopicActivity sees the new
                // levelId and levelName before the disk write finishes.
                edit_testInfo.apply();
                mContext.startActivity(i);
            }
        });

        // Level images are named level1, level2, ... after the list position
        int imageRes = mContext.getResources().getIdentifier("level" + (position + 1), "drawable", mContext.getPackageName());
        holder.levelImage.setImageResource(imageRes);
        // True only when the last position is bound, e.g. position 4 of a five-item list.
        if(position==listitems.size()-1){
            progressBar.setVisibility(View.GONE);
        }
    }



    @Override
    public int getItemCount() {
        return listitems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView title, points;
        CardView levelCard;
        ImageView levelImage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title=itemView.findViewById(R.id.level_title);
            levelCard=itemView.findViewById(R.id.level_card);
            levelImage=itemView.findViewById(R.id.level_image);
        }
    }
}
