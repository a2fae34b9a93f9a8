package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the game's activity and hands each of its life cycle events to every registered
 * delegate. A resume is ALCRS_RESTART_APP the first time after start, ALCRS_NEW_SESSION after a
 * pause longer than SESSION_TIMEOUT_MS, and ALCRS_SAME_SESSION otherwise.
 */
public class AppLifeCycleMgr implements Application.ActivityLifecycleCallbacks {
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, half an hour.
	 */
	public static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000;

	private final Activity mActivity;
	/**
	 * Copy-on-write, so a delegate may register while events are handed out; the loop sees a
	 * snapshot.
	 */
	private final List<AppLifeCycleDelegate> mDelegates = new CopyOnWriteArrayList<AppLifeCycleDelegate>();
	private boolean mResumedBefore;
	private long mPausedAt;

	public AppLifeCycleMgr(Activity activity) {
		mActivity = activity;
		// The application reports every activity, so each callback checks for this one.
		activity.getApplication().registerActivityLifecycleCallbacks(this);
	}

	public void register(AppLifeCycleDelegate delegate) {
		mDelegates.add(delegate);
	}

	/**
	 * For the game to call from its activity's onBackPressed.
	 *
	 * @return true when a delegate consumed the back press
	 */
	public boolean onBackPressed() {
		// In registration order; the first to consume stops the loop and later delegates are not
		// asked.
		for (AppLifeCycleDelegate delegate : mDelegates) {
			if (delegate.onBackPressed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (activity == mActivity) {
			for (AppLifeCycleDelegate delegate : mDelegates) {
				delegate.onStart();
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity != mActivity) {
			return;
		}
		AppLifeCycleResumeState state = AppLifeCycleResumeState.ALCRS_SAME_SESSION;
		if (!mResumedBefore) {
			state = AppLifeCycleResumeState.ALCRS_RESTART_APP;
		} else if (SystemClock.elapsedRealtime() - mPausedAt > SESSION_TIMEOUT_MS) {
			state = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
		}
		// Set only after the state is chosen, so RESTART_APP comes once per instance.
		mResumedBefore = true;
		for (AppLifeCycleDelegate delegate : mDelegates) {
			delegate.onResume(state, activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (activity == mActivity) {
			// Recorded before the delegates run, so the pause time does not include their work.
			mPausedAt = SystemClock.elapsedRealtime();
			for (AppLifeCycleDelegate delegate : mDelegates) {
				delegate.onPaused();
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (activity == mActivity) {
			for (AppLifeCycleDelegate delegate : mDelegates) {
				delegate.onStop();
			}
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if (activity == mActivity) {
			for (AppLifeCycleDelegate delegate : mDelegates) {
				delegate.onDestroy();
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
