package team.sls.apdu;

import team.sls.ByteString;

/**
 * AID доменов безопасности, которые хост пробует по порядку. Эмулируемая карта
 * (SecureChannelHandler) отвечает как домен на AID_SECONDARY - AID домена эмитента по GlobalPlatform.
 */
public class AidConstants {
    public static final ByteString AID_PRIMARY = ByteString.fromHex("A000000003000000");
    public static final ByteString AID_SECONDARY = ByteString.fromHex("A000000151000000");
    public static final ByteString AID_TERTIARY = ByteString.fromHex("A000000018434D00");
    public static final ByteString AID_QUATERNARY = ByteString.fromHex("A0000000035350");
}
