package com.privotec.publishingsdk.core;

/**
 * Why the activity resumed: the first resume after start, a resume after a pause longer than the
 * session timeout, or a resume within the same session.
 */
public enum AppLifeCycleResumeState {
	/**
	 * Given once per AppLifeCycleMgr, on its first resume.
	 */
	ALCRS_RESTART_APP,
	ALCRS_NEW_SESSION,
	ALCRS_SAME_SESSION
}
