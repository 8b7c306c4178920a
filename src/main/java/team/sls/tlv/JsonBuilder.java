/*
 * Keeps a JSON object as an insertion-ordered map and moves it between JSON text, typed reads and
 * JSON output. The parsing constructor reads one object through a JsonTokener, whose nextValue may
 * in turn build nested JsonBuilder or JsonArray values on the same tokener. The typed getters
 * refuse a missing key or an explicit null with an ApduCommand, while the opt variants fall back
 * to a default. The write path runs each value through wrap and writeValue, so nested objects,
 * arrays, bytes and nulls end up as valid JSON text.
 */
package team.sls.tlv;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import team.sls.ApduCommand;
import team.sls.ByteString;

/**
 * JSON-объект (ключи в порядке добавления). Байтовые значения хранятся строкой из шестнадцатеричных
 * цифр верхнего регистра.
 */
public class JsonBuilder {

    /**
     * Значение JSON null.
     */
    public static final Object NULL = new Object() {
        // writeValue compares against this one instance by identity, so a parsed or wrapped null
        // prints as the bare word null and not as a quoted string.
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Holds String, Long, Double, Boolean, NULL, nested JsonBuilder or JsonArray values;
     * re-putting an existing key replaces the value but keeps the key's first position.
     */
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public JsonBuilder() {
    }

    /**
     * @param json текст JSON-объекта
     * @throws ApduCommand при синтаксической ошибке
     */
    public JsonBuilder(String json) {
        this(new JsonTokener(json));
    }

    public JsonBuilder(JsonTokener tokener) {
        // When reached from JsonTokener.nextValue, that method has stepped back one char, so the
        // '{' it consumed is read again here.
        if (tokener.nextClean() != '{') {
            throw tokener.syntaxError("A JSONObject text must begin with '{'");
        }
        char c = tokener.nextClean();
        while (c != '}') {
            // End of text reads as 0, which is not '"', so an unclosed object fails here with
            // "Expected a key"; an empty "{}" never enters the loop.
            if (c != '"') {
                throw tokener.syntaxError("Expected a key");
            }
            String key = tokener.nextString(c);
            if (tokener.nextClean() != ':') {
                throw tokener.syntaxError("Expected a ':' after a key");
            }
            // A duplicate key in the text overwrites the earlier value, so the last one wins.
            values.put(key, tokener.nextValue());
            c = tokener.nextClean();
            if (c == ',') {
                c = tokener.nextClean();
            } else if (c != '}') {
                throw tokener.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    //region Чтение

    private Object get(String key) {
        Object value = values.get(key);
        // A missing key and a key holding JSON null give the same "not found" refusal.
        ApduCommand.check(value != null && value != NULL, "JSON value '" + key + "' not found");
        return value;
    }

    private <T> T get(String key, Class<T> type) {
        Object value = get(key);
        // No conversion is tried: getInt on the string "5" fails with "is not a Number".
        ApduCommand.check(type.isInstance(value), "JSON value '" + key + "' is not a " + type.getSimpleName());
        return type.cast(value);
    }

    private boolean has(String key) {
        Object value = values.get(key);
        return value != null && value != NULL;
    }

    public String getString(String key) {
        return get(key, String.class);
    }

    public String getString(String key, String defaultValue) {
        return optString(key, defaultValue);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    /**
     * @return строка или строковое представление значения; defaultValue, если значения нет
     */
    public String optString(String key, String defaultValue) {
        // Any non-null value is turned into text, so a Long 42 gives "42"; a missing key or NULL
        // gives defaultValue.
        return has(key) ? values.get(key).toString() : defaultValue;
    }

    public int getInt(String key) {
        // Narrowing applies: a Double 2.7 gives 2, and a Long outside the int range wraps.
        return get(key, Number.class).intValue();
    }

    public int optInt(String key, int defaultValue) {
        // Tests the raw map value, so NULL, a string or a missing key all give defaultValue
        // without a refusal.
        return values.get(key) instanceof Number ? getInt(key) : defaultValue;
    }

    public long getLong(String key) {
        return get(key, Number.class).longValue();
    }

    /**
     * Момент времени в миллисекундах: число - уже миллисекунды, строка "yyyy-MM-dd" - полночь
     * этой даты по UTC.
     */
    public long getTimestamp(String key) {
        // get refuses a missing or null key first; a value that is neither Number nor String is
        // then refused by getString.
        if (get(key) instanceof Number) {
            return getLong(key);
        }
        try {
            return LocalDate.parse(getString(key)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // Uses the same 0x6F00 status as JsonTokener.syntaxError, so bad dates and bad syntax
            // surface alike.
            throw new ApduCommand(0x6F00, "JSON value '" + key + "' is not a date: " + e.getMessage());
        }
    }

    public ByteString getBytes(String key) {
        return ByteString.fromHex(getString(key));
    }

    public ByteString getBytes(String key, ByteString defaultValue) {
        // has treats NULL as absent, so an explicit null yields defaultValue instead of a refusal.
        return has(key) ? getBytes(key) : defaultValue;
    }

    //endregion

    //region Запись

    public JsonBuilder put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public JsonBuilder put(String key, ByteString value) {
        // Bytes are stored as hex text, which getBytes turns back through ByteString.fromHex.
        return put(key, value.toHex());
    }

    public JsonBuilder putBytes(String key, ByteString value) {
        return put(key, value);
    }

    public JsonBuilder put(String key, long value) {
        // Autoboxed to Long, so getInt, getLong, optInt and getTimestamp all see it as a Number.
        values.put(key, value);
        return this;
    }

    public JsonBuilder putLong(String key, long value) {
        return put(key, value);
    }

    //endregion

    //region Вывод

    /**
     * Приведение значения к виду JSON: коллекции и массивы - JsonArray, ByteString - строка hex,
     * null - NULL.
     */
    public static Object wrap(Object value) {
        // Lets callers pass a Java null and still get the JSON null marker out.
        if (value == null) {
            return NULL;
        }
        if (value instanceof Collection) {
            return new JsonArray((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            return new JsonArray(value);
        }
        // Strings, numbers, booleans and JsonBuilder values pass through unchanged.
        return value instanceof ByteString ? ((ByteString) value).toHex() : value;
    }

    public static void indent(Writer writer, int indent) throws IOException {
        for (int i = 0; i < indent; i++) {
            writer.write(' ');
        }
    }

    public static void writeValue(Writer writer, Object value, int indentFactor, int indent) throws IOException {
        // Numbers, booleans and NULL are written bare; any other value is written quoted from its
        // toString.
        value = wrap(value);
        if (value instanceof JsonBuilder) {
            ((JsonBuilder) value).write(writer, indentFactor, indent);
        } else if (value instanceof JsonArray) {
            ((JsonArray) value).write(writer, indentFactor, indent);
        } else if (value instanceof Number || value instanceof Boolean || value == NULL) {
            writer.write(value.toString());
        } else {
            quote(writer, value.toString());
        }
    }

    private static void quote(Writer writer, String text) throws IOException {
        writer.write('"');
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': writer.write("\\\""); break;
                case '\\': writer.write("\\\\"); break;
                case '\n': writer.write("\\n"); break;
                case '\r': writer.write("\\r"); break;
                case '\t': writer.write("\\t"); break;
                default:
                    writer.write(c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        writer.write('"');
    }

    /**
     * Вывод JSON-текста; indentFactor 0 - компактно, без переводов строк.
     */
    public Writer write(Writer writer, int indentFactor, int indent) throws IOException {
        // A comma goes before each entry except the first, so no trailing comma is written.
        writer.write('{');
        String separator = "";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            writer.write(separator);
            separator = ",";
            if (indentFactor > 0) {
                writer.write('\n');
            }
            // With indentFactor 0 this still writes indent spaces before each key, so compact
            // output needs indent 0, as toString passes.
            indent(writer, indent + indentFactor);
            quote(writer, entry.getKey());
            writer.write(indentFactor > 0 ? ": " : ":");
            writeValue(writer, entry.getValue(), indentFactor, indent + indentFactor);
        }
        // The check for an empty map keeps an empty object as "{}" even when indenting; {"a":1}
        // with indentFactor 2 and indent 0 becomes "{", a newline, two spaces, "a": 1, a newline,
        // and "}".
        if (indentFactor > 0 && !values.isEmpty()) {
            writer.write('\n');
            indent(writer, indent);
        }
        writer.write('}');
        return writer;
    }

    /**
     * @return компактный JSON-текст
     */
    @Override
    public String toString() {
        try {
            // StringWriter does not itself throw IOException; the catch only satisfies the Writer
            // signature and rethrows any such error as an ApduCommand.
            return write(new StringWriter(), 0, 0).toString();
        } catch (IOException e) {
            throw new ApduCommand(e);
        }
    }

    //endregion
}
