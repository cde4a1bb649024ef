/*
 * Checks that OsInfo.Data instances compare by value across implementations, and that create()
 * refuses null strings with NullPointerException.
 */
package osinfo;

import static org.junit.Assert.*;

import org.junit.Test;

public class OsDataTest {

    @Test
    public void equalsAnotherDataWithTheSameValues() {
        OsInfo.Data other = new OsInfo.Data() {
            public String getOsRelease() { return "14"; }
            public String getOsCodeName() { return "U"; }
            public boolean isRooted() { return true; }
        };
        // assertEquals calls equals on the created instance, so this tests create()'s equals
        // against a foreign implementation, not the anonymous class's identity-based equals.
        assertEquals(OsInfo.Data.create("14", "U", true), other);
        assertNotEquals(OsInfo.Data.create("14", "U", false), other);
    }

    @Test
    public void nullStringsAreRefused() {
        assertThrows(NullPointerException.class, () -> OsInfo.Data.create(null, "U", true));
        assertThrows(NullPointerException.class, () -> OsInfo.Data.create("14", null, true));
    }
}
