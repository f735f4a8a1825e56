/*
 * BydAlertDialog is a themed alert dialog that hands its title, message or custom view, and
 * buttons to a BydAlertController built over its window. The controller's parameters are applied
 * once in onCreate, so every setter called before the first show takes effect. The static theme id
 * chosen by resolveDialogTheme is passed to each new controller. While the dialog is shown, a
 * ComponentCallbacks listener on the context forwards configuration changes to the controller, and
 * it is removed again when the window detaches. The nested Builder creates the dialog at once and
 * forwards to it.
 */
package com.fenvevia.widget;

import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

public class BydAlertDialog extends Dialog implements DialogInterface {

    private static final String TAG = "BydAlertDialog";

    private BydAlertController mController = null;

    /**
     * Static, so it is shared by every dialog in the process. It starts at THEME_BYD_DEFAULT (20)
     * and is overwritten only when resolveDialogTheme finds the theme attribute. A dialog built
     * with the two-argument constructor gets whatever value the last resolveDialogTheme call left
     * here.
     */
    private static int mBydThemeId = BydAlertDialog.THEME_BYD_DEFAULT;
    public static final int THEME_BYD_DEFAULT_NIGHT = 22;
    public static final int THEME_BYD_DEFAULT_LIGHT = 21;
    public static final int THEME_PAD_BYD_DEFAULT = 30;
    public static final int THEME_PAD_BYD_DEFAULT_LIGHT = 31;
    public static final int THEME_PAD_BYD_DEFAULT_NIGHT = 32;
    public static final int THEME_BYD_DEFAULT = 20;

    public static int mLastUiMode;
    /**
     * mIsSetMessage and mIsSetView make the message and the custom view exclusive: whichever
     * setter runs first wins, and the other setter is then ignored without notice.
     */
    private boolean mIsSetMessage;
    private boolean mIsSetView;
    private ComponentCallbackListener mComponentCallbackListener;

    public BydAlertDialog(Context context) {
        // resolveDialogTheme runs before the super call and also updates mBydThemeId, which the
        // two-argument constructor then passes to the controller.
        this(context, resolveDialogTheme(context));
    }

    public BydAlertDialog(Context context, int themeResId) {
        super(context, themeResId);

        mLastUiMode = context.getResources().getConfiguration().uiMode;
        
        TypedValue outValue = new TypedValue();
        // If the dialog theme names a layout through android:layout, it is set as the content view
        // before the controller is built over the window.
        this.getContext().getTheme().resolveAttribute(android.R.attr.layout, outValue, true);
        if (outValue.resourceId != 0) {
            setContentView(outValue.resourceId);
        }

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Both dimensions wrap the content, so the dialog sizes itself to its layout rather
            // than filling the screen width.
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }

