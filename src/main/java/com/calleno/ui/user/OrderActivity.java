/*
 * Shows the signed-in user's orders in a pull-to-refresh list, fetched from the server. A tap
 * opens an order's details, and a long press deletes the order after the user confirms. Loading
 * starts from onResume, which posts a delayed message to DelayHandler. The handler starts a
 * refresh only when mRefreshDataRequired is set and no refresh is already running; the refresh
 * reaches onRefresh, which resets mIndex to 1 and calls onLoad. A successful load clears the flag,
 * while onRestart and a successful delete set it again.
 */
package com.calleno.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calleno.R;
import com.calleno.adapter.OrderAdapter;
import com.calleno.bean.OrderList;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.order.OrderDetailActivity;
import com.calleno.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected static final String TAG = OrderActivity.class.getSimpleName();
    /**
     * The same list object is handed to OrderAdapter in onInitViewData, and onLoad edits it in
     * place. Reassigning this field would leave the adapter showing the old list.
     */
    private ArrayList<OrderList> items = new ArrayList<>();
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    private LayoutInflater mInflater;
    private OrderAdapter mAdapter;
    private LinearLayout emptyView;
    /**
     * Page counter: with 1, the next successful load replaces the list's contents; with any other
     * value, it appends to them.
     */
    private int mIndex = 1;
    /**
     * Starts true so the first onResume after creation loads data. DelayHandler ignores refresh
     * messages while this is false.
     */
    private boolean mRefreshDataRequired = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
    }

    private DelayHandler mHandler;

    @Override
    public void onInit() {
        mHandler = new DelayHandler();
        mInflater = getLayoutInflater();
        setTitle("我的订单");
        setUp();
    }

    @Override
    public void onFindViews() {
        emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // Only a pull down from the top of the list triggers onRefresh.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(this);
        mListView = mPullRefreshListView.getRefreshableView();
    }

    @Override
    public void onInitViewData() {
        mAdapter = new OrderAdapter(getActivity(), items);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onBindListener() {
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but reloads only if the flag is set. Coming back from another
        // screen reloads, because onRestart runs before onResume and sets the flag.
        onRefreshData();
    }

    public void onLoad() {
        String tag = "tag_request_favorite";
        com.calleno.net.Callback callback = new com.calleno.net.Callback() {

            @Override
            public void onSuccess(BaseResponse response) {
                mRefreshDataRequired = false;
                // A first-page load (pull refresh or automatic refresh) drops the old entries
                // before adding the new ones, so the list does not show duplicates.
                if (mIndex == 1) {
                    items.clear();
                }
                // The TypeToken is an anonymous subclass so that Gson can keep the generic
                // List<OrderList> type, which erasure would otherwise lose.
                List<OrderList> orders = response.getListResponse(new TypeToken<List<OrderList>>() {
                });
                if (orders != null && orders.size() > 0) {
                    items.addAll(orders);
                } else {
                    // A null or empty result attaches emptyView as the placeholder. ListView shows
                    // it only while the adapter has no items, so on later pages with existing
                    // items it stays hidden.
                    mListView.setEmptyView(emptyView);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onFinished() {
                // Ends the pull-to-refresh state after success or failure. If it were skipped,
                // isRefreshing would stay true and DelayHandler would skip every later automatic
                // refresh.
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFailed(String error) {
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                // "code" picks the server operation under MypronServlet: 5 here to list orders,
                // and 16 in requestDeleteOrder to delete one.
                params.put("code", "5");
                params.put("hardware", "1");
                params.put("uid", mSpUtil.getUserIdStr());
                return params;
            }
        };
        NetRequest.getInstance(getActivity()).get(callback, tag);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        mIndex = 1;
        onLoad();
    }

    @Override
    public void onLastItemVisible() {
        mIndex++;
        onLoad();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mRefreshDataRequired = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void onRefreshData() {
        // Posts the refresh check 200 ms later instead of running it at once. If two messages
        // arrive close together, the second one sees isRefreshing and does nothing.
        mHandler.sendEmptyMessageDelayed(DelayHandler.DELAY_AUTO_REFRESH, 200);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrderList item = (OrderList) parent.getAdapter().getItem(position);
        // Positions that do not map to an OrderList (null item) are ignored.
        if (item != null) {
            Intent intent = new Intent();
            intent.setClass(this, OrderDetailActivity.class);
            // OrderDetailActivity receives the order under the extra key "orderId".
            intent.putExtra("orderId", item.orderId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        OrderList item = (OrderList) parent.getAdapter().getItem(position);
        if (item != null) {
            showDeleteOrderDialog(item);
        }
        // Returning true consumes the long press, so onItemClick does not also open the detail
        // screen for the same touch.
        return true;
    }

    private void showDeleteOrderDialog(final OrderList item) {
        // The message names the order's branch. The delete request is sent only from the dialog's
        // confirm listener.
        ConfirmDialog dialog = new ConfirmDialog(OrderActivity.this, "确认删除" + item.branch + "的订单吗？", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestDeleteOrder(item);
            }
        });
        dialog.show();

    }

    public void requestDeleteOrder(final OrderList item) {
        String tag = "tag_request_favorite";
        com.calleno.net.Callback callback = new com.calleno.net.Callback() {

            @Override
            public void onSuccess(BaseResponse response) {
                showToast("删除成功");
                // The flag must be set before scheduling, because the last successful load cleared
                // it and DelayHandler would otherwise drop the message and keep the deleted order
                // on screen.
                mRefreshDataRequired = true;
                onRefreshData();
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在删除...");
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onFailed(String error) {
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                params.put("code", "16");
                params.put("hardware", "1");
                params.put("uid", mSpUtil.getUserIdStr());
                // The server identifies which order to delete from this orderId together with the
                // uid.
                params.put("orderId", item.orderId);
                return params;
            }
        };
        NetRequest.getInstance(getActivity()).get(callback, tag);
    }

    /**
     * Created in onInit, so its messages run on that thread's looper. As an inner class it reads
     * the activity's fields directly.
     */
    private class DelayHandler extends Handler {
        public static final int DELAY_AUTO_REFRESH = 10001;

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DELAY_AUTO_REFRESH:
                    // Reloads only when a refresh was requested and none is already in progress,
                    // so repeated resumes or deletes do not start overlapping loads.
                    if (mRefreshDataRequired && !mPullRefreshListView.isRefreshing()) {
                        mPullRefreshListView.demo();
                        // Puts the view into its refreshing state without scrolling. The library
                        // then calls onRefresh, which resets mIndex and runs onLoad.
                        mPullRefreshListView.setRefreshing(false);
                    }
                    break;
            }
        }
    }
}
