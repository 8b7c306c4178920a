package team.sls.wallet.storage;

/**
 * Card record: dates, texts, colours and issuer data of a card.
 */
public class CardDetails {

    /**
     * Card key, packageName@cardName.
     */
    public String alias;

    /**
     * Issue and expiry dates, ms.
     */
    public long issueDate;
    public long expiryDate;

    /**
     * Header text of the card screen.
     */
    public String toolbar;

    /**
     * Text of the toast shown on each exchange.
     */
    public String toastText;

    public int primaryColor;
    public int backgroundColor;

    public String issuerUrl;
    public String issuerLogo;
    public String additionalInfo;

    /**
     * Card image, Base64.
     */
    public String cardImage;

    /**
     * Data cached from the record; cleared when the record changes.
     */
    public Object cache;
}
