// Stand-in for the ad service: banner load callbacks; callers override them and call super.
package j2;

public class AdListener {
    public void e(LoadAdError error) {
    }

    public void i() {
    }
}
