/*
 * Stand-in for the Chartboost SDK (not served here): only the members this SDK calls, with plain
 * behaviour. See stubs/standin/StandIn.java.
 */
package com.chartboost.sdk.Libraries;

public class CBLogging {
	public enum Level {
		NONE,
		ALL
	}
}
