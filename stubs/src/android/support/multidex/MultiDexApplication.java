/* Stand-in for the support library's MultiDexApplication (not served as a jar): on the JVM host
 * there is no dex limit, so it is a plain Application. */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
