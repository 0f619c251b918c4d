package com.obrozo.connection;

// The eight bands of an EEG power row (0x83), in stream order.
public class EEGPower {
    public int delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, middleGamma;
}
