package team.sls.apdu;

/**
 * Защищённый обмен: оборачивает команду перед отправкой на карту.
 */
public interface SecureMessaging {
    Apdu wrap(Apdu command);
}
