/*
 * Sends the user from a dialog button to the store page for this app's own package.
 */
package com.zenvavo.laurene4020.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

// Listener: Opens the app's store page.
final class LaureneBuyListener implements DialogInterface.OnClickListener {

    final Laurene laurene;

    // Constructor.
    LaureneBuyListener(final Laurene laurene) {
        super();
        this.laurene = laurene;
    } // end constructor

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Which button was pressed is ignored; the id comes from getPackageName at click time, so
        // it follows the installed package.
        laurene.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + laurene.getPackageName())));
    } // end onClick method.

} // end LaureneBuyListener
