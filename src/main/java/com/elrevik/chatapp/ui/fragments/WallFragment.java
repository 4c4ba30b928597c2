/*
 * Shows a paged, pull-to-refresh feed of wall posts, loading ten at a time from the server into
 * the list held by DataHolder and shown through WallAdapter. A full reload clears that list,
 * resets the static paging counters and calls loadWall. It runs on first view creation when
 * online, on swipe refresh, and when a "newwalladded" broadcast arrives. Further pages load when
 * the adapter reports load-more and fewer posts are held than the server's total. Three broadcast
 * receivers are registered with the activity in onCreate and unregistered in onDestroy;
 * "wallupdated" redraws the list and "tabChanged" updates the add button.
 */
package com.elrevik.chatapp.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevik.chatapp.R;
import com.elrevik.chatapp.adapter.WallAdapter;
import com.elrevik.chatapp.json.JSONParser;
import com.elrevik.chatapp.model.Walls;
import com.elrevik.chatapp.task.CallApiGet;
import com.elrevik.chatapp.ui.activities.AddWallActivity;
import com.elrevik.chatapp.ui.activities.MyApllication;
import com.elrevik.chatapp.ui.activities.WallDetailActivity;
import com.elrevik.chatapp.utils.AppConstants;
import com.elrevik.chatapp.utils.AppUtils;
import com.elrevik.chatapp.utils.DataHolder;
import com.elrevik.chatapp.utils.LocalDB;

import org.json.JSONObject;

