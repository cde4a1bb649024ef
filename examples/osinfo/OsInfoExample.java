/*
 * Builds two Data values from the same three arguments through create, prints both, and prints
 * whether their equals and hashCode agree.
 */
package osinfo;

/**
 * Run: mvn -q compile exec:java -Dexec.mainClass=osinfo.OsInfoExample
 */
public class OsInfoExample {
    public static void main(String[] args) {
        OsInfo.Data a = OsInfo.Data.create("14", "UpsideDownCake", false);
        OsInfo.Data b = OsInfo.Data.create("14", "UpsideDownCake", false);
        System.out.println(a);
        System.out.println(b);
        System.out.println("equal: " + a.equals(b) + ", same hash: " + (a.hashCode() == b.hashCode()));
    }
}
