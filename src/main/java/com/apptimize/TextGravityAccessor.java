/*
 * Reflective accessor for a TextView's horizontal gravity. getMethod looks up a public TextView
 * method that takes one int, by the name in methodName, and throws NoSuchMethodException if it is
 * missing. applyTo passes the new value and HORIZONTAL_GRAVITY_MASK to the inherited applyGravity,
 * and readValue keeps only the horizontal bits of the current gravity.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class TextGravityAccessor extends TextViewGravity {
    private static final String methodName = decode("");

    // Reverses the XOR obfuscation of the string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
    
    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Integer.TYPE is the primitive int, so this matches a method declared with int, not
        // Integer.
        return TextView.class.getMethod(methodName, Integer.TYPE);
    }

    @Override
    public void applyTo(TextView view, Integer gravity) {
        applyGravity(view, gravity, Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public Integer readValue(TextView view) {
        // Gravity.CENTER (0x11) masked with HORIZONTAL_GRAVITY_MASK (0x07) gives CENTER_HORIZONTAL
        // (0x01), so the vertical part is dropped.
        return view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }
}