        // The controller must be created after the content view and window attributes are set,
        // because it is given this window.
        mController = new BydAlertController(getContext(), window, this);
        mController.setThemeId(mBydThemeId);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow: ");
    }


    /**
     * Maps the bydPvtDialogThemeModeId attribute to a style. For example, a value of 31 gives
     * Theme_Byd_Pad_AlertDialog_Light, while 20 or an unknown value such as 99 keeps
     * Theme_Byd_AlertDialog_DayNight. If the attribute does not resolve, the previous static id is
     * kept, so an earlier context's choice can carry over.
     */
    public static int resolveDialogTheme(Context context) {
        int theme = R.style.Theme_Byd_AlertDialog_DayNight;
        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.bydPvtDialogThemeModeId, outValue, true)) {
            mBydThemeId = outValue.data;
        }
        switch (mBydThemeId) {
            case THEME_BYD_DEFAULT_LIGHT:
                theme = R.style.Theme_Byd_AlertDialog_Light;
                break;
            case THEME_BYD_DEFAULT_NIGHT:
                theme = R.style.Theme_Byd_AlertDialog;
                break;
            case THEME_PAD_BYD_DEFAULT:
                theme = R.style.Theme_Byd_Pad_AlertDialog_DayNight;
                break;
            case THEME_PAD_BYD_DEFAULT_LIGHT:
                theme = R.style.Theme_Byd_Pad_AlertDialog_Light;
                break;
            case THEME_PAD_BYD_DEFAULT_NIGHT:
                theme = R.style.Theme_Byd_Pad_AlertDialog;
                break;
            case THEME_BYD_DEFAULT:
            default:
                break;
        }
        return theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once, on the first show, so every setter and Builder call made before then is
        // applied here.
        mController.setParams();
    }

    /**
     * 设置中间message文本
     *
     * @param message message文本
     */
    public BydAlertDialog setMessage(CharSequence message) {
        // The check is skipped if a custom view was set first, and the message panel is then never
        // shown.
        if (mController != null && !mIsSetView) {
            mIsSetMessage = true;
            mController.setVisible(mController.mDefaultContentPanel, true);
            mController.setMessage(message);
        }
        return this;
    }

    /**
     * 设置自定义View
     *
     * @param resId View id
     */
    public BydAlertDialog setView(@LayoutRes int resId) {
        // Inflating with a null root means the layout_ attributes on the resource's root view are
        // not applied.
        View view = LayoutInflater.from(getContext()).inflate(resId, null);
        setView(view);
        return this;
    }

    /**
     * 设置自定义View
     *
     * @param view View对象
     */
    public BydAlertDialog setView(View view) {
        // The custom view is ignored if setMessage was called first.
        if (mController != null && !mIsSetMessage) {
            mIsSetView = true;
            mController.setVisible(mController.mCustomContentPanel, true);
            mController.setView(view);
        }
        return this;
    }

    /**
     * 设置Title文本
     *
     * @param resId title
     */
    public BydAlertDialog setTitle(int resId, CharSequence title) {
        // resId is a drawable resource for the title icon, not a string id; it is loaded through
        // ContextCompat and passed with the text.
        setTitle(ContextCompat.getDrawable(getContext(), resId), title);
        return this;
    }

    public BydAlertDialog setTitle(Drawable drawable, CharSequence title) {
        if (mController != null) {
            mController.setVisible(mController.mTitlePanel, true);
            mController.setTitle(drawable, title);
        }
        return this;
    }

    /**
     * 设置自定义Title
     *
     * @param view title
     */
    public BydAlertDialog setCustomTitle(@Nullable View view) {
        if (mController != null) {
            mController.setVisible(mController.mTitlePanel, true);
            mController.setCustomTitle(view);
        }
        return this;
    }

    public BydAlertDialog setButtonPanel(View customButtonPanel) {
        if (mController != null) {
            mController.setButtonPanel(customButtonPanel);
        }
        return this;
    }

    /**
     * Returns null when there is no controller; otherwise the controller decides which button
     * matches whichButton.
     */
    public Button getButton(int whichButton) {
        if (mController != null) {
            return mController.getButton(whichButton);
        }
        return null;
    }

    public BydAlertDialog setIconClickListener(View.OnClickListener onClickListener) {
        if (mController != null) {
            mController.setOnClickListener(onClickListener);
        }
        return this;
    }

    @Override
    public void show() {
        // The dialog is shown first, and the configuration listener is registered only afterwards.
        super.show();

        // register ComponentCallbacks
        if (mComponentCallbackListener == null) {
            mComponentCallbackListener = new ComponentCallbackListener();
        }
        // The same listener object is reused across shows; it is removed first so that a second
        // show before the window detaches does not register it twice.
        getContext().unregisterComponentCallbacks(mComponentCallbackListener);
        getContext().registerComponentCallbacks(mComponentCallbackListener);

        // set listener for ui mode changed
        mComponentCallbackListener.setOnUiModeChangeListener(configuration -> {
            if (mController != null) {
                mController.onConfigurationChanged(configuration);
            }
        });
    }


    // 销毁时，移除监听
    @Override
    public void onDetachedFromWindow() {
        // This balances the registration in show, so the context does not keep calling into a
        // dialog that is no longer on screen.
        super.onDetachedFromWindow();
        // unregister ComponentCallbacks
        getContext().unregisterComponentCallbacks(mComponentCallbackListener);
    }


    /**
     * Static nested class, so it holds no implicit reference to the dialog. It keeps a single
     * listener, replaced on each set call, and does nothing until one is set.
     */
    static class ComponentCallbackListener implements ComponentCallbacks {

        private OnUiModeChangeListener listener;

        public void setOnUiModeChangeListener(OnUiModeChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (listener != null) {
                listener.onUiModeChanged(newConfig);
            }
        }

        @Override
        public void onLowMemory() {

        }

        public interface OnUiModeChangeListener {
            void onUiModeChanged(Configuration newConfig);
        }

    }


    /**
     *
     * 建造者模式
     *
     */
    public static class Builder {
        private BydAlertDialog mDialog;
        /**
         * Holds a context wrapped in the resolved dialog theme, used to look up string ids, and
         * the dialog's controller, which the button setters write to through mAlertRef.
         */
        private final BydAlertController.AlertParams P;

        public Builder(Context context) {
            mDialog = new BydAlertDialog(context);
            P = new BydAlertController.AlertParams(new ContextThemeWrapper(context,
                    resolveDialogTheme(context)), mDialog.mController);
        }

        public BydAlertDialog create() {
            return mDialog;
        }

        public BydAlertDialog show() {
            mDialog.show();
            return mDialog;
        }

        /**
         * 设置积极(确认)按钮及监听器
         */
        public Builder setPositiveButton(@StringRes int textId, final OnClickListener listener) {
            // The string id is resolved against P's themed context.
            setPositiveButton(P.mContext.getText(textId), listener);
            return this;
        }

        /**
         * 设置积极(确认)按钮及监听器
         */
        public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
            // The short forms pass true, so by default a click on the button closes the dialog.
            setPositiveButton(text, true, listener);
            return this;
        }

        /**
         * 设置积极(确认)按钮及监听器
         */
        public Builder setPositiveButton(@StringRes int textId, boolean isClickToClose, final OnClickListener listener) {
            setPositiveButton(P.mContext.getText(textId), isClickToClose, listener);
            return this;
        }

        /**
         * 设置积极(确认)按钮及监听器
         */
        public Builder setPositiveButton(CharSequence text, boolean isClickToClose, final OnClickListener listener) {
            // Shows the button panel and stores the text, listener and close flag on the
            // controller rather than on a view, so they are read later by the controller. Calling
            // it again overwrites the earlier values.
            if (P.mAlertRef != null) {
                P.mAlertRef.get().setVisible(P.mAlertRef.get().mButtonPanel, true);
                P.mAlertRef.get().mButtonPositiveText = text;
                P.mAlertRef.get().mPositiveButtonListener = listener;
                P.mAlertRef.get().mIsClickPositiveBtnToClose = isClickToClose;
            }
            return this;
        }

        /**
         * 设置消极(取消)按钮及监听器
         */
        public Builder setNegativeButton(@StringRes int textId, final OnClickListener listener) {
            setNegativeButton(P.mContext.getText(textId), listener);
            return this;
        }

        /**
         * 设置消极(取消)按钮及监听器
         */
        public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
            setNegativeButton(text, true, listener);
            return this;
        }

        /**
         * 设置消极(取消)按钮及监听器
         */
        public Builder setNegativeButton(@StringRes int textId, boolean isClickToClose, final OnClickListener listener) {
            setNegativeButton(P.mContext.getText(textId), isClickToClose, listener);
            return this;
        }

        /**
         * 设置消极(取消)按钮及监听器
         */
        public Builder setNegativeButton(CharSequence text, boolean isClickToClose, final OnClickListener listener) {
            // Same pattern as the positive button, writing the negative-button fields.
            if (P.mAlertRef != null) {
                P.mAlertRef.get().setVisible(P.mAlertRef.get().mButtonPanel, true);
                P.mAlertRef.get().mButtonNegativeText = text;
                P.mAlertRef.get().mNegativeButtonListener = listener;
                P.mAlertRef.get().mIsClickNegativeBtnToClose = isClickToClose;
            }
            return this;
        }

        /**
         * 设置中立按钮及监听器
         */
        public Builder setNeutralButton(@StringRes int textId, final OnClickListener listener) {
            setNeutralButton(P.mContext.getText(textId), listener);
            return this;
        }

        /**
         * 设置中立按钮及监听器
         */
        public Builder setNeutralButton(CharSequence text, final OnClickListener listener) {
            setNeutralButton(text, true, listener);
            return this;
        }

        /**
         * 设置中立按钮及监听器
         */
        public Builder setNeutralButton(@StringRes int textId, boolean isClickToClose, final OnClickListener listener) {
            setNeutralButton(P.mContext.getText(textId), isClickToClose, listener);
            return this;
        }

        /**
         * 设置中立按钮及监听器
         */
        public Builder setNeutralButton(CharSequence text, boolean isClickToClose, final OnClickListener listener) {
            // Same pattern again, writing the neutral-button fields.
            if (P.mAlertRef != null) {
                P.mAlertRef.get().setVisible(P.mAlertRef.get().mButtonPanel, true);
                P.mAlertRef.get().mButtonNeutralText = text;
                P.mAlertRef.get().mNeutralButtonListener = listener;
                P.mAlertRef.get().mIsClickNeutralBtnToClose = isClickToClose;
            }
            return this;
        }

        public Builder setButtonPanel(View customButtonPanel) {
            if (mDialog != null) {
                mDialog.setButtonPanel(customButtonPanel);
            }
            return this;
        }

        public Builder setTitle(int resId, CharSequence title) {
            if (mDialog != null) {
                mDialog.setTitle(resId, title);
            }
            return this;
        }

        public Builder setTitle(Drawable drawable, CharSequence title) {
            if (mDialog != null) {
                mDialog.setTitle(drawable, title);
            }
            return this;
        }

        public Builder setIconClickListener(View.OnClickListener onClickListener) {
            if (mDialog != null) {
                mDialog.setIconClickListener(onClickListener);
            }
            return this;
        }

        public Builder setCustomTitle(@Nullable View view) {
            if (mDialog != null) {
                mDialog.setCustomTitle(view);
            }
            return this;
        }

        public Builder setMessage(CharSequence message) {
            if (mDialog != null) {
                mDialog.setMessage(message);
            }
            return this;
        }

        public Builder setView(@LayoutRes int resId) {
            if (mDialog != null) {
                mDialog.setView(resId);
            }
            return this;
        }

        public Builder setView(View view) {
            if (mDialog != null) {
                mDialog.setView(view);
            }
            return this;
        }

    }

}
