/*
 * Maps the one-byte application type code found at offset 61 of a card buffer to a card kind, with
 * readable names for display. It also pulls a 64-byte trailer from the end of a buffer when a DF27
 * or DF7F tag of that length comes before it.
 */
package team.sls.g;

import static team.sls.ApduCommand.require;

import team.sls.ByteString;

public enum CardKind {
	MCHIP_SELECT,
	MCHIP_ADVANCE,
	MCHIP_ADVANCE_DS, // Advance for Payment and DS
	SMU3,
	VISA_HCE,
	NSPC;

	public static CardKind fromCode(int code) {
		switch(code) {
			case 0xF5: return MCHIP_SELECT;
			case 0xF4: return MCHIP_ADVANCE;
			case 0xF3: return MCHIP_ADVANCE_DS; // Advance for Payment and DS
			case 0xF6: return VISA_HCE;
			case 0xFA: return NSPC;
			// Any unlisted code from 0x00 to 0x7F falls through to SMU3; other codes fail the
			// require check first.
			default: require(code >= 0 && code <= 0x7F, "Wrong type application");
		}
		return SMU3;
	}

	public static CardKind fromBuffer(ByteString buffer) {
		return fromCode(buffer.byteAt(61));
	}

	public static ByteString extractTrailer(ByteString buffer) {
		// returns the trailing 64 bytes when they follow a DF27 or DF7F tag of length 0x40
		if (buffer.size() > 0x43) {
			// The three tag bytes start 0x43 from the end. For a size of 0x50 the tag is at 0x0D
			// and the 0x40-byte value starts at 0x10, which runs to the end.
			ByteString tag = buffer.slice(buffer.size() - 0x43, 3);
			if (tag.match("DF27 40") || tag.match("DF7F 40")) {
				return buffer.slice(buffer.size() - 0x40, 0x40);
			}
		}
		return new ByteString();
	}

	@Override
	public String toString() {
		switch(this) {
			case MCHIP_SELECT: return "M/Chip 4 Select";
			case MCHIP_ADVANCE: return "M/Chip 4 Advance for payment";
			case MCHIP_ADVANCE_DS: return "M/Chip 4 Advance for payment and DS";
			case NSPC: return "НСПК";
			case VISA_HCE: return "Visa HCE";
		}
		return "SmartUp3";
	}
}
