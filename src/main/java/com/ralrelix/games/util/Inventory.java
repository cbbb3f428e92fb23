package com.ralrelix.games.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the player owns, as the billing service reported them.
 * */
public class Inventory {
	final List<Purchase> mPurchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
