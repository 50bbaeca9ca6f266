/*
 * Checks Function.buildSignedParams, which adds a sign over only the comma-listed keys and passes
 * every other field through, and Function.getJsonString, which reads any JSON value as a string.
 * Sign inputs are lower-cased, sorted by key and joined as a query string, and a missing listed
 * key such as version is filled from the app.
 */
package com.ralbetro.creator.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void signCoversOnlyTheNamedKeysSortedAndLowerCased() throws Exception {
        // "version" is absent from the input yet still signed as 1.0.0; keys and values are
        // lower-cased and sorted, giving appkind=1&page=user-login&version=1.0.0, while Extra is
        // passed through unsigned.
        JSONObject signed = new JSONObject(Function.buildSignedParams("{\"Page\":\"User-Login\",\"AppKind\":\"1\",\"Extra\":\"x\"}",
                "Page,AppKind,version", "k", context));
        // The sign hashes twice: md5 of the key followed by the query string, then md5 of that
        // digest followed by the key again.
        String expected = Function.md5(Function.md5("k" + "appkind=1&page=user-login&version=1.0.0") + "k");
        assertEquals(expected, signed.getString("sign"));
        assertEquals("android", signed.getString("apptype"));
        assertEquals("x", signed.getString("Extra"));
    }

    @Test
    public void signChangesWithTheKeyAndTheValues() throws Exception {
        // Both the values and the key feed the digest, so changing either one changes the sign.
        String a = new JSONObject(Function.buildSignedParams("{\"Page\":\"a\"}", "Page", "k", context)).getString("sign");
        String b = new JSONObject(Function.buildSignedParams("{\"Page\":\"b\"}", "Page", "k", context)).getString("sign");
        String c = new JSONObject(Function.buildSignedParams("{\"Page\":\"a\"}", "Page", "other", context)).getString("sign");
        assertFalse(a.equals(b));
        assertFalse(a.equals(c));
    }

    @Test
    public void jsonStringReadsMissingAndNullAsEmptyAndBooleansAsDigits() throws Exception {
        JSONObject o = new JSONObject("{\"n\":null,\"t\":true,\"f\":false,\"s\":\"v\"}");
        assertEquals("", Function.getJsonString(o, "missing"));
        assertEquals("", Function.getJsonString(o, "n"));
        // Booleans come back as "1" and "0", not as "true" and "false".
        assertEquals("1", Function.getJsonString(o, "t"));
        assertEquals("0", Function.getJsonString(o, "f"));
        assertEquals("v", Function.getJsonString(o, "s"));
    }
}
