package com.fenvevia.externalvoicebroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.hardware.bydauto.gearbox.BYDAutoGearboxDevice;
import android.hardware.bydauto.speed.BYDAutoSpeedDevice;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvevia.ckzs.CoreService;
import com.airbnb.lottie.LottieDrawable;
import com.fenvevia.dilink.DiLinkServiceManager;
import com.fenvevia.externalvoicebroadcast.adapter.RecyclerViewOverScrollDecorAdapter;
import com.fenvevia.externalvoicebroadcast.adapter.SoundEffectAdapter;
import com.fenvevia.externalvoicebroadcast.model.SoundEffectsManager;
import com.fenvevia.viewsup.BydScrollerSupportedFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The external-voice screen as the app starts it, on a landscape head-unit screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ExternalVoiceScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ExternalVoiceService> service;
    private ActivityController<ExternalVoiceActivity> controller;
    private ExternalVoiceActivity activity;
    private RecyclerView cards;

    @Before
    public void setUp() throws Exception {
        // The car stands in P; its core service answers on 8889 as on the car.
        BYDAutoSpeedDevice.getInstance(app).setValue("getCurrentSpeed", 0);
        // Gear 3 is P and speed is 0, so neither the gear nor the speed notice can block the voice
        // or an effect in these tests.
        BYDAutoGearboxDevice.getInstance(app).setValue("getCurrentGear", 3);
        CoreService.INSTANCE.start(app);
        // Every player reports a 400 ms duration and prepares with no delay, unless a test
        // installs its own provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // The saved recording puts one custom card ahead of the 12 presets. That is why the screen
        // shows 13 cards and card 0 is titled "take".
        File take = new File(new SoundEffectsManager(app).getRecordingsDirectory(), "take.ogg");
        try (FileOutputStream out = new FileOutputStream(take)) {
            // The content does not matter, but the file must exist: saveRecording returns false
            // for a name with no file in the recordings directory.
            out.write(new byte[100]);
        }
        new SoundEffectsManager(app).saveRecording("take");
        // Robolectric hands a bound service's binder over only when one is registered.
        service = Robolectric.buildService(ExternalVoiceService.class).create();
        Intent bind = new Intent(app, ExternalVoiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ExternalVoiceService.class), service.get().onBind(bind));
        // setup() takes the activity through create, start and resume. idle() then runs the work
        // posted to the main looper before the list is looked up.
        controller = Robolectric.buildActivity(ExternalVoiceActivity.class).setup();
        activity = controller.get();
        idle();
        cards = activity.findViewById(R.id.sound_effect_recycler_view);
    }

    @After
    public void tearDown() {
        // The core service is a process-wide instance, so it is stopped here before the next test
        // starts it again.
        CoreService.INSTANCE.stop();
        if (controller != null) {
            // This is skipped for a test that already destroyed the screen itself.
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            service.destroy();
        }
    }

    /** The application's start-up ran before the screen: DiLink up, the list's over-scroll adapter registered. */
    @Test
    public void applicationStartsTheCarSideParts() throws Exception {
        assertTrue(app instanceof ExternalVoiceApplication);
        assertTrue(DiLinkServiceManager.isInitialized());
        // The field is private, so it is read by reflection. A non-null decor on the list's parent
        // means the application registered the over-scroll adapter.
        Field decor = BydScrollerSupportedFrameLayout.class.getDeclaredField("mOverScrollDecor");
        decor.setAccessible(true);
        assertNotNull(decor.get(cards.getParent()));
    }

    /** Blurred window, permissions asked under the code handled, cards in order, config change rebuilds. */
    @Test
    public void screenShowsCardsAndSurvivesConfigurationChange() {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_BLUR_BEHIND) != 0);
        // The screen must ask for permissions under code 200, the code its result handling
        // expects.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        // 13 cards = 1 recording from setUp + 12 presets.
        assertEquals(13, cards.getAdapter().getItemCount());
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) cards.getLayoutManager()).getOrientation());
        assertEquals("take", text(0, R.id.title));
        assertEquals(View.VISIBLE, card(0).findViewById(R.id.btn_delete).getVisibility());
        assertEquals(app.getString(R.string.yield_to_pedestrians), text(1, R.id.title));

        // The button is activated before the change, so the rebuilt screen is seen to restore that
        // state.
        activity.toggleButtonState(true);
        Configuration first = new Configuration(activity.getResources().getConfiguration());
        Configuration turned = new Configuration(first);
        // Flipping the orientation guarantees the new configuration differs from the current one,
        // whatever the qualifiers gave.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        idle();
        assertEquals(13, cards.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.external_voice_button).isActivated());

        // Turned back, the screen is rebuilt again for the first configuration.
        RecyclerView.Adapter<?> turnedCards = cards.getAdapter();
        controller.configurationChange(first);
        idle();
        // A new adapter instance shows the list was rebuilt rather than kept.
        assertNotSame(turnedCards, cards.getAdapter());
        assertEquals(13, cards.getAdapter().getItemCount());
    }

    /** A tap plays the card's effect and its playing mark follows start and completion. */
    @Test
    public void tapPlaysTheEffectAndAnimatesTheCard() {
        // A minute-long effect: the test ends it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        click(card(5));
        waitFor(() -> card(5).findViewById(R.id.play_animation).getVisibility() == View.VISIBLE);
        // The first player created is the one the tap started. Completion is fired by hand instead
        // of waiting out the 60000 ms duration.
        players.get(0).invokeCompletionListener();
        idle();
        assertEquals(View.GONE, card(5).findViewById(R.id.play_animation).getVisibility());
        // A name with no card maps to NO_POSITION.
        assertEquals(RecyclerView.NO_POSITION, ((SoundEffectAdapter) cards.getAdapter()).getPosition("gone"));
    }

    /** The button and the TOGGLE intent switch the external voice; notices show as toasts; onStop ends it. */
    @Test
    public void buttonAndToggleIntentSwitchTheExternalVoice() {
        View button = activity.findViewById(R.id.external_voice_button);
        click(button);
        idle();
        assertTrue(button.isActivated());
        assertTrue(service.get().isExternalVoiceRunning());
        // The Lottie drawable is polled for, since it may not be in place after a single idle.
        waitFor(() -> ((LottieAnimationView) activity.findViewById(R.id.voice_button_ic)).getDrawable() instanceof LottieDrawable);

        // An effect tapped while the external voice runs is refused with the in-external-voice
        // notice.
        click(card(3));
        idle();
        assertEquals(app.getString(R.string.tips_in_external_voice), ShadowToast.getTextOfLatestToast());

        // The TOGGLE action delivered to the running screen switches the voice off, just as the
        // button does.
        controller.newIntent(new Intent("byd.external.voice.broadcast.TOGGLE"));
        idle();
        assertFalse(button.isActivated());
        assertFalse(service.get().isExternalVoiceRunning());
        assertFalse(((LottieAnimationView) activity.findViewById(R.id.voice_button_ic)).getDrawable() instanceof LottieDrawable);

        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        click(button);
        idle();
        assertEquals(app.getString(R.string.tips_in_phone), ShadowToast.getTextOfLatestToast());
        // The mode goes back to normal so the next click can start the voice.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_NORMAL);

        click(button);
        idle();
        // Stopping the screen ends a running external voice. The screen is then started again, so
        // teardown finds it in the usual state.
        controller.pause().stop();
        idle();
        assertFalse(service.get().isExternalVoiceRunning());
        controller.start().resume();

        // Once the screen is destroyed, the service no longer reports to it (unbinding does not
        // disconnect, as on a device).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        controller.pause().stop().destroy();
        // In a call a toggle raises a notice. With the screen destroyed, that notice must produce
        // no toast.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        int toasts = ShadowToast.shownToastCount();
        service.get().toggleExternalVoiceBroadcast();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** A recording's delete button removes its row and its card. */
    @Test
    public void deleteButtonRemovesTheRecording() {
        click(card(0).findViewById(R.id.btn_delete));
        idle();
        // 13 minus the deleted recording. The service's list agrees, so the row left the database
        // as well as the adapter.
        assertEquals(12, cards.getAdapter().getItemCount());
        assertEquals(12, service.get().getAllSoundEffectsForUI().size());
    }

    /** The over-scroll adapter takes the screen's horizontal list and finds its edges. */
    @Test
    public void overScrollAdapterTakesTheHorizontalList() {
        RecyclerViewOverScrollDecorAdapter adapter = new RecyclerViewOverScrollDecorAdapter();
        assertTrue(adapter.setView(cards));
        assertTrue(adapter.isInAbsoluteStart() == false && !adapter.isInAbsoluteEnd());
        // Scrolling to the last card brings the list to its end.
        card(12);
        assertTrue(adapter.isInAbsoluteEnd());
    }

    private View card(int position) {
        cards.scrollToPosition(position);
        idle();
        // The list is measured and laid out by hand at 1280x600, so the scrolled-to row has a view
        // holder to return.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1280, 600);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks after the screen's 500 ms debounce (shared by every click) has run out. */
    private static void click(View view) {
        try {
            // 510 ms is 10 ms past the 500 ms debounce, so each click counts.
            Thread.sleep(510);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        view.performClick();
    }

    private String text(int position, int id) {
        return ((android.widget.TextView) card(position).findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // This polls for up to 5 s, idling the main looper between checks. The final assert fails
        // the test on timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
