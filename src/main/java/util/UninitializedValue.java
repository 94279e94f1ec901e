/*
 * An enum with the single constant UNINITIALIZED, usable as a distinct marker value.
 */
package util;

public enum UninitializedValue { UNINITIALIZED }
