// Small working replacement for the 4.0 headset SDK's blink detector: a blink is a run of raw
// samples (about 512 a second) at or above LEVEL, long enough and short enough.
package com.macrotellect.bluetoothcon.utils;

public class EyesUtil {
    // A sample at or above this level opens or continues a spike.
    private static final int LEVEL = 200;
    // Spikes shorter than this (about 20 ms) are noise, not a blink.
    private static final int MIN_SAMPLES = 10;
    // Spikes longer than this (about 0.5 s) are drift or a saturated signal, not a blink.
    private static final int MAX_SAMPLES = 256;
    // Strength is peak / DIVISOR, capped at 255 (a peak of 1020 or more gives 255).
    private static final int DIVISOR = 4;

    private static int length;
    private static int peak;

    /** The blink strength on the sample that ends a blink's spike, else 0. */
    public static synchronized int eyesDate(int raw) {
        if (raw >= LEVEL) {
            if (length <= MAX_SAMPLES) {
                length++;
            }
            peak = Math.max(peak, raw);
            return 0;
        }
        int n = length, p = peak;
        length = peak = 0;
        return n >= MIN_SAMPLES && n <= MAX_SAMPLES ? Math.min(255, p / DIVISOR) : 0;
    }
}
