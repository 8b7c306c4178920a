package team.sls.wallet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import team.sls.wallet.storage.WalletManager;

public class WalletService extends Service {

	private WalletManager cardStore;

	@Override
	public IBinder onBind(Intent intent) {
		return new WalletServiceInterface.WalletServiceStub() {

			private String callingPackage() {
				return getPackageManager().getPackagesForUid(getCallingUid())[0];
			}

			@Override
			public void clearCards() {
				cardStore.disconnect();
			}

			@Override
			public boolean hasCard(String cardName) {
				return cardStore.hasCard(callingPackage(), cardName);
			}

			@Override
			public String getKey() {
				return cardStore.getLastStatus();
			}

			@Override
			public void registerCard(String cardName) {
				String callingPackage = callingPackage();
				if (!cardStore.hasCard(callingPackage, cardName)) {
					cardStore.createCard(callingPackage, cardName);
				}
				cardStore.connectCard(callingPackage, cardName);
			}

			@Override
			public void activateCard(String cardName) {
				String callingPackage = callingPackage();
				cardStore.activateCard(callingPackage, cardName);
			}

			@Override
			public void removeCard(String cardName) {
				cardStore.deleteCard(callingPackage(), cardName);
			}
		};
	}

	@Override
	public void onCreate() {
		cardStore = WalletManager.getInstance();
		cardStore.closeConnection();
	}
}
