/*
 * Signs in with Google, requesting the email address, and reports the outcome to an
 * IUnityGoogleSignIn listener. login() reports a previously signed-in account at once; otherwise
 * it starts the sign-in activity with request code 9001, and the host must pass its activity
 * result to onActivityResult to complete the sign-in. Each constructor call replaces the static
 * INSTANCE, and logout() only signs out and logs completion.
 */
package candy;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

public class GoogleLoginClient {
    protected static GoogleLoginClient INSTANCE;
    private static final int RC_SIGN_IN = 9001;
    private final GoogleSignInClient signInClient;
    private final Activity activity;
    private final IUnityGoogleSignIn signInListener;

    public GoogleLoginClient(Activity activity, IUnityGoogleSignIn listener) {
        signInListener = listener;
        this.activity = activity;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(activity, gso);
        INSTANCE = this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public void login() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            // The cached-account path passes name and email as returned and account.toString() as
            // the message, whereas a fresh sign-in normalizes them with strValue and sends an
            // empty message.
            signInListener.OnSignInCallback(
                    true,
                    account.getId(),
                    account.getDisplayName(),
                    account.getEmail(),
                    account.toString());
        } else {
            Intent signInIntent = signInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    public void logout() {
        signInClient.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.i("GoogleLoginClient", "Logout complete.");
            }
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            signInListener.OnSignInCallback(
                    true, account.getId(),
                    strValue(account.getDisplayName()),
                    strValue(account.getEmail()),
                    "");
        } catch (ApiException e) {
            // Failures report false with empty fields, and the message is "Failed: " followed by
            // the ApiException message.
            String msg = String.format(Locale.US, "Failed: %s", e.getMessage());
            signInListener.OnSignInCallback(false, "", "", "", msg);
        }
    }

    private String strValue(String value) {
        // Maps null and empty strings to "", so these values reach the listener as "" rather than
        // null.
        return TextUtils.isEmpty(value)?"":value;
    }
}
