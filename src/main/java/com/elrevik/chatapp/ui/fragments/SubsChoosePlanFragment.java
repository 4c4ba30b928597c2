/*
 * Shows the two subscription plans in a list, stores the plan the user has selected on the hosting
 * SubscriptionActivity when Continue is tapped, and then asks that activity to show
 * SubsChoosePaymentFragment. onCreateView inflates the layout and calls init, which builds the
 * list, wires the button and fills a status line from LocalDB. That line shows the stored
 * subscription end date when the user is subscribed and a not-subscribed message otherwise.
 */
package com.elrevik.chatapp.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.SubsPlanAdapter;
import com.elrevik.chatapp.model.SubsPlan;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.SubscriptionActivity;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

public class SubsChoosePlanFragment extends Fragment{

    private View containerView;
    /**
     * The Continue listener scans these same objects for their selected flag, so it reads whatever
     * flags are set at the moment of the tap.
     */
    private ArrayList<SubsPlan> planArrayList = new ArrayList<>();
    private Context context;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.fragment_choose_sub_plan,container,false);
        // Holds the host activity, which the click handler later casts to SubscriptionActivity, so
        // this fragment only works inside that activity.
        context = getActivity();
        init();
        return containerView;
    }

    private void init(){
        TextView textViewHeader = (TextView) containerView.findViewById(R.id.textViewHeader);
        final TextView textViewSubs = (TextView) containerView.findViewById(R.id.textViewSubs);
        final Button btn_continue = (Button) containerView.findViewById(R.id.btn_continue);

        textViewSubs.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        textViewHeader.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        btn_continue.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        RecyclerView recyclerView = (RecyclerView) containerView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The list is a field that outlives the view, so without this clear each new onCreateView
        // would append the two plans a second time.
        planArrayList.clear();

        // The Monthly plan starts selected, so if the user changes nothing, Continue stores the
        // plan with id 1.
        planArrayList.add(new SubsPlan(1,0.60,"10$ per month","Monthly",true));
        planArrayList.add(new SubsPlan(2,1.00,"100$ per year","Yearly",false));

        SubsPlanAdapter subsPlanAdapter = new SubsPlanAdapter(planArrayList);
        recyclerView.setAdapter(subsPlanAdapter);

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first plan whose flag is set; if none is set, the activity's stored
                // plan is left as it was, but navigation to the payment step still happens.
                for(int i = 0; i < planArrayList.size(); i++){
                    SubsPlan plan = planArrayList.get(i);
                    if(plan.isSelected()){
                        ((SubscriptionActivity) context).setSelectedSubsPlan(plan);
                        break;
                    }
                }
                ((SubscriptionActivity) context).setFragment(new SubsChoosePaymentFragment(),true);
            }
        });

        // The end date comes from LocalDB, is converted with AppUtils.getDate, formatted, then
        // prefixed with the expiry string and a single space.
        if(LocalDB.getInstance().getUserIsSubscribed(context)){
            String endDate = AppUtils.convertTOStringDateTime(AppUtils.getDate(LocalDB.getInstance().getUserSubsEndDate(context)));
            endDate = context.getResources().getString(R.string.your_subs_will_expire_on) + " " + endDate;
            textViewSubs.setText(endDate);
        }
        else{
            textViewSubs.setText(context.getResources().getString(R.string.you_have_not_subscribed));
        }


    }
}
