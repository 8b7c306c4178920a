package team.sls.tlv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import team.sls.ByteString;
import team.sls.ApduCommand;
import team.sls.RangeChecks;

/**
 * Класс для работы с отдельными элементами записи - TLV-структурами.
 */
public class Tlv {

    /**
     * 0 means no element. isPresent(), encode() and isConstructedTag() all treat it as empty.
     */
    public int tag = 0;
    public final ByteString value = new ByteString();

    //region Конструкторы

    /**
     * Конструктор TLV-записи. При обработке входной последовательности автоматически пытается
     * выделить значения первого элемента из заданной последовательности байтов. Исходная
     * последовательность должна начинаться с тэга и не содержать дополнительных TLV-записей.
     *
     * @param input закодированный в BER-TLV элемент
     */
    public Tlv(ByteString input) {
        this();

        parse(input);
    }

    /**
     * Конструктор по умолчанию - создаёт неинициализированный примитивный элемент.
     */
    public Tlv() {
    }

    //endregion

    //region Обработчики BER-TLV элементов

    /**
     * Кодирование заданной последовательности в BER-TLV запись.
     *
     * @param tag   тэг будущей TLV-записи
     * @param input содержимое примитивного/конструированного элемента
     * @return закодированный в BER-TLV элемент
     */
    public static ByteString encode(int tag, ByteString input) {

        // The extra 4 bytes are only a capacity hint for the tag and length.
        ByteString result = new ByteString().withCapacity(input.length() + 4);

        writeTag(result, tag);

        writeLength(result, input.length());

        result.append(input);

        return result;
    }

    /**
     * Кодирование последовательности последовательностей в BER-TLV запись.
     *
     * @param tag    тэг будущей BER-TLV записи
     * @param blocks содержимое примитивных/конструированных элементов
     * @return закодированный в BER-TLV элемент
     */
    public static ByteString encode(int tag, ByteString... blocks) {

        ByteString result = new ByteString().withCapacity(50);

        ByteString data = ByteString.concat(blocks);

        writeTag(result, tag);

        writeLength(result, data.length());

        result.append(data);

        return result;
    }

    /**
     * То же самое, что encode(tag, input).
     */
    public static ByteString build(int tag, ByteString input) {

        return encode(tag, input);
    }

    /**
     * Вывод тэга в выходной поток данных.
     *
     * @param output выходной поток байтов
     * @param tag    выводимый тэг
     */
    public static void writeTag(ByteString output, int tag) {

        // выводим ненулевые старшие байты

        if ((tag >>> 8) != 0) {
            // Writes only the nonzero high bytes: 0x9F02 gives 9F 02 and 0x5A gives 5A. Tag 0
            // still writes one zero byte.
            if ((tag >>> 16) != 0) {
                if ((tag >>> 24) != 0) {
                    output.appendByte(tag >>> 24);
                }
                output.appendByte(tag >>> 16);
            }
            output.appendByte(tag >>> 8);
        }

        // всегда выводим младший байт

        output.appendByte(tag);
    }

    /**
     * Получить тип поля: примитивное/конструированное.
     * <p>
     * Тип определяется битом 0x20 первого байта тэга.
     * </p>
     *
     * @param tag Значение тэга.
     * @return Если тэг определяет конструированный тип данных, возвращает true.
     */
    public static boolean isConstructedTag(int tag) {

        // Tag 0 has no first byte to inspect.
        if (tag == 0) {
            return false;
        }

        // сдвигаем код тэга, пока не останется первый байт

        while ((tag & 0xFF00) != 0) {
            // Strips lower bytes down to the first tag byte: 0x9F02 becomes 0x9F, and 0x7F4E
            // becomes 0x7F, which has bit 0x20 set. Relies on parseTag rejecting a zero second
            // byte.
            tag >>>= 8;
        }

        // анализируем первый байт тэга

        return (tag & 0x20) != 0;
    }

    /**
     * Извлечение TLV-структуры из исходной последовательности байтов.
     * <p>
     * Method is to be called in cycle.
     * </p>
     *
     * @param input     Обрабатываемый массив байтов (конструированный).
     * @param position  Указатель на начало парсинга (конструированная последовательность).
     * @param outObject Объект, в который записывается прочитанный элемент.
     * @return Если считано корректно, возвращает true.
     */
    public static boolean parseElement(ByteString input, RangeChecks position, Tlv outObject) {

        // локальные переменные

        RangeChecks ptr = new RangeChecks(position.value);

        // Works on a copy of the position, so position advances only when the whole element is
        // read.
        RangeChecks tag = new RangeChecks(0);
        if (!parseTag(input, ptr, tag)) {
            return false;
        }

        RangeChecks len = new RangeChecks(0);
        if (!parseLength(input, ptr, len)) {
            return false;
        }

        // The value must fit in what remains of input.
        if (len.value > input.length() - ptr.value) {
            return false;
        }

        outObject.tag = tag.value;

        outObject.value.assignRange(input, ptr.value, len.value);

        // On success the pointer is left just past the value, ready for the next element.
        position.value = ptr.value + len.value;

        return true;
    }

