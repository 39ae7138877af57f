/*
 * Backs a ListView that shows an order for confirmation as one mixed list. ShopDetail entries
 * become shop-name headers, ShoppingCart entries become food rows with a count and line total, and
 * any other item is shown as a gift line. Tapping a food row's info area toggles which single food
 * shows its clear, remove and add buttons, tracked in mSelectedFoodId. Those buttons update the
 * row's text at once and post CLEAR_FOOD, REMOVE_FOOD or ADD_FOOD with the Food to the given
 * Handler. The adapter never edits items itself, so any change to the cart is left to the
 * Handler's owner.
 */
package com.calleno.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calleno.R;
import com.calleno.bean.Food;
import com.calleno.bean.ShopDetail;
import com.calleno.bean.ShoppingCart;
import com.calleno.util.Constants;
import com.calleno.util.Utils;

import java.util.ArrayList;

public class ConfirmFoodAdapter extends BaseAdapter {
	private final static int TYPE_SHOP = 0;
	private final static int TYPE_SHOPPING_CART = 1;
	private final static int TYPE_GIFT = 2;

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Mixed list of ShopDetail, ShoppingCart and gift String entries, kept by reference, so
	 * changes the caller makes appear after notifyDataSetChanged.
	 */
	private ArrayList<Object> items;
	/**
	 * Gets one Message per clear, remove or add tap, with the tapped Food in obj.
	 */
	private Handler mHandler;

	/**
	 * foodId of the one row whose action buttons are shown; set back to 0 when that row is tapped
	 * again.
	 */
	private long mSelectedFoodId = 0;

