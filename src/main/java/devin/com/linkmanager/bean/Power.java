package devin.com.linkmanager.bean;

//特征脑波
public class Power {
    public int delta;
    public int theta;
    public int lowAlpha;
    public int highAlpha;
    public int lowBeta;
    public int highBeta;
    public int lowGamma;
    public int middleGamma;
    public int fancyDegree;//喜爱度
    public int electric;//电量
    public int version;//版本

    /**
     * Values are stored as given; a classic headset passes -1 for the last three.
     */
    public Power(int delta, int theta, int lowAlpha, int highAlpha, int lowBeta, int highBeta,
                 int lowGamma, int middleGamma, int fancyDegree, int electric, int version) {
        this.delta = delta;
        this.theta = theta;
        this.lowAlpha = lowAlpha;
        this.highAlpha = highAlpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.lowGamma = lowGamma;
        this.middleGamma = middleGamma;
        this.fancyDegree = fancyDegree;
        this.electric = electric;
        this.version = version;
    }
}
