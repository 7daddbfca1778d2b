/*
 * Detects display cutouts and rounded corners through several independent, stateless checks. These
 * use system features, a named resource, a secure setting, a system property, or reflection on
 * classes that may not exist on a given device. The platform's DisplayCutout is also reached
 * reflectively through WindowInsets, for safe insets and bounding rectangles. Every reflective
 * helper catches its failures and falls back to false, -1 or null, so it can be called on any
 * device. Platform.hasNotch combines several of these checks in sequence.
 */
package candy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class ScreenAdaptationUtil {

    /**
     * OPPO是否刘海屏
     */
    public static boolean isOppoSupport(Context context){
        // Returns true only when the package manager reports the named system feature. The context
        // must not be null.
        return context.getPackageManager().hasSystemFeature(
                "com.oppo.feature.screen.heteromorphism");
    }


    /***
     * vivo是否刘海屏
     */
    private static final int FEATURE_ROUND = 0x00000008; // 是否圆角屏
    /**
     * Each constant is passed alone to the reflective isFeatureSupport call, which answers for
     * that one flag.
     */
    private static final int FEATURE_GROOVE = 0x00000020;// 是否刘海屏

    /**
     * Both the groove and the round flag must report true, so a device reporting only one gives
     * false. String.valueOf copes with a Boolean or any other result type. A missing class or
     * method gives false through the Throwable catch.
     */
    public static boolean isVivoSupport(){
        try {
            Class FtFeature = Class.forName("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            Object groovesupport = get.invoke(FtFeature, FEATURE_GROOVE);
            Object roundsupport = get.invoke(FtFeature, FEATURE_ROUND);
            return String.valueOf(groovesupport).equals("true")&&String.valueOf(roundsupport).equals("true");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Runs the same reflective query as isVivoSupport but checks only the round flag.
     */
    public static boolean isVivoRound(){
        try {
            Class FtFeature =Class.forName("android.util.FtFeature");
            Method get=FtFeature.getMethod("isFeatureSupport",int.class);
            Object roundsupport=get.invoke(FtFeature,FEATURE_ROUND);
            return String.valueOf(roundsupport).equals("true");
        }  catch (Throwable e) {
            return false;
        }
    }

    /**
     * 华为是否刘海屏
     */
    public static boolean isHuaweiSupport(){
        // The reflective result is unboxed to boolean. A missing class, a null or non-Boolean
        // result, or any other Throwable gives false.
        try {
            Class clazz = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method has = clazz.getMethod("hasNotchInScreen");
            return (boolean) has.invoke(clazz);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 中兴是否刘海屏
     */
    public static boolean isZTESupport(Context context){
        return context.getPackageManager().hasSystemFeature(
                "com.zte.hardware.display.camera_notch");
    }

    /**
     * 联想是否刘海屏
     */
    public static boolean isLenovoSupport(Context context){
        // Looks up a boolean resource by name in the "android" package. getIdentifier returns 0
        // when no such resource exists, so a missing resource gives false instead of throwing.
        boolean ret = false;
        int resourceId = context.getResources().getIdentifier("config_screen_has_notch",
                "bool",
                "android");
        if (resourceId > 0) {
            ret = context.getResources().getBoolean(resourceId);
        }
        return ret;
    }

    /**
     * 联想是否允许开启刘海
     */
    public static boolean isDisplayNotchStatus(Context context){
        // Reads an integer from secure settings with default 0, so an unset key counts as
        // disabled. Only the value 1 gives true.
        boolean result=false;
        try{
            int displayNotchStatus = Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0);
            result=(displayNotchStatus == 1);
        }catch(Exception e){

        }
        return result;
    }

    /**
     * 获取安全区域（DisplayCutout）相对于父控件的边距。只适用于Android 9.0及以上设备
     *
     * @param insets 通过 View.getRootWindowInsets() 获取
     * @param side   left、top、right、bottom
     * @return -1：非刘海屏；0：刘海未生效；>0：刘海间距（像素单位）
     */
    public static int getSafeInset(WindowInsets insets, String side) {
        // -1 is returned for API levels below 28, for null insets, for an unrecognised side and
        // after a reflection failure. Side names are matched ignoring case, so "TOP" selects
        // getSafeInsetTop.
        int safeInset = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null) {
            String methodName;
            if ("left".equalsIgnoreCase(side)) {
                methodName = "getSafeInsetLeft";
            } else if ("top".equalsIgnoreCase(side)) {
                methodName = "getSafeInsetTop";
            } else if ("right".equalsIgnoreCase(side)) {
                methodName = "getSafeInsetRight";
            } else if ("bottom".equalsIgnoreCase(side)) {
                methodName = "getSafeInsetBottom";
            } else {
                return safeInset;
            }

            try {
                Method getDisplayCutoutMethod = WindowInsets.class.getMethod("getDisplayCutout");
                Object displayCutout = getDisplayCutoutMethod.invoke(insets);
                // A null DisplayCutout means the window has no cutout. It is reported as -1, the
                // same as a screen without a notch.
                if (displayCutout == null) {
                    return -1;
                }

                Method insetMethod = Class.forName("android.view.DisplayCutout").getMethod(methodName);
                safeInset = (int) insetMethod.invoke(displayCutout);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return safeInset;
    }

    /**
     * 获取异形（刘海）区域的布局。只适用于Android 10.0及以上设备
     *
     * @param insets 通过 View.getRootWindowInsets() 获取
     * @param side   left、top、right、bottom
     * @return null不存在；
     */
    public static Rect getBoundingRect(WindowInsets insets, String side) {
        // Uses the same side dispatch as getSafeInset but needs API 29 and returns the cutout's
        // bounding Rect for that side. The platform gives an empty Rect when the cutout does not
        // touch that side. null covers an older API, null insets, an unknown side, no cutout or a
        // reflection failure.
        Rect rect = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && insets != null) {
            String methodName;
            if ("left".equalsIgnoreCase(side)) {
                methodName = "getBoundingRectLeft";
            } else if ("top".equalsIgnoreCase(side)) {
                methodName = "getBoundingRectTop";
            } else if ("right".equalsIgnoreCase(side)) {
                methodName = "getBoundingRectRight";
            } else if ("bottom".equalsIgnoreCase(side)) {
                methodName = "getBoundingRectBottom";
            } else {
                return null;
            }

            try {
                Method getDisplayCutoutMethod = WindowInsets.class.getMethod("getDisplayCutout");
                Object displayCutout = getDisplayCutoutMethod.invoke(insets);
                if (displayCutout == null) {
                    return null;
                }

                Method insetMethod = Class.forName("android.view.DisplayCutout").getMethod(methodName);
                rect = (Rect) insetMethod.invoke(displayCutout);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rect;
    }

    /**
     * 获取所有的安全区域（DisplayCutout）列表。只适用于Android 9.0及以上设备
     *
     * @param insets 通过 View.getRootWindowInsets() 获取
     * @return null 不存在；
     */
    public static List<Rect> getBoundingRects(WindowInsets insets) {
        // Returns the platform's full list of cutout rectangles. null stands for the same failure
        // cases as getBoundingRect, so callers have to tell null apart from an empty list.
        List<Rect> out = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null) {
            try {
                Method getDisplayCutoutMethod = WindowInsets.class.getMethod("getDisplayCutout");
                Object displayCutout = getDisplayCutoutMethod.invoke(insets);
                if (displayCutout == null) {
                    return null;
                }

                Method insetMethod = Class.forName("android.view.DisplayCutout").getMethod("getBoundingRects");
                out = (List<Rect>) insetMethod.invoke(displayCutout);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    /**
     * 华为手机开启沉浸式（刘海）
     */
    public static void setHuaweiSideRegionMode(Window window) {
        // Scans the nested classes of the window-manager extension for one named LayoutParamsEx.
        // It wraps the window's current attributes in that class and calls setDisplaySideMode with
        // the value of its mode constant. The getDeclared lookups throw when a member is missing,
        // and the catch below only prints the exception.
        if (window == null) {
            return;
        }
        Class<?> layoutParamsExCls;
        try {
            layoutParamsExCls = Class.forName("com.huawei.android.view.WindowManagerEx");
            Class classEx[] = layoutParamsExCls.getDeclaredClasses();
            for (Class cls : classEx) {
                if ("LayoutParamsEx".equals(cls.getSimpleName())) {

                    Constructor constructor = cls.getDeclaredConstructor(WindowManager.LayoutParams.class);
                    Method method = cls.getDeclaredMethod("setDisplaySideMode", int.class);
                    Field field = cls.getDeclaredField("LAYOUT_IN_DISPLAY_SIDE_MODE_ALWAYS");

                    if (constructor == null || method == null || field == null) {
                        return;
                    }
                    method.setAccessible(true);
                    field.setAccessible(true);
                    // The wrapper receives the window's existing LayoutParams object.
                    // field.getInt(cls) reads the constant's int value, which is then passed as
                    // the mode.
                    Object obj = constructor.newInstance(window.getAttributes());
                    method.invoke(obj, field.getInt(cls));

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 华为手机获得安全区域
     */
    public static Rect getHuaweiSafeInsets(WindowInsets insets) {
        // Uses the same nested-class scan and then invokes getDisplaySafeInsets with the insets.
        // getDeclaredMethod matches parameter types exactly, so the method must be declared with
        // the runtime class of insets. Returns null for null insets or any failure.
        Rect safeInsets = null;
        if (insets == null) {
            return safeInsets;
        }
        Class<?> layoutParamsExCls;
        try {
            layoutParamsExCls = Class.forName("com.huawei.android.view.WindowManagerEx");
            Class classEx[] = layoutParamsExCls.getDeclaredClasses();
            for (Class cls : classEx) {
                if ("LayoutParamsEx".equals(cls.getSimpleName())) {
                    Method method = cls.getDeclaredMethod("getDisplaySafeInsets", insets.getClass());
                    if (method == null) {
                        return safeInsets;
                    }
                    method.setAccessible(true);
                    safeInsets = (Rect) method.invoke(cls, insets);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return safeInsets;
    }

    /**
     * 小米刘海屏判断.
     *
     * @return true if ro.miui.notch is 1
     */
    public static boolean hasNotchXiaoMi(Activity activity) {
        // Reads the integer system property through reflection on SystemProperties.getInt with
        // default 0. Only the value 1 returns true, and a reflection failure gives false.
        boolean ret = false;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method getInt = cls.getMethod("getInt", String.class, int.class);
            int result = (int) getInt.invoke(cls, "ro.miui.notch", 0);
            if (result == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
