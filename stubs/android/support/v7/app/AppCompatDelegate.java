// Stand-in for the support library's android.support.v7.app.AppCompatDelegate: the framework draws
// vector drawables itself, so the one call the app makes has nothing to hand on.
package android.support.v7.app;

public class AppCompatDelegate {

	public static void setCompatVectorFromResourcesEnabled(boolean enabled) {
	}
}
