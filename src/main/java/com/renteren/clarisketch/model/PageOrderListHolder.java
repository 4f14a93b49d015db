/*
 * Carries one list of Page objects as given; getPageOrders returns that same list reference.
 */
package com.renteren.clarisketch.model;

import java.util.List;

import com.dorrivel.pagesorting.Page;

public class PageOrderListHolder {

	private List<Page> pageOrders;
	
	public PageOrderListHolder(List<Page> pageOrders) {
		this.pageOrders = pageOrders;
	}

	public List<Page> getPageOrders() {
		return pageOrders;
	}
}
