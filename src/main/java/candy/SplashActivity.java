/*
 * Shows the splash layout and immediately starts Main with the launching intent's data URI. It
 * then finishes, so it does not stay on the back stack.
 */
package candy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import candy.utils.LoadResourceUtil;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout ID is resolved by name at run time through LoadResourceUtil.
        int res_id = LoadResourceUtil.getInstance().getResourceID("layout", "activity_splash", this);
        this.setContentView(res_id);

        Intent intent = new Intent(this, Main.class);
        try {
            intent.setData(this.getIntent().getData());
        } catch (Exception e) {

        }
        this.startActivity(intent);
        this.finish();
    }
}
