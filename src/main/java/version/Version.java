/*
 * A version made of major, minor and patch numbers plus a pre-release label. Ordering compares a
 * lazily obtained BigInteger that packs the three numbers, supplied by ExtensionCheck kind 1.
 * Equality and hashing use the numbers directly. The label only affects toString.
 */
package version;

import java.math.BigInteger;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import util.SafeLazy;

import window.ExtensionCheck;

public final class Version implements Comparable {
   public static final Version DEFAULT;
   public final int major;
   public final int minor;
   public final SafeLazy bigInteger;
   public final String preRelease;
   public final int patch;

    // Only 0.1.0 is kept; the other two instances are built and discarded.
    static {
        new Version(0, 0, 0, "");
        DEFAULT = new Version(0, 1, 0, "");
        new Version(1, 0, 0, "");
    }

   public Version(int major, int minor, int patch, String preRelease) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
      this.preRelease = preRelease;
      // ExtensionCheck kind 1 shifts the fields into separate 32-bit slots, so the value is
      // major·2^64 + minor·2^32 + patch.
      this.bigInteger = new SafeLazy(new ExtensionCheck(1, this));
   }

    @Override
    public final int compareTo(Object other) {
        Version otherVersion = (Version)other;
        Intrinsics.checkNotNullParameter(otherVersion, "other");
        Object value = this.bigInteger.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-bigInteger>(...)");
        BigInteger ownValue = (BigInteger)value;
        value = otherVersion.bigInteger.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-bigInteger>(...)");
        // With non-negative fields, major outranks minor and minor outranks patch. For example,
        // 1.0.0 compares above 0.9.99.
        return ownValue.compareTo((BigInteger)value);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Version)) {
            return false;
        }
        Version that = (Version)other;
        int otherMajor = that.major;
        // preRelease is ignored, so 1.0.0-beta equals 1.0.0. compareTo also gives 0 for them,
        // which is consistent with equals.
        return this.major == otherMajor && this.minor == that.minor && this.patch == that.patch;
    }

    @Override
    public final int hashCode() {
      // This uses the same fields as equals. For example, 0.1.0 hashes to ((527+0)*31+1)*31+0 =
      // 506478.
      return ((527 + this.major) * 31 + this.minor) * 31 + this.patch;
   }

    @Override
    public final String toString() {
        String suffix;
        // A blank label, including whitespace only, adds no suffix. A label "rc1" on 2.0.1 prints
        // 2.0.1-rc1.
        if (!StringsKt.isBlank(this.preRelease)) {
            suffix = "-" + this.preRelease;
        } else {
            suffix = "";
        }
        return this.major + "." + this.minor + "." + this.patch + suffix;
    }
}
