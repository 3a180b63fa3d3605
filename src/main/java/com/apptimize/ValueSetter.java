package com.apptimize;

/**
 * Passes values on to the event values of the owning ViewTrackingManager.
 */
public class ValueSetter {
    final ViewTrackingManager owner;

    /**
     * Instantiates a new ValueSetter.
     *
     * @param manager the owning manager
     */
    public ValueSetter(ViewTrackingManager manager) {
        owner = manager;
    }

    /**
     * Stores a long value; a null value is ignored.
     *
     * @param l the value
     */
    public void setLongValue(Long l) {
        if (l != null) owner.eventValues.set(l
                .longValue());
    }

    /**
     * Stores a string value.
     *
     * @param value the value
     */
    public void setStringValue(String value) {
        owner.eventValues.set(value);
    }
}
