// Stand-in for the ad service: full-screen ad callbacks (b dismissed, e shown); callers call super.
package j2;

public class FullScreenContentCallback {
    public void b() {
    }

    public void c(AdError error) {
    }

    public void d() {
    }

    public void e() {
    }
}
