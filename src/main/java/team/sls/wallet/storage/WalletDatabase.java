package team.sls.wallet.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.crypto.CipherMode;
import team.sls.crypto.Padding;
import team.sls.crypto.SymmetricCipher;
import team.sls.digest.base.SHA256Digest;
import team.sls.tlv.Base64Encoder;

class WalletDatabase extends SQLiteOpenHelper implements CardStore
{
    /**
     * Device secure key.
     */
    private final ByteString deviceKey;

    /**
     * Android keystore system manager.
     */
    private java.security.KeyStore keyStore;

    /**
     * SQLite database.
     */
    private SQLiteDatabase database;

    /**
     * Cache of card info indexed by aliases.
     */
    private HashMap<String, CardInfo> cardCache;

    /**
     * Cipher for the stored user key.
     */
    private SymmetricCipher deviceCipher;

    /**
     * Digest for key derivation.
     */
    private SHA256Digest keyMixer;

    /**
     * Context for keystore.
     */
    private Context context;

    /**
     * Ciphers for single card encryption indexed by aliases.
     */
    private HashMap<String, SymmetricCipher> ciphersByAlias;

    /**
     * Cache for single card key hashes.
     */
    private HashMap<String, ByteString> keysByAlias;

    /**
     * Cache for user key.
     */
    private ByteString cachedUserKey;

    /**
     * Create manager for SQLite database.
     * @param context Context where manager is executed.
     */
    WalletDatabase(final Context context)
    {
        super(context, "walletdb", null, 16);
        this.context = context;
        String theDeviceKey = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (theDeviceKey == null) {
            theDeviceKey = "01 ef 23 cd 45 ab 67 89";
        }
        deviceKey = ByteString.fromHex(theDeviceKey);
        try {
            this.keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        }
        catch (Throwable ex) {
            throw new WalletException(ex.toString());
        }
        database = getWritableDatabase();
        deviceCipher = new SymmetricCipher(new SHA256Digest().digest(deviceKey));
        keyMixer = new SHA256Digest();
        ciphersByAlias = new HashMap<>();
        keysByAlias = new HashMap<>();
        cardCache = new HashMap<>();
    }

