/*
 * Immutable value holder: eleven fields are set once by the constructor, readable directly as
 * public finals or flattened by toMap into a string-keyed map built with EventPayload.mapOf.
 */
package app.connection;

import java.util.List;
import java.util.Map;

import collect.EventPayload;
import util.ObjectPair;

public final class ProxyAccount {
    public final boolean hasLink;
    public final String title;
    public final String webPage;
    public final long expire;
    public final long used;
    public final long total;
    public final long updatedAt;
    /**
     * Typed Object although the constructor only accepts a List, so readers need a cast back to
     * List; manual works the same way.
     */
    public final Object countries;
    public final String source;
    public final String maskedLink;
    public final Object manual;

    public ProxyAccount(boolean hasLink, String title, String webPage, long expire, long used, long total, long updatedAt, List countries, String source, String maskedLink, List manual) {
        this.hasLink = hasLink;
        this.title = title;
        this.webPage = webPage;
        this.expire = expire;
        this.used = used;
        this.total = total;
        this.updatedAt = updatedAt;
        this.countries = countries;
        this.source = source;
        this.maskedLink = maskedLink;
        this.manual = manual;
    }

    public final Map<String, Object> toMap() {
        String str = this.webPage;
        // Booleans and longs are boxed so every value fits the Object map, and each key repeats
        // its field name, so renaming a key changes what map consumers read.
        return EventPayload.mapOf(new ObjectPair("hasLink", Boolean.valueOf(this.hasLink)), new ObjectPair("title", this.title), new ObjectPair("webPage", str), new ObjectPair("expire", Long.valueOf(this.expire)), new ObjectPair("used", Long.valueOf(this.used)), new ObjectPair("total", Long.valueOf(this.total)), new ObjectPair("updatedAt", Long.valueOf(this.updatedAt)), new ObjectPair("countries", this.countries), new ObjectPair("source", this.source), new ObjectPair("maskedLink", this.maskedLink), new ObjectPair("manual", this.manual));
    }
}
