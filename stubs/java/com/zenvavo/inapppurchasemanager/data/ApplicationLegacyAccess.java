/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

import java.io.Serializable;

/**
 * Legacy access: the right of a user of the older, paid version to use this one, tied to an
 * email account of the legacy-access sign-in service.
 */
public class ApplicationLegacyAccess implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String email;

    public ApplicationLegacyAccess(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
