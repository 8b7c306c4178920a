package team.sls.tlv;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import team.sls.ApduCommand;

/**
 * Реализация JSON-массивов (форматированное упорядоченное дерево-список).
 */
public class JsonArray implements Iterable<Object> {

    private final ArrayList<Object> values;

    /**
     * Construct an empty JSONArray.
     */
    public JsonArray() {
        this.values = new ArrayList<>();
    }

    /**
     * Construct a JSONArray from a source JSON text.
     *
     * @param tokener A JSON tokener.
     */
    public JsonArray(JsonTokener tokener) {
        this();
        if (tokener.nextClean() != '[') {
            throw tokener.syntaxError("A JSONArray text must start with '['");
        }
        // "[]" leaves the array empty.
        if (tokener.nextClean() != ']') {
            for (; ; ) {
                // Pushes back the character just read, so it is read again as the start of a
                // value.
                tokener.back();
                char c = tokener.nextClean();
                // A bare comma stands for an omitted value and adds JsonBuilder.NULL, so "[1,,2]"
                // has three elements.
                if (c == ',') {
                    tokener.back();
                    values.add(JsonBuilder.NULL);
                } else {
                    tokener.back();
                    values.add(tokener.nextValue());
                }
                c = tokener.nextClean();
                if (c != ',') {
                    if (c != ']') {
                        throw tokener.syntaxError("Expected a ',' or ']'");
                    }
                    break;
                }
                // A ']' right after a comma ends the array, so "[1,]" holds one element.
                if (tokener.nextClean() == ']') {
                    break;
                }
            }
        }
    }

    /**
     * Construct a JSONArray from a collection.
     *
     * @param collection A collection.
     */
    public JsonArray(Collection<?> collection) {
        this.values = new ArrayList<>();
        // A null collection gives an empty array. Each element is wrapped.
        if (collection != null) {
            for (Object o : collection) {
                this.values.add(JsonBuilder.wrap(o));
            }
        }
    }

    /**
     * Construct a JSONArray from an array.
     *
     * @param initialValue An array.
     * @throws ApduCommand If not an array.
     */
    public JsonArray(Object initialValue) {
        this();
        // A null initialValue throws NullPointerException from getClass(). Array.getLength and
        // Array.get also accept primitive arrays, boxing each element.
        ApduCommand.check(initialValue.getClass().isArray(),
                "JSONArray initial value should be a string or collection or array.");
        for (int i = 0, len = Array.getLength(initialValue); i < len; i++) {
            this.put(JsonBuilder.wrap(Array.get(initialValue, i)));
        }
    }

    /**
     * Get the number of elements in the JSONArray.
     *
     * @return The length.
     */
    public int length() {
        return this.values.size();
    }

    /**
     * Write the contents of the JSONArray as JSON text to a writer.
     * Warning: This method assumes that the data structure is acyclical.
     *
     * @param writer      Writes the serialized JSON
     * @param indentFactor The number of spaces to add to each level of indentation.
     * @param indent       The indentation of the top level.
     * @return The writer.
     * @throws ApduCommand If writing fails.
     */
    public Writer write(Writer writer, int indentFactor, int indent) {
        try {
            boolean needsComma = false;
            int length = this.length();
            writer.write('[');

            // A single element is written inline with no newline or extra indent, such as "[5]".
            if (length == 1) {
                JsonBuilder.writeValue(writer, this.values.get(0),
                        indentFactor, indent);
            } else if (length != 0) {
                final int newIndent = indent + indentFactor;

                for (int i = 0; i < length; i += 1) {
                    if (needsComma) {
                        writer.write(',');
                    }
                    // With indentFactor 0 the output is compact, with no newlines.
                    if (indentFactor > 0) {
                        writer.write('\n');
                    }
                    JsonBuilder.indent(writer, newIndent);
                    JsonBuilder.writeValue(writer, this.values.get(i),
                            indentFactor, newIndent);
                    needsComma = true;
                }
                if (indentFactor > 0) {
                    writer.write('\n');
                }
                JsonBuilder.indent(writer, indent);
            }
            writer.write(']');
            return writer;
        } catch (IOException e) {
            // An IOException is rethrown wrapped in ApduCommand.
            throw new ApduCommand(e);
        }
    }

    /**
     * Make a prettyprinted JSON text of this JSONArray.
     * Warning: This method assumes that the data structure is acyclical.
     *
     * @param indentFactor The number of spaces to add to each level of indentation.
     * @return a printable, displayable, transmittable representation of the array.
     * @throws ApduCommand If writing fails.
     */
    public String toIndentedString(int indentFactor) {
        StringWriter sw = new StringWriter();
        // sw is local, so this lock is never contended.
        synchronized (sw.getBuffer()) {
            return this.write(sw, indentFactor, 0).toString();
        }
    }

    /**
     * Append an object value. This increases the array's length by one.
     *
     * @param value An object value.
     * @return this.
     */
    public JsonArray put(Object value) {
        this.values.add(value);
        return this;
    }

    @Override
    public Iterator<Object> iterator() {
        return this.values.iterator();
    }

    /**
     * Make a JSON text of this JSONArray.  For compactness, no
     * unnecessary whitespace is added.  If it is not possible to produce
     * the text then null will be returned instead.
     * <p>
     * Warning: This method assumes that the data structure is acyclical.
     *
     * @return a printable, displayable, transmittable
     * representation of the array.
     */
    @Override
    public String toString() {
        // Only Exception is caught. An Error such as StackOverflowError from a cyclic structure
        // still propagates.
        try {
            return this.toIndentedString(0);
        } catch (Exception e) {
            return null;
        }
    }
}
