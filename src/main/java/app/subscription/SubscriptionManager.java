/*
 * Keeps one subscription link, downloads its proxy config and caches what the panel reported about
 * it. saveLink commits the new link and then runs importFromLink. importFromLink fetches the link,
 * has Core.inspectConfig describe the servers, writes the config bytes to dataFile and commits the
 * panel's headers and the layout JSON to the preferences. loadSubscriptionInfo and loadEndpoints
 * read only those preferences, through layoutCountries, so they need no network and return empty
 * server lists before any import. An import refused before the write changes neither the
 * preferences nor dataFile.
 */
package app.subscription;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.connection.DeviceLimitException;
import app.connection.ProxyAccount;
import ru.fenmenex.vpn.core.Core;
import support.IoUtils;
import system.ExpiryReminderScheduler;

/**
 * The subscription store: the link and what the last import learned from the panel in the
 * "fenmenex_subscription" preferences, and the proxy config in filesDir/subscription.yaml.
 */
public final class SubscriptionManager {
    public final SharedPreferences store;
    public final Context app;
    public final File dataFile;

    public SubscriptionManager(Context context) {
        this.app = context.getApplicationContext();
        this.store = app.getSharedPreferences("fenmenex_subscription", Context.MODE_PRIVATE);
        this.dataFile = new File(app.getFilesDir(), "subscription.yaml");
    }

    public String getLink() {
        return store.getString("link", null);
    }

    /**
     * Stores the link with its source, then imports it. A link that fails to import leaves the
     * earlier link and source in place.
     */
    public ProxyAccount saveLink(String link, String source) throws IOException, JSONException {
        String previousLink = getLink();
        String previousSource = store.getString("source", null);
        // commit() writes synchronously, so the getLink() inside importFromLink already sees the
        // new, trimmed link.
        store.edit().putString("link", link.trim()).putString("source", source).commit();
        try {
            return importFromLink();
        } catch (IOException | JSONException | RuntimeException e) {
            SharedPreferences.Editor editor = store.edit();
            // With no earlier link both keys are removed, so getLink() returns null again and
            // loadSubscriptionInfo reports no link.
            if (previousLink == null) editor.remove("link").remove("source");
            else editor.putString("link", previousLink).putString("source", previousSource);
            editor.commit();
            // The original failure is rethrown after the rollback, so the caller still learns why
            // the import failed.
            throw e;
        }
    }

