/*
 * Failure reasons: one general core error and three Chartboost service errors (no internet
 * connection, obsolete, used).
 */
package com.privotec.publishingsdk.core;

/**
 * Errors handed to LocationInternalDelegate.onLocationFailed.
 */
public enum PublishingSDKErrors {
	PSDK_CORE_BASE_ERROR,
	PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR,
	PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR,
	PSDK_CHARTBOOST_SERVICE_USED_ERROR
}