public class WallFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private View containerView;
    private WallAdapter wallsAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView textViewError;
    private FloatingActionButton addWall;
    private ListView listView;
    private Context context;

    /**
     * Static, so these values outlive any one fragment instance and are shared by all of them;
     * every full reload resets them to 0 and 10. curr_start_index holds the server's last endIndex
     * and total_items its totalRecords.
     */
    private static int curr_start_index = 0, total_items = 10;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.fragment_wall,container,false);
        context = getActivity();
        initObject();
        initListener();
        if(AppUtils.isInternetAvailable(context)){
            // Posted to the view's message queue, so the spinner is turned on only after the view
            // has been laid out.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
            // The list lives in DataHolder, not in this fragment, so without this clear it would
            // still hold posts from an earlier load and the new page would duplicate them.
            DataHolder.getInstance().getWallsList().clear();
            wallsAdapter.notifyDataSetChanged();
            curr_start_index = 0;
            total_items = 10;
            loadWall();
        }
        else{
            // DataHolder's list is not cleared on this path, so any posts it already holds stay in
            // the adapter alongside the error text.
            textViewError.setVisibility(View.VISIBLE);
            String errorMsg = getResources().getString(R.string.no_internet_title) + "\n\n" + getResources().getString(R.string.no_internet_message);
            textViewError.setText(errorMsg);
        }

        return containerView;
    }

    private void initObject(){
        addWall = (FloatingActionButton) containerView.findViewById(R.id.fab_add_wall);
        listView = (ListView) containerView.findViewById(R.id.recyclerView);
        textViewError = (TextView) containerView.findViewById(R.id.textViewError);

        swipeRefreshLayout = (SwipeRefreshLayout)containerView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        // Every later change goes to DataHolder's list, followed by notifyDataSetChanged on this
        // adapter.
        wallsAdapter = new WallAdapter(context,DataHolder.getInstance().getWallsList());
        listView.setAdapter(wallsAdapter);

        textViewError.setTypeface(MyApllication.ROBOTO_REGULAR_FONT);

        // The add button appears only when LocalDB grants wall-post permission; TabChangedRec
        // re-checks this each time page 0 is shown.
        if(LocalDB.getInstance().getUserWallPostPermission(context)){
            addWall.setVisibility(View.VISIBLE);
        }
        else{
            addWall.setVisibility(View.GONE);
        }
    }

    private void initListener(){
        addWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,AddWallActivity.class));
            }
        });

        wallsAdapter.setOnLoadMoreListener(new WallAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // If the server reported totalRecords 25 and 10 posts are held, another page
                // loads; once 25 are held, no further requests are made. Before any response,
                // total_items is 10.
                if(AppUtils.isInternetAvailable(context) && DataHolder.getInstance().getWallsList().size() < total_items){
                    loadWall();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long l) {
                Walls w = (Walls) adapter.getItemAtPosition(position);
                if(w != null){
                    Intent intent = new Intent(context,WallDetailActivity.class);
                    intent.putExtra("wallId",w.getId());
                    // The position is passed as a String, so the receiving activity has to read it
                    // as a string extra.
                    intent.putExtra("pos",String.valueOf(position));
                    startActivity(intent);
                }
            }
        });
    }

    private void loadWall(){
        // startIndex is one past the last endIndex: the first load asks for 1, and after a reply
        // with endIndex 10 the next asks for 11. The count is fixed at 10.
        String url = AppConstants.BASE_URL + "wall?startIndex=" + (curr_start_index+1) + "&count=10";
        Log.d("MoreWall",url);
        // Set to loading before the request and cleared again in both callbacks.
        wallsAdapter.setLoading(true);
        new CallApiGet(context, url, new CallApiGet.CallApiListener() {
            @Override
            public void onFinish(String result) {
                wallsAdapter.setLoading(false);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject = jsonObject.getJSONObject("data");
                    // If the response lacks these fields, the counters keep their old values, and
                    // the posts are still parsed and appended below.
                    curr_start_index = jsonObject.getInt("endIndex");
                    total_items = jsonObject.getInt("totalRecords");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                // Appends rather than replaces, so each page adds to the earlier ones; full
                // reloads rely on the clear done before loadWall is called.
                DataHolder.getInstance().getWallsList().addAll(JSONParser.parseWalls(result));
                wallsAdapter.notifyDataSetChanged();

                // The error text appears only when nothing at all is held after this page.
                if(DataHolder.getInstance().getWallsList().size() > 0){
                    textViewError.setVisibility(View.GONE);
                }
                else{
                    textViewError.setVisibility(View.VISIBLE);
                    textViewError.setText(context.getResources().getString(R.string.no_walls));
                }
            }

            @Override
            public void onException(int responseCode, Exception e) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                wallsAdapter.setLoading(false);
                // A failed page after earlier successes keeps the existing posts and shows no
                // error; only an empty list shows the no-response text.
                if(DataHolder.getInstance().getWallsList().size() < 1) {
                    textViewError.setVisibility(View.VISIBLE);
                    String errorMsg = context.getResources().getString(R.string.no_response_title) + "\n\n" + context.getResources().getString(R.string.no_response_message);
                    textViewError.setText(errorMsg);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRefresh() {
        // When offline, a refresh leaves the current posts untouched and only stops the spinner.
        if(AppUtils.isInternetAvailable(context)){
            DataHolder.getInstance().getWallsList().clear();
            wallsAdapter.notifyDataSetChanged();
            curr_start_index = 0;
            total_items = 10;
            loadWall();
        }else{
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**For New wall added intent**/
    NewWallAddedRec newWallAddedRec = new NewWallAddedRec();
    /**
     * Receivers and filters are created with the fragment instance, so they already exist when
     * onCreate registers them.
     */
    IntentFilter newWallAddedFilter = new IntentFilter("newwalladded");

    public class NewWallAddedRec extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Performs the same reset as onRefresh, but when offline nothing happens at all, not
            // even stopping the spinner.
            if(AppUtils.isInternetAvailable(context)){
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
                DataHolder.getInstance().getWallsList().clear();
                wallsAdapter.notifyDataSetChanged();
                curr_start_index = 0;
                total_items = 10;
                loadWall();
            }
        }
    }

    /**
     * For wall updated intent
     **/
    WallUpdatedRec wallUpdatedRec = new WallUpdatedRec();
    IntentFilter wallUpdatedFilter = new IntentFilter("wallupdated");

    public class WallUpdatedRec extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws from the current list; no request is made.
            wallsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For TabChanged intent
     **/
    TabChangedRec tabChangedRec = new TabChangedRec();
    IntentFilter tabChangedFilter = new IntentFilter("tabChanged");

    public class TabChangedRec extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "page" extra must be a numeric string, since it is parsed with Integer.parseInt.
            int page = Integer.parseInt(intent.getExtras().getString("page"));
            // On page 0 the spinner is stopped directly, without posting, and the add button's
            // visibility is recomputed from LocalDB.
            if (page == 0) {
                swipeRefreshLayout.setRefreshing(false);

                if (LocalDB.getInstance().getUserWallPostPermission(context)) {
                    addWall.setVisibility(View.VISIBLE);
                } else {
                    addWall.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Each registration has its own try, so one failure does not stop the other receivers
            // from being registered; failures are swallowed.
            getActivity().registerReceiver(newWallAddedRec, newWallAddedFilter);
        } catch (Exception e) {
        }
        try {
            getActivity().registerReceiver(wallUpdatedRec, wallUpdatedFilter);
        } catch (Exception e) {
        }
        try {
            getActivity().registerReceiver(tabChangedRec, tabChangedFilter);
        } catch (Exception e) {
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        try {
            // Matches the registration in onCreate; separate try blocks let the remaining
            // receivers be removed even if one was never registered.
            getActivity().unregisterReceiver(newWallAddedRec);
        } catch (Exception e) {
        }

        try {
            getActivity().unregisterReceiver(wallUpdatedRec);
        } catch (Exception e) {
        }

        try {
            getActivity().unregisterReceiver(tabChangedRec);
        } catch (Exception e) {
        }

        super.onDestroy();
    }


}
