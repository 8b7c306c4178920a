/*
 * Storage contract for wallet cards, all keyed by a card key string. A card's CardInfo and its
 * CardDetails record are saved and read separately. openCard returns a channel for a key and
 * session key.
 */
package team.sls.wallet.storage;

import java.util.List;

import team.sls.securechannel.SecureChannelHandler;

/**
 * Wallet storage interface.
 */
public interface CardStore {

    /**
     * WalletManager calls this with the current channel after each card exchange, applet run and
     * activation step.
     */
    void syncCard(SecureChannelHandler card, String cardKey, String sessionKey);

    void saveRecord(CardDetails record);

    void saveCard(CardInfo card);

    void updateCard(CardInfo card, String sessionKey);

    boolean isOpen();

    boolean hasRecord(String password);

    boolean checkCard(String newKey, String oldKey);

    int getCardCount();

    SecureChannelHandler openCard(String cardKey, String sessionKey);

    boolean cardExists(String cardKey);

    void clear();

    void removeCard(String cardKey);

    CardInfo getCard(String cardKey);

    CardDetails getRecord(String cardKey);

    List<CardInfo> listCards(String filterString);
}
