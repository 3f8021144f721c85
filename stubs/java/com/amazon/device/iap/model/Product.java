// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap): a billing service that cannot
// run here (and the served 3.0.3 jar fails bytecode verification). Only the members this app
// calls. It never sells anything: every purchase answers FAILED.
package com.amazon.device.iap.model;

/** A product the appstore sells, with its display price such as "$4.99". This stand-in has none. */
public final class Product {
    private final String sku;
    private final String price;

    private Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }
}
