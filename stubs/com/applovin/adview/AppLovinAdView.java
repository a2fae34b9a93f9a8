/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * A banner: grey until an ad is rendered, then the ad's text in white on blue; a tap on a
 * rendered ad is a click.
 */
public class AppLovinAdView extends TextView {
	private AppLovinAdClickListener mClickListener;
	private AppLovinAd mAd;

	public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setOnClickListener(v -> {
			if (mAd != null && mClickListener != null) {
				mClickListener.adClicked(mAd);
			}
		});
	}

	public void setAdClickListener(AppLovinAdClickListener listener) {
		mClickListener = listener;
	}

	public void renderAd(AppLovinAd ad) {
		mAd = ad;
		setText(ad.toString());
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0, 90, 160));
	}
}
