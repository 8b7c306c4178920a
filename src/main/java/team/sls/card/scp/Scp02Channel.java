/*
 * Emulates the card side of a secure-channel session. handle picks the unsecured or secured
 * dispatcher by the secured flag and turns thrown status errors into the response status word.
 * Before the handler is secured, INITIALIZE UPDATE starts the channel state, and class 0x84
 * commands are unwrapped through that state. INSTALL commands append key TLVs to cardKeys until
 * one with P1 bit 8 set switches the handler to secured. The AID, secured flag and keys are
 * serialized by finish, and copy feeds that output into a new handler on the same connection.
 */
package team.sls.card.scp;

import team.sls.ByteString;
import team.sls.ApduCommand;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;
import team.sls.securechannel.ChannelState;
import team.sls.securechannel.CommandHandler;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.gp.command.DefaultKeys;
import team.sls.tlv.Accumulator;
import team.sls.tlv.ByteBuilder;
import team.sls.tlv.FlagsDecoder;
import team.sls.tlv.Tlv;
import team.sls.tlv.TlvList;

public class Scp02Channel implements CommandHandler {

  private ByteString aid = ByteString.empty();
  /**
   * Chooses the dispatcher in handle. It is set by a final INSTALL, by setKeys with non-empty key
   * data, or by feed.
   */
  private boolean secured = false;
  private TlvList cardKeys = new TlvList(ByteString.empty());
  private SecureChannelHandler cardConnection;

  private void processSecured(Apdu command, ApduResponse response) {

    switch (command.ins) {
      case 0xD2:
        handleStoreData(command, response);
        break;

      case 0xA4:
        handleSelect(command, response);
        break;

      case 0xD4:
        handleGetData(command, response);
        break;

      default:
        ApduCommand.strictFail(0x6D00);
    }
  }

  private void processUnsecured(Apdu command, ApduResponse response) {

    // Class 0x84 carries secure messaging: unwrap before dispatching.
    if (command.cla == 0x84) {
      Apdu decryptedCommand = cardConnection.state.unwrapCommand(command);
      switch (decryptedCommand.ins) {
        case 0x82:
          cardConnection.state.configure(decryptedCommand);
          break;
        case 0xE2:
          handleInstall(decryptedCommand, response);
          break;
        default:
          ApduCommand.strictFail(0x6D00);
      }
      return;
    }

    switch (command.ins) {
      case 0x50:
        // All three key arguments are the same default value, and the returned data becomes the
        // response body.
        response.data = cardConnection.state.initializeUpdate(DefaultKeys.defaultKey, DefaultKeys.defaultKey,
            DefaultKeys.defaultKey, command);
        break;
      case 0xE2:
        handleInstall(command, response);
        break;
      case 0xA4:
        // SELECT here starts from a fresh ChannelState, which drops any session begun by an
        // earlier INITIALIZE UPDATE.
        cardConnection.state = new ChannelState();
        handleSelect(command, response);
        break;
      default:
        ApduCommand.strictFail(0x6D00);
    }
  }

  private void handleSelect(Apdu command, ApduResponse response) {

    ApduCommand.check(cardConnection.handling, 0x6A82);
    response.data = buildResponse();
  }

  private void handleGetData(Apdu command, ApduResponse response) {

    ApduCommand.check((command.p1 >= 0x01) && (command.p1 <= 04), 0x6A86);
    ApduCommand.check(command.p2 == 0x00, 0x6A86);
    // P1 4 returns a fixed A5 template after the AID, while P1 1 to 3 return the same response as
    // SELECT.
    response.data = command.p1 == 4 ? Tlv.encode(0x6F, ByteString.concat(
        Tlv.encode(0x84, aid),
        Tlv.encode(0xA5, ByteString.fromHex("9F08 02 3131  89 01 01"))))
        : buildResponse();
  }

