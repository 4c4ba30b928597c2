/*
 * Gathers the app's dialogs behind one lazily created instance. They cover plain alerts, region
 * and language pickers, profile and password forms, user search, group creation, adding members,
 * image viewing and options, and logout. Forms share one pattern: showForm shows the dialog with
 * an empty positive action, then the caller sets its own click handler on that button. The handler
 * can validate and keep the dialog open, dismissing it only just before the server call. Requests
 * run as AsyncTasks on the thread pool executor behind a non-cancelable progress dialog, which
 * each callback dismisses first. Success writes to LocalDB, DataBaseHelper or the chat layer
 * before notifying a listener.
 */
package com.elrevik.chatapp.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatClientManager;
import android.getvee.com.xmpplib.java.com.getvee.xmpp.chat.ChatUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.LikedDislikedAdapter;
import com.elrevik.chatapp.adapter.UsersAdapter;
import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Groups;
import com.elrevik.chatapp.model.Region;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.task.CallApiPost;
import com.elrevik.chatapp.task.CallApiPut;
import com.elrevik.chatapp.ui.activities.LoginActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class AppDialogs {

    /**
     * Created on the first getInstance call. The class keeps no other state, so this one instance
     * serves every context passed to it.
     */
    private static AppDialogs mInstance = null;

    public interface AlartDialogLister {
        /**
         * okClicked is true for the OK button and false for Cancel.
         */
        void onClick(boolean okClicked);
    }

    public interface UpdatedListener {
        /**
         * Called only after the new value has been stored locally, so the listener can read it
         * back from LocalDB.
         */
        void onUpdated();
    }

    public interface AddMemberListener {
        void onDone();
    }

    private AppDialogs() {
    }

    public static AppDialogs getInstance() {
        if (mInstance == null) {
            mInstance = new AppDialogs();
        }
        return mInstance;
    }

    /**
     * The OK button has a null listener, so it only closes the dialog.
     */
    public void displayAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.ok), null)
                .show();
    }

    /**
     * Not cancelable, so the dialog can close only through a button, and the listener always gets
     * true or false.
     */
    public void displayAlertWithListener(Context context, String title, String message, final AlartDialogLister listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(true);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(false);
                    }
                })
                .show();
    }

    /**
     * Like displayAlertWithListener but with OK only, so the listener can only receive true.
     */
    public void displayAlertWithListener1Button(Context context, String title, String message, final AlartDialogLister listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(true);
                    }
                })
                .show();
    }

    /**
     * A null list shows nothing and never calls the listener. Each name sits at the same index as
     * its Region, so the tapped index maps straight back through list.get(which). With local true
     * the choice is stored and the listener runs at once. Otherwise the choice goes to the server
     * first and is stored only on success.
     */
    public void showRegionLangDialog(final Context context, final ArrayList<Region> list, final boolean isLanguage, final boolean local, final UpdatedListener listener) {
        if (list == null) return;
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).getName();
        }
        String title = context.getResources().getString(isLanguage ? R.string.select_language : R.string.hint_region);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Region selected = list.get(which);
                        if (local) {
                            saveRegionLang(context, selected, isLanguage);
                            listener.onUpdated();
                        } else {
                            updateRegionLang(context, selected, isLanguage, listener);
                        }
                    }
                })
                .show();
    }

    /**
     * Language and region are stored under separate LocalDB entries; isLanguage picks which one.
     */
    private void saveRegionLang(Context context, Region selected, boolean isLanguage) {
        if (isLanguage) {
            LocalDB.getInstance().saveLanguage(context, selected);
        } else {
            LocalDB.getInstance().saveRegion(context, selected);
        }
    }

    /**
     * Sends {"language":{"id":...}} to the settings URL, or {"country":{"id":...}} to the user
     * edit URL; a region whose id is 5 gives {"country":{"id":5}}. On failure nothing is stored
     * and the listener is not called.
     */
    private void updateRegionLang(final Context context, final Region selected, final boolean isLanguage, final UpdatedListener listener) {
        JSONObject jObj = new JSONObject();
        try {
            JSONObject idObj = new JSONObject();
            idObj.put("id", selected.getId());
            jObj.put(isLanguage ? "language" : "country", idObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ProgressDialog progressDialog = showProgress(context);
        String url = isLanguage ? AppConstants.UPDATE_SETTINGS : AppConstants.EDIT_USER_NAME_URL;
        new CallApiPut(context, url, jObj.toString(), new CallApiPut.CallApiListener() {
            @Override
            public void onFinish(String result) {
                progressDialog.dismiss();
                // Storing happens only after the server accepts, so local state does not get ahead
                // of the server.
                saveRegionLang(context, selected, isLanguage);
                listener.onUpdated();
            }

            @Override
            public void onException(int responseCode, Exception e) {
                progressDialog.dismiss();
                showNoResponse(context);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Shows a form whose positive button is left to the caller, so the form is checked before the dialog closes. */
    private AlertDialog showForm(Context context, String title, View view, int positiveRes) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(context.getResources().getString(positiveRes), null)
                .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                .create();
        // The dialog has to be showing before getButton returns the positive button, so callers
        // attach their handler after this returns.
        dialog.show();
        return dialog;
    }

    /**
     * Edits the name; showEditUserField sends it under "name" and stores it as the full name.
     */
    public void showEditName(Context context, String name, UpdatedListener listener) {
        showEditUserField(context, name, "name", context.getResources().getString(R.string.hint_name),
                context.getResources().getString(R.string.please_enter_name), listener);
    }

    /**
     * Edits the status text; it is sent under "status" and stored as the what's-up text.
     */
    public void showEditAbout(Context context, String status, UpdatedListener listener) {
        showEditUserField(context, status, "status", context.getResources().getString(R.string.whats_up_hint),
                context.getResources().getString(R.string.please_write_some_text), listener);
    }

    /**
     * key decides both the JSON field sent and the LocalDB entry written: "name" goes to the full
     * name, and any other key to the what's-up text.
     */
    private void showEditUserField(final Context context, String value, final String key, String title, final String emptyMsg, final UpdatedListener listener) {
        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(15, 15, 15, 15);
        input.setLayoutParams(lp);
        input.setText(value);
        input.setHint(title);
        input.setSingleLine(true);
        // The class and the flag share no bits, so adding them is the same as OR-ing. The result
        // is a text field that capitalizes sentences.
        input.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        final AlertDialog dialog = showForm(context, title, input, R.string.update);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is both checked and sent, so "  hi  " is stored as "hi". An
                // empty text or no connectivity returns early and leaves the dialog open with the
                // input intact.
                final String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(context, emptyMsg, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!AppUtils.isInternetAvailable(context)) {
                    showNoInternet(context);
                    return;
                }
                // Dismissed only after every check passes, so a rejected entry can be corrected in
                // place.
                dialog.dismiss();
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put(key, text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final ProgressDialog progressDialog = showProgress(context);
                new CallApiPut(context, AppConstants.EDIT_USER_NAME_URL, jObj.toString(), new CallApiPut.CallApiListener() {
                    @Override
                    public void onFinish(String result) {
                        progressDialog.dismiss();
                        if ("name".equals(key)) {
                            LocalDB.getInstance().saveUserFullName(context, text);
                        } else {
                            LocalDB.getInstance().saveUserWhatsUp(context, text);
                        }
                        listener.onUpdated();
                    }

                    @Override
                    public void onException(int responseCode, Exception e) {
                        progressDialog.dismiss();
                        showNoResponse(context);
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure, keeping the dialog open: both passwords
     * filled, the new one at least 6 characters, the confirmation equal, then connectivity.
     * Passwords are not trimmed, so spaces count toward the length.
     */
    public void showEditPasswordDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_password, null);
        final EditText editOld = (EditText) view.findViewById(R.id.edit_old_password);
        final EditText editNew = (EditText) view.findViewById(R.id.edit_new_password);
        final EditText editConfirm = (EditText) view.findViewById(R.id.edit_confirm_password);

        final AlertDialog dialog = showForm(context, context.getResources().getString(R.string.dlg_change_password), view, R.string.update);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPass = editOld.getText().toString();
                String newPass = editNew.getText().toString();
                if (oldPass.isEmpty() || newPass.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.please_enter_password), Toast.LENGTH_SHORT).show();
                } else if (newPass.length() < 6) {
                    Toast.makeText(context, context.getResources().getString(R.string.pass_too_short), Toast.LENGTH_SHORT).show();
                } else if (!newPass.equals(editConfirm.getText().toString())) {
                    Toast.makeText(context, context.getResources().getString(R.string.pass_not_matched), Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.isInternetAvailable(context)) {
                    showNoInternet(context);
                } else {
                    dialog.dismiss();
                    JSONObject jObj = new JSONObject();
                    try {
                        // Body shape is {"oldPassword":...,"newPassword":...}; the confirmation
                        // field is never sent.
                        jObj.put("oldPassword", oldPass);
                        jObj.put("newPassword", newPass);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final ProgressDialog progressDialog = showProgress(context);
                    new CallApiPut(context, AppConstants.EDIT_USER_PASS_URL, jObj.toString(), new CallApiPut.CallApiListener() {
                        @Override
                        public void onFinish(String result) {
                            progressDialog.dismiss();
                            Toast.makeText(context, context.getResources().getString(R.string.dlg_password_changed), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onException(int responseCode, Exception e) {
                            progressDialog.dismiss();
                            // A 401 response is read as a wrong old password; other failures show
                            // the generic alert.
                            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                displayAlert(context, context.getResources().getString(R.string.error),
                                        context.getResources().getString(R.string.dlg_wrong_old_password));
                            } else {
                                showNoResponse(context);
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * The result list and adapter are made once per dialog and refilled on each search, and the
     * dialog stays open, so several queries can be tried in a row.
     */
    public void showSearchDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_search_user, null);
        final EditText editSearch = (EditText) view.findViewById(R.id.edit_search);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        final ArrayList<Users> users = new ArrayList<>();
        final UsersAdapter adapter = new UsersAdapter(context, users, false);
        listView.setAdapter(adapter);

        final AlertDialog dialog = showForm(context, context.getResources().getString(R.string.dlg_add_friend), view, R.string.dlg_search);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = editSearch.getText().toString().trim();
                if (query.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.please_enter_username), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!AppUtils.isInternetAvailable(context)) {
                    showNoInternet(context);
                    return;
                }
                final ProgressDialog progressDialog = showProgress(context);
                // The query is URL-encoded before being appended to the search URL, so "a b" is
                // sent as "a%20b".
                new CallApiGet(context, AppConstants.SEARCH_USER_URL + Uri.encode(query), new CallApiGet.CallApiListener() {
                    @Override
                    public void onFinish(String result) {
                        progressDialog.dismiss();
                        // Clearing before addAll replaces the earlier results instead of adding to
                        // them.
                        users.clear();
                        users.addAll(JSONParser.ParseUsers(context, result));
                        adapter.notifyDataSetChanged();
                        if (users.isEmpty()) {
                            Toast.makeText(context, context.getResources().getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onException(int responseCode, Exception e) {
                        progressDialog.dismiss();
                        // Old results are cleared on failure too. A 404 is shown as the same
                        // no-such-user toast as an empty result.
                        users.clear();
                        adapter.notifyDataSetChanged();
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Toast.makeText(context, context.getResources().getString(R.string.user_not_exist), Toast.LENGTH_SHORT).show();
                        } else {
                            showNoResponse(context);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    public void showAddGroupDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_group, null);
        final EditText editName = (EditText) view.findViewById(R.id.edit_group_name);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The same friends list backs the adapter and is read by checkedMembers when the user
        // submits.
        final ArrayList<Users> friends = DataBaseHelper.getInstance(context).getAppContactList(null);
        listView.setAdapter(new UsersAdapter(context, friends, false, true));

        final AlertDialog dialog = showForm(context, context.getResources().getString(R.string.dlg_new_group), view, R.string.dlg_create);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = editName.getText().toString().trim();
                // Members are collected before validation, but they are sent only after the name
                // check passes; an empty array means nobody was selected.
                JSONArray members = checkedMembers(friends);
                if (groupName.isEmpty()) {
                    Toast.makeText(context, context.getResources().getString(R.string.please_enter_name), Toast.LENGTH_SHORT).show();
                } else if (members.length() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.dlg_select_friends), Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.isInternetAvailable(context)) {
                    showNoInternet(context);
                } else {
                    dialog.dismiss();
                    JSONObject jObj = new JSONObject();
                    try {
                        // Body shape is {"groupName":...,"members":[{"id":...},...]}.
                        jObj.put("groupName", groupName);
                        jObj.put("members", members);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final ProgressDialog progressDialog = showProgress(context);
                    new CallApiPost(context, AppConstants.ADD_NEW_GROUP, jObj.toString(), new CallApiPost.CallApiListener() {
                        @Override
                        public void onFinish(String result) {
                            progressDialog.dismiss();
                            Groups group = JSONParser.parseGroupData(context, result);
                            // A reply that does not parse into a group skips all local work and
                            // the success toast.
                            if (group != null) {
                                DataBaseHelper dbHelper = DataBaseHelper.getInstance(context);
                                dbHelper.addGroup(context, group);
                                // The room join is started before the creation message, so the
                                // wait loop in sendGroupMessage can see the room become joined.
                                // The returned JSON is parsed and stored as the sender's own copy.
                                // The newmessagerec broadcast goes out only after the insert.
                                ChatSocketManager.joinGroup(group);
                                JSONObject json = sendGroupMessage(context, group, AppConstants.MESSAGE_TYPE_GROUP_CREATED, "groupCreated");
                                dbHelper.insertMsg(context, JSONParser.parseMessage(json.toString(), true));
                                context.sendBroadcast(new Intent("newmessagerec"));
                                Toast.makeText(context, context.getResources().getString(R.string.new_group_created), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onException(int responseCode, Exception e) {
                            progressDialog.dismiss();
                            showNoResponse(context);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Clears every candidate's isChecked first, so checks left from an earlier use of the same
     * list do not carry over.
     */
    public void showAddMemberGroupDialog(final Context context, final String groupId, String channelId, final ArrayList<Users> candidates, final AddMemberListener listener) {
        for (Users user : candidates) {
            user.setIsChecked(false);
        }
        ListView listView = new ListView(context);
        listView.setAdapter(new UsersAdapter(context, candidates, false, true));

        final AlertDialog dialog = showForm(context, context.getResources().getString(R.string.dlg_add_members), listView, R.string.dlg_add);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray members = checkedMembers(candidates);
                if (members.length() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.dlg_select_friends), Toast.LENGTH_SHORT).show();
                } else if (!AppUtils.isInternetAvailable(context)) {
                    showNoInternet(context);
                } else {
                    dialog.dismiss();
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("members", members);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final ProgressDialog progressDialog = showProgress(context);
                    // Members are posted to ADD_NEW_GROUP + "/" + groupId + "/members", for
                    // example ADD_NEW_GROUP/g1/members for group id g1.
                    String url = AppConstants.ADD_NEW_GROUP + "/" + groupId + "/members";
                    new CallApiPost(context, url, jObj.toString(), new CallApiPost.CallApiListener() {
                        @Override
                        public void onFinish(String result) {
                            progressDialog.dismiss();
                            Groups group = JSONParser.parseGroupData(context, result);
                            if (group != null) {
                                DataBaseHelper.getInstance(context).addGroup(context, group);
                                // Unlike group creation, this notice is sent but not stored in the
                                // local message table, and its returned JSON is dropped.
                                sendGroupMessage(context, group, AppConstants.MESSAGE_TYPE_MEMBER_ADDED, "");
                            }
                            // Runs on any successful reply, even one that does not parse into a
                            // group; it is not called on failure.
                            listener.onDone();
                        }

                        @Override
                        public void onException(int responseCode, Exception e) {
                            progressDialog.dismiss();
                            showNoResponse(context);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Builds [{"id":...}] from the checked users only, in list order. With nobody checked the
     * array is empty, and both callers treat that as nothing selected.
     */
    private JSONArray checkedMembers(ArrayList<Users> users) {
        JSONArray members = new JSONArray();
        for (Users user : users) {
            if (user.isChecked()) {
                try {
                    members.put(new JSONObject().put("id", user.getId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return members;
    }

    /**
     * Builds the message JSON with the stored time offset, the user's id and a unique id made from
     * the user name and group id. It then sends the JSON on a separate thread and returns it at
     * once, so the caller can store it locally without waiting.
     */
    private JSONObject sendGroupMessage(Context context, Groups group, String messageType, String text) {
        String messageId = ChatUtils.getUniqueId(LocalDB.getInstance().getUserName(context), group.getGroupId());
        JSONObject json = JSONParser.createMessageJson(
                LocalDB.getInstance().getTImeDifference(context),
                LocalDB.getInstance().getUserId(context),
                "",
                text,
                group.getChannelId(),
                messageId,
                true,
                group.getGroupName(),
                group.getGroupId(),
                messageType,
                LocalDB.getInstance().getUserId(context),
                group.getGroupId(),
                null);
        // a new group's room is joined in the background (ChatSocketManager.joinGroup): send once it is joined
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls every 200 ms up to 50 times, a wait of at most about 10 seconds. The
                    // message is sent once that wait ends or the sleep is interrupted, even if the
                    // room is still not joined.
                    for (int i = 0; i < 50 && !ChatClientManager.isJoined(group.getGroupId()); i++) {
                        Thread.sleep(200);
                    }
                } catch (InterruptedException ignore) {
                }
                ChatClientManager.sendGroupChatMessage(messageId, group.getGroupId(), json.toString());
            }
        }).start();
        return json;
    }

    /**
     * Lists the users through LikedDislikedAdapter; tapping a row does nothing because the item
     * listener is null.
     */
    public void showLikedDislikedDialog(Context context, ArrayList<Users> users, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(new LikedDislikedAdapter(context, users), null)
                .setPositiveButton(context.getResources().getString(R.string.ok), null)
                .show();
    }

    public void showFullScreenImageDialog(Context context, String url) {
        // A full-screen black dialog whose only content is the image; tapping the image closes it.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        AppUtils.loadImage(context, imageView, url);
        dialog.show();
    }

    public void showImageOptionsDialog(final Context context, final String url) {
        String[] items = new String[]{context.getResources().getString(R.string.dlg_save),
                context.getResources().getString(R.string.dlg_share)};
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is Save and any other index is Share, matching the order of
                        // items. Save queues a download into the public Pictures folder named
                        // AllChat_ plus the current millis plus .jpg, with a notification when it
                        // completes.
                        if (which == 0) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                                    "AllChat_" + System.currentTimeMillis() + ".jpg");
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                            Toast.makeText(context, context.getResources().getString(R.string.dlg_image_saving), Toast.LENGTH_SHORT).show();
                        } else {
                            // Share sends the URL itself as plain text, not the image data.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, url);
                            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.dlg_share)));
                        }
                    }
                })
                .show();
    }

    /**
     * After the user confirms, the logout request is posted with "{}". The local logout runs on
     * success and on failure alike, so the device is signed out even when the server cannot be
     * reached.
     */
    public void displayLogoutAlert(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.dlg_logout))
                .setMessage(context.getResources().getString(R.string.dlg_logout_message))
                .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog progressDialog = showProgress(context);
                        new CallApiPost(context, AppConstants.USER_LOGOUT, "{}", new CallApiPost.CallApiListener() {
                            @Override
                            public void onFinish(String result) {
                                progressDialog.dismiss();
                                logout(context);
                            }

                            @Override
                            public void onException(int responseCode, Exception e) {
                                progressDialog.dismiss();
                                logout(context);
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                .show();
    }

    /**
     * Clears preferences and the local database and disconnects the chat client before opening the
     * login screen, so nothing from the old session is left for the next user.
     */
    private void logout(Context context) {
        LocalDB.getInstance().clearSharePreference(context);
        DataBaseHelper.getInstance(context).clearDb();
        ChatClientManager.disconnect();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing task, so back cannot return into the
        // signed-out screens; NEW_TASK also allows starting from a context that is not an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns a dialog that is already showing. The user cannot cancel it, so callers must dismiss
     * it in every callback.
     */
    private ProgressDialog showProgress(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Shared fallback alert for server failures that have no more specific message.
     */
    private void showNoResponse(Context context) {
        displayAlert(context, context.getResources().getString(R.string.no_response_title),
                context.getResources().getString(R.string.no_response_message));
    }

    private void showNoInternet(Context context) {
        displayAlert(context, context.getResources().getString(R.string.no_internet_title),
                context.getResources().getString(R.string.no_internet_message));
    }
}
