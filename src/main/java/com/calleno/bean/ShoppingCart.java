/*
 * Links a shopId and a Food with an int count; it has no behaviour.
 */
package com.calleno.bean;

/**
 *
 * 购物车实体
 */
public class ShoppingCart {
    public String shopId;
    public int count;
    public Food food;
}
