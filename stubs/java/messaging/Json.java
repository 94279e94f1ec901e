// Stand-in for Flutter's standard codec on the Dart side: writes the values channels carry.
package messaging;

import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

final class Json {
    private Json() {
    }

    static String write(Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) return String.valueOf(value);
        if (value instanceof byte[]) return "\"<" + ((byte[]) value).length + " bytes: " + Base64.getEncoder().encodeToString((byte[]) value).substring(0, Math.min(16, ((byte[]) value).length)) + "…>\"";
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Collection) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Collection<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(write(item));
            }
            return out.append(']').toString();
        }
        return JSONObject.quote(String.valueOf(value));
    }
}
