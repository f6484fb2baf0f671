package com.elvano.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens store links: the store that the device's maker ships (Amazon's Appstore, Samsung's Galaxy
 * Store) or Google Play.
 */
final class MarketLauncher {

    private MarketLauncher() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isGalaxy() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package that a details?id= sublink names, or "".
     */
    private static String packageOf(String sublink) {
        String id = sublink.startsWith("details?")
                ? Uri.parse("market://" + sublink).getQueryParameter("id")
                : null;
        return id != null ? id : "";
    }

    /**
     * The tail that Amazon's app links (amzn://apps/..., amazon.com/gp/mas/dl/...) take for the
     * sublink's package, or "" when the sublink names none.
     */
    static String toAmazonPackage(String sublink) {
        String packageName = packageOf(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The Galaxy Store's link to the sublink's package, or "" when the sublink names none.
     */
    static String getGalaxyLink(Context context, String sublink) {
        String packageName = packageOf(sublink);
        return packageName.length() > 0 ? "https://galaxystore.samsung.com/detail/" + packageName : "";
    }

    /**
     * Opens uri; when no app takes it, the web link; when neither opens, says so.
     */
    static void launch(Context context, String uri, String webUrl) {
        if (!view(context, uri) && !view(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
