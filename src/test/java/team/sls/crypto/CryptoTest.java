/*
 * Checks DES and 3DES encryption, retail MACs and padding against fixed known-answer values, plus
 * a SymmetricCipher round trip.
 */
package team.sls.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static team.sls.ByteString.fromHex;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;

public class CryptoTest {

    /** ChannelState's C-MAC: ICV = DES(K1) of the previous MAC, then the retail MAC (ICAO 9303-11 D.4.1, SSC in that role). */
    @Test
    public void commandMacWithEncryptedIcv() {
        // The 16-byte key gives the two halves used by the retail MAC.
        TripleDes macEngine = new TripleDes(fromHex("F1CB1F1FB5ADF208806B89DC579DC1F8"));
        // The ICV is the previous value encrypted by single DES under the first 8 key bytes, as
        // the channel's C-MAC requires.
        ByteString icv = new Des(macEngine.getKey().slice(0, 8)).encrypt(fromHex("887022120C06C227"), CipherMode.ECB, Padding.NONE);
        // 11 bytes of data get BLOCK padding to 16 before the MAC is computed from this ICV.
        ByteString mac = macEngine.mac(fromHex("0CA4020C80000000 8709016375432908C044F6"), Padding.BLOCK, MacMode.FAST, icv);
        assertEquals("BF8B92D635FF24F8", mac.toHex());
    }

    /** FIPS 81 (DES), Bouncy Castle's DESede and ISO 9797-1 alg. 3 tests, ICAO 9303-11 D.3 (3DES CBC). */
    @Test
    public void knownAnswers() {
        // 24 bytes are exactly three DES blocks, so NONE padding is accepted.
        ByteString nowIs = ByteString.empty().appendString("Now is the time for all ");
        assertEquals("3FA40E8A984D48156A271787AB8883F9893D51EC4B563B53",
                new Des(fromHex("0123456789ABCDEF")).encrypt(nowIs, CipherMode.ECB, Padding.NONE).toHex());
        assertEquals("D80A0D8B2BAE5E4E6A0094171ABCFC2775D2235A706E232C", new TripleDes(fromHex("0123456789ABCDEFFEDCBA9876543210"))
                .encrypt(nowIs, CipherMode.ECB, Padding.NONE).toHex());

        TripleDes enc = new TripleDes(fromHex("AB94FDECF2674FDFB9B391F85D7F76F2"));
        assertEquals("72C29C2371CC9BDB65B779B8E8D37B29ECC154AA56A8799FAE2F498F76ED92F2", enc.encrypt(
                fromHex("781723860C06C2264608F919887022120B795240CB7049B01C19B33E32804F0B"), CipherMode.CBC, Padding.NONE).toHex());
        assertEquals("4608F91988702212781723860C06C2260B4F80323EB3191CB04970CB4052790B", enc.decrypt(
                fromHex("46B9342A41396CD7386BF5803104D7CEDC122B9132139BAF2EEDC94EE178534F"), CipherMode.CBC, Padding.NONE).toHex());

        // 16 bytes need no padding; the ICV is all zeros.
        assertEquals("F09B856213BAB83B", new TripleDes(fromHex("7CA110454A1A6E570131D9619DC1376E")).mac(
                ByteString.empty().appendString("Hello World !!!!"), Padding.NONE, MacMode.FAST, ByteString.zeros(8)).toHex());
    }

    /** BLOCK padding: 0x80 and zeros, a whole block for a multiple of 8; malformed padding and partial blocks are refused. */
    @Test
    public void padding() {
        TripleDes des = new TripleDes(fromHex("0123456789ABCDEFFEDCBA9876543210"));
        // Covers empty data, a partial block and a whole block through a BLOCK-padded round trip.
        for (String data : new String[]{"", "010203", "0102030405060708"}) {
            assertEquals(data, des.decrypt(des.encrypt(fromHex(data), CipherMode.CBC, Padding.BLOCK), CipherMode.CBC, Padding.BLOCK).toHex());
        }
        // A whole 8-byte block still gets a full padding block, 80 and seven zeros, which NONE
        // decryption exposes.
        assertEquals("01020304050607088000000000000000", des.decrypt(
                des.encrypt(fromHex("0102030405060708"), CipherMode.ECB, Padding.BLOCK), CipherMode.ECB, Padding.NONE).toHex());

        // Plain data ending without an 0x80 marker, or with its marker outside the last block,
        // must fail the BLOCK padding check.
        for (String plain : new String[]{"0102030405060708", "0000000000000000", "0180000000000000 0000000000000000"}) {
            ByteString sealed = des.encrypt(fromHex(plain), CipherMode.CBC, Padding.NONE);
            assertThrows(ApduCommand.class, () -> des.decrypt(sealed, CipherMode.CBC, Padding.BLOCK));
        }
        // With NONE, any length that is not a multiple of 8 is refused both ways.
        assertThrows(ApduCommand.class, () -> des.encrypt(fromHex("010203"), CipherMode.ECB, Padding.NONE));
        assertThrows(ApduCommand.class, () -> des.decrypt(fromHex("010203"), CipherMode.CBC, Padding.NONE));
    }

    /** WalletDatabase's store cipher round-trips; a key differing only in its last (PIN) byte does not give the data back. */
    @Test
    public void storeCipher() {
        ByteString key = ByteString.filled(64, 0x11);
        ByteString data = fromHex("00112233445566778899AABBCCDDEEFF0102");
        ByteString sealed = new SymmetricCipher(key).encrypt(data, CipherMode.CBC, Padding.BLOCK);
        // 18 bytes of data come out as 32 bytes of ciphertext.
        assertEquals(32, sealed.length());
        assertEquals(data.toHex(), new SymmetricCipher(key).decrypt(sealed, CipherMode.CBC, Padding.BLOCK).toHex());
        // A wrong key passes either by giving different bytes or by failing the padding check
        // inside the catch.
        try {
            key.setByte(63, 0x12);
            assertNotEquals(data.toHex(), new SymmetricCipher(key).decrypt(sealed, CipherMode.CBC, Padding.BLOCK).toHex());
        } catch (ApduCommand refused) {
            // wrong padding after decryption
        }
    }
}
