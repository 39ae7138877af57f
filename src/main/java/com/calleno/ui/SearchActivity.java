/*
 * Runs a shop search screen: an empty field shows a grid of hot keywords, typing schedules a
 * delayed suggestion request, and the search button or directSearch asks for result pages that
 * keep loading as the last row comes into view. onInit builds the handler before calling setUp,
 * and the onFindViews, onInitViewData and onBindListener hooks fill in views and listeners.
 * DelayHandler turns delayed messages into the three network requests, and all of them read mIndex
 * as the page number. Suggestions and results take turns on one ListView, so its current adapter
 * decides whether more pages load, and the searching flag keeps a late suggestion from taking the
 * list.
 */
package com.calleno.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calleno.R;
import com.calleno.adapter.HotShopAdapter;
import com.calleno.adapter.KeywordAdapter;
import com.calleno.adapter.SuggestionAdapter;
import com.calleno.bean.Shop;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener,
        View.OnFocusChangeListener {

    protected static final String TAG = SearchActivity.class.getSimpleName();

    private EditText etSearch;
    private ImageView ivClear;
    private TextView btnSearch;
    private LinearLayout llKeywords, emptyView;
    private ListView lvKeywords;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    /**
     * Created in onInit and bound to the looper of the thread that runs it, so anything that posts
     * to it must run after onInit.
     */
    private DelayHandler mHandler;
    /**
     * Cells of the keyword grid: a heading string, then keyword strings, then blank strings that
     * pad the count to a multiple of 4.
     */
    private ArrayList<Object> mKeywordList;
    private ArrayList<Object> mSuggestionList;
    private KeywordAdapter mKeywordAdapter;
    protected SuggestionAdapter mSuggestionAdapter;
    /**
     * Page number for search and suggestion requests, starting at 1; reset to 1 for any new query
     * and raised by onLastItemVisible, with requestSearch stepping it back when a later page is
     * not sent or fails.
     */
    private int mIndex = 1;
    /**
     * True from the moment requestSearch sends until its onFinished; while set, typing schedules
     * no suggestion and a suggestion reply leaves the list adapter alone.
     */
    protected boolean searching = false;

    /**
     * Result shops; only a page-1 success clears them, so later pages append.
     */
    private ArrayList<Shop> items = new ArrayList<Shop>();
    private HotShopAdapter mAdapter;

    /**
     * The lists are built here, before any lifecycle hook, so onInitViewData can hand them to
     * adapters and onResume can read their size.
     */
    public SearchActivity() {
        super();
        mKeywordList = new ArrayList<Object>();
        mSuggestionList = new ArrayList<Object>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
    }

    @Override
    public void onInit() {
        mHandler = new DelayHandler();
        setUp();
    }

    @Override
    public void onFindViews() {
        etSearch = (EditText) findViewById(R.id.et_search);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        btnSearch = (TextView) findViewById(R.id.tv_action);
        llKeywords = (LinearLayout) findViewById(R.id.ll_keywords);
        lvKeywords = (ListView) findViewById(R.id.lv_keywords);
        emptyView = (LinearLayout) findViewById(R.id.ll_no_data);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // With pull modes disabled, further results load through the last-item listener rather
        // than by pulling.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setOnLastItemVisibleListener(this);
        mListView = mPullRefreshListView.getRefreshableView();
    }

    @Override
    public void onInitViewData() {
        etSearch.clearFocus();
        llKeywords.setVisibility(View.VISIBLE);
        mPullRefreshListView.setVisibility(View.GONE);

        mKeywordAdapter = new KeywordAdapter(this, mKeywordList);
        lvKeywords.setAdapter(mKeywordAdapter);

        // The results adapter goes on first, so the adapter check in onLastItemVisible passes
        // until a suggestion adapter replaces it.
        mAdapter = new HotShopAdapter(getActivity(), items);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onBindListener() {
        btnSearch.setOnClickListener(this);
        ivClear.setOnClickListener(this);
        etSearch.setOnFocusChangeListener(this);
        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                ivClear.setVisibility(editable.length() > 0 ? View.VISIBLE
                        : View.GONE);

                // Each edit made while no search is in flight restarts the 500 ms suggestion timer
                // at page 1; setText in directSearch lands here too, and startSearch then removes
                // the suggestion it schedules.
                if (!searching && editable.length() > 0) {
                    mIndex = 1;
                    startSearchSuggestion();
                }

                // An emptied field, including one cleared by the icon, brings back the keyword
                // panel; the list keeps its adapter and items.
                if (editable.length() == 0) {
                    llKeywords.setVisibility(View.VISIBLE);
                    mPullRefreshListView.setVisibility(View.GONE);
                }

            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keywords are fetched 200 ms after resuming whenever the list is still empty, so a load
        // that failed, or whose reply came while the field had text, is tried again on the next
        // resume.
        if (mKeywordList == null || mKeywordList.size() == 0) {
            mHandler.sendEmptyMessageDelayed(
                    DelayHandler.DELAY_LOAD_KEYWORDS, 200);
        }
    }

    /**
     * Maps each message code to its request method; callers that remove a code before posting it
     * again keep only the latest one queued.
     */
    private class DelayHandler extends Handler {

        public static final int DELAY_AUTO_REFRESH = 10001;
        public static final int DELAY_LOAD_KEYWORDS = 10002;
        public static final int DELAY_SEARCH_SUGGESTION = 10003;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case DELAY_AUTO_REFRESH:
                    requestSearch();
                    break;
                case DELAY_LOAD_KEYWORDS:
                    requestKeywords();
                    break;
                case DELAY_SEARCH_SUGGESTION:
                    requestSearchSuggestion();
                    break;
            }

        }
    }

    private void requestKeywords() {
        String tag = "tag_request_keywords";

        Callback callback = new Callback() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onFinished() {
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFailed(String msg) {

            }

            @Override
            public void onSuccess(BaseResponse response) {

                if (mIndex == 1) {
                    mKeywordList.clear();
                }

                // The reply is used only if the field is still empty when it arrives; otherwise
                // the grid is not filled.
                if (TextUtils.isEmpty(etSearch.getText().toString())) {
                    mKeywordList.add("热门搜索");

                    List<String> list = response.getListResponse("data",
                            new TypeToken<List<String>>() {
                            });
                    if (list != null && list.size() > 0) {
                        mKeywordList.addAll(list);
                    }
                    // pad with blank cells up to a multiple of 4
                    int emptySize = (4 - mKeywordList.size() % 4) % 4;
                    // Example: the heading plus 9 keywords makes 10 cells, (4 - 10 % 4) % 4 = 2,
                    // so two blanks bring it to 12; with 8 cells the outer % 4 turns 4 into 0 and
                    // nothing is added.
                    if (emptySize > 0) {
                        for (int i = 0; i < emptySize; i++) {
                            mKeywordList.add("");
                        }
                    }
                    mKeywordAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public Map<String, String> getParams() {
                // Unlike the search and suggestion requests, this one always asks for page 1 and
                // takes its city from mSpUtil.
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "HomeServlet");
                params.put("code", "2");
                params.put("page", "1");
                params.put("hardware", "1");
                params.put("cityId", mSpUtil.getCityId());
                return params;
            }
        };

        NetRequest.getInstance(getActivity()).get(callback, tag);
    }

    public void requestSearch() {
        // The text is read once here, so getParams sends this query even if the field changes
        // before the request is built.
        final String search = etSearch.getText().toString();
        // An empty field sends nothing and leaves searching unset; a next page not asked for is
        // asked for again next time.
        if (TextUtils.isEmpty(search)) {
            if (mIndex > 1) {
                mIndex--;
            }
            return;
        }
        // Set before sending so that typing during the request schedules no suggestion; onFinished
        // clears it on success and on failure.
        searching = true;

        String tag = "tag_request_search";

        Callback callback = new Callback() {

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在搜索...");
            }

            @Override
            public void onFinished() {
                searching = false;
                toCloseProgressMsg();
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFailed(String msg) {
                // A next page that failed is asked for again next time.
                if (mIndex > 1) {
                    mIndex--;
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {

                // A page-1 reply replaces the results; any later page appends to them.
                if (mIndex == 1) {
                    items.clear();
                }

                // Any success, whatever the page, switches the screen from the keyword panel to
                // the list.
                llKeywords.setVisibility(View.GONE);
                mPullRefreshListView.setVisibility(View.VISIBLE);

                List<Shop> datas = response.getListResponse("data",
                        new TypeToken<List<Shop>>() {
                        });
                if (datas != null && datas.size() > 0) {
                    items.addAll(datas);
                } else {
                    // ListView shows the empty view only while its adapter has no rows, so an
                    // empty later page still shows the shops already loaded.
                    mListView.setEmptyView(emptyView);
                }

                // A new adapter replaces any suggestion adapter on the shared ListView; when the
                // results are on it already, a further page is drawn in place.
                if (mListView.getAdapter() == mAdapter) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter = new HotShopAdapter(getActivity(), items);
                    mListView.setAdapter(mAdapter);
                }
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "HomeServlet");
                params.put("code", "4");
                params.put("page", Integer.toString(mIndex));
                params.put("hardware", "1");
                params.put("shopname", Utils.encode(search));
                params.put("cityId", "137");
                return params;
            }
        };

        NetRequest.getInstance(getActivity()).get(callback, tag);

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A refresh restarts the query from page 1.
        mIndex = 1;
        requestSearch();
    }

    @Override
    public void onLastItemVisible() {
        // Suggestions share the list; only results load further pages.
        if (mListView.getAdapter() != mAdapter) {
            return;
        }
        // Example: results on page 2 reach their end, mIndex becomes 3 and page 3 is requested; if
        // that request fails, onFailed sets mIndex back to 2.
        mIndex++;
        requestSearch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                // Setting empty text runs afterTextChanged with length 0, which shows the keyword
                // panel.
                etSearch.setText(null);
                break;
            case R.id.tv_action:
                // A new search starts at page 1, and the typed text's pending suggestion is dropped.
                mIndex = 1;
                mHandler.removeMessages(DelayHandler.DELAY_SEARCH_SUGGESTION);
                requestSearch();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending delayed request so none runs after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startSearchSuggestion() {
        // Removing the pending message first means only the last edit within 500 ms sends a
        // request; for example, letters typed at 0, 200 and 400 ms give one request at 900 ms.
        mHandler.removeMessages(DelayHandler.DELAY_SEARCH_SUGGESTION);
        mHandler.sendEmptyMessageDelayed(DelayHandler.DELAY_SEARCH_SUGGESTION,
                500);
    }

    private void startSearch() {
        // The pending suggestion is cancelled so it cannot take the list, and the search is sent
        // 500 ms later.
        mHandler.removeMessages(DelayHandler.DELAY_SEARCH_SUGGESTION);
        mHandler.sendEmptyMessageDelayed(DelayHandler.DELAY_AUTO_REFRESH, 500);
    }

    public void requestSearchSuggestion() {
        final String search = etSearch.getText().toString();

        String tag = "tag_request_search_suggestion";

        Callback callback = new Callback() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onFinished() {
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFailed(String msg) {

            }

            @Override
            public void onSuccess(BaseResponse response) {

                // Typing always sets mIndex to 1 before it schedules a suggestion, so in that path
                // each reply replaces the list.
                if (mIndex == 1) {
                    mSuggestionList.clear();
                }

                llKeywords.setVisibility(View.GONE);
                mPullRefreshListView.setVisibility(View.VISIBLE);
                // If a search started while this reply was in flight, the reply is dropped after
                // the panels switch, so the results keep the list.
                if (searching) {
                    return;
                }

                List<String> list = response.getListResponse("data",
                        new TypeToken<List<String>>() {
                        });
                if (list != null && list.size() > 0) {
                    mSuggestionList.addAll(list);
                }

                // A new adapter goes on the list each time, which stops onLastItemVisible from
                // paging until requestSearch puts the results adapter back.
                mSuggestionAdapter = new SuggestionAdapter(getActivity(),
                        mSuggestionList);
                mListView.setAdapter(mSuggestionAdapter);
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "HomeServlet");
                params.put("code", "3");
                params.put("page", Integer.toString(mIndex));
                params.put("hardware", "1");
                params.put("shopname", Utils.encode(search));
                params.put("cityId", "137");
                return params;
            }
        };

        NetRequest.getInstance(getActivity()).get(callback, tag);
    }

    /**
     * Fills the field with the keyword, hides the keyboard and searches from page 1 after the 500
     * ms delay.
     */
    public void directSearch(String keyword) {
        mIndex = 1;
        etSearch.setText(keyword);
        Utils.hideSoft(getActivity(), etSearch);
        startSearch();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Moves the cursor to the end of the text when the field gains focus.
        if (hasFocus && v instanceof EditText) {
            EditText et = (EditText) v;
            Selection.setSelection(et.getEditableText(), et.getEditableText()
                    .length());
        }
    }

}
