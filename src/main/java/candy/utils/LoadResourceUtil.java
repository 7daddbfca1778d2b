package candy.utils;

import android.content.Context;

/**
 * Finds the app's own resources by type and name, so callers need no R class.
 */
public class LoadResourceUtil {
    private static final LoadResourceUtil INSTANCE = new LoadResourceUtil();

    public static LoadResourceUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 0 when the app's package holds no such resource.
     */
    public int getResourceID(String type, String name, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
