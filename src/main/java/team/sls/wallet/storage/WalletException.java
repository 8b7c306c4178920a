/*
 * Unchecked exception carrying a message, whose string form prefixes that message with a fixed
 * class label.
 */
package team.sls.wallet.storage;

public class WalletException extends RuntimeException
{
    /**
     * Kept alongside the superclass copy so toString reads it directly instead of calling
     * getMessage.
     */
    private String message;

    public WalletException(final String message){
        super(message);
        this.message = message;
    }

    @Override
    public String toString() {
        return "WalletException: " + message;
    }
}
