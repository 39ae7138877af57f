/*
 * Stores shopping-cart entries in a local SQLite table, one row per shop and food pair, holding a
 * quantity and a flattened copy of the food's fields. Each public method calls checkDb before
 * touching db. Reads go through db.query and parseCursor, which turns a row back into a
 * ShoppingCart with a nested Food. saveAll uses getCount to insert only pairs whose count reads as
 * 0, update rewrites the matching row, and delete removes every row of one shop. Table holds the
 * column names that the SQL text and the queries share.
 */
package com.calleno.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.calleno.bean.Food;
import com.calleno.bean.ShoppingCart;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartDb extends BaseDb {

	public ShoppingCartDb(Context context) {
		super(context);
	}

	@Override
	public String getTableName() {
		return Table.TABLE_NAME;
	}

	/**
	 * Builds the CREATE statement from the Table constants. IF NOT EXISTS lets it run again on an
	 * existing table without error. _id is an INTEGER PRIMARY KEY, so SQLite fills it in when
	 * insert leaves it out.
	 */
	protected static String getCreateTableSQL() {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(Table.TABLE_NAME)
				.append(" ( ");
		builder.append(Table._ID).append(" INTEGER ")
				.append(" PRIMARY KEY ").append(",");
		builder.append(Table.SHOP_ID).append(" TEXT ").append(",");
		builder.append(Table.COUNT).append(" INTEGER ").append(",");

		builder.append(Table.FOOD_ID).append(" LONG ").append(",");
		builder.append(Table.FOOD_NAME).append(" TEXT ").append(",");
		builder.append(Table.FOOD_PRICE).append(" FLOAT ").append(",");
		builder.append(Table.FOOD_SALES).append(" INTEGER ").append(",");
		builder.append(Table.FOOD_GRADE).append(" INTEGER ").append(",");
		builder.append(Table.FOOD_TYPE).append(" INTEGER ");

		builder.append(" );");

		return builder.toString();
	}

	/**
	 * IF EXISTS lets this run even when the table was never created.
	 */
	protected static String getDropTableSQL() {
		return "DROP TABLE IF EXISTS " + Table.TABLE_NAME;
	}

	@Override
	protected Object parseCursor(Cursor cursor) {
		ShoppingCart item = new ShoppingCart();
		item.shopId = cursor.getString(cursor
				.getColumnIndexOrThrow(Table.SHOP_ID));
		item.count = cursor.getInt(cursor.getColumnIndexOrThrow(Table.COUNT));
		item.food = new Food();
		item.food.foodId = cursor.getLong(cursor
				.getColumnIndexOrThrow(Table.FOOD_ID));
		item.food.foodName = cursor.getString(cursor
				.getColumnIndexOrThrow(Table.FOOD_NAME));
		item.food.price = cursor.getFloat(cursor
				.getColumnIndexOrThrow(Table.FOOD_PRICE));
		item.food.sales = cursor.getInt(cursor
				.getColumnIndexOrThrow(Table.FOOD_SALES));
		item.food.grade = cursor.getFloat(cursor
				.getColumnIndexOrThrow(Table.FOOD_GRADE));
		item.food.foodType_class = cursor.getInt(cursor
				.getColumnIndexOrThrow(Table.FOOD_TYPE));
		return item;
	}

	public List<ShoppingCart> findAll() {
		Cursor cursor = null;
		List<ShoppingCart> resultList = new ArrayList<ShoppingCart>();
		try {
			// 检查连接
			checkDb();
			String groupBy = null;
			String having = null;
			String[] selectionArgs = null;
			// Ascending shop_id keeps each shop's entries next to each other in the returned list.
			String orderBy = Table.SHOP_ID + " asc";
			String selection = null;
			cursor = db.query(Table.TABLE_NAME, Table.PROJECTION, selection,
					selectionArgs, groupBy, having, orderBy);
			while ((cursor != null) && cursor.moveToNext()) {
				resultList.add((ShoppingCart) parseCursor(cursor));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resultList;
	}

	public void saveAll(List<ShoppingCart> items) {
		checkDb();
		beginTransaction();
		try {
			if ((items != null) && (items.size() > 0)) {
				for (ShoppingCart item : items) {
					// An item is inserted only when getCount gives 0. That covers both a missing
					// shop and food pair and a row already stored with count 0. Existing rows keep
					// their old count and fields.
					int count = getCount(item.shopId, item.food.foodId);
					if (count == 0) {
						insert(item);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			endTransaction();
		}

	}

	public int getCount(String shopId, long foodId) {
		Cursor cursor = null;
		int resultCount = 0;
		try {
			// 检查连接
			checkDb();

			final String SELECTION = String.format(" %s = ? and %s = ? ",
					Table.SHOP_ID, Table.FOOD_ID);
			// For shop "s1" and food 42 the arguments are {"s1", "42"}, bound in order to the two
			// placeholders.
			String[] selectionArgs = { shopId, Long.toString(foodId) };
			String groupBy = null;
			String having = null;
			// SQLite places this text after ORDER BY, so the trailing limit 1 keeps only the match
			// with the smallest _id.
			String orderBy = Table._ID + " asc limit 1";

			cursor = db.query(Table.TABLE_NAME, Table.PROJECTION, SELECTION,
					selectionArgs, groupBy, having, orderBy);
			if (cursor != null) {
				// When nothing matches, moveToFirst returns false and getInt throws. The catch
				// below then leaves resultCount at 0, the same value an absent row gives.
				cursor.moveToFirst();
				resultCount = cursor.getInt(cursor
						.getColumnIndexOrThrow(Table.COUNT));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return resultCount;
	}

	public void insert(ShoppingCart cart) {
		// A null cart is ignored. A non-null cart needs a non-null food, or reading its fields
		// throws.
		if (cart != null) {
			checkDb();
			ContentValues values = new ContentValues();
			values.put(Table.SHOP_ID, cart.shopId);
			values.put(Table.COUNT, cart.count);
			Food food = cart.food;
			values.put(Table.FOOD_ID, food.foodId);
			values.put(Table.FOOD_NAME, food.foodName);
			values.put(Table.FOOD_PRICE, food.price);
			values.put(Table.FOOD_SALES, food.sales);
			// grade goes in as a float. The INTEGER column stores a whole value as an integer and a
			// fractional one as a real, and parseCursor reads it back with getFloat.
			values.put(Table.FOOD_GRADE, food.grade);
			values.put(Table.FOOD_TYPE, food.foodType_class);
			db.insert(Table.TABLE_NAME, null, values);
		}
	}

	public void update(ShoppingCart cart) {
		if (cart != null) {
			// 检查连接
			checkDb();
			// Rows are matched by shop and food id, the same key getCount uses. If none matches,
			// nothing changes and no row is added.
			final String SELECTION = String.format(" %s = ? and %s = ? ",
					Table.SHOP_ID, Table.FOOD_ID);
			String[] selectionArgs = { cart.shopId,
					Long.toString(cart.food.foodId) };

			ContentValues values = new ContentValues();
			values.put(Table.SHOP_ID, cart.shopId);
			values.put(Table.COUNT, cart.count);
			Food food = cart.food;
			values.put(Table.FOOD_ID, food.foodId);
			values.put(Table.FOOD_NAME, food.foodName);
			values.put(Table.FOOD_PRICE, food.price);
			values.put(Table.FOOD_SALES, food.sales);
			values.put(Table.FOOD_GRADE, food.grade);
			values.put(Table.FOOD_TYPE, food.foodType_class);
			db.update(Table.TABLE_NAME, values, SELECTION, selectionArgs);

		}
	}

	public void delete(String shopId) {
		try {
			// 检查连接
			checkDb();

			// Removes all entries for the given shop, whatever their food. A SQLException is
			// printed rather than passed to the caller.
			final String SELECTION = String.format(" %s = ? ", Table.SHOP_ID);
			String[] selectionArgs = { shopId };

			db.delete(Table.TABLE_NAME, SELECTION, selectionArgs);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeDbAndCursor();
		}
	}

	/**
	 * The CREATE text and every query use these names, so changing one also changes the schema
	 * that an already existing table must match.
	 */
	static public class Table implements BaseColumns {

		public static final String DEFAULT_SORT_ORDER = "_id DESC";

		public static final String TABLE_NAME = "tb_shopping_cart";

		public static final String SHOP_ID = "shop_id";
		public static final String COUNT = "count";

		public static final String FOOD_ID = "food_id";
		public static final String FOOD_NAME = "food_name";
		public static final String FOOD_PRICE = "food_price";
		public static final String FOOD_SALES = "food_sales";
		public static final String FOOD_GRADE = "food_grade";
		public static final String FOOD_TYPE = "food_type";

		/**
		 * parseCursor reads columns by name, so their order here does not matter, but every column
		 * it reads must appear.
		 */
		public static final String[] PROJECTION = { _ID, SHOP_ID,
				COUNT, FOOD_ID, FOOD_NAME, FOOD_PRICE, FOOD_SALES, FOOD_GRADE,FOOD_TYPE };

	}

}
