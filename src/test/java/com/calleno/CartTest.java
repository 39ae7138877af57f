/*
 * Checks the cart kept by AppController without any network: adding a food already in the cart
 * replaces its count, removing either lowers the count or drops the food, and clearing one shop
 * leaves other shops' foods alone.
 */
package com.calleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calleno.bean.Food;
import com.calleno.bean.ShoppingCart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-memory cart's rules, as the shop and confirm screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	/**
	 * A cart entry with only the fields the cart rules look at: shop id, food id and count.
	 */
	private static ShoppingCart cart(String shopId, long foodId, int count) {
		ShoppingCart cart = new ShoppingCart();
		cart.shopId = shopId;
		cart.count = count;
		cart.food = new Food();
		cart.food.foodId = foodId;
		return cart;
	}

	@Test
	public void addSetsTheCountRemoveKeepsOrDropsClearTakesOneShop() {
		AppController app = AppController.getInstance();
		app.addToShoppingCart(cart("1", 101, 1));
		// The same food again, so the count becomes 2 rather than 3.
		app.addToShoppingCart(cart("1", 101, 2));
		app.addToShoppingCart(cart("1", 102, 1));
		app.addToShoppingCart(cart("2", 201, 3));
		// Foods 101 and 102 make two entries for shop 1; shop 2's food is not counted.
		assertEquals(2, app.findFoodsInShoppingCart("1").size());
		assertEquals(2, app.findFoodCountInShoppingCart(101));

		// Removal carries the new count: 1 keeps food 101 at 1, and 0 below drops it.
		app.removeFromShoppingCart(cart("1", 101, 1));
		assertEquals(1, app.findFoodCountInShoppingCart(101));
		app.removeFromShoppingCart(cart("1", 101, 0));
		assertNull(app.findFoodInShoppingCart(101));
		assertEquals(0, app.findFoodCountInShoppingCart(101));

		app.clearShoppingCart("1");
		assertEquals(0, app.findFoodsInShoppingCart("1").size());
		// Shop 2's food 201 survives clearing shop 1 with its count of 3.
		assertEquals(3, app.findFoodCountInShoppingCart(201));
	}
}
