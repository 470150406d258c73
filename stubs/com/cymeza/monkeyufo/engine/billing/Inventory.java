/*
 * Stand-in for the in-app billing inventory: the purchases owned, by SKU.
 * The billing stand-in leaves it empty; only tests call addPurchase.
 */
package com.cymeza.monkeyufo.engine.billing;

import java.util.HashMap;

public class Inventory {
	private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sSku) {
		return purchases.get(sSku);
	}

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
