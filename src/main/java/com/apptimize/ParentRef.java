/*
 * Keeps the ActivityTracker passed at construction in a final field.
 */
package com.apptimize;

public class ParentRef {
  public ParentRef(ActivityTracker tracker) {
    this.tracker = tracker;
  }

  @SuppressWarnings("unused")
  final ActivityTracker tracker;
}
