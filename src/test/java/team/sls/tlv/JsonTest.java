package team.sls.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import team.sls.ApduCommand;
import team.sls.ByteString;

public class JsonTest {

    @Test
    public void readsAndWritesNestedText() {
        String compact = "{\"name\":\"card\",\"n\":{\"list\":[1,-2.5,\"s\",true,null,{\"k\":[]}],\"e\":{}},"
                + "\"arr\":[[\"x\"],{}],\"q\":\"a\\\"b\\\\c\\nd\\u0001\"}";
        String spaced = compact.replace(",", " ,\n ").replace(":", " : ").replace("{", "{ ");
        assertEquals(compact, new JsonBuilder(spaced).toString());

        JsonArray array = new JsonArray(new JsonTokener("[ {\"a\":\"\\u00e9\"} , [] ]"));
        assertEquals(2, array.length());
        assertEquals("[{\"a\":\"\u00e9\"},[]]", array.toString());
    }

    @Test
    public void getAndOptRules() {
        JsonBuilder j = new JsonBuilder("{\"s\":\"x\",\"color\":4278255360,\"hex\":\"0a1b\",\"day\":\"2024-03-01\","
                + "\"ms\":1700000000000,\"nul\":null}");
        assertEquals("x", j.getString("s"));
        assertEquals("dflt", j.getString("missing", "dflt"));
        assertEquals("", j.optString("missing"));
        assertNull(j.optString("nul", null));
        assertEquals("4278255360", j.optString("color"));
        assertEquals(0xFF00FF00, j.getInt("color"));
        assertEquals(7, j.optInt("s", 7));
        assertEquals(1700000000000L, j.getLong("ms"));
        assertEquals(ByteString.fromHex("0A1B"), j.getBytes("hex"));
        assertEquals(ByteString.fromHex("01"), j.getBytes("missing", ByteString.fromHex("01")));
        assertEquals(1700000000000L, j.getTimestamp("ms"));
        assertEquals(1709251200000L, j.getTimestamp("day"));

        // missing, null and wrong-typed values are refused, naming the key
        assertRefused("missing", () -> j.getString("missing"));
        assertRefused("nul", () -> j.getLong("nul"));
        assertRefused("color", () -> j.getString("color"));
        assertRefused("s", () -> j.getInt("s"));
        assertRefused("s", () -> j.getTimestamp("s"));

        JsonBuilder out = new JsonBuilder().put("b", ByteString.fromHex("0a")).putLong("t", -5).put("u", "v");
        out.putBytes("e", ByteString.empty());
        assertEquals("{\"b\":\"0A\",\"t\":-5,\"u\":\"v\",\"e\":\"\"}", out.toString());
        JsonBuilder back = new JsonBuilder(out.toString());
        assertEquals(ByteString.fromHex("0A"), back.getBytes("b"));
        assertEquals(-5, back.getLong("t"));
    }

    @Test(timeout = 10000)
    public void reportsSyntaxErrors() {
        assertError("{\"a\" 1}", "Expected a ':' after a key at 6");
        assertError("{\"a\":1", "Expected a ',' or '}'");
        assertError("{\"a\":\"x", "Unterminated string");
        assertError("{\"a\":[1 2]}", "Expected a ',' or ']'");
        assertError("{\"a\":tru}", "Unexpected value 'tru'");
        assertError("{\"a\":}", "Missing value");
        assertError("{a:1}", "Expected a key");
        assertError("[]", "must begin with '{'");
        // texts cut short end in the syntax error, not in a loop or a stack overflow
        assertError("{\"apps\": [", "Missing value");
        assertError("{\"apps\": [1,", "Missing value");
        try {
            new JsonArray(new JsonTokener("["));
            fail();
        } catch (ApduCommand e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Missing value at "));
        }
    }

    private static void assertRefused(String key, Runnable call) {
        try {
            call.run();
            fail(key);
        } catch (ApduCommand e) {
            assertTrue(e.getMessage(), e.getMessage().contains("'" + key + "'"));
        }
    }

    private static void assertError(String text, String message) {
        try {
            new JsonBuilder(text);
            fail(text);
        } catch (ApduCommand e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message) && e.getMessage().contains(" at "));
        }
    }
}
