package team.sls.stubs;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import team.sls.wallet.storage.WalletManager;

/**
 * Each test starts as a fresh process of the device: a new Android Keystore stand-in and no
 * WalletManager left from an earlier test, before Robolectric creates the application (found
 * through META-INF/services).
 */
public class KeyStoreSetup implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		AndroidKeyStoreProvider.install();
		try {
			java.lang.reflect.Field instance = WalletManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
