package com.fenvevia.ckzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TriggerEvaluator's rules for card triggers: operators, AND/OR, rising edge, playCount, cooldown, DND, interruptOnFail. */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {
    private static final File DIR = new File("/sdcard/ckzs_sounds");
    private static final File LOG = new File(DIR, "direct_lock.log");
    /**
     * Records whether these existed before the test, so tearDown deletes only ones that appeared
     * during it.
     */
    private final boolean hadDir = DIR.exists();
    private final boolean hadLog = LOG.exists();
    /**
     * Saved because the DND test replaces the core context.
     */
    private final android.content.Context coreContext = CoreServiceProvider.INSTANCE.getCoreContext();
    private final TriggerEvaluator ev = TriggerEvaluator.INSTANCE;
    /**
     * Repeated plays arrive from other threads.
     */
    private final List<String> played = new CopyOnWriteArrayList<>();
    private int stops;

    @After
    public void tearDown() {
        ev.reset();
        CoreServiceProvider.INSTANCE.setCoreContext(coreContext);
        if (!hadLog) LOG.delete();
        if (!hadDir) DIR.delete();
    }

    @Test
    public void eachOperatorAndTheInvalidMarker() throws Exception {
        // "==" and "!=" match like eq and neq. gt, lt, gte and lte compare as numbers at the 60
        // boundary.
        String[][] match = {{"D", "eq", "D"}, {"D", "==", "D"}, {"D", "neq", "R"}, {"D", "!=", "R"},
                {"61", "gt", "60"}, {"59", "lt", "60"}, {"60", "gte", "60"}, {"60", "lte", "60"},
                {"左前门", "contains", "前"}, {"abc", "startsWith", "ab"}, {"abc", "endsWith", "bc"}};
        // A non-numeric value fails a numeric comparison, and an unknown operator such as "like"
        // matches nothing.
        String[][] miss = {{"D", "eq", "R"}, {"60", "gt", "60"}, {"61", "lte", "60"}, {"x", "lt", "60"},
                {"abc", "endsWith", "ab"}, {"a", "like", "a"}};
        for (String[] c : match) assertTrue(Arrays.toString(c), ev.compareValue(c[0], c[1], c[2]));
        for (String[] c : miss) assertFalse(Arrays.toString(c), ev.compareValue(c[0], c[1], c[2]));
        // a 65535 reading is invalid and matches nothing, not even "neq"
        Object invalid = ev.flattenVehicleData(new org.json.JSONObject("{\"speed\":{\"speed\":65535}}")).get("speed_value");
        assertFalse(ev.compareValue(String.valueOf(invalid), "neq", "0"));
    }

    @Test
    public void andOrAndTheRisingEdge() {
        // The arguments are logic, playCount, cooldownSec, dnd and interruptOnFail.
        CardTrigger and = rule("AND", 1, 0, false, true, cond("speed_value", "gt", "30"), cond("gear_value", "eq", "D"));
        eval(and, 40, "R");
        assertEquals(0, played.size());
        eval(and, 40, "D");
        eval(and, 50, "D"); // still met: no second play
        assertEquals(1, played.size());
        ev.notifyPlaybackCompleted("t4.ogg");
        // The card was reported finished, so the falling condition has nothing to interrupt.
        eval(and, 10, "D"); // played out, so falling stops nothing
        eval(and, 40, "D");
        assertEquals(2, played.size());
        assertEquals(0, stops);

        ev.reset();
        // After reset a rule already met on its first evaluation plays. With OR, gear D alone is
        // enough.
        eval(rule("OR", 1, 0, false, true, cond("speed_value", "gt", "30"), cond("gear_value", "eq", "D")), 10, "D");
        assertEquals(3, played.size());
    }

    @Test
    public void interruptOnFailStopsThePlayingCardAndHoldsItOffASecond() {
        CardTrigger t = rule("OR", 1, 0, false, true, cond("gear_value", "eq", "R"));
        eval(t, 0, "R");
        eval(t, 0, "P");
        // The condition fell while the card played with interruptOnFail set, so it is stopped
        // once.
        assertEquals(1, stops);
        eval(t, 0, "R"); // within 1 s of the stop
        assertEquals(1, played.size());

        ev.reset();
        CardTrigger keep = rule("OR", 1, 0, false, false, cond("gear_value", "eq", "R"));
        eval(keep, 0, "R");
        eval(keep, 0, "P");
        // stops carries over from above. With interruptOnFail off, the fall adds no stop.
        assertEquals(1, stops);
    }

    @Test
    public void playCountRepeatsEachCooldownAndZeroLoopsUntilTheConditionFails() throws Exception {
        eval(rule("OR", 3, 0, false, true, cond("gear_value", "eq", "R")), 0, "R");
        await(3);
        // Leaves time for a fourth play that must not come.
        Thread.sleep(200);
        assertEquals(3, played.size());

        ev.reset();
        played.clear();
        // A playCount of 0 repeats until the condition fails, with a cooldown of 1 s between
        // plays.
        CardTrigger loop = rule("OR", 0, 1, false, true, cond("gear_value", "eq", "R"));
        eval(loop, 0, "R");
        await(1);
        Thread.sleep(500);
        assertEquals(1, played.size()); // the 1 s cooldown holds the second play
        await(3);
        eval(loop, 0, "P");
        assertEquals(1, stops);
        int n = played.size();
        // Longer than the 1 s cooldown, so any further play would show up here.
        Thread.sleep(1300);
        assertEquals(n, played.size());

        ev.reset();
        played.clear();
        // Two plays with a cooldown of 1 s. After 1.5 s the first run has played both.
        CardTrigger twice = rule("OR", 2, 1, false, true, cond("gear_value", "eq", "R"));
        eval(twice, 0, "R");
        Thread.sleep(1500);
        ev.notifyPlaybackCompleted("t4.ogg");
        eval(twice, 0, "P");
        eval(twice, 0, "R"); // a new run, still playing when the first one ends
        await(4);
    }

    @Test
    public void dndWindowBlocksOnlyTriggersThatKeepIt() {
        Application app = RuntimeEnvironment.getApplication();
        CoreServiceProvider.INSTANCE.setCoreContext(app);
        // The window runs from 00:00 to 23:59, which covers the test's time of day.
        app.getSharedPreferences("ckzs", 0).edit().putBoolean("dnd_enabled", true)
                .putInt("dnd_start_hour", 0).putInt("dnd_end_hour", 23).putInt("dnd_end_min", 59).commit();
        // dnd is true here, so the window blocks the play.
        eval(rule("OR", 1, 0, true, true, cond("gear_value", "eq", "R")), 0, "R");
        assertEquals(0, played.size());
        ev.reset();
        eval(rule("OR", 1, 0, false, true, cond("gear_value", "eq", "R")), 0, "R");
        assertEquals(1, played.size());
    }

    private static CardTrigger rule(String logic, int playCount, long cooldownSec, boolean dnd, boolean interrupt, TriggerCondition... c) {
        return new CardTrigger("t4.ogg", Arrays.asList(c), logic, cooldownSec, playCount, dnd, interrupt);
    }

    private static TriggerCondition cond(String key, String op, String threshold) {
        return new TriggerCondition(key, op, threshold, "");
    }

    private void eval(CardTrigger t, int speed, String gear) {
        Map<String, Object> data = new HashMap<>();
        data.put("speed_value", speed);
        data.put("gear_value", gear);
        // The card is never reported as playing, and every stop is counted.
        ev.evaluate(Collections.singletonList(t), data, () -> false,
                f -> { played.add(f); return Unit.INSTANCE; }, () -> { stops++; return Unit.INSTANCE; });
    }

    private void await(int plays) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (played.size() < plays) {
            // The message lists what was played.
            if (System.currentTimeMillis() > end) throw new AssertionError("played " + played);
            Thread.sleep(10);
        }
    }
}
