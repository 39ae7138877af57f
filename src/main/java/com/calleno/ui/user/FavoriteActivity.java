/*
 * Shows the user's favourite shops as a pull-to-refresh list loaded page by page. Pulling down
 * resets to page 1 and reloads; the last row coming into view asks for the next page unless a load
 * is running. Every resume posts a 200 ms delayed message, and the handler starts a refresh only
 * when mRefreshDataRequired is set. That flag holds on the first visit and after onRestart, and
 * each successful load clears it. Page 1 results replace the list, later pages append, and an
 * empty or failed later page steps the page number back.
 */
package com.calleno.ui.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calleno.R;
import com.calleno.adapter.HotShopAdapter;
import com.calleno.bean.Shop;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
    protected static final String TAG = FavoriteActivity.class.getSimpleName();
    private PullToRefreshListView mPullRefreshListView;
    private HotShopAdapter mAdapter;
    /**
     * Backing list handed to the adapter; onLoad clears it for page 1 and appends later pages,
     * then notifies the adapter.
     */
    private ArrayList<Shop> items = new ArrayList<Shop>();
    /**
     * One-based page number sent as the page parameter; onRefresh sets it to 1 and
     * onLastItemVisible advances it before loading.
     */
    private int mIndex = 1;
    /**
     * True while a page loads, so the last row showing again meanwhile asks for no other page.
     */
    private boolean mLoading;
    private ListView mListView;
    private LinearLayout emptyView;
    private LayoutInflater mInflater;

    /**
     * Starts true so the first resume loads; a successful load clears it, so a resume after only a
     * pause leaves the list as it is.
     */
    private boolean mRefreshDataRequired = true;
    private DelayHandler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
    }

    @Override
    public void onInit() {
        mHandler = new DelayHandler();
        mInflater = getLayoutInflater();
        setTitle("我的收藏");
        setUp();
    }

    @Override
    public void onFindViews() {
        emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setOnLastItemVisibleListener(this);
        mListView = mPullRefreshListView.getRefreshableView();
    }

    @Override
    public void onInitViewData() {
        mAdapter = new HotShopAdapter(getActivity(), items);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onBindListener() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefreshData();
    }

    public void onLoad() {
        String tag = "tag_request_favorite";

        Callback callback = new Callback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                params.put("code", "1");
                params.put("page", Integer.toString(mIndex));
                params.put("hardware", "1");
                params.put("uid", mSpUtil.getUserIdStr());
                return params;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                mRefreshDataRequired = false;
                // Clearing only for page 1 makes a pull-down replace the list while later pages
                // append, e.g. pages 1 and 2 of ten shops each give twenty rows.
                if (mIndex == 1) {
                    items.clear();
                }

                List<Shop> shopList = response.getListResponse(new TypeToken<List<Shop>>() {
                });
                if (shopList != null && shopList.size() > 0) {
                    items.addAll(shopList);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // With no shops the empty view is attached; on page 1 the list was just
                    // cleared, so the list then shows that view.
                    mListView.setEmptyView(emptyView);
                    mAdapter.notifyDataSetChanged();
                    // An empty later page is asked for again when the last row shows next time.
                    if (mIndex > 1) {
                        mIndex--;
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                // The page that failed is asked for again when the last row shows next time.
                if (mIndex > 1) {
                    mIndex--;
                }
            }

            @Override
            public void onFinished() {
                // Clears the loading guard and ends the pull-down indicator together, so the next
                // page can be asked for.
                mLoading = false;
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onPreExecute() {
                mLoading = true;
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
        // While a page loads, further last-row events are dropped without touching mIndex;
        // otherwise e.g. page 2 loaded moves on to 3.
        if (mLoading) {
            return;
        }
        mIndex++;
        onLoad();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after the screen was stopped marks the list stale, so the resume that
        // follows reloads it.
        mRefreshDataRequired = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void onRefreshData() {
        // Posted on every resume; whether it reloads is decided when the message arrives.
        mHandler.sendEmptyMessageDelayed(DelayHandler.DELAY_AUTO_REFRESH, 200);
    }

    private class DelayHandler extends Handler {
        public static final int DELAY_AUTO_REFRESH = 10001;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DELAY_AUTO_REFRESH:
                // Skips when nothing is stale or a refresh is already showing, so a pull started
                // by the user is not doubled.
                if (mRefreshDataRequired && !mPullRefreshListView.isRefreshing()) {
                    mPullRefreshListView.demo();
                    mPullRefreshListView.setRefreshing(false);
                }
                break;
            }
        }
    }
}
