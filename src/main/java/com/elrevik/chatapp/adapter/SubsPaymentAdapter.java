/*
 * Lists subscription plans in a RecyclerView, one row_subs_payment row per SubsPlan, showing
 * title, amount and a checkbox mirroring the plan's selected flag. The isConfirmation flag is
 * fixed at construction and switches between two modes. In confirmation mode the checkboxes and
 * the coming-soon badge are hidden. In choosing mode the checkbox shows and the first two rows
 * carry the badge. Selection is only displayed here; this adapter never changes it.
 */
package com.elrevik.chatapp.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.SubsPlan;
import com.elrevik.chatapp.ui.activities.MyApllication;

import java.util.List;

public class SubsPaymentAdapter extends RecyclerView.Adapter<SubsPaymentAdapter.SubsPaymentViewHolder> {

    private List<SubsPlan> subsPlanList;
    private int rowLayout;
    private boolean isConfirmation;

    public SubsPaymentAdapter(List<SubsPlan> subsPlanList, boolean isConfirmation) {
        this.subsPlanList = subsPlanList;
        rowLayout = R.layout.row_subs_payment;
        this.isConfirmation = isConfirmation;
    }

    @Override
    public SubsPaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new SubsPaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubsPaymentViewHolder holder, final int position) {
        SubsPlan subsPlan = subsPlanList.get(position);
        holder.checkBox.setChecked(subsPlan.isSelected());
        // The row root carries the bound position in its tag, rewritten on every bind so a
        // recycled row reports its current index.
        holder.rl_parent.setTag(position);
        holder.text_title.setText(subsPlan.getSubscriptionType());
        holder.text_desc.setText(subsPlan.getAmountToPay());

        // Both branches set the badge's visibility because holders are recycled. In choosing mode
        // only positions 0 and 1 show it, so position 2 hides it.
        if (!isConfirmation) {
            if (position == 0 || position == 1) {
                holder.img_coming_soon.setVisibility(View.VISIBLE);
            } else {
                holder.img_coming_soon.setVisibility(View.GONE);
            }
        }
        else {
            holder.img_coming_soon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return subsPlanList.size();
    }

    public class SubsPaymentViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView text_title, text_desc;
        RelativeLayout rl_parent;
        ImageView img_coming_soon;
        public SubsPaymentViewHolder(View v) {
            super(v);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
            text_title = (TextView) v.findViewById(R.id.text_title);
            text_desc = (TextView) v.findViewById(R.id.text_desc);
            rl_parent = (RelativeLayout) v.findViewById(R.id.rl_parent);
            img_coming_soon= (ImageView) v.findViewById(R.id.img_coming_soon);

            text_title.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_desc.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

            // The inner holder reads the adapter's isConfirmation, so checkbox visibility is
            // decided once, when the holder is created.
            if (isConfirmation) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);
            }
        }
    }
}
