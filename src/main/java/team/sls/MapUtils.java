package team.sls;

import java.util.Map;

public class MapUtils {

    /**
     * @return значение по ключу; если его нет - новое пустое, уже помещённое в map
     */
    public static ByteString findOrNew(int key, Map<Integer, ByteString> map) {
        return map.computeIfAbsent(key, k -> new ByteString());
    }
}
