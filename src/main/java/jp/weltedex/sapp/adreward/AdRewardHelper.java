/*
 * Persists reward records as comma-joined strings in two private SharedPreferences files keyed by
 * token: one for rewards whose finish request has not succeeded, one for completed rewards.
 * initialize must run first; until then, reads return null and writes do nothing. Reads split each
 * stored string into a SparseArray keyed 0 to n-1. A not-finished record holds type, ad id, finish
 * URL, epoch seconds and status, while a completed record holds type, ad id and epoch seconds.
 * Writes use commit, so they finish before the call returns.
 */
package jp.weltedex.sapp.adreward;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import jp.weltedex.sapp.common.Logger;

public class AdRewardHelper {

    /**
     * Static, so shared by all callers; later initialize calls keep the preferences opened on the
     * first call.
     */
    private static SharedPreferences prefsNotFinished;
    private static SharedPreferences prefsCompleted;

    public static void initialize(Context context) {
        if (prefsNotFinished == null) {
            prefsNotFinished = context.getSharedPreferences("pref.ad_reward_not_finished", Context.MODE_PRIVATE);
        }

        if (prefsCompleted == null) {
            prefsCompleted = context.getSharedPreferences("pref.ad_reward_finished", Context.MODE_PRIVATE);
        }
    }

    public static Map<String, SparseArray<String>> udNotFinished() {
        return ud(prefsNotFinished);
    }
    public static SparseArray<String> udNotFinished(String token) {
        return ud(prefsNotFinished, token);
    }

    public static Map<String, SparseArray<String>> udCompleted() {
        return ud(prefsCompleted);
    }
    public static SparseArray<String> udCompleted(String token) {
        return ud(prefsCompleted, token);
    }


    /**
     * Builds a token-to-fields map from every stored entry; entries that split into nothing are
     * left out, and the map is empty, not null, when the store has no entries.
     */
    private static Map<String, SparseArray<String>> ud(SharedPreferences prefs) {
        if (prefs == null) {
            return null;
        }

        Map<String, SparseArray<String>> savedData = new HashMap<String, SparseArray<String>>();
        Map<String, ?> allEntries = prefs.getAll();

        if (allEntries != null && allEntries.size() > 0) {
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String token = entry.getKey();
                String value = entry.getValue().toString();

                SparseArray<String> valueArr = splitSavedString(value);
                if (valueArr != null) {
                    savedData.put(token, valueArr);
                }
            }
        }

        return savedData;
    }

    private static SparseArray<String> ud(SharedPreferences prefs, String token) {
        if (prefs == null) {
            return null;
        }

        // A missing token reads as "", which splitSavedString turns into null.
        String savedString = prefs.getString(token, "");
        return splitSavedString(savedString);
    }

    /**
     * Splits on commas into keys 0, 1, 2 and so on. For example, "a,b,,c" gives {0:"a", 1:"b",
     * 2:"", 3:"c"}. String.split drops trailing empty parts, so "a,b,," gives only two entries,
     * and ",,," gives none. A field that itself contains a comma shifts every later field. Empty
     * input or no parts returns null, never an empty array.
     */
    public static SparseArray<String> splitSavedString(String savedString) {
        SparseArray<String> valueArr = new SparseArray();

        if (!TextUtils.isEmpty(savedString)) {
            String[] datas = savedString.split(",");
            int i = 0;
            for (String data : datas) {
                if (!TextUtils.isEmpty(data)) {
                    valueArr.put(i, data);
                } else {
                    valueArr.put(i, "");
                }
                i++;
            }
        }

        if (valueArr.size() <= 0) {
            valueArr = null;
        }

        return valueArr;
    }

    //////////////////////////////////////////////////////////////////////////

    public static void setUdNotFinished(String token, String type, String adId, String finishUrl, String status) {
        if (prefsNotFinished == null) {
            return;
        }

        // Stored in seconds, matching the second-based thresholds used for pruning.
        long timeStamp = System.currentTimeMillis() / 1000;
        String timeStampStr = String.valueOf(timeStamp);

        // %s writes a null argument as the text "null", so a missing field is stored as that word
        // rather than left empty.
        String data = String.format("%s,%s,%s,%s,%s", type, adId, finishUrl, timeStampStr, status);
        SharedPreferences.Editor prefEditor = prefsNotFinished.edit();
        prefEditor.putString(token, data);
        prefEditor.commit();
    }

    /**
     * Rewrites only the status field, keeping type, ad id, URL and the original timestamp. When
     * the token has no record with five fields, nothing is written and an info line is logged.
     */
    public static void setUdNotFinished(String token, String status) {
        if (prefsNotFinished == null) {
            return;
        }

        SparseArray<String> valueArr = ud(prefsNotFinished, token);

        if (valueArr != null && valueArr.size() >= 5) {
            String data = String.format("%s,%s,%s,%s,%s", valueArr.get(0), valueArr.get(1), valueArr.get(2), valueArr.get(3), status);
            SharedPreferences.Editor prefEditor = prefsNotFinished.edit();
            prefEditor.putString(token, data);
            prefEditor.commit();
        } else {
            Logger.i("AdRewardHelper: Invalid saved data.");
        }
    }

    public static void setUdCompleted(String token, String type, String adId) {
        if (prefsCompleted == null) {
            return;
        }

        long timeStamp = System.currentTimeMillis() / 1000;
        String timeStampStr = String.valueOf(timeStamp);

        // Three fields only; pruning reads the timestamp from index 2.
        String data = String.format("%s,%s,%s", type, adId, timeStampStr);
        SharedPreferences.Editor prefEditor = prefsCompleted.edit();
        prefEditor.putString(token, data);
        prefEditor.commit();
    }

    public static void deleteUdNotFinished(String token) {
        if (prefsNotFinished == null) {
            return;
        }

        SharedPreferences.Editor prefEditor = prefsNotFinished.edit();
        prefEditor.remove(token);
        prefEditor.commit();
    }

    public static void deleteUdCompleted(String token) {
        if (prefsCompleted == null) {
            return;
        }

        SharedPreferences.Editor prefEditor = prefsCompleted.edit();
        prefEditor.remove(token);
        prefEditor.commit();
    }
}
