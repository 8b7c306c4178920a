package team.sls.tlv;

import team.sls.ApduCommand;

/**
 * Разбор JSON-текста по символам (для {@link JsonBuilder} и {@link JsonArray}).
 */
public class JsonTokener {

    private final String text;
    private int position = 0;

    public JsonTokener(String text) {
        this.text = text;
    }

    /**
     * Вернуться на один символ назад.
     */
    public void back() {
        if (position > 0) {
            position--;
        }
    }

    /**
     * Конец текста читается как символ: back() после него возвращает к концу.
     *
     * @return следующий символ или 0 в конце текста
     */
    public char next() {
        return position++ < text.length() ? text.charAt(position - 1) : 0;
    }

    /**
     * @return следующий символ, не являющийся пробелом, или 0 в конце текста
     */
    public char nextClean() {
        char c;
        do {
            c = next();
        } while (c != 0 && c <= ' ');
        return c;
    }

    /**
     * Прочитать строку до закрывающей кавычки (открывающая уже прочитана).
     */
    public String nextString(char quote) {
        StringBuilder b = new StringBuilder();
        for (; ; ) {
            char c = next();
            if (c == quote) {
                return b.toString();
            }
            if (c == 0 || c == '\n' || c == '\r') {
                throw syntaxError("Unterminated string");
            }
            if (c == '\\') {
                c = next();
                switch (c) {
                    case 'b': b.append('\b'); break;
                    case 't': b.append('\t'); break;
                    case 'n': b.append('\n'); break;
                    case 'f': b.append('\f'); break;
                    case 'r': b.append('\r'); break;
                    case 'u':
                        try {
                            b.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        } catch (RuntimeException e) {
                            throw syntaxError("Illegal escape");
                        }
                        position += 4;
                        break;
                    case '"': case '\\': case '/': b.append(c); break;
                    default: throw syntaxError("Illegal escape");
                }
            } else {
                b.append(c);
            }
        }
    }

    /**
     * Прочитать значение: строку, число, true/false/null, объект (JsonBuilder) или массив (JsonArray).
     */
    public Object nextValue() {
        char c = nextClean();
        switch (c) {
            case '"':
                return nextString(c);
            case '{':
                back();
                return new JsonBuilder(this);
            case '[':
                back();
                return new JsonArray(this);
        }

        StringBuilder b = new StringBuilder();
        while (c > ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            b.append(c);
            c = next();
        }
        if (c != 0) {
            back();
        }

        String token = b.toString();
        switch (token) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return JsonBuilder.NULL;
        }
        if (!token.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
            throw syntaxError(token.isEmpty() ? "Missing value" : "Unexpected value '" + token + "'");
        }
        try {
            return Long.valueOf(token);
        } catch (NumberFormatException e) {
            // a fraction, an exponent or an integer past the long range
            return Double.valueOf(token);
        }
    }

    /**
     * @param message описание ошибки
     * @return ошибка с позицией в тексте (для throw)
     */
    public ApduCommand syntaxError(String message) {
        return new ApduCommand(0x6F00, message + " at " + position);
    }
}
