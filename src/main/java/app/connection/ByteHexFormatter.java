/*
 * Turns one Byte into two lowercase hex digits as a Kotlin one-argument function; negative bytes
 * print unsigned, so -1 gives ff.
 */
package app.connection;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

public final class ByteHexFormatter implements Function1 {

  @Override
  public final Object invoke(Object value) {
    return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
  }
}
