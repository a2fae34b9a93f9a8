package com.privotec.publishingsdk.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds the consent mode: the user's choice, kept in SharedPreferences, or until there is one the
 * "mode" of the configuration's consent section (NE when it has none).
 */
public class ConsentManager {
	public interface ConsentListener {
		void onConsentChanged(ConsentType consent);
	}

	private static final String TAG = ConsentManager.class.getSimpleName();
	private static final String PREFERENCES = "psdk_consent";
	private static final String KEY_MODE = "consentMode";

	private final PublishingSDKAppInfo mAppInfo;
	private final ConfigurationFetcherHelper mConfig;
	private final SharedPreferences mPreferences;
	/**
	 * Copy-on-write, so a listener may add listeners while being notified without a
	 * ConcurrentModificationException.
	 */
	private final List<ConsentListener> mListeners = new CopyOnWriteArrayList<ConsentListener>();
	private AlertDialog mDialog;

	public ConsentManager(PublishingSDKAppInfo appInfo, JSONObject configuration) {
		mAppInfo = appInfo;
		mConfig = new ConfigurationFetcherHelper(configuration, "consent");
		// The app-private "psdk_consent" file, so the user's choice outlasts a restart.
		mPreferences = appInfo.getActivity().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public ConsentType getConsentMode() {
		// A stored choice wins over the configuration. An unreadable stored name falls back to the
		// configured mode, then to NE.
		ConsentType mode = ConsentType.fromString(mPreferences.getString(KEY_MODE, null));
		if (mode == null) {
			mode = ConsentType.fromString(mConfig.getString("mode"));
		}
		return mode == null ? ConsentType.NE : mode;
	}

	/**
	 * True when no consent is required (NE) or the user has chosen.
	 */
	public boolean hasConsent() {
		// Any stored value counts as a choice, even one fromString cannot read.
		return getConsentMode() == ConsentType.NE || mPreferences.contains(KEY_MODE);
	}

	/**
	 * Stores the choice and tells every listener; a null type, an unknown name, changes nothing.
	 */
	public void setConsent(ConsentType consent) {
		if (consent == null) {
			// Needs ServiceManager.start to have run, since instance() is null before it.
			ServiceManager.instance().getLogger().log(TAG, "unknown consent mode ignored", 2);
			return;
		}
		// apply writes to disk later, but the in-memory value is updated first. Listeners, called
		// next on this thread, see the new mode.
		mPreferences.edit().putString(KEY_MODE, consent.name()).apply();
		for (ConsentListener listener : mListeners) {
			listener.onConsentChanged(consent);
		}
	}

	public void addListener(ConsentListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Asks the user for a choice: personalized (PA) or non-personalized (NPA) ads.
	 */
	public void showPrivacySettings() {
		DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive gives PA and negative NPA. The dialog is not cancelable, so only a
				// button closes it.
				setConsent(which == DialogInterface.BUTTON_POSITIVE ? ConsentType.PA : ConsentType.NPA);
			}
		};
		mDialog = new AlertDialog.Builder(mAppInfo.getActivity())
				.setTitle("Privacy settings")
				.setMessage("May we show you ads that match your interests?")
				.setPositiveButton("Personalized ads", choice)
				.setNegativeButton("Non-personalized ads", choice)
				.setCancelable(false)
				.show();
	}

	public boolean isPrivacyWebViewDisplayed() {
		return mDialog != null && mDialog.isShowing();
	}

	/**
	 * Shows the privacy settings when consent is required and not given yet.
	 */
	public void manageConsent() {
		// Not shown again while already open, so dialogs do not stack.
		if (!hasConsent() && !isPrivacyWebViewDisplayed()) {
			showPrivacySettings();
		}
	}

	/**
	 * Clears the stored choice and asks analytics to forget the user.
	 */
	public void forgetUser() {
		// hasConsent now depends on the configured mode again.
		mPreferences.edit().remove(KEY_MODE).apply();
		// Needs ServiceManager.start to have run. Analytics is skipped when its class was not
		// created.
		if (ServiceManager.instance().getAnalytics() != null) {
			ServiceManager.instance().getAnalytics().forgetUser();
		}
	}

	public String getConsentVersion() {
		return mConfig.getString("version");
	}
}
