/*
 * Holds the abstract Data type, whose static create is its only factory and returns an OsData
 * built from the release, the code name and the rooted flag.
 */
package osinfo;

public abstract class OsInfo {

    /**
     * What is known of the device's OS. Data.create is the one way to make one.
     */
    public abstract static class Data {
        public abstract String getOsRelease();

        public abstract String getOsCodeName();

        public abstract boolean isRooted();

        public static Data create(String osRelease, String osCodeName, boolean rooted) {
            return new OsData(osRelease, osCodeName, rooted);
        }
    }
}
