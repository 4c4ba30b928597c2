/*
 * Renders wallet transaction history rows from row_wallet: a title taken from the transaction's
 * action, an optional comment naming the sending user, a formatted date and a signed amount.
 * getView recycles rows through a ViewHolder kept in the view tag. The holder's build method calls
 * the adapter's actionLabel and the context's resources to fill each row. An item counts as
 * incoming when money was added or its action is the credit type, and as outgoing otherwise.
 */
package com.elrevik.chatapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Users;
import com.elrevik.chatapp.model.WalletTransactionHistory;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;

import java.util.ArrayList;

public class WalletAdapter extends ArrayAdapter<WalletTransactionHistory> {

    private ArrayList<WalletTransactionHistory> list;
    private LayoutInflater inflater;

    public WalletAdapter(Context context, ArrayList<WalletTransactionHistory> items) {
        super(context, R.layout.row_wallet, items);
        this.list = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_wallet, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.build(getItem(position));
        return convertView;
    }

    /**
     * Maps a known action constant to its localized label and returns null for any other value,
     * including null, since equals(null) is false; build uses that null to move on to the next
     * fallback.
     */
    private String actionLabel(String action) {
        if (AppConstants.TRANSACTION_ACTION_ADD_MONEY_REQUEST.equals(action))
            return getContext().getResources().getString(R.string.wallet_add_money);
        if (AppConstants.TRANSACTION_ACTION_CREDIT_TRANSFER.equals(action))
            return getContext().getResources().getString(R.string.wallet_credit_transfer);
        if (AppConstants.TRANSACTION_ACTION_SUBSCRIBE.equals(action))
            return getContext().getResources().getString(R.string.wallet_subscription);
        if (AppConstants.TRANSACTION_ACTION_SUBSCRIPTION_COMMISION.equals(action))
            return getContext().getResources().getString(R.string.wallet_commission);
        if (AppConstants.TRANSACTION_ACTION_ADDED_AS_INTRODUCER.equals(action))
            return getContext().getResources().getString(R.string.wallet_introducer);
        if (AppConstants.TRANSACTION_ACTION_MESSAGE_INCOMING.equals(action))
            return getContext().getResources().getString(R.string.wallet_message_incoming);
        if (AppConstants.TRANSACTION_ACTION_MESSAGE_OUTGOING.equals(action))
            return getContext().getResources().getString(R.string.wallet_message_outgoing);
        return null;
    }

    /**
     * Title and amount use the bold typeface, comment and date the regular one, set once per
     * inflated row.
     */
    private class ViewHolder {
        private TextView text_title, text_comment, text_date, text_amount;

        private ViewHolder(View view) {
            text_title = (TextView) view.findViewById(R.id.text_title);
            text_comment = (TextView) view.findViewById(R.id.text_comment);
            text_date = (TextView) view.findViewById(R.id.text_date);
            text_amount = (TextView) view.findViewById(R.id.text_amount);

            text_title.setTypeface(MyApllication.ROBOTO_BOLD_FONT);
            text_comment.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_date.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_amount.setTypeface(MyApllication.ROBOTO_BOLD_FONT);
        }

        /**
         * Title fallback chain: a label for transactionAction, else a label for action, else the
         * raw transactionAction, else the raw action. For example, an unknown transactionAction
         * "x" with action equal to the add-money constant gives the add-money label.
         */
        public void build(WalletTransactionHistory item) {
            String title = actionLabel(item.getTransactionAction());
            if (title == null) title = actionLabel(item.getAction());
            if (title == null) title = item.getTransactionAction() != null ? item.getTransactionAction() : item.getAction();
            text_title.setText(title);

            // The comment is the stored text plus a new line holding the from string and the
            // sender's name, using the username when the name is null or empty. The view is hidden
            // when the result is empty, e.g. no comment and no sender.
            String comment = item.getComment() != null ? item.getComment() : "";
            Users fromUser = item.getFromUser();
            if (fromUser != null) {
                String name = fromUser.getName() != null && !fromUser.getName().isEmpty() ? fromUser.getName() : fromUser.getUsername();
                if (!comment.isEmpty()) comment += "\n";
                comment += getContext().getResources().getString(R.string.from) + " " + name;
            }
            text_comment.setText(comment);
            text_comment.setVisibility(comment.isEmpty() ? View.GONE : View.VISIBLE);

            // When the converted date string is empty, the raw date string from the item is shown
            // instead.
            String date = AppUtils.convertTOStringDateTime(AppUtils.getDate(item.getDate()));
            text_date.setText(date.isEmpty() ? item.getDate() : date);

            // An item with amountAdded above 0, or with action equal to the credit type, shows
            // +amountAdded in one colour. Every other item shows -amountDeducted in another, e.g.
            // amountAdded 0 with any other action shows the deducted sum.
            if (item.getAmountAdded() > 0 || AppConstants.TRANSACTION_TYPE_CREDIT.equals(item.getAction())) {
                text_amount.setText("+" + item.getAmountAdded());
                text_amount.setTextColor(Color.rgb(0x2E, 0x7D, 0x32));
            } else {
                text_amount.setText("-" + item.getAmountDeducted());
                text_amount.setTextColor(Color.rgb(0xC6, 0x28, 0x28));
            }
        }
    }
}
