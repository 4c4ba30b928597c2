/*
 * Lists subscription plans as row_subs_plan rows in a RecyclerView and lets the user pick one by
 * its checkbox. Each bind writes the plan's selected flag to the checkbox and its position to the
 * checkbox tag. A click reads that tag, marks only the matching plan selected in the shared list
 * and clears the rest. It then schedules a full refresh so every checkbox redraws from the updated
 * flags. The list passed in is changed in place, so its owner sees the new selection.
 */
package com.elrevik.chatapp.adapter;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.SubsPlan;
import com.elrevik.chatapp.ui.activities.MyApllication;

import java.util.List;

public class SubsPlanAdapter extends RecyclerView.Adapter<SubsPlanAdapter.SubsPlanViewHolder> {

    private List<SubsPlan> subsPlanList;
    private int rowLayout;

    public SubsPlanAdapter(List<SubsPlan> subsPlanList) {
        this.subsPlanList = subsPlanList;
        rowLayout = R.layout.row_subs_plan;
    }

    @Override
    public SubsPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new SubsPlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubsPlanViewHolder holder, final int position) {
        SubsPlan subsPlan = subsPlanList.get(position);
        holder.checkBox.setChecked(subsPlan.isSelected());
        // The tag is rewritten on every bind so a recycled holder's click refers to its current
        // position.
        holder.checkBox.setTag(position);
        // Every row shows the text 1.
        holder.text_one.setText(String.valueOf(1));
        holder.text_title.setText(subsPlan.getSubscriptionType());
        holder.text_desc.setText(subsPlan.getAmountToPay());

        // Each bind sets a new listener, replacing the one from the holder's previous row.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int index = (int) view.getTag();

                // Makes the selection exclusive: in a four-plan list, a click on row 2 sets plans
                // 0, 1 and 3 to false and plan 2 to true.
                for (int i = 0; i < subsPlanList.size(); i++) {
                    SubsPlan plan = subsPlanList.get(i);
                    if (i == index) {
                        plan.setSelected(true);
                    } else {
                        plan.setSelected(false);
                    }
                    subsPlanList.set(i, plan);
                }

                // The refresh is posted through a Handler on the clicking thread's looper, so it
                // runs after this click returns rather than inside it.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                };
                handler.post(r);
            }
        });

    }

    @Override
    public int getItemCount() {
        return subsPlanList.size();
    }

    public class SubsPlanViewHolder extends RecyclerView.ViewHolder {
        TextView text_one, text_title, text_desc;
        CheckBox checkBox;

        public SubsPlanViewHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            text_one = (TextView) v.findViewById(R.id.text_one);
            text_title = (TextView) v.findViewById(R.id.text_title);
            text_desc = (TextView) v.findViewById(R.id.text_desc);

            text_one.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_title.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_desc.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        }
    }
}
