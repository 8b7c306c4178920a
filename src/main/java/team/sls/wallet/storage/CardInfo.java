package team.sls.wallet.storage;

import java.util.ArrayList;

/**
 * Card record used by the wallet.
 */
public class CardInfo {

    /**
     * Unique key.
     * It is built as packageName@cardName.
     */
    public String key;

    /**
     * Package name as string.
     */
    public String packageName;

    /**
     * Card name as string.
     */
    public String cardName;

    /**
     * Application label as string.
     */
    public String label;

    /**
     * Card priority as integer.
     */
    public int priority;

    /**
     * Card AIDs value array.
     */
    public ArrayList<String> values;

    /**
     * Card image.
     */
    public String data;

    /**
     * Extra card info as a string.
     */
    public String extra;

    /**
     * @return Clone info of current item.
     */
    public CardInfo copy() {
        CardInfo clone = new CardInfo();
        clone.key = this.key;
        clone.packageName = this.packageName;
        clone.cardName = this.cardName;
        clone.label = this.label;
        clone.priority = this.priority;
        if (this.values != null) {
            clone.values = new ArrayList<>(values);
        }
        clone.data = this.data;
        clone.extra = this.extra;
        return clone;
    }

    /**
     * Clone current card item, implements default clone interface.
     * @return Clone info of current item.
     */
    @Override
    public Object clone() {
        return copy();
    }
}
