package com.fenvevia.widget.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.fenvevia.widget.R;

import java.lang.reflect.Method;

/**
 * Static helpers that read device, theme and layout attributes for the widgets.
 */
public class ViewUtil {

    private static final int ID_NULL = 0; // No style resource
    static final int BYD_COMPCAT_SCREEN = 1; // Compact screen type
    static final int BYD_DEFAULT_SCREEN = 0; // Default screen type
    static final int BYD_EXPANDED_SCREEN = 2; // Expanded screen type
    static final int BYD_DEVICE_CTRL_DEFAULT = 0; // Default control way
    static final int BYD_DEVICE_CTRL_REMOTE = 1; // Controlled by remote control devices
    static final int BYD_DEVICE_CTRL_MIXED = 2; // Mixed control way
    private static final String TAG = "ViewUtil";
    private static final int SEAT_ROW_1_RIGHT = 2;
    private static boolean mIsRightRudder;
    private static boolean mInitRudderInfoComplete;

    /**
     * Whether the layout direction of the primary locale of the view's configuration is RTL
     *
     * @return true if the layout direction is RTL
     */
    public static boolean isLayoutRtl(View view) {
        return (TextUtils.getLayoutDirectionFromLocale(
                view.getContext().getResources().getConfiguration().getLocales()
                        .get(0)) == View.LAYOUT_DIRECTION_RTL
        );
    }

    /**
     * Get the current state of the driver seat
     *
     * @return is right rudder
     */
    public static boolean isRightRudder() {
        // The property is read on the first call only, so later changes to it are not seen in this
        // process.
        if (!mInitRudderInfoComplete) {
            // An unset property reads as "", and a failed lookup as null; both leave the result
            // false.
            if (!TextUtils.isEmpty(getVehicleRudderInfo())) {
                // Only the value 2 (SEAT_ROW_1_RIGHT) counts as right; any other number gives
                // false.
                mIsRightRudder =
                        SEAT_ROW_1_RIGHT == Integer.parseInt(getVehicleRudderInfo());
            }
            // Set even when the property was empty, so an unset property is not looked up again.
            mInitRudderInfoComplete = true;
        }
        return mIsRightRudder;
    }

    /**
     * Get the right hand drive state value of SystemProperties
     *
     * @return value of SystemProperties
     */
    private static String getVehicleRudderInfo() {
        return invokeSystemProperties("persist.sys.vehicle_rudder_info");
    }

    /**
     * Get the value of parameter from SystemProperties
     *
     * @param key which stands for a parameter
     * @return value of parameter
     */
    public static String invokeSystemProperties(String key) {
        Class<?> spCls;
        String value;
        try {
            // SystemProperties is reached by reflection, and any failure returns null instead of
            // throwing.
            spCls = Class.forName("android.os.SystemProperties");
            Method method = spCls.getDeclaredMethod("get", String.class, String.class);
            method.setAccessible(true);
            // The target is null because get is static; the "" default makes an unset key return
            // an empty string.
            value = (String) method.invoke(null, key, "");
            Log.d(TAG, "SystemProperties Value of " + key + " is " + value);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return value;
    }

    /**
     * Returns BYD_DEVICE_CTRL_DEFAULT when attrs is null or when no layout, style or theme value
     * sets bydDeviceCtrlWay.
     */
    public static int getDeviceCtrlWay(Context context, AttributeSet attrs, int defStyleAttr) {
        int mDeviceCtrlWay = BYD_DEVICE_CTRL_DEFAULT;
        if (attrs == null) {
            return mDeviceCtrlWay;
        }
        // defStyleRes is 0, so only the layout attributes and the style that defStyleAttr points
        // to are searched.
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.BydDeviceProperties, defStyleAttr, 0);
        mDeviceCtrlWay = array.getInt(
                R.styleable.BydDeviceProperties_bydDeviceCtrlWay, BYD_DEVICE_CTRL_DEFAULT);
        array.recycle();
        return mDeviceCtrlWay;
    }

    /**
     * A style set on the layout element wins over the theme's default style for defStyleAttr.
     * Returns ID_NULL (0) when attrs is null or neither is found.
     */
    public static int getCurrentWidgetExplicitStyle(Context context,
                                                    AttributeSet attrs, int defStyleAttr) {
        if (attrs == null) {
            return ID_NULL;
        }
        int styleId = ID_NULL;
        // Obtain whether the layout file configures the style value
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // getExplicitStyle exists from API 29 on; on older releases only the theme fallback is
            // used.
            styleId = context.getTheme().getExplicitStyle(attrs);
        }
        // If the style value is not configured in the layout file, obtain the style value
        // configured in the theme
        if (styleId == ID_NULL) {
            TypedValue value = new TypedValue();
            // With resolveRefs true, resourceId is the style resource that the attribute points
            // to.
            if (context.getTheme().resolveAttribute(defStyleAttr, value, true)) {
                styleId = value.resourceId;
            }
        }
        return styleId;
    }

    public static int getScreenType(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.bydDeviceType, value, true)) {
            // data holds the attribute's integer value, which is compared against the BYD_*_SCREEN
            // constants. An unset attribute gives BYD_DEFAULT_SCREEN.
            return value.data;
        } else {
            return BYD_DEFAULT_SCREEN;
        }
    }

    public static boolean isCompatScreen(int screenType) {
        return screenType == BYD_COMPCAT_SCREEN;
    }

    public static boolean isDefaultScreen(int screenType) {
        return screenType == BYD_DEFAULT_SCREEN;
    }

    public static boolean isExpandedScreen(int screenType) {
        return screenType == BYD_EXPANDED_SCREEN;
    }

    public static boolean isMixedControlDevices(int ctrlWay) {
        return ctrlWay == BYD_DEVICE_CTRL_MIXED;
    }

    public static boolean isRemoteControlDevices(int ctrlWay) {
        return ctrlWay == BYD_DEVICE_CTRL_REMOTE;
    }
}
