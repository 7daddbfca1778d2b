// Stand-in for Unity's engine view (not served anywhere): a plain view group with the one static
// field that the plug-in reads. It renders nothing.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }
}
