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

import q1.a_2;
import q1.c_2;

public final class TriggerRepository {

    public static final TriggerRepository INSTANCE = new TriggerRepository();

    private TriggerRepository() {
    }

    public final List<CardTrigger> loadCardTriggers(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        try {
            String raw = prefs.getString("card_triggers", null);
            if (raw == null) return null;
            a_2 arr = new a_2(raw);
            List result = new ArrayList();
            int n = arr.h();
            for (int i = 0; i < n; i++) {
                c_2 o = arr.f(i);
                a_2 condArr = o.i("conditions");
                List conditions = new ArrayList();
                int m = condArr.h();
                for (int j = 0; j < m; j++) {
                    c_2 c = condArr.f(j);
                    String dataKey = c.l("dataKey");
                    Intrinsics.checkNotNullExpressionValue(dataKey, "getString(...)");
                    String s = c.l("operator");
                    Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
                    String threshold = c.l("threshold");
                    Intrinsics.checkNotNullExpressionValue(threshold, "getString(...)");
                    String label = c.I("label", "");
                    Intrinsics.checkNotNullExpressionValue(label, "optString(...)");
                    conditions.add(new TriggerCondition(dataKey, s, threshold, label));
                }
                // 秒字段优先，旧数据的毫秒字段换算为秒
                long cooldownSec = o.F("cooldownSec", -1L);
                if (cooldownSec <= 0) cooldownSec = o.F("cooldownMs", 5000L) / 1000;
                String soundFile = o.l("soundFile");
                Intrinsics.checkNotNullExpressionValue(soundFile, "getString(...)");
                String logicMode = o.I("logicMode", "OR");
                Intrinsics.checkNotNullExpressionValue(logicMode, "optString(...)");
                result.add(new CardTrigger(soundFile, conditions, logicMode, cooldownSec, o.A("playCount", 1), o.y("dndEnabled", true), o.y("interruptOnFail", true)));
                android.util.Log.e("TriggerRepo", "LOAD: file=" + o.l("soundFile") + ", interruptOnFail=" + o.y("interruptOnFail", true) + ", dndEnabled=" + o.y("dndEnabled", true));
            }
            L.INSTANCE.d("TriggerRepository", "loadCardTriggers: loaded " + result.size() + " triggers");
            return result;
        } catch (Exception ex) {
            L.INSTANCE.e("TriggerRepository", "loadCardTriggers FAIL: " + ex.getMessage(), ex);
            return null;
        }
    }

    public final Set<String> loadIgnoreList(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        String raw = prefs.getString("ignore_list", null);
        if (raw == null) return null;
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
        Collection nonEmpty = (List) arrayList;
        return CollectionsKt.toSet(nonEmpty);
    }

    public final void saveCardTriggers(SharedPreferences prefs, List<CardTrigger> triggers) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(triggers, "triggers");
        try {
            a_2 arr = new a_2();
            for (CardTrigger ct : triggers) {
                c_2 obj = new c_2();
                obj.Q("soundFile", ct.getSoundFile());
                obj.Q("logicMode", ct.getLogicMode());
                obj.P("cooldownSec", ct.getCooldownSec());
                obj.O("playCount", ct.getPlayCount());
                obj.S("dndEnabled", ct.getDndEnabled());
                obj.S("interruptOnFail", ct.getInterruptOnFail());
                a_2 condArr = new a_2();
                for (TriggerCondition cond : ct.getConditions()) {
                    c_2 condObj = new c_2();
                    condObj.Q("dataKey", cond.getDataKey());
                    condObj.Q("operator", cond.getOperator());
                    condObj.Q("threshold", cond.getThreshold());
                    condObj.Q("label", cond.getLabel());
                    condArr.m(condObj);
                }
                obj.Q("conditions", condArr);
                arr.m(obj);
            }
            String json = arr.toString();
            Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
            prefs.edit().putString("card_triggers", json).commit();
            TriggerEvaluator.INSTANCE.reset();
        } catch (Exception ex) {
        }
    }

    public final void saveIgnoreList(SharedPreferences prefs, Set<String> ignoreList) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(ignoreList, "ignoreList");
        prefs.edit().putString("ignore_list", CollectionsKt.joinToString(ignoreList, ",", "", "", -1, "...", null)).commit();
    }
}
