/*
 * Holds a direction as three integer angles, all set together through the constructor.
 */
package devin.com.linkmanager.bean;

//方向
public class Angle {
    public int yaw;//偏航角
    public int bow;//俯仰角
    public int across; //横滚角

    public Angle(int yaw, int bow, int across) {
        this.yaw = yaw;
        this.bow = bow;
        this.across = across;
    }
}
