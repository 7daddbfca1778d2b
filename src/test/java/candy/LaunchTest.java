/*
 * Follows a deep-link launch. SplashActivity shows a FrameLayout as its content, forwards the
 * link's URI to Main and finishes. Main, built from the forwarded intent, registers itself as
 * UnityPlayer's current activity before being torn down.
 */
package candy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensMainWithTheLaunchUriAndMainRunsItsLifeCycle() {
        Uri uri = Uri.parse("candy://open?level=7");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();

        ViewGroup content = splash.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        Intent started = shadowOf(splash).getNextStartedActivity();
        // Compared by class name because the started intent holds only a component.
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getData());
        assertTrue(splash.isFinishing());

        // Main is built from the exact intent Splash started, so it sees the same URI.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, started).setup();
        assertSame(main.get(), UnityPlayer.currentActivity);
        main.pause().stop().destroy();
    }
}
