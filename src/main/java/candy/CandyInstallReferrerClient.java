/*
 * Fetches the install referrer once. start() connects; on the setup result it reads the referrer
 * string if the response is OK and the client is ready, reports the response code and string to
 * the listener, then ends the connection. Any other response code is reported with empty data. A
 * service disconnect is only logged, with no retry and no listener call.
 */
package candy;

import android.app.Activity;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class CandyInstallReferrerClient {
    static final String TAG = "CandyInstallReferrerClient";
    private InstallReferrerClient referrerClient;
    private IUnityInstallReferrer listener;

    /**
     * The listener may be null, in which case the result is only logged.
     */
    public CandyInstallReferrerClient(Activity activity, IUnityInstallReferrer listener) {
        referrerClient = InstallReferrerClient
                .newBuilder(activity)
                .build();
        this.listener = listener;
    }

    public void start() {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String data = "";
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            if (referrerClient.isReady()) {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                data = response.getInstallReferrer();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed fetch is reported with empty data, like the other codes.
                        }
                        break;
                }
                Log.i(TAG, String.format("code=%d, data=%s", responseCode, data));
                if (listener != null) {
                    listener.onReceive(responseCode, data);
                }
                // The connection is closed after the first setup result, so each start() yields at
                // most one report.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.e(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }
}
