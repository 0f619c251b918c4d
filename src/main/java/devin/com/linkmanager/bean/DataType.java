package devin.com.linkmanager.bean;

/**
 * 命令协议数据类型码
 */
public class DataType {

    /**
     * Codes are plain ints compared by value; nothing here keeps them unique.
     */
    public static final int CODE_CONNECT_SUCCEED = 100;
    public static final int CODE_CONNECT_FAIL = 101;
    //success--start--send--ing---end

    public static final int CODE_UP_SEND_START = 301;
    /**
     * Upload progress is reported start, ing, end, then succeed: 301 to 304.
     */
    public static final int CODE_UP_SEND_ING = 302;
    public static final int CODE_UP_SEND_END = 303;

    public static final int CODE_UP_SUCCEED = 304;//成功

    public static final int CODE_POOR_SIGNAL = 501;//Poor Signal  信号质量差
    public static final int CODE_ATTENTION = 502;//ESense Attention (eSense 专注度)
    public static final int CODE_MEDITATION = 0x35;//ESense Meditation (eSense 放松度)

    public static final int CODE_RAW = 504; //Raw 脑电原始信号数据值
    public static final int CODE_EEGPOWER = 505;//特征脑波数据


    public static final int CODE_ANGLE = 506;//方向


}
