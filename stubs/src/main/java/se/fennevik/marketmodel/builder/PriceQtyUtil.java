// Stand-in for the maker's market model library: conversion between model prices and FIX prices.
package se.fennevik.marketmodel.builder;

import java.math.BigDecimal;

/**
 * The model keeps a price as an integer count of 1/10000, e.g. 123456 is 12.3456.
 */
public class PriceQtyUtil {

	private static final int PRICE_DECIMALS = 4;

	public static BigDecimal priceToFix(long price) {
		return BigDecimal.valueOf(price, PRICE_DECIMALS);
	}

	/**
	 * Null (absent) gives 0; digits beyond the fourth decimal are cut off.
	 */
	public static int priceFromFix(BigDecimal price) {
		return price != null ? price.movePointRight(PRICE_DECIMALS).intValue() : 0;
	}
}
