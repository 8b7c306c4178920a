/*
 * Executes a personalisation script by walking its actions in order and dispatching on each
 * action's code to send plain or secure APDUs, open channels, select applets, or load and install.
 * The current secure channel sc is shared across actions: codes 0xFFCC0004 and 0xFFCC0008 open it,
 * while select, install and load clear it. Commands that encrypt or wrap data need it and fail
 * while it is null.
 */
package team.sls.perso.script;

import java.util.ArrayList;
import java.util.List;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduCommands;
import team.sls.apdu.CapFile;
import team.sls.apdu.CardChannel;
import team.sls.apdu.command.CardSession;
import team.sls.apdu.command.SecureChannel;
import team.sls.perso.keys.ChannelKeys;
import team.sls.crypto.CipherMode;
import team.sls.crypto.Padding;
import team.sls.tlv.Crypto;
import team.sls.tlv.ScriptAction;

public class ScriptRunner {
	private final ArrayList<ScriptAction> actions = new ArrayList<>();

  /**
   * Encrypts the range in place with ECB and no padding, so its length must be a multiple of 8;
   * for example, 35 bytes of data with offset 3 encrypt 32 bytes.
   */
  private static void encryptData(SecureChannel sc, ByteString data, int offset, int length) {
    ApduCommand.check((sc != null), "Incorrect perso script: SM not initialized");
    ApduCommand.check(((offset + length <= data.length()) && (length % 8 == 0)), "Incorrect perso script: wrong data size for encrypt");
    data.overwrite(offset, sc.encryptor.encrypt(data.slice(offset, length), CipherMode.ECB, Padding.NONE), 0, length);
  }

  private static SecureChannel openSession(CardSession session) {
    CardChannel keySource = session.getKeySource();
    if (keySource == null) {
      return session.connectDomain();
    }

    // Holds the key source's monitor while the channel opens and the source disconnects, so
    // sessions sharing one source do not interleave these steps.
    synchronized (keySource) {
      SecureChannel sc = session.connectDomain();
      keySource.disconnect();
      return sc;
    }
  }

  public ScriptRunner addActions(List<ScriptAction> scriptActions) {
	  this.actions.addAll(scriptActions);
	  return this;
  }

	public void run(CardSession cardSession) {
		team.sls.apdu.CardSession card = cardSession.getCard();

    SecureChannel sc = null;
    for (ScriptAction action : this.actions) {
      // actions with code 0xFF000001 are skipped
      if (action.code == 0xFF000001)
        continue;

      switch (action.code) {
        case 0xFFCC0004:
			// The first data byte is the security level; key version 0 is used on a fresh session over
			// the same card.
			final int securityLevel = action.data.byteAt(0);
          // A new wrapper over the same card leaves the caller's selected domain and session
          // untouched.
          CardSession session = (new CardSession()).setCard(card);
          session.setKeyParams(0, securityLevel);
			session.setKeySource(cardSession.getKeySource());
          sc = openSession(session);
          break;

        case 0xFFCC0008:
			// Layout: byte 0 is the security level, then ENC, MAC and DEK keys of 16 bytes at offsets
			// 1, 17 and 33, so 49 bytes are read.
			ChannelKeys keys = new ChannelKeys();
			keys.encKey.assignRange(action.data, 1, 16);
			keys.macKey.assignRange(action.data, 17, 16);
			keys.dekKey.assignRange(action.data, 33, 16);
			// Key version 0 is used, with the security level taken from byte 0.
			sc = SecureChannel.open(card, 0, action.data.byteAt(0), keys);
          break;

        case 0xFFCC0003: {
			Apdu apdu = new Apdu(action.data);
          apdu.name = action.name;
		  card.send(apdu);
        }
        break;

        case 0xFFCC0005: {
          ApduCommand.check((sc != null), "Incorrect perso script, SM not initialized");
			Apdu apdu = new Apdu(action.data);
          apdu.name = action.name;
			card.transmitSecure(sc, apdu);
        }
        break;

        case 0xFFCC0006: {
			Apdu apdu = new Apdu(action.data);
          apdu.name = action.name;
          // Data is encrypted from byte 3 onward only when both the 0x20 and 0x40 bits of CLA are
          // set.
          if ((apdu.cla & 0x60) == 96) {
			encryptData(sc, apdu.data, 3, apdu.data.length() - 3);
          }
			card.transmitSecure(sc, apdu);
        }
        break;

        case 0xFFCC0007: {
			ByteString data = action.data.copy();
          // Three 16-byte fields at offsets 8, 30 and 52 are encrypted, so the data must be at
          // least 68 bytes long.
          encryptData(sc, data, 8, 16);
          encryptData(sc, data, 30, 16);
          encryptData(sc, data, 52, 16);
			Apdu apdu = new Apdu(data);
          apdu.name = action.name;
			card.transmitSecure(sc, apdu);
        }
        break;

		  case 0xFFCC0002:
			  card.send(ApduCommands.selectAid(action.data));
			  // the secure channel has to be opened again after a select
			  sc = null;
			  break;

        case 0xFFCC0001:
			// The four parts are the package, module and applet AIDs and the install parameters.
			// Any earlier instance under the applet AID is deleted first, and a fresh channel is
			// opened before both the delete and the install.
			final ByteString[] params = Crypto.split(action.data);
			ApduCommand.check(params.length == 4, "Incorrect perso script, action: 0xFFCC0001");
          cardSession.selectDomain();
          openSession(cardSession);
          cardSession.deleteObject(params[2]);

          openSession(cardSession);
		  cardSession.install(params[0], params[1], params[2], params[3]);
          sc = null;
          break;

        case 0xFFCC0009: {
			// The action data is a file path without its extension.
			CapFile cap = new CapFile(action.data.asString() + ".cap");
          cardSession.selectDomain();
          openSession(cardSession);
			cardSession.deleteObject(cap.packageAid);
          openSession(cardSession);
          cardSession.loadPackage(cap, null);
          sc = null;
        }
        break;

        default:
			ApduCommand.fail("Incorrect perso script: Unknown command code - 0x" + ByteString.fromLong(action.code, 4).toHex());
        break;
      }

    }
  }

}
