package team.sls.tlv;

import java.util.ArrayList;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.RangeChecks;

/**
 * Данные команды GlobalPlatform INSTALL: последовательность полей, каждое со своей длиной
 * (длина в BER: до 0x7F - один байт, дальше 81 xx, 82 xx xx...).
 */
public class Crypto {

    /**
     * INSTALL (for load): пакет, домен безопасности, хэш, параметры загрузки, токен.
     */
    public static ByteString buildLoadParams(ByteString packageAid, ByteString domainAid, ByteString hash,
                                             ByteString params, ByteString token) {

        return join(packageAid, domainAid, hash, params, token);
    }

    /**
     * INSTALL (for install): пакет, модуль, экземпляр, привилегии, параметры установки, токен.
     */
    public static ByteString buildInstallParams(ByteString packageAid, ByteString moduleAid, ByteString instanceAid,
                                                ByteString privileges, ByteString params, ByteString token) {

        return join(packageAid, moduleAid, instanceAid, privileges, params, token);
    }

    /**
     * Поля подряд, каждое со своей длиной (читает обратно split).
     */
    public static ByteString join(ByteString... fields) {

        ByteString result = new ByteString();
        for (ByteString field : fields) {
            Tlv.writeLength(result, field.length());
            result.append(field);
        }
        return result;
    }

    /**
     * Разбор полей, записанных buildLoadParams/buildInstallParams.
     *
     * @param data данные команды
     * @return все поля по порядку
     */
    public static ByteString[] split(ByteString data) {

        ArrayList<ByteString> fields = new ArrayList<>();
        RangeChecks ptr = new RangeChecks(0);
        RangeChecks len = new RangeChecks(0);

        while (ptr.value < data.length()) {
            ApduCommand.check(Tlv.parseLength(data, ptr, len)
                    && len.value <= data.length() - ptr.value, "Некорректные данные INSTALL");
            fields.add(data.sub(ptr.value, len.value));
            ptr.value += len.value;
        }

        return fields.toArray(new ByteString[0]);
    }
}
