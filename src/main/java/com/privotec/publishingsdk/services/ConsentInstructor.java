/*
 * Decides, per ad provider, whether ads are blocked and whether they may be personalized, using a
 * fixed table keyed by lowercased provider name and the consent mode reported by the
 * ConsentManager. shouldBlock and shouldConsent both read that table through getAction, and
 * shouldConsent also logs each decision as an analytics event. setConsentToAllProviders pushes the
 * current consent into each provider class in a fixed list by calling its static
 * setConsent(Activity) through reflection. It does this once per instance unless forced. The
 * remaining methods forward to the ConsentManager, which holds the consent state.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentInstructor implements Consent{
    /**
     * The outcome a provider gets for one consent mode; getAction also falls back to BLOCK for
     * providers missing from the table.
     */
    public enum Action{
        BLOCK,  // in this case the provider will be blocked
        CONSENT, // in this case the provider will be allowed to serve personalized ads
        DO_NOT_CONSENT; // in this case the provider will be allowed to serve non-personalized ads
    }

    private ConsentManager mConsentManager;
    private PublishingSDKAppInfo mAppInfo;
    /**
     * Starts true so the first setConsentToAllProviders call distributes consent; that call clears
     * it, so later unforced calls do nothing.
     */
    private boolean mShouldDistributeConsent;
    /**
     * Fully qualified names tried by setConsentToAllProviders; each class that loads must expose a
     * public static setConsent(Activity), and names absent from the build are skipped after their
     * ClassNotFoundException is printed.
     */
    private static final String[] mProviderClassList = new String[] {
            "com.privotec.rewardedads.providers.adcolony.AdColonyBridge",
            "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders",
            "com.privotec.rewardedads.providers.applovin.ApplovinBridge",
            "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders",
            "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders",
            "com.privotec.rewardedads.providers.mopub.MoPubBridge",
            "com.privotec.rewardedads.providers.unityads.UnityAdsBridge",
    };

    private static final String TAG = ConsentInstructor.class.getSimpleName();
    /**
     * Keyed by lowercase provider name; each value maps the four modes built by makeConsentMap
     * (NE, PA, NPA, UA) to an Action, and all keys share one map instance.
     */
    private HashMap<String, Map<ConsentType, Action> > mConsentTable;

    public ConsentInstructor(
            JSONObject config,
            PublishingSDKAppInfo appInfo,
            ConsentManager consentManager)
    {
        mConsentManager = consentManager;
        mShouldDistributeConsent = true;
        mAppInfo = appInfo;
        setupConsentTable();
    }

    private Action getAction(String provider) {
        // Lowercasing makes the lookup case-insensitive, e.g. "AdColony" finds the "adcolony"
        // entry; a name not in the table, such as "vungle", gets BLOCK.
        provider = provider.toLowerCase();
        if (mConsentTable.containsKey(provider)) {
            return mConsentTable.get(provider).get(mConsentManager.getConsentMode());
        }
        return Action.BLOCK;
    }

    private void setupConsentTable() {
        mConsentTable = new HashMap<>();
        // Arguments are in NE, PA, NPA, UA order: NE and PA give CONSENT, NPA and UA give
        // DO_NOT_CONSENT, so every listed provider is allowed and only personalization varies by
        // mode.
        Map<ConsentType, Action> consent = makeConsentMap(Action.CONSENT, Action.CONSENT, Action.DO_NOT_CONSENT, Action.DO_NOT_CONSENT);
        Map <ConsentType, Action> block = makeConsentMap(Action.CONSENT, Action.BLOCK, Action.BLOCK, Action.BLOCK);

        mConsentTable.put("adcolony", consent);
        mConsentTable.put("mopub-rv", consent);
        mConsentTable.put("mopub", consent);
        mConsentTable.put("admob", consent);
        mConsentTable.put("admob-rv", consent);
        mConsentTable.put("applovin", consent);
        mConsentTable.put("applovin-rv", consent);
        mConsentTable.put("ironsource", consent);
        mConsentTable.put("unity-ads", consent);
    }

    private Map<ConsentType, Action> makeConsentMap(Action ne, Action pa, Action npa, Action ua) {
        HashMap<ConsentType, Action> m = new HashMap<>();
        ConsentType[] cts = new ConsentType[] {ConsentType.NE, ConsentType.PA, ConsentType.NPA, ConsentType.UA};
        Action[] a2 = new Action[] {ne, pa, npa, ua};
        int idx = 0;
        // Values are paired with cts by position, so the parameter order must match the cts array.
        for (Action a : a2) {
            m.put(cts[idx++], a);
        }
        return m;
    }

    /**
     * This function is used by providers to determine if they should block ads in accordance to rules depicted in @mConsentTable.
     */
    public boolean shouldBlock(String provider) {
        // Blocked unless the manager reports consent and the table action is not BLOCK. Example:
        // "mopub" in NPA mode with consent given yields DO_NOT_CONSENT, so it is not blocked; any
        // provider is blocked while no consent is recorded.
        boolean blockProvider = !(mConsentManager.hasConsent() && getAction(provider) != Action.BLOCK);
        Log.v(TAG, "shouldBlock for provider: " + provider.toLowerCase() + " shouldBlock: " + blockProvider + " consent mode: " + mConsentManager.getConsentMode().toString());
        return blockProvider;
    }

    /**
     * This function is used by providers to determine if they should be serving personalized ads, or not, according to @mConsentTable.
     * This function cannot be used to completely block ads, see shouldBlock for that.
     * @return true - serve personalized ads, false - serve non-personalized ads
     */
    public boolean shouldConsent(String provider) {
        // Only CONSENT counts; DO_NOT_CONSENT and BLOCK both give false, which is why blocking has
        // to be checked separately with shouldBlock.
        boolean shouldConsent = getAction(provider) == Action.CONSENT;
        Log.v(TAG, "getConsent for provider: " + provider.toLowerCase() + " consent: " + shouldConsent + " consent mode: " + mConsentManager.getConsentMode().toString());
        // Each call reports the decision to analytics; a JSONException only skips the event, and
        // the computed result is still returned.
        try {
            JSONObject data = new JSONObject();
            data.put("adNetwork", provider);
            data.put("isConsentRequired", mConsentManager.getConsentMode() != ConsentType.NE);
            data.put("isUnderAge", mConsentManager.getConsentMode() == ConsentType.UA);
            data.put("requestPersonalizedAds", shouldConsent);
            ServiceManager.instance().getAnalytics().logEvent(
                    2L,
                    "forwardConsentMode",
                    data,
                    false,
                    true
            );

        } catch(JSONException e) {
            e.printStackTrace();
        }

        return shouldConsent;
    }

    /**
     * Calls the static setConsent(Activity) of every known provider class that is present.
     * This is done only once, unless *force* is *true*.
     */
    public void setConsentToAllProviders(boolean force) {
        // The flag is cleared before the loop, so a provider that throws is not retried on the
        // next unforced call.
        if (mShouldDistributeConsent || force) {
            mShouldDistributeConsent = false;
            for (String providerClass: mProviderClassList) {
                try {
                    Class<?> cls = Class.forName(providerClass);
                    if (null != cls) {
                        Method setCompliance = cls.getMethod("setConsent", Activity.class);
                        // A null receiver invokes the method as static; exceptions thrown inside
                        // the provider arrive wrapped in InvocationTargetException and are printed
                        // without stopping the loop.
                        setCompliance.invoke(null, mAppInfo.getActivity());
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void manageConsent() {
        mConsentManager.manageConsent();
    }

    public boolean isUAMode() {
        return mConsentManager.getConsentMode() == ConsentType.UA;
    }

    public boolean isInEU() {
        // True for every mode other than NE; AdColonyBridge passes this value as its GDPR-required
        // flag.
        return mConsentManager.getConsentMode() != ConsentType.NE;
    }

    public boolean recievedConsent()
    {
        return mConsentManager.hasConsent();
    }

    public void registerToConsentStatus(ConsentManager.ConsentListener l)
    {
        mConsentManager.addListener(l);
    }

    @Override
    public void setConsent(ConsentType consent) { mConsentManager.setConsent(consent); }

    @Override
    public void forgetUser() { mConsentManager.forgetUser(); }

    @Override
    public void showPrivacySettings() { mConsentManager.showPrivacySettings(); }

    /**
     * The string form is parsed by ConsentType.fromString before it reaches the manager.
     */
    public void setConsent(String consentType) { mConsentManager.setConsent(ConsentType.fromString(consentType)); }

    @Override
    public ConsentType getConsent() { return mConsentManager.getConsentMode(); }

    public String getConsentStr() { return getConsent().toString(); }

    public String getConsentVersion() { return mConsentManager.getConsentVersion(); }

    @Override
    public boolean isPrivacyWebViewDisplayed() { return mConsentManager.isPrivacyWebViewDisplayed(); }
}
