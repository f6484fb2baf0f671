package com.elvano.app;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1606965740_adb940e115 {

    public void runIntent(Context ctx) {
        String sublink = ctx.getApplicationContext().getResources().getString(R.string.Googleplay_1606965740_adb940e115_sublink);
        if (MarketLauncher.isAmazon()) {
            String amazonPackage = MarketLauncher.toAmazonPackage(sublink);
            if (amazonPackage.length() > 0)
                MarketLauncher.launch(ctx, "amzn://apps/" + amazonPackage, "http://www.amazon.com/gp/mas/dl/" + amazonPackage);
            else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isGalaxy()) {
            String galaxyLink = MarketLauncher.getGalaxyLink(ctx, sublink);
            // A null or empty lookup result means nothing is launched and no toast is shown.
            if (galaxyLink != null && !galaxyLink.equals(""))
                MarketLauncher.launch(ctx, galaxyLink, galaxyLink);
        } else {
            String link;
            // The web path is chosen from the sublink's prefix: "details?" and "developer?" map to
            // the apps path over http, "dev?" maps to the apps path over https, and anything else
            // maps to the store root.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                link = "http://play.google.com/store/apps/" + sublink;
            else if (sublink.startsWith("dev?"))
                link = "https://play.google.com/store/apps/" + sublink;
            else
                link = "http://play.google.com/store/" + sublink;
            MarketLauncher.launch(ctx, "market://" + sublink, link);
        }
    }
}
