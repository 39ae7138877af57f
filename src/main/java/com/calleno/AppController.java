/*
 * Holds app-wide state reached through the static instance that onCreate sets: the lazily built
 * Volley queue and image loader, and the in-memory cart list. The cart is filled from
 * ShoppingCartDb once at start. After that, add, remove and clear change only the list, never the
 * table. Entries are matched by shop id plus food id, except in the lookups by food id alone.
 */
package com.calleno;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.calleno.bean.ShoppingCart;
import com.calleno.db.ShoppingCartDb;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: Volley's request queue and image loader, and the in-memory shopping cart,
 * loaded from ShoppingCartDb when the app starts.
 */
public class AppController extends Application {

	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static AppController sInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	/**
	 * Holds the very ShoppingCart objects callers pass in; addToShoppingCart keeps the first entry
	 * for a shop and food and copies later counts into it.
	 */
	private List<ShoppingCart> mShoppingCart = new ArrayList<ShoppingCart>();

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		mShoppingCart.addAll(new ShoppingCartDb(this).findAll());
	}

	public static AppController getInstance() {
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			// LruCache counts entries by default, so at most 32 bitmaps stay and the least
			// recently used one is dropped when a 33rd arrives.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	public ShoppingCart findFoodInShoppingCart(long foodId) {
		// Matches by food id across every shop and returns the first hit, so the same food id
		// under two shops gives the earlier entry.
		for (ShoppingCart cart : mShoppingCart) {
			if (cart.food.foodId == foodId) {
				return cart;
			}
		}
		return null;
	}

	public List<ShoppingCart> findFoodsInShoppingCart(String shopId) {
		List<ShoppingCart> list = new ArrayList<ShoppingCart>();
		for (ShoppingCart cart : mShoppingCart) {
			if (cart.shopId.equals(shopId)) {
				list.add(cart);
			}
		}
		return list;
	}

	public int findFoodCountInShoppingCart(long foodId) {
		ShoppingCart cart = findFoodInShoppingCart(foodId);
		return cart != null ? cart.count : 0;
	}

	/**
	 * The held entry of the same shop and food takes the new count (screens keep those entries), or
	 * the entry is added.
	 */
	public void addToShoppingCart(ShoppingCart shoppingCart) {
		int index = indexOf(shoppingCart);
		if (index >= 0) {
			mShoppingCart.get(index).count = shoppingCart.count;
		} else {
			mShoppingCart.add(shoppingCart);
		}
	}

	/**
	 * A count of 0 or less removes the entry; otherwise the entry keeps the new count.
	 */
	public void removeFromShoppingCart(ShoppingCart shoppingCart) {
		int index = indexOf(shoppingCart);
		if (shoppingCart.count <= 0) {
			if (index >= 0) {
				mShoppingCart.remove(index);
			}
		} else {
			// A positive count goes through addToShoppingCart, which also adds the entry when none
			// matched.
			addToShoppingCart(shoppingCart);
		}
	}

	public void clearShoppingCart(String shopId) {
		// removeAll compares by equals, and the list found holds the same held objects, so every
		// entry of that shop goes.
		mShoppingCart.removeAll(findFoodsInShoppingCart(shopId));
	}

	/**
	 * Returns the position of the first entry with equal shop id and the same food id, or -1; held
	 * entries need a non-null shopId, since equals is called on it.
	 */
	private int indexOf(ShoppingCart shoppingCart) {
		for (int i = 0; i < mShoppingCart.size(); i++) {
			ShoppingCart cart = mShoppingCart.get(i);
			if (cart.shopId.equals(shoppingCart.shopId)
					&& cart.food.foodId == shoppingCart.food.foodId) {
				return i;
			}
		}
		return -1;
	}
}
