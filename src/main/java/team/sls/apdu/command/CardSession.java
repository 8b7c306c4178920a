/*
 * Drives GlobalPlatform card management over a lower-level card session: it selects a security
 * domain, opens a secure channel to it, and then loads, installs or deletes objects through that
 * channel. Every public operation runs inside runWithLog, which logs a heading and restores the
 * reader afterwards. The domain and session fields carry state between calls, so selectDomain
 * comes first, then connectDomain, then the operations that send over session. After each
 * transmit, results are read from card.lastResponse, which later code inspects to choose
 * fallbacks.
 */
package team.sls.apdu.command;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.RangeChecks;
import team.sls.apdu.AidConstants;
import team.sls.apdu.ApduCommands;
import team.sls.apdu.Apdu;
import team.sls.apdu.CapFile;
import team.sls.apdu.CardChannel;
import team.sls.apdu.SecureMessaging;
import team.sls.apdu.StubCardSession;
import team.sls.digest.CbcMac;
import team.sls.crypto.MacMode;
import team.sls.crypto.Padding;
import team.sls.digest.base.Sha1Digest;
import team.sls.gp.command.DefaultKeys;
import team.sls.gp.command.GpCommands;
import team.sls.log.Logger;
import team.sls.log.NullLogger;
import team.sls.tlv.Tlv;

public class CardSession {
	private final ByteString cardData = new ByteString();
	private final ByteString domain = new ByteString();

  private CardChannel keySource = null;
  private boolean plainMode = false;
  private int keyVersion = 0;
  private int securityLevel = 1;

  private SecureChannel session = null;
  private team.sls.apdu.CardSession card;
  private Logger console;

  private final String logTag = getClass().getName();

  public CardSession() {
    card = new StubCardSession();
    console = new NullLogger();
  }

  public CardSession(team.sls.apdu.CardSession card, Logger console) {
    this.card = card;
    this.console = console;
  }

  /**
   * Whatever the action does, the finally block puts back the reader saved on entry, so silencing
   * it here never outlives the call, even when the action throws.
   */
  private void runWithLog(String message, Runnable action) {
    console.logColored(0xFF00FF00, message);
    Logger previousReader = card.getReader();
    if (!plainMode)
      card.setReader(null);

    try {
      action.run();
    }
    finally {
      card.setReader(previousReader);
      console.log("");
    }
  }

  private void transmit(SecureMessaging sm, Apdu apdu) {
    card.logTag = logTag;
    card.transmitSecureWithFlags(sm, apdu, 1);
  }

  /**
   * Callers that pass errorMode 3 check card.lastResponse themselves afterwards to choose a retry;
   * transmit uses mode 1.
   */
  private void transmitWithMode(SecureMessaging sm, Apdu apdu, int errorMode) {
    card.logTag = logTag;
    card.transmitSecureWithFlags(sm, apdu, errorMode);
  }

  /**
   * Tries DELETE with P2 0x80 (the object and its related objects), then falls back to P2 0x00 for
   * the object alone. The holder's value becomes 1 only when one of the two attempts succeeds.
   */
  private void runDelete(ByteString aid, RangeChecks result) {
    transmitWithMode(session, GpCommands.deleteObject(aid, 0x80), 3);
    if (!card.lastResponse.isSuccess()) {
      transmitWithMode(session, GpCommands.deleteObject(aid, 0x00), 3);
    }

    if (card.lastResponse.isSuccess()) {
      console.logColored(0xFF00FF00, "OK");
      result.value = 1;
    } else {
      console.logColored(0xFFF0C000, "Failed. Status: 0x" + ByteString.fromLong(card.lastResponse.status, 2).toHex());
    }
  }

  /**
   * Fallback used when no key source is set: INITIALIZE UPDATE is sent in plain with an 8-byte
   * random host challenge, and each default key set is tested against the card's response.
   */
  private void prepareDomain(int kvn, int secLevel) {
    ByteString hostRandom = ByteString.empty().randomBytes(8);
    transmit(null, GpCommands.initializeUpdate(hostRandom, kvn));
    ByteString[][] allKeys = DefaultKeys.keysByVersion;
    SecureChannel.Result result = null;

    for (ByteString[] keys : allKeys) {
      ByteString encKey = keys[0].copy();
      // Key sets with fewer than three entries reuse the ENC key for MAC and DEK, and every key is
      // copied so the shared table entries are not passed on directly.
      ByteString macKey = ((keys.length > 1) ? keys[1] : encKey).copy();
      ByteString dekKey = ((keys.length > 2) ? keys[2] : encKey).copy();
      // The loop stops at the first set whose cryptogram verifies; if none does, result stays null
      // and the check below fails.
      result = SecureChannel.verifyKeys(encKey, macKey, dekKey, hostRandom, card.lastResponse.data);
      if (result != null)
        break;
    }

    ApduCommand.check((result != null), "Тестовые ключи не подходят к выбранному домену: " + domain.toHex());
    session = new SecureChannel();
    // EXTERNAL AUTHENTICATE goes out without wrapping, and building it fills the new session with
    // the derived keys.
    transmit(null, SecureChannel.buildExternalAuth(card.lastResponse.data, secLevel, hostRandom, result, session));
  }

