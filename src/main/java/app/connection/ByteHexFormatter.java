package app.connection;

import java.util.Arrays;

import functions.ValueFormatter;

public final class ByteHexFormatter implements ValueFormatter {

  @Override
  public final Object format(Object value) {
    // The value must be a Byte. A negative byte prints unsigned, e.g. -1 gives "ff".
    return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
  }
}