  private ByteString buildResponse() {

    // The response is a 6F template that wraps tag 84 holding the AID and tag A5, which nests BF0C
    // holding the encoded key list.
    return Tlv.encode(0x6F, ByteString.concat(
        Tlv.encode(0x84, aid),
        Tlv.encode(0xA5, Tlv.encode(0xBF0C, cardKeys.encode()))
    ));
  }

  private void handleStoreData(Apdu command, ApduResponse response) {

    ApduCommand.check((command.p1 >= 0x01) && (command.p1 <= 0x06), 0x6A86);
    ApduCommand.check(command.p2 == 0x00, 0x6A86);

    // Command data must be nested two TLVs deep, and only the inner value is handed to
    // cardKeys.parse.
    Tlv outerTlv = new Tlv(command.data);
    Tlv innerTlv = new Tlv(outerTlv.value);
    cardKeys.parse(innerTlv.value);
  }

  private void handleInstall(Apdu command, ApduResponse response) {

    ApduCommand.check(!secured, 0x6985);
    // Fails with 0x6982 unless the channel state reports started.
    ApduCommand.check(cardConnection.state.started, 0x6982);
    response.data = buildResponse();
    // The current response length plus the incoming command size must not exceed 250; for example,
    // a 200-byte response rejects a 60-byte command.
    ApduCommand.check(response.data.length() + command.size() <= 250, 0x6986);

    cardKeys.elements.add(new Tlv(command.data));

    // P1 bit 8 marks the last command of the sequence.
    if ((command.p1 & 0x80) > 0) {
      // After the last INSTALL the session state is replaced, and later commands go through
      // processSecured.
      secured = true;
      cardConnection.state = new ChannelState();
    }
    // Rebuilt so the response includes the key just added.
    response.data = buildResponse();
  }

  @Override
  public ApduResponse handle(Apdu command) {

    ApduResponse response = new ApduResponse(0x9000);

    try {
      if (secured) {
        processSecured(command, response);
      } else {
        processUnsecured(command, response);
      }

    } catch (ApduCommand error) {
      // 0x6F00 is the default for a thrown status. For example, 0x6A82 has category 6 and is kept,
      // while 0x5000 has category 5 and stays 0x6F00.
      response.status = 0x6F00;
      // Only 6xxx and 9xxx status words are passed through.
      int category = (error.sw & 0xFFFF) >>> 12;
      if ((category == 0x6) || (category == 0x9)) {
        response.status = error.sw;
      }
    } catch (Throwable e) {
      // Any other failure, including runtime exceptions, reports 0x6F00.
      response.status = 0x6F00;
    }
    return response;
  }

  @Override
  public Accumulator feed(ByteString data, int offset) {
    FlagsDecoder decoder = new FlagsDecoder(data, offset);
    aid = decoder.remainder();
    this.secured = decoder.readBoolean();
    cardKeys.parse(decoder.remainder());
    return this;
  }

  @Override
  public void reset() {
    // Only the channel state is reset; aid, secured and cardKeys keep their values.
    cardConnection.state.reset();
  }

  @Override
  public void setKeys(ByteString aid, ByteString keyData) {
    this.aid.assign(aid);
    // Empty key data leaves cardKeys and secured unchanged.
    if (!keyData.isEmpty()) {
      cardKeys = new TlvList(keyData);
      this.secured = true;
    }
  }

  @Override
  public ByteString getAid() {
    return ByteString.fromHex("325041592E");
  }

  @Override
  public ByteString finish() {

    // Serialization used by copy: the AID, then the secured flag, then the encoded keys.
    ByteBuilder builder = new ByteBuilder();
    builder.append(aid);
    builder.appendBoolean(secured);
    builder.append(cardKeys.encode());
    return builder.build();
  }

  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public CommandHandler copy() {
    // The copy shares this connection object and gets its own fields by replaying finish through
    // feedAll.
    Scp02Channel copy = new Scp02Channel(cardConnection);
    copy.feedAll(finish());
    return copy;
  }

  public Scp02Channel(SecureChannelHandler cardConnection) {
    this.cardConnection = cardConnection;
  }
}
