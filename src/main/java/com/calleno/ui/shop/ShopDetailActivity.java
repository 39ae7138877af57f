/*
 * Shows one shop's detail page and lets the user build a cart for that shop. onLoad fetches the
 * shop detail, food categories and foods in one request, fills the list header with the shop's
 * data and the list with each category followed by its foods, then rebuilds the cart totals. The
 * list adapter posts ADD_FOOD and REMOVE_FOOD messages to ChooseFoodHandler, which changes the
 * shared mShoppingCount and mTotalPrice fields, writes the change to both the AppController cart
 * and a ShoppingCartDb, and starts the fly-to-cart animation. Checkout opens ConfirmFoodActivity
 * only once the total reaches the shop's up_price, and a RESULT_OK from there closes this page
 * with the same result.
 */
package com.calleno.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;
import com.calleno.AppController;
import com.calleno.R;
import com.calleno.adapter.FoodListAdapter;
import com.calleno.bean.Food;
import com.calleno.bean.FoodType;
import com.calleno.bean.Shop;
import com.calleno.bean.ShopDetail;
import com.calleno.bean.ShoppingCart;
import com.calleno.db.ShoppingCartDb;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.base.LoginActivity;
import com.calleno.ui.order.ConfirmFoodActivity;
import com.calleno.util.UiHelper;
import com.calleno.util.Constants;
import com.calleno.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商家详情页面
 */
public class ShopDetailActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener {

    protected static final String TAG = ShopDetailActivity.class
            .getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell the login return from the checkout return.
     */
    private static final int CODE_LOGIN = 1001;
    private static final int REQUEST_CONFIRM_FOOD = 1000;
    /**
     * A Handler message code, kept apart from ADD_FOOD and REMOVE_FOOD that the handler also receives.
     */
    private static final int ANIM_ADD_FOOD = 1002;

    private Shop mShop;
    private String mShopId;
    private ShopDetail mShopDetail;

    private ImageView mIvUp;
    private ImageView mIvAction;
    private ListView mListView;
    private LinearLayout mLlBottomBar;
    private TextView mTvFooter;
    private LinearLayout mEmptyView;

    private TextView mTvShoppingCount;
    private TextView mTvFloatFood;
    private TextView mTvTotalPrice;
    private Button mBtnToPayment;

    private LinearLayout mLlFoodType;
    private TextView mTvFoodType;

    private TextView mTvViewImageDesc;
    private ImageView mIvImages;
    private TextView mTvShopTitle;
    private TextView mTvSalesVolume;
    private TextView mTvShopDesc;
    private LinearLayout mLlLabel;
    private LinearLayout mLlComment;
    private RatingBar mRating;
    private TextView mTvScore;
    private TextView mTvCommentCount;
    private TextView mTvShopTitle2;
    private TextView mTvDistance;
    private TextView mTvAddress;
    private View divider;
    private ImageView mIvPhone;
    private TextView mTvWarning;

    /**
     * Created in onInit and handed to the FoodListAdapter in onInitViewData, so it must exist
     * before the adapter is built.
     */
    private ChooseFoodHandler mHandler;
    private LayoutInflater mInflater;
    private FoodListAdapter mAdapter;
    /**
     * Flat backing list for the adapter, mixing FoodType rows and Food rows; onUpdateFoodList
     * clears and refills it in place so the adapter keeps the same list reference.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Cart count and total for the current shop. onUpdateBottomBar rebuilds them from the
     * AppController cart, and the handler then adjusts them one unit at a time.
     */
    private int mShoppingCount;
    private float mTotalPrice;
    /**
     * Set from ShopDetail.state == 1 on load and flipped after each successful favorite request.
     */
    private boolean isFavorite = false;

