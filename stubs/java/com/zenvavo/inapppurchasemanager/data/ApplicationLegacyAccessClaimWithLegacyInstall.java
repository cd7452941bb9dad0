/*
 * Stand-in for the maker's in-app purchase library (com.zenvavo.inapppurchasemanager), which no
 * registry serves and which is not to be had. A billing stand-in: see InAppPurchaseManager.
 */
package com.zenvavo.inapppurchasemanager.data;

/** A claim backed by a legacy install of the app, named by its Firebase installation id. */
public class ApplicationLegacyAccessClaimWithLegacyInstall extends ApplicationLegacyAccessClaim {

    private static final long serialVersionUID = 1L;

    private final String installId;

    public ApplicationLegacyAccessClaimWithLegacyInstall(String installId) {
        this.installId = installId;
    }

    public String getInstallId() {
        return installId;
    }
}