    /**
     * Read column or null if not found.
     * @param tableName Table name.
     * @param colName Column name.
     * @param whereColName Where column name.
     * @param whereArg Where column arg.
     * @return String column value or null if not found.
     */
    private String queryColumn(final String tableName, final String colName,
                               final String whereColName, final String whereArg)
    {
        final String[] columns = {colName};
        final String[] args = {whereArg};
        String colVal = null;
        // Read record.
        try (Cursor cursor = database.query(tableName, columns, whereColName + " = ?", args,
                null, null, null, "1"))
        {
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                final int colIdx = cursor.getColumnIndex(colName);
                colVal = cursor.getString(colIdx);
            }
        }
        return colVal;
    }

    /**
     * Load card secure key.
     * @param cipher Cipher.
     * @param alias Card alias.
     * @return Secure key or null if not found.
     */
    private ByteString loadCardKey(final String alias, final SymmetricCipher cipher)
    {
        ApduCommand.check(cipher != null, "Cipher not initialized");
        final String keyStr = queryColumn("cards", "state", "alias", alias);
        if (keyStr != null && !keyStr.isEmpty()) {
            // Decipher state data.
            final ByteString encodedKey = new Base64Encoder().decode(keyStr);
            return cipher.decrypt(encodedKey, CipherMode.CBC, Padding.BLOCK);
        }
        return null;
    }

    /**
     * Read card from cursor.
     * @param cursor Cursor.
     * @return Card item.
     */
    private CardInfo readCard(final Cursor cursor)
    {
        // Read card fields.
        CardInfo card = new CardInfo();
        card.key = cursor.getString(cursor.getColumnIndex("alias"));
        card.packageName = cursor.getString(cursor.getColumnIndex("package"));
        card.cardName = cursor.getString(cursor.getColumnIndex("name"));
        card.label = cursor.getString(cursor.getColumnIndex("label"));
        card.data = cursor.getString(cursor.getColumnIndex("design"));
        card.extra = cursor.getString(cursor.getColumnIndex("number"));
        card.priority = cursor.getInt(cursor.getColumnIndex("position"));
        // Split application id strings.
        final String aidsStr = cursor.getString(cursor.getColumnIndex("aids"));
        if (aidsStr != null) {
            card.values = new ArrayList<>(Arrays.asList(aidsStr.split("@")));
        }
        return card;
    }

    /**
     * Save count of recovery attempts.
     * @param count Attempt count.
     */
    private void saveAttempts(final int count)
    {
        ContentValues data = new ContentValues();
        data.put("attempts", count);
        String[] args = {"key"};
        database.update("auth", data, "auth = ?", args);
    }

    /**
     * Save column value
     * @param alias Card alias.
     * @param colName Column name.
     * @param colValue Column value.
     */
    private void updateCardColumn(final String alias, final String colName, final String colValue)
    {
        ContentValues data = new ContentValues();
        data.put(colName, colValue);
        String[] args = {alias};
        database.update("cards", data, "alias = ?", args);
    }

    /**
     * Store secure key data into the card record.
     * @param alias Card key.
     * @param secureKey Card secure key; null or empty keys are not stored.
     * @param cipher Cipher.
     */
    private void saveCardKey(final String alias, final ByteString secureKey, final SymmetricCipher cipher)
    {
        ApduCommand.check(cipher != null, "Cipher not initialized");
        if (secureKey != null && !secureKey.isEmpty())
        {
            final ByteString encodedKey = cipher.encrypt(secureKey, CipherMode.CBC, Padding.BLOCK);
            final String valStr = new Base64Encoder().encode(encodedKey);
            // Update database record.
            updateCardColumn(alias, "state", valStr);
        }
    }

    /**
     * Load or generate cipher.
     * @param alias Hardware key alias.
     * @param userKey User key to load cipher.
     * @return Symmetric cipher for the card.
     */
    private SymmetricCipher getCipher(final String alias, final String userKey)
    {
        if (ciphersByAlias.containsKey(alias))
        {
            return ciphersByAlias.get(alias);
        }
        else
        {
            try {
                final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                final KeyStore.PrivateKeyEntry entry = getOrCreateKeyEntry(alias);
                // Read encrypted key data from database.
                final String keyData = getKeyData(alias);
                final ByteString mixerKey;
                if (keyData == null) {
                    // Generate and save common key data.
                    mixerKey = generateKey();
                    rsa.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
                    final byte[] encryptedKey = rsa.doFinal(mixerKey.toByteArray());
                    saveKeyData(alias, new Base64Encoder().encode(encryptedKey));
                }
                else {
                    rsa.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
                    final byte[] bytes = new Base64Encoder().decode(keyData).toByteArray();
                    mixerKey = ByteString.fromBytes(rsa.doFinal(bytes));
                }
                // Mix key with user password.
                final ByteString expandedKey = keyMixer
                        .digest(mixerKey)
                        .concat(keyMixer.digest(ByteString.fromBytes(userKey.getBytes())));
                final SymmetricCipher cipher = new SymmetricCipher(expandedKey);
                ciphersByAlias.put(alias, cipher);
                return cipher;
            }
            catch (Throwable ex) {
                throw new WalletException(ex.toString());
            }
        }
    }

    private ByteString loadAuthKey()
    {
        if (cachedUserKey != null) {
            return cachedUserKey;
        }
        else {
            // Load user key from the database.
            final String valueStr = queryColumn("auth", "value", "auth", "key");
            if (valueStr == null) {
                return null;
            }
            final ByteString mixedKey = new Base64Encoder().decode(valueStr);
            cachedUserKey = deviceCipher.decrypt(mixedKey, CipherMode.CBC, Padding.BLOCK);
            return cachedUserKey;
        }
    }

    private List<String> listAliases()
    {
        final List<String> list = new ArrayList<>();
        final String[] columns = {"alias"};
        // Load aliases from database.
        try (Cursor cursor = database.query("cards", columns,
                null, null, null, null, null))
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                final int colIdx = cursor.getColumnIndex("alias");
                final String alias = cursor.getString(colIdx);
                list.add(alias);
                cursor.moveToNext();
            }
        }
        return list;
    }

    private String getKeyData(final String alias)
    {
        return queryColumn("cards", "keydata", "alias", alias);
    }

    private void saveKeyData(final String alias, final String keyData)
    {
        updateCardColumn(alias, "keydata", keyData);
    }

    private void clearKeyData()
    {
        ContentValues data = new ContentValues();
        data.put("keydata", (String)null);
        database.update("cards", data, null, null);
    }

    private ByteString deriveUserKey(final String userKey) {
        ApduCommand.check(userKey != null, "User key null");
        final ByteString rawUserKey = ByteString.empty().append(userKey.getBytes()).append(deviceKey);
        return keyMixer.digest(rawUserKey);
    }

    /**
     * Save user key.
     * @param userKey User key.
     */
    private void storeAuthKey(final String userKey)
    {
        ContentValues data = new ContentValues();
        data.put("auth", "key");
        data.put("attempts", 10);
        final ByteString derivedUserKey = deriveUserKey(userKey);
        cachedUserKey = derivedUserKey;
        // Encode user key.
        final ByteString encodedKey = deviceCipher.encrypt(derivedUserKey, CipherMode.CBC, Padding.BLOCK);
        data.put("value", new Base64Encoder().encode(encodedKey));
        database.insertWithOnConflict("auth", null, data, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ByteString generateKey() {
        final ByteString newKey = ByteString.empty();
        final UUID uuid = UUID.randomUUID();
        newKey.appendLong(uuid.getMostSignificantBits());
        newKey.appendLong(uuid.getLeastSignificantBits());
        newKey.appendLong(System.currentTimeMillis());
        newKey.append(deviceKey);
        final SHA256Digest hasher = new SHA256Digest();
        return hasher.digest(newKey);
    }

    private KeyStore.PrivateKeyEntry getOrCreateKeyEntry(final String certAlias)
            throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
                   NoSuchProviderException, UnrecoverableEntryException
    {
        // Get the PrivateKey entry. Generate the entry if it was not previously created.
        if (!keyStore.containsAlias(certAlias))
        {
            // Generate a key pair for encryption
            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(certAlias)
                    .setKeySize(2048)
                    .setSubject(new X500Principal("CN=" + deviceKey.toHexString()))
                    .setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(spec);
            generator.generateKeyPair();
        }
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(certAlias, null);
    }

    /**
     * Change or create user key.
     * @param oldKey Old user key.
     * @param newKey New user key.
     * @return True if key is changed.
     */
    @Override
    public boolean checkCard(final String newKey, final String oldKey)
    {
        // Verify old user key.
        if (isOpen() && !hasRecord(oldKey)) {
            return false;
        }
        if (!isOpen()) {
            storeAuthKey(newKey);
            return true;
        }
        try {
            // Load card secure keys.
            final HashMap<String, ByteString> cardKeys = new HashMap<>();
            final List<String> existingAliases = listAliases();
            for (final String alias : existingAliases) {
                cardKeys.put(alias, loadCardKey(alias, getCipher(alias, oldKey)));
            }
            // Clear cipher caches.
            ciphersByAlias.clear();
            database.beginTransaction();
            clearKeyData();
            // Encrypt card secure keys with the new user key.
            for (final String alias : existingAliases) {
                final SymmetricCipher cipher = getCipher(alias, newKey);
                final ByteString cardKey = cardKeys.get(alias);
                saveCardKey(alias, cardKey, cipher);
            }
            // Save new user key.
            storeAuthKey(newKey);
            database.setTransactionSuccessful();
        }
        finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            ciphersByAlias.clear();
        }
        return true;
    }

    /**
     * Check password.
     * @param password Password.
     * @return True if password is correct.
     */
    @Override
    public boolean hasRecord(final String password)
    {
        final ByteString key = loadAuthKey();
        ApduCommand.check(key != null, "Key not set");
        final ByteString potentialKey = deriveUserKey(password);
        if (potentialKey.isEqual(key)) {
            saveAttempts(10);
            return true;
        }
        else {
            final int count = getCardCount() - 1;
            saveAttempts(count);
            if (count <= 0) {
                clear();
            }
            return false;
        }
    }

    /**
     * Get count of recovery attempts.
     * @return Count of recovery attempts.
     */
    @Override
    public int getCardCount()
    {
        final String attemptsStr = queryColumn("auth", "attempts", "auth", "key");
        if (attemptsStr == null) {
            return 0;
        }
        else {
            return Integer.valueOf(attemptsStr);
        }
    }

    /**
     * Load secure key of the card into a new secure channel handler.
     * @param alias Card key.
     * @param userKey Password key to decrypt secure key.
     * @return Secure channel handler.
     */
    @Override
    public SecureChannelHandler openCard(final String alias, final String userKey)
    {
        // Verify user key.
        ApduCommand.check(deriveUserKey(userKey).isEqual(loadAuthKey()), "Wrong user key");
        final SecureChannelHandler handler = new SecureChannelHandler();
        final ByteString secureKey = loadCardKey(alias, getCipher(alias, userKey));
        if (secureKey != null) {
            handler.feedAll(secureKey);
        }
        return handler;
    }

    /**
     * Check password is set.
     * @return True if password is set.
     */
    @Override
    public boolean isOpen()
    {
        return loadAuthKey() != null;
    }

    /**
     * Clear all cards.
     */
    @Override
    public void clear()
    {
        cachedUserKey = null;
        ciphersByAlias.clear();
        keysByAlias.clear();
        cardCache.clear();
        database.delete("auth", null, null);
        database.delete("cards", null, null);
        // Remove the certificates and keys from android keystore.
        try {
            final java.util.Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                keyStore.deleteEntry(alias);
            }
        }
        catch (java.security.KeyStoreException ignored) {
        }
    }

    /**
     * Save secure key to the card store.
     * @param handler Secure channel handler.
     * @param alias Card key.
     * @param userKey Password key to encrypt secure key.
     */
    @Override
    public void syncCard(final SecureChannelHandler handler, final String alias, final String userKey) {
        // Verify user key.
        ApduCommand.check(deriveUserKey(userKey).isEqual(loadAuthKey()), "Wrong user key");
        // Get secure key.
        final ByteString secureKey = handler.finish();
        final ByteString secureKeyHash = keyMixer.digest(secureKey);
        // Skip saving if the same secure key is already stored.
        final ByteString cachedKey = keysByAlias.put(alias, secureKeyHash);
        if (cachedKey != null && cachedKey.isEqual(secureKeyHash)) {
            return;
        }
        // Save secure key.
        final SymmetricCipher cipher = getCipher(alias, userKey);
        saveCardKey(alias, secureKey, cipher);
        // Save card application ids.
        final CardInfo card = getCard(alias);
        card.values = new ArrayList<>();
        for (final ByteString id : handler.getActiveAids()) {
            card.values.add(id.toHexString());
        }
        saveCard(card);
    }

    /**
     * Save record.
     * @param record Record info.
     */
    @Override
    public void saveRecord(final CardDetails record)
    {
        ContentValues data = new ContentValues();
        data.put("issueDate", record.issueDate);
        data.put("expiryDate", record.expiryDate);
        data.put("toolbar", record.toolbar);
        data.put("toast", record.toastText);
        data.put("colorPrimary", record.primaryColor);
        data.put("colorBackground", record.backgroundColor);
        data.put("issuerURL", record.issuerUrl);
        data.put("issuerLogo", record.issuerLogo);
        data.put("additionalInfo", record.additionalInfo);
        String[] args = {record.alias};
        database.update("cards", data, "alias = ?", args);
    }

    /**
     * Save card into the store.
     * @param card Card info to update.
     */
    @Override
    public void saveCard(final CardInfo card)
    {
        // Create difference.
        final CardInfo oldCard = cardCache.get(card.key);
        ContentValues data = new ContentValues();
        if (oldCard == null || oldCard.priority != card.priority) {
            data.put("position", card.priority);
        }
        if (oldCard == null || card.data != null && !card.data.equals(oldCard.data) ||
                             (oldCard.data != null && !oldCard.data.equals(card.data))) {
            data.put("design", card.data);
        }
        if (oldCard == null || card.extra != null && !card.extra.equals(oldCard.extra) ||
                              (oldCard.extra != null && !oldCard.extra.equals(card.extra))) {
            data.put("number", card.extra);
        }
        if (oldCard == null || card.values != null && !card.values.equals(oldCard.values) ||
                              (oldCard.values != null && !oldCard.values.equals(card.values))) {
            String serializedValues = null;
            if (card.values != null) {
                final StringBuilder sb = new StringBuilder();
                for (final String str : card.values) {
                    sb.append(str).append('@');
                }
                serializedValues = sb.toString();
            }
            data.put("aids", serializedValues);
        }
        if (data.size() == 0) {
            return;
        }
        cardCache.put(card.key, card.copy());
        final String[] args = {card.key};
        // Update database record.
        database.update("cards", data, "alias = ?", args);
    }

    /**
     * Create record.
     * @param card Card info.
     * @param userKey User key.
     */
    @Override
    public void updateCard(final CardInfo card, final String userKey)
    {
        // Verify user key.
        ApduCommand.check(deriveUserKey(userKey).isEqual(loadAuthKey()), "Wrong user key");
        ContentValues data = new ContentValues();
        data.put("alias", card.key);
        data.put("package", card.packageName);
        data.put("name", card.cardName);
        data.put("label", card.label);
        // Insert record; an existing record with the same alias is kept.
        database.insertWithOnConflict("cards", null, data, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Check if card is stored.
     * @param cardKey Card alias key.
     * @return True is card is found.
     */
    @Override
    public boolean cardExists(final String cardKey)
    {
        return queryColumn("cards", "alias", "alias", cardKey) != null;
    }

    /**
     * Remove card with the specified id from the card container.
     * @param cardKey Card alias key.
     */
    @Override
    public void removeCard(final String cardKey)
    {
        // Remove keys from the secure cache.
        ciphersByAlias.remove(cardKey);
        keysByAlias.remove(cardKey);
        cardCache.remove(cardKey);
        // Delete record from the database.
        String[] args = {cardKey};
        database.delete("cards", "alias = ?", args);
        // Remove key from android keystore.
        try {
            if (keyStore.containsAlias(cardKey)) {
                keyStore.deleteEntry(cardKey);
            }
        }
        catch (java.security.KeyStoreException ignored) {
        }
    }

    /**
     * Get card from the store.
     * @param cardKey Card id.
     * @return Card info.
     */
    @Override
    public CardInfo getCard(final String cardKey)
    {
        // Read index data from cache.
        final CardInfo cachedCard = cardCache.get(cardKey);
        if (cachedCard != null) {
            return cachedCard.copy();
        }
        // Read record.
        String[] columns = {"alias", "package", "name", "label",
                "design", "number", "position", "aids"};
        String[] args = {cardKey};
        try (Cursor cursor = database.query("cards", columns, "alias = ?", args,
                null, null, null)) {
            cursor.moveToFirst();
            final CardInfo card = readCard(cursor);
            cardCache.put(card.key, card.copy());
            return card;
        }
    }

    /**
     * Get record by card key.
     * @param cardKey Card id.
     * @return Card record.
     */
    @Override
    public CardDetails getRecord(final String cardKey)
    {
        String[] columns = {"alias", "issueDate", "expiryDate", "toolbar",
                "toast", "colorPrimary", "colorBackground",
                "issuerURL", "issuerLogo", "additionalInfo"};
        String[] args = {cardKey};
        try (Cursor cursor = database.query("cards", columns, "alias = ?", args,
                null, null, null)) {
            cursor.moveToFirst();
            final CardDetails details = new CardDetails();
            details.alias = cursor.getString(cursor.getColumnIndex("alias"));
            details.issueDate = cursor.getLong(cursor.getColumnIndex("issueDate"));
            details.expiryDate = cursor.getLong(cursor.getColumnIndex("expiryDate"));
            details.toolbar = cursor.getString(cursor.getColumnIndex("toolbar"));
            details.toastText = cursor.getString(cursor.getColumnIndex("toast"));
            details.primaryColor = cursor.getInt(cursor.getColumnIndex("colorPrimary"));
            details.backgroundColor = cursor.getInt(cursor.getColumnIndex("colorBackground"));
            details.issuerUrl = cursor.getString(cursor.getColumnIndex("issuerURL"));
            details.issuerLogo = cursor.getString(cursor.getColumnIndex("issuerLogo"));
            details.additionalInfo = cursor.getString(cursor.getColumnIndex("additionalInfo"));
            return details;
        }
    }

    /**
     * List all cards.
     * @param filterString Optional application id filter.
     * @return List of card items.
     */
    @Override
    public List<CardInfo> listCards(final String filterString)
    {
        String selection = null;
        String[] selectionArgs = null;
        String orderBy = "position ASC";
        if (filterString != null) {
            selection = "aids LIKE ? ";
            selectionArgs = new String[]{"%" + filterString + "%"};
        }
        final List<CardInfo> list = new ArrayList<>();
        // Read all cards.
        try (Cursor cursor = database.query("cards", null, selection, selectionArgs, null, null, orderBy)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final CardInfo card = readCard(cursor);
                list.add(card);
                cardCache.put(card.key, card.copy());
                cursor.moveToNext();
            }
        }
        return list;
    }

    /**
     * Create tables.
     * @param db Database.
     */
    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE cards (alias TEXT PRIMARY KEY, " +
                "package TEXT NOT NULL, name TEXT NOT NULL, label TEXT NOT NULL, " +
                "position INTEGER DEFAULT 1000, design TEXT, number TEXT, " +
                "issueDate INTEGER, expiryDate INTEGER, " +
                "toolbar TEXT, toast TEXT, colorPrimary INTEGER, colorBackground INTEGER, " +
                "issuerLogo TEXT, issuerURL TEXT, additionalInfo TEXT, " +
                "aids TEXT, state TEXT, keydata TEXT )");
        db.execSQL("CREATE TABLE auth (auth TEXT PRIMARY KEY," +
                " value TEXT NOT NULL, attempts INTEGER)");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        if (oldVersion < newVersion)
        {
            db.execSQL("DROP TABLE cards");
            db.execSQL("DROP TABLE auth");
            db.execSQL("CREATE TABLE cards (alias TEXT PRIMARY KEY, " +
                    "package TEXT NOT NULL, name TEXT NOT NULL, label TEXT NOT NULL, " +
                    "position INTEGER DEFAULT 1000, design TEXT, number TEXT, " +
                    "issueDate INTEGER, expiryDate INTEGER, " +
                    "toolbar TEXT, toast TEXT, colorPrimary INTEGER, colorBackground INTEGER, " +
                    "issuerLogo TEXT, issuerURL TEXT, additionalInfo TEXT, " +
                    "aids TEXT, state TEXT, keydata TEXT )");
            db.execSQL("CREATE TABLE auth (auth TEXT PRIMARY KEY," +
                    " value TEXT NOT NULL, attempts INTEGER)");
        }
    }
}
