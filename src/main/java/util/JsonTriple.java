/*
 * Holds two JSON arrays and one JSON object with Triple-style equals, hashCode and toString.
 * Android's org.json classes compare by identity, so two triples are equal only when they hold the
 * same three instances. Every field is dereferenced, so a null part makes equals and hashCode
 * throw NullPointerException.
 */
package util;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonTriple implements Serializable {
  public final JSONArray firstArray;
  public final JSONObject middleObject;
  public final JSONArray lastArray;

  public JsonTriple(
      JSONArray firstArray,
      JSONObject middleObject,
      JSONArray lastArray) {
    this.firstArray = firstArray;
    this.middleObject = middleObject;
    this.lastArray = lastArray;
  }

  @Override
  public final boolean equals(Object other) {
    // The same instance returns true before any field is read.
    if (this != other) {
      if (other instanceof JsonTriple) {
        JsonTriple triple = (JsonTriple) other;
        if (this.firstArray.equals(triple.firstArray)
            && this.middleObject.equals(triple.middleObject)
            && this.lastArray.equals(triple.lastArray)) {
          return true;
        }
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  public final int hashCode() {
    // Standard 31-multiplier combination: (h1 * 31 + h2) * 31 + h3, matching the field order that
    // equals checks.
    int result =
        ((this.firstArray.hashCode() * 31) + this.middleObject.hashCode())
            * 31
            + this.lastArray.hashCode();
    return result;
  }

  @Override
  public final String toString() {
    // Each part prints through its own toString, so the result shows the JSON text, for example
    // ([1], {"a":2}, []).
    StringBuilder stringBuilder1 = new StringBuilder();
    stringBuilder1.append("(");
    stringBuilder1.append(this.firstArray);
    stringBuilder1.append(", ");
    stringBuilder1.append(this.middleObject);
    stringBuilder1.append(", ");
    stringBuilder1.append(this.lastArray);
    stringBuilder1.append(")");
    return stringBuilder1.toString();
  }
}