  private void loadPackageData(CapFile capFile, ByteString dapSignature) {
    ByteString packageData = capFile.getBytes(false);
    int packageSize = packageData.length();

    ByteString packageHash = ByteString.empty();
    ByteString dap = ByteString.empty();
    // A DAP is added only for a non-empty signature key: the SHA-1 hash of the package is MACed
    // with that key, otherwise hash and DAP stay empty.
    if (dapSignature != null && !dapSignature.isEmpty()) {
      packageHash = (new Sha1Digest()).digest(packageData);
      dap = (new CbcMac(dapSignature)).compute(packageHash, Padding.BLOCK, MacMode.FAST);
    }

    transmitWithMode(session, GpCommands.installForLoad(capFile.packageAid, domain, packageHash), 3);
    // If INSTALL for load naming the selected domain is refused, it is sent again with an empty
    // domain AID, this time with the failing mode.
    if (!card.lastResponse.isSuccess()) {
      transmit(session, GpCommands.installForLoad(capFile.packageAid, ByteString.empty(), packageHash));
    }

    int offset = 0;
    int i = 0;
    while (offset < packageSize) {
      // Splits the package into blocks of at most 220 bytes, so 500 bytes give blocks 0, 1 and 2
      // of 220, 220 and 60 bytes. Block 0 carries the total size and the DAP, and only block 2 has
      // offset equal to packageSize, so only it is marked last.
      int chunkSize = Math.min(220, packageSize - offset);
      ByteString chunk = packageData.slice(offset, chunkSize);
      offset += chunkSize;

      Apdu apdu;
      if (i == 0) {
        apdu = GpCommands.loadFirstBlock(packageSize, chunk, dap);
      } else {
        apdu = GpCommands.loadBlock(i, chunk, (offset == packageSize));
      }

      transmit(session, apdu);
      i++;
    }

    console.logColored(0xFF00FF00, "OK");
  }

  private void doInstall(ByteString installParams, ByteString packageAid, ByteString moduleAid, ByteString appletAid) {
    if (!installParams.isEmpty()) {
		console.log("");
		console.logColored(0xFF00FF00, "    params: " + installParams.toHex());
    }

    console.logColored(0xFF00FF00, "... ");
    transmit(session, GpCommands.installForInstall(packageAid, moduleAid, appletAid, installParams, 0));
    console.logColored(0xFF00FF00, "OK");
  }

  private ByteString selectSecurityDomain() {
    ByteString aid = AidConstants.AID_PRIMARY;
    // Probes four known AIDs in turn, moving on only when the previous select failed; only the
    // last attempt uses the failing mode, and the AID of the last attempt is returned.
    transmitWithMode(null, ApduCommands.selectAid(aid), 3);

    if (!card.lastResponse.isSuccess()) {
      aid = AidConstants.AID_SECONDARY;
      transmitWithMode(null, ApduCommands.selectAid(aid), 3);

      if (!card.lastResponse.isSuccess()) {
        aid = AidConstants.AID_TERTIARY;
        transmitWithMode(null, ApduCommands.selectAid(aid), 3);

        if (!card.lastResponse.isSuccess()) {
          aid = AidConstants.AID_QUATERNARY;
          transmitWithMode(null, ApduCommands.selectAid(aid), 1);
        }
      }
    }

    return aid;
  }

  private void connectDomainInternal() {
    if (keySource != null) {
      try {
        // Any Throwable from the key source is turned into a failure through ApduCommand.fail,
        // together with its text.
        session = SecureChannel.open(card, keyVersion, securityLevel, keySource);
      } catch (Throwable ex) {
        ApduCommand.fail("Can't open SM with Security Module. " + ex.toString());
      }
    } else {
      prepareDomain(keyVersion, securityLevel);
    }
    console.logColored(0xFF00FF00, "OK");
  }

  private void selectDomainInternal() {
    if (cardData.isEmpty()) {
      domain.assign(selectSecurityDomain());
    } else {
      transmit(null, ApduCommands.selectAid(cardData));

      domain.assign(cardData);

		// The DF name from the FCI template (tag 84 inside 6F) replaces the requested AID when the
		// card returns one, so domain holds the card's full AID.
		ByteString aid = new Tlv(card.lastData).findPath("6F/84").value;
		if (!aid.isEmpty()) {
			domain.assign(aid);
		}
    }
    console.logColored(0xFF00FF00, domain.toHex());
  }

  public CardSession setKeyParams(int kvn, int secLevel) {
    this.keyVersion = kvn;
    this.securityLevel = secLevel;
    return this;
  }

	public CardSession setCard(team.sls.apdu.CardSession session) {
		this.card = session;
		return this;
	}

  public CardSession setKeySource(CardChannel keySource) {
    this.keySource = keySource;
    return this;
  }

  public team.sls.apdu.CardSession getCard() {
    return this.card;
  }

  public void loadPackage(CapFile file, ByteString dapSignature) {
    runWithLog("Load package " + file.packageAid.toHex() + "... ", () -> loadPackageData(file, dapSignature));
  }

  public void install(ByteString packageAid, ByteString moduleAid, ByteString appletAid, ByteString installParams) {
    runWithLog("Install (" + packageAid.toHex() + ", " + moduleAid.toHex() + ")  ->  " + appletAid.toHex(), () -> 
    {
		doInstall(installParams, packageAid, moduleAid, appletAid);
    });
  }

  public boolean deleteObject(ByteString aid) {
    RangeChecks result = new RangeChecks(0);
    runWithLog("Delete " + aid.toHex() + "... ", () -> runDelete(aid, result));
    return (result.value == 1);
  }

	public CardChannel getKeySource() {
		return keySource;
	}

  /**
   * Clears session so that a secure channel opened before the new select is not reused. The
   * returned object is the domain field itself, so its contents change on the next select.
   */
  public ByteString selectDomain() {
    this.session = null;
    runWithLog("Select domain... ", this::selectDomainInternal);
    return this.domain;
  }

  public SecureChannel connectDomain() {
    runWithLog("Connect domain... ", this::connectDomainInternal);
    return session;
  }

}
