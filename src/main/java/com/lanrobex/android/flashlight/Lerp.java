/*
 * Returns start plus the fraction position/length of the way to end; for example, lerp(0, 10, 4,
 * 1) is 2.5.
 */
package com.lanrobex.android.flashlight;

/**
 * Linear interpolation: the value at position along a run of the given length from start to end.
 */
public class Lerp {

    public static float lerp(float start, float end, float length, float position) {
        return start + (end - start) * (position / length);
    }
}
