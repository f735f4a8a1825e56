package com.fenvevia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvevia.animation.scrollview.BydVerticalOverScrollView;
import com.fenvevia.viewsup.IOverScrollDecor;
import com.fenvevia.viewsup.IOverScrollState;
import com.fenvevia.viewsup.VerticalOverScrollBounceEffectDecorator;
import com.fenvevia.viewsup.adapters.ScrollViewOverScrollDecorAdapter;
import com.fenvevia.viewsup.supviews.BydClickableChildFrameLayout;
import com.fenvevia.widget.tab.BydTitleTab;
import com.fenvevia.widget.utils.BydWidgetAnimatorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The UI kit's controls, through KitExampleActivity (every control from XML under the kit theme). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class KitTest {

    private KitExampleActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(KitExampleActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Two seconds of looper time let posted work and the kit's animations run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void buttonsShowPressAndDisabledMasksAndPlainButtonsBecomeBydButtons() {
        BydButton button = activity.findViewById(R.id.kit_button);
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        // A press sets a foreground mask. Disabling swaps it for a different mask, and re-enabling
        // clears it.
        Drawable pressMask = button.getForeground();
        assertNotNull(pressMask);
        button.setEnabled(false);
        assertNotNull(button.getForeground());
        assertNotSame(pressMask, button.getForeground());
        button.setEnabled(true);
        assertNull(button.getForeground());

        View plain = activity.findViewById(R.id.kit_plain_button);
        assertTrue(plain instanceof BydButton);
        assertNotNull(plain.getForeground()); // inflated disabled: disabled mask from the start

        BydCardView card = activity.findViewById(R.id.kit_card);
        card.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        assertNotNull(card.getForeground());
        BydImageView image = activity.findViewById(R.id.kit_image);
        image.setEnabled(false);
        assertTrue(image.getAlpha() < 1f);

        // A press that has finished shrinking the button is undone when the button is disabled.
        button.setEnabled(true);
        // idle() lets the press-shrink animation finish before the button is disabled.
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        idle();
        button.setEnabled(false);
        assertEquals(1f, button.getScaleX(), 0f);
        // A press fade that keeps the foreground leaves the press colour hidden at its end.
        ColorDrawable pressColour = new ColorDrawable(0x33000000);
        // With false the foreground is kept, and at the end the colour's alpha must be 0.
        ValueAnimator fade = BydWidgetAnimatorUtil.getPressAlphaAnimator(card, pressColour, false);
        fade.start();
        fade.end();
        assertEquals(0, pressColour.getAlpha());

        // Spinners of different Animatable classes: each button stops its own.
        BydButton loading = activity.findViewById(R.id.kit_loading_button);
        // This button exists only alongside loading, with a spinner of another Animatable class.
        // Hiding loading must still stop loading's own spinner.
        new BydButton(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.background,
                "@drawable/kit_frames_button_bg").addAttribute(R.attr.bydButtonWidgetBg, "true").build());
        loading.setVisibility(View.GONE);
        // Layer 1 of the background holds the spinner.
        assertFalse(((Animatable) ((LayerDrawable) loading.getBackground()).getDrawable(1)).isRunning());
        // After a skin change the button icon goes to the new background.
        BydButton iconButton = activity.findViewById(R.id.kit_icon_button);
        iconButton.onConfigurationChanged(activity.getResources().getConfiguration(), R.style.Theme_Byd_Kit);
        Drawable icon = new ColorDrawable(Color.RED);
        iconButton.setButtonIcon(icon);
        // The icon must sit at layer 1 of the background rebuilt for the skin change.
        assertSame(icon, ((LayerDrawable) iconButton.getBackground()).getDrawable(1));

        // A spinner hidden while its window is away stays still when the window comes back.
        BydProgressBar spinner = new BydProgressBar(activity,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.indeterminate, "true").build());
        ((ViewGroup) activity.findViewById(R.id.kit_progress).getParent()).addView(spinner);
        View decor = activity.getWindow().getDecorView();
        decor.dispatchWindowVisibilityChanged(View.GONE);
        spinner.setVisibility(View.GONE);
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(360f, spinner.getRotation(), 0f); // a restart would set it back to 0
    }

    @Test
    public void checkedControlsFollowSetChecked() {
        BydSwitch sw = activity.findViewById(R.id.kit_switch);
        // true animates the change, so idle() lets it finish before the check.
        sw.setChecked(false, true);
        idle();
        assertFalse(sw.isChecked());
        BydCheckBox check = activity.findViewById(R.id.kit_check);
        check.setChecked(false, false);
        assertFalse(check.isChecked());
        BydRadioButton radio = activity.findViewById(R.id.kit_radio);
        radio.setChecked(true, true);
        assertTrue(radio.isChecked());
        BydSwitchListItem item = activity.findViewById(R.id.kit_switch_item);
        assertTrue(item.getBydSwitch().isChecked()); // android:checked="true" in the layout
        item.setChecked(false);
        assertFalse(item.getBydSwitch().isChecked());
        BydListItem listItem = activity.findViewById(R.id.kit_list_item);
        assertEquals("List item", ((TextView) listItem.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void slideBarShowsItsValueOrItsValueText() {
        BydVerticalSlideBar bar = activity.findViewById(R.id.kit_vertical_slide_bar);
        // Tracking must start for the value text to show.
        bar.onStartTrackingTouch(bar.getInnerSlideBar());
        bar.setProgress(55);
        TextView inner = innerText(bar);
        assertEquals(View.VISIBLE, inner.getVisibility());
        assertEquals("55", inner.getText().toString());
        // A value text, once set, replaces the number while setProgress still stores the number.
        bar.setProgressValue("High");
        bar.setProgress(60);
        assertEquals("High", inner.getText().toString());
        assertEquals(60, bar.getProgress());

        // A bar made in code shows its value on touch and can be disabled; it takes a saved value
        // back from a parcel, as after the process is recreated.
        BydVerticalSlideBar coded = new BydVerticalSlideBar(activity);
        coded.onStartTrackingTouch(coded.getInnerSlideBar());
        assertEquals(View.VISIBLE, innerText(coded).getVisibility());
        coded.setEnabled(false);
        Parcel parcel = Parcel.obtain();
        // The state saved from bar at 60 is restored into another instance through a parcel round
        // trip.
        bar.onSaveInstanceState().writeToParcel(parcel, 0);
        // The parcel is rewound before it is read back.
        parcel.setDataPosition(0);
        coded.onRestoreInstanceState(BydSlideBar.SavedState.CREATOR.createFromParcel(parcel));
        assertEquals(60, coded.getProgress());

        // A bar disabled before its first layout gets the same mask as one disabled after it.
        BydHorizontalSlideBar early = new BydHorizontalSlideBar(activity);
        early.setEnabled(false);
        BydHorizontalSlideBar late = new BydHorizontalSlideBar(activity);
        for (View view : new View[] {early, late}) {
            // Both bars are laid out at 400x48, so their drawings compare pixel for pixel.
            view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 400, 48);
        }
        late.setEnabled(false);
        assertEquals(centrePixel(late), centrePixel(early));

        // A translucent bar with its own thumb shows that thumb again once enabled.
        BydSlideBar tluc = new BydSlideBar(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.isTluc, "true")
                .addAttribute(R.attr.bydSlideBarCustomThumb, "true").build());
        Drawable thumb = tluc.getThumb();
        tluc.setEnabled(false);
        tluc.setEnabled(true);
        assertSame(thumb, tluc.getThumb());

        // Turning the value popup off while it shows during a drag closes it.
        BydHorizontalSlideBar slideBar = activity.findViewById(R.id.kit_slide_bar);
        BydSlideBar innerBar = slideBar.getInnerSlideBar();
        innerBar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 20));
        // A drag from x 50 to x 300 on the inner bar opens the value popup.
        innerBar.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 300, 20));
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        slideBar.setPopProgressEnable(false);
        assertFalse(popup.isShowing());
    }

    private static int centrePixel(View view) {
        // The class runs in native graphics mode, so draw() yields real pixels to compare.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static TextView innerText(BydVerticalSlideBar bar) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                return (TextView) bar.getChildAt(i);
            }
        }
        throw new AssertionError("no inner text");
    }

    @Test
    public void dialogButtonsCloseItAndShareTheTallestButtonsHeight() {
        BydAlertDialog dialog = activity.mDialog;
        assertTrue(dialog.isShowing());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // A one-line label keeps the minimum button height.
        int oneLine = activity.getResources().getDimensionPixelSize(R.dimen.byd_alert_dialog_button_min_height);
        assertEquals(oneLine, ok.getMinHeight());
        // A label of three or more lines at the button width lifts both buttons to the largest height.
        cancel.setText("Cancel this and go back to the screen you came from");
        int maxHeight = activity.getResources().getDimensionPixelSize(R.dimen.byd_alert_dialog_button_max_height);
        assertEquals(maxHeight, ok.getMinHeight());
        assertEquals(maxHeight, cancel.getMinHeight());
        // No neutral button was set, so it stays hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        ok.performClick();
        idle();
        assertFalse(dialog.isShowing());

        // A close-on-click button calls its listener, then closes; a null message shows none.
        List<Integer> clicks = new ArrayList<>();
        // setMessage(null) must not fail, and the dialog then shows no message.
        BydAlertDialog second = new BydAlertDialog.Builder(activity).setMessage(null)
                .setPositiveButton("OK", (d, which) -> clicks.add(which)).show();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(second.isShowing());
    }

    @Test
    public void popupMenuChecksTheChosenItem() throws Exception {
        BydPopUpWindow window = activity.mPopupMenu.getPopupWindow();
        assertTrue(window.isShowing());
        List<Integer> chosen = new ArrayList<>();
        window.setOnItemClickListener(chosen::add);
        RecyclerView list = window.getContentView().findViewById(R.id.pw_recycler_view);
        // The rows are the list's children in item order, so child 2 is item 2.
        list.getChildAt(2).performClick();
        idle();
        assertEquals(List.of(2), chosen);
        // The checked row shows the check mark, the row checked before only a clear background.
        assertFalse(choiceIcon(list, 2).getBackground() instanceof ColorDrawable);
        assertTrue(choiceIcon(list, 1).getBackground() instanceof ColorDrawable);

        // A row shows its item's icon, also after showing an item without one.
        ArrayList<BydPopupItem> items = new ArrayList<>(List.of(new BydPopupItem("Plain"),
                new BydPopupItem(activity.getDrawable(R.drawable.byd_pvt_icon_placeholder), "With icon")));
        BydPopUpWindow low = new BydPopupMenu(activity, items).getPopupWindow();
        RecyclerView lowList = low.getContentView().findViewById(R.id.pw_recycler_view);
        RecyclerView.ViewHolder row = lowList.getAdapter().createViewHolder(lowList, 0);
        // The same holder is bound first to the plain item and then to the item with an icon; the
        // image must come back visible.
        lowList.getAdapter().bindViewHolder(row, 0);
        lowList.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.pw_item_image).getVisibility());

        // Near the screen bottom the menu opens upward.
        View search = activity.findViewById(R.id.kit_search);
        low.showPopupViewDirectionAutomatic(search, 0, 0);
        assertEquals(R.style.Sys_PopupMenu_AnimationUpLeft, low.getAnimationStyle());
        low.dismiss();
        low.showRightAndVerticalAutomatic(search, 0, 0);
        assertEquals(R.style.Sys_PopupMenu_AnimationUpRight, low.getAnimationStyle());
        low.dismiss();

        // A theme without a popup menu style (and no menu before) gets the default panel.
        Field styleId = BydPopupMenu.class.getDeclaredField("mExplicitStyleId");
        styleId.setAccessible(true);
        styleId.setInt(null, 0);
        Resources.Theme plain = activity.getResources().newTheme();
        // This theme has no kit popup menu style.
        plain.applyStyle(android.R.style.Theme_Material, true);
        assertNotNull(new BydPopupMenu(new ContextThemeWrapper(activity, plain), items).getPopupWindow().getContentView());
    }

    private static View choiceIcon(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.pw_item_choice_icon);
    }

    @Test
    public void titleBarReportsTheEndIconClickedAndTitleTabItsCheckedIcon() {
        BydTitleBar titleBar = activity.findViewById(R.id.kit_title_bar);
        List<Integer> clicked = new ArrayList<>();
        titleBar.setOnEndIconClickListener(clicked::add);
        // END_ICON_POSITION_ONE + 1 is the second end icon, and the listener must receive 2.
        titleBar.getEndIcon(BydTitleBar.END_ICON_POSITION_ONE + 1).performClick();
        assertEquals(List.of(2), clicked);
        BydTitleTab tab = activity.findViewById(R.id.kit_title_tab);
        tab.checkIcon(1);
        assertTrue(tab.isIconChecked(1));
        assertEquals(3, tab.getTitleScrollView().getTabCount());
    }

    @Test
    public void overScrollBouncesBackToRest() {
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(new TextView(activity));
        scrollView.layout(0, 0, 400, 400);
        IOverScrollDecor decor = new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scrollView));
        long t = SystemClock.uptimeMillis();
        MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0);
        // One batched move from y 100 to y 190 gives 90 px of pull.
        move.addBatch(t + 16, 100, 190, 1, 1, 0);
        scrollView.dispatchTouchEvent(move);
        assertEquals(30f, scrollView.getTranslationY(), 0.01f); // 90 px of finger at the drag ratio 3
        assertEquals(IOverScrollState.STATE_DRAG_START_SIDE, decor.getCurrentState());
        // idle() runs the bounce-back started by the release until it comes to rest.
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_UP, 100, 190, 0));
        idle();
        assertEquals(0f, scrollView.getTranslationY(), 0.01f);
        assertEquals(IOverScrollState.STATE_IDLE, decor.getCurrentState());

        // A clickable child frame takes a drag along its axis from its children, not one across it.
        BydClickableChildFrameLayout frame = new BydClickableChildFrameLayout(activity);
        frame.setHorizontal(false);
        // The frame is vertical: a move of dx 100, dy 10 is left to the children, while one of dx
        // 100, dy 110 is taken.
        assertFalse(frame.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50)));
        assertFalse(frame.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 60)));
        assertTrue(frame.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 150, 160)));

        // The over-scroll view's edge effect moves its child on a pull and springs it back on release.
        BydVerticalOverScrollView overScrollView = activity.findViewById(R.id.kit_over_scroll);
        View child = overScrollView.getChildAt(0);
        // The pull of 0.1 and the later pull back of 0.05 should leave half the first translation.
        overScrollView.mEdgeGlowTop.onPull(0.1f, 0.5f);
        float pulled = child.getTranslationY();
        assertTrue(pulled > 0);
        overScrollView.mEdgeGlowTop.onPull(-0.05f, 0.5f); // the finger goes back part of the way
        assertEquals(pulled / 2, child.getTranslationY(), 0.5f);
        overScrollView.mEdgeGlowTop.onRelease();
        idle();
        assertEquals(0f, child.getTranslationY(), 0.5f);
        // An effect whose axis does not match its container has no springs: release and fling do nothing.
        var across = new com.fenvevia.animation.scrollview.BydEdgeEffect(activity, 0, overScrollView);
        across.onRelease();
        across.onAbsorb(1000);

        // Each spring preset keeps its own values.
        var fast = com.fenvevia.animation.BydSpringAnimation.getSmoothFastAnimation();
        // Another preset is created between the reads, so the test shows that creating one does
        // not alter another.
        com.fenvevia.animation.BydSpringAnimation.getBouncySlowAnimation();
        assertEquals(438.649f, fast.getStiffness(), 0.01f);
        // A damping ratio of 1 means the smooth-fast preset is critically damped.
        assertEquals(1f, fast.getDampingRatio(), 0.001f);

        // A list edge effect whose callback turns absorbing off leaves the pulled items where they are on a fling.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<com.fenvevia.animation.recyclerview.BydRecyclerView.ViewHolder>() {
            public com.fenvevia.animation.recyclerview.BydRecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new com.fenvevia.animation.recyclerview.BydRecyclerView.ViewHolder(new TextView(activity));
            }
            public void onBindViewHolder(com.fenvevia.animation.recyclerview.BydRecyclerView.ViewHolder holder, int position) {}
            public int getItemCount() { return 1; }
        });
        list.layout(0, 0, 400, 400);
        // isOnAbsorb returns false, so the fling must leave the item where the pull put it.
        android.widget.EdgeEffect listTop = new com.fenvevia.animation.recyclerview.BydRecyclerViewEdgeEffectCompat(new com.fenvevia.animation.recyclerview.BydRecyclerViewEdgeEffectCompat.CardEdgeEffectCallBack() {
            public boolean isOnAbsorb() { return false; }
        }).createEdgeEffect(list, RecyclerView.EdgeEffectFactory.DIRECTION_TOP);
        listTop.onPull(0.1f); // 400 px * 0.1 * 0.5
        listTop.onAbsorb(2000);
        idle();
        // 20 px = 400 x 0.1 x 0.5; the fling leaves it unchanged.
        assertEquals(20f, list.getChildAt(0).getTranslationY(), 0.01f);

        // With the fits-one-page check, content wider than a horizontal view gets its bounce.
        android.widget.FrameLayout wide = new android.widget.FrameLayout(activity);
        wide.addView(new View(activity), new android.widget.FrameLayout.LayoutParams(2000, 10));
        // The 2000 px child is wider than the 400 px frame, so the content does not fit one page.
        activity.addContentView(wide, new android.view.ViewGroup.LayoutParams(400, 400));
        idle();
        com.fenvevia.viewsup.BydOverScrollHelper.setUpStaticOverScroll(wide, com.fenvevia.viewsup.BydOverScrollHelper.ORIENTATION_HORIZONTAL, true);
        idle();
        // Setting up the bounce sets the view's own over-scroll mode to NEVER.
        assertEquals(View.OVER_SCROLL_NEVER, wide.getOverScrollMode());
    }
}
