package devin.com.linkmanager.util;

public class DataUtils {

    /**
     * 字节数组转十六进制文本，大写、单空格分隔，如 "AA AA 04 80 02 00 10 6D"
     */
    public static String printHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * printHexString 的逆运算
     */
    public static byte[] hexStringToByte(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] result = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return result;
    }
}