	public ConfirmFoodAdapter(Context context, ArrayList<Object> items,
							  Handler handler) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
		this.mHandler = handler;
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move when items shift.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the three TYPE_ values so the ListView only hands back a recycled view of the
		// same type, whose holder then has the fields that type binds.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_SHOP;
		Object object = getItem(position);
		if (object instanceof ShopDetail) {
			type = TYPE_SHOP;
		} else if (object instanceof ShoppingCart) {
			type = TYPE_SHOPPING_CART;
		} else {
			// Anything that is neither ShopDetail nor ShoppingCart counts as a gift and is later
			// cast to String, so items may hold only these three kinds.
			type = TYPE_GIFT;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		// Child views are inflated and looked up only for a fresh row; a recycled row already
		// carries its ViewHolder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_SHOP:
				convertView = mInflater.inflate(R.layout.item_food_type_list,
						null);
				holder.title = (TextView) convertView.findViewById(R.id.tv_type);
				break;
			case TYPE_SHOPPING_CART:
				convertView = mInflater
						.inflate(R.layout.item_confirm_order, null);
				holder.foodInfo = (LinearLayout) convertView.findViewById(R.id.ll_food_info);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);// 名称
				holder.count = (TextView) convertView
						.findViewById(R.id.tv_count);// 份数
				holder.totalPrice = (TextView) convertView
						.findViewById(R.id.tv_total_price);
				holder.foodAction = (LinearLayout) convertView.findViewById(R.id.ll_food_action);
				holder.clear = (ImageView) convertView.findViewById(R.id.iv_clear);
				holder.remove = (ImageView) convertView.findViewById(R.id.iv_remove);
				holder.add = (ImageView) convertView.findViewById(R.id.iv_add);
				break;
			case TYPE_GIFT:
				convertView = mInflater.inflate(R.layout.item_order_gift, null);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);// 名称
				holder.count = (TextView) convertView
						.findViewById(R.id.tv_count);// 份数
				holder.totalPrice = (TextView) convertView
						.findViewById(R.id.tv_price);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Binding runs for fresh and recycled rows alike, so every field a type shows is set again
		// here.
		switch (type) {
		case TYPE_SHOP:
			ShopDetail shopDetail = (ShopDetail) getItem(position);
			holder.title.setText("【" + shopDetail.branch + "】");
			break;
		case TYPE_SHOPPING_CART:
			final ShoppingCart shoppingCart = (ShoppingCart) getItem(position);
			final Food food = shoppingCart.food;

			setFoodView(holder,food,shoppingCart);
			break;
		case TYPE_GIFT:
			// Only the name is set for a gift; the count and price views keep whatever the layout
			// gives them.
			String gift = (String) getItem(position);
			holder.name.setText(gift);
			break;
		}
		return convertView;
	}

	/**
	 * Binds one cart row. With a positive count it shows count and total; otherwise both are
	 * hidden and set to X0 and ¥0 so getFoodCount still reads 0. Listeners are set again on every
	 * bind so a recycled row acts on its current food.
	 */
	private void setFoodView(final ViewHolder holder, final Food food, final ShoppingCart shoppingCart) {
		holder.name.setText(food.foodName);
		if (shoppingCart != null && shoppingCart.count>0){
			holder.remove.setVisibility(View.VISIBLE);
			holder.count.setVisibility(View.VISIBLE);
			// Example: a cart count of 3 shows X3, and the total is price times 3.
			holder.count.setText("X" + shoppingCart.count);
			holder.totalPrice.setText("¥" + food.price*shoppingCart.count);
		}else {
			holder.remove.setVisibility(View.GONE);
			holder.count.setVisibility(View.GONE);
			holder.count.setText("X" + 0);
			holder.totalPrice.setText("¥" + 0);
		}
		// Only the selected row shows its buttons; this is checked on every bind, which is why the
		// click handler rebinds the whole list.
		holder.foodAction.setVisibility(mSelectedFoodId == food.foodId?View.VISIBLE:View.GONE);
		holder.foodInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping another row moves the selection to it; tapping the selected row again
				// collapses it.
				if (mSelectedFoodId!=food.foodId){
					mSelectedFoodId = food.foodId;
				}else {
					mSelectedFoodId = 0;
				}
				// Rebinding all rows hides the buttons of the row that was selected before.
				notifyDataSetChanged();
			}
		});
		holder.clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clear sets the row to zero at once but leaves the count and remove button
				// visible; removing the cart entry is up to the Handler's owner.
				int count = 0;
				holder.count.setText("X" + count);
				holder.totalPrice.setText("¥" + Utils.formatTwoFractionDigits(food.price*count));
				Message msg = new Message();
				msg.what = Constants.CLEAR_FOOD;// clear this food
				msg.obj = food;
				mHandler.sendMessage(msg);
			}
		});
		holder.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The count is read back from the row's own text, so it includes taps already made
				// before the list is rebound.
				int count = getFoodCount(holder);
				// At zero nothing changes and no message is sent. Example: X2 becomes X1, and the
				// total becomes price times 1.
				if (count > 0) {
					count--;
					holder.count.setText("X" + count);
					holder.totalPrice.setText("¥" + Utils.formatTwoFractionDigits(food.price * count));
					Message msg = new Message();
					msg.what = Constants.REMOVE_FOOD;// remove one
					msg.obj = food;
					mHandler.sendMessage(msg);
				}
			}
		});
		holder.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// There is no upper limit; X0 becomes X1.
				int count = getFoodCount(holder);
				count++;
				// A row that showed 0 shows its count and remove button again.
				holder.remove.setVisibility(View.VISIBLE);
				holder.count.setVisibility(View.VISIBLE);
				holder.count.setText("X" + count);
				holder.totalPrice.setText("¥" + Utils.formatTwoFractionDigits(food.price * count));
				Message msg = new Message();
				msg.what = Constants.ADD_FOOD;// add one
				msg.obj = food;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Parses text written by this class as X followed by digits, e.g. X3 gives 3; any other text
	 * makes parseInt throw.
	 */
	private int getFoodCount(final ViewHolder holder) {
		String countStr = holder.count.getText().toString();
		return Integer.parseInt(countStr.substring(1));
	}

	/**
	 * Holds only the views of the row's type: shop rows fill title, gift rows fill name, count and
	 * totalPrice, and cart rows fill all but title.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView name;
		public ImageView clear;
		public TextView count;
		public TextView totalPrice;
		public ImageView remove;
		public LinearLayout foodInfo;
		public LinearLayout foodAction;
		public ImageView add;
	}

	/**
	 * Lets the screen preselect a row. It takes effect on the next rebind, since it does not call
	 * notifyDataSetChanged.
	 */
	public void setSelectedFoodId(long item) {
		this.mSelectedFoodId = item;
	}
}
