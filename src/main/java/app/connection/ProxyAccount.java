package app.connection;

import java.util.List;
import java.util.Map;

import util.b_2;
import x0.o_2;

/**
 * Immutable snapshot of one account; toMap gives the same values under fixed key names.
 */
public final class ProxyAccount {
    public final boolean hasLink;
    public final String title;
    public final String webPage;
    public final long expire;
    public final long used;
    public final long total;
    public final long updatedAt;
    /**
     * Declared as Object, but the only constructor always stores a List here; the same holds for
     * manual.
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

    /**
     * The key names are the map's format, so renaming one changes what readers of the map see. The
     * lists go in as stored, not copied.
     */
    public final Map<String, Object> toMap() {
        String str = this.webPage;
        return o_2.s(new b_2("hasLink", Boolean.valueOf(this.hasLink)), new b_2("title", this.title), new b_2("webPage", str), new b_2("expire", Long.valueOf(this.expire)), new b_2("used", Long.valueOf(this.used)), new b_2("total", Long.valueOf(this.total)), new b_2("updatedAt", Long.valueOf(this.updatedAt)), new b_2("countries", this.countries), new b_2("source", this.source), new b_2("maskedLink", this.maskedLink), new b_2("manual", this.manual));
    }
}
