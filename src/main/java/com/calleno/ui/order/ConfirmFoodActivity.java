/*
 * Shows the shopping cart for one shop, lets the user change quantities and moves on to order
 * confirmation. The shop comes from the "shop" Intent extra. onLoad builds the adapter's items
 * from the cart and sums the count and price. The adapter sends ADD_FOOD, REMOVE_FOOD and
 * CLEAR_FOOD messages to ChooseFoodHandler, which updates those totals and the bottom bar, then
 * copies the change into AppController's cart and the ShoppingCartDb. Going to payment needs a
 * login and a total at or above the shop's up_price; a RESULT_OK from the confirm-order screen
 * closes this one with RESULT_OK as well.
 */
package com.calleno.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calleno.AppController;
import com.calleno.R;
import com.calleno.adapter.ConfirmFoodAdapter;
import com.calleno.bean.Food;
import com.calleno.bean.ShopDetail;
import com.calleno.bean.ShoppingCart;
import com.calleno.db.ShoppingCartDb;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.base.LoginActivity;
import com.calleno.util.Constants;
import com.calleno.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 确认美食
 */
public class ConfirmFoodActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = ConfirmFoodActivity.class.getSimpleName();

	/**
	 * Request code that onActivityResult checks to recognise the return from ConfirmOrderActivity.
	 */
	private static final int REQUEST_CONFIRM_ORDER = 10000;
	
	private ChooseFoodHandler mHandler;
	/**
	 * Mixed rows for the adapter: the ShopDetail first, then ShoppingCart entries, then the
	 * zensong String if there is one; onUpdateShoppingcartList depends on this layout.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	private LayoutInflater mInflater;
	private ShopDetail mShopDetail;

	private ListView mListView;
	private ConfirmFoodAdapter mAdapter;
	private LinearLayout mEmptyView;
	
	private TextView mTvFooter; // 列表底部的footer
	private ImageView mIvUp;

	/**
	 * Running totals set by onLoad and then changed step by step by every handler message, not
	 * recomputed from the cart.
	 */
	private int mShoppingCount;
	private float mTotalPrice;
	private LinearLayout mLlBottomBar;
	private TextView mTvShoppingCount;
	private TextView mTvTotalPrice;
	private Button mBtnToPayment;

	public ConfirmFoodActivity() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_food);
		
		onLoad();
	}

	@Override
	public void onInit() {
		mInflater = LayoutInflater.from(this);
		Intent intent = getIntent();
		if(intent != null) {
			mShopDetail = (ShopDetail) intent.getSerializableExtra("shop");
		}
		if(mShopDetail == null) {
			// finish() only asks for the screen to close, so the rest of onInit still runs; onLoad
			// checks for the null shop itself.
			finish();
		}
		
		// Built here so that it exists before onInitViewData passes it to the adapter.
		this.mHandler = new ChooseFoodHandler();
	}
	
	@Override
	public void onFindViews() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("确认美食");
		mIvUp = (ImageView) findViewById(R.id.iv_up);
		mEmptyView = (LinearLayout) findViewById(R.id.ll_no_data);
		
		// 列表底部的footer
		View footer = mInflater.inflate(R.layout.item_shop_detail_footer, null);
		mTvFooter = (TextView) footer.findViewById(R.id.tv_footer);
		mListView = (ListView) findViewById(R.id.list_view);
		mListView.addFooterView(footer);
		
		mLlBottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
		mTvShoppingCount = (TextView) findViewById(R.id.tv_shopping_count);
		mTvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		mBtnToPayment = (Button) findViewById(R.id.btn_to_payment);
	}

	@Override
	public void onInitViewData() {
		mIvUp.setVisibility(View.VISIBLE);
		hideBottomBar();
		
		// The adapter gets mHandler so that its quantity buttons can post messages back to this
		// screen.
		mAdapter = new ConfirmFoodAdapter(getActivity(), items, mHandler);
		mListView.setAdapter(mAdapter);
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
		mBtnToPayment.setOnClickListener(this);
	}
	
	public void onLoad() {
		// 没有商家信息时页面已关闭
		if(mShopDetail == null) {
			return;
		}
		String shopId = mShopDetail.shop_id;
		// onLoad uses mAdapter, so onInitViewData must already have run.
		List<ShoppingCart> list = AppController.getInstance().findFoodsInShoppingCart(shopId);
		mShoppingCount = 0;
		mTotalPrice = 0.0f;
		if(list != null && list.size() > 0) {
			// Example: entries with count 2 at price 12.5 and count 1 at price 8 give a count of 3
			// and a total of 33.0.
			for(ShoppingCart cart : list) {
				mShoppingCount += cart.count;
				mTotalPrice += cart.count * cart.food.price;
			}
			items.add(mShopDetail);
			items.addAll(list);
			Food foodLastInShoppingcart = list.get(list.size()-1).food;
			// The food of the last cart entry is marked as selected in the adapter.
			mAdapter.setSelectedFoodId(foodLastInShoppingcart.foodId);

			// The gift text is added as a plain String row only when it is not empty.
			if(!TextUtils.isEmpty(mShopDetail.zensong)) {
				items.add(mShopDetail.zensong);
			}
			showBottomBar();
		} else {
			hideBottomBar();
		}
		mTvShoppingCount.setText(Integer.toString(mShoppingCount));
		mTvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(mTotalPrice));
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_up:
			finish();
			break;
			
		case R.id.btn_to_payment:
			if(!mSpUtil.isLogin()) {
				showToastShort("您未登录，请登录后再下单");
				toLogin();
			} else {
				toConfirmOrder();
			}
			break;

		default:
			break;
		}
	}
	
	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	private void toConfirmOrder() {
		if(mShopDetail != null) {
			// up_price is parsed on every tap; a value that is not numeric throws
			// NumberFormatException here.
			float upPrice = Float.parseFloat(mShopDetail.up_price);
			// Example: with up_price "20", a total of 19.5 shows the minimum-price toast and does
			// not open the order screen.
			if(mTotalPrice >=upPrice) {
				Intent intent = new Intent();
				intent.setClass(this, ConfirmOrderActivity.class);
				intent.putExtra("totalPrice", mTotalPrice);
				intent.putExtra("shoppingCount", mShoppingCount);
				intent.putExtra("shop", mShopDetail);
				startActivityForResult(intent, REQUEST_CONFIRM_ORDER);
			} else {
				showToast("您选购的美食没有达到该商家的起送价格: ¥" + mShopDetail.up_price);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_CONFIRM_ORDER == requestCode && resultCode == RESULT_OK) {
			// Passes the successful order back to whatever started this screen.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private class ChooseFoodHandler extends Handler{
		private ShoppingCartDb mDb;
		
		public ChooseFoodHandler() {
			mDb = new ShoppingCartDb(getActivity());
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Food food;
			switch (msg.what) {
			case Constants.ADD_FOOD:// 数量+1
				showBottomBar();
				mShoppingCount += 1;
				mTvShoppingCount.setText(Integer.toString(mShoppingCount));
				food = (Food) msg.obj;
				// The price is added before the cart is written, so the total reflects the tap at
				// once.
				mTotalPrice += food.price;
				mTvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(mTotalPrice));
				
				addToShoppingCart(food);
				break;
				
			case Constants.REMOVE_FOOD:// 数量-1
				mShoppingCount -= 1;
				mTvShoppingCount.setText(Integer.toString(mShoppingCount));
				// At zero the screen is closed, but the code below still runs so that the total,
				// the cart and the database are updated.
				if(mShoppingCount <= 0) {
					hideBottomBar();
					finish();
				}
				food = (Food) msg.obj;
				mTotalPrice -= food.price;
				// Keeps float rounding from showing a negative total.
				if(mTotalPrice < 0) {
					mTotalPrice = 0;
				}
				mTvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(mTotalPrice));
				
				removeFromShoppingCart(food);
				break;
				
			case Constants.CLEAR_FOOD:// 从购物车中移除该美食
				food = (Food) msg.obj;
				// The count must be read before clearFromShoppingCart removes the entry, or it
				// would come back as zero.
				int count = AppController.getInstance().findFoodCountInShoppingCart(food.foodId);
				mShoppingCount -= count;
				mTvShoppingCount.setText(Integer.toString(mShoppingCount));
				if(mShoppingCount <= 0) {
					hideBottomBar();
				}
				
				mTotalPrice -= (food.price * count);
				if(mTotalPrice < 0) {
					mTotalPrice = 0;
				}
				mTvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(mTotalPrice));
				
				clearFromShoppingCart(food);
				break;
				
			default:
				break;
			}
		}

		/**
		 * 加入购物车
		 */
		private void addToShoppingCart(Food food) {
			// A count of 0 means the food has no row yet, which decides between insert and update.
			int count = mDb.getCount(mShopDetail.shop_id, food.foodId);
			
			ShoppingCart shoppingCart = new ShoppingCart();
			shoppingCart.shopId = mShopDetail.shop_id;
			shoppingCart.count = count + 1;
			shoppingCart.food = food;
			// The in-memory cart is updated before the database.
			AppController.getInstance().addToShoppingCart(shoppingCart);
			
			if(count == 0) {
				mDb.insert(shoppingCart);
			} else {
				mDb.update(shoppingCart);
			}
		}
		
		/**
		 * 从购物车中删除
		 */
		private void removeFromShoppingCart(Food food) {
			String shopId = mShopDetail.shop_id;
			
			int count = mDb.getCount(shopId, food.foodId);
			
			ShoppingCart shoppingCart = new ShoppingCart();
			shoppingCart.shopId = shopId;
			shoppingCart.count = count - 1;
			shoppingCart.food = food;
			AppController.getInstance().removeFromShoppingCart(shoppingCart);
			
			// When the last unit is removed, all rows for the shop are deleted and rewritten from
			// the in-memory cart, which no longer holds the food, and then its list row is
			// dropped.
			if(count > 1) {
				mDb.update(shoppingCart);
			} else {
				mDb.delete(shopId);// 删除
				mDb.saveAll(AppController.getInstance().findFoodsInShoppingCart(shopId));
				onUpdateShoppingcartList(food);
			}
		}
		
		/**
		 * 从购物车中清空
		 */
		private void clearFromShoppingCart(Food food) {
			String shopId = mShopDetail.shop_id;
			
			ShoppingCart shoppingCart = new ShoppingCart();
			shoppingCart.shopId = shopId;
			// A count of 0 marks the whole entry for removal from the in-memory cart.
			shoppingCart.count = 0;
			shoppingCart.food = food;
			AppController.getInstance().removeFromShoppingCart(shoppingCart);
			mDb.delete(shopId);// 删除
			mDb.saveAll(AppController.getInstance().findFoodsInShoppingCart(shopId));
			
			onUpdateShoppingcartList(food);
		}
		
		private void onUpdateShoppingcartList(Food food) {
			if(items != null && items.size() > 0) {
				boolean removeSuccess = false;
				for (Object obj : items) {
					if(obj instanceof ShoppingCart) {
						ShoppingCart cart = (ShoppingCart) obj;
						if(cart.food.foodId == food.foodId) {
							// Breaking right after the remove keeps the for-each loop from moving
							// its iterator over a list that has just changed.
							removeSuccess = items.remove(cart);
							break;
						}
					}
				}
				
				// The ShopDetail header alone, or with only the gift text after it, means no food
				// is left, so the list is cleared to leave it empty.
				if(items.size() == 1 || (items.size() == 2 && items.get(1) instanceof String)) {
					items.clear();
					removeSuccess = true;
				}
				
				// The adapter is refreshed only when a row was actually removed or the list was
				// cleared.
				if(removeSuccess && mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
