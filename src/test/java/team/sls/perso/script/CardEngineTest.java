/*
 * Drives the emulated card (SecureChannelHandler) through CardSession and ScriptRunner. The tests
 * select the domain, open a secure channel, install, delete and load a CAP in blocks, run perso
 * scripts built by PersoScripts, and send the terminal commands the personalised card answers. The
 * helpers work together: personalised runs a whole script on a new card, send transmits a raw hex
 * APDU, aids lists active instances as hex, and keys puts one key in all three ChannelKeys slots.
 * The last test carries card state through finish and feedAll into a new card.
 */
package team.sls.perso.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;
import team.sls.apdu.AidConstants;
import team.sls.apdu.Apdu;
import team.sls.apdu.ApduResponse;
import team.sls.apdu.CapFile;
import team.sls.apdu.command.CardSession;
import team.sls.gp.command.DefaultKeys;
import team.sls.log.NullLogger;
import team.sls.perso.keys.ChannelKeys;
import team.sls.securechannel.SecureChannelHandler;
import team.sls.tlv.Tlv;
import team.sls.tlv.TlvList;

public class CardEngineTest {

    /**
     * APP is the application instance AID, and SCP, a prefix of it, serves as its package AID.
     */
    static final String APP = "A000000487030008";
    static final String SCP = "A0000004870300";

    /**
     * Each action of the script runs through a fresh CardSession on a new card, and the card is
     * returned so its state can be checked. A bad script surfaces as ApduCommand from run.
     */
    public static SecureChannelHandler personalised(ByteString script) {
        SecureChannelHandler card = new SecureChannelHandler();
        new ScriptRunner().addActions(Tlv.toList(script)).run(new CardSession(card, new NullLogger()));
        return card;
    }

    static ApduResponse send(SecureChannelHandler card, String apdu) {
        return card.transmit(new Apdu(ByteString.fromHex(apdu)));
    }

    static List<String> aids(SecureChannelHandler card) {
        List<String> result = new ArrayList<>();
        // Hex strings compare directly with the AID constants, kept in getActiveAids order.
        card.getActiveAids().forEach(aid -> result.add(aid.toHex()));
        return result;
    }

    static ChannelKeys keys(String key) {
        ChannelKeys keys = new ChannelKeys();
        keys.encKey.assign(ByteString.fromHex(key));
        keys.macKey.assign(ByteString.fromHex(key));
        keys.dekKey.assign(ByteString.fromHex(key));
        return keys;
    }

    @Test
    public void gpSessionInstallsAndDeletes() {
        SecureChannelHandler card = new SecureChannelHandler();
        CardSession session = new CardSession(card, new NullLogger());
        // The emulated card's domain answers the select with AID_SECONDARY.
        assertEquals(AidConstants.AID_SECONDARY, session.selectDomain());
        assertNotNull(session.connectDomain());
        // SCP is passed as both load file and module; emvParams(null) gives parameters without
        // issuer data.
        session.install(ByteString.fromHex(SCP), ByteString.fromHex(SCP), ByteString.fromHex(APP), PersoScripts.emvParams(null));
        assertEquals(List.of(APP), aids(card));

        // setKeySource returns the session, so the domain is reselected with the default keys and
        // a new channel is opened before the delete.
        session.setKeySource(keys(DefaultKeys.defaultKey.toHex())).selectDomain();
        session.connectDomain();
        assertTrue(session.deleteObject(ByteString.fromHex(APP)));
        assertTrue(aids(card).isEmpty());

        // A key the card does not hold makes the card cryptogram check in connectDomain fail.
        session.setKeySource(keys("00112233445566778899AABBCCDDEEFF")).selectDomain();
        try {
            session.connectDomain();
            fail();
        } catch (ApduCommand e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Wrong card cryptogram or incorrect domain keys"));
        }
    }

