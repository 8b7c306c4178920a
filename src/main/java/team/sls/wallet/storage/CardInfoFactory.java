package team.sls.wallet.storage;

/**
 * Card record factory interface.
 * Implement this interface to create a custom record for a new card.
 */
public interface CardInfoFactory {
    CardDetails create();
}
