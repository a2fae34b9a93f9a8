/*
 * Stand-in for the AppLovin SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.applovin.sdk;

import android.content.Context;

/**
 * Keeps the flags it is given, for the stand-in's user to read.
 */
public class AppLovinPrivacySettings {
	private static boolean sHasUserConsent;
	private static boolean sIsAgeRestrictedUser;

	public static void setHasUserConsent(boolean hasUserConsent, Context context) {
		sHasUserConsent = hasUserConsent;
	}

	public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
		sIsAgeRestrictedUser = isAgeRestrictedUser;
	}

	public static boolean hasUserConsent(Context context) {
		return sHasUserConsent;
	}

	public static boolean isAgeRestrictedUser(Context context) {
		return sIsAgeRestrictedUser;
	}
}
