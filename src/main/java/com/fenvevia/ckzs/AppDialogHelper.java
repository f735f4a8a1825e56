/*
 * Builds the app's modal screens in code on the host activity: a disclaimer overlay, a follow-up
 * usage guide dialog, a tip prompt with a QR image, and a full-screen image viewer. On first run,
 * showDisclaimerIfNeeded opens the disclaimer. Its agree button unlocks after a five-second
 * countdown, stores the acceptance flag and opens the usage guide, whose confirm button asks the
 * host for the overlay permission. Overlays are added to the root FrameLayout supplied through
 * Callbacks, and every countdown runs on the shared Handler. Tip state is kept in private
 * preferences, and loadDonateState must run before checkAndShowDonate or the stored click count is
 * not seen.
 */
package com.fenvevia.ckzs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/** App 弹窗辅助类：免责声明、使用须知、赞赏打赏 */
public final class AppDialogHelper {

    /**
     * Static holder so other code can read the disclaimer text without an instance of this helper.
     */
    public static final Companion Companion = new Companion();
    /**
     * Full disclaimer body shown inside the scrollable area of the disclaimer card; it is also
     * exposed through Companion.getDisclaimerText.
     */
    private static final String disclaimerText =
        "魔迪智声 App 免责声明\n" +
        "生效日期：2026年5月1日\n\n" +
        "欢迎使用\"魔迪智声\"（以下简称\"本App\"）。本App提供与汽车相关的参考工具与服务，可能包含语音交互等功能。使用前请仔细阅读本声明。一旦使用，即视为您已同意全部条款；若不同意，请立即停止使用并卸载本App。\n\n" +
        "1. 工具结果仅作参考，严禁作为专业依据\n" +
        "本App提供的所有计算结果均基于通用算法、公开数据或手机传感器得出，仅供日常参考。绝不可作为车辆维修、年检、保险理赔、法律纠纷等正式场景的依据。\n\n" +
        "2. 驾驶安全第一\n" +
        "部分功能可能在行车中使用。您有绝对责任遵守交通法规，切勿在驾驶过程中操作本app。\n\n" +
        "3. 语音与智能交互免责\n" +
        "受车内环境噪声、网络延迟、口音差异等因素影响，语音识别可能存在错误或延迟，由此导致的指令误执行等，开发者不承担责任。\n\n" +
        "4. OBD/蓝牙连接风险\n" +
        "OBD适配器为第三方硬件，其兼容性与质量不在本App负责范围内；读取车辆ECU数据存在极低概率的通信干扰风险。\n\n" +
        "5. 数据准确性不作保证\n" +
        "油耗、费用等计算依赖您自行输入的数据；位置、速度等由手机GPS及传感器提供，可能因环境信号影响而出现误差。\n\n" +
        "6. 第三方服务与内容\n" +
        "本App可能包含第三方服务链接，由其运营者独立负责，开发者不做任何担保。\n\n" +
        "7. 知识产权\n" +
        "本App界面、图标、代码及独创算法逻辑的知识产权均归开发者所有，未经书面许可禁止反编译、破解或商业利用。\n\n" +
        "8. 责任限制\n" +
        "开发者对因使用或无法使用本App导致的直接、间接损失不承担责任。\n\n" +
        "9. 声明更新\n" +
        "开发者有权随时修改本声明，继续使用视为同意新条款。\n\n" +
        "10. 争议解决\n" +
        "本声明适用中华人民共和国法律。\n\n" +
        "联系我们：contact@mail.example  微信：example_wechat  抖音：123456789";
    /**
     * Usage guide body for showUsageGuide; the leading spaces and blank lines are kept as written,
     * because the TextView renders them literally.
     */
    private final String usageGuideText = " // 使用须知全文\n \n                         使用前须知    \n              行车不可使用，注意行车安全\n\n\n1：只有比亚迪5.0  23控制器  5.1钛7  汉L 唐L  34控制器可用 自定义按键不可用  57 56控制器 谁有自己测试\n\n2：使用需要adb权限  重要事情说三遍 \n\n\n   需要adb权限    需要adb权限   需要adb权限\n   \n   重要提醒 开车不要使用，行车勿用！\n\n3：音频文件夹 在本地存储 ckzs_sounds 文件夹  把音频复制进去，如果没此文件夹 自己建\n\n4：首次使用 导入音频后，app 没刚才导入的音频卡片，需要停用下app运行，重新开启，卡片就会自动加载！\n\n5：开机自动启动   车机设置---DiLink--通用---应用管理---禁止自启动---找到   魔迪智声  绿色点灰   这样熄火后再 开机启动  \n\n\n";

