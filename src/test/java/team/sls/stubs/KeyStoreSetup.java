package team.sls.stubs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Registers a fresh Android Keystore stand-in before Robolectric creates the application, as the
 * device has its own (found through META-INF/services).
 */
public class KeyStoreSetup implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		AndroidKeyStoreProvider.install();
	}
}
