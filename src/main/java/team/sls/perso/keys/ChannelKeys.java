package team.sls.perso.keys;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.Apdu;
import team.sls.apdu.CardChannel;
import team.sls.apdu.command.SecureChannel;
import team.sls.digest.SignatureVerifier;

public class ChannelKeys implements CardChannel {
	public final ByteString cardChallenge = ByteString.empty();
	public final ByteString hostChallenge = ByteString.empty();
	public final ByteString cardCryptogram = ByteString.empty();
	public final ByteString hostCryptogram = ByteString.empty();
	public final ByteString seqCounter = ByteString.empty();
	public final ByteString macChain = ByteString.empty();
	public final ByteString icv = ByteString.empty();
	public final ByteString ivBuffer = ByteString.empty();
	public final ByteString aidBuffer = ByteString.empty();
	public final ByteString sessionBuffer = ByteString.empty();
	public final SignatureVerifier signatureVerifier = new SignatureVerifier();

	public final ByteString encKey = ByteString.empty();
	public final ByteString macKey = ByteString.empty();
	public final ByteString dekKey = ByteString.empty();

	/**
	 * Key-source call for a fixed key set: hostChallenge is the host challenge and response the INITIALIZE
	 * UPDATE data. Fails when the card cryptogram does not verify. Returns the session ENC, MAC
	 * and DEK keys, the cryptogram, the last 8 bytes of the EXTERNAL AUTHENTICATE data, then that
	 * command encoded.
	 */
	@Override
	public ByteString transceive(int secLevel, ByteString hostChallenge, ByteString response) {
		final SecureChannel.Result keys = SecureChannel.verifyKeys(this.encKey, this.macKey, this.dekKey, hostChallenge, response);
		ApduCommand.check(keys != null, "Wrong card cryptogram or incorrect domain keys");

		Apdu externalAuth = SecureChannel.buildExternalAuth(response, secLevel, hostChallenge, keys, new SecureChannel());

		return ByteString.concat(keys.sessionEnc, keys.sessionMac, keys.sessionDek, keys.cryptogram, externalAuth.data.tail(8), externalAuth.encode());
	}

	/**
	 * Holds no connection, so there is nothing to release.
	 */
	@Override
	public void disconnect() {
	}
}
