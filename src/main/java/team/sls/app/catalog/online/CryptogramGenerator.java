package team.sls.app.catalog.online;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import team.sls.ByteString;
import team.sls.MapUtils;
import team.sls.app.catalog.EmvTransaction;
import team.sls.digest.base.Sha1Digest;
import team.sls.securechannel.SecureChannelHandler;

/**
 * CAP-style one-time token: an ARQC from the card (its answer gives the token), then an AAC to close
 * the transaction. The challenge or the data to sign enters the unpredictable number (9F37).
 */
public class CryptogramGenerator extends EmvTransaction {

    public CryptogramGenerator(SecureChannelHandler connection) {
        super(connection, ByteString.fromHex("15"), ByteString.fromHex("0643"));
    }

    /**
     * Mode 1: challenge, amount and currency
     */
    public long generateWithDefaults(ByteString challenge, ByteString amount, ByteString currency) {
        return generate(challenge, amount, currency);
    }

    /**
     * Mode 2: no challenge and no amount, the unpredictable number is zero
     */
    public long generateDefault() {
        return generate(ByteString.empty(), ByteString.empty(), ByteString.empty());
    }

    /**
     * Mode 2 TDS: the unpredictable number is the first 4 bytes of SHA-1 over the data (UTF-8)
     */
    public long generateFromData(String dataToSign) {
        return generate(new Sha1Digest().digest(ByteString.empty().appendString(dataToSign)).sub(0, 4),
                ByteString.empty(), ByteString.empty());
    }

    /**
     * Mode 3: challenge only
     */
    public long generateFromValues(ByteString challenge) {
        return generate(challenge, ByteString.empty(), ByteString.empty());
    }

    /**
     * Numbers are aligned on the right: the challenge gives the last 4 bytes of the unpredictable
     * number, the amount 6 and the currency 2 bytes (zeros where empty).
     * @return token of the answer to the first GENERATE AC
     */
    private long generate(ByteString challenge, ByteString amount, ByteString currency) {
        dataObjects.put(0x9F37, ByteString.fromLong(challenge.toNumber(), 4));
        startTransaction(0x80, ByteString.fromLong(amount.toNumber(), 6),
                ByteString.fromHex(LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))),
                ByteString.zeros(1), ByteString.fromLong(currency.toNumber(), 2), ByteString.zeros(6));
        long token = token();
        // Z3: unable to go online, declined offline
        authorizeOnline(0x00, ByteString.empty(), ByteString.of("Z3".getBytes()));
        return token;
    }

    /**
     * With the card's IPB (9F56): the bits of CID, ATC, AC and IAD that the IPB selects, packed from
     * the first byte's high bit on. Without it: the ATC followed by the last 4 bytes of the AC.
     */
    private long token() {
        ByteString ac = MapUtils.findOrNew(0x9F26, dataObjects);
        ByteString atc = MapUtils.findOrNew(0x9F36, dataObjects);
        ByteString ipb = MapUtils.findOrNew(0x9F56, dataObjects);
        if (ipb.isEmpty()) {
            return ByteString.concat(atc, ac.tail(4)).toNumber();
        }
        ByteString answer = ByteString.concat(MapUtils.findOrNew(0x9F27, dataObjects), atc, ac, MapUtils.findOrNew(0x9F10, dataObjects));
        long token = 0;
        for (int bit = 0; bit < Math.min(ipb.length(), answer.length()) * 8; bit++) {
            if (ipb.isBitSet(bit / 8, 7 - bit % 8)) {
                token = token << 1 | (answer.isBitSet(bit / 8, 7 - bit % 8) ? 1 : 0);
            }
        }
        return token;
    }
}
