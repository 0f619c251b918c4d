package com.obrozo.thinkgear;

// EEG power bands sent with TGDevice.MSG_EEG_POWER.
public class TGEegPower {
    public int delta, theta, lowAlpha, highAlpha, lowBeta, highBeta, lowGamma, midGamma;
}