    /**
     * Kept from the last load so that onScroll can map a visible food back to its category name.
     */
    private List<FoodType> foodTypeList;
    private List<Food> foodList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        // The detail request starts as soon as the layout is set.
        onLoad();
    }

    @Override
    public void onInit() {
        mInflater = LayoutInflater.from(this);
        Intent intent = getIntent();
        if (intent != null) {
            // Either extra identifies the shop; every request prefers mShop.waimai_id and falls
            // back to mShopId.
            mShop = (Shop) intent.getSerializableExtra("shop");
            mShopId = intent.getStringExtra("shopId");
        }
        if (mShop == null && TextUtils.isEmpty(mShopId)) {
            finish();
        }
        mHandler = new ChooseFoodHandler();
    }

    @Override
    public void onFindViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("商家详情");
        mIvUp = (ImageView) findViewById(R.id.iv_up);
        mIvAction = (ImageView) findViewById(R.id.iv_action);
        // Header and footer are added to the ListView here, before onInitViewData calls
        // setAdapter, because ListView on older platform versions requires them to be added first.
        // Because the header is added, list position 0 is the header and food rows start at 1.
        View header = mInflater.inflate(R.layout.item_shop_detail_header, null);
        mIvImages = (ImageView) header.findViewById(R.id.iv_images);
        mTvViewImageDesc = (TextView) header
                .findViewById(R.id.tv_view_image_desc);
        mTvShopTitle = (TextView) header.findViewById(R.id.tv_shop_title);
        mTvSalesVolume = (TextView) header.findViewById(R.id.tv_sales_volume);
        mTvShopDesc = (TextView) header.findViewById(R.id.tv_shop_desc);
        mLlLabel = (LinearLayout) header.findViewById(R.id.ll_label);
        mLlComment = (LinearLayout) header.findViewById(R.id.ll_comment);
        mRating = (RatingBar) header.findViewById(R.id.tv_rating);
        mTvScore = (TextView) header.findViewById(R.id.tv_score);
        mTvCommentCount = (TextView) header.findViewById(R.id.tv_comment_count);
        mTvShopTitle2 = (TextView) header.findViewById(R.id.tv_shop_title2);
        mTvDistance = (TextView) header.findViewById(R.id.tv_distance);
        mTvAddress = (TextView) header.findViewById(R.id.tv_address);
        divider = header.findViewById(R.id.divider);
        mIvPhone = (ImageView) header.findViewById(R.id.iv_phone);
        mTvWarning = (TextView) header.findViewById(R.id.tv_warning);

        mEmptyView = (LinearLayout) findViewById(R.id.ll_no_data);
        View footer = mInflater.inflate(R.layout.item_shop_detail_footer, null);
        mTvFooter = (TextView) footer.findViewById(R.id.tv_footer);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.addHeaderView(header);
        mListView.addFooterView(footer);
        mLlFoodType = (LinearLayout) findViewById(R.id.ll_food_type);
        mTvFoodType = (TextView) findViewById(R.id.tv_type);
        mTvFloatFood = (TextView) findViewById(R.id.tv_float_food);

        mLlBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
        mTvShoppingCount = (TextView) findViewById(R.id.tv_shopping_count);
        mTvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        mBtnToPayment = (Button) findViewById(R.id.btn_to_payment);
    }

    @Override
    public void onInitViewData() {
        mIvUp.setVisibility(View.VISIBLE);
        mIvAction.setVisibility(View.VISIBLE);
        mIvAction.setImageResource(R.drawable.ic_star_white);
        // The bar itself gets no click handling; only mBtnToPayment inside it is wired in
        // onBindListener.
        mLlBottomBar.setOnClickListener(null);
        // The bar stays hidden until onUpdateBottomBar finds items for this shop in the cart.
        hideBottomBar();
        mAdapter = new FoodListAdapter(getActivity(), items, mHandler);
        mListView.setAdapter(mAdapter);
    }

    /**
     * The footer text is hidden and shown together with the bottom bar.
     */
    private void hideBottomBar() {
        mTvFooter.setVisibility(View.GONE);
        mLlBottomBar.setVisibility(View.GONE);
    }

    private void showBottomBar() {
        mTvFooter.setVisibility(View.VISIBLE);
        mLlBottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindListener() {
        mIvUp.setOnClickListener(this);
        mIvAction.setOnClickListener(this);
        mIvImages.setOnClickListener(this);
        mLlComment.setOnClickListener(this);
        mIvPhone.setOnClickListener(this);
        mBtnToPayment.setOnClickListener(this);
        mListView.setOnScrollListener(this);
    }

    /**
     * Also called again from onActivityResult after a successful login, so the favorite state is
     * reloaded for the new uid.
     */
    public void onLoad() {
        final String tag = "tag_request_shop_detail";

        NetRequest.getInstance(getActivity()).get(new com.calleno.net.Callback() {

            @Override
            public void onSuccess(BaseResponse response) {
                // Only the first "data1" entry is used. A null or empty list reaches
                // onUpdateShopDetail as null, which shows a toast and finishes the page.
                List<ShopDetail> list = response.getListResponse("data1",
                        new TypeToken<List<ShopDetail>>() {
                        });
                ShopDetail shopDetail = null;
                if (list != null && list.size() > 0) {
                    shopDetail = list.get(0);
                }
                onUpdateShopDetail(shopDetail);
                // Stored in fields as well as passed on, because onScroll reads foodTypeList
                // later.
                foodTypeList = response.getListResponse("data2",
                        new TypeToken<List<FoodType>>() {
                        });
                foodList = response.getListResponse("data3",
                        new TypeToken<List<Food>>() {
                        });
                onUpdateFoodList(foodTypeList, foodList);
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在加载...");
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            // Failures are ignored here; the progress dialog is still closed in onFinished.
            @Override
            public void onFailed(String msg) {

            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "ShopDetailServlet");
                params.put("code", "1");
                params.put("hardware", "1");
                if (mShop != null) {
                    params.put("waimaiId", mShop.waimai_id);
                } else {
                    params.put("waimaiId", mShopId);
                }
                // The uid is sent so that the returned state field reflects this user's favorite.
                params.put("uid", mSpUtil.getUserIdStr());
                return params;
            }
        }, tag);

    }

    /**
     * 更新菜单列表
     */
    private void onUpdateFoodList(List<FoodType> foodTypeList,
            List<Food> foodList) {
        // Builds each category followed by its foods. For example, types A(class 1) and B(class 2)
        // with foods x(1), y(2), z(1) give [A, x, z, B, y]. Foods whose foodType_class matches no
        // category are left out of the grouped list.
        items.clear();
        if (foodTypeList != null && foodTypeList.size() > 0 && foodList != null) {
            List<Object> data = new ArrayList<Object>();
            for (FoodType foodType : foodTypeList) {
                data.add(foodType);
                for (Food food : foodList) {
                    if (foodType.foodType_class == food.foodType_class) {
                        data.add(food);
                    }
                }
            }
            items.addAll(data);
        } else {
            // Without categories, or without a food list, the foods are shown ungrouped. The empty
            // view is set when there are no foods.
            if (foodList != null && foodList.size() > 0) {
                items.addAll(foodList);
            } else {
                // 没有美食列表数据
                mListView.setEmptyView(mEmptyView);
            }
        }

        // The adapter shares the items list, so a notify is enough to redraw it.
        mAdapter.notifyDataSetChanged();
    }

    private void onUpdateShopDetail(ShopDetail shopDetail) {
        // Assigned before the null check because onUpdateBottomBar, called below, reads
        // mShopDetail.shop_id.
        mShopDetail = shopDetail;
        if (shopDetail != null) {
            // A state of 1 marks the shop as a favorite of the current user.
            isFavorite = mShopDetail.state == 1;
            onUpdateFavorite();
            onUpdateBottomBar();
            AppController
                    .getInstance()
                    .getImageLoader()
                    .get(UiHelper.addServerRoot(shopDetail.titleImg),
                            ImageLoader.getImageListener(mIvImages,
                                    R.drawable.ic_image, R.drawable.ic_image));

            mTvShopTitle.setText(shopDetail.branch);
            mTvSalesVolume.setText("已售" + shopDetail.count + "件");
            mTvShopDesc.setText(shopDetail.waimai_district);
            mLlLabel.setVisibility(View.VISIBLE);
            mRating.setRating(shopDetail.stars);
            mRating.setVisibility(View.VISIBLE);
            mTvScore.setText(shopDetail.stars + "分");
            mTvCommentCount.setText(shopDetail.comment + "人评价");
            mTvCommentCount.setVisibility(View.VISIBLE);

            mTvShopTitle2.setText(shopDetail.branch);
            mTvDistance.setText("200m");
            mTvDistance.setVisibility(View.VISIBLE);
            mTvAddress.setText(shopDetail.address);

            divider.setVisibility(View.VISIBLE);
            mIvPhone.setVisibility(View.VISIBLE);

            // up_price is formatted into the up_price string resource as the minimum-order
            // warning.
            mTvWarning.setText(getResources().getString(R.string.up_price,
                    shopDetail.up_price));
        } else {
            showToast("获取商家详情为空");
            finish();
        }
    }

    private void onUpdateFavorite() {
        if (isFavorite) {
            mIvAction.setImageResource(R.drawable.ic_star_white_pressed);
        } else {
            mIvAction.setImageResource(R.drawable.ic_star_white);
        }
    }

    /**
     * Recomputes count and total from the in-memory cart. For example, entries of 2 × 12.5 and 1 ×
     * 3.0 give a count of 3 and a total of 28.0. When mShopDetail is null, nothing changes and the
     * previous values stay on screen.
     */
    private void onUpdateBottomBar() {
        if (mShopDetail != null) {
            mShoppingCount = 0;
            mTotalPrice = 0;

            List<ShoppingCart> list = AppController.getInstance()
                    .findFoodsInShoppingCart(mShopDetail.shop_id);
            if (list != null && list.size() > 0) {
                for (ShoppingCart shoppingCart : list) {
                    mShoppingCount += shoppingCart.count;
                    mTotalPrice += shoppingCart.count * shoppingCart.food.price;
                }
                showBottomBar();
            } else {
                hideBottomBar();
            }
            mTvShoppingCount.setText(Integer.toString(mShoppingCount));
            mTvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(mTotalPrice));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_up:
            finish();
            break;
        case R.id.btn_to_payment:
            if (mShopDetail != null) {
                // up_price arrives as a string and is parsed on each tap. With up_price "20", a
                // total of 18.5 shows the toast, while 20.0 or more opens the confirm page.
                float upPrice = Float.parseFloat(mShopDetail.up_price);
                if (mTotalPrice >= upPrice) {
                    Intent intent = new Intent();
                    intent.setClass(this, ConfirmFoodActivity.class);
                    intent.putExtra("shop", mShopDetail);
                    startActivityForResult(intent, REQUEST_CONFIRM_FOOD);
                } else {
                    showToast("您选购的美食没有达到该商家的起送价格: ¥" + mShopDetail.up_price);
                }
            }
            break;
        case R.id.iv_images:
            requestShopImageList();
            break;
        case R.id.iv_action:
            // A user who is not logged in is sent to LoginActivity instead. A successful login
            // reloads the page, and the star must then be tapped again to toggle.
            if (!mSpUtil.isLogin()) {
                toLogin();
            } else {
                requestFavorite();
            }
            break;
        case R.id.iv_phone:
            if (mShopDetail != null) {
                String phone = mShopDetail.phone;
                // A missing or empty phone number shows a toast instead of dialing.
                if (TextUtils.isEmpty(phone)) {
                    showToast("该商家无电话");
                } else {
                    Utils.call(this, phone);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Loads the shop's image gallery and opens the image browser at index 0. The caption is
     * "【district】shopName", or just shopName when district is empty. Each image path gets the
     * server root prefixed. Nothing opens when the list is null or empty.
     */
    private void requestShopImageList() {
        final String tag = "tag_request_shop_image_list";

        NetRequest.getInstance(getActivity()).get(new com.calleno.net.Callback() {

            @Override
            public void onSuccess(BaseResponse response) {
                String shopName = response.getSimpleDataStr("shopName");
                String district = response.getSimpleDataStr("district");
                String desc = shopName;
                if (!TextUtils.isEmpty(district)) {
                    desc = "【" + district + "】" + shopName;
                }
                List<String> imageList = response
                        .getListResponse(new TypeToken<List<String>>() {
                        });
                if (imageList != null && imageList.size() > 0) {
                    ArrayList<String> images = new ArrayList<String>();
                    for (String image : imageList) {
                        images.add(UiHelper.addServerRoot(image));
                    }
                    UiHelper.toBrowseImage(getActivity(), images, 0, desc);
                }
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在加载...");
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onFailed(String msg) {

            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "ShopDetailServlet");
                params.put("code", "10");
                params.put("hardware", "1");
                params.put("waimaiId", mShop != null ? mShop.waimai_id : mShopId);
                return params;
            }
        }, tag);

    }

    private void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, CODE_LOGIN);
    }

    /**
     * Sends one of two codes depending on the current isFavorite value, read before the toggle.
     * The same tag string is used as in onLoad.
     */
    private void requestFavorite() {
        final String tag = "tag_request_shop_detail";

        NetRequest.getInstance(getActivity()).get(new com.calleno.net.Callback() {

            @Override
            public void onSuccess(BaseResponse response) {
                // The local state flips only on success, so a failed request leaves the star as it
                // was.
                isFavorite = !isFavorite;
                onUpdateFavorite();
                showToast(isFavorite ? "收藏成功" : "取消收藏成功");
            }

            @Override
            public void onPreExecute() {
                toShowProgressMsg("正在加载...");
            }

            @Override
            public void onFinished() {
                toCloseProgressMsg();
            }

            @Override
            public void onFailed(String msg) {

            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("method", "MypronServlet");
                if (!isFavorite) {
                    params.put("code", "2");
                } else {
                    params.put("code", "3");
                }
                params.put("hardware", "1");
                params.put("uid", mSpUtil.getUserIdStr());
                params.put("waimaiId", mShop != null ? mShop.waimai_id : mShopId);
                return params;
            }
        }, tag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CONFIRM_FOOD == requestCode) {
            if (resultCode == RESULT_OK) {
                // Passes the checkout's RESULT_OK on to whoever started this page, then closes it.
                setResult(RESULT_OK);
                finish();
            } else {
                // 更新底部选单
                onUpdateBottomBar();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else if (CODE_LOGIN == requestCode) {
            if (resultCode == RESULT_OK) {
                // Reloads so that the favorite state and other uid-based data match the logged-in
                // user.
                onLoad();
            }
        }
    }

    /**
     * Created on the thread that runs onInit, so messages from the adapter are handled on that
     * thread's looper. All cart edits on this page go through it, keeping the on-screen fields,
     * the AppController cart and ShoppingCartDb in step.
     */
    private class ChooseFoodHandler extends Handler {

        private ShoppingCartDb mDb;

        public ChooseFoodHandler() {
            mDb = new ShoppingCartDb(getActivity());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // ADD_FOOD adds one unit of msg.obj and REMOVE_FOOD removes one. arg1 and arg2 are the window
            // coordinates where the fly-to-cart animation starts.
            case Constants.ADD_FOOD:
                // The bar is shown before the first add so the price label exists for the
                // animation target. For example, a total of 10.0 plus a food at 2.5 becomes 12.5.
                showBottomBar();
                mShoppingCount = mShoppingCount + 1;
                mTvShoppingCount.setText(Integer.toString(mShoppingCount));

                Food food = (Food) msg.obj;
                // The floating label carries the added food's price and is the view that the
                // animation moves.
                mTvFloatFood.setText("¥" + Utils.formatTwoFractionDigits(food.price));
                mTotalPrice = mTotalPrice + food.price;
                mTvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(mTotalPrice));
                addToShoppingCart(food);
                showAddFoodAnimation(msg.arg1, msg.arg2);
                break;
            case Constants.REMOVE_FOOD:
                mShoppingCount = mShoppingCount - 1;
                mTvShoppingCount.setText(Integer.toString(mShoppingCount));
                // The bar hides once the count reaches zero.
                if (mShoppingCount <= 0) {
                    hideBottomBar();
                }

                food = (Food) msg.obj;
                mTotalPrice = mTotalPrice - food.price;
                // Floating-point subtraction can leave a tiny negative total after every item is
                // removed, so the total is clamped at zero.
                if(mTotalPrice < 0.0f) {
                    mTotalPrice = 0.0f;
                }
                mTvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(mTotalPrice));
                removeFromShoppingCart(food);
                break;
            // Runs the animation alone, without changing the cart.
            case ANIM_ADD_FOOD:
                showAddFoodAnimation(msg.arg1, msg.arg2);
                break;
            default:
                break;
            }
        }

        /**
         * Reads the stored count for this shop and food, then writes count + 1: an insert when the
         * count was 0, otherwise an update. It needs mShopDetail, so it depends on the detail load
         * having succeeded.
         */
        private void addToShoppingCart(Food food) {
            int count = mDb.getCount(mShopDetail.shop_id, food.foodId);
            ShoppingCart shoppingCart = new ShoppingCart();
            shoppingCart.shopId = mShopDetail.shop_id;
            shoppingCart.count = count + 1;
            shoppingCart.food = food;
            AppController.getInstance().addToShoppingCart(shoppingCart);
            if (count == 0) {
                mDb.insert(shoppingCart);
            } else {
                mDb.update(shoppingCart);
            }
        }

        /**
         * When more than one unit remains, the row is updated to count − 1. Otherwise every row
         * for the shop is deleted and rewritten from the AppController cart. AppController removes
         * the food first, so the rewrite holds only the remaining foods.
         */
        private void removeFromShoppingCart(Food food) {
            String shopId = mShopDetail.shop_id;
            int count = mDb.getCount(shopId, food.foodId);
            ShoppingCart shoppingCart = new ShoppingCart();
            shoppingCart.shopId = shopId;
            shoppingCart.count = count - 1;
            shoppingCart.food = food;
            AppController.getInstance().removeFromShoppingCart(shoppingCart);
            if (count > 1) {
                mDb.update(shoppingCart);
            } else {
                mDb.delete(shopId);
                mDb.saveAll(AppController.getInstance().findFoodsInShoppingCart(shopId));
            }
        }
    }

    /**
     * Only the first animation after the page opens uses a computed target; later ones aim at the
     * total price label.
     */
    private boolean isFirstAnim = true;

    /**
     * Moves the floating price label from the tapped item to the cart total. For example, left
     * 300, top 900, space 10 and height 60 give a start of (290, 840). On the first call the
     * target is x = label x + 20 and y = screen height − 90, where 3 * height / 2 is integer
     * arithmetic.
     */
    public void showAddFoodAnimation(int left, int top) {
        int[] location = new int[2];
        mTvTotalPrice.getLocationInWindow(location);
        int space = getResources().getDimensionPixelSize(R.dimen.space);
        int height = getResources().getDimensionPixelSize(
                R.dimen.height_list_item);
        float fromX = left - space;
        float toX = location[0];

        float fromY = top - height;
        float toY = location[1] - height;
        if (isFirstAnim) {
            isFirstAnim = false;
            toX = location[0] + 2 * space;
            toY = UiHelper.getDisplayMetrics(this).heightPixels - 3 * height
                    / 2;
        }
        Log.d(TAG, space + "," + height + ",fromX = " + fromX + ",toX = " + toX
                + ",fromY = " + fromY + ",toY = " + toY);

        // The true argument makes the scale and translate share the set's interpolator.
        AnimationSet set = new AnimationSet(true);

        // Shrinks the label to a fifth of its size while it travels. These pivot values are
        // absolute pixels, not fractions.
        ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0.2f, 1f, 0.2f,
                0.5f, 0.5f);
        set.addAnimation(scaleAnim);
        // ABSOLUTE offsets are applied relative to the label's own layout position.
        TranslateAnimation tranAnim = new TranslateAnimation(
                Animation.ABSOLUTE, fromX,
                Animation.ABSOLUTE, toX,
                Animation.ABSOLUTE, fromY,
                Animation.ABSOLUTE, toY);
        set.addAnimation(tranAnim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(800);
        // The label is visible only while the animation runs.
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mTvFloatFood.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTvFloatFood.setVisibility(View.GONE);
            }
        });
        mTvFloatFood.startAnimation(set);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Keeps a floating category bar in sync with the list. Position 0 is the header, so the bar
     * appears only once the header has scrolled off. Positions come from the ListView's own
     * adapter, which includes the header and footer.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem >= 1) {
            mLlFoodType.setVisibility(View.VISIBLE);
            // Reset to empty brackets first, so an item with no matching category, or a footer
            // position that returns null, leaves the brackets empty.
            mTvFoodType.setText("【】");
            Object obj = view.getAdapter().getItem(firstVisibleItem);
            if (obj != null) {
                if (obj instanceof FoodType) {
                    FoodType foodType = (FoodType) obj;
                    mTvFoodType.setText("【" + foodType.foodType + "】");
                } else if (obj instanceof Food) {
                    Food food = (Food) obj;
                    if (foodTypeList != null && foodTypeList.size() > 0) {
                        for (int i = 0; i < foodTypeList.size(); i++) {
                            // A food row takes the name of the first category whose foodType_class
                            // matches its own.
                            if (foodTypeList.get(i).foodType_class == food.foodType_class) {
                                mTvFoodType.setText("【" + foodTypeList.get(i).foodType
                                        + "】");
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            mLlFoodType.setVisibility(View.GONE);
        }
    }
}
