/*
 * Measures TCP connect latency to a "host:port" or "[ipv6]:port" string as a Callable. It splits
 * at the last colon, strips IPv6 brackets, parses the port by hand, resolves the host, then makes
 * three timed connects and returns the fastest in milliseconds. It returns -1 when the port does
 * not parse, resolution fails or no connect succeeds.
 */
package app.connection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import kotlin.jvm.internal.Intrinsics;
import support.IoUtils;
import kotlin.text.StringsKt;
import util.FailureResult;

public final class PingTask implements Callable<Integer> {
  public final String host;

  public PingTask(String host) {
    this.host = host;
  }

  @Override
  public final Integer call() {
    String str;
    String str2 = this.host;
    Intrinsics.checkNotNullParameter(str2, "<this>");
    // The host is everything before the last colon, so "[::1]:443" gives "[::1]". With no colon,
    // the whole string is both the host and the port text below, and the port parse then fails.
    int indexOfColon = str2.lastIndexOf(':');
    if (indexOfColon == -1) {
      str = str2;
    } else {
      str = str2.substring(0, indexOfColon);
      Intrinsics.checkNotNullExpressionValue(str, "substring(...)");
    }
    // Brackets around an IPv6 literal are removed so InetAddress.getByName gets a bare address
    // such as ::1.
    String str3 = StringsKt.removePrefix(str, "[");
    if (str3.endsWith("]")) {
      str3 = str3.substring(0, str3.length() - 1);
      Intrinsics.checkNotNullExpressionValue(str3, "substring(...)");
    }
    String str4 = str2;
    int indexOfColon2 = str4.lastIndexOf(':');
    if (indexOfColon2 != -1) {
      str4 = str4.substring(indexOfColon2 + 1, str4.length());
      Intrinsics.checkNotNullExpressionValue(str4, "substring(...)");
    }
    // Parse the port as a decimal int; stays null when it is not a valid number
    Integer portNum = null;
    parse:
    {
      int length = str4.length();
      if (length == 0) {
        break parse;
      }
      char first = str4.charAt(0);
      // limit is the most negative accumulated value allowed: -Integer.MAX_VALUE for a positive
      // result, Integer.MIN_VALUE after a minus sign.
      int limit = -Integer.MAX_VALUE;
      int index;
      boolean negative;
      if (first < '0') {
        if (length == 1) {
          break parse;
        }
        if (first == '+') {
          negative = false;
          index = 1;
        } else if (first == '-') {
          limit = Integer.MIN_VALUE;
          negative = true;
          index = 1;
        } else {
          break parse;
        }
      } else {
        negative = false;
        index = 0;
      }
      // Digits are accumulated as a negative value so the whole int range fits
      int value = 0;
      // A loose first bound. Once value drops below it, the bound is tightened to limit / 10 and
      // checked again, so value * 10 cannot overflow.
      int limitBeforeMultiply = -59652323;
      for (; index < length; index++) {
        int digit = Character.digit((int) str4.charAt(index), 10);
        if (digit < 0) {
          break parse;
        }
        if (value < limitBeforeMultiply) {
          if (limitBeforeMultiply != -59652323) {
            break parse;
          }
          limitBeforeMultiply = limit / 10;
          if (value < limitBeforeMultiply) {
            break parse;
          }
        }
        int multiplied = value * 10;
        // Example: "2147483648" reaches -214748364 after nine digits. Times 10 that is
        // -2147483640, which is below -2147483647 + 8, so parsing stops and portNum stays null.
        if (multiplied < limit + digit) {
          break parse;
        }
        value = multiplied - digit;
      }
      // Example: "443" accumulates -4, -44 and -443, then is negated to 443. Signs are accepted,
      // so "+80" and "-1" both parse.
      portNum = negative ? value : -value;
    }
    int bestMs = -1;
    if (portNum != null) {
      int port = portNum.intValue();
      Object resolved;
      try {
        resolved = InetAddress.getByName(str3);
      } catch (Throwable t) {
        resolved = IoUtils.createFailure(t);
      }
      InetAddress addr = (InetAddress) (!(resolved instanceof FailureResult) ? resolved : null);
      if (addr != null) {
        // Keep the fastest TCP connect time of three attempts
        for (int i = 0; i < 3; i++) {
          try {
            // Each attempt gets a fresh socket with a 3000 ms timeout. A port outside 0 to 65535
            // makes InetSocketAddress throw here, which the outer catch absorbs, so the result
            // stays -1.
            Socket s = new Socket();
            long elapsed;
            try {
              s.setTcpNoDelay(true);
              long t0 = System.nanoTime();
              s.connect(new InetSocketAddress(addr, port), 3000);
              // Nanoseconds are cut down to whole milliseconds, so a very fast local connect can
              // report 0.
              elapsed = (System.nanoTime() - t0) / 1000000;
            } catch (Throwable e) {
              try {
                throw e;
              } finally {
                // A failed connect closes the socket with the error attached and rethrows. The
                // outer catch discards the error, so one failure does not end the loop.
                IoUtils.closeFinally(s, e);
              }
            }
            int ms = (int) elapsed;
            // bestMs below zero means no success yet, so the first successful time is always
            // taken.
            if (bestMs < 0 || ms < bestMs) {
              bestMs = ms;
            }
            s.close();
          } catch (Throwable e) {
            IoUtils.createFailure(e);
          }
        }
      }
    }
    return bestMs;
  }
}
