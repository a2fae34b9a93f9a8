/*
 * Consent operations: set and read the type, forget the user, and privacy settings.
 */
package com.privotec.publishingsdk.services;

public interface Consent {
	void setConsent(ConsentType consent);

	ConsentType getConsent();

	void forgetUser();

	void showPrivacySettings();

	boolean isPrivacyWebViewDisplayed();
}
