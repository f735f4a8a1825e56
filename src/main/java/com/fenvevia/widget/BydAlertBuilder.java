/*
 * Builds platform alert dialogs whose theme is fixed at construction. The marker theme ids are
 * replaced by a day/night theme id, which comes from an integer resource unless a theme attribute
 * overrides it. The setMessage and setTitle overrides only narrow the return type, so chained
 * calls keep this builder type. setTarViewCallback uses reflection to reach a platform helper that
 * hands over the message container view, and logs a warning where that helper is absent.
 */
package com.fenvevia.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.lang.reflect.Method;

public class BydAlertBuilder extends android.app.AlertDialog.Builder{
    private static final int BYD_ALERT_THEME_ID_PRE_DEFINED = 10;

    private static final int THEME_BYD_DEFAULT = 20;
    private static final int THEME_BYD_DEFAULT_LIGHT = 21;
    private static final int THEME_BYD_DEFAULT_NIGHT = 22;

    public static final int BYD_ALERT = 1;
    public static final String TAG = "BydAlertBuilder";

    public interface TargetViewCallback {
        void onCallBack(View view);
    }

    public BydAlertBuilder(Context context) {
        // Passing BYD_ALERT means the default constructor always gets the resolved default theme.
        this(context, BYD_ALERT);
    }

    public BydAlertBuilder(Context context, int themeId) {
        // The resolver is static because it must run before super(), and the theme cannot be
        // changed after the Builder is constructed.
        super(context, BydAlertBuilder.resolveSystemThemeId(context, themeId));
    }

    private static int resolveSystemThemeId(Context context, int originThemeId){
        TypedValue outValue = new TypedValue();
        int defaultThemeMode = context.getResources().getInteger(R.integer.byd_pvt_dialog_day_night_mode_theme_id);
        // The resource integer is only the fallback; an attribute resolved from the context's
        // theme replaces it.
        if(context.getTheme().resolveAttribute(R.attr.bydPvtDialogThemeModeId, outValue, true)){
            defaultThemeMode = outValue.data;
        }
        // For example, 1 or 10 becomes defaultThemeMode, while any other id, such as an explicit
        // style resource, passes through unchanged.
        if(originThemeId == BYD_ALERT || originThemeId == BYD_ALERT_THEME_ID_PRE_DEFINED) {
            return defaultThemeMode;
        }
        return originThemeId;
    }

    @Override
    public BydAlertBuilder setMessage(int messageId) {
        // The cast holds because the base Builder setters return the same builder instance.
        return (BydAlertBuilder)super.setMessage(messageId);
    }

    @Override
    public BydAlertBuilder setMessage(CharSequence message) {
        return (BydAlertBuilder) super.setMessage(message);
    }

    @Override
    public BydAlertBuilder setTitle(int titleId) {
        return (BydAlertBuilder) super.setTitle(titleId);
    }

    @Override
    public BydAlertBuilder setTitle(CharSequence title) {
        return (BydAlertBuilder) super.setTitle(title);
    }
    
    public BydAlertBuilder setTarViewCallback(TargetViewCallback callback){

            try {
                // The platform helper takes a Comparable as a generic callback carrying the message container view
                Class<?> helper = Class.forName("android.app.AlertDialogHelper");
                Method setMsgContainerViewCallBack = helper.getMethod("setMsgContainerViewCallBack",
                        android.app.AlertDialog.Builder.class, Comparable.class);
                // compareTo serves only as a one-argument callback, and the returned 0 just
                // satisfies its signature.
                Comparable<View> comparable = view -> {
                        callback.onCallBack(view);
                        return 0;
                };
                // The receiver is null because the helper method is invoked as static.
                setMsgContainerViewCallBack.invoke(null, this, comparable);
            }catch (Exception e){
                // Any failure, including a missing class or method, is only logged, and the
                // builder is still returned so chaining continues.
                Log.w(TAG, "本车机平台无法使用setTarViewCallback 方法", e);
            }

        return this;

    }

}