    /**
     * Получить значение тэга TLV.
     *
     * @param input     Обрабатываемый массив байтов (конструированный).
     * @param position  Указатель на начало парсинга (конструированная последовательность).
     * @param outObject Прочитанное значение тэга.
     * @return Если считано корректно, возвращает true.
     */
    public static boolean parseTag(ByteString input, RangeChecks position, RangeChecks outObject) {

        final int length = input.length();
        int pos = position.value;

        if (pos >= length) {
            return false;
        }

        // The low five bits all set mark a multi-byte tag. Otherwise the tag is this single byte,
        // and 0 is rejected.
        int first = input.unsignedAt(pos++);
        if ((first & 0x1f) != 0x1f) {
            outObject.value = first;
            position.value = pos;
            return outObject.value != 0;
        }
        if (pos == length) {
            return false;
        }

        int second = input.unsignedAt(pos++);
        // A second byte of 0x00 or 0x80 is rejected. One below 0x80 ends the tag, so 5F 2D gives
        // 0x5F2D.
        if (second == 0 || second == 0x80) {
            return false;
        }
        if (second < 0x80) {
            outObject.value = (first << 8) | second;
            position.value = pos;
            return true;
        }
        if (pos == length) {
            return false;
        }

        int third = input.unsignedAt(pos++);
        // At most three tag bytes are read, and the third must have bit 0x80 clear. For example,
        // 9F 81 01 gives 0x9F8101.
        if (third > 0x7f) {
            return false;
        }
        outObject.value = (first << 16) | (second << 8) | third;
        position.value = pos;

        return true;
    }

    /**
     * Вывод длины содержимого BER-TLV записи в выходной поток данных.
     *
     * @param output выходной поток байтов
     * @param length выводимая длина BER-TLV-записи
     */
    public static void writeLength(ByteString output, int length) {

        // если число байтов больше 127 - выводим количество байтов длины и старшие байты

        if (length >= 0x80) {
            // Long form, where 0x81 to 0x84 state how many length bytes follow. 200 gives 81 C8,
            // 300 gives 82 01 2C, and 0x7F gives 7F.
            if ((length >>> 8) != 0) {
                if ((length >>> 16) != 0) {
                    if ((length >>> 24) != 0) {
                        output.appendByte(0x084);
                        output.appendByte(length >>> 24);
                    } else {
                        output.appendByte(0x083);
                    }
                    output.appendByte(length >>> 16);
                } else {
                    output.appendByte(0x082);
                }
                output.appendByte(length >>> 8);
            } else {
                output.appendByte(0x081);
            }
        }

        // всегда выводим младший байт

        output.appendByte(length & 0xFF);
    }

    /**
     * Получение длины содержимого BER-TLV-записи.
     *
     * @param input     Обрабатываемый массив байтов (конструированный).
     * @param position  Указатель на начало парсинга (конструированная последовательность).
     * @param outObject Прочитанное значение длины.
     * @return Если считано корректно, возвращает true.
     */
    public static boolean parseLength(ByteString input, RangeChecks position, RangeChecks outObject) {

        int read = 0;
        outObject.value = 0;

        if (position.value >= input.length()) {
            return false;
        }

        int len = input.unsignedAt(position.value);

        if (len < 0x80) {
            outObject.value = len;
            position.value++;
            return true;
        }
        // 0x80 (indefinite length) and more than four length bytes are rejected.
        if ((len == 0x80) || (len > 0x84)) {
            return false;
        }

        read = len & 0x7F;
        // All length bytes must be present before the pointer moves.
        if (position.value + 1 + read > input.length()) {
            return false;
        }

        position.value++;

        for (len = read; len > 0; len--) {
            outObject.value <<= 8;
            outObject.value |= input.unsignedAt(position.value);
            position.value++;
        }

        // Four length bytes with the top bit set overflow int and give a negative value, which is
        // rejected here.
        return outObject.value >= 0;
    }

    //endregion

    //region Валидаторы

    /**
     * Валидация входных данных на соответствие структуре TLV.
     *
     * @param data данные
     * @return true - если данные соответствуют TLV
     */
    public static boolean isValid(ByteString data) {

        Tlv tlv = new Tlv();
        RangeChecks ptr = new RangeChecks(0);

        // проверяем корректность заголовка

        if (!parseElement(data, ptr, tlv)) {
            return false;
        }

        // если это не главный и единственный элемент - хреново

        if (ptr.value != data.length()) {
            return false;
        }

        // вложенные элементы проверяем только у конструированного типа данных

        return !tlv.isConstructed() || isValidNested(tlv.value);
    }

