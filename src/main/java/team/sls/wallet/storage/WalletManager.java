package team.sls.wallet.storage;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;
import team.sls.apdu.command.CardSession;
import team.sls.perso.script.ScriptRunner;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.log.NullLogger;
import team.sls.h.ResourceIds.WalletStrings;
import team.sls.tlv.Base64Encoder;
import team.sls.tlv.JsonBuilder;
import team.sls.tlv.Tlv;
import team.sls.wallet.CardConfig;
import team.sls.wallet.Ticket;
import team.sls.wallet.applet.CardApplet;

/**
 * Main card wallet class implemens access methods to card storage by applications.
 * Use this class to work with card applets.
 */
public class WalletManager {
    private static String errorPrefix = "Error: ";
    private static String statusOk = "OK";
    private static WalletManager instance;
    public HashMap<String, CardApplet> applets;
    private PackageManager packageManager;
    private volatile String sessionKey;
    private SecureChannelHandler connection;
    private CardInfoFactory recordFactory;
    private SessionGuard sessionGuard;
    private CallListener callListener;
    public KeyStore keyStore;
    private Context context;
    private String lastStatus;
    private String packageName;

    /**
     * Public reference to wallet storage.
     * An application got access to all storage data through this reference.
     */
    public CardStore store;

    /**
     * Current selected creitcard storage information.
     */
    public CardInfo cardInfo;

    /**
     * Current selected creitcard record.
     */
    public CardDetails cardRecord;

    /**
     * Constructor, only one wallet instance is allowed.
     * @param context Current app context.
     */
    public WalletManager(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
        this.keyStore = loadKeyStore();
        this.applets = new HashMap<>();
        this.store = new WalletDatabase(context);
        ApduCommand.check(instance == null, resString(WalletStrings.walletErrOneInstanceAllowed));
        instance = this;
        this.lastStatus = statusOk;
    }

    private String resString(int resourceId) {
        return context.getString(resourceId);
    }

    /**
     * Returns current instance of a wallet
     */
    public static synchronized WalletManager getInstance() {
        return instance;
    }

    private static String buildKey(String packageName, String cardName) {
        return packageName + "@" + cardName;
    }

