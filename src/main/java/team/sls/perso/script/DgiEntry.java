/*
 * Holds one DGI record of a personalisation script: a number that must fit in two bytes, its own
 * copy of the data, a name and an optional flag.
 */
package team.sls.perso.script;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.RangeChecks;

public final class DgiEntry {
	public final ByteString data;

	public int dgi;
	public String name;
	public boolean optional;

	public DgiEntry(int dgi, ByteString data, boolean optional, String name) {
		ApduCommand.check(RangeChecks.isShort(dgi), "Too large DGI, more than 2 bytes");
		this.dgi = dgi;
		this.data = data.copy();
		this.name = name;
		this.optional = optional;
	}
}
