// Stand-in for the 4.0 headset SDK's brain-wave reading (message 111), not rebuilt here.
package com.macrotellect.bluetoothcon.bean;

public class BrainWave {
    public int att, med, signal, delta, theta, lowAlpha, highAlpha, lowBete, highBete, lowGamma,
            middleGamma;
}
