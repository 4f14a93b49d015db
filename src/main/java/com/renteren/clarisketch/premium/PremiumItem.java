/*
 * Immutable pair of a product id and a price; getKey returns the product id.
 */
package com.renteren.clarisketch.premium;

public class PremiumItem {
    private String productId, price;

    public PremiumItem(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getKey() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
