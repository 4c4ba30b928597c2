/*
 * Shows the locally stored contact list and lets the user open a chat, view a profile, cancel a
 * pending request or remove a friend. LoadData reads several contact-status groups from
 * DataBaseHelper on a background thread into its own list, then swaps them into the shared list on
 * the main thread. It then shows the list, a spinner or an empty message. Cancelling or removing
 * calls the server, writes the new status to the database, then broadcasts "tabChanged" with page
 * 2. TabChangedRec, registered in onCreate and unregistered in onDestroy, turns that broadcast
 * into a fresh LoadData run. Tapping an accepted contact opens ChatActivity, first asking for
 * confirmation when DataHolder holds messages to forward.
 */
package com.elrevik.chatapp.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.ContactListAdapter;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.task.CallApiDelete;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.ui.activities.ChatActivity;
import com.elrevik.chatapp.ui.activities.DashboardActivity;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.UserProfileActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

import org.json.JSONObject;

public class ContactsFragment extends Fragment {

    private View containerView;
    private Context context;
    private ListView listView;
    private ProgressBar progressBar;
    private DataBaseHelper dataBaseHelper;
    /**
     * Backs the adapter. It is changed only in LoadData.onPostExecute on the main thread, never
     * from the background step.
     */
    private ArrayList<Users> list = new ArrayList<Users>();
    private LinearLayout ll_progressBar;
    private TextView textView_loading;

