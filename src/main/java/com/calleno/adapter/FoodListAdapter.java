/*
 * Backs the menu list, where FoodType items become bracketed category headers and Food and
 * ShoppingCart items share one food row layout. A Food row finds its cart entry through
 * AppController by foodId, while a cart row takes its Food from the entry. Tapping the row or its
 * price adds one to the shown count and posts ADD_FOOD with the price view's window position, and
 * tapping remove posts REMOVE_FOOD. A long press opens FoodDetailActivity with the food passed as
 * the extra named food.
 */
package com.calleno.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calleno.AppController;
import com.calleno.R;
import com.calleno.bean.Food;
import com.calleno.bean.FoodType;
import com.calleno.bean.ShoppingCart;
import com.calleno.ui.shop.FoodDetailActivity;
import com.calleno.util.Constants;
import com.calleno.util.Utils;

import java.util.ArrayList;

public class FoodListAdapter extends BaseAdapter {
	private final static int TYPE_FOOD_TYPE = 0;
	private final static int TYPE_FOOD = 1;
	private final static int TYPE_SHOPPING_CART = 2;

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Holds FoodType, Food and ShoppingCart items; anything that is neither FoodType nor Food is
	 * cast to ShoppingCart.
	 */
	private ArrayList<Object> items;
	private Handler mHandler;

	public FoodListAdapter(Context context, ArrayList<Object> items,
			Handler handler) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
		this.mHandler = handler;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Three types are reported even though food and cart rows inflate the same layout, so each
		// recycles only among its own kind.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		int type = TYPE_FOOD_TYPE;
		Object object = getItem(position);
		if (object instanceof FoodType) {
			type = TYPE_FOOD_TYPE;
		} else if (object instanceof Food) {
			type = TYPE_FOOD;
		} else {
			type = TYPE_SHOPPING_CART;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
				case TYPE_FOOD_TYPE:
					convertView = mInflater.inflate(R.layout.item_food_type_list,
							null);
					// parent keeps the row's root so the whole row can take click and long-click
					// listeners.
					holder.parent = convertView;
					holder.type = (TextView) convertView.findViewById(R.id.tv_type);
					break;
				case TYPE_FOOD:
				// Food and cart rows share one layout and one set of holder fields.
				case TYPE_SHOPPING_CART:
					convertView = mInflater
							.inflate(R.layout.item_food_list, null);
					holder.parent = convertView;
					holder.name = (TextView) convertView.findViewById(R.id.tv_name);// 名称
					holder.saleVolume = (TextView) convertView.findViewById(R.id.tv_sale_volume);// 销售量
					holder.rating = (RatingBar) convertView
							.findViewById(R.id.tv_rating);
					holder.remove = (TextView) convertView.findViewById(R.id.tv_remove);
					holder.count = (TextView) convertView
							.findViewById(R.id.tv_count);// 份数
					holder.price = (TextView) convertView
							.findViewById(R.id.tv_price);
					break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		switch (type) {
		case TYPE_FOOD_TYPE:
			FoodType foodType = (FoodType) getItem(position);
			holder.type.setText("【" + foodType.foodType + "】");
			break;
		case TYPE_FOOD: {
			Food food = (Food) getItem(position);
			// May be null when the food is not in the cart; setFoodView then hides the count.
			ShoppingCart shoppingCart = AppController.getInstance().findFoodInShoppingCart(food.foodId);

			setFoodView(holder,food,shoppingCart);
		}
			break;
			case TYPE_SHOPPING_CART:
				final ShoppingCart shoppingCart = (ShoppingCart) getItem(position);
				// Cart rows bind the same way, but the count comes from this entry.
				final Food food = shoppingCart.food;

				setFoodView(holder,food,shoppingCart);
				break;
		}
		return convertView;
	}

	/**
	 * Binds name, sales, rating and price, then sets listeners again so a recycled row acts on
	 * this food. The count text is the plain number, or 0 when hidden, since the remove handler
	 * and toAddFood parse it.
	 */
	private void setFoodView(final ViewHolder holder, final Food food, final ShoppingCart shoppingCart) {
		holder.name.setText(food.foodName);
		// Sales are shown only when positive; the text is set either way.
		holder.saleVolume.setVisibility(food.sales>0?View.VISIBLE:View.GONE);
		holder.saleVolume.setText(food.sales+"销量");
		holder.rating.setRating(food.grade);
		holder.price.setText("¥" + Utils.formatTwoFractionDigits(food.price));
		holder.price.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toAddFood(holder, food);
			}
		});
		holder.parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toAddFood(holder, food);
			}
		});
		// Returning true uses up the long press so it does not also fire the row's click.
		holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				context.startActivity(new Intent(context, FoodDetailActivity.class).putExtra("food", food));
				return true;
			}
		});
		if (shoppingCart != null && shoppingCart.count>0){
			holder.remove.setVisibility(View.VISIBLE);
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setText(Integer.toString(shoppingCart.count));
		}else {
			holder.remove.setVisibility(View.GONE);
			holder.count.setVisibility(View.GONE);
			holder.count.setText("0");
		}
		holder.remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Example: a count of 1 becomes 0, both views are hidden, and REMOVE_FOOD is still
				// sent.
				String countStr = holder.count.getText().toString();
				int count = Integer.parseInt(countStr);
				count--;
				holder.count.setText(Integer.toString(count));
				if (count<=0){
					holder.remove.setVisibility(View.GONE);
					holder.count.setVisibility(View.GONE);
				}
				Message msg = new Message();
				msg.what = Constants.REMOVE_FOOD;// remove one
				msg.obj = food;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * The count views are made visible first, so a row hidden at 0 shows 1 after the first tap.
	 */
	private void toAddFood(final ViewHolder holder, final Food food) {

		holder.remove.setVisibility(View.VISIBLE);
		holder.count.setVisibility(View.VISIBLE);
		String countStr = holder.count.getText().toString();
		int count = Integer.parseInt(countStr);
		count++;
		holder.count.setText(Integer.toString(count));
		// getLocationInWindow fills x and y in window coordinates; they travel in arg1 and arg2 so
		// the Handler knows where the tap happened.
		int [] location = new int[2];
		holder.price.getLocationInWindow(location);
		Message msg = new Message();
		msg.what = Constants.ADD_FOOD;// add one, with the price position on screen
		msg.arg1 = location[0];
		msg.arg2 = location[1];
		msg.obj = food;
		mHandler.sendMessage(msg);
	}

	/**
	 * Header rows fill only type and parent, and food rows fill every field except type.
	 */
	private static class ViewHolder {
		public TextView type;
		public TextView name;
		public TextView remove;
		public TextView count;
		public TextView price;
		public RatingBar rating;
		public TextView saleVolume;
		public View parent;
	}
}