    /**
     * Loads keystore. Used internaly by Wallet.
     * @return Current keystore.
     */
    private KeyStore loadKeyStore() {
        String certBase64 = "-----BEGIN CERTIFICATE-----\nMIIDUTCCAjmgAwIBAgIEY3AjkTANBgkqhkiG9w0BAQsFADBZMQswCQYDVQQGEwJS\nVTEPMA0GA1UECBMGUnVzc2lhMQ8wDQYDVQQHEwZNb3Njb3cxDDAKBgNVBAoTA3Ns\nczEMMAoGA1UECxMDc2xzMQwwCgYDVQQDEwNzbHMwHhcNMTcwNDI2MTQwMzU5WhcN\nMjAwMTIxMTQwMzU5WjBZMQswCQYDVQQGEwJSVTEPMA0GA1UECBMGUnVzc2lhMQ8w\nDQYDVQQHEwZNb3Njb3cxDDAKBgNVBAoTA3NsczEMMAoGA1UECxMDc2xzMQwwCgYD\nVQQDEwNzbHMwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDTX1aJMRAE\nHXO5bKhEAGKYP4aOE8y67qmIWSvG0HPQH5htU8prppVSGwHEyORXO7ueA6/7cBsK\nMcDaQcbSqVRKsrCns3DB1LDABluR5VHXqL/N6SdUBDbwE5oGyXBLfWWoNbH/ypXD\n+l7gJauUrZekyxcwlujW4XzPUJU6Yh5ZjwYW5/9ui2478BhpW929b6tj+NmUJuC4\nImTYSirdh0HBja7AuX69N7TYeJYgL3mmpk1dUGMNjCKCICBZij9GiGHy12L0/EkT\nSITDKtf4D/TsHnJyPB6kVyfSjuv7R5DFnBJ1UlHBYzvubko8ls+cx9Ojhg0pzynT\nxjdd9YGYjGxnAgMBAAGjITAfMB0GA1UdDgQWBBSdtLh6+buLge0PUD0gPDsuU34N\ntTANBgkqhkiG9w0BAQsFAAOCAQEANvRuhbgLQ0j2A0G7cVsesVejy9dfmhn3tY82\nbd49cVz6GRqRDQELS3zUbZOaUIemKwtZSBZ1h/ec4peru6xyftZGf6eIPZvA7jzX\nbBDHQWulEVIn6muc5C0QcHeLiL9c2mduOSKciG8z2pgaTsiUm5smwOoXxqSG3vps\nUm56sxJ+aZFneITxA3AP3JsxkAPsCoC90TdCnopU5+0W6yCfsf6wfX6xqg6lEES7\nzb5jz3v1UiiSYHkkaCqjXVyKX9UGMs5twiPCVa9jzF3oWSuvHXrCP1ZaXBh6zJ2Z\nH7WsKB8NKlW0Gnq8ZoTGQ2UDEPRhcNzP42LkOtR9Ll5XNn2pgg==\n-----END CERTIFICATE-----\n";
        KeyStore loadedKeyStore;
        try (InputStream in = new ByteArrayInputStream(certBase64.getBytes())) {
            loadedKeyStore = KeyStore.getInstance("PKCS12");
            loadedKeyStore.load(null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(in);
            loadedKeyStore.setCertificateEntry("sls", cert);
        } catch (Throwable e) {
            throw new WalletException(e.toString());
        }
        return loadedKeyStore;
    }

    /**
     * This method executes action of a pointed applet.
     * @param applet Pointer to an applet with execute method.
     * @param action Action that applet should be executed.
     * @param actionData Any needed action params in and prefered format.
     * @return Result of action execution.
     */
    public synchronized String executeApplet(CardApplet applet, String action, String actionData) {
        try {
            checkSession();
            ApduCommand.check(connection != null, resString(WalletStrings.walletErrCardNotConnected));
            ApduCommand.check(applet != null, resString(WalletStrings.walletErrCardActionNotExists));
            String result = applet.execute(action, actionData, connection, cardInfo);
            store.syncCard(connection, cardInfo.key, sessionKey);
            lastStatus = statusOk;
            return result;
        } catch (Throwable t) {
            lastStatus = errorPrefix + t.toString();
            return null;
        }
    }

    /**
     * This method forward apdu data to a card using active secure channel connection.
     * This method allow to soft check package calls using caller value.
     * @param caller Package name of a caller as string.
     * @param apdu Command as apdu object.
     * @return Response as apdu object.
     */
    synchronized ApduResponse exchangeWithCard(String caller, Apdu apdu) {
        if (callListener != null) {
            callListener.onCall();
        }
        try {
            checkSession();
            ApduCommand.check(cardInfo != null, resString(WalletStrings.walletErrCardNotConnected));
            ApduCommand.check(cardInfo.packageName.equals(caller) || packageName.equals(caller), resString(WalletStrings.walletErrWrongCallerPackage));
            ApduResponse response = connection.transmit(apdu);
            store.syncCard(connection, cardInfo.key, sessionKey);
            lastStatus = statusOk;
            return response;
        } catch (Throwable t) {
            lastStatus = errorPrefix + t.toString();
            return null;
        }
    }

    /**
     * Setter for a current active session key.
     * @param sessionKey Session key passed to the storage.
     */
    public synchronized void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Method to register card action under its app name.
     * @param applet Card applet.
     */
    public void registerApplet(CardApplet applet) {
        applets.put(applet.getAppName(), applet);
    }

    /**
     * Setter for card call listener.
     * @param listener Every card interaction (exchangeWithCard) calls the listener method.
     */
    public void setCallListener(CallListener listener) {
        callListener = listener;
    }

    /**
     * Setter for record factory.
     * The factory creates the record of a new card.
     * @param factory Record factory.
     */
    public void setRecordFactory(CardInfoFactory factory) {
        recordFactory = factory;
    }

    /**
     * Setter for a session guard.
     * @param guard Called at the start of most wallet methods.
     */
    public void setSessionGuard(SessionGuard guard) {
        sessionGuard = guard;
    }

    /**
     * Checks that card exists.
     * @param packageName Package name of a caller as ordinal java string.
     * @param cardName Card name as string.
     * @return True if card exists.
     */
    public synchronized boolean hasCard(String packageName, String cardName) {
        try {
            checkSession();
            String recordKey = buildKey(packageName, cardName);
            boolean exists = store.cardExists(recordKey);
            lastStatus = statusOk;
            return exists;
        } catch (Throwable t) {
            lastStatus = errorPrefix + t.toString();
            return false;
        }
    }

    /**
     * Method creates empty card with a pointed name as card key. This will create card record, record info and card storage.
     * The storage will be empty.
     * @param packageName Package name of a caller as ordinal java string.
     * @param cardName Card name as string.
     */
    public synchronized void createCard(String packageName, String cardName) {
        try {
            checkSession();
            ApduCommand.check((cardName != null) && !cardName.isEmpty(), resString(WalletStrings.walletErrCardNameEmpty));
            ApduCommand.check((sessionKey != null) && !sessionKey.isEmpty(), resString(WalletStrings.walletErrKeyEmpty));
            String recordKey = buildKey(packageName, cardName);
            ApduCommand.check(!store.cardExists(recordKey), resString(WalletStrings.walletErrCardExists));
            CardInfo newCard = new CardInfo();
            newCard.key = recordKey;
            newCard.packageName = packageName;
            newCard.cardName = cardName;
            newCard.priority = 1000;
            newCard.label = packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
            store.updateCard(newCard, sessionKey);
            store.saveCard(newCard);
            CardDetails record = (recordFactory == null) ? (new CardDetails()) : recordFactory.create();
            record.alias = recordKey;
            store.saveRecord(record);
            store.syncCard(new SecureChannelHandler(), recordKey, sessionKey);
            lastStatus = statusOk;
        } catch (Throwable t) {
            lastStatus = errorPrefix + t.toString();
        }
    }

    /**
     * Checks that session is active.
     * @return True if session is active.
     */
    public boolean hasSession() {
        return sessionKey != null;
    }

    /**
     * Runs the session guard, if one is set.
     */
    public void checkSession() {
        if (sessionGuard != null) {
            sessionGuard.check();
        }
    }

    /**
     * Connects to a card with a pointed key.
     * @param packageName Package name of a caller as ordinal java string.
     * @param cardName Card name as string.
     */
    public synchronized void connectCard(String packageName, String cardName) {
        try {
            checkSession();
            ApduCommand.check((cardName != null) && !cardName.isEmpty(), resString(WalletStrings.walletErrCardNameEmpty));
            ApduCommand.check((sessionKey != null) && !sessionKey.isEmpty(), resString(WalletStrings.walletErrKeyEmpty));
            String recordKey = buildKey(packageName, cardName);
            ApduCommand.check(store.cardExists(recordKey), resString(WalletStrings.walletErrCardNotExists));
            cardInfo = store.getCard(recordKey);
            cardRecord = store.getRecord(recordKey);
            connection = store.openCard(recordKey, sessionKey);
            lastStatus = statusOk;
        } catch (Throwable t) {
            lastStatus = errorPrefix + t.toString();
        }
    }

    /**
     * Disconnects from a card and clears the session key. Use this method if you want to stop working with a card.
     */
    public synchronized void disconnect() {
        try {
            checkSession();
            cardInfo = null;
            connection = null;
            cardRecord = null;
            sessionKey = null;
            lastStatus = statusOk;
        } catch (Throwable t) {
            lastStatus = errorPrefix + t.toString();
        }
    }

    /**
     * Verifies a ticket and runs its script on the connected card.
     * @param packageName Package name of a caller as string.
     * @param ticketBundle Ticket as JSON string.
     */
    public synchronized void activateCard(String packageName, String ticketBundle) {
        try {
            checkSession();
            ApduCommand.check(cardInfo != null, resString(WalletStrings.walletErrCardNotConnected));
            ApduCommand.check(cardInfo.packageName.equals(packageName) || this.packageName.equals(packageName), resString(WalletStrings.walletErrWrongCallerPackage));
            Ticket ticket = (new Ticket()).fromBundle(new JsonBuilder(ticketBundle));
            ticket.verify(keyStore.getCertificate("sls").getPublicKey(), packageName);
            CardConfig cardConfig = new CardConfig(new NullLogger(), keyStore);
            cardConfig.fetchScript(ticket);
            store.syncCard(connection, cardInfo.key, sessionKey);
            ByteString scriptBytes = new Base64Encoder().decode(cardConfig.script);
            ByteString appBinding = Tlv.toMap(scriptBytes).get(0xff000001);
            if (appBinding != null) {
                cardInfo.extra = appBinding.asString(2);
            }
            cardInfo.data = cardConfig.cardImage;
            cardRecord.issueDate = cardConfig.issueDate;
            cardRecord.expiryDate = cardConfig.expiryDate;
            cardRecord.toolbar = cardConfig.toolbarText;
            cardRecord.toastText = cardConfig.toastText;
            cardRecord.primaryColor = cardConfig.primaryColor;
            cardRecord.backgroundColor = cardConfig.backgroundColor;
            cardRecord.issuerUrl = cardConfig.issuerUrl;
            cardRecord.issuerLogo = cardConfig.issuerLogo;
            cardRecord.additionalInfo = cardConfig.additionalInfo;
            ScriptRunner runner = new ScriptRunner();
            runner.addActions(Tlv.toList(scriptBytes)).run(new CardSession(connection, new NullLogger()));
            cardInfo.values = new ArrayList<>();
            for (ByteString dfName : connection.getActiveAids()) {
                cardInfo.values.add(dfName.toHex());
            }
            store.saveCard(cardInfo);
            cardRecord.cache = null;
            store.saveRecord(cardRecord);
            store.syncCard(connection, cardInfo.key, sessionKey);
            lastStatus = statusOk;
        } catch (Throwable t) {
            // Reopen the stored card state after a failed activation
            if (cardInfo != null) {
                connection = store.openCard(cardInfo.key, sessionKey);
            }
            lastStatus = errorPrefix + t.toString();
        }
    }

    /**
     * Returns status of a last action.
     * @return Status code as string.
     */
    public synchronized String getLastStatus() {
        return lastStatus;
    }

    public synchronized void deleteCard(String packageName, String cardName) {
        try {
            checkSession();
            ApduCommand.check((cardName != null) && !cardName.isEmpty(), resString(WalletStrings.walletErrCardNameEmpty));
            String key = buildKey(packageName, cardName);
            store.removeCard(key);
            if ((cardInfo != null) && key.equals(cardInfo.key)) {
                disconnect();
            }
            lastStatus = statusOk;
        } catch (Throwable t) {
            lastStatus = errorPrefix + t.toString();
        }
    }

    /**
     * Closes current card connection.
     */
    public synchronized void closeConnection() {
        if (connection != null) {
            connection.deactivate();
        }
    }

    /**
     * Check that status is not ok and throws an appropriate exceptions.
     */
    public void checkStatus() {
        String status = lastStatus;
        if (!status.equals(statusOk) && status.startsWith(errorPrefix)) {
            String message = status.substring(errorPrefix.length());
            throw new WalletException(message);
        }
    }
}
