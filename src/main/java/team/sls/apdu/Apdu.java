/*
 * Holds an APDU command as public fields and converts it to and from bytes. The parsing
 * constructor reads the four header bytes, then picks the short or extended case from the total
 * length and from byte 4. encode uses the extended form when the data exceeds 255 bytes or le
 * exceeds 256. An encoded Le of zero is stored as 256 (short) or 65536 (extended), so parsing and
 * encoding agree on these values.
 */
package team.sls.apdu;

import team.sls.ApduCommand;
import team.sls.ByteString;

/**
 * Команда APDU (ISO/IEC 7816-4), короткая или расширенная.
 */
public class Apdu {

    public int cla, ins, p1, p2;
    public ByteString data;
    /**
     * Ожидаемая длина ответа: 0 - без Le, 256 (65536 в расширенной) - Le = 00.
     */
    public int le;
    public String name;
    /**
     * Данные команды не выводятся в журнал.
     */
    public boolean sensitive;

    public Apdu(int cla, int ins, int p1, int p2, ByteString data, int le, String name) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
        this.le = le;
        this.name = name;
    }

    public Apdu(int cla, int ins, int p1, int p2, ByteString data, int le) {
        this(cla, ins, p1, p2, data, le, null);
    }

    /**
     * Разбор закодированной команды; неверная длина даёт 0x6700.
     */
    public Apdu(ByteString encoded) {
        this(encoded.byteAt(0), encoded.byteAt(1), encoded.byteAt(2), encoded.byteAt(3), ByteString.empty(), 0);
        int size = encoded.length();
        if (size == 4) {
            return;
        }
        // Size 5 means a short Le only. A nonzero byte 4 is a short Lc followed by the data and an
        // optional Le. A zero byte 4 with more bytes after it starts the extended form, with Lc in
        // the next two bytes.
        int b4 = encoded.byteAt(4);
        if (size == 5) {
            le = b4 == 0 ? 256 : b4;
        } else if (b4 != 0) {
            // Example: 00 A4 04 00 07 plus 7 data bytes is 12 bytes long; one more byte for Le
            // makes 13.
            ApduCommand.check(size == 5 + b4 || size == 6 + b4, 0x6700);
            data = encoded.sub(5, b4);
            if (size == 6 + b4) {
                le = encoded.byteAt(size - 1) == 0 ? 256 : encoded.byteAt(size - 1);
            }
        } else {
            ApduCommand.check(size >= 7, 0x6700);
            int lc = encoded.sub(5, 2).toInt();
            // Exactly 7 bytes with byte 4 equal to zero is an extended Le with no data.
            if (size == 7) {
                le = lc == 0 ? 65536 : lc;
                return;
            }
            // Once more bytes follow, the two-byte Lc must be nonzero and the total must be 7 +
            // lc, or 9 + lc with an extended Le.
            ApduCommand.check(lc > 0 && (size == 7 + lc || size == 9 + lc), 0x6700);
            data = encoded.sub(7, lc);
            if (size == 9 + lc) {
                // After extended data, Le is two bytes with no leading 00.
                int ext = encoded.sub(7 + lc, 2).toInt();
                le = ext == 0 ? 65536 : ext;
            }
        }
    }

    public int getLc() {
        return data.length();
    }

    public int getLe() {
        return le;
    }

    /**
     * @return длина закодированной команды
     */
    public int size() {
        return encode().length();
    }

    public ByteString encode() {
        ByteString result = ByteString.of(cla, ins, p1, p2);
        // Lc and Le share one form. For example, 10 data bytes with le 300 write Lc as 00 00 0A
        // and Le as 01 2C.
        boolean extended = data.length() > 255 || le > 256;
        if (!data.isEmpty()) {
            result.append(extended ? ByteString.of(0).append(ByteString.fromLong(data.length(), 2))
                    : ByteString.fromLong(data.length(), 1));
            result.append(data);
        }
        if (le > 0) {
            if (extended) {
                // An extended Le needs the 00 prefix only when no Lc comes before it.
                result.append(data.isEmpty() ? ByteString.of(0) : ByteString.empty())
                        .append(ByteString.fromLong(le == 65536 ? 0 : le, 2));
            } else {
                // 256 is written as 00; values from 1 to 255 are written as they are.
                result.appendByte(le == 256 ? 0 : le);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // For sensitive commands only the header is shown, followed by "...".
        return sensitive ? ByteString.of(cla, ins, p1, p2).toHex() + " ..." : encode().toHex();
    }
}
