// Stand-in for the billing service: the details of a purchase.
package s1;

public class h_2 {
    public final String productId;

    h_2(String productId) {
        this.productId = productId;
    }
}
