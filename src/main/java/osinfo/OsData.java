/*
 * Immutable value holder for an OS release string, code name and rooted flag, with value-based
 * equality, hashing and a readable string form.
 */
package osinfo;

final class OsData extends OsInfo.Data {
  private final String osRelease;
  private final String osCodeName;
  private final boolean rooted;

  /**
   * Both strings are rejected when null, so equals and hashCode can call methods on them without
   * checks.
   */
  OsData(String osRelease, String osCodeName, boolean rooted) {
    if (osRelease == null) {
      throw new NullPointerException("Null osRelease");
    } else {
      this.osRelease = osRelease;
    }
    if (osCodeName == null) {
      throw new NullPointerException("Null osCodeName");
    } else {
      this.osCodeName = osCodeName;
    }
    this.rooted = rooted;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else {
      // Any OsInfo.Data counts, not only OsData, so an object of another subclass with equal
      // getter values compares equal.
      if (o instanceof OsInfo.Data) {
        OsInfo.Data other = (OsInfo.Data) o;
        return this.osRelease.equals(other.getOsRelease()) &&
            this.osCodeName.equals(other.getOsCodeName()) &&
                this.rooted == other.isRooted();
      } else {
        return false;
      }
    }
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is folded in by multiplying by 1000003 and then XORing; 1231 and 1237 match
    // Boolean.hashCode for true and false.
    h *= 1000003;
    h ^= this.osRelease.hashCode();
    h *= 1000003;
    h ^= this.osCodeName.hashCode();
    h *= 1000003;
    h ^= this.rooted ? 1231 : 1237;
    return h;
  }

  @Override
  public boolean isRooted() {
    return this.rooted;
  }

  @Override
  public String getOsCodeName() {
    return this.osCodeName;
  }

  @Override
  public String getOsRelease() {
    return this.osRelease;
  }

  @Override
  public String toString() {
    return "OsData{osRelease=" + this.osRelease + ", osCodeName=" + this.osCodeName + ", isRooted=" + this.rooted + "}";
  }
}
