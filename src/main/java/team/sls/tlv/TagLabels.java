package team.sls.tlv;

/**
 * Справочник подписей к тэгам для {@link TlvList#format(int, TagLabels)}.
 */
public interface TagLabels {

    /**
     * @param tag тэг элемента
     * @return подпись; пустая строка - подписи нет (не null)
     */
    String labelFor(int tag);
}