    private final Activity activity;
    private final UiHelper ui;
    /**
     * Tip click counter; checkAndShowDonate shows the tip prompt only once this reaches 10, and
     * the prompt's close button resets it to 0 both here and in preferences.
     */
    int donateClickCount;
    /**
     * Loaded from preferences by loadDonateState, with 0 when the key is absent.
     */
    private long lastDonateTime;
    private long donateSkipTime;
    /**
     * Read only to pick the usage guide's window background through UiHelper.dialogBgColor;
     * setDarkMode changes it for later dialogs.
     */
    private boolean isDarkMode;
    /**
     * Shared handler that runs every countdown tick posted by this class.
     */
    private final Handler handler;
    final Callbacks callbacks;
    /**
     * Starts at 0, and showDonateDialog raises it to 1 the first time the prompt is built.
     */
    private int donateLoopCount;
    /**
     * Non-null while the tip overlay is attached; showDonateDialog checks it so a second prompt is
     * never stacked, and the close button sets it back to null.
     */
    View donateOverlay;

    /**
     * Host hooks this helper depends on for the root view, rounded backgrounds, preferences,
     * finishing the activity and the overlay permission request.
     */
    public interface Callbacks {
        FrameLayout getMainRoot();
        GradientDrawable roundedBg(int color, float radius);
        void finishActivity();
        SharedPreferences getSharedPreferences(String name, int mode);
        void requestOverlayPermission();
    }

    /**
     * Stores the collaborators only and builds no views; the tip state stays at zero until
     * loadDonateState is called.
     */
    public AppDialogHelper(Activity activity, UiHelper ui, boolean isDarkMode, Handler handler, Callbacks callbacks) {
        this.activity = activity;
        this.ui = ui;
        this.isDarkMode = isDarkMode;
        this.handler = handler;
        this.callbacks = callbacks;
    }

    /**
     * Converts density-independent pixels to pixels by delegating to UiHelper.
     */
    private final int dp(int value) {
        return getUi().dp(value);
    }

    private final float dp(float value) {
        return getUi().dp(value);
    }

