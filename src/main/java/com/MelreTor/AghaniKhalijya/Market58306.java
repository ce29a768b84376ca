/*
 * Opens a store page for a link read from a string resource, picking Amazon, an alternate market
 * or Google Play from MarketHelper checks, in that order; each branch hands
 * MarketHelper.openMarketLink a primary URI and a fallback.
 */
package com.MelreTor.AghaniKhalijya;

import android.content.Context;
import android.widget.Toast;

public class Market58306
{
    public void runIntent(Context context)
    {
	final String subLink =
		context.getApplicationContext().getResources()
		   .getString(R.string.Market58306_sublink);
	
	if (MarketHelper.isAmazonMarket()) {
	    String appId = MarketHelper.getAmazonAppId(subLink);

	    // An empty id shows a toast instead of opening anything.
	    if (appId.length() > 0) {
		MarketHelper.openMarketLink(context, 
			"amzn://apps/" + appId,
			"http://www.amazon.com/gp/mas/dl/" + appId);
	    } else {
		Toast.makeText(context, R.string.unable_to_open_market_link,
			Toast.LENGTH_SHORT).show();
	    }
	} else if (MarketHelper.isAlternateMarket()) {
	    String packageName = MarketHelper.getAlternateMarketLink(context, subLink);
	    
	    // A null or empty result opens nothing, with no message.
	    if (packageName != null && !packageName.equals("")) {
		MarketHelper.openMarketLink(context, packageName, packageName);
	    }
	} else {
	    String uriGooglePlay = "market://" + subLink;
	    String uriHttp;
	    
	    if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
		uriHttp = "http://play.google.com/store/apps/" + subLink;
	    } else {
		uriHttp = "http://play.google.com/store/" + subLink;
	    }
	    MarketHelper.openMarketLink(context, uriGooglePlay, uriHttp);
	}
    }
}
