/*
 * Turns a server location label into a Russian name in two lookups. The first table maps short
 * codes to English names, and the second maps English names to Russian text. Input matching
 * neither table comes back unchanged.
 */
package app.connection;

import java.util.Locale;
import java.util.Map;

import collect.EventPayload;
import kotlin.jvm.internal.Intrinsics;
import util.ObjectPair;

public abstract class CountryNames {

  /**
   * Keys are uppercase codes of two or three letters, and localizeCountry upper-cases its input
   * with the root locale first, so "de" and "DE" both give Germany.
   */
  public static final Object countryCodes =
      EventPayload.mapOf(
          new ObjectPair[]{
              new ObjectPair("GER", "Germany"),
              new ObjectPair("DE", "Germany"),
              new ObjectPair("FIN", "Finland"),
              new ObjectPair("FI", "Finland"),
              new ObjectPair("JAP", "Japan"),
              new ObjectPair("JPN", "Japan"),
              new ObjectPair("JP", "Japan"),
              new ObjectPair("NL", "Netherlands"),
              new ObjectPair("LVA", "Latvia"),
              new ObjectPair("US", "USA"),
              new ObjectPair("UK", "United Kingdom"),
              new ObjectPair("GB", "United Kingdom"),
              new ObjectPair("RU", "Russia")
          });
  /**
   * Keyed by English names exactly as written, case included. Moscow and Mobile are not countries
   * but go through the same lookup.
   */
  public static final Object countryNamesRu =
      EventPayload.mapOf(
          new ObjectPair[]{
              new ObjectPair("Germany", "Германия"),
              new ObjectPair("Finland", "Финляндия"),
              new ObjectPair("Japan", "Япония"),
              new ObjectPair("Netherlands", "Нидерланды"),
              new ObjectPair("Sweden", "Швеция"),
              new ObjectPair("Poland", "Польша"),
              new ObjectPair("France", "Франция"),
              new ObjectPair("USA", "США"),
              new ObjectPair("United States", "США"),
              new ObjectPair("Turkey", "Турция"),
              new ObjectPair("Kazakhstan", "Казахстан"),
              new ObjectPair("Estonia", "Эстония"),
              new ObjectPair("Latvia", "Латвия"),
              new ObjectPair("United Kingdom", "Великобритания"),
              new ObjectPair("Russia", "Россия"),
              new ObjectPair("Moscow", "Москва"),
              new ObjectPair("Mobile", "Мобильный")
          });

  public static String localizeCountry(String name) {
    Intrinsics.checkNotNullParameter(name, "name");
    // Example: "jpn" becomes JPN, then Japan, then Япония. "Sweden" has no code entry, so it is
    // kept as is and found in the second table.
    String country = (String) ((Map) countryCodes).get(name.toUpperCase(Locale.ROOT));
    if (country == null) country = name;
    String localized = (String) ((Map) countryNamesRu).get(country);
    // Falls back to the original input, not the English name: "sweden" in lower case misses both
    // tables and returns "sweden".
    if (localized == null) localized = name;
    return localized;
  }
}
