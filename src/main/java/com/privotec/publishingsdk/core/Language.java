/*
 * Receives a language string; ServiceManager.getLanguage returns the analytics service as one.
 */
package com.privotec.publishingsdk.core;

public interface Language {
	void setLanguage(String language);
}
