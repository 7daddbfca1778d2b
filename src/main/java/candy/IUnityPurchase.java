/*
 * Callbacks used by CandyBillingClient to report purchase and inventory results and fetched
 * product details as JSON.
 */
package candy;

public interface IUnityPurchase {
    // Purchase Complete
    void purchaseComplete(int result, String sku, String msg, String json, String signature);

    // Update Products
    void updateProducts(String json);
}
