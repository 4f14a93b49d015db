/*
 * Collects PremiumItems in a TreeMap keyed by each item's key, beside a public loaded flag.
 */
package com.renteren.clarisketch.model;

import java.util.TreeMap;

import com.renteren.clarisketch.premium.PremiumItem;

public class PremiumRegistry {

	public boolean loaded;
	
	public TreeMap<String, PremiumItem> getItems() {
		return itemsByKey;
	}
	
	private TreeMap<String, PremiumItem> itemsByKey = new TreeMap<String, PremiumItem>();
	
	public void addItem(PremiumItem item) {
		// A repeated key replaces the earlier item, and iteration follows key order.
		itemsByKey.put(item.getKey(), item);
	}
}
