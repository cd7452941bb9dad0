/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import com.zenvavo.inapppurchasemanager.Const.PostcodeType;

import java.io.Serializable;

/** A country the products are sold in: its ISO 3166 code and its postcode rule. */
public class Country implements Serializable {

    private static final long serialVersionUID = 1L;

    final String code;
    final PostcodeType postcodeType;

    public Country(String code, PostcodeType postcodeType) {
        this.code = code;
        this.postcodeType = postcodeType;
    }
}
