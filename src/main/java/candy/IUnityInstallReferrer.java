/*
 * Callback that receives the install referrer response code and referrer string.
 */
package candy;

public interface IUnityInstallReferrer {
    void onReceive(int response, String data);
}
