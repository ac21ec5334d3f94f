/* Stand-in for LeakCanary (not served): a leak watcher is a debugging tool of its own; install
 * hands back a watcher that watches nothing. */
package com.squareup.leakcanary;

import android.app.Application;

public final class LeakCanary {
	private LeakCanary() {
	}

	public static RefWatcher install(Application application) {
		return new RefWatcher();
	}
}
