package team.sls.wallet.storage;

/**
 * Card call listener interface.
 * Called on every card exchange.
 */

public interface CallListener {
    void onCall();
}
