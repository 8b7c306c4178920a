package team.sls.apdu.command;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.CardChannel;
import team.sls.apdu.SecureMessaging;
import team.sls.apdu.keys.SessionCrypto;
import team.sls.crypto.CipherMode;
import team.sls.crypto.Des;
import team.sls.crypto.MacMode;
import team.sls.crypto.Padding;
import team.sls.crypto.TripleDes;
import team.sls.gp.command.GpCommands;

/**
 * Защищённый канал SCP02 на стороне хоста - пара ChannelState карты: C-MAC с зашифрованным
 * вектором (ICV), шифрование данных команды (уровень 0x02) и ключ DEK для чувствительных данных.
 */
public class SecureChannel implements SecureMessaging {

    /**
     * Сеансовые ключи и криптограмма хоста.
     */
    public static class Result {
        public final ByteString sessionEnc, sessionMac, sessionDek, cryptogram;

        Result(ByteString sessionEnc, ByteString sessionMac, ByteString sessionDek, ByteString cryptogram) {
            this.sessionEnc = sessionEnc;
            this.sessionMac = sessionMac;
            this.sessionDek = sessionDek;
            this.cryptogram = cryptogram;
        }
    }

    /**
     * Сеансовый ключ DEK.
     */
    public TripleDes encryptor;
    private TripleDes encEngine;
    private TripleDes macEngine;
    private ByteString macChain;
    private int securityLevel;

    /**
     * Проверка криптограммы карты из ответа на INITIALIZE UPDATE (данные диверсификации 10 байт,
     * версия ключа 2, счётчик 2, случайное число карты 6, криптограмма 8).
     *
     * @return ключи сеанса или null, если криптограмма не сошлась
     */
    public static Result verifyKeys(ByteString enc, ByteString mac, ByteString dek, ByteString hostChallenge, ByteString cardResponse) {
        ApduCommand.check(cardResponse.length() == 28, "Wrong INITIALIZE UPDATE response");
        ByteString sequence = cardResponse.sub(12, 2);
        ByteString cardChallenge = cardResponse.sub(14, 6);
        SessionCrypto.SessionKeys keys = new SessionCrypto.SessionKeys(enc, mac, dek, sequence);
        ByteString cardCryptogram = SessionCrypto.computeCryptogram(keys.encKey, ByteString.concat(hostChallenge, sequence, cardChallenge));
        if (!cardCryptogram.equalTo(cardResponse.sub(20, 8))) {
            return null;
        }
        return new Result(keys.encKey, keys.macKey, keys.dataKey,
                SessionCrypto.computeCryptogram(keys.encKey, ByteString.concat(sequence, cardChallenge, hostChallenge)));
    }

    /**
     * Готовит session к работе с ключами keys и строит EXTERNAL AUTHENTICATE: криптограмма хоста и
     * C-MAC с нулевым вектором.
     */
    public static Apdu buildExternalAuth(ByteString cardResponse, int secLevel, ByteString hostChallenge, Result keys, SecureChannel session) {
        session.setKeys(keys.sessionEnc, keys.sessionMac, keys.sessionDek, secLevel, ByteString.zeros(8));
        Apdu command = GpCommands.externalAuthenticate(secLevel, keys.cryptogram);
        session.macChain = session.computeMac(command, command.data.length() + 8, ByteString.zeros(8));
        command.data = command.data.copy().append(session.macChain);
        return command;
    }

    /**
     * Открывает канал с ключами из keySource: INITIALIZE UPDATE, затем EXTERNAL AUTHENTICATE,
     * которую строит источник.
     */
    public static SecureChannel open(team.sls.apdu.CardSession card, int keyVersion, int secLevel, CardChannel keySource) {
        ByteString hostChallenge = ByteString.empty().randomBytes(8);
        card.send(GpCommands.initializeUpdate(hostChallenge, keyVersion));
        ByteString answer = keySource.transceive(secLevel, hostChallenge, card.lastData);
        SecureChannel session = new SecureChannel();
        session.setKeys(answer.sub(0, 16), answer.sub(16, 16), answer.sub(32, 16), secLevel, answer.sub(56, 8));
        card.send(new Apdu(answer.sub(64, answer.length() - 64)));
        return session;
    }

    private void setKeys(ByteString enc, ByteString mac, ByteString dek, int secLevel, ByteString icv) {
        encEngine = new TripleDes(enc);
        macEngine = new TripleDes(mac);
        encryptor = new TripleDes(dek);
        securityLevel = secLevel;
        macChain = icv;
    }

    private ByteString computeMac(Apdu command, int lc, ByteString icv) {
        ByteString input = ByteString.of(command.cla | 4, command.ins, command.p1, command.p2)
                .append(ByteString.fromLong(lc, 0)).append(command.data);
        return macEngine.mac(input, Padding.BLOCK, MacMode.FAST, icv);
    }

    /**
     * C-MAC считается по открытым данным с Lc отправляемой команды; вектор - предыдущий MAC,
     * зашифрованный DES первой половиной ключа MAC.
     */
    @Override
    public Apdu wrap(Apdu command) {
        if ((securityLevel & 1) == 0) {
            return command;
        }
        ByteString sent = (securityLevel & 2) != 0 && !command.data.isEmpty()
                ? encEngine.encrypt(command.data, CipherMode.CBC, Padding.BLOCK) : command.data.copy();
        ByteString icv = new Des(macEngine.getKey().slice(0, 8)).encrypt(macChain, CipherMode.ECB, Padding.NONE);
        macChain = computeMac(command, sent.length() + 8, icv);
        Apdu wrapped = new Apdu(command.cla | 4, command.ins, command.p1, command.p2, sent.append(macChain), command.le, command.name);
        wrapped.sensitive = command.sensitive;
        return wrapped;
    }
}
