// Stand-in for Flutter's method call: a method name and its arguments.
package call;

import java.util.Map;

public final class ParamReader {
    public final Object method;
    public final Object arguments;

    public ParamReader(Object method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
