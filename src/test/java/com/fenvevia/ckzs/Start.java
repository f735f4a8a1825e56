package com.fenvevia.ckzs;

import adbd.AdbDaemon;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: runs one Activity of the app in Robolectric (the Android host), lets its
 * main looper run a few seconds, prints the texts on screen and saves a PNG of the window.
 * -Dactivity=MainActivity (default) or ExternalVoiceActivity, or a full class name; -Dqualifiers=
 * Robolectric device qualifiers (e.g. w1280dp-h720dp-land), none by default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        if (!name.contains(".")) {
            name = (name.equals("ExternalVoiceActivity") ? "com.fenvevia.externalvoicebroadcast." : "com.fenvevia.ckzs.") + name;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // The car's side: its adbd (the user allows debugging) and the core service, which the
        // car's ADB would launch with app_process; here its server runs in this process.
        try (AdbDaemon adbd = new AdbDaemon(true)) {
            CoreService.INSTANCE.start(RuntimeEnvironment.getApplication());
            try {
                show(type);
            } finally {
                CoreService.INSTANCE.stop();
            }
        }
    }

    private void show(Class<? extends Activity> type) throws Exception {
        // As on a device: external storage exists and the app's uid owns its package
        // (Environment.isExternalStorageManager reads both).
        ShadowEnvironment.addExternalDir("sdcard");
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": texts on screen");
        printTexts(root);

        int width = root.getWidth() > 0 ? root.getWidth() : 1280;
        int height = root.getHeight() > 0 ? root.getHeight() : 720;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // Windows opened on top of the activity (dialogs, popups), each where its params place it.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window == root || !window.isShown()) {
                continue;
            }
            printTexts(window);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            Rect frame = new Rect();
            Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, width, height), lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/start-" + type.getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
