package com.obrozo.connection;

// Callbacks of a TgStreamReader, called on its background thread.
public interface TgStreamHandler {
    void onStatesChanged(int connectionStates);

    void onDataReceived(int datatype, int data, Object obj);

    void onChecksumFail(byte[] payload, int length, int checksum);

    void onRecordFail(int flag);
}
