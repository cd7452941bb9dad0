/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import java.io.Serializable;

/** The proof a legacy user offers when creating legacy access. */
public abstract class ApplicationLegacyAccessClaim implements Serializable {

    private static final long serialVersionUID = 1L;
}
