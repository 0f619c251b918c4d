package devin.com.linkmanager.util;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtil {
    private static final int BLOCK_SIZE = 128;

    /**
     * 读取整个文件，读不到时返回 null
     */
    public static byte[] File2byte(String path) {
        File file = new File(path);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 默认升级文件
     */
    public static String getUpgradeFilePath() {
        return Environment.getExternalStorageDirectory() + File.separator + "upgrade.bin";
    }

    /**
     * 第 index 个 128 字节的数据块，最后一块不足时以 0 补齐
     */
    public static byte[] slipUpdata(byte[] data, int index) {
        byte[] block = new byte[BLOCK_SIZE];
        int start = index * BLOCK_SIZE;
        if (start < data.length) {
            System.arraycopy(data, start, block, 0, Math.min(BLOCK_SIZE, data.length - start));
        }
        return block;
    }
}
