/*
 * Stand-in for the AdColony SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.adcolony.sdk;

public class AdColonyAppOptions {
	private String mGDPRConsentString;
	private boolean mGDPRRequired;

	public AdColonyAppOptions setGDPRConsentString(String consent) {
		mGDPRConsentString = consent;
		return this;
	}

	public AdColonyAppOptions setGDPRRequired(boolean required) {
		mGDPRRequired = required;
		return this;
	}

	public String getGDPRConsentString() {
		return mGDPRConsentString;
	}

	public boolean getGDPRRequired() {
		return mGDPRRequired;
	}
}
