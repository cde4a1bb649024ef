// Stand-in for the ad service: the error an ad load reports.
package j2;

public class LoadAdError {
}
