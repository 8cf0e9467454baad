package de.zalrevex.inews.util;

/**
 * A store purchase started but not yet confirmed (one row of PURCHASES2).
 */
public class OrderedPurchase {
	/** Edition name. */
	public String name;
	/** Purchase day, "yyyy-MM-dd". */
	public String date;
	/** Store item id. */
	public String itemID;
	/** Store sku (lower case). */
	public String sku;
	/** 1 = subscription, 0 = single issue. */
	public int type;
	/** Days the purchase covers. */
	public int duration;
}
