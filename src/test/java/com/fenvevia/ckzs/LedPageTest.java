package com.fenvevia.ckzs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The LED page, built by LedPageBuilder.build() in a plain Activity, driving the stand-in strip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LedPageTest {
    Activity activity;
    LedPageBuilder page;
    BluetoothDevice device;
    final boolean[] closed = {false};

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The strip is put in range before the manager is set up. The manager is one shared
        // instance, so it is disconnected first to drop any connection left by an earlier test.
        device = LedControlTest.stripInRange(activity.getApplication());
        LedControlManager.INSTANCE.disconnect();
        LedControlManager.INSTANCE.init(activity);
        page = new LedPageBuilder(activity, new UiHelper(activity), true, new Handler(Looper.getMainLooper()));
        // The callback is a Kotlin function returning Unit, so a Java lambda has to return
        // Unit.INSTANCE explicitly.
        page.setOnClose(() -> { closed[0] = true; return kotlin.Unit.INSTANCE; });
        activity.setContentView(page.build());
        LinkageManager.INSTANCE.stopMonitoring();
        // what MainActivityLedListener does: the page shows state and found devices
        LedControlManager.INSTANCE.setLedListener(new LedControlManager.LedListener() {
            @Override public void onState(String s) { page.tvStatus.setText(s); }
            @Override public void onDeviceFound(String addr, String name, int rssi) { page.onDeviceFound(addr, name, rssi); }
            @Override public void onError(String e) { page.tvStatus.setText("错误: " + e); }
        });
        // Runs whatever build() and init() left queued on the main looper before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titleClosesThePageAndTheDotsMatchTheSixPages() throws Exception {
        // The title bar is the content layout's first child, and its first child is the tappable
        // title.
        ViewGroup bar = (ViewGroup) page.getContentLayout().getChildAt(0);
        bar.getChildAt(0).performClick();
        assertTrue(closed[0]);
        // pageDotViews is private, so the dot count is read by reflection; there is one dot per
        // page.
        Field dots = LedPageBuilder.class.getDeclaredField("pageDotViews");
        dots.setAccessible(true);
        assertEquals(6, ((List<?>) dots.get(page)).size());
    }

    @Test
    public void scanListsTheStripAndTappingItConnects() {
        page.getBtnScan().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // deviceScroll wraps the row list. One strip is in range, so the scan adds exactly one
        // row.
        ViewGroup list = (ViewGroup) ((ViewGroup) findDeviceScroll()).getChildAt(0);
        assertEquals(1, list.getChildCount());
        TextView row = (TextView) list.getChildAt(0);
        assertTrue(row.getText().toString().startsWith("LED-96x16 [" + LedControlTest.ADDR + "]"));

        row.performClick();
        // The connection only completes once the strip answers, so readiness is checked after
        // this.
        LedControlTest.stripAnswers(device);
        assertTrue(LedControlManager.INSTANCE.isReady());
        assertEquals("已连接", page.getTvStatus().getText().toString());

        // what MainActivity's Listener does on onConnected / onEngineApiActivated
        page.setConnected(true);
        page.setSwitchOn(true);
        page.refreshLedPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.led_disconnect), page.getBtnConnect().getText().toString());
        assertTrue(findText(page.getRootView(), activity.getString(R.string.led_switch_on)));
    }

    @Test
    public void cardButtonsAndTheBrightnessBarSendToTheStrip() {
        LedControlManager.INSTANCE.connectToDevice(LedControlTest.ADDR);
        BluetoothGatt gatt = LedControlTest.stripAnswers(device);
        // the fourth card: code 3 (Chinese labels)
        View card = page.getGridButtons().getChildAt(3);
        // Grid index 3 sends code 3. The byte before the 0x5A terminator is 5 + code, which is
        // 0x08 here.
        assertArrayEquals(LedControlTest.bytes(0xA5, 0x04, 1, 0, 3, 0x08, 0x5A),
                LedControlTest.received(shadowOf(gatt), card::performClick));
        // the bar moves in 5 % steps; only the user's moves are sent
        SeekBar bar = page.getSeekBrightness();
        // A programmatic setProgress updates the label (10 steps × 5 % = 50%) but sends nothing.
        assertEquals(0, LedControlTest.received(shadowOf(gatt), () -> bar.setProgress(10)).length);
        assertEquals("50%", page.getTvBrightness().getText().toString());
        // A key press counts as a user change: progress goes from 10 to 11, and 55 is sent and
        // shown.
        assertArrayEquals(LedControlTest.bytes(0xA5, 0x03, 1, 0, 55, 0x3B, 0x5A), LedControlTest.received(shadowOf(gatt),
                () -> bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))));
        assertEquals("55%", page.getTvBrightness().getText().toString());
    }

    @Test
    public void anImageIsReencodedAsA96x16Gif() throws Exception {
        // A 48×8 source: the left 24 columns are red and the right 24 are blue.
        Bitmap src = Bitmap.createBitmap(48, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 8; y++) src.setPixel(x, y, x < 24 ? Color.RED : Color.BLUE);
        Method enc = LedPageBuilder.class.getDeclaredMethod("bitmapToGifBytes", Bitmap.class, int.class, int.class);
        enc.setAccessible(true);
        // bitmapToGifBytes is private. Scaling to 96×16 doubles both axes, so the colour split
        // moves to x = 48.
        byte[] gif = (byte[]) enc.invoke(page, src, 96, 16);

        BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif));
        assertEquals(96, img.getWidth());
        assertEquals(16, img.getHeight());
        // x = 5 falls in the red half and x = 90 in the blue half. The mask drops alpha before
        // comparing.
        assertEquals(0xFF0000, img.getRGB(5, 8) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(90, 3) & 0xFFFFFF);
    }

    @Test
    public void reopeningTheLinkageDialogWhileSelectingRedrawsTheGrid() {
        ViewGroup list = page.getLinkageListView();
        // The "+" card is always the list's last child.
        View plus = list.getChildAt(list.getChildCount() - 1);
        plus.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        clickText(dialog.getWindow().getDecorView(), "<20");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button put the grid into selection mode, so these two taps select
        // cards.
        page.getGridButtons().getChildAt(0).performClick();
        page.getGridButtons().getChildAt(1).performClick();
        assertTrue(findText(page.getRootView(), "已选 2 张"));
        // the "+" card again starts a new selection: the grid and its count show none
        plus.performClick();
        assertTrue(findText(page.getRootView(), "已选 0 张"));
    }

    /**
     * Clicks every matching TextView in the tree, not just the first one found.
     */
    static void clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) v.performClick();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) clickText(g.getChildAt(i), text);
        }
    }

    View findDeviceScroll() {
        try {
            Field f = LedPageBuilder.class.getDeclaredField("deviceScroll");
            f.setAccessible(true);
            return (View) f.get(page);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test as an assertion rather than a reflection error.
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that stops at the first exact text match.
     */
    static boolean findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (findText(g.getChildAt(i), text)) return true;
        }
        return false;
    }
}
