/*
 * Builds the upload body from the device phone book in the background, sends it, and on success
 * stores the parsed contacts in the database. The contact-service flag is set for the whole run
 * and cleared on the main thread. That main-thread step also broadcasts tabChanged with page "2"
 * and calls onFinish whether or not the request succeeded.
 */
package com.elrevik.chatapp.task;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.elrevik.chatapp.database.DataBaseHelper;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.DataHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the device phone book (POST user/contact) and stores the contact list the server
 * returns, as FetchAllContacts does.
 */
public class UpdatePhoneContacts extends CallApiTask {

    private CallApiListener listener;

    public UpdatePhoneContacts(Context context, CallApiListener listener) {
        super(context.getApplicationContext(), "POST", AppConstants.BASE_URL + "user/contact", null);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DataHolder.getInstance().setContactServiceRunning(true);
        // The base constructor received a null body, so it must be filled here, before
        // super.doInBackground sends it.
        body = readPhoneBook();
        super.doInBackground(params);
        if (isSuccess()) {
            DataBaseHelper.getInstance(context).addContacts(context, JSONParser.ParseUserContacts(context, response));
        }
        return null;
    }

    private String readPhoneBook() {
        JSONArray contacts = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String phone = cursor.getString(1);
                // Keeps only digits and +; for example, "+44 20-123" becomes "+4420123", and
                // numbers left empty are skipped. Duplicate rows each add their own entry.
                phone = phone == null ? "" : phone.replaceAll("[^0-9+]", "");
                if (!phone.isEmpty()) {
                    JSONObject contact = new JSONObject();
                    // Falls back to the number when the contact has no display name.
                    contact.put("name", name == null ? phone : name);
                    contact.put("phone", phone);
                    contacts.put(contact);
                }
            }
        } catch (Exception e) {
            // A failed query still sends the contacts read so far, possibly none.
            Log.e("UpdatePhoneContacts", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("contacts", contacts);
        } catch (Exception e) {
            Log.e("UpdatePhoneContacts", e.toString());
        }
        // The result has the shape {"contacts":[{"name":...,"phone":...}]}.
        return jObj.toString();
    }

    @Override
    protected void onPostExecute(Void result) {
        DataHolder.getInstance().setContactServiceRunning(false);
        Intent intent = new Intent("tabChanged");
        intent.putExtra("page", String.valueOf(2));
        context.sendBroadcast(intent);
        if (listener != null) {
            // onFinish takes no arguments, so callers cannot tell success from failure here.
            listener.onFinish();
        }
        listener = null;
        context = null;
    }

    public interface CallApiListener {

        public void onFinish();
    }
}
