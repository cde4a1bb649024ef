/*
 * Plain holder of an item's id, package name, label, count and sort order, which default to 0 or
 * empty. packageName is the only field that can be read back; the others can only be set.
 */
package app.ads;

public class ItemConfig {
    private int id = 0;
    private String packageName = "";
    private String label = "";
    private int count = 0;
    private int sortOrder = 0;

    public ItemConfig() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
