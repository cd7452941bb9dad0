/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvavo.inapppurchasemanager.Const.PurchaseType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What is on sale: the countries, every product, and the product listings (the products shown to
 * the user) keyed by a PurchaseType's apiName.
 */
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    final List<Country> countries;
    final List<Product> products;
    final Map<String, List<Product>> productListings;

    public Configuration(List<Country> countries, List<Product> products, Map<String, List<Product>> productListings) {
        this.countries = new ArrayList<>(countries);
        this.products = new ArrayList<>(products);
        this.productListings = new TreeMap<>();
        for (Map.Entry<String, List<Product>> entry : productListings.entrySet()) {
            this.productListings.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    /** The listing for a PurchaseType's apiName; empty when there is none. */
    @NonNull
    public List<Product> getProductListing(String apiName) {
        List<Product> listing = productListings.get(apiName);
        return (listing == null) ? Collections.emptyList() : Collections.unmodifiableList(listing);
    }

    /**
     * The product of this name and type, from the products or any listing; null when the
     * configuration does not sell it.
     */
    @Nullable
    public Product findProduct(String name, PurchaseType purchaseType) {
        List<Product> candidates = new ArrayList<>(products);
        for (List<Product> listing : productListings.values()) {
            candidates.addAll(listing);
        }
        for (Product product : candidates) {
            if (product.getName().equals(name) && (product.getPurchaseType() == purchaseType)) {
                return product;
            }
        }
        return null;
    }
}
