package team.sls.apdu;

import team.sls.ByteString;

/**
 * Источник ключей защищённого канала (например, модуль безопасности).
 */
public interface CardChannel {

    /**
     * @param secLevel уровень защиты EXTERNAL AUTHENTICATE
     * @param hostChallenge запрос хоста (host challenge)
     * @param response ответ карты на INITIALIZE UPDATE
     * @return сеансовые ключи ENC, MAC и DEK, криптограмма хоста, MAC и закодированная EXTERNAL AUTHENTICATE
     */
    ByteString transceive(int secLevel, ByteString hostChallenge, ByteString response);

    void disconnect();
}
