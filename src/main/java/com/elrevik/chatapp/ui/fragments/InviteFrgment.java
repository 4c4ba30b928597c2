/*
 * Shows a list of contacts read from the local database in a ListView, with a progress panel or a
 * message while the list is empty. LoadData runs once when the view is created and again whenever
 * a "tabChanged" broadcast names page 2. Each run reads from the database on a background thread
 * into its own buffer, then copies the result into the shared list on the UI thread and installs a
 * new adapter. Tapping a row opens ChatActivity, but only for rows that pass the contact checks.
 * The broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.elrevik.chatapp.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.ContactListAdapter;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

public class InviteFrgment extends Fragment {
    private Context context;
    private View containerView;
    private ListView listView;
    private ArrayList<Users> list = new ArrayList<>();
    private DataBaseHelper dataBaseHelper;
    private LinearLayout ll_progressBar;
    private TextView textView_loading;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        containerView = inflater.inflate(R.layout.fragment_coins,container,false);
        context = getActivity();
        initObjects();

        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queueing behind them on the serial default executor.
        new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return containerView;
    }

    private void initObjects() {
        listView = (ListView) containerView.findViewById(R.id.listView);
        ll_progressBar = (LinearLayout) containerView.findViewById(R.id.ll_progressbar);
        textView_loading = (TextView) containerView.findViewById(R.id.textView_loading);
        progressBar = (ProgressBar) containerView.findViewById(R.id.progressBar);
        dataBaseHelper = DataBaseHelper.getInstance(context);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        textView_loading.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Users user  = (Users) adapterView.getItemAtPosition(i);
                // A tap opens a chat only if the contact status is "1", the username and id are
                // both non-empty, and the id is not the signed-in user's own id. Taps on any other
                // row do nothing.
                if ("1".equals(user.getContactStatus()) && user.getUsername() != null
                        && !user.getUsername().isEmpty() && user.getId() != null
                        && !user.getId().isEmpty()
                        && !user.getId().equals(LocalDB.getInstance().getUserId(context))) {
                    Intent intent = new Intent(context,ChatActivity.class);
                    // The channel id comes from AppUtils.creatChannelId applied to the signed-in
                    // user's id and the contact's id.
                    intent.putExtra("channelId",AppUtils.creatChannelId(LocalDB.getInstance().getUserId(context),user.getId()));
                    intent.putExtra("channelName",user.getName());
                    intent.putExtra("userId",user.getId());
                    intent.putExtra("userName",user.getUsername());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Registered once in onCreate and unregistered in onDestroy; any registration error is
            // swallowed.
            getActivity().registerReceiver(tabChangedRec,tabChangedFilter);
        }catch (Exception e){
        }
        super.onCreate(savedInstanceState);
    }


    class LoadData extends AsyncTask<Void,Void,Void>{
        /**
         * This buffer belongs to one task and is filled off the UI thread, so the list the adapter
         * reads is changed only in onPostExecute.
         */
        ArrayList<Users> mList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // When an earlier load already filled the list, the current rows stay visible during
            // the refresh instead of being replaced by the progress panel.
            if (list.size()==0) {
                listView.setVisibility(View.GONE);
                ll_progressBar.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mList.clear();
            // App contacts queried with "3" come first and phone contacts after them. Entries that
            // appear in both queries are not merged here.
            mList.addAll(dataBaseHelper.getAppContactList("3"));
            mList.addAll(dataBaseHelper.getPhoneContactList());
            Log.d("Invite ", ">> "+mList.size());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            list.clear();
            list.addAll(mList);

            if (list.size() > 0){

                // A new adapter is built on every load rather than the old one being notified.
                listView.setAdapter(new ContactListAdapter(context,list,true,true));
                ll_progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
            else {

                ll_progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // With no rows, the spinner and the "setting up" text show while DataHolder
                // reports the contact service as running. Otherwise the spinner is hidden and the
                // "no contacts" text is shown.
                if (DataHolder.getInstance().isContactServiceRunning()){
                    progressBar.setVisibility(View.VISIBLE);
                    textView_loading.setText(context.getResources().getString(R.string.setting_up_contacts));
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    textView_loading.setText(context.getResources().getString(R.string.no_contacts));

                }

            }
            super.onPostExecute(aVoid);
        }
    }

    IntentFilter tabChangedFilter = new IntentFilter("tabChanged");
    TabChangedRec tabChangedRec = new TabChangedRec();

    public class TabChangedRec extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The "page" extra is a string parsed as an int. For example, "2" reloads the list and
            // "0" is ignored. Integer.parseInt throws on a value that is not a number.
            if (Integer.parseInt(intent.getExtras().getString("page"))==2) {
                new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions here are swallowed, for example when the receiver is not registered.
            getActivity().unregisterReceiver(tabChangedRec);
        }catch (Exception e){
        }
        super.onDestroy();
    }
}
