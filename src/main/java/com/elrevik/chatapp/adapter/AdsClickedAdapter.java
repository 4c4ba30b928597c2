/*
 * Shows a list of Ads records as rows of row_ads_clicked, each with a creation date and a count in
 * the application's regular typeface. getView inflates a row only when no recycled view is
 * offered. It keeps the row's text views in a ViewHolder stored as the row's tag, so later binds
 * reuse them without looking them up again.
 */
package com.elrevik.chatapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.model.Ads;
import com.elrevik.chatapp.ui.activities.MyApllication;

import java.util.ArrayList;

public class AdsClickedAdapter extends ArrayAdapter<Ads> {

    private ArrayList<Ads> list;
    private LayoutInflater inflater;

    public AdsClickedAdapter(Context context, ArrayList<Ads> items) {
        super(context, R.layout.row_ads_clicked, items);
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
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder attached; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_ads_clicked, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.build(getItem(position));
        return convertView;
    }

    /**
     * Holds the two text views of one row. The typeface is set once when the row is inflated, and
     * build only changes the text for each new position.
     */
    private class ViewHolder {
        private TextView text_date, text_count;

        private ViewHolder(View view) {
            text_date = (TextView) view.findViewById(R.id.text_date);
            text_count = (TextView) view.findViewById(R.id.text_count);
            text_date.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
            text_count.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);
        }

        public void build(Ads ads) {
            text_date.setText(ads.getCreationDate());
            text_count.setText(ads.getAdsCount());
        }
    }
}
