/*
 * Wallet screen that shows the current balance and the transaction history for a category picked
 * from a dropdown. The picked category is held only as the text of text_selected. getWalletData
 * maps that text to an endpoint, clears the list, shows a progress dialog and calls CallApiGet.
 * The callback fills the balance and either the list or a no-data message. A public static refresh
 * flag makes onResume reload once. The options menu opens WalletTransferActivity, and back returns
 * to the dashboard's wall when this is the last activity.
 */
package com.elrevik.chatapp.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.WalletAdapter;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.WalletTransaction;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;

import java.util.ArrayList;

/**
 * User wallet class which has following functionality
 * <p/>
 * 1.User can transfer imb amount to other users
 * 2.User can see the imb amount in wallet
 * 3.User can se the transaction history
 */

public class WalletActivity extends AppCompatActivity {


    private ListView listView;
    private TextView text_wallet_amount, text_selected, txt_no_data;
    private ProgressDialog progressDialog;
    /**
     * Public and static, so code outside this activity can request a reload; onResume clears it
     * after reloading once.
     */
    public static boolean refresh = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays until one of the request callbacks dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        listView = (ListView) findViewById(R.id.listView);
        text_wallet_amount = (TextView) findViewById(R.id.text_wallet_amount);
        text_selected = (TextView) findViewById(R.id.text_selected);
        txt_no_data = (TextView) findViewById(R.id.txt_no_data);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.wallet));
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.back_arrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getWalletData();
        text_wallet_amount.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        text_selected.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        txt_no_data.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        findViewById(R.id.image_dropdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionPopupMenu(view);
            }
        });
        // Cleared after the initial load so the first onResume does not fetch the same data again.
        refresh=false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallet, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Opens the transfer screen; the list is not reloaded here, only through the refresh
            // flag on resume.
            case R.id.action_wallet_transfer:
                startActivity(new Intent(this, WalletTransferActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When nothing sits below this activity, the dashboard is started with the isWall extra
        // and CLEAR_TOP before super finishes this activity, so back lands on the dashboard
        // instead of leaving the app.
        if(AppUtils.isLastActivityInStack(this)){
        Intent i=new Intent(this,DashboardActivity.class);
            i.putExtra("isWall",true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);}
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // The flag is reset before fetching so one request produces one reload.
        if(refresh)
        {
            refresh=false;
            getWalletData();
        }
        super.onResume();
    }

    private void showOptionPopupMenu(View view) {

        // inflate menu
        PopupMenu popup = new PopupMenu(getSupportActionBar().getThemedContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_wallet_type, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The item title becomes the label text, which getWalletData then matches against
                // string resources to pick the endpoint.
                text_selected.setText(item.getTitle().toString());
                getWalletData();
                return true;
            }
        });
        popup.show();
    }

    private void getWalletData() {

        if (AppUtils.isInternetAvailable(this)) {

            progressDialog.show();

            // An empty adapter clears the previous category's rows while the request runs.
            listView.setAdapter(new WalletAdapter(this,new ArrayList<com.elrevik.chatapp.model.WalletTransactionHistory>()));
            String url = null;

            // Each label maps to one endpoint by exact text match with the localized resource
            // string, e.g. the "all" string selects GET_WALLET_HISTORY.
            if (text_selected.getText().toString().equals(getResources().getString(R.string.introducer))) {

                url = AppConstants.GET_WALLET_INTRO_HISTORY;

            } else if (text_selected.getText().toString().equals(getResources().getString(R.string.commission))) {

                url = AppConstants.GET_WALLET_SUBS_COM_HISTORY;

            } else if (text_selected.getText().toString().equals(getResources().getString(R.string.transfer_n_subs))) {

                url = AppConstants.GET_WALLET_SUBS_TRANSFER;

            } else if (text_selected.getText().toString().equals(getResources().getString(R.string.messaging))) {

                url = AppConstants.GET_WALLET_IMB_OMB_HISTORY;

            } else if (text_selected.getText().toString().equals(getResources().getString(R.string.all))) {

                url = AppConstants.GET_WALLET_HISTORY;
            }

            new CallApiGet(this, url, new CallApiGet.CallApiListener() {
                @Override
                public void onFinish(String data) {

                    WalletTransaction walletTransaction = JSONParser.parseWalletTransaction(data);

                    Log.d("getWalletData", walletTransaction.getCurrentBalance() + " >> " + walletTransaction.getWalletTransactionHistory().size());

                    // Balance and the localized credits word are joined with a space, e.g. a
                    // balance of 25 shows as "25 " followed by the credits string.
                    String text = walletTransaction.getCurrentBalance() + " " + getResources().getString(R.string.credits);
                    text_wallet_amount.setText(text);

                    listView.setAdapter(new WalletAdapter(WalletActivity.this, walletTransaction.getWalletTransactionHistory()));
                    // A non-empty history shows the list; an empty one hides it and shows the
                    // no-data text instead.
                    if (walletTransaction.getWalletTransactionHistory().size() > 0) {

                        listView.setVisibility(View.VISIBLE);
                        txt_no_data.setVisibility(View.GONE);
                    } else {

                        listView.setVisibility(View.GONE);
                        txt_no_data.setVisibility(View.VISIBLE);
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onException(int responseCode, Exception ex) {

                    // On error the balance text keeps its previous value, and only the list area
                    // switches to the no-data message.
                    progressDialog.dismiss();
                    listView.setVisibility(View.GONE);
                    txt_no_data.setVisibility(View.VISIBLE);
                }
            }).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Offline, no request is made and the current list and balance stay on screen behind
            // the alert.
            AppDialogs.getInstance().displayAlert(WalletActivity.this,
                    getResources().getString(R.string.no_internet_title),
                    getResources().getString(R.string.no_internet_message));
        }

    }
}
