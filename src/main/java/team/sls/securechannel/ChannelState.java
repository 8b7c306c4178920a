/*
 * Holds the built-in 0x84 secure channel's state between commands. initializeUpdate derives
 * session keys and stores the expected host cryptogram in lastMac. configure checks that
 * cryptogram, takes the security flags from P1 and seeds the MAC chaining value. unwrapCommand
 * then strips and verifies each command's MAC and decrypts its data as the flags require. reset
 * wipes the keys and chaining values and sets every flag bit.
 */
package team.sls.securechannel;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.RangeChecks;
import team.sls.apdu.Apdu;
import team.sls.apdu.keys.SessionCrypto;
import team.sls.crypto.CipherMode;
import team.sls.crypto.Des;
import team.sls.crypto.MacMode;
import team.sls.crypto.Padding;
import team.sls.crypto.TripleDes;

/**
 * <p>
 *     0x84 secure channel
 * </p>
 *
 */
public class ChannelState {

    /**
     * Security level taken from configure's P1: value 1 means a command MAC, 2 means encrypted
     * data, 16 means Le is shortened by 8. A new instance starts at 0, so unwrapCommand leaves its
     * commands unchanged.
     */
    private int flags;
    public TripleDes encryptor = new TripleDes(ByteString.ofLength(16));
    public ByteString lastMac = ByteString.ofLength(8);
    public boolean started = false;
    private TripleDes decryptor = new TripleDes(ByteString.ofLength(16));
    private TripleDes macEngine = new TripleDes(ByteString.ofLength(16));
    private TripleDes ivEngine = new TripleDes(ByteString.ofLength(16));
    private ByteString iv = ByteString.ofLength(8);
    private ByteString sequence = ByteString.ofLength(8);
    private ByteString buffer = ByteString.empty();

    public ChannelState() {
        this.buffer.ensureCapacity(519);
    }

    public ByteString initializeUpdate(ByteString encKey, ByteString macKey, ByteString dekKey, Apdu command) {
        ByteString diversificationData = ByteString.filled(10, 0);
        ByteString zeroes = ByteString.filled(2, 0);
        ByteString sequenceCounter = ByteString.filled(2, 0);
        ByteString cardChallenge = ByteString.empty().appendRandom(6);

        SessionCrypto.SessionKeys sessionKeys = new SessionCrypto.SessionKeys(encKey, macKey, dekKey, sequenceCounter);
        this.decryptor.setKey(sessionKeys.encKey);
        this.macEngine.setKey(sessionKeys.macKey);
        this.ivEngine.setKey(sessionKeys.ivKey);
        this.encryptor.setKey(sessionKeys.dataKey);
        // The card cryptogram covers host data, counter and challenge in that order. lastMac
        // covers counter, challenge and host data, which gives the value configure expects from
        // the host.
        ByteString cryptogram = SessionCrypto.computeCryptogram(sessionKeys.encKey, ByteString.concat(command.data, sequenceCounter, cardChallenge));
        this.lastMac = SessionCrypto.computeCryptogram(sessionKeys.encKey, ByteString.concat(sequenceCounter, cardChallenge, command.data));

        // The response is 10 zero bytes, 2 zero bytes, the 2-byte counter, the 6-byte challenge
        // and then the cryptogram.
        return ByteString.empty().append(diversificationData).append(zeroes).append(sequenceCounter).append(cardChallenge).append(cryptogram);
    }

    public void reset() {
        this.encryptor.setKey(ByteString.ofLength(16));
        this.decryptor.setKey(ByteString.ofLength(16));
        this.macEngine.setKey(ByteString.ofLength(16));
        this.ivEngine.setKey(ByteString.ofLength(16));
        this.lastMac.clear();
        this.iv.clear();
        this.sequence.clear();
        this.flags = -1;
        this.started = false;
    }

    public void configure(Apdu command) {
        ApduCommand.check(command.p1 == 0 || command.p1 == 1 ||
                command.p1 == 16 || command.p1 == 17 ||
                command.p1 == 3 || command.p1 == 19, 0x6a86);
        ApduCommand.check(command.getLc() == 16, 0x6700);
        // Only the first 8 data bytes are compared with lastMac. The last 8 bytes become both the
        // chaining value and the sequence.
        ApduCommand.check(command.data.head(8).equalTo(this.lastMac), 0x6982);
        ApduCommand.require(RangeChecks.isByte(command.p1), "Must be U8");
        this.flags = command.p1;
        this.started = true;
        this.iv.set(command.data.tail(8));
        this.sequence.set(command.data.tail(8));
    }

    public Apdu unwrapCommand(Apdu command) {
        // Lc and Le are read before the data is cut, so the MAC input uses the wrapped Lc. For
        // example, with flags 3 and Lc 24, the 8-byte MAC is removed and the remaining 16 bytes
        // are CBC-decrypted.
        int maxOutputLength = command.getLe();
        int lc = command.getLc();
        ByteString mac = ByteString.empty();
        ByteString data = command.data.copy();
        if ((this.flags & 1) != 0) {
            ApduCommand.check(data.length() >= 8, 0x6700);
            mac = data.tail(8);
            data.truncate(data.length() - 8);
        }

        if ((this.flags & 2) != 0) {
            if (data.isEmpty()) {
                data = ByteString.empty();
            } else {
                data = this.decryptor.decrypt(data, CipherMode.CBC, Padding.BLOCK);
            }
        }

        if ((this.flags & 16) != 0) {
            maxOutputLength -= 8;
        }

        // cla & -5 clears bit 0x04, so 0x84 becomes 0x80 for the handlers that receive the
        // command.
        Apdu unwrapped = new Apdu(command.cla & -5, command.ins, command.p1, command.p2, data, maxOutputLength);
        if ((this.flags & 1) != 0) {
            // MAC input is the header with the secure messaging bit set, the original Lc and the data
            ByteString macInput = ByteString.empty();
            macInput.ensureCapacity(data.length() + 5);
            macInput.appendByte(unwrapped.cla | 4);
            macInput.appendByte(unwrapped.ins);
            macInput.appendByte(unwrapped.p1);
            macInput.appendByte(unwrapped.p2);
            macInput.append(ByteString.fromLong(lc, 0));
            macInput.append(unwrapped.data);
            // The ICV is the previous MAC encrypted with single DES under the first 8 bytes of the
            // MAC key. The new MAC replaces iv, so each checked command chains to the one before
            // it.
            ByteString icv = (new Des(this.macEngine.getKey().slice(0, 8))).encrypt(this.iv, CipherMode.ECB, Padding.NONE);
            this.iv = this.macEngine.mac(macInput, Padding.BLOCK, MacMode.FAST, icv);
            ApduCommand.check(mac.equalTo(this.iv), 0x6982);
        }

        return unwrapped;
    }


}
