/* Stand-in for LeakCanary's RefWatcher (not served): the app only keeps a reference to it. */
package com.squareup.leakcanary;

public final class RefWatcher {
}
