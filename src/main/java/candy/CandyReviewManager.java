/*
 * Shows the Play in-app review dialog on Unity's current activity. launchReviewFLow requests
 * review info and, on success, stores it and launches the flow with the same manager. Failures of
 * either task are only logged, and the caller receives no result; create() does nothing.
 */
package candy;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class CandyReviewManager {
    private static volatile CandyReviewManager INSTANCE;
    ReviewInfo reviewInfo;
    ReviewManager manager;

    public static CandyReviewManager getInstance() {
        if (INSTANCE == null) {
            synchronized (CandyReviewManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CandyReviewManager();
                }
            }
        }
        return INSTANCE;
    }

    public void create() {
    }

    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Each call creates a new manager and replaces the stored manager and reviewInfo that
     * _launchReviewFLow reads.
     */
    public void launchReviewFLow() {
        manager = ReviewManagerFactory.create(getActivity());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
                _launchReviewFLow();
            } else {
                Exception e = task.getException();
                Log.e("CandyReviewManager", "e:" + e.getMessage());
            }
        });
    }

    private void _launchReviewFLow() {
        Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
        // Task<Void> carries no value; completion is the only signal, and a failed task has no
        // result to read.
        flow.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                task.getResult();
            } else {
                Log.e("CandyReviewManager", "e:" + task.getException().getMessage());
            }
        });
    }
}