    /**
     * Downloads the stored link as this device, reads the panel's subscription headers and asks
     * the core for the server layout. A config without servers is refused with the panel's reason
     * and the stored config is kept.
     */
    public ProxyAccount importFromLink() throws IOException, JSONException {
        String link = getLink();
        if (link == null) {
            throw new IllegalStateException("Добавьте ссылку на подписку");
        }
        // A link that is not a valid URL throws MalformedURLException here, which is an
        // IOException, so saveLink rolls it back.
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        byte[] config;
        try {
            // Timeouts are in milliseconds: 15 s to connect and 20 s between reads. Running out of
            // either surfaces as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "NIMBUS-Android");
            connection.setRequestProperty("x-hwid", IoUtils.hardwareId(app));
            connection.setRequestProperty("x-device-model", Build.MANUFACTURER + " " + Build.MODEL);
            int status = connection.getResponseCode();
            // Any status other than 200 is refused before the body is read, including other 2xx
            // codes.
            if (status != 200) {
                throw new IOException("Сервер подписки ответил " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                config = input.readAllBytes();
            }
        } finally {
            // disconnect sits in finally so that the connection is released even when the status
            // check or the read throws.
            connection.disconnect();
        }
        // The layout is read for an error string or a countries array whose objects carry name,
        // manual and endpoints.
        JSONObject layout = Core.inspectConfig(config);
        if (layout.has("error")) {
            throw new IllegalStateException("Подписка не читается: " + layout.getString("error"));
        }
        JSONArray countries = layout.optJSONArray("countries");
        if (countries == null || countries.length() == 0) {
            // A config the core reads but that lists no servers gives the panel's notice text, or
            // the default text when there is none.
            throw new DeviceLimitException(layout.optString("notice", "пустая подписка"));
        }
        // The header looks like "upload=100; download=250; total=1000; expire=…". Parts that are
        // missing or unreadable are simply absent from the map.
        Map<String, Long> usage = parseUserInfo(connection.getHeaderField("subscription-userinfo"));
        // A missing expire becomes 0 and is passed to the scheduler unchanged.
        long expire = usage.getOrDefault("expire", 0L);
        // The config is written only after every check above has passed, so a refused download
        // never overwrites the working file. FileOutputStream truncates the old content first.
        try (FileOutputStream output = new FileOutputStream(dataFile)) {
            output.write(config);
        }
        // used is upload plus download: upload=100 and download=250 give 350, and a missing field
        // counts as 0. commit() makes the values visible to loadSubscriptionInfo on the return
        // line.
        store.edit()
                .putString("title", decodeTitle(connection.getHeaderField("profile-title")))
                .putString("webPage", connection.getHeaderField("profile-web-page-url"))
                .putLong("used", usage.getOrDefault("upload", 0L) + usage.getOrDefault("download", 0L))
                .putLong("total", usage.getOrDefault("total", 0L))
                .putLong("expire", expire)
                .putLong("updatedAt", System.currentTimeMillis())
                .putString("layout", layout.toString())
                .commit();
        ExpiryReminderScheduler.setExpiry(app, expire);
        return loadSubscriptionInfo();
    }

    public boolean hasConfig() {
        return dataFile.isFile();
    }

    public byte[] readConfig() throws IOException {
        // Returns null, not an empty array, while no import has written the file.
        return hasConfig() ? Files.readAllBytes(dataFile.toPath()) : null;
    }

    public ProxyAccount loadSubscriptionInfo() {
        List<String> countries = new ArrayList<>();
        List<String> manual = new ArrayList<>();
        JSONArray layout = layoutCountries();
        for (int i = 0; i < layout.length(); i++) {
            JSONObject country = layout.optJSONObject(i);
            countries.add(country.optString("name"));
            // manual holds the subset of names flagged manual, in layout order.
            if (country.optBoolean("manual")) manual.add(country.optString("name"));
        }
        String link = getLink();
        // The has-link flag is true whenever a link is stored, even if its last import failed.
        // Title, usage and countries keep the values of the last successful import, or 0, null and
        // empty before any import. A missing source reads as manual.
        return new ProxyAccount(link != null, store.getString("title", null), store.getString("webPage", null),
                store.getLong("expire", 0L), store.getLong("used", 0L), store.getLong("total", 0L),
                store.getLong("updatedAt", 0L), countries, store.getString("source", "manual"),
                link == null ? null : maskLink(link), manual);
    }

    /** Each server's "host:port" endpoints, for measuring its delay. */
    public Map<String, List<String>> loadEndpoints() {
        Map<String, List<String>> endpoints = new LinkedHashMap<>();
        JSONArray layout = layoutCountries();
        for (int i = 0; i < layout.length(); i++) {
            JSONObject country = layout.optJSONObject(i);
            JSONArray hosts = country.optJSONArray("endpoints");
            List<String> list = new ArrayList<>();
            // A country without an endpoints array skips the loop and gets an empty list.
            for (int j = 0; hosts != null && j < hosts.length(); j++) {
                list.add(hosts.optString(j));
            }
            // Keys follow layout order. A repeated name keeps the later country's list.
            endpoints.put(country.optString("name"), list);
        }
        return endpoints;
    }

    private JSONArray layoutCountries() {
        try {
            // The default "{}" has no countries array, so it yields an empty array, just as
            // unreadable stored text does through the catch.
            JSONArray countries = new JSONObject(store.getString("layout", "{}")).optJSONArray("countries");
            return countries != null ? countries : new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Hides the link's secret, its last path segment, except for its first characters: for
     * example https://panel.example/sub/abcdef123456 becomes https://panel.example/sub/abcd••••.
     */
    public static String maskLink(String link) {
        // The query and fragment are cut off first, so none of their content appears in the masked
        // form.
        String withoutQuery = link.split("[?#]", 2)[0];
        int cut = withoutQuery.lastIndexOf('/') + 1;
        String secret = withoutQuery.substring(cut);
        // Keeps at most 4 characters and at most a third of the secret. acct-1 (6 characters)
        // keeps ac, a 12-character secret keeps 4, and a secret shorter than 3 characters, or the
        // empty secret of a link ending in a slash, keeps none before the dots.
        return withoutQuery.substring(0, cut) + secret.substring(0, Math.min(4, secret.length() / 3)) + "••••";
    }

    /** "upload=1; download=2; total=3; expire=4" as a map; missing or unreadable parts are left out. */
    private static Map<String, Long> parseUserInfo(String header) {
        Map<String, Long> values = new LinkedHashMap<>();
        if (header == null) return values;
        for (String part : header.split(";")) {
            String[] keyValue = part.trim().split("=", 2);
            // A part without "=", such as the empty part after a trailing ";", is skipped.
            if (keyValue.length == 2) {
                try {
                    // The value is parsed as a double and then truncated, so 1.5e9 reads as
                    // 1500000000 and 10.9 as 10. A repeated key overwrites the earlier one, and a
                    // value that is not a number is dropped.
                    values.put(keyValue[0].trim(), (long) Double.parseDouble(keyValue[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return values;
    }

    /** Panels send the title either plain or as "base64:<text>". */
    private static String decodeTitle(String header) {
        if (header == null || !header.startsWith("base64:")) return header;
        // substring(7) strips the 7-character prefix. Base64.decode throws
        // IllegalArgumentException on malformed text.
        return new String(Base64.decode(header.substring(7), Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
