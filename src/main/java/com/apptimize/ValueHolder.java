/*
 * Wraps one value so that equality and hashing follow it; with a null value, equals and hashCode
 * throw NullPointerException.
 */
package com.apptimize;

public class ValueHolder {

  private Object value;

  ValueHolder(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object other) {
    // Two holders wrapping equal strings are equal and hash alike, but a holder never equals the
    // bare value.
    return other instanceof ValueHolder && value.equals(((ValueHolder)other).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
