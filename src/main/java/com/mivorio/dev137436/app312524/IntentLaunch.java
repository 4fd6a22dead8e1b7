/*
 * Stores an activity and an intent when constructed and starts the intent only when run() is
 * called, so any code that accepts a Runnable can trigger the launch later.
 */
package com.mivorio.dev137436.app312524;

import android.app.Activity;
import android.content.Intent;

/** A deferred activity launch: run() starts the intent from the activity (AdLoader.showInterstitial runs it). */
public class IntentLaunch implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public IntentLaunch(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		this.activity.startActivity(this.intent);
	}
}
