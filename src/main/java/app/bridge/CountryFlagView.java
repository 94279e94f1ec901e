/*
 * Draws a flag-style emblem from a bundled SVG asset, which the constructor parses once into a
 * clip path and a list of filled shapes. The country string is upper-cased and looked up in
 * CountryNames.countryCodes, and the raw string is used when the lookup misses. Only three names
 * get their own asset in colour; every other country reuses the Germany asset in grey. Parsing
 * accepts a narrow SVG subset, throws on anything else and closes the stream whether it succeeds
 * or fails. onDraw fits the fixed 96 by 72 viewBox to the view, clips to the path and paints each
 * facet in order.
 */
package app.bridge;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import app.connection.CountryNames;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import support.IoUtils;

public final class CountryFlagView extends View {
    /**
     * Clip used on every draw; it comes from the last path inside a clipPath and is required, so
     * an asset without one fails construction.
     */
    public final Path flagPath;
    /**
     * Immutable copy of the shapes in document order; later facets paint over earlier ones.
     */
    public final List facets;
    public final Paint paint;

    public CountryFlagView(Context context, String str) {
        super(context);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the edges of the scaled shapes.
        this.paint = new Paint(1);
        try {
            String str2;
            Object countryCodes = CountryNames.countryCodes;
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            String upperCase = str.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            // Lookup keys are upper case; on a miss the original string is kept and then
            // upper-cased for the artwork check.
            String str3 = (String) ((Map) countryCodes).get(upperCase);
            if (str3 == null) {
                str3 = str;
            }
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            String upperCase2 = str3.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase2, "toUpperCase(...)");
            // Countries without their own artwork fall back to a grey default.
            if (!ArraysKt.asList(
                            new String[] {
                                "GERMANY", "FINLAND", "JAPAN"
                            })
                    .contains(upperCase2)) {
                // Null here both selects the fallback asset below and turns colour off in
                // toGrayscale, through upperCase2 != null.
                upperCase2 = null;
            }
            setContentDescription(str + " · DEMO сокол");
            ArrayList arrayList = new ArrayList();
            AssetManager assets = context.getAssets();
            if (upperCase2 != null) {
                str2 = upperCase2;
            } else {
                str2 = "GERMANY";
            }
            String lowerCase = str2.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // For example JAPAN opens japan.svg, while any name outside the three opens
            // germany.svg.
            InputStream open = assets.open("country-falcons-v2/" + lowerCase + ".svg");
            Path path;
            try {
                XmlPullParser newPullParser = Xml.newPullParser();
                newPullParser.setInput(open, "UTF-8");
                path = null;
                // i: inside a <g> group; i2: inside a <clipPath>, whose path becomes the clip.
                int i = 0;
                int i2 = 0;
                // nextToken reports every token, including comments and whitespace; event 1 is
                // END_DOCUMENT and ends the loop.
                for (int eventType = newPullParser.getEventType();
                        eventType != 1;
                        eventType = newPullParser.nextToken()) {
                    // Events 10 and 6 are DOCDECL and ENTITY_REF, so any document type declaration
                    // or entity reference is refused.
                    if (eventType == 10 || eventType == 6) {
                        throw new IllegalArgumentException("SVG entities are unsupported");
                    }
                    // Event 2 is START_TAG.
                    if (eventType == 2) {
                        String name = newPullParser.getName();
                        if (name != null) {
                            switch (name) {
                                case "svg":
                                    // The viewBox must exactly match the 96 by 72 units that
                                    // onDraw scales.
                                    if (!requireAttribute(newPullParser, "viewBox").equals("0 0 96 72")) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    break;
                                case "g":
                                    i = 1;
                                    break;
                                case "circle":
                                    // Shapes outside a group are rejected.
                                    if (i == 0) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    Path path2 = new Path();
                                    // Circles are built from cx, cy and r; a missing attribute or
                                    // a number that does not parse throws.
                                    path2.addCircle(
                                            Float.parseFloat(requireAttribute(newPullParser, "cx")),
                                            Float.parseFloat(requireAttribute(newPullParser, "cy")),
                                            Float.parseFloat(requireAttribute(newPullParser, "r")),
                                            Path.Direction.CW);
                                    // Color.parseColor throws on a fill it cannot read, which
                                    // fails the whole view.
                                    arrayList.add(
                                            new Facet(
                                                    path2,
                                                    toGrayscale(
                                                            Color.parseColor(
                                                                    requireAttribute(
                                                                            newPullParser, "fill")),
                                                            upperCase2 != null)));
                                    break;
                                case "path":
                                    Path parsed =
                                            IoUtils.parsePath(
                                                    requireAttribute(newPullParser, "d"));
                                    // Inside a clipPath a path sets the clip instead of adding a
                                    // facet, and a later clip path replaces an earlier one.
                                    if (i2 != 0) {
                                        path = parsed;
                                        break;
                                    } else {
                                        if (i == 0) {
                                            throw new IllegalArgumentException(
                                                    "Failed requirement.");
                                        }
                                        arrayList.add(
                                                new Facet(
                                                        parsed,
                                                        toGrayscale(
                                                                Color.parseColor(
                                                                        requireAttribute(
                                                                                newPullParser,
                                                                                "fill")),
                                                                upperCase2 != null)));
                                    }
                                    break;
                                case "clipPath":
                                    i2 = 1;
                                    break;
                                // These elements are allowed and ignored; their child elements
                                // still pass through this switch.
                                case "defs":
                                case "desc":
                                case "title":
                                    break;
                                default:
                                    throw new IllegalStateException(
                                            ("Unsupported SVG element: " + newPullParser.getName())
                                                    .toString());
                            }
                        } else {
                            throw new IllegalStateException(
                                    ("Unsupported SVG element: " + newPullParser.getName())
                                            .toString());
                        }
                    }
                    // Event 3 is END_TAG; the group and clip markers are plain on/off values, so
                    // any closing g or clipPath clears them.
                    if (eventType == 3) {
                        String name2 = newPullParser.getName();
                        if (!Intrinsics.areEqual(name2, "clipPath")) {
                            if (Intrinsics.areEqual(name2, "g")) {
                                i = 0;
                            }
                        } else {
                            i2 = 0;
                        }
                    }
                }
            } catch (Throwable th) {
                // Closes the stream with the original throwable attached, then lets it propagate.
                try {
                    throw th;
                } finally {
                    IoUtils.closeFinally(open, th);
                }
            }
            // Close on the normal path, once parsing has reached the end of the document.
            IoUtils.closeFinally(open, null);
            if (path != null) {
                this.flagPath = path;
                this.facets = CollectionsKt.toList(arrayList);
            } else {
                throw new IllegalArgumentException("Required value was null.");
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Reads an attribute with no namespace and throws if it is absent.
     */
    public static final String requireAttribute(XmlPullParser xmlPullParser, String str) {
        String attributeValue = xmlPullParser.getAttributeValue(null, str);
        if (attributeValue != null) {
            return attributeValue;
        }
        throw new IllegalArgumentException("Required value was null.");
    }

    // Luma-weighted grey unless the colour is to be kept.
    public static int toGrayscale(int i, boolean keepColor) {
        if (keepColor) {
            return i;
        }
        // Weights 0.3, 0.59 and 0.11 sum the channels and drop alpha; e.g. pure red 255,0,0 gives
        // 76.5, truncated to opaque grey 76,76,76.
        float red = Color.red(i) * 0.3f;
        float green = (Color.green(i) * 0.59f) + red;
        int i2 = (int) ((Color.blue(i) * 0.11f) + green);
        return Color.rgb(i2, i2, i2);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "c");
        // Uniform scale that fits the 96 by 72 box; e.g. a 192 by 72 view gives min(2, 1) = 1 and
        // a horizontal offset of 48 to centre it.
        float min = Math.min(getWidth() / 96.0f, getHeight() / 72.0f);
        // save and restore bracket the transform and clip so they do not carry over to later
        // drawing on the same canvas.
        canvas.save();
        canvas.translate((getWidth() - (96 * min)) / 2.0f, (getHeight() - (72 * min)) / 2.0f);
        canvas.scale(min, min);
        canvas.clipPath(this.flagPath);
        // The unchecked cast holds because the constructor stores only Facet objects.
        for (Facet facet : (List<Facet>) this.facets) {
            Paint paint = this.paint;
            paint.setColor(facet.color);
            canvas.drawPath(facet.path, paint);
        }
        canvas.restore();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
            throws T {
        // The cast is erased at run time, so a checked exception escapes the constructor without
        // being wrapped.
        throw (T) thrown;
    }
}
