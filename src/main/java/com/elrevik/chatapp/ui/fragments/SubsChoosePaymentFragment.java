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
import com.elrevik.chatapp.adapter.SubsPaymentAdapter;
import com.elrevik.chatapp.model.SubsPlan;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.SubscriptionActivity;

import java.util.ArrayList;

/**
 * Payment method step of the subscription flow. The continue button casts the host to
 * SubscriptionActivity, so only that activity may host this fragment.
 */
public class SubsChoosePaymentFragment extends Fragment {

    private View containerView;
    private Context context;

    /**
     * Android re-creates fragments through a public no-argument constructor.
     */
    public SubsChoosePaymentFragment(){}

    ArrayList<SubsPlan> planArrayList = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        containerView = inflater.inflate(R.layout.fragment_choose_sub_payment, container, false);

        context = getActivity();

        init();

        return containerView;

    }

    private void init(){
        TextView textViewHeader = (TextView) containerView.findViewById(R.id.textViewHeader);
        Button btn_continue = (Button) containerView.findViewById(R.id.btn_continue);

        textViewHeader.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        btn_continue.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        RecyclerView recyclerView = (RecyclerView) containerView.
                findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The list is a field that survives view re-creation, so it is cleared first to avoid
        // adding the three options again.
        planArrayList.clear();

        planArrayList.add(new SubsPlan(1, 0, context.getResources()
                .getString(R.string.pay_via_paypal), context.getResources().getString(R.string.paypal), false));

        planArrayList.add(new SubsPlan(2, 0, context.getResources()
                .getString(R.string.pay_via_credit_card), context.getResources().getString(R.string.credit_card), false));

        // Of the three options, only this one passes true as its last argument.
        planArrayList.add(new SubsPlan(3, 0, context.getResources()
                        .getString(R.string.pay_via_allchat_credits),
                context.getResources().getString(R.string.allchat_credits), true));

        SubsPaymentAdapter adapter = new SubsPaymentAdapter(planArrayList, false);

        recyclerView.setAdapter(adapter);

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first option reporting selected is handed to the activity. If none is
                // selected, no payment is set, but the confirm screen still opens.
                for(int i=0;i<planArrayList.size();i++){
                    SubsPlan plan = planArrayList.get(i);
                    if(plan.isSelected()){
                        ((SubscriptionActivity) context).setSelectedSubsPayment(plan);
                        break;
                    }
                }
                ((SubscriptionActivity) context).setFragment(new SubscriptionConfirmFragment(), true);
            }
        });

    }


}
