package collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import util.ObjectPair;

/**
 * Builds the maps sent over the channels from ObjectPairs: keys keep their insertion order and
 * null values are kept.
 */
public final class EventPayload {
    private EventPayload() {
    }

    public static Map mapOf(ObjectPair... pairs) {
        Map map = new LinkedHashMap(pairs.length);
        for (ObjectPair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    public static Map singletonMapOf(ObjectPair pair) {
        return Collections.singletonMap(pair.first, pair.second);
    }
}