    /**
     * Убеждаемся, что вся длина записи разбирается конструкцией TLV.
     *
     * @param data данные
     * @return true - если данные соответствуют TLV
     */
    public static boolean isValidNested(ByteString data) {

        RangeChecks tlvParsed = new RangeChecks(0);
        Tlv tlv = new Tlv();

        // первичный обход - убеждаемся, что вся длина записи разбирается TLV

        while (tlvParsed.value < data.length()) {
            // Stops at the first element that does not parse. The final position test then fails
            // unless the data ended exactly there.
            if (!parseElement(data, tlvParsed, tlv)) {
                break;
            }
            if (tlv.isConstructed() && !isValidNested(tlv.value)) {
                return false;
            }
        }

        // Empty data counts as valid.
        return tlvParsed.value == data.length();
    }

    /**
     * Разбор скрипта персонализации: действия с 4-байтовыми кодами.
     *
     * @param script код действия (4 байта), длина в BER-TLV, данные - и так до конца
     * @return действия по порядку
     */
    public static List<ScriptAction> toList(ByteString script) {

        List<ScriptAction> actions = new ArrayList<>();
        RangeChecks ptr = new RangeChecks(0);
        RangeChecks len = new RangeChecks(0);

        while (ptr.value < script.length()) {
            ApduCommand.check(ptr.value + 4 < script.length(), "Incorrect perso script: truncated action code");
            ScriptAction action = new ScriptAction();
            action.code = script.sub(ptr.value, 4).toInt();
            ptr.value += 4;
            ApduCommand.check(parseLength(script, ptr, len) && ptr.value + len.value <= script.length(),
                    "Incorrect perso script: wrong action length");
            action.data = script.sub(ptr.value, len.value);
            action.name = String.format("%08X #%d", action.code, actions.size() + 1);
            ptr.value += len.value;
            actions.add(action);
        }

        return actions;
    }

    /**
     * Данные действий скрипта по их кодам; при повторе кода остаётся последнее.
     */
    public static Map<Integer, ByteString> toMap(ByteString script) {

        Map<Integer, ByteString> result = new HashMap<>();
        for (ScriptAction action : toList(script)) {
            result.put(action.code, action.data);
        }
        return result;
    }

    //endregion

    //region Реализация полезных методов

    /**
     * Получить копию объекта.
     *
     * @return копия данного объекта
     */
    public Tlv copy() {

        Tlv result = new Tlv();

        result.tag = tag;
        result.value.assign(value);

        return result;
    }

    /**
     * Парсинг данных с предварительной валидацией ожидаемых значений.
     *
     * @param data данные
     */
    public void parse(ByteString data) {

        // Cleared first, so no previous tag or value remains if validation fails.
        clear();

        // валидируем данные на соответствие структуре TLV

        ApduCommand.check(isValid(data), "Некорректная BER-TLV запись");

        // разбираем первый попавшийся элемент

        parseElement(data, new RangeChecks(0), this);
    }

    /**
     * Найти заданный дочерний элемент, в котором встречается заданный тэг.
     *
     * @param tag   искомый тэг
     * @param index номер соответствия
     * @return найденный элемент или пустой элемент, если объект не конструированный или ничего не найдено
     */
    public Tlv findChild(int tag, int index) {

        // Primitive elements have no children. An empty Tlv with tag 0 stands for not found.
        if (!isConstructed()) return new Tlv();

        return new TlvList(value).findChild(tag, index);
    }

    /**
     * Извлечь путь в иерархии.
     *
     * @param path путь в виде "6F/71/80"
     * @return найденный элемент или пустой элемент, если объект не конструированный или ничего не найдено
     */
    public Tlv findPath(String path) {

        if (!isConstructed()) return new Tlv();

        return new TlvList(value).findPath(path);
    }

    /**
     * Сброс всех данных.
     */
    public void clear() {

        tag = 0;
        value.wipe();
    }

    /**
     * Проверка конструированности объекта.
     *
     * @return true - если объект содержит конструкцию TLV
     */
    public boolean isConstructed() {

        return isConstructedTag(tag);
    }

    /**
     * Получить данные в виде на основе ASN.1/BER-TLV.
     *
     * @return закодированные данные
     */
    public ByteString encode() {

        // An element with tag 0 encodes to nothing.
        return tag != 0
                ? encode(tag, value)
                : new ByteString();
    }

    /**
     * Проверка на наличие тэга.
     *
     * @return true - если тэг непустой
     */
    public boolean isPresent() {

        return tag != 0;
    }

    /**
     * Получить копию объекта.
     *
     * @return TLV-объект
     */
    @Override
    public Object clone() {

        return copy();
    }

    /**
     * Сравнить с другим объектом.
     *
     * @param obj объект
     * @return true - если объект является TLV с тем же тэгом и значением
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        Tlv that = obj instanceof Tlv ? (Tlv) obj : null;

        // Equal when the tags and value bytes match.
        return that != null && tag == that.tag && value.contentEquals(that.value);
    }

    @Override
    public int hashCode() {

        return 31 * tag + value.hashCode();
    }

    /**
     * Простое строковое представление.
     *
     * @return строковое представление для отладки
     */
    @Override
    public String toString() {

        return encode().toHex();
    }

    //endregion
}
