/*
 * Shows a list of users, one row each, with action icons that depend on each user's contact status
 * string, and runs the matching contact request against the server. The same ArrayList is passed
 * to the ArrayAdapter superclass and kept in a field, so getItem, getCount and the click handlers
 * all read the same data. Each row's position is stored as a tag on its controls. A click reads
 * the tag back, calls CallApiPost or CallApiDelete, and on success updates the user's status in
 * the list and in DataBaseHelper. It then sends broadcasts and calls notifyDataSetChanged, so
 * build redraws the row for its new status.
 */
package com.elrevik.chatapp.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.task.CallApiDelete;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppDialogs;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.LocalDB;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row adapter with two modes. In group mode every row shows only a selection checkbox. Otherwise
 * rows show friend-request controls chosen by the user's contact status.
 */
public class UsersAdapter extends ArrayAdapter<Users> {

    private LayoutInflater inflater;
    /**
     * Same reference as the list given to super, so changes made here through set or remove are
     * what getItem returns on the next redraw.
     */
    private ArrayList<Users> list;
    private DataBaseHelper dbHelper;
    /**
     * When true, a removed friend is dropped from the list instead of kept with a new status, and
     * sendRequest skips the tab broadcast.
     */
    private boolean isContactList = false;
    private Context context;
    /**
     * When true, build shows only the checkbox and ignores contact status.
     */
    private boolean isGroup;

