/*
 * Builds perso scripts for CardEngineTest to feed to ScriptRunner. action frames a code and its
 * data, install wraps the install action, emvParams assembles the EMV application's install
 * parameters, and card installs the PPSE first and then the application.
 */
package team.sls.perso.script;

import team.sls.ByteString;
import team.sls.tlv.Crypto;
import team.sls.tlv.Tlv;

/**
 * Perso scripts for the emulated card: the PPSE and the EMV application (ScpChannel's layout).
 */
public final class PersoScripts {

    public static final String PPSE = "325041592E5359532E4444463031";
    public static final String PAN = "5413330089600010";
    public static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

    public static ByteString action(int code, ByteString data) {
        // fromLong writes the code as four bytes, and Crypto.join adds the length ScriptRunner
        // checks, as in "FFCC0003 05 00A4".
        return ByteString.fromLong(code, 4).append(Crypto.join(data));
    }

    public static ByteString install(String packageAid, String instanceAid, ByteString params) {
        ByteString pkg = ByteString.fromHex(packageAid);
        // The package AID is passed twice, as load file and as module.
        return action(0xFFCC0001, Crypto.join(pkg, pkg, ByteString.fromHex(instanceAid), params));
    }

    /** Install parameters of the EMV application; issuer data (DF27) only where given. */
    public static ByteString emvParams(ByteString issuerData) {
        // The default 10-byte IPB; pass null to the two-argument form to leave 9F56 out.
        return emvParams(issuerData, ByteString.fromHex("00007FFFFF0000000000"));
    }

    /** The same with the given IPB (9F56); none where null. */
    public static ByteString emvParams(ByteString issuerData, ByteString ipb) {
        // Tag 9F38 is the PDOL asking for 4 bytes of 9F37. The BF0C/DF27 block is appended to fci
        // in place, and only when issuer data is given.
        ByteString fci = Tlv.encode(0x50, ByteString.of("SLS DEMO".getBytes()))
                .append(Tlv.encode(0x9F38, ByteString.fromHex("9F37 04")));
        if (issuerData != null) {
            fci.append(Tlv.encode(0xBF0C, Tlv.encode(0xDF27, issuerData)));
        }
        // AFL 08 01 02 00 names SFI 1, records 1 to 2. These are the two 70 templates: the PAN,
        // 5F34, 5F24 and optional 9F56 in record 1, and CDOL1 and CDOL2 in record 2.
        return ByteString.concat(Tlv.encode(0xA5, fci),
                Tlv.encode(0x82, ByteString.fromHex("1980")),
                Tlv.encode(0x94, ByteString.fromHex("08 01 02 00")),
                Tlv.encode(0x70, Tlv.encode(0x5A, ByteString.fromHex(PAN)), Tlv.encode(0x5F34, ByteString.fromHex("01")),
                        Tlv.encode(0x5F24, ByteString.fromHex("301231")), ipb == null ? ByteString.empty() : Tlv.encode(0x9F56, ipb)),
                Tlv.encode(0x70, Tlv.encode(0x8C, ByteString.fromHex("9F02 06 9F03 06 9F1A 02 95 05 5F2A 02 9A 03 9C 01 9F37 04")),
                        Tlv.encode(0x8D, ByteString.fromHex("8A 02 9F37 04"))),
                Tlv.encode(0x9F10, ByteString.fromHex("0110A04003220000000000000000000000FF")),
                Tlv.encode(0xC1, ByteString.fromHex(KEY)));
    }

    /** The PPSE listing the application, then the application itself. */
    public static ByteString card(String packageAid, String instanceAid, ByteString issuerData) {
        // The PPSE directory entry names the instance AID with priority 87 = 01.
        ByteString entry = Tlv.encode(0x61, Tlv.encode(0x4F, ByteString.fromHex(instanceAid)),
                Tlv.encode(0x87, ByteString.fromHex("01")));
        // The PPSE is installed first, so getActiveAids lists it before the application.
        return ByteString.concat(install("325041592E", PPSE, entry), install(packageAid, instanceAid, emvParams(issuerData)));
    }
}
