/*
 * Stand-in for the maker's utility library (com.zenvavo.util), which no registry serves and which
 * is not to be had. It holds exactly the helpers the app calls, written plainly over the Android
 * framework.
 */
package com.zenvavo.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

public final class Util {

    private Util() {
    }

    /** True for null or "". */
    public static boolean nullOrEmpty(CharSequence text) {
        return (text == null) || (text.length() == 0);
    }

    /** True for null or a collection without elements. */
    public static boolean nullOrEmpty(Collection<?> collection) {
        return (collection == null) || collection.isEmpty();
    }

    /**
     * Asks the ConnectivityManager whether the active network can reach the internet. From API 23
     * the active network's capabilities decide; where they are unknown (or before API 23) the
     * active network's connected state does.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }

    /** True when called on the main (UI) thread. */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The elements' text joined by separator; "" for an empty collection. */
    public static String join(Collection<?> elements, String separator) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iterator = elements.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * Writes bytes to file, replacing its content and creating missing parent folders. Returns
     * false (and writes nothing more) when any step fails.
     */
    public static boolean writeFile(File file, byte[] bytes) {
        File parent = file.getParentFile();
        if ((parent != null) && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (OutputStream outputStream = new FileOutputStream(file, false)) {
            outputStream.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** An ACTION_VIEW intent that opens url. */
    public static Intent getURLIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
