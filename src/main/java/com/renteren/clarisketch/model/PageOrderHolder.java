/*
 * Carries one list of Page objects, stored as given without copying.
 */
package com.renteren.clarisketch.model;

import java.util.List;

import com.dorrivel.pagesorting.Page;

public class PageOrderHolder {

	private List<Page> pageOrders;
	
	public PageOrderHolder(List<Page> pageOrders) {
		this.pageOrders = pageOrders;
	}

	public List<Page> getPageOrders() {
		return pageOrders;
	}

}
