/*
 * Fetches the current exit address details from Core and returns them as a map of ip, city,
 * country and org strings. When the response has no info object, it throws IllegalStateException
 * with the response's error text, or a fixed default message, so the caller reports a failure
 * instead of a partial map.
 */
package app.bridge;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import collect.EventPayload;
import kotlin.jvm.functions.Function0;
import ru.fenmenex.vpn.core.Core;
import util.ObjectPair;

public final class IpInfoTask implements Function0 {
    @Override
    public final Object invoke() {
        ConcurrentHashMap concurrentHashMap = VpnPlugin.cache;
        JSONObject exitInfo = Core.getExitInfo();
        JSONObject optJSONObject = exitInfo.optJSONObject("info");
        if (optJSONObject == null) {
            throw new IllegalStateException(
                    exitInfo.optString("error", "Не удалось определить IP"));
        }
        return EventPayload.mapOf(
                new ObjectPair[] {
                    new ObjectPair("ip", optJSONObject.optString("ip")),
                    new ObjectPair("city", optJSONObject.optString("city")),
                    new ObjectPair("country", optJSONObject.optString("country")),
                    new ObjectPair("org", optJSONObject.optString("org"))
                });
    }
}
