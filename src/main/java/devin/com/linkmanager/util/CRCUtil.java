/*
 * Builds command frames by appending a two-byte CRC16 of the data after the command and data, and
 * packs an int's low two bytes big-endian.
 */
package devin.com.linkmanager.util;

public class CRCUtil {

    public static byte[] Crc16Calc(byte[] data_arr) {
        char char_return = 0;
        int crc_counter = 0;
        for (crc_counter = 0; crc_counter < data_arr.length; crc_counter++) {
            // Swaps the register's high and low bytes; char is unsigned 16-bit, so shifted-out
            // bits drop.
            char_return = (char) ((char_return << 8) | (char) ((char_return >> 8)));
            // Masking stops negative bytes from sign-extending into the high byte.
            char_return ^= (data_arr[crc_counter] & (0xFF));
            char_return ^= (char) ((char_return & (0xFF)) >> 4);
            char_return ^= (char) ((char_return << 8) << 4);
            char_return ^= (char) (((char_return & (0xFF)) << 4) << 1);
        }
        byte[] byte_return = new byte[2];
        // High byte first: a CRC of 0x1234 gives {0x12, 0x34}; empty input leaves {0, 0}.
        byte_return[0] = (byte) (char_return / 256);
        byte_return[1] = (byte) (char_return % 256);

        return byte_return;
    }

    /**
     * 拼接命令、数据及数据的 CRC16 校验值
     */
    public static byte[] crcData(byte[] cmd, byte[] data) {
        // The checksum covers only the data, not the command bytes.
        byte[] dataCRC = Crc16Calc(data);
        //拼接
        byte[] result = new byte[cmd.length + data.length + dataCRC.length];
        System.arraycopy(cmd, 0, result, 0, cmd.length);
        System.arraycopy(data, 0, result, cmd.length, data.length);
        System.arraycopy(dataCRC, 0, result, cmd.length + data.length, dataCRC.length);

        return result;

    }

    /**
     * 将 int 的低两个字节按大端序转为字节数组
     */
    public static byte[] intToBytesBig(int i) {
        byte[] b = new byte[2];
        for (int j = 0; j < 2; j++) {
            // Fills from the end, so 0x01020304 becomes {0x03, 0x04}.
            b[1-j] = (byte) (i >>> (j * 8));
        }
        return b;
    }
}
