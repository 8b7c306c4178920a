package team.sls.tlv;

import java.util.ArrayList;
import java.util.Arrays;

import team.sls.ByteString;
import team.sls.ApduCommand;
import team.sls.RangeChecks;

/**
 * Список BER-TLV элементов.
 */
public class TlvList {

    /**
     * TLV-объекты данного списка
     */
    public final ArrayList<Tlv> elements = new ArrayList<>();

    /**
     * Конструктор списка TLV-объектов. Обрабатываемая входная последовательность может и не
     * содержать дополнительных записей (всё зависит от цели этого объекта).
     *
     * @param input закодированные в BER-TLV элементы
     */
    public TlvList(String input) {

        this(ByteString.fromHex(input));
    }

    /**
     * Конструктор списка TLV-объектов. Обрабатываемая входная последовательность может и не
     * содержать дополнительных записей (всё зависит от цели этого объекта).
     *
     * @param input закодированные в BER-TLV элементы
     */
    public TlvList(ByteString input) {

        parse(input);
    }

    //region Форматирование в виде строки

    /**
     * Простое строковое представление.
     *
     * @param indent отступ
     * @return дамп в виде строки
     */
    public String formatIndented(int indent) {

        return format(indent, null);
    }

    /**
     * Строковое представление объекта на основе ASN.1. С необходимым уровнем отступа.
     *
     * @param indent отступ
     * @param labels справочник подписей к тегам (опционально)
     * @return дамп в виде строки
     */
    public String format(int indent, TagLabels labels) {

        char[] indentChars = new char[indent];
        Arrays.fill(indentChars, ' ');

        //noinspection MagicNumber
        StringBuilder b = new StringBuilder(0x12C);

        for (int i = 0; i < elements.size(); i++) {

            Tlv elem = elements.get(i);

            // выводим отступ и тэг

            b.append(indentChars);
            String s = Integer.toHexString(elem.tag).toUpperCase();
            if ((s.length() % 2) != 0) {
                // Pads the hex tag to whole bytes, so tag 0x8 prints "08".
                s = '0' + s;
            }
            b.append(s);

            // к примитивным типам данных выводим их размер

            //noinspection MagicNumber
            if (!elem.isConstructed() && elem.value.length() > 8) {
                // Primitive values longer than 8 bytes get their length shown, such as " [20]".
                b.append(" [").append(elem.value.length()).append("]");
            }

            // подписи тоже присоединяем

            if (labels != null) {
                // labelFor must return non-null. An empty string means no label.
                s = labels.labelFor(elem.tag);
                if (!s.isEmpty()) {
                    b.append(" -- ").append(s);
                }
            }

            // разделитель

            b.append(":\n");

            // либо рекурсия для конструированных, либо значение примитивных

            if (elem.isConstructed()) {
                // Re-parses each constructed value and formats it four spaces deeper.
                TlvList list = new TlvList(elem.value);
                b.append(list.format(indent + 4, labels));
            } else {
                //noinspection MagicNumber
                StringBuilder b2 = new StringBuilder(200);
                b2.append(indentChars).append("    ").append(elem.value.dump(1, 8, 16, 0));
                for (int i2 = 0; i2 < b2.length(); i2++) {
                    if (b2.charAt(i2) == '\n') {
                        // After each newline in the dump, inserts the indent plus four spaces so
                        // continuation lines line up with the first. ++i2 steps past the newline
                        // itself.
                        b2.insert(++i2, indentChars);
                        b2.insert(i2, "    ");
                    }
                }
                b.append(b2).append('\n');
            }
        }

        return b.toString();
    }

    /**
     * Получить данные в виде на основе ASN.1/BER-TLV.
     *
     * @return закодированные данные
     */
    public ByteString encode() {

        ByteString result = new ByteString();

        for (int i = 0; i < elements.size(); i++) {
            // Elements with tag 0 add no bytes.
            result.append(elements.get(i).encode());
        }

        return result;
    }

    // region Индексация объектов

    /**
     * Находит первое вхождение объекта с заданным тэгом.
     *
     * @param tag искомый тэг объекта
     * @return найденный TLV-объект
     */
    public Tlv findChild(int tag) {

        return findChild(tag, 1);
    }

    /**
     * То же самое, что findChild(tag).
     */
    public Tlv find(int tag) {

        return findChild(tag);
    }

    /**
     * Находит первое вхождение объекта с заданным тэгом. Если тэг встречается несколько раз,
     * специфицируйте конкретное вхождение с помощью occurrence.
     *
     * @param tag        искомый тэг объекта
     * @param occurrence номер вхождения
     * @return найденный TLV-объект
     */
    public Tlv findChild(int tag, int occurrence) {

        int count = 0;

        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).tag != tag) continue;
            // occurrence counts from 1. A value of 0 or less never matches, so an empty Tlv is
            // returned.
            if (++count == occurrence) {
                return elements.get(i);
            }
        }

        return new Tlv();
    }

    /**
     * Искать последовательность объектов BER-TLV, которые идут вложенно друг в друга. Последовательность
     * тэгов должна быть указана через символ /.
     *
     * @param path последовательность тэгов в виде, например, "6F/71/80"
     * @return найденный TLV-объект
     */
    public Tlv findPath(String path) {

        // получаем список тэгов

        String[] tags = path.replaceAll("\\s", "").split("/");

        // Happens for a path such as "/", where split yields no parts.
        if (tags.length == 0) {
            return new Tlv();
        }

        // первый тэг ищем в рамках текущего списка TLV-объектов

        Tlv result = findChild((int) ByteString.fromHex(tags[0]).toNumber(), 1);

        // последующие - последовательно углубляемся на уровень ниже

        for (int i = 1; i < tags.length; i++) {
            // A missing level gives an empty Tlv, whose findChild also returns empty. The walk
            // then ends with tag 0 rather than throwing.
            result = result.findChild((int) ByteString.fromHex(tags[i]).toNumber(), 1);
        }

        return result;
    }

    //endregion

    /**
     * Парсинг списка объектов BER-TLV.
     *
     * @param data закодированные в BER-TLV данные
     * @return список прочитанных TLV-объектов
     */
    public TlvList parse(ByteString data) {

        // The whole input is validated before elements is cleared.
        ApduCommand.check(Tlv.isValidNested(data), "Ошибка парсинга BER-TLV-записи");

        elements.clear();

        RangeChecks ptr = new RangeChecks(0);
        Tlv elem = new Tlv();

        // разбираем данные

        while (ptr.value < data.length() && Tlv.parseElement(data, ptr, elem)) {
            // elem is reused and overwritten by each parseElement call, so a copy is stored.
            elements.add(elem.copy());
        }

        return this;
    }

    //endregion

    //region Форматирование в виде строки

    /**
     * Строковое представление списка на основе ASN.1.
     *
     * @return строковый дамп объекта.
     */
    @Override
    public String toString() {

        return formatIndented(0);
    }

    //endregion
}
