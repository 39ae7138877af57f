/*
 * Binds a list of Shop records to list rows, one row per shop, showing its image, up to five label
 * icons, name, sales, rating, delivery text, minimum-price text, gift line and distance from the
 * user. The user's position is read from SpUtil into mMyLatLng and reused for every row until
 * resetLatLng is called again. Rows are recycled through a ViewHolder kept in the view's tag. Each
 * holder records the shop it shows, so late image callbacks can tell whether the row still belongs
 * to them. Tapping a row opens ShopDetailActivity for that shop.
 */
package com.calleno.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.calleno.AppController;
import com.calleno.R;
import com.calleno.bean.Shop;
import com.calleno.ui.shop.ShopDetailActivity;
import com.calleno.util.SpUtil;
import com.calleno.util.UiHelper;
import com.calleno.util.Utils;

import java.util.ArrayList;

/**
 * 热门商家适配器
 * 
 */
public class HotShopAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Kept by reference, not copied, so the caller's list is the one read on each bind.
	 */
	private ArrayList<Shop> items;
	
	private SpUtil mSpUtil;
	private LatLng mMyLatLng;	//我的坐标

	public HotShopAdapter(Context context, ArrayList<Shop> items) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.items = items;
		mSpUtil = SpUtil.getInstance(context);
		resetLatLng();
	}

	/**
	 * Re-reads the saved latitude and longitude; rows bound after this call measure from the new
	 * point, while rows already drawn keep their old distance text until they are bound again.
	 */
	public void resetLatLng() {
		mMyLatLng = new LatLng(mSpUtil.getLatD(), mSpUtil.getLngD());
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing null as the root drops the layout root's own layout params; the ViewHolder
			// constructor stores itself in the view's tag for later reuse.
			convertView = mInflater.inflate(R.layout.item_hot_shop_list, null);
			holder = new ViewHolder(convertView);
		} else {
			// Every row built above got its holder tag in the ViewHolder constructor.
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Shop shop = (Shop) getItem(position);
		// Set before any request starts, so label callbacks left over from an earlier bind of this
		// row see a different shop and return.
		holder.shop = shop;
		
		// R.drawable.ic_image is shown while the image loads and again if the load fails. A recycled
		// row stops waiting for the last shop's image first.
		if (holder.imageContainer != null) {
			holder.imageContainer.cancelRequest();
		}
		holder.imageContainer = AppController.getInstance().getImageLoader().get(UiHelper.addServerRoot(shop.titleImg),
				ImageLoader.getImageListener(holder.image, R.drawable.ic_image, R.drawable.ic_image));
		
		// A recycled row may still show the last shop's labels; this shop's own ones show again
		// as their images arrive.
		holder.label1.setVisibility(View.GONE);
		holder.label2.setVisibility(View.GONE);
		holder.label3.setVisibility(View.GONE);
		holder.label4.setVisibility(View.GONE);
		holder.label5.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(shop.icons)) {
			// Example: "a,,b,c,d,e,f" splits into seven entries, so only a, "", b, c and d are
			// used, and the empty second entry leaves label2 hidden.
			String[] icons = shop.icons.split(",");
			if (icons != null && icons.length > 0) {
				// 最多显示5个标签图标，多余的标签位隐藏
				int size = icons.length > 5 ? 5 : icons.length;
				for (int j = 0; j < 5; j++) {
					if (j < size) {
						final String icon = icons[j];
						// Numbering starts at 1 so index matches label1 to label5 in the callback.
						// A label becomes visible only when its image arrives, so an empty entry
						// or a failed load leaves that slot hidden.
						final int index = j + 1;
						if (!TextUtils.isEmpty(icon)) {
							final ViewHolder viewHolder = holder;
							// Label requests are not stored in the holder and are not cancelled on
							// reuse, so the shop check in onResponse is what keeps them off
							// another shop's row.
							AppController.getInstance().getImageLoader().get(UiHelper.addServerRoot(icon), new ImageLoader.ImageListener() {
									@Override
									public void onErrorResponse(VolleyError error) {}
		
									@Override
									public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
										// The row has been taken for another shop since this was asked for.
										if (viewHolder.shop != shop) {
											return;
										}
										switch (index) {
										case 1:
											viewHolder.label1.setVisibility(View.VISIBLE);
											viewHolder.label1.setImageBitmap(imageContainer.getBitmap());
											break;
										case 2:
											viewHolder.label2.setVisibility(View.VISIBLE);
											viewHolder.label2.setImageBitmap(imageContainer.getBitmap());
											break;
										case 3:
											viewHolder.label3.setVisibility(View.VISIBLE);
											viewHolder.label3.setImageBitmap(imageContainer.getBitmap());
											break;
										case 4:
											viewHolder.label4.setVisibility(View.VISIBLE);
											viewHolder.label4.setImageBitmap(imageContainer.getBitmap());
											break;
										case 5:
											viewHolder.label5.setVisibility(View.VISIBLE);
											viewHolder.label5.setImageBitmap(imageContainer.getBitmap());
											break;
										}
									}
								});
						}
					} else {
						// Slots past the icon count were already hidden above, and this keeps them
						// hidden.
						switch (j + 1) {
						case 1:
							holder.label1.setVisibility(View.GONE);
							break;
						case 2:
							holder.label2.setVisibility(View.GONE);
							break;
						case 3:
							holder.label3.setVisibility(View.GONE);
							break;
						case 4:
							holder.label4.setVisibility(View.GONE);
							break;
						case 5:
							holder.label5.setVisibility(View.GONE);
							break;
						}
					}
				}
			}
		}
		
		holder.name.setText(shop.shopname);
		// The count is followed by the literal 销量; for example, count 120 shows as 120销量.
		holder.saleVolume.setText(shop.count + "销量");
		holder.rating.setRating(shop.stars);
		holder.deliveryTime.setText(shop.service_time);
		holder.moneyUp.setText(shop.up_priceMessage);
		// The gift row hides when zensong is null or empty, but its text is set either way.
		holder.llGift.setVisibility(!TextUtils.isEmpty(shop.zensong) ? View.VISIBLE : View.GONE);
		holder.gift.setText(shop.zensong);
		
		// The result is in meters. A shop coordinate field that fails to parse is read as 0 on
		// that axis by Shop.getLatLng.
		double distance = DistanceUtil.getDistance(mMyLatLng, shop.getLatLng());
		String unit = "米";
		// Only values strictly above 1000 switch to kilometers: 1000 stays 1000米, while 2350
		// becomes 2.35 before being formatted with 1 as the digits argument and shown with 千米.
		if (distance > 1000) {
			distance = distance / 1000;
			unit = "千米";
		}
		holder.distance.setText(Utils.formatFractionDigits(distance, 1) + unit);
		
		// A new listener is set on every bind, so a recycled row opens the shop it shows now. The
		// Shop travels as a Serializable extra under "shop".
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ShopDetailActivity.class);
				intent.putExtra("shop", shop);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * Caches the row's child views. The constructor stores the holder as the view's tag, which is
	 * how getView finds it again on reuse.
	 */
	private static class ViewHolder {
		public ImageView image;
		public TextView name;
		public ImageView label1;
		public ImageView label2;
		public ImageView label3;
		public ImageView label4;
		public ImageView label5;
		public TextView saleVolume;
		public RatingBar rating;
		public TextView distance;
		public TextView deliveryTime;
		public TextView moneyUp;
		public LinearLayout llGift;
		public TextView gift;
		/** The shop the row shows now, and the request for its image. */
		public Shop shop;
		public ImageLoader.ImageContainer imageContainer;

		public ViewHolder(View view) {
			image = (ImageView) view.findViewById(R.id.iv_image);
			name = (TextView) view.findViewById(R.id.tv_name);
			label1 = (ImageView) view.findViewById(R.id.iv_label_1);
			label2 = (ImageView) view.findViewById(R.id.iv_label_2);
			label3 = (ImageView) view.findViewById(R.id.iv_label_3);
			label4 = (ImageView) view.findViewById(R.id.iv_label_4);
			label5 = (ImageView) view.findViewById(R.id.iv_label_5);
			saleVolume = (TextView) view.findViewById(R.id.tv_sale_volume);
			rating = (RatingBar) view.findViewById(R.id.tv_rating);
			distance = (TextView) view.findViewById(R.id.tv_distance);
			deliveryTime = (TextView) view.findViewById(R.id.tv_delivery_time);
			moneyUp = (TextView) view.findViewById(R.id.tv_money_up);
			llGift = (LinearLayout) view.findViewById(R.id.ll_gift);
			gift = (TextView) view.findViewById(R.id.tv_gift);
			view.setTag(this);
		}
	}
}
