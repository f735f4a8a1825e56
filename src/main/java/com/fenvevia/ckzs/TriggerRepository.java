/*
 * Persists sound triggers and an ignore list in SharedPreferences. "card_triggers" holds a JSON
 * array of CardTrigger objects, each with its TriggerCondition list, and "ignore_list" holds a
 * comma-joined string. Both loaders return null when the key is absent, and the trigger loader
 * also returns null on any parse error, so callers can tell "nothing saved" apart from an empty
 * list. Saves use commit, and saving triggers then calls TriggerEvaluator.reset.
 */
package com.fenvevia.ckzs;

import kotlin.jvm.internal.Intrinsics;

import android.content.SharedPreferences;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TriggerRepository {

    public static final TriggerRepository INSTANCE = new TriggerRepository();

    private TriggerRepository() {
    }

    public static List<CardTrigger> loadCardTriggers(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        try {
            String raw = prefs.getString("card_triggers", null);
            // Null means never saved; a saved empty array loads as an empty list.
            if (raw == null) return null;
            JSONArray arr = new JSONArray(raw);
            List result = new ArrayList();
            int n = arr.length();
            for (int i = 0; i < n; i++) {
                JSONObject o = arr.getJSONObject(i);
                // conditions, dataKey, operator, threshold and soundFile are required, and a
                // missing one throws, so one bad entry makes the whole load return null.
                JSONArray condArr = o.getJSONArray("conditions");
                List conditions = new ArrayList();
                int m = condArr.length();
                for (int j = 0; j < m; j++) {
                    JSONObject c = condArr.getJSONObject(j);
                    String dataKey = c.getString("dataKey");
                    String s = c.getString("operator");
                    String threshold = c.getString("threshold");
                    String label = c.optString("label", "");
                    conditions.add(new TriggerCondition(dataKey, s, threshold, label));
                }
                // 秒字段优先，旧数据的毫秒字段换算为秒
                long cooldownSec = o.optLong("cooldownSec", -1L);
                // Example: an older entry with only "cooldownMs":2500 reads cooldownSec as -1,
                // then 2500/1000 = 2 (integer division truncates). With neither key the cooldown
                // is 5000/1000 = 5.
                if (cooldownSec < 0) cooldownSec = o.optLong("cooldownMs", 5000L) / 1000;
                String soundFile = o.getString("soundFile");
                String logicMode = o.optString("logicMode", "OR");
                // Defaults for absent fields: logicMode "OR", playCount 1, and both flags true.
                result.add(new CardTrigger(soundFile, conditions, logicMode, cooldownSec, o.optInt("playCount", 1), o.optBoolean("dndEnabled", true), o.optBoolean("interruptOnFail", true)));
                android.util.Log.e("TriggerRepo", "LOAD: file=" + o.getString("soundFile") + ", interruptOnFail=" + o.optBoolean("interruptOnFail", true) + ", dndEnabled=" + o.optBoolean("dndEnabled", true));
            }
            L.INSTANCE.d("TriggerRepository", "loadCardTriggers: loaded " + result.size() + " triggers");
            return result;
        } catch (Exception ex) {
            L.INSTANCE.e("TriggerRepository", "loadCardTriggers FAIL: " + ex.getMessage(), ex);
            return null;
        }
    }

    public static Set<String> loadIgnoreList(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        String raw = prefs.getString("ignore_list", null);
        if (raw == null) return null;
        // Splits on every comma with no limit; the empty pieces are dropped next, so "a,,b," loads
        // as {a, b}, and a stored empty string loads as an empty set rather than null.
        Iterable split = StringsKt.split(raw, new String[]{","}, false, 0);
        Collection arrayList = new ArrayList();
        Iterator it = split.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object element = it.next();
            if (((String) element).length() > 0) {
                arrayList.add(element);
            }
        }
        // Duplicate names collapse into one element of the set.
        return CollectionsKt.toSet(arrayList);
    }

    public static void saveCardTriggers(SharedPreferences prefs, List<CardTrigger> triggers) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(triggers, "triggers");
        try {
            JSONArray arr = new JSONArray();
            for (CardTrigger ct : triggers) {
                JSONObject obj = new JSONObject();
                obj.put("soundFile", ct.getSoundFile());
                obj.put("logicMode", ct.getLogicMode());
                // Only cooldownSec is written, so any trigger saved here reloads through the
                // seconds path.
                obj.put("cooldownSec", ct.getCooldownSec());
                obj.put("playCount", ct.getPlayCount());
                obj.put("dndEnabled", ct.getDndEnabled());
                obj.put("interruptOnFail", ct.getInterruptOnFail());
                JSONArray condArr = new JSONArray();
                for (TriggerCondition cond : ct.getConditions()) {
                    JSONObject condObj = new JSONObject();
                    condObj.put("dataKey", cond.getDataKey());
                    condObj.put("operator", cond.getOperator());
                    condObj.put("threshold", cond.getThreshold());
                    condObj.put("label", cond.getLabel());
                    condArr.put(condObj);
                }
                obj.put("conditions", condArr);
                arr.put(obj);
            }
            String json = arr.toString();
            // commit writes synchronously on the calling thread; its success result is not
            // checked.
            prefs.edit().putString("card_triggers", json).commit();
            // Reached only after the commit call; if building the JSON throws, nothing is stored
            // and reset is skipped.
            TriggerEvaluator.INSTANCE.reset();
        } catch (Exception ex) {
        }
    }

    public static void saveIgnoreList(SharedPreferences prefs, Set<String> ignoreList) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(ignoreList, "ignoreList");
        // The -1 limit writes every element; an empty set stores "" and reloads as an empty set.
        prefs.edit().putString("ignore_list", CollectionsKt.joinToString(ignoreList, ",", "", "", -1, "...", null)).commit();
    }
}
