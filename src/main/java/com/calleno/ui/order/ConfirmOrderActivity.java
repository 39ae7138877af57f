/*
 * Shows the checkout screen for one shop's cart, collects address, arrival time, remark and
 * payment method, then submits the order and, for online payment, runs the Alipay payment. The
 * shop, cart total and item count arrive as intent extras; address, remark and login come back
 * through onActivityResult. A commit click checks address, arrival time and login, then either
 * creates a new order on the server or re-pays an order already created, chosen by mOrderId and
 * isChanged. Cash orders go straight to the order detail screen. Online orders are paid on a
 * worker thread, and mHandler receives the result on the main thread.
 */
package com.calleno.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.reflect.TypeToken;
import com.calleno.AppController;
import com.calleno.R;
import com.calleno.bean.Address;
import com.calleno.bean.ArrivalTime;
import com.calleno.bean.Order;
import com.calleno.bean.ShopDetail;
import com.calleno.bean.ShoppingCart;
import com.calleno.db.ShoppingCartDb;
import com.calleno.net.BaseResponse;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseActivity;
import com.calleno.ui.base.LoginActivity;
import com.calleno.ui.base.WriteDescActivity;
import com.calleno.ui.pay.PayUtils;
import com.calleno.ui.pay.Result;
import com.calleno.ui.user.AddressManageActivity;
import com.calleno.util.Constants;
import com.calleno.util.Utils;
import com.calleno.widget.ListViewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单
 */
