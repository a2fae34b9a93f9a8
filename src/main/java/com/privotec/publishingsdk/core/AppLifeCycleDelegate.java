package com.privotec.publishingsdk.core;

/**
 * Receives the events of the activity that AppLifeCycleMgr follows; every callback does nothing
 * unless overridden.
 */
public abstract class AppLifeCycleDelegate {
	public void onStart() {
	}

	public void onStop() {
	}

	public void onResume(AppLifeCycleResumeState state, Object origin) {
	}

	public void onPaused() {
	}

	public void onDestroy() {
	}

	/**
	 * @return true when the back press was consumed
	 */
	public boolean onBackPressed() {
		// Returning false lets AppLifeCycleMgr ask the next delegate.
		return false;
	}

	public void onConnectivityChanged() {
	}
}
