/*
 * Shows the user's wall notifications as a paged list. onCreateView wires the list, adapter and
 * click handling, clears any old data and requests the first page; after that, the adapter's
 * load-more callback requests each later page through loadWallNotification. Each page comes from a
 * background GET whose callbacks append items, record the server's end index and total count, and
 * switch between the list and a message panel. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, puts notifications pushed while the screen is alive at the top. All
 * of these paths share one list, which the adapter also displays.
 */
package com.elrevik.chatapp.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.WallNotiAdapter;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.WallNotification;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.WallDetailActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.DataHolder;

import java.util.ArrayList;

import org.json.JSONObject;

public class WallNotificationFragment extends Fragment {

    private View containerView;
    private Context context;
    private ListView listView;
    private WallNotiAdapter adapter;
    /**
     * The adapter is handed this list, and every load, push and click edits it and then calls
     * notifyDataSetChanged so the rows redraw from it.
     */
    private ArrayList<WallNotification> wallNotifications = new ArrayList<>();
    private TextView text_no_data;
    private RelativeLayout rl_no_data;

    /**
     * Paging state is static, so every instance of this fragment shares it. The next request asks
     * for curr_start_index + 1: 0 gives startIndex=1, and a reply with endIndex 10 makes the next
     * request startIndex=11.
     */
    private static int curr_start_index = 0;
    /**
     * Holds the server's totalRecords, and load-more stops once the list holds this many items;
     * the 10 only gates load-more before the first reply arrives.
     */
    private static int total_items = 10;
    private ProgressBar progressBar;

    WallNotificationUpdateRec wallNotificationUpdateRec = new WallNotificationUpdateRec();
    IntentFilter WallNotificationUpdateRecFilter = new IntentFilter("wallNotificationCountUpdated");

    class WallNotificationUpdateRec extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying a WallNotification extra change anything. Index 0 puts the
            // newest at the top, and the empty panel is hidden because the list now has at least
            // one item.
            WallNotification wallNotification = (WallNotification) intent.getSerializableExtra("WallNotification");
            if (wallNotification != null) {
                wallNotifications.add(0, wallNotification);
                adapter.notifyDataSetChanged();
                rl_no_data.setVisibility(View.GONE);
                text_no_data.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.fragment_wall_notification, container, false);
        context = getActivity();
        progressBar = (ProgressBar) containerView.findViewById(R.id.progressBar);
        listView = (ListView) containerView.findViewById(R.id.listView);
        text_no_data = (TextView) containerView.findViewById(R.id.text_no_data);
        rl_no_data = (RelativeLayout) containerView.findViewById(R.id.rl_no_data);
        adapter = new WallNotiAdapter(context, wallNotifications);
        adapter.setOnLoadMoreListener(new WallNotiAdapter.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Fetches another page only when online and below the total; with totalRecords 25,
                // the third page brings the size to 25 and later calls do nothing.
                if (AppUtils.isInternetAvailable(context) && wallNotifications.size() < total_items) {
                    loadWallNotification();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WallNotification wallNotification = (WallNotification) parent.getItemAtPosition(position);

                if (wallNotification != null) {
                    // The item is marked read and written back at the same index so its row
                    // redraws as read before the detail screen opens with its wallId.
                    wallNotification.setReaded(true);
                    wallNotifications.set(position, wallNotification);
                    adapter.notifyDataSetChanged();

                    Intent intent = new Intent(context, WallDetailActivity.class);
                    intent.putExtra("wallId", wallNotification.getWallId());
                    startActivity(intent);
                }
            }
        });
        listView.setAdapter(adapter);
        text_no_data.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        // Going online always starts clean: the list is emptied and the paging is reset to the
        // first page before the first request.
        if (AppUtils.isInternetAvailable(context)) {
            wallNotifications.clear();
            adapter.notifyDataSetChanged();
            curr_start_index = 0;
            total_items = 10;
            loadWallNotification();
        } else {
            // Offline, nothing is requested and the panel shows the no-internet title and message
            // separated by a blank line.
            rl_no_data.setVisibility(View.VISIBLE);
            text_no_data.setVisibility(View.VISIBLE);
            String msg = getResources().getString(R.string.no_internet_title) +
                    "\n\n" + getResources().getString(R.string.no_internet_message);
            text_no_data.setText(msg);
        }

        return containerView;
    }

    private void loadWallNotification() {
        // The count is fixed at 10, and the URL is logged under the MoreWallNoti tag.
        String url = AppConstants.GET_USER_NOTIFICATION + "?startIndex=" + (curr_start_index + 1) + "&count=10";
        Log.d("MoreWallNoti", url);
        // The loading flag is set here and cleared in both callbacks, so it ends false whether the
        // request succeeds or fails.
        adapter.setLoading(true);
        // The full-screen progress bar shows only while the list is empty, so later pages load
        // with the list still visible.
        if (wallNotifications.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // The request runs on AsyncTask.THREAD_POOL_EXECUTOR rather than the serial default, and
        // both callbacks then update the list and views.
        new CallApiGet(context, url, new CallApiGet.CallApiListener() {

            @Override
            public void onFinish(String result) {
                // Parsed items are appended before the paging fields are read. If the data object
                // can't be read, the items JSONParser found are still added, but curr_start_index
                // and total_items keep their old values.
                wallNotifications.addAll(JSONParser.parseWallNotifications(context, result));
                adapter.setLoading(false);
                try {
                    JSONObject object = new JSONObject(result).getJSONObject("data");
                    curr_start_index = object.getInt("endIndex");
                    total_items = object.getInt("totalRecords");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Visibility follows the size after the append, so an empty first page shows the
                // no-notifications text in place of an empty list.
                if (wallNotifications.size() > 0) {
                    rl_no_data.setVisibility(View.GONE);
                    text_no_data.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                    rl_no_data.setVisibility(View.VISIBLE);
                    text_no_data.setVisibility(View.VISIBLE);
                    text_no_data.setText(context.getResources().getString(R.string.no_notifications));
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onException(int responseCode, Exception e) {
                adapter.setLoading(false);
                // A failure replaces the list with the no-response text only when nothing has been
                // loaded; pages already shown stay visible.
                if (wallNotifications.size() < 1) {
                    rl_no_data.setVisibility(View.VISIBLE);
                    text_no_data.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    String msg = context.getResources().getString(R.string.no_response_title) +
                            "\n\n" + context.getResources().getString(R.string.no_response_message);
                    text_no_data.setText(msg);
                }
                progressBar.setVisibility(View.GONE);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Registration happens before super.onCreate, and any exception here is swallowed so
            // fragment creation continues.
            getActivity().registerReceiver(wallNotificationUpdateRec, WallNotificationUpdateRecFilter);
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped the same way, so unregistering a receiver that was never registered doesn't
            // break onDestroy.
            getActivity().unregisterReceiver(wallNotificationUpdateRec);
        } catch (Exception e) {
        }
    }

}
