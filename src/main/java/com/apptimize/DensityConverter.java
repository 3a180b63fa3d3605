/*
 * Converts integer values between two units using a display density factor, rounding to the
 * nearest whole number. toTarget multiplies by the density and toSource divides by it.
 */
package com.apptimize;

import android.content.res.Resources;

public class DensityConverter implements Converter<Number, Number> {

    private float density;

    public DensityConverter(float density) {
        this.density = density;
    }

    public static DensityConverter fromDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().density);
    }

    public static DensityConverter fromScaledDensity(Resources res) {
        return new DensityConverter(res.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Number toSource(Number in) {
        // Input goes through intValue first, so fractions are dropped; with density 2.0, 15 gives
        // 7.5 + 0.5 = 8.
        return (int)(in.intValue() / density + 0.5f);
    }

    @Override
    public Number toTarget(Number in) {
        // With density 1.5, 15 gives 22.5 + 0.5 = 23.0, which casts to 23.
        return (int)(in.intValue() * density + 0.5f);
    }

    @Override
    public Class<Number> getSourceClass() {
        return Number.class;
    }

    @Override
    public Class<Number> getTargetClass() {
        return Number.class;
    }
}
