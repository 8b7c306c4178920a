/*
 * Bound service that exposes the wallet to other apps over Binder. Each call is attributed to the
 * caller's package, so card names are scoped per calling package. All work is delegated to the
 * shared WalletManager fetched in onCreate, which also closes any open connection at start.
 */
package team.sls.wallet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import team.sls.wallet.storage.WalletManager;

public class WalletService extends Service {

	private WalletManager walletManager;

	@Override
	public IBinder onBind(Intent intent) {
		return new WalletServiceInterface.WalletServiceStub() {

			private String callingPackage() {
				// getPackagesForUid can list several packages for a shared UID, and only the first
				// one is used.
				return getPackageManager().getPackagesForUid(getCallingUid())[0];
			}

			@Override
			public void clearCards() {
				walletManager.disconnect();
			}

			@Override
			public boolean hasCard(String cardName) {
				return walletManager.hasCard(callingPackage(), cardName);
			}

			@Override
			public String getKey() {
				return walletManager.getLastStatus();
			}

			@Override
			public void registerCard(String cardName) {
				String callingPackage = callingPackage();
				// The card is created only if absent but connected every time, so repeated calls
				// do not create duplicates.
				if (!walletManager.hasCard(callingPackage, cardName)) {
					walletManager.createCard(callingPackage, cardName);
				}
				walletManager.connectCard(callingPackage, cardName);
			}

			@Override
			public void activateCard(String ticketBundle) {
				String callingPackage = callingPackage();
				walletManager.activateCard(callingPackage, ticketBundle);
			}

			@Override
			public void removeCard(String cardName) {
				walletManager.deleteCard(callingPackage(), cardName);
			}
		};
	}

	@Override
	public void onCreate() {
		walletManager = WalletManager.getInstance();
		walletManager.closeConnection();
	}
}
