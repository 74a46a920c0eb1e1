/*
 * Holds the display price, price in micros, SKU and title for one store item. It is built either
 * from a Google Play JSON detail string or from an Amazon Product.
 */
package com.alsaro.billing;

import com.alsaro.util.AppUtil;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	private String price;
	private long priceAmountMicros;
	private String sku;
	private String title;
	/**
	 * Raw Play JSON, kept only for toString; Amazon-built details leave it empty, so toString
	 * prints just the prefix.
	 */
	private String json;
	
	/**
	 * Construct from JSON data from the GooglePlay store.
	 * @param itemType item type (unused)
	 * @param json JSON data
	 * @throws JSONException
	 */
	public SkuDetails(String itemType, String json) throws JSONException {
		this.json = json;
		JSONObject o = new JSONObject(this.json);
		// optString returns a default instead of throwing for missing keys, so only malformed JSON
		// makes this constructor throw.
		sku = o.optString("productId");
		price = o.optString("price");
		title = o.optString("title");
		priceAmountMicros = AppUtil.toLong(o.optString("price_amount_micros"));
	}

	/**
	 * Construct from Amazon data.
	 * @param product Amazon Product data
	 */
	public SkuDetails(Product product) {
		product.getProductType();
		json = "";
		sku = product.getSku();

		if (product.getProductType() != ProductType.SUBSCRIPTION)
		{
			product.getProductType();
			ProductType consumableType = ProductType.CONSUMABLE;
		}

		price = product.getPrice();
		title = product.getTitle();
		product.getDescription();
		priceAmountMicros = ((long)(AppUtil.toDouble(price) * 1000000));
	}

	public String getPrice()
	{
		return price;
	}
	public long getPriceAmountMicros()
	{
		return priceAmountMicros;
	}
	public String getSku()
	{
		return sku;
	}
	public String getTitle()
	{
		return title;
	}
	
	@Override
	public String toString()
	{
		return "SkuDetails:" + json;
	}
}
