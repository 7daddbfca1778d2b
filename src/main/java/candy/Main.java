/*
 * Hosts the Unity player and ties platform services to its lifecycle. onCreate creates the billing
 * client, starts the advertising-ID lookup and requests the Firebase messaging token. onResume and
 * onDestroy resume and destroy that same billing client. onActivityResult forwards results to
 * billing and, when it exists, to the login client.
 */
package candy;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayerActivity;

public class Main extends UnityPlayerActivity {

    private String TAG = "Main";
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        CandyBillingClient.getInstance(this).create();

        Platform.StartGoogleAdidRetrive(this);

        try {
            // The token arrives asynchronously, so Platform.getFcmToken returns "" until the
            // listener runs. A failed task only logs a warning and leaves the value unchanged, and
            // any exception thrown while registering is ignored.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            Platform.FCM_TOKEN=task.getResult();
                        }
                    });
        } catch (Exception e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CandyBillingClient.getInstance(this).resume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CandyBillingClient.getInstance(this).handleAR(requestCode, resultCode, data);
        // Results reach the login client only once its static INSTANCE has been set.
        if(GoogleLoginClient.INSTANCE != null) {
            GoogleLoginClient.INSTANCE.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Billing is torn down before super.onDestroy. Removing the player's views runs only on
        // API 25 and lower, and any exception it throws is ignored.
        CandyBillingClient.getInstance(this).destroy();
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                mUnityPlayer.removeAllViews();
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }

}