    /**
     * Nothing is built once the activity is finishing or destroyed, since views added then would
     * never be shown.
     */
    public final void showDisclaimerDialog() {
        if (activity.isFinishing() || activity.isDestroyed()) return;

        final FrameLayout mainRoot = callbacks.getMainRoot();
        final FrameLayout overlay = new FrameLayout(activity);
        // Translucent black scrim over the whole root.
        overlay.setBackgroundColor(0x88000000);
        // Clickable, so touches on the dimmed area or the card stop here and the app beneath
        // cannot be used before agreeing.
        overlay.setClickable(true);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(20), dp(16), dp(20), dp(12));
        card.setBackground(callbacks.roundedBg(0xFF1A1A2E, dp(16.0f)));
        card.setElevation(dp(12.0f));

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.disclaimer_title));
        title.setTextSize(16);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        ScrollView scrollView = new ScrollView(activity);
        TextView text = new TextView(activity);
        text.setText(disclaimerText);
        text.setTextSize(12);
        text.setTextColor(Color.parseColor("#CCCCCC"));
        text.setPadding(0, dp(10), 0, dp(10));
        text.setLineSpacing(3, 1.0f);
        scrollView.addView(text);
        // Full width with a fixed 280dp height, so a disclaimer longer than that scrolls instead
        // of pushing the buttons off the card.
        card.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(280)));

        // Initial label matches the five-second countdown below; the first tick replaces it with
        // "4s" after one second.
        final TextView countdownText = new TextView(activity);
        countdownText.setText("5s");
        countdownText.setTextSize(13);
        countdownText.setTextColor(Color.parseColor("#FF8800"));
        countdownText.setTypeface(Typeface.DEFAULT_BOLD);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setPadding(0, dp(4), 0, dp(8));
        card.addView(countdownText);
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, dp(4), 0, 0);

        final TextView agreeBtn = new TextView(activity);
        agreeBtn.setText(activity.getString(R.string.disclaimer_agree));
        agreeBtn.setTextSize(13);
        agreeBtn.setTextColor(0xFFFFFFFF);
        agreeBtn.setPadding(dp(20), dp(8), dp(20), dp(8));
        agreeBtn.setBackground(callbacks.roundedBg(0xFF4CAF50, dp(6.0f)));
        // The agree button starts disabled and dimmed, and gets no click listener until the
        // countdown ends.
        agreeBtn.setEnabled(false);
        agreeBtn.setAlpha(0.4f);

        TextView exitBtn = new TextView(activity);
        exitBtn.setText(activity.getString(R.string.disclaimer_exit));
        exitBtn.setTextSize(13);
        exitBtn.setTextColor(0xFFFFFFFF);
        exitBtn.setPadding(dp(20), dp(8), dp(20), dp(8));
        exitBtn.setBackground(callbacks.roundedBg(0xFF666666, dp(6.0f)));

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-2, -2);
        btnLp.setMargins(dp(8), 0, dp(8), 0);
        btnRow.addView(agreeBtn, btnLp);
        btnRow.addView(exitBtn, btnLp);
        card.addView(btnRow);

        // The card is 480dp wide, takes the height of its content and is centred on the scrim.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dp(480), -2);
        flp.gravity = Gravity.CENTER;
        overlay.addView(card, flp);
        // Matches the root in both directions, so the scrim covers the whole screen.
        mainRoot.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        // Exit removes the overlay before finishing, so nothing is accepted or stored and the
        // disclaimer shows again on the next launch.
        exitBtn.setOnClickListener(v -> { mainRoot.removeView(overlay); callbacks.finishActivity(); });

        // A mutable int box lets the anonymous Runnable decrement the shared count across ticks.
        final Ref.IntRef remaining = new Ref.IntRef();
        remaining.element = 5;
        final Handler cdHandler = handler;
        Runnable cdRunnable = new Runnable() {
            @Override
            public void run() {
                // If the activity is going away the tick returns without reposting, which ends the
                // countdown.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Trace from 5: ticks at one, two, three and four seconds show 4s, 3s, 2s and 1s;
                // the tick at five seconds reaches 0 and unlocks the button.
                remaining.element--;
                if (remaining.element > 0) {
                    countdownText.setText(remaining.element + "s");
                    cdHandler.postDelayed(this, 1000);
                } else {
                    countdownText.setText("");
                    agreeBtn.setEnabled(true);
                    agreeBtn.setAlpha(1.0f);
                    agreeBtn.setOnClickListener(v -> {
                        // Stores acceptance under "disclaimer_accepted" in "ckzs_prefs", the same
                        // key showDisclaimerIfNeeded reads; apply writes asynchronously.
                        callbacks.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).edit().putBoolean("disclaimer_accepted", true).apply();
                        mainRoot.removeView(overlay);
                        showUsageGuide();
                    });
                }
            }
        };
        // The first tick is delayed by one second, so the starting "5s" label stays visible for a
        // full second.
        cdHandler.postDelayed(cdRunnable, 1000);
    }

    public final void showDisclaimerIfNeeded() {
        // A missing key defaults to false, so a fresh install or cleared data shows the
        // disclaimer.
        if (!callbacks.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).getBoolean("disclaimer_accepted", false)) {
            showDisclaimerDialog();
        }
    }

    /**
     * Only reached from the disclaimer's agree button. It shows a non-cancelable dialog whose
     * confirm button stays locked for five seconds, then requests the overlay permission.
     */
    private final void showUsageGuide() {
        FrameLayout container = new FrameLayout(activity);
        ScrollView scrollView = new ScrollView(activity);
        TextView guideText = new TextView(activity);
        guideText.setText(usageGuideText);
        guideText.setTextSize(14);
        guideText.setTextColor(0xFFFFFFFF);
        guideText.setPadding(dp(24), dp(16), dp(24), dp(16));
        guideText.setLineSpacing(4, 1.0f);
        scrollView.addView(guideText);
        scrollView.setBackgroundColor(0xFF1A1A2E);
        container.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));
        final TextView countdownText = new TextView(activity);
        countdownText.setText("5s");
        countdownText.setTextSize(14);
        countdownText.setTextColor(Color.parseColor("#FF8800"));
        countdownText.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams cdlp = new FrameLayout.LayoutParams(-2, -2);
        // Pins the countdown label to the bottom end corner above the scrolling text.
        cdlp.gravity = Gravity.END | Gravity.BOTTOM;
        cdlp.setMarginEnd(dp(16));
        cdlp.bottomMargin = dp(16);
        countdownText.setLayoutParams(cdlp);
        container.addView(countdownText);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.before_use_title))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.before_use_got_it), (d, w) -> callbacks.requestOverlayPermission())
                .create();
        // The dialog is shown first because AlertDialog creates its window and buttons only after
        // show(); the code below needs both.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) { View dv = window.getDecorView(); if (dv != null) dv.setBackgroundColor(getUi().dialogBgColor(isDarkMode())); }
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setEnabled(false);
        positiveBtn.setAlpha(0.4f);

        // Same five-step countdown as the disclaimer, enabling the confirm button after about five
        // seconds.
        final Ref.IntRef remaining = new Ref.IntRef();
        remaining.element = 5;
        final Handler cdHandler = handler;
        Runnable cdRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                remaining.element--;
                if (remaining.element > 0) { countdownText.setText(remaining.element + "s"); cdHandler.postDelayed(this, 1000); }
                else { countdownText.setText(""); positiveBtn.setEnabled(true); positiveBtn.setAlpha(1.0f); }
            }
        };
        cdHandler.postDelayed(cdRunnable, 1000);
    }

    /**
     * Reads the stored tip state from "ckzs_prefs" into the fields, with 0 for any missing key.
     */
    public final void loadDonateState() {
        SharedPreferences p = callbacks.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE);
        lastDonateTime = p.getLong("last_donate_time", 0);
        donateClickCount = p.getInt("donate_click_count", 0);
        donateSkipTime = p.getLong("donate_skip_time", 0);
    }

    public final void checkAndShowDonate() {
        // Reads the license from the "ckzs" preferences file, a different file from the
        // "ckzs_prefs" one the tip state uses.
        SharedPreferences sp = callbacks.getSharedPreferences("ckzs", Context.MODE_PRIVATE);
        String code = sp.getString("license_code", null);
        // Any non-blank stored license code skips the prompt entirely.
        if (code != null && !StringsKt.isBlank(code)) return;
        if (donateClickCount < 10) return;
        showDonateDialog();
    }

    public final void showDonateDialog() {
        if (donateOverlay != null) return;
        // Raises the counter to 1 only when it is 0, so a counter already above zero keeps its
        // value.
        if (donateLoopCount == 0) donateLoopCount = 1;
        donateOverlay = new FrameLayout(activity);
        final FrameLayout overlay = (FrameLayout) donateOverlay;
        overlay.setBackgroundColor(0xDD000000);
        // Clickable, so touches on the scrim are consumed and never reach the screen beneath.
        overlay.setClickable(true);
        LinearLayout dialog = new LinearLayout(activity);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setGravity(Gravity.CENTER);
        dialog.setPadding(dp(20), dp(14), dp(20), dp(10));
        dialog.setBackground(callbacks.roundedBg(0xFFFFFFFF, dp(16.0f)));
        dialog.setElevation(dp(12.0f));
        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.appreciate_tip));
        title.setTextSize(14);
        title.setTextColor(0xFF333333);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        dialog.addView(title);
        try {
            // The QR image is optional: if decoding returns null or throws, the prompt is shown
            // without it.
            Bitmap qr = BitmapFactory.decodeResource(activity.getResources(), R.drawable.qrcode);
            if (qr != null) { ImageView qrView = new ImageView(activity); qrView.setImageBitmap(qr); qrView.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams qrlp = new LinearLayout.LayoutParams(dp(200), dp(200)); qrlp.gravity = Gravity.CENTER; qrlp.topMargin = dp(8); qrView.setLayoutParams(qrlp); dialog.addView(qrView); }
        } catch (Exception ignored) {}
        LinearLayout btnRow = new LinearLayout(activity);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        btnRow.setPadding(0, dp(8), 0, 0);
        final FrameLayout mainRoot = callbacks.getMainRoot();
        final TextView cdBtn = new TextView(activity);
        // Label starts at the three-second countdown value, with the button unclickable and dimmed
        // until the countdown runnable changes it.
        cdBtn.setText("3s");
        cdBtn.setTextSize(13);
        cdBtn.setTextColor(0xFFFFFFFF);
        cdBtn.setPadding(dp(16), dp(6), dp(16), dp(6));
        cdBtn.setBackground(callbacks.roundedBg(0xFF4CAF50, dp(6.0f)));
        cdBtn.setClickable(false);
        cdBtn.setAlpha(0.4f);
        TextView closeBtn = new TextView(activity);
        closeBtn.setText(activity.getString(R.string.close));
        closeBtn.setTextSize(13);
        closeBtn.setTextColor(0xFF666666);
        closeBtn.setPadding(dp(16), dp(6), dp(16), dp(6));
        closeBtn.setBackground(callbacks.roundedBg(0xFFDDDDDD, dp(6.0f)));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
        clp.leftMargin = dp(12);
        closeBtn.setLayoutParams(clp);
        // Closing resets the click count in memory and in preferences, so checkAndShowDonate stays
        // quiet until the count reaches 10 again.
        closeBtn.setOnClickListener(v -> {
            donateClickCount = 0;
            callbacks.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE).edit().putInt("donate_click_count", 0).apply();
            mainRoot.removeView(overlay);
            donateOverlay = null;
        });
        final Ref.IntRef remaining = new Ref.IntRef();
        remaining.element = 3;
        // The runnable gets the count, the button, this helper, the root and the overlay, and its
        // first run is posted one second later.
        Runnable cdCountdown = new DonateCountdownRunnable(remaining, cdBtn, this, mainRoot, overlay);
        handler.postDelayed(cdCountdown, 1000);
        btnRow.addView(cdBtn);
        btnRow.addView(closeBtn);
        dialog.addView(btnRow);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-2, -2);
        flp.gravity = Gravity.CENTER;
        overlay.addView(dialog, flp);
        // The overlay is attached last, after the countdown is already posted, and matches the
        // root size.
        mainRoot.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Shows a bundled image full screen in a cancelable dialog; if decoding fails or throws,
     * nothing is shown.
     */
    public final void showMz01Image() {
        try {
            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mz01);
            if (bm == null) return;
            ImageView iv = new ImageView(activity); iv.setImageBitmap(bm); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout c = new FrameLayout(activity); c.setBackgroundColor(0xDD000000);
            FrameLayout.LayoutParams ivlp = new FrameLayout.LayoutParams(-1, -1);
            // 40dp margins on all sides leave a strip of the dark background around the image.
            ivlp.setMargins(dp(40), dp(40), dp(40), dp(40)); c.addView(iv, ivlp);
            AlertDialog d = new AlertDialog.Builder(activity).setView(c).setCancelable(true).show();
            // Tapping anywhere in the container, image included, dismisses the dialog, just as
            // back does.
            c.setOnClickListener(v -> d.dismiss());
        } catch (Exception ignored) {}
    }

    public final Activity getActivity() { return activity; }

    public final int getDonateClickCount() { return donateClickCount; }

    public final void setDonateClickCount(int value) { donateClickCount = value; }

    public final Handler getHandler() { return handler; }

    public final boolean isDarkMode() { return isDarkMode; }

    public final void setDarkMode(boolean darkMode) { isDarkMode = darkMode; }

    public static final class Companion {
        private Companion() {}

        /**
         * Returns the same static text the disclaimer overlay displays.
         */
        public final String getDisclaimerText() { return disclaimerText; }
    }

    public final UiHelper getUi() { return ui; }
}
