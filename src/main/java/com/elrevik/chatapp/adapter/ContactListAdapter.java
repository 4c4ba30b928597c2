/*
 * Shows a list of users as contact rows and lets each row's buttons drive friend-request actions.
 * getView reuses rows through a ViewHolder whose build method chooses the name, the image, and
 * which of the invite, accept, reject or pending views appear, based on the user's username and
 * contact status string. Clicks read the row position stored as a view tag and call sendRequest,
 * acceptRejectRequest, removeFriend or invite, which send requests to the server on AsyncTask's
 * thread-pool executor. Each success callback changes the user's status, stores it through
 * DataBaseHelper, updates the adapter's own list and refreshes the rows, and often broadcasts a
 * "tabChanged" intent with page "2".
 */
package com.elrevik.chatapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.task.CallApiDelete;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactListAdapter extends ArrayAdapter<Users> {

    private LayoutInflater inflater;
    /**
     * Shallow copy of the items passed in. getCount, getItem and every action callback read and
     * change only this copy, so the rows shown follow it.
     */
    private ArrayList<Users> list;

    private DataBaseHelper dbHelper;

    /**
     * When true, removeFriend drops the row instead of updating it, and sendRequest skips its
     * first "tabChanged" broadcast.
     */
    boolean isContactList;
    /**
     * When true, a successful sendRequest removes the row and broadcasts "tabChanged".
     */
    boolean isInviteList;

    public ContactListAdapter(Context context, ArrayList<Users> items, boolean isContactList, boolean isInviteList) {
        super(context, R.layout.row_contacts, items);

        // ArrayList.clone returns Object, so the cast is unchecked. The user objects themselves
        // are shared with the caller's list.
        this.list = (ArrayList<Users>) items.clone();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dbHelper = DataBaseHelper.getInstance(getContext());

        this.isContactList = isContactList;
        this.isInviteList = isInviteList;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Users getItem(int position) {
        return list.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view to reuse. Its ViewHolder is kept
        // in the view tag so that later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_contacts, null);

            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // build runs on every call because a recycled row still holds the previous user's text,
        // visibility and position tags.
        holder.build(getItem(position), position);
        return convertView;
    }

    /**
     * Looks up a row's views and attaches its click listeners once per inflated row. The listeners
     * find their user through the position tag rather than capturing it, so a reused row acts on
     * whichever user it currently shows.
     */
    private class ViewHolder {

        private ImageView image;
        private TextView text_name;
        private TextView textView_phone;
        private TextView text_invite;
        private TextView text_pending;
        private ImageView image_accept;
        private ImageView image_reject;
        private View acc_rej_div;

        private ViewHolder(View view) {

            image = (ImageView) view.findViewById(R.id.img_icon);

            text_name = (TextView) view.findViewById(R.id.textView_name);
            textView_phone = (TextView) view.findViewById(R.id.textView_phone);
            text_invite = (TextView) view.findViewById(R.id.text_invite);
            text_pending = (TextView) view.findViewById(R.id.text_pending);
            image_accept = (ImageView) view.findViewById(R.id.image_accept);
            image_reject = (ImageView) view.findViewById(R.id.image_reject);
            acc_rej_div = view.findViewById(R.id.acc_rej_div);

            text_name.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            textView_phone.setTypeface(MyApllication.ROBOTO_LIGHT_FONT);
            text_invite.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

            // Accept button: status "3" or "9" sends a new friend request, status "5" accepts the
            // incoming one, and any other status does nothing.
            image_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag is an Integer set by build for the row's current position. The cast
                    // unboxes it.
                    int pos = (int) v.getTag();
                    Users item = list.get(pos);

                    if (item != null) {

                        // equals is called on the literal, so a null status matches nothing and
                        // the click is ignored.
                        if ("3".equals(item.getContactStatus()) || "9".equals(item.getContactStatus())) {

                            sendRequest(getContext(), pos);

                        } else if ("5".equals(item.getContactStatus())) {
                            acceptRejectRequest(getContext(), pos, true);
                        }
                    }
                }
            });

            // Reject button: status "1" removes the friend, status "5" rejects the incoming
            // request, and any other status is ignored.
            image_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = (int) v.getTag();
                    Users item = list.get(pos);

                    if (item != null) {

                        if ("1".equals(item.getContactStatus())) {
                            removeFriend(getContext(), pos);

                        } else if ("5".equals(item.getContactStatus())) {
                            acceptRejectRequest(getContext(), pos, false);
                        }
                    }
                }
            });

            // Invite text, visible only on rows without a username. Each tap sends an SMS to the
            // phone number. Only the first tap, while the status is not yet "8", marks the user
            // "8", stores it, refreshes the row and calls invite.
            text_invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = (int) v.getTag();
                    Users item = list.get(pos);

                    // Rows with a null or empty phone number ignore the tap entirely.
                    if (item != null && item.getUserPhone() != null && !item.getUserPhone().isEmpty()) {

                        AppUtils.sendSMS(getContext(), item.getUserPhone());

                        if (!"8".equals(item.getContactStatus())) {

                            item.setContactStatus("8");
                            list.set(pos, item);
                            dbHelper.insertContact(getContext(), item);
                            notifyDataSetChanged();

                            invite(getContext(), pos);
                        }
                    }
                }
            });
        }

        /**
         * A row with no username is treated as a phone contact: the name falls back to the phone
         * number, the default image is used, and only the invite text shows. A row with a username
         * falls back to that username for the name and subtitle, and the status decides which
         * action views appear.
         */
        public void build(Users item, int position) {

            // The tags are refreshed on every bind so that the listeners resolve the row's present
            // position, not the one it was first built for.
            image_accept.setTag(position);
            image_reject.setTag(position);
            text_invite.setTag(position);

            if (item.getUsername() == null || item.getUsername().isEmpty()) {

                if (item.getName() != null && !item.getName().isEmpty()) {
                    text_name.setText(item.getName());
                } else {
                    text_name.setText(item.getUserPhone());
                }
                textView_phone.setText(item.getUserPhone());
                image.setImageResource(R.mipmap.user_default);

                acc_rej_div.setVisibility(View.GONE);
                text_invite.setVisibility(View.VISIBLE);
                image_accept.setVisibility(View.GONE);
                image_reject.setVisibility(View.GONE);
                text_pending.setVisibility(View.GONE);

            } else {

                if (item.getName() != null && !item.getName().isEmpty()) {
                    text_name.setText(item.getName());
                } else {
                    text_name.setText(item.getUsername());
                }
                if (item.getProfileImageUrl() != null && !item.getProfileImageUrl().isEmpty()) {
                    AppUtils.loadUserImage(getContext(), image, item.getProfileImageUrl());
                } else {
                    image.setImageResource(R.mipmap.user_default);
                }
                textView_phone.setText(item.getUsername());

                // Every action view is hidden first, and then one group is shown again by status.
                // A recycled row therefore never keeps another user's buttons, and a status other
                // than "3", "9", "5", "4" or "2" shows no action at all.
                acc_rej_div.setVisibility(View.GONE);
                text_invite.setVisibility(View.GONE);
                image_accept.setVisibility(View.GONE);
                image_reject.setVisibility(View.GONE);
                text_pending.setVisibility(View.GONE);

                String contactStatus = item.getContactStatus();
                Log.d("contactStatus", String.valueOf(contactStatus));
                if ("3".equals(contactStatus) || "9".equals(contactStatus)) { // Send request

                    image_accept.setVisibility(View.VISIBLE);
                    image_accept.setImageResource(R.mipmap.f_req_add_friend_icon);

                } else if ("5".equals(contactStatus)) { // Accept / Reject request

                    image_reject.setVisibility(View.VISIBLE);
                    image_accept.setVisibility(View.VISIBLE);
                    acc_rej_div.setVisibility(View.VISIBLE);

                    image_reject.setImageResource(R.mipmap.f_req_reject_icon);
                    image_accept.setImageResource(R.mipmap.f_req_accept_icon);

                } else if ("4".equals(contactStatus)) { // Pending approval

                    text_pending.setVisibility(View.VISIBLE);
                    text_pending.setText(getContext().getResources().getString(R.string.pending));
                    // The icon is placed in the top slot of the compound drawables, so it sits
                    // above the text.
                    text_pending.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.f_req_pending_icon, 0, 0);

                } else if ("2".equals(contactStatus)) { // Rejected

                    text_pending.setVisibility(View.VISIBLE);
                    text_pending.setText(getContext().getResources().getString(R.string.rejected));
                    text_pending.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.f_req_block_icon, 0, 0);
                }
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled and posts {"id": "<user id>"} to BASE_URL +
     * "contacts". On success it sets the status to "4", which build shows as pending, and stores
     * the user. For example, with isContactList false and isInviteList true, the row is removed
     * and two "tabChanged" broadcasts are sent.
     */
    private void sendRequest(final Context context, final int pos) {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait));
        progressDialog.show();

        JSONObject jObj = new JSONObject();
        try {
            // The id is sent as a string whatever its type in the Users model.
            jObj.put("id", String.valueOf(list.get(pos).getId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final CallApiPost callApiPost = new CallApiPost(context, AppConstants.BASE_URL + "contacts", jObj.toString(), new CallApiPost.CallApiListener() {
            @Override
            public void onFinish(String result) {
                // Reads the user again at the position captured when the tap happened.
                Users item = list.get(pos);
                item.setContactStatus("4");

                dbHelper.insertContact(context, item);

                if (!isContactList) {
                    Intent intent = new Intent("tabChanged");
                    intent.putExtra("page", String.valueOf(2));
                    getContext().sendBroadcast(intent);
                }

                if (isInviteList) {
                    list.remove(pos);
                    Intent intent = new Intent("tabChanged");
                    intent.putExtra("page", String.valueOf(2));
                    getContext().sendBroadcast(intent);
                } else {
                    // Outside the invite list the row stays and is rebuilt with the pending label.
                    list.set(pos, item);
                }
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.request_sent), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                notifyDataSetChanged();
            }

            @Override
            public void onException(int responseCode, Exception e) {
                // On failure the dialog closes and an alert is shown. The list and database are
                // left unchanged.
                progressDialog.dismiss();
                AppDialogs.getInstance().displayAlert(context, context.getResources().getString(R.string.no_response_title), context.getResources().getString(R.string.no_response_message));
            }
        });
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them, as plain execute() would.
        callApiPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a DELETE to BASE_URL + "contacts/" + id. On success it sets the status to "0" and
     * stores the user. In the contact list the row is removed; elsewhere the row is updated in
     * place and a "tabChanged" broadcast is sent.
     */
    private void removeFriend(final Context context, final int pos) {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait));
        progressDialog.show();

        String url = AppConstants.BASE_URL + "contacts/" + list.get(pos).getId();

        final CallApiDelete callApiDelete = new CallApiDelete(context, url, new CallApiDelete.CallApiListener() {
            @Override
            public void onFinish(String result) {
                Users item = list.get(pos);
                item.setContactStatus("0");

                dbHelper.insertContact(context, item);

                if (isContactList) {
                    list.remove(pos);
                } else {
                    list.set(pos, item);
                }

                if (!isContactList) {
                    Intent intent = new Intent("tabChanged");
                    intent.putExtra("page", String.valueOf(2));
                    getContext().sendBroadcast(intent);
                }

                // Refreshes after the list change so the removed or updated row is redrawn before
                // the dialog closes.
                notifyDataSetChanged();

                progressDialog.dismiss();
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.friend_removed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onException(int responseCode, Exception e) {
                progressDialog.dismiss();
                AppDialogs.getInstance().displayAlert(context, context.getResources().getString(R.string.no_response_title), context.getResources().getString(R.string.no_response_message));
            }
        });
        callApiDelete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the user's id to an accept or reject endpoint chosen by isAccept. Accepting sets
     * status "1" and keeps the row, which the reject button then treats as removable. Rejecting
     * sets status "9" and removes the row. Both outcomes broadcast "tabChanged".
     */
    private void acceptRejectRequest(final Context context, final int pos, final boolean isAccept) {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait));
        progressDialog.show();

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", String.valueOf(list.get(pos).getId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The boolean becomes the last path segment, e.g. isAccept false gives BASE_URL +
        // "contacts/acceptReject/false".
        String url = AppConstants.BASE_URL + "contacts/acceptReject/" + String.valueOf(isAccept);

        final CallApiPost callApiPost = new CallApiPost(context, url, jObj.toString(), new CallApiPost.CallApiListener() {

            @Override
            public void onFinish(String result) {
                Users item = list.get(pos);

                if (isAccept) {
                    item.setContactStatus("1");
                    list.set(pos, item);

                    dbHelper.insertContact(context, item);
                    notifyDataSetChanged();

                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.accepted), Toast.LENGTH_SHORT).show();

                } else {
                    // Status "9" is handled by build and the accept button like "3", so this user
                    // would be offered a new friend request if shown again.
                    item.setContactStatus("9");

                    dbHelper.insertContact(context, item);

                    list.remove(pos);
                    notifyDataSetChanged();

                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.rejected), Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();

                Intent intent = new Intent("tabChanged");
                intent.putExtra("page", String.valueOf(2));
                getContext().sendBroadcast(intent);
            }

            @Override
            public void onException(int responseCode, Exception e) {
                progressDialog.dismiss();
                AppDialogs.getInstance().displayAlert(context, context.getResources().getString(R.string.no_response_title), context.getResources().getString(R.string.no_response_message));
            }
        });
        callApiPost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a GET request with no progress dialog, one time per user, after the invite SMS. Both
     * the result and any error are ignored, so the local status "8" stays even if the call fails.
     */
    private void invite(final Context context, int pos) {

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", String.valueOf(list.get(pos).getId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The user's id is appended directly to the INVITE_USER constant to form the URL.
        final CallApiGet callApiGet = new CallApiGet(context, AppConstants.INVITE_USER + list.get(pos).getId(), new CallApiGet.CallApiListener() {

            @Override
            public void onFinish(String result) {

            }

            @Override
            public void onException(int responseCode, Exception e) {
            }
        });
        callApiGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
