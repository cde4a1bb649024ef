// Stand-in for the ad service: the error showing a full-screen ad reports.
package j2;

public class AdError {
}