    /**
     * Registered against the hosting activity, so any "tabChanged" broadcast whose page is "2"
     * reloads this list, including those this fragment sends itself.
     */
    TabChangedRec tabChangedRec = new TabChangedRec();
    IntentFilter tabChangedFilter = new IntentFilter("tabChanged");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is set before initObjects because DataBaseHelper.getInstance and every later
        // dialog and intent use it.
        containerView = inflater.inflate(R.layout.fragment_coins, container, false);
        context = getActivity();
        initObjects();
        // Each time the view is created, the list is reloaded from the database.
        new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return containerView;
    }

    private void initObjects() {

        listView = (ListView) containerView.findViewById(R.id.listView);
        ll_progressBar = (LinearLayout) containerView.findViewById(R.id.ll_progressbar);
        textView_loading = (TextView) containerView.findViewById(R.id.textView_loading);
        progressBar = (ProgressBar) containerView.findViewById(R.id.progressBar);
        dataBaseHelper = DataBaseHelper.getInstance(context);

        // Tints the indeterminate spinner with the accent colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        textView_loading.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        // Returning true consumes the long press, so the normal item click does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Users user = (Users)adapterView.getItemAtPosition(i);
                if (user != null ) {
                    userActionDialog(user);
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Users user = (Users)adapterView.getItemAtPosition(i);
                // Only a contact with status "1", a non-empty username and id, and an id different
                // from the signed-in user opens a chat. Taps on any other row do nothing.
                if ("1".equals(user.getContactStatus())
                        && user.getUsername() != null && !user.getUsername().isEmpty()
                        && user.getId() != null && !user.getId().isEmpty()
                        && !user.getId().equals(LocalDB.getInstance().getUserId(context))) {

                    // A non-empty message set in DataHolder means messages are waiting to be
                    // forwarded, so the chat opens only after the user confirms the target.
                    if(DataHolder.getInstance().getMessageSet().size() > 0){
                        //User want to forward there messages
                        String text = context.getResources().getString(R.string.forward_to) +" "+user.getName();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(text);
                        builder.setCancelable(true);

                        builder.setPositiveButton(
                                context.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(context, ChatActivity.class);
                                        // The channel id is built from the signed-in user's id and
                                        // the contact's id through AppUtils.creatChannelId.
                                        intent.putExtra("channelId", AppUtils.creatChannelId(LocalDB.getInstance().getUserId(context), user.getId()));
                                        intent.putExtra("channelName", user.getName());
                                        intent.putExtra("userId", user.getId());
                                        intent.putExtra("userName", user.getUsername());
                                        ((DashboardActivity) context).showNavDrawer();
                                        context.startActivity(intent);
                                        dialog.cancel();
                                    }
                                });

                        builder.setNegativeButton(
                                context.getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                        builder.show();
                    } else {
                        // Same extras as the forward path, but without the dialog or the
                        // showNavDrawer call.
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("channelId", AppUtils.creatChannelId(LocalDB.getInstance().getUserId(context), user.getId()));
                        intent.putExtra("channelName", user.getName());
                        intent.putExtra("userId", user.getId());
                        intent.putExtra("userName", user.getUsername());
                        context.startActivity(intent);
                    }

                }
            }
        });
    }

    /**
     * Builds a one-item menu (view) by default. Status "4" adds cancel request and status "1" adds
     * remove. Index 0 always opens the profile; index 1 re-checks the status to choose between
     * cancelFriendRequest and removeFriend.
     */
    private void userActionDialog(final Users user){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String actionListArgs[] = {getResources().getString(R.string.view)+" "+user.getName()};
        if("4".equals(user.getContactStatus())){
            actionListArgs = new String[]{
                    getResources().getString(R.string.view)+" "+user.getName(),
                    getResources().getString(R.string.cancel_request)};
        } else if("1".equals(user.getContactStatus())) {
            actionListArgs = new String[]{
                    getResources().getString(R.string.view)+" "+user.getName(),
                    getResources().getString(R.string.remove)+" "+user.getName()};
        }

        builder.setItems(actionListArgs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    Intent  intent = new Intent(context,UserProfileActivity.class);
                    intent.putExtra("user",user);
                    startActivity(intent);
                } else if(which == 1){
                    if("4".equals(user.getContactStatus())){
                        cancelFriendRequest(context,user);
                    } else if("1".equals(user.getContactStatus())){
                        removeFriend(context,user);
                    }
                }
            }
        });
        builder.show();
    }

    private void cancelFriendRequest(final Context context, final Users user){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait));
        progressDialog.show();

        JSONObject jObj = new JSONObject();
        try{
            jObj.put("id",user.getId());
        } catch (Exception e) {}

        // Posts {"id": contact id} to contacts/cancel. The blocking dialog stays up until one of
        // the callbacks dismisses it.
        new CallApiPost(context, AppConstants.BASE_URL + "contacts/cancel", jObj.toString(), new CallApiPost.CallApiListener() {
            @Override
            public void onFinish(String result) {
                // On success the contact is stored locally with status "3" before the broadcasts,
                // so the reload they trigger reads the new status.
                user.setContactStatus("3");
                dataBaseHelper.insertContact(context, user);
                // The page extra is sent as the string "2" because TabChangedRec parses it as an
                // integer. "newmessagerec" is a separate broadcast for other listeners.
                Intent intent = new Intent("tabChanged");
                intent.putExtra("page", String.valueOf(2));
                context.sendBroadcast(intent);
                Intent intent1 = new Intent("newmessagerec");
                context.sendBroadcast(intent1);
                progressDialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.request_cancel) , Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onException(int responseCode, Exception e) {
                progressDialog.dismiss();
                AppDialogs.getInstance().displayAlert(context, context.getResources()
                                .getString(R.string.no_response_title),
                        context.getResources().getString(R.string.no_response_message));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void removeFriend(final Context context, final Users user){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait));
        progressDialog.show();

        // Removal is an HTTP DELETE on contacts/ followed by the contact id.
        String url = AppConstants.BASE_URL + "contacts/" + user.getId();

        new CallApiDelete(context, url, new CallApiDelete.CallApiListener() {
            @Override
            public void onFinish(String result) {
                // On success the contact is stored with status "0", then the same reload
                // broadcasts as in cancelFriendRequest follow.
                user.setContactStatus("0");
                dataBaseHelper.insertContact(context, user);
                Intent intent = new Intent("tabChanged");
                intent.putExtra("page", String.valueOf(2));
                context.sendBroadcast(intent);
                Intent intent1 = new Intent("newmessagerec");
                context.sendBroadcast(intent1);
                progressDialog.dismiss();
                Toast.makeText(context,context.getResources().getString(R.string.friend_removed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onException(int responseCode, Exception e) {
                progressDialog.dismiss();
                AppDialogs.getInstance().displayAlert(context, context.getResources()
                                .getString(R.string.no_response_title),
                        context.getResources().getString(R.string.no_response_message));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before super.onCreate. Any exception is swallowed, in which
        // case this fragment simply does not reload on tab changes.
        try{
            getActivity().registerReceiver(tabChangedRec,tabChangedFilter);
        }catch (Exception e){}
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Exceptions are ignored so that unregistering a receiver that never registered does not
        // crash onDestroy.
        try{getActivity().unregisterReceiver(tabChangedRec);}catch (Exception e){}
        super.onDestroy();
    }

    class LoadData extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only in doInBackground and copied into list afterwards, so the adapter's data is
         * never changed off the main thread.
         */
        ArrayList<Users> mList = new ArrayList<Users>();

        @Override
        protected void onPreExecute() {
            // The spinner replaces the list only when nothing is shown yet. Later reloads keep the
            // old rows visible until the new ones arrive.
            if(list.size() == 0) {
                listView.setVisibility(View.GONE);
                ll_progressBar.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mList.clear();
            // The order of these five queries sets the display order: status "5", then a null
            // status, then "4", "7" and "2".
            mList.addAll(dataBaseHelper.getAppContactList("5"));
            mList.addAll(dataBaseHelper.getAppContactList(null));
            mList.addAll(dataBaseHelper.getAppContactList("4"));
            mList.addAll(dataBaseHelper.getAppContactList("7"));
            mList.addAll(dataBaseHelper.getAppContactList("2"));
            Log.d("Contacts ", ">> "+mList.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            list.clear();
            list.addAll(mList);
            if(list.size() > 0) {
                // A new adapter is set on every load with the refreshed list.
                listView.setAdapter(new ContactListAdapter(context, list, true, true));
                ll_progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            } else {
                ll_progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                // With no rows, the spinner and "setting up contacts" text appear while the
                // contact service is running. Otherwise the spinner is hidden and the no-contacts
                // text is shown.
                if(DataHolder.getInstance().isContactServiceRunning()) {
                    progressBar.setVisibility(View.VISIBLE);
                    textView_loading.setText(context.getResources().getString(R.string.setting_up_contacts));
                } else {
                    progressBar.setVisibility(View.GONE);
                    textView_loading.setText(context.getResources().getString(R.string.no_contacts));
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    public class TabChangedRec extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the "page" extra as a numeric string. Only page 2 triggers a reload; other
            // pages are ignored.
            int frag = Integer.parseInt(intent.getExtras().getString("page"));
            if(frag == 2) {
                new LoadData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
