package stub.backend;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stands in for the app's host lookup (index/getip, which cannot reach a real server here):
 * points an app at a running StubServer through the app's own settings, SharedPreferences
 * "URLS_PROGRAM" keys PROGRAM_HOST and PROGRAM_TPN_HOST.
 */
public final class StubHosts {

	private StubHosts() {
	}

	public static void point(Context context, StubServer server) {
		SharedPreferences sp = context.getSharedPreferences("URLS_PROGRAM", Context.MODE_PRIVATE);
		sp.edit().putString("PROGRAM_HOST", server.baseUrl()).putString("PROGRAM_TPN_HOST", server.tpnHost())
				.commit();
	}
}
