package team.sls.wallet.storage;

/**
 * Wallet session guard interface.
 * Implement this interface to check current session every time, when
 * application call any Wallet method.
 */
public interface SessionGuard {
    void check();
}
