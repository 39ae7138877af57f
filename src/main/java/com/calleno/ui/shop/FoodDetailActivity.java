/*
 * Shows the detail of one food passed as the "food" extra, fetched from "ShopDetailServlet" by its
 * foodId as soon as onCreate sets the layout. On success the first element of the response's
 * "data" array is parsed with Gson into a FoodDetail and shown as image, description, rating,
 * score, comment count and price. mFoodDetail keeps the parsed detail for the payment click and
 * for ChooseFoodHandler. That handler keeps a shop's cart in step in two places, the AppController
 * cart and ShoppingCartDb, adding or removing one unit of a food at a time.
 */
package com.calleno.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calleno.AppController;
import com.calleno.R;
import com.calleno.bean.Food;
import com.calleno.bean.FoodDetail;
import com.calleno.bean.ShoppingCart;
import com.calleno.db.ShoppingCartDb;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.order.ConfirmFoodActivity;
import com.calleno.util.Constants;
import com.calleno.util.UiHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @desc 菜品明细
 *
 */
public class FoodDetailActivity extends BaseActivity implements
		View.OnClickListener {

	protected static final String TAG = FoodDetailActivity.class.getSimpleName();

	private TextView mTvViewImageDesc;
	private Button mBtnToPayment;
	private ImageView mIvImages;
	private RatingBar mRating;
	private TextView mTvScore;
	private LinearLayout mLlComment;
	private TextView mTvCommentCount;
	private TextView mTvPrice;
	private ImageView mIvUp;
	private TextView mTvDesc;

	/**
	 * Lets onActivityResult recognise the result of the confirm-order screen.
	 */
	private static final int REQUEST_CONFIRM_ORDER = 1000;

	// 付款操作
	private LinearLayout mLlBottomBar;
	private TextView mTvShoppingCount;
	private TextView mTvTotalPrice;
	private TextView mTvFooter;

	// 菜品明细
	private FoodDetail mFoodDetail;
	/**
	 * Read from the intent in onInit; its foodName titles the page and its foodId keys the detail
	 * request.
	 */
	private Food mFood;

	private ChooseFoodHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_food_detail);
		onLoad();
	}

	@Override
	public void onInit() {
		// 获得浏览菜品
		Intent intent = getIntent();
		if (intent != null) {
			mFood = (Food) intent.getSerializableExtra("food");
		}

		if (mFood == null) {
			finish();
		}
		mHandler = new ChooseFoodHandler();
	}

	@Override
	public void onFindViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		// Depends on onInit having set mFood; a missing "food" extra leaves it null here.
		tvTitle.setText(mFood.foodName);

		mIvUp = (ImageView) findViewById(R.id.iv_up);
		mIvImages = (ImageView) findViewById(R.id.iv_images);

		mTvViewImageDesc = (TextView) findViewById(R.id.tv_view_image_desc);
		mTvDesc = (TextView) findViewById(R.id.tv_desc);
		mRating = (RatingBar) findViewById(R.id.tv_rating);
		mTvScore = (TextView) findViewById(R.id.tv_score);
		mTvPrice = (TextView) findViewById(R.id.tv_price);

		mLlComment = (LinearLayout) findViewById(R.id.ll_comment);
		mTvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
		mLlBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);

		mTvShoppingCount = (TextView) findViewById(R.id.tv_shopping_count);
		mTvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		mBtnToPayment = (Button) findViewById(R.id.btn_to_payment);
	}

	@Override
	public void onInitViewData() {
		mIvUp.setVisibility(View.VISIBLE);
	}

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
		mIvImages.setOnClickListener(this);
		mLlComment.setOnClickListener(this);
	}

	public void onLoad() {
		final String tag = "tag_request_shop_detail";

		NetRequest.getInstance(getActivity()).get(new com.calleno.net.Callback() {

			@Override
			public Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("method", "ShopDetailServlet");
				map.put("code", "2");
				map.put("hardware", "1");
				map.put("foodId", Long.toString(mFood.foodId));
				return map;
			}

			@Override
			public void onFailed(String content) {
			}

			@Override
			public void onSuccess(BaseResponse response) {
				JSONObject json = response.getParent();
				Gson gson = new Gson();

				// optJSONArray gives null when "data" is absent or not an array, so the guard
				// covers both; only element 0 is read.
				JSONArray jsonArray = json.optJSONArray("data");
				if (jsonArray != null && jsonArray.length() > 0) {
					try {
						String data = jsonArray.getJSONObject(0).toString();
						FoodDetail foodDetail = gson.fromJson(data,
								FoodDetail.class);

						onUpdateFoodDetail(foodDetail);

					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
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
		}, tag);
	}

	private void onUpdateFoodDetail(FoodDetail foodDetail) {
		// Stored before the null check, so a null detail also clears the earlier one.
		mFoodDetail = foodDetail;
		if (foodDetail != null) {
			onUpdateBottomBar();
			// 设置图片信息
			ImageLoader imageLoader = AppController.getInstance()
					.getImageLoader();
			imageLoader.get(
					UiHelper.addServerRoot(foodDetail.imgpath),
					ImageLoader.getImageListener(mIvImages,
							R.drawable.ic_image, R.drawable.ic_image));

			// 设置简介信息
			String desc = foodDetail.introduction;
			// TextUtils.isEmpty is true for null and for "", so both show the placeholder text.
			if (TextUtils.isEmpty(desc)) {
				mTvDesc.setText("暂无简介");
			} else {
				mTvDesc.setText(desc);
			}

			// 设置星级信息
			mRating.setRating(foodDetail.grade);
			// The score text is the grade followed by "分", next to the same grade on the rating
			// bar.
			mTvScore.setText(foodDetail.grade + "分");

			// 设置评论数
			mTvCommentCount.setText(foodDetail.comment + "条");

			// 设置价格
			mTvPrice.setText("\u00a5" + foodDetail.price);
		}

	}

	private void onUpdateBottomBar() {
		// Nothing is drawn until a detail has loaded.
		if (mFoodDetail == null) {
			return;
		}

	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.iv_up:
			finish();
			break;

		case R.id.btn_to_payment:
			// 跳转到确认订单界面
			intent = new Intent();
			intent.setClass(this, ConfirmFoodActivity.class);
			// Passes whatever detail is loaded under "shop"; it is null if the request has not
			// succeeded yet.
			intent.putExtra("shop", mFoodDetail);
			startActivityForResult(intent, REQUEST_CONFIRM_ORDER);
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result for this request refreshes the bar, whatever the resultCode.
		if (REQUEST_CONFIRM_ORDER == requestCode) {
			onUpdateBottomBar();
		}
	}

	/**
	 * @desc 完成菜品选择，维护购物车数据
	 *
	 */
	private class ChooseFoodHandler extends Handler {
		/**
		 * One database helper per handler, built with the activity when the handler is created in
		 * onInit.
		 */
		private ShoppingCartDb mDb = new ShoppingCartDb(getActivity());

		public ChooseFoodHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// ADD_FOOD shows the bottom bar; other message codes are ignored.
			case Constants.ADD_FOOD:
				showBottomBar();
				break;

			default:
				break;
			}

		}

		private void addToShoppingCart(Food food) {
			// Stored count of this food for the current shop; 0 means it has no row yet.
			int count = mDb
					.getCount(mFoodDetail.shop_id, food.foodId);

			ShoppingCart shoppingCart = new ShoppingCart();
			shoppingCart.shopId = mFoodDetail.shop_id;
			// For example, a stored count of 2 is updated to 3, while a stored 0 is inserted as 1.
			shoppingCart.count = count + 1;
			shoppingCart.food = food;

			AppController.getInstance().addToShoppingCart(shoppingCart);

			// 维护已选数据到数据库中
			if (count == 0) {
				mDb.insert(shoppingCart);
			} else {
				mDb.update(shoppingCart);
			}
		}

		/**
		 * Removes one of a food. For example, a stored count of 3 is updated to 2. A count of 1 or
		 * less deletes the shop's rows and writes its other foods back.
		 */
		private void removeFromShoppingCart(Food food) {
			String shopId = mFoodDetail.shop_id;

			int count = mDb.getCount(shopId, food.foodId);

			ShoppingCart shoppingCart = new ShoppingCart();
			shoppingCart.shopId = shopId;
			shoppingCart.count = count - 1;
			shoppingCart.food = food;

			// The in-memory cart changes first, because the else branch below rebuilds the rows
			// from it.
			AppController.getInstance().removeFromShoppingCart(shoppingCart);

			if (count > 1) {
				mDb.update(shoppingCart);
			} else {
				// Deletes every row of the shop, then saves back what the in-memory cart still
				// holds for it, dropping the removed food.
				mDb.delete(shopId);
				mDb.saveAll(AppController.getInstance().findFoodsInShoppingCart(shopId));
			}
		}
	}

}