public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = ConfirmOrderActivity.class.getSimpleName();
	
	/**
	 * Tag for the Message that carries the raw Alipay result from the pay thread to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 101;
	
	/**
	 * Cross-area fee added to the cart total when the delivery area differs from the shop area.
	 */
	public static final int KQ_MONEY = 5;
	
	public static final int REQUEST_WRITE_DESC = 10001;
	public static final int REQUEST_SELECT_ADDRESS = 10002;
	private static final int REQUEST_LOGIN = 10003;
	
	private LayoutInflater mInflater;
	
	private ShopDetail mShopDetail;
	
	private LinearLayout llAddress;
	private TextView tvAddressTitle;
	private TextView tvAddress;
	
	private LinearLayout llArrivalTime;
	private TextView tvArrivalTime;
	
	private LinearLayout llRemark;
	private TextView tvRemark;
	
	private LinearLayout llReceipt;
	// 收据
	private TextView tvReceipt;
	
	private LinearLayout llKqPrice;
	private View lineKq;
	
	private TextView tvTotalPrice;
	private TextView tvOnlineDiscount;
	
	private LinearLayout llCashPayment;
	private LinearLayout llOnlinePayment;
	private TextView tvCashPayment;
	private TextView tvOnlinePayment;
	
	private ImageView ivCashPayment;
	private ImageView ivOnlinePayment;
	
	private Button btnCommit;
	
	private ListViewDialog mSelectArrivalTimeDialog;
	
	/**
	 * Held as List<Object> so it can be handed straight to ListViewDialog; null means no
	 * successful load has filled it yet.
	 */
	private List<Object> mArrivalTimes;
	
	/**
	 * True while the chosen address is in a different area than the shop, so the fee is added both
	 * to the shown total and to the submitted price.
	 */
	private boolean isKq = false;
	
	/**
	 * Cart total from the intent, without the cross-area fee; the fee is always added on top of
	 * it, never stored into it.
	 */
	private float mTotalPrice;
	private int mShoppingCount;
	private Address mAddress;
	
	protected ArrivalTime mArrivalTime;
	
	private String mDesc = "";
	
	/**
	 * Starts as online payment; onInitViewData sets it again so the checkboxes match it.
	 */
	private String payment = Constants.ONLINE_PAYMENT;
	
	/**
	 * Order id from the last successful online order request; a later commit click re-pays it
	 * instead of creating another order.
	 */
	private String mOrderId;
	
	/**
	 * Set when the address or the payment method changes, so the next commit creates a fresh order
	 * rather than re-paying mOrderId.
	 */
	private boolean isChanged = false;
	
	/**
	 * Alipay fields from the server's order response, kept so a retry can call pay with the same
	 * values.
	 */
	protected String subject;
	protected String body;
	protected String price;
	protected String tradeNo;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		onLoad();
	}
	
	/**
	 * Reads the shop, total and count extras; without a shop the activity finishes, since the
	 * order requests need mShopDetail.shop_id.
	 */
	@Override
	public void onInit() {
		mInflater = LayoutInflater.from(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			mShopDetail = (ShopDetail) intent.getSerializableExtra("shop");
			mTotalPrice = intent.getFloatExtra("totalPrice", 0);
			mShoppingCount = intent.getIntExtra("shoppingCount", 0);
		}
		if (mShopDetail == null) {
			finish();
		}
		setTitle("确认订单");
		setUp();
	}

	@Override
	public void onFindViews() {
		llAddress = (LinearLayout) findViewById(R.id.ll_address);
		tvAddressTitle = (TextView) findViewById(R.id.tv_address_title);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		
		llArrivalTime = (LinearLayout) findViewById(R.id.ll_arrival_time);
		tvArrivalTime = (TextView) findViewById(R.id.tv_arrival_time);
		
		llRemark = (LinearLayout) findViewById(R.id.ll_remark);
		tvRemark = (TextView) findViewById(R.id.tv_remark);
		
		llReceipt = (LinearLayout) findViewById(R.id.ll_receipt);
		tvReceipt = (TextView) findViewById(R.id.tv_receipt);
		
		llKqPrice = (LinearLayout) findViewById(R.id.ll_kq_price);
		lineKq = findViewById(R.id.line_kq);
		
		tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
		llCashPayment = (LinearLayout) findViewById(R.id.ll_cash_payment);
		tvCashPayment = (TextView) findViewById(R.id.tv_cash_payment);
		ivCashPayment = (ImageView) findViewById(R.id.iv_cash_payment);
		
		llOnlinePayment = (LinearLayout) findViewById(R.id.ll_online_payment);
		tvOnlinePayment = (TextView) findViewById(R.id.tv_online_payment);
		tvOnlineDiscount = (TextView) findViewById(R.id.tv_online_discount);
		ivOnlinePayment = (ImageView) findViewById(R.id.iv_online_payment);
		
		btnCommit = (Button) findViewById(R.id.btn_commit);
	}

	/**
	 * Shows the base total and marks online payment as selected, matching the field's default.
	 */
	@Override
	public void onInitViewData() {
		setTotalPrice(mTotalPrice);
		
		payment = Constants.ONLINE_PAYMENT;
		tvCashPayment.setTextColor(getResources().getColor(R.color.gray));
		ivCashPayment.setImageResource(R.drawable.ic_checkbox);
		
		tvOnlinePayment.setTextColor(getResources().getColor(R.color.black));
		ivOnlinePayment.setImageResource(R.drawable.ic_checkbox_checked);
		
	}
	
	/**
	 * Shows the total with two fraction digits and the online discount for that same amount, so
	 * after a cross-area address the discount is based on the total including the fee.
	 */
	private void setTotalPrice(float price) {
		tvTotalPrice.setText("¥" + Utils.formatTwoFractionDigits(price));
		String discount = getDiscount(price);
		tvOnlineDiscount.setText("立减金额" + discount + "元");
	}

	@Override
	public void onBindListener() {
		llAddress.setOnClickListener(this);
		llArrivalTime.setOnClickListener(this);
		llRemark.setOnClickListener(this);
		llCashPayment.setOnClickListener(this);
		llOnlinePayment.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
	}
	
	public void onLoad() {
		onLoadArrivalTime(false);
	}
	
	/**
	 * The commit branch needs an address, an arrival time and a login, in that order; each failed
	 * check shows its own toast or opens login and stops there.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_address:
			if (mSpUtil.isLogin()) {
				toSelectAddress();
			} else {
				toLogin();
			}
			break;
		case R.id.btn_commit:
			if (checkAddress()) {
				if (checkArrivalTime()) {
					if (mSpUtil.isLogin()) {
						// Re-pays only when an online order already exists and neither the address
						// nor the payment method has changed since it was created.
						if (!TextUtils.isEmpty(mOrderId) && !isChanged) {
							pay(subject, body, price, tradeNo);
						} else {
							requestCommitOrder();
						}
					} else {
						toLogin();
					}
				}
			} 
			break;
		case R.id.ll_arrival_time:
			toSelectArrivalTime();
			break;
		case R.id.ll_remark:
			toWriteDesc();
			break;
		// Picking the method already in use leaves isChanged alone, so a pending order can still
		// be re-paid.
		case R.id.ll_online_payment:
			if (!Constants.ONLINE_PAYMENT.equals(payment)) {
				isChanged = true;
			}
			payment = Constants.ONLINE_PAYMENT;
			tvCashPayment.setTextColor(getResources().getColor(R.color.gray));
			ivCashPayment.setImageResource(R.drawable.ic_checkbox);
			
			tvOnlinePayment.setTextColor(getResources().getColor(R.color.black));
			ivOnlinePayment.setImageResource(R.drawable.ic_checkbox_checked);
			break;
		case R.id.ll_cash_payment:
			if (!Constants.CASH_PAYMENT.equals(payment)) {
				isChanged = true;
			}
			payment = Constants.CASH_PAYMENT;
			tvCashPayment.setTextColor(getResources().getColor(R.color.black));
			ivCashPayment.setImageResource(R.drawable.ic_checkbox_checked);
			
			tvOnlinePayment.setTextColor(getResources().getColor(R.color.gray));
			ivOnlinePayment.setImageResource(R.drawable.ic_checkbox);
			break;
		}
		
	}

	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	// 确认下单
	private void requestCommitOrder() {
		String tag = "tag_request_commit_order";
		NetRequest.getInstance(getActivity()).get(new com.calleno.net.Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				
				// A cash order is complete once the server returns it: the cart is cleared and the
				// detail screen gets the parsed Order, whose status is set to the payment value.
				if (Constants.CASH_PAYMENT.equals(payment)) {
					Order order = response.getResponse(new TypeToken<Order>(){});
					if (order != null) {
						showToast("下单成功");
						
						order.status = payment;
						emptyShoppingCart();
						Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
						intent.putExtra("order", order);
						intent.putExtra("payment", payment);
						startActivity(intent);
						
						setResult(RESULT_OK);
						finish();
					} else {
						showToast("数据返回格式不正确");
					}
				} else {
					// An online order only returns payment fields here; the cart stays full until
					// mHandler sees a successful payment.
					JSONObject data = response.getData();
					if (data != null) {
						mOrderId = data.optString("orderId");
						// A retry pays this order until the address or the payment changes again.
						isChanged = false;
						
						subject = data.optString("subject");
						body = data.optString("body");
						price = data.optString("total_fee");
						tradeNo = data.optString("out_trade_no");
						pay(subject, body, price, tradeNo);
					} else {
						showToast("数据返回格式不正确");
					}
				}
			}

			@Override
			public void onFailed(String msg) {
			}

			@Override
			public void onPreExecute() {
				toShowProgressMsg("正在提交...");
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "ShopDetailServlet");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				
				// The price sent is recomputed from mTotalPrice rather than read from the label;
				// for example a 40.0 total with a cross-area address sends orderPrice "45.0",
				// kq_money "5" and discount "3".
				float price = mTotalPrice;
				// 重新计算
				if (isKq) {
					price = mTotalPrice + KQ_MONEY;
					params.put("kq_money", Integer.toString(KQ_MONEY));
				} else {
					params.put("kq_money", "0");
				}
				
				// 9货到付款，11优惠
				if (Constants.CASH_PAYMENT.equals(payment)) {
					params.put("code", "9");
				} else {
					params.put("code", "11");
					params.put("discount", getDiscount(price));
				}
				
				// The gift item counts as one extra piece, so 3 cart items plus a zensong gift
				// send orderCount "4".
				int orderCount = mShoppingCount;
				// 是否赠送商品
				if (!TextUtils.isEmpty(mShopDetail.zensong)) {
					orderCount = orderCount + 1;
				}
				
				params.put("orderCount", Integer.toString(orderCount));
				params.put("orderPrice", Float.toString(price));
				
				params.put("orderLiuyan", Utils.encode(mDesc));
				
				// Both fields are non-null here because onClick only reaches this request after
				// checkAddress and checkArrivalTime pass.
				params.put("serverTime", mArrivalTime.serverTime);
				params.put("id", Long.toString(mAddress.id));
				params.put("shopId", mShopDetail.shop_id);
				
				String foodArr = getFoodParams();
				params.put("arr", foodArr);
				
				return params;
			}

			// Builds one JSON entry per cart line for this shop, plus a zero-price, count-one gift
			// entry when zensong is set. A null or empty cart gives "[]" with no gift entry. A
			// JSONException stops the loop and sends the entries built so far.
			private String getFoodParams() {
				JSONArray arr = new JSONArray();
				
				List<ShoppingCart> list = AppController.getInstance().findFoodsInShoppingCart(mShopDetail.shop_id);
				if (list != null && list.size() > 0) {
					try {
						for (ShoppingCart shoppingCart : list) {
							JSONObject obj = new JSONObject();
							obj.put("shopName", Utils.encode(mShopDetail.branch));
							obj.put("foodName", Utils.encode(shoppingCart.food.foodName));
							obj.put("foodPrice", shoppingCart.food.price);
							obj.put("foodCount", Integer.toString(shoppingCart.count));
							arr.put(obj);
						}
						
						// 是否赠送商品
						if (!TextUtils.isEmpty(mShopDetail.zensong)) {
							JSONObject obj = new JSONObject();
							obj.put("shopName", Utils.encode("示例外卖"));
							obj.put("foodName", Utils.encode(mShopDetail.zensong));
							obj.put("foodPrice", "0");
							obj.put("foodCount", "1");
							arr.put(obj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				return arr.toString();
			}
		}, tag);
	}
	
	/**
	 * Truncates price / 15 to a whole number, e.g. 47.5 gives 3.16 and so "3"; any price under 15
	 * gives "0".
	 */
	protected String getDiscount(float price) {
		return Integer.toString((int) (price / 15));
	}

	/**
	 * Clears the shop's cart both in the in-memory AppController copy and in the database.
	 */
	private void emptyShoppingCart() {
		String shopId = mShopDetail.shop_id;
		AppController.getInstance().clearShoppingCart(shopId);
		ShoppingCartDb db = new ShoppingCartDb(getActivity());
		db.delete(shopId);
	}

	private boolean checkAddress() {
		boolean check = false;
		if (mAddress == null) {
			showToast("请点击选择地址");
		} else {
			check = true;
		}
		return check;
	}
	
	private boolean checkArrivalTime() {
		boolean check = false;
		if (mArrivalTime == null) {
			showToast("请选择送达时间");
		} else {
			check = true;
		}
		return check;
	}

	/**
	 * 选择送达时间
	 */
	private void toSelectArrivalTime() {
		// Without loaded times it loads them with click set to true, so the dialog opens once the
		// request succeeds.
		if (mArrivalTimes == null) {
			onLoadArrivalTime(true);
		} else if (mArrivalTimes.size() == 0) {
			showToast("餐厅送餐时间已过，请订购明天美食");
		} else {
			toShowSelectArrivalTimeDialog();
		}
	}

	// 获取送达时间间隔
	private void onLoadArrivalTime(final boolean click) {
		String tag = "tag_request_arrival_time";
		NetRequest.getInstance(getActivity()).get(new com.calleno.net.Callback() {

			@Override
			public void onSuccess(BaseResponse response) {
				// New times are appended to mArrivalTimes. The dialog opens, or the
				// no-more-deliveries toast shows, only when the load came from a click; the silent
				// load from onLoad shows nothing.
				List<ArrivalTime> list = response.getListResponse("data1", new TypeToken<List<ArrivalTime>>() {} );
				if (list != null && list.size() > 0) {
					if (mArrivalTimes == null) {
						mArrivalTimes = new ArrayList<Object>();
					}
					mArrivalTimes.addAll(list);
					if (click) {
						toShowSelectArrivalTimeDialog();
					}
				} else {
					if (click) {
						showToast("餐厅送餐时间已过，请订购明天美食");
					}
				}
			}

			@Override
			public void onFailed(String msg) {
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
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "ShopDetailServlet");
				params.put("code", "3");
				params.put("hardware", "1");
				params.put("uid", mSpUtil.getUserIdStr());
				params.put("shopId", mShopDetail.shop_id);
				return params;
			}
		}, tag);
	}

	private void toShowSelectArrivalTimeDialog() {
		// The dialog lists mArrivalTimes as it is now; picking a row closes it, stores the
		// ArrivalTime and shows its serverTime.
		mSelectArrivalTimeDialog = new ListViewDialog(this, "选择送达时间", mArrivalTimes, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utils.closeDialog(mSelectArrivalTimeDialog);
				mArrivalTime = (ArrivalTime) parent.getAdapter().getItem(position);
				tvArrivalTime.setText(mArrivalTime.serverTime);
			}
		});
		mSelectArrivalTimeDialog.show();
	}
	
	
	private void toSelectAddress() {
		Intent intent = new Intent();
		intent.setClass(this, AddressManageActivity.class);
		startActivityForResult(intent, REQUEST_SELECT_ADDRESS);
	}

	private void toWriteDesc() {
		Intent intent = new Intent(this, WriteDescActivity.class);
		intent.putExtra("desc", mDesc);
		startActivityForResult(intent, REQUEST_WRITE_DESC);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results and results with no data leave the current remark and address
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_WRITE_DESC && data != null) {
				mDesc = data.getStringExtra("desc");
				tvRemark.setText(mDesc);
			} else if (requestCode == REQUEST_SELECT_ADDRESS && data != null) {
				mAddress = (Address) data.getSerializableExtra("address");
				if (mAddress != null) {
					isChanged = true;
					// The contact line is "name, telephone", or just the telephone when the name
					// is empty.
					String name = mAddress.user_name;
					if (!TextUtils.isEmpty(name)) {
						name += ", ";
					}
					name += mAddress.telephone;
					tvAddressTitle.setText(mAddress.city + mAddress.area + mAddress.address);
					tvAddress.setText(name);
					tvAddress.setVisibility(View.VISIBLE);
					// 收货区域与店铺区域不同时加收跨区费用
					if (!TextUtils.isEmpty(mAddress.area) && mShopDetail != null && !mAddress.area.equals(mShopDetail.area)) {
						// Recomputes the shown total and the fee row each time an address is
						// picked, so moving back to the shop's own area drops the fee again.
						isKq = true;
						setTotalPrice(mTotalPrice + KQ_MONEY);
						llKqPrice.setVisibility(View.VISIBLE);
						lineKq.setVisibility(View.VISIBLE);
					} else {
						isKq = false;
						setTotalPrice(mTotalPrice);
						llKqPrice.setVisibility(View.GONE);
						lineKq.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Checks login again, builds the Alipay order string and runs PayTask.pay on a new thread; the
	 * result is only handled later in mHandler.
	 */
	public void pay(final String subject, final String body,
			final String price, final String tradeNo) {
		
		if (!mSpUtil.isLogin()) {
			toLogin();
		} else {
			final String payInfo = PayUtils.getPayInfo(subject, body, price, tradeNo);
			
			
			Runnable payRunnable = new Runnable() {
	
				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(getActivity());
					// 调用支付接口，获取支付结果
					String result = alipay.pay(payInfo);
	
					// The result is posted to mHandler because this runs on the worker thread, and
					// the toasts and activity changes it leads to need the main thread.
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
	
			// 必须异步调用
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}
	}
	
	/**
	 * Created at field setup, so it handles messages on the main thread that builds the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// On success it clears the cart and opens the detail screen by mOrderId; the cash
				// path passes the whole Order instead.
				if (TextUtils.equals(resultStatus, "9000")) {
					showToast("支付成功");
					emptyShoppingCart();
					Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
					intent.putExtra("orderId", mOrderId);
					intent.putExtra("payment", payment);
					startActivity(intent);
					
					setResult(RESULT_OK);
					finish();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					if (TextUtils.equals(resultStatus, "8000")) {
						// Any other status, pending or failed, keeps mOrderId and the Alipay
						// fields, so the next commit click pays the same order again unless
						// isChanged was set.
						showToast("支付结果确认中");
	
					} else {
						showToast("支付失败");
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};
}
