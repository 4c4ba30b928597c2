/*
 * Shows a read-only summary of the plan and payment method chosen earlier on SubscriptionActivity,
 * plus today's date, and on confirmation posts the subscription to the server. init reads both
 * selections from the activity, derives the amount, method name and subscription id into fields,
 * and fills the list. The Continue button opens a confirmation dialog whose OK runs doSubscribe.
 * doSubscribe sends those three fields as JSON; on success it parses the returned user data and
 * closes the activity after a thank-you dialog, and on failure it shows an error dialog.
 */
package com.elrevik.chatapp.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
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
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.SubsPlan;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.SubscriptionActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.CleverTapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionConfirmFragment extends Fragment{

    private View containerView;
    private Context context;
    /**
     * Set once in init and read by doSubscribe; for plan id 1 paid by PayPal the three fields hold
     * 10, "PayPal" and 1.
     */
    private double amountPaid;
    /**
     * Always one of "PayPal", "Credit Card" or "Wallet"; the error handler compares against
     * "Wallet" to pick its message.
     */
    private String paymentMethod;
    private int subscriptionId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.fragment_choose_sub_confirm,container,false);
        context = getActivity();
        init();
        return containerView;
    }

    private void init(){
        TextView textViewHeader = (TextView) containerView.findViewById(R.id.textViewHeader);
        Button btn_continue = (Button) containerView.findViewById(R.id.btn_continue);

        textViewHeader.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        btn_continue.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        RecyclerView recyclerView = (RecyclerView) containerView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Built fresh on each init with exactly three rows: duration and price, payment method,
        // and purchase date.
        ArrayList<SubsPlan> planArrayList = new ArrayList<>();

        SubsPlan subsPlan = ((SubscriptionActivity)context).getSelectedSubsPlan();
        SubsPlan subsPayment = ((SubscriptionActivity)context).getSelectedSubsPayment();

        // Any plan id other than 1 is treated as the yearly plan, which gives an amount of 100 and
        // subscription id 2.
        if(subsPlan.getId() == 1){
            planArrayList.add(new SubsPlan(1,0.0,"1 Month","10$",false));
            amountPaid = 10;
            subscriptionId = 1;
        }
        else{
            planArrayList.add(new SubsPlan(1,0.0,"1 Year","100$",false));
            amountPaid = 100;
            subscriptionId = 2;
        }

        // Payment id 1 maps to PayPal, 2 to credit card, and every other id falls through to the
        // wallet option.
        if(subsPayment.getId() == 1){
            planArrayList.add(new SubsPlan(2,0.0,context.getResources().getString(R.string.you_will_pay_via_paypal),context.getResources().getString(R.string.paypal) ,false));
            paymentMethod = "PayPal";
        }
        else if(subsPayment.getId() == 2){
            planArrayList.add(new SubsPlan(2,0.0,context.getResources().getString(R.string.you_will_pay_via_credit_card),context.getResources().getString(R.string.credit_card) ,false));
            paymentMethod = "Credit Card";
        }
        else{
            planArrayList.add(new SubsPlan(2,0.0,context.getResources().getString(R.string.you_will_pay_via_allchat_credits),context.getResources().getString(R.string.allchat_credits) ,false));
            paymentMethod = "Wallet";
        }

        // Uses the default locale, so the month appears as a short localized name between the day
        // and the four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
        planArrayList.add(new SubsPlan(3,0.0,"Purchase date","" + currentDateandTime ,false));

        SubsPaymentAdapter subsPaymentAdapter = new SubsPaymentAdapter(planArrayList,true);
        recyclerView.setAdapter(subsPaymentAdapter);

        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user confirms; declining leaves the screen unchanged.
                AppDialogs.getInstance().displayAlertWithListener(context, getResources().getString(R.string.payment_confirmation_title), getResources().getString(R.string.payment_confirmation_msg), new AppDialogs.AlartDialogLister() {
                    @Override
                    public void onClick(boolean okButtonClicked) {
                        if (okButtonClicked) {
                            doSubscribe();
                        }
                    }
                });
            }
        });


    }

    private void doSubscribe(){
        // Made non-cancelable so it stays up until a callback dismisses it; it is shown only after
        // the connectivity check passes.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));

        if(AppUtils.isInternetAvailable(context)){

            // For the monthly PayPal case the body holds amountPaid 10, paymentMethod "PayPal" and
            // a nested subscription object with id 1.
            JSONObject jObj =  new JSONObject();
            try {
                jObj.put("amountPaid",amountPaid);
                jObj.put("paymentMethod",paymentMethod);
                JSONObject subObj =  new JSONObject();
                subObj.put("id",subscriptionId);
                jObj.put("subscription",subObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any exception from showing or dismissing the dialog is swallowed so it cannot stop
            // the request or its callbacks.
            try{
                progressDialog.show();
            }catch (Exception e){}

            String url = AppConstants.BASE_URL + "user/subscribe";
            // Runs on the shared thread pool executor, so it does not queue behind other
            // AsyncTasks on the default serial executor.
            new CallApiPost(context, url, jObj.toString(), new CallApiPost.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    // The analytics event is pushed on every successful response, before the
                    // result is parsed.
                    CleverTapUtils.pushEvent(context,"User Subscribe");
                    try{
                        progressDialog.dismiss();
                    }catch (Exception e){}
                    // Parsing happens before the thank-you dialog, so it runs even if the user
                    // never taps OK.
                    JSONParser.ParseUserData(context,result);
                    AppDialogs.getInstance().displayAlertWithListener1Button(context,
                            context.getResources().getString(R.string.subscribed),
                            context.getResources().getString(R.string.thank_you_for_your_subscription),
                            new AppDialogs.AlartDialogLister() {
                                @Override
                                public void onClick(boolean okButtonClicked) {
                                    try{
                                        // Finishing the activity ends the whole subscription flow;
                                        // the catch absorbs any failure, including getActivity()
                                        // returning null after detach.
                                        getActivity().finish();
                                    }catch (Exception e){}
                                }
                            });
                }

                @Override
                public void onException(int responseCode, Exception e) {
                    try{
                        progressDialog.dismiss();
                    }catch (Exception ex){}

                    // A 400 is read as an insufficient wallet balance only when paying by wallet;
                    // any other code, or a 400 with PayPal or credit card, gets the generic
                    // no-response message.
                    if(responseCode == 400 && paymentMethod.equals("Wallet")){
                        AppDialogs.getInstance().displayAlert(context,context.getResources().getString(R.string.error),context.getResources().getString(R.string.insuficiant_balance_in_wallet));
                    }
                    else {
                        AppDialogs.getInstance().displayAlert(context,
                                context.getResources().getString(R.string.no_response_title),
                                context.getResources().getString(R.string.no_response_message));
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else{
            // Without connectivity no request is sent and only this alert is shown.
            AppDialogs.getInstance().displayAlert(context,getResources().getString(R.string.no_internet_title),
                    getResources().getString(R.string.no_internet_message));
        }
    }

}
