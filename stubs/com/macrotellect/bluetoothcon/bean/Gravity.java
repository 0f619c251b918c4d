// Stand-in for the 4.0 headset SDK's gravity reading (message 114), not rebuilt here.
package com.macrotellect.bluetoothcon.bean;

public class Gravity {
    public int X, Y, Z;
}
