/*
 * Callback that receives the Google sign-in outcome and account fields from GoogleLoginClient.
 */
package candy;

public interface IUnityGoogleSignIn {
    void OnSignInCallback(boolean isSuccess, String id, String name, String email, String message);
}