    /**
     * Non-group constructor; isGroup is fixed to false.
     */
    public UsersAdapter(Context context, ArrayList<Users> users, boolean isContactList) {
        super(context, R.layout.row_users, users);
        this.context = context;
        this.dbHelper = DataBaseHelper.getInstance(context);
        this.list = users;
        this.isContactList = isContactList;
        this.isGroup = false;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public UsersAdapter(Context context, ArrayList<Users> users, boolean isContactList, boolean isGroup) {
        super(context, R.layout.row_users, users);
        this.context = context;
        this.dbHelper = DataBaseHelper.getInstance(context);
        this.list = users;
        this.isContactList = isContactList;
        this.isGroup = isGroup;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Counts the shared list directly, which matches what the superclass holds because both use
     * the same ArrayList.
     */
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_users, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Views are recycled, so build must reset every control on each call rather than rely on
        // the state left by an earlier position.
        holder.build(getItem(position), position);
        return convertView;
    }


    /**
     * Caches a row's child views. Its listeners are attached once per inflated view, so they find
     * their item through the position tag set in build, not through a captured index.
     */
    private class ViewHolder {
        private ImageView image, image_accept, image_reject;
        private TextView text_name, text_pending;
        private View acc_rej_div;
        private CheckBox checkBox;

        private ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.img_icon);
            text_name = (TextView) view.findViewById(R.id.textView_name);
            text_pending = (TextView) view.findViewById(R.id.text_pending);
            image_accept = (ImageView) view.findViewById(R.id.image_accept);
            image_reject = (ImageView) view.findViewById(R.id.image_reject);
            checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            acc_rej_div = view.findViewById(R.id.acc_rej_div);

            text_name.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_pending.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

            image_accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is an Integer set in build; the cast unboxes it to the row's current
                    // position.
                    int pos = (int) v.getTag();
                    Users user = list.get(pos);
                    if (user != null) {
                        // Statuses "3", "0" and "9" send a new request, and "5" accepts an
                        // incoming one. These are the cases in which build makes this icon
                        // visible.
                        if ("3".equals(user.getContactStatus()) || "0".equals(user.getContactStatus())
                                || "9".equals(user.getContactStatus())) {
                            sendRequest(getContext(), pos);
                        } else if ("5".equals(user.getContactStatus())) {
                            acceptRejectRequest(getContext(), pos, true);
                        }
                    }
                }
            });

            image_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    Users user = list.get(pos);
                    if (user != null) {
                        // Statuses "1" and "7" remove the friend, and "5" rejects an incoming
                        // request. These match the cases in which build shows the reject icon.
                        if ("1".equals(user.getContactStatus()) || "7".equals(user.getContactStatus())) {
                            removeFriend(getContext(), pos);
                        } else if ("5".equals(user.getContactStatus())) {
                            acceptRejectRequest(getContext(), pos, false);
                        }
                    }
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // This also fires when build calls setChecked. Because build sets the tag
                    // first, the write-back goes to the row's own item and stores the value it
                    // already had.
                    int pos = (int) compoundButton.getTag();
                    list.get(pos).setIsChecked(checked);
                }
            });
        }

        public void build(Users user, int position) {


            // Falls back to the username when the display name is null or empty.
            if (user.getName() != null && !user.getName().isEmpty()) {
                text_name.setText(user.getName());
            } else {
                text_name.setText(user.getUsername());
            }

            if (user.getId().equals(LocalDB.getInstance().getUserId(context))) {
                image_accept.setVisibility(View.INVISIBLE);
            }

            if (user.getProfileImageUrl() != null && !user.getProfileImageUrl().isEmpty()) {
                AppUtils.loadUserImage(getContext(), image, user.getProfileImageUrl());
            } else {
                image.setImageResource(R.mipmap.user_default);
            }


            // The tags must be set before setChecked below, because the checkbox listener reads
            // its tag while setChecked runs.
            image_reject.setTag(position);
            image_accept.setTag(position);
            checkBox.setTag(position);

            checkBox.setChecked(user.isChecked());

            // Hides every control first, so a recycled view shows only what this user's status
            // turns on below.
            acc_rej_div.setVisibility(View.GONE);
            image_accept.setVisibility(View.GONE);
            image_reject.setVisibility(View.GONE);
            text_pending.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);

            if (isGroup) {
                checkBox.setVisibility(View.VISIBLE);
            } else if (!LocalDB.getInstance().getUserId(getContext()).equals(user.getId())) {

                // For example, after a successful accept the status becomes "1" and the row shows
                // only the reject icon, which then acts as remove.
                if ("1".equals(user.getContactStatus())
                        || "7".equals(user.getContactStatus())) {
                    // only the remove button
                    image_reject.setVisibility(View.VISIBLE);
                    image_reject.setImageResource(R.mipmap.f_req_reject_icon);
                } else if (
                        "3".equals(user.getContactStatus())
                                || "9".equals(user.getContactStatus())
                                || "0".equals(user.getContactStatus())) {
                    // only the add friend button
                    image_accept.setVisibility(View.VISIBLE);
                    image_accept.setImageResource(R.mipmap.f_req_add_friend_icon);
                } else if ("5".equals(user.getContactStatus())) {
                    // accept and reject buttons
                    image_reject.setVisibility(View.VISIBLE);
                    image_accept.setVisibility(View.VISIBLE);
                    acc_rej_div.setVisibility(View.VISIBLE);
                    image_reject.setImageResource(R.mipmap.f_req_reject_icon);
                    image_accept.setImageResource(R.mipmap.f_req_accept_icon);
                } else if ("4".equals(user.getContactStatus())) {
                    // pending label
                    text_pending.setVisibility(View.VISIBLE);
                    text_pending.setText(getContext().getResources().getString(R.string.pending));
                    text_pending.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.f_req_pending_icon, 0, 0);
                } else if ("2".equals(user.getContactStatus())) {
                    // rejected label
                    text_pending.setVisibility(View.VISIBLE);
                    text_pending.setText(getContext().getResources().getString(R.string.rejected));
                    text_pending.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.f_req_block_icon, 0, 0);
                }

            }


        }

        /**
         * Posts {"id": userId} to the contacts endpoint. The dialog is not cancelable, so it
         * blocks further taps until one of the callbacks dismisses it.
         */
        private void sendRequest(Context context, final int pos) {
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

            new CallApiPost(context, AppConstants.BASE_URL + "contacts", jObj.toString(), new CallApiPost.CallApiListener() {
                @Override
                public void onFinish(String result) {
                    // Status "4" makes build show the pending label in place of the add icon on
                    // the redraw below.
                    Users user = list.get(pos);
                    user.setContactStatus("4");
                    list.set(pos, user);
                    // Keeps the local contact store in step with the status just set in memory.
                    dbHelper.insertContact(context, user);
                    // Asks the tab host to switch or refresh page "2", but only when the adapter
                    // is not showing the contact list itself.
                    if (!isContactList) {
                        Intent tabIntent = new Intent("tabChanged");
                        tabIntent.putExtra("page", String.valueOf(2));
                        getContext().sendBroadcast(tabIntent);
                    }
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.request_sent), Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    // Re-runs getView for visible rows so the new status is drawn.
                    notifyDataSetChanged();
                }

                @Override
                public void onException(int responseCode, Exception ex) {
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(context,
                            context.getResources().getString(R.string.no_response_title),
                            context.getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        /**
         * Sends DELETE to contacts/{id}. On success the status becomes "0" and the contact store
         * is updated before the list changes.
         */
        private void removeFriend(Context context, final int pos) {

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getContext().getResources().getString(R.string.please_wait));
            progressDialog.show();

            String url = AppConstants.BASE_URL + "contacts/" + list.get(pos).getId();
            new CallApiDelete(context, url, new CallApiDelete.CallApiListener() {
                @Override
                public void onFinish(String result) {

                    Users user = list.get(pos);
                    user.setContactStatus("0");
                    dbHelper.insertContact(context, user);

                    // In contact-list mode the row is removed, which shifts later items down by
                    // one. Their position tags are rewritten when notifyDataSetChanged rebinds the
                    // rows. Elsewhere the row stays, and status "0" makes build show the
                    // add-friend icon.
                    if (isContactList) {
                        list.remove(pos);
                    } else {
                        list.set(pos, user);
                    }

                    // Unlike sendRequest, this tab broadcast is sent in both modes. It is followed
                    // by a "newmessagerec" broadcast for other listeners.
                    Intent tabIntent = new Intent("tabChanged");
                    tabIntent.putExtra("page", String.valueOf(2));
                    getContext().sendBroadcast(tabIntent);

                    context.sendBroadcast(new Intent("newmessagerec"));

                    notifyDataSetChanged();
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.friend_removed), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onException(int responseCode, Exception ex) {
                    // A failed delete leaves the row and its status unchanged.
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(context,
                            context.getResources().getString(R.string.no_response_title),
                            context.getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Answers an incoming request, which the click handlers only do for status "5". The flag
         * picks both the endpoint and the new status.
         */
        private void acceptRejectRequest(Context context, final int pos, final boolean isAccept) {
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

            // String.valueOf turns the flag into "true" or "false" as the last path segment.
            String url = AppConstants.BASE_URL + "contacts/acceptReject/" + String.valueOf(isAccept);
            new CallApiPost(context, url, jObj.toString(), new CallApiPost.CallApiListener() {
                @Override
                public void onFinish(String result) {

                    Users user = list.get(pos);

                    // Accept sets "1", which build draws as a remove icon. Reject sets "9", which
                    // build draws as an add-friend icon, so the user can send a request later.
                    if (isAccept) {
                        user.setContactStatus("1");
                    } else {
                        user.setContactStatus("9");
                    }
                    list.set(pos, user);
                    dbHelper.insertContact(context, user);

                    // Both outcomes notify the tab host and the "newmessagerec" listeners,
                    // whatever the value of isContactList.
                    Intent tabIntent = new Intent("tabChanged");
                    tabIntent.putExtra("page", String.valueOf(2));
                    getContext().sendBroadcast(tabIntent);

                    context.sendBroadcast(new Intent("newmessagerec"));
                    if (isAccept) {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.accepted), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.rejected), Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                    notifyDataSetChanged();
                }

                @Override
                public void onException(int responseCode, Exception ex) {
                    // On failure the status stays "5", so both icons remain and the user can try
                    // again.
                    progressDialog.dismiss();
                    AppDialogs.getInstance().displayAlert(context,
                            context.getResources().getString(R.string.no_response_title),
                            context.getResources().getString(R.string.no_response_message));
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
}
