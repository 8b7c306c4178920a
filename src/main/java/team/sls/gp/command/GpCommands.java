package team.sls.gp.command;

import team.sls.ByteString;
import team.sls.ApduCommand;
import team.sls.RangeChecks;
import team.sls.apdu.Apdu;
import team.sls.tlv.Crypto;
import team.sls.tlv.Tlv;

public class GpCommands {

  /**
   * Builds an EXTERNAL AUTHENTICATE APDU command with `securityLevel` as P1 and the MAC as command data.
   */
  public static Apdu externalAuthenticate(int securityLevel, ByteString mac) {

    ApduCommand.require(RangeChecks.isByte(securityLevel), "security level must be U8");
    return new Apdu(0x84, 0x82, securityLevel, 0x00, mac, 0, "{GP} EXTERNAL AUTHENTICATE");
  }

  /**
   * Builds the first LOAD command: the optional token, the total length under tag C4, then the block data.
   */
  public static Apdu loadFirstBlock(int totalLength, ByteString blockData, ByteString token) {

    ByteString data = ByteString.empty();
    if (!token.isEmpty()) {
      data.append(
          Tlv.encode(0xE2,
              ByteString.concat(
                  Tlv.encode(0x4F, ByteString.empty()),
                  Tlv.encode(0xC3, token))));
    }
    Tlv.writeTag(data, 0xC4);
    Tlv.writeLength(data, totalLength);
    data.append(blockData);

    boolean blockComplete = totalLength == blockData.length();
    return new Apdu(0x80, 0xE8, blockComplete ? 0x80 : 0x00, 0x00, data, 0x100, "{GP} " +
        "LOAD (block 0)");
  }

  /**
   * Builds the LOAD command for block `blockNumber`.
   */
  public static Apdu loadBlock(int blockNumber, ByteString data, boolean last) {

    ApduCommand.require(RangeChecks.isByte(blockNumber), "Block number must be <= 255");
    return new Apdu(0x80, 0xE8, last ? 0x80 : 0x00, blockNumber, data, 0x100,"{GP} LOAD (block " +
        blockNumber + ")");
  }

  /**
   * Builds a GlobalPlatform DELETE command for the specified AID.
   *
   * @param aid       The Application or package identifier to delete
   * @param deleteMode Delete mode, sent as P2; must fit in one byte.
   */
  public static Apdu deleteObject(ByteString aid, int deleteMode) {

    ApduCommand.require(RangeChecks.isByte(deleteMode), "delete mode must be U8");
    ByteString data = Tlv.encode(0x4F, aid);
    Apdu apdu = new Apdu(0x80, 0xE4, 0x0, deleteMode, data, 0x100, "{GP} DELETE");
    apdu.sensitive = true;

    return apdu;
  }

  /**
   * Builds the GlobalPlatform INSTALL (for load) APDU command.
   */
  public static Apdu installForLoad(ByteString packageAid, ByteString domainAid, ByteString hash) {

    ByteString params = Crypto.buildLoadParams(packageAid, domainAid, hash, ByteString.empty(),
        ByteString.empty());

    return new Apdu(0x80, 0xE6, 0x02, 0x00, params, 0x100, "{GP} INSTALL (for load)");
  }

  /**
   * Builds the GlobalPlatform INSTALL (for install) APDU command; privileges are sent as one byte
   * when the upper two are zero.
   */
  public static Apdu installForInstall(ByteString packageAid, ByteString moduleAid, ByteString instanceAid,
                                       ByteString installParams, int privilegeBits) {

    ByteString privileges = ByteString.fromLong(privilegeBits, 3);

    ByteString params = Crypto.buildInstallParams(packageAid, moduleAid, instanceAid,
        privileges.byteAt(1) == 0 && privileges.byteAt(2) == 0 ? privileges.slice(0, 1) : privileges,
        Tlv.encode(0xC9, installParams), ByteString.empty());
    return new Apdu(0x80, 0xE6, 0x0C, 0x00, params, 0x100, "{GP} INSTALL (for install)");
  }

  public static Apdu initializeUpdate(ByteString hostChallenge, int keyVersion) {

    ApduCommand.require(RangeChecks.isByte(keyVersion), "Wrong Key Version");
    return new Apdu(0x80, 0x50, keyVersion, 0x00, hostChallenge, 0x100, "{GP} INITIALIZE UPDATE");
  }
}
