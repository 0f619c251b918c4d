package com.obrozo.mindgame;

import android.os.Looper;

import com.clj.fastble.BleManager;
import com.obrozo.connection.TgStreamReader;

import devin.com.linkmanager.LinkManager;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the lines Unity was sent, a bounded wait, and a fresh LinkManager singleton. */
public class Host {

    /** Every UnitySendMessage so far, as "object.method(message)". */
    public static List<String> unity() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Polls done for up to 10.5 s, idling the main looper each round, then asserts it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 210 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Ends BLE scans and links, stops LinkManager's timer and reader, puts its state back as new. */
    public static void resetLinkManager() throws Exception {
        BleManager.getInstance().cancelScan();
        shadowOf(Looper.getMainLooper()).idle();
        BleManager.getInstance().disconnectAllDevice();
        shadowOf(Looper.getMainLooper()).idle();
        LinkManager manager = LinkManager.getInstance();
        Constructor<LinkManager> constructor = LinkManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        LinkManager fresh = constructor.newInstance();
        for (Field field : LinkManager.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(manager);
            if (value instanceof Timer) {
                ((Timer) value).cancel();
            } else if (value instanceof TgStreamReader) {
                ((TgStreamReader) value).close();
            }
            Object initial = field.get(fresh);
            boolean callback = initial != null && initial.getClass().getEnclosingClass() == LinkManager.class;
            if (!Modifier.isStatic(field.getModifiers()) && !callback) {
                field.set(manager, initial);
            }
        }
    }
}