    @Test
    public void secureChannelRefusesBadMacAndInstallOverAnInstance() {
        SecureChannelHandler card = personalised(PersoScripts.card(SCP, APP, null));
        CardSession session = new CardSession(card, new NullLogger());
        session.selectDomain();
        session.connectDomain();
        // C-MAC of a wrong value
        assertEquals(0x6982, send(card, "84E40000124F08" + APP + "1122334455667788").status);
        // after a refused MAC the chains differ: a new channel, then an instance installed twice
        session.selectDomain();
        // A new channel realigns the MAC chains; installing APP again while it exists then ends in
        // status 6A80.
        session.connectDomain();
        try {
            session.install(ByteString.fromHex(SCP), ByteString.fromHex(SCP), ByteString.fromHex(APP), ByteString.empty());
            fail();
        } catch (ApduCommand e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("status 6A80"));
        }
        // Per ISO 7816, 6D00 means the instruction and 6E00 the class is not supported.
        assertEquals(0x6D00, send(card, "80CA000000").status);
        assertEquals(0x6E00, send(card, "00CA000000").status);
    }

    @Test
    public void loadPackageSendsTheCapInBlocks() throws Exception {
        File file = File.createTempFile("demo", ".cap");
        file.deleteOnExit();
        // Size 0x0012 = 18 covers DECAFFED through the trailing 00, and the 7 bytes after 07 are
        // what CapFile reads as packageAid.
        ByteString header = ByteString.fromHex("01 0012 DECAFFED 0102 04 0001 07 A0000004870301 00");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("team/demo/javacard/Header.cap"));
            zip.write(header.toByteArray());
            zip.putNextEntry(new ZipEntry("team/demo/javacard/Method.cap"));
            zip.write(ByteString.filled(300, 0x11).toByteArray());
            // The Debug component is left out by getBytes(false) and appended by getBytes(true),
            // as the last assertion checks.
            zip.putNextEntry(new ZipEntry("team/demo/javacard/Debug.cap"));
            zip.write(ByteString.filled(10, 0x22).toByteArray());
        }
        CapFile cap = new CapFile(file.getPath());
        assertEquals("A0000004870301", cap.packageAid.toHex());

        List<Apdu> sent = new ArrayList<>();
        // The override records every APDU before passing it on, so the test sees exactly what
        // loadPackage sends.
        SecureChannelHandler card = new SecureChannelHandler() {
            @Override
            public ApduResponse transmit(Apdu command) {
                sent.add(command);
                return super.transmit(command);
            }
        };
        CardSession session = new CardSession(card, new NullLogger());
        session.selectDomain();
        session.connectDomain();
        // Clearing drops the select and channel-setup APDUs so that only the load sequence is
        // counted.
        sent.clear();
        session.loadPackage(cap, null);

        // The load file is C4 82 0141, where 0x141 = 321 = 21 header bytes + 300 method bytes.
        // That makes 325 bytes, which need one INSTALL (E6, P1 2) and two LOAD (E8) commands.
        assertEquals(3, sent.size());
        assertEquals(0xE6, sent.get(0).ins);
        assertEquals(2, sent.get(0).p1);
        assertTrue(sent.get(0).data.toHex().startsWith("07A0000004870301"));
        ByteString blocks = new ByteString();
        for (int i = 1; i < 3; i++) {
            Apdu load = sent.get(i);
            assertEquals(0xE8, load.ins);
            // P2 numbers blocks from 0, and P1 0x80 marks only the last block.
            assertEquals(i - 1, load.p2);
            assertEquals(i == 2 ? 0x80 : 0, load.p1);
            // The last 8 bytes of each LOAD are the channel MAC, stripped before the blocks are
            // rejoined.
            blocks.append(load.data.sub(0, load.data.length() - 8));
        }
        assertEquals("C4820141" + header.toHex() + ByteString.filled(300, 0x11).toHex(), blocks.toHex());
        assertEquals(cap.getBytes(false).concat(ByteString.filled(10, 0x22)), cap.getBytes(true));
    }

    @Test
    public void scriptRunnerPersonalisesTheCard() {
        // The script installs this instance and later deletes it with raw 80E4 APDUs (4F 08 plus
        // the AID). Only the PPSE and APP then remain.
        String nspc = "A000000487034370";
        ByteString given = ByteString.fromHex("01").append(DefaultKeys.defaultKey).append(DefaultKeys.defaultKey).append(DefaultKeys.defaultKey);
        ByteString script = ByteString.concat(
                PersoScripts.action(0xFF000001, ByteString.fromHex("0001").append(ByteString.of("5413 ****".getBytes()))),
                PersoScripts.card(SCP, APP, null),
                PersoScripts.install("A0000004870343", nspc, PersoScripts.emvParams(null)),
                PersoScripts.action(0xFFCC0004, ByteString.fromHex("01")),
                PersoScripts.action(0xFFCC0005, ByteString.fromHex("80E400000A4F08" + nspc)),
                PersoScripts.action(0xFFCC0008, given),
                PersoScripts.action(0xFFCC0006, ByteString.fromHex("80E400000A4F08" + nspc)),
                PersoScripts.action(0xFFCC0003, ByteString.fromHex("00A404000E" + PersoScripts.PPSE + "00")));
        SecureChannelHandler card = personalised(script);
        assertEquals(List.of(PersoScripts.PPSE, APP), aids(card));
        assertEquals("5413 ****", Tlv.toMap(script).get(0xFF000001).asString(2));

        try {
            personalised(PersoScripts.action(0xFFCC00FF, ByteString.empty()));
            fail();
        } catch (ApduCommand e) {
            assertEquals("Incorrect perso script: Unknown command code - 0xFFCC00FF", e.getMessage());
        }
        try {
            // This action before any channel is set up in the script is refused.
            personalised(PersoScripts.action(0xFFCC0005, ByteString.fromHex("80E4000000")));
            fail();
        } catch (ApduCommand e) {
            assertEquals("Incorrect perso script, SM not initialized", e.getMessage());
        }
        try {
            // The action claims 5 value bytes but only 2 follow.
            personalised(ByteString.fromHex("FFCC0003 05 00A4"));
            fail();
        } catch (ApduCommand e) {
            assertEquals("Incorrect perso script: wrong action length", e.getMessage());
        }
    }

    @Test
    public void terminalSequenceAndStateOfThePersonalisedCard() {
        SecureChannelHandler card = personalised(PersoScripts.card(SCP, APP, null));
        // The PPSE's FCI lists APP under 6F/A5/BF0C/61/4F.
        ApduResponse ppse = send(card, "00A404000E" + PersoScripts.PPSE + "00");
        assertEquals(0x9000, ppse.status);
        assertEquals(APP, new TlvList(ppse.data).findPath("6F/A5/BF0C/61/4F").value.toHex());

        ApduResponse fci = send(card, "00A4040008" + APP + "00");
        assertEquals(APP, new TlvList(fci.data).findPath("6F/84").value.toHex());
        // The PDOL asks for 4 bytes of 9F37, and GENERATE AC before any GPO is refused with 6985.
        assertEquals("9F3704", new TlvList(fci.data).findPath("6F/A5/9F38").value.toHex());
        assertEquals(0x6985, send(card, "80AE80000400000000").status);

        // GPO returns template 77 with AIP 1980 and AFL 08010200 from the install parameters. Data
        // without tag 83 (0000) gets 6A80.
        assertEquals("770A82021980940408010200", send(card, "80A80000048302AABB").data.toHex());
        assertEquals(0x9000, send(card, "80A8000006830411223344").status);
        assertEquals(0x6A80, send(card, "80A80000020000").status);
        // P2 0x0C = 00001 100 selects SFI 1 by record number, matching the AFL byte 0x08 >> 3 = 1
        // with records 1 to 2. So record 3 gets 6A83, and P2 0x0D (low bits 101) gets 6A86.
        assertEquals(PersoScripts.PAN, new TlvList(send(card, "00B2010C00").data).findPath("70/5A").value.toHex());
        assertTrue(new TlvList(send(card, "00B2020C00").data).findPath("70/8C").isPresent());
        assertEquals(0x6A83, send(card, "00B2030C00").status);
        assertEquals(0x6A86, send(card, "00B2010D00").status);

        // P1 80 requests an ARQC and P1 40 a TC, and the CID (9F27) echoes the type. A second TC
        // without a new GPO is refused with 6985.
        TlvList ac = new TlvList(new TlvList(send(card, "80AE80000411223344").data).findChild(0x77).value);
        assertEquals("80", ac.findChild(0x9F27).value.toHex());
        assertEquals("0002", ac.findChild(0x9F36).value.toHex());
        assertEquals(8, ac.findChild(0x9F26).value.length());
        assertEquals("0110A04003220000000000000000000000FF", ac.findChild(0x9F10).value.toHex());
        TlvList tc = new TlvList(new TlvList(send(card, "80AE40000411223344").data).findChild(0x77).value);
        assertEquals("40", tc.findChild(0x9F27).value.toHex());
        assertEquals(0x6985, send(card, "80AE40000411223344").status);
        assertEquals(0x6E00, send(card, "90A8000000").status);
        assertEquals(0x6E00, send(card, "80B2010C00").status);
        assertEquals(0x6D00, send(card, "00CA9F3600").status);

        // the state fed into a new card gives the same instances and ATC
        SecureChannelHandler copy = new SecureChannelHandler();
        // finish exports the state and feedAll rebuilds it on a fresh handler. The copy's next
        // ARQC shows ATC 0003, one above the original's 0002, so the counter carried over.
        copy.feedAll(card.finish());
        assertEquals(aids(card), aids(copy));
        send(copy, "00A4040008" + APP + "00");
        send(copy, "80A8000006830411223344");
        TlvList next = new TlvList(new TlvList(send(copy, "80AE80000411223344").data).findChild(0x77).value);
        assertEquals("0003", next.findChild(0x9F36).value.toHex());
        assertEquals(APP, new TlvList(send(copy, "00A404000E" + PersoScripts.PPSE + "00").data).findPath("6F/A5/BF0C/61/4F").value.toHex());
    }
}
