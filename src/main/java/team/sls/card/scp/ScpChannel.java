package team.sls.card.scp;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;
import team.sls.crypto.MacMode;
import team.sls.crypto.Padding;
import team.sls.crypto.TripleDes;
import team.sls.securechannel.CommandHandler;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.tlv.Accumulator;
import team.sls.tlv.ByteBuilder;
import team.sls.tlv.FlagsDecoder;
import team.sls.tlv.Tlv;
import team.sls.tlv.TlvList;

/**
 * EMV payment application of the emulated card (package AID A0000004870300).
 * <p>
 * Its personalisation comes in the install parameters (the value of C9), BER-TLV:
 * A5 - the FCI proprietary template SELECT returns (50 label, 9F38 PDOL, BF0C issuer data);
 * 82 - AIP and 94 - AFL, returned by GET PROCESSING OPTIONS;
 * 70 - the records, one for each record the AFL names, in AFL order;
 * 9F10 - Issuer Application Data, returned by GENERATE AC;
 * C1 - the application's AC key (16 bytes): AC = retail MAC (ISO 9797-1 alg. 3) over the CDOL
 * data followed by the ATC.
 * The ATC counts up on each GET PROCESSING OPTIONS. The instance AID, the personalisation and the
 * ATC persist through finish/feed.
 * </p>
 */
public class ScpChannel implements CommandHandler, Cloneable {

    private final SecureChannelHandler cardConnection;
    private ByteString aid = ByteString.empty();
    private TlvList params = new TlvList(ByteString.empty());
    private int atc = 0;
    private boolean processing = false;

    public ScpChannel(SecureChannelHandler cardConnection) {
        this.cardConnection = cardConnection;
    }

    private ByteString select() {
        ApduCommand.check(cardConnection.handling, 0x6A82);
        processing = false;
        return Tlv.encode(0x6F, Tlv.encode(0x84, aid), params.findChild(0xA5).encode());
    }

    private ByteString getProcessingOptions(Apdu command) {
        ApduCommand.check(command.p1 == 0 && command.p2 == 0, 0x6A86);
        ApduCommand.check(Tlv.isValid(command.data) && new Tlv(command.data).tag == 0x83, 0x6A80);
        ApduCommand.check(atc < 0xFFFF, 0x6985);
        atc++;
        processing = true;
        return Tlv.encode(0x77, params.findChild(0x82).encode(), params.findChild(0x94).encode());
    }

    private ByteString readRecord(Apdu command) {
        ApduCommand.check((command.p2 & 7) == 4 && command.p1 != 0, 0x6A86);
        ByteString afl = params.findChild(0x94).value;
        int index = 1;
        for (int i = 0; i + 4 <= afl.length(); i += 4) {
            for (int record = afl.byteAt(i + 1); record <= afl.byteAt(i + 2); record++, index++) {
                if (afl.byteAt(i) >> 3 == command.p2 >> 3 && record == command.p1) {
                    Tlv found = params.findChild(0x70, index);
                    ApduCommand.check(found.isPresent(), 0x6A83);
                    return found.encode();
                }
            }
        }
        ApduCommand.fail(0x6A83);
        return null;
    }

    private ByteString generateAc(Apdu command) {
        ApduCommand.check(processing, 0x6985);
        int type = command.p1 & 0xC0;
        ApduCommand.check(type != 0xC0 && command.p2 == 0, 0x6A86);
        ByteString counter = ByteString.fromLong(atc, 2);
        ByteString cryptogram = new TripleDes(params.findChild(0xC1).value)
                .mac(command.data.concat(counter), Padding.BLOCK, MacMode.FAST, ByteString.zeros(8));
        // Only an ARQC leaves the transaction open for the second GENERATE AC.
        processing = type == 0x80;
        return Tlv.encode(0x77, Tlv.encode(0x9F27, ByteString.of(type)), Tlv.encode(0x9F36, counter),
                Tlv.encode(0x9F26, cryptogram), params.findChild(0x9F10).encode());
    }

    @Override
    public ApduResponse handle(Apdu command) {
        ApduCommand.check(command.cla == 0x00 || command.cla == 0x80, 0x6E00);
        boolean proprietary = command.cla == 0x80;
        ApduResponse response = new ApduResponse(0x9000);
        switch (command.ins) {
            case 0xA4:
                ApduCommand.check(!proprietary, 0x6E00);
                response.data = select();
                break;
            case 0xA8:
                ApduCommand.check(proprietary, 0x6E00);
                response.data = getProcessingOptions(command);
                break;
            case 0xB2:
                ApduCommand.check(!proprietary, 0x6E00);
                response.data = readRecord(command);
                break;
            case 0xAE:
                ApduCommand.check(proprietary, 0x6E00);
                response.data = generateAc(command);
                break;
            default:
                ApduCommand.fail(0x6D00);
        }
        return response;
    }

    @Override
    public void setKeys(ByteString aid, ByteString keys) {
        this.aid = aid.copy();
        this.params = new TlvList(keys);
    }

    @Override
    public void reset() {
        processing = false;
    }

    @Override
    public ByteString getAid() {
        return ByteString.fromHex("A0000004870300");
    }

    @Override
    public Accumulator feed(ByteString data, int offset) {
        FlagsDecoder decoder = new FlagsDecoder(data, offset);
        aid = decoder.readBytes();
        params = new TlvList(decoder.readBytes());
        atc = decoder.readInt();
        processing = false;
        return this;
    }

    @Override
    public ByteString finish() {
        ByteBuilder builder = new ByteBuilder();
        builder.writeBytes(aid);
        builder.writeBytes(params.encode());
        builder.writeInt(atc);
        return builder.build();
    }

    /**
     * A copy of the same class (the subclasses differ only in their package AID).
     */
    @Override
    public CommandHandler copy() {
        try {
            ScpChannel copy = (ScpChannel) super.clone();
            copy.feedAll(finish());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new ApduCommand(e);
        }
    }
}
