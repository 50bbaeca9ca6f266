/*
 * Covers AppUtils' typed key-value helpers: values written under a named store are read back by
 * StorageType, and absent keys fall back to typed defaults. Clearing a store affects only that
 * store. Mini-app grants are kept as a JSON object under the key "empower" in a store named
 * "miniapp" plus the session id, and getMiniAppPermission answers from that object.
 */
package com.ralbetro.creator.tool;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralbetro.creator.main.MainApplication;

/** The typed key-value store helpers every job reads its stored configs with. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void absentKeysReadAsEmptyZeroAndFalse() {
        assertEquals("", AppUtils.getMmkvValue(context, "store", "none", AppUtils.StorageType.String));
        assertEquals(0, AppUtils.getMmkvValue(context, "store", "none", AppUtils.StorageType.Int));
        assertEquals(false, AppUtils.getMmkvValue(context, "store", "none", AppUtils.StorageType.Boolean));
        // A null context yields null rather than the typed default.
        assertEquals(null, AppUtils.getMmkvValue(null, "store", "none", AppUtils.StorageType.String));
    }

    @Test
    public void valuesReadBackByTheirTypeInTheirOwnStore() {
        AppUtils.putMmkvValue(context, "store", "s", "v");
        AppUtils.putMmkvValue(context, "store", "i", 7);
        AppUtils.putMmkvValue(context, "store", "f", 0.5f);
        AppUtils.putMmkvValue(context, "store", "b", true);
        // The same key in a second store shows that stores are separate and that clearing "store"
        // leaves "other" intact.
        AppUtils.putMmkvValue(context, "other", "s", "w");
        assertEquals("v", AppUtils.getMmkvValue(context, "store", "s", AppUtils.StorageType.String));
        assertEquals(7, AppUtils.getMmkvValue(context, "store", "i", AppUtils.StorageType.Int));
        assertEquals(0.5f, AppUtils.getMmkvValue(context, "store", "f", AppUtils.StorageType.Float));
        assertEquals(true, AppUtils.getMmkvValue(context, "store", "b", AppUtils.StorageType.Boolean));

        AppUtils.clearMmkv(context, "store");
        assertEquals("", AppUtils.getMmkvValue(context, "store", "s", AppUtils.StorageType.String));
        assertEquals("w", AppUtils.getMmkvValue(context, "other", "s", AppUtils.StorageType.String));
    }

    @Test
    public void miniAppGrantsStartRefusedAndAreKeptPerApp() throws Exception {
        // The session id "demo" makes the grants store "miniappdemo", which the lines below read
        // and write.
        MainApplication.SessionState.sessionId = "demo";
        // The first query for an unrecorded permission answers "false" and must leave a JSON
        // object under "empower", because the next line parses it.
        assertEquals("false", AppUtils.getMiniAppPermission(context, 1, "camera"));
        JSONObject grants = new JSONObject((String) AppUtils.getMmkvValue(context, "miniappdemo", "empower", AppUtils.StorageType.String));
        grants.put("camera", "true");
        AppUtils.putMmkvValue(context, "miniappdemo", "empower", grants.toString());
        // Writing "true" into that stored object flips the answer for the same app.
        assertEquals("true", AppUtils.getMiniAppPermission(context, 1, "camera"));
        MainApplication.CacheState.name = "other";
        // With kind 2 and another cached name, the camera grant made above is not found, so grants
        // stay per app.
        assertEquals("false", AppUtils.getMiniAppPermission(context, 2, "camera"));
    }
}
