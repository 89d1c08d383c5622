/*
 * Boot-time tests that run MainActivity through BridgeTestBase and read plugin answers from the
 * recorded bridge scripts. They check that the plugin is registered and a self-managed phone
 * account exists, that the personal id and push token stay the same across calls, and that
 * openExternal launches a view intent. Each test calls boot() first, because every helper needs
 * the bridge it sets.
 */
package me.evmeza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class AppStartTest extends BridgeTestBase {

    @Test
    public void bootLoadsPluginRegistersPhoneAccountAndSendsPushToken() throws Exception {
        boot();
        assertTrue(bridge.getPlugin("NayimeRtc").getInstance() instanceof NayimeRtcPlugin);
        TelecomManager tm = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
        // The self-managed list must hold exactly the one handle NayimePhoneAccount builds for
        // this activity, so a second registration would make the lists differ.
        assertEquals(List.of(NayimePhoneAccount.handle(activity)), shadowOf(tm).getSelfManagedPhoneAccounts());
        String token = data("getVoipToken", "{}").getString("token");
        // Nothing happens after boot, yet the new listener must get exactly one rtcVoip delivery,
        // carrying the same token that getVoipToken returns.
        List<JSONObject> voip = replies(listen("rtcVoip"));
        assertEquals(1, voip.size());
        assertEquals(token, voip.get(0).getJSONObject("data").getString("token"));
        assertEquals("production", voip.get(0).getJSONObject("data").getString("env"));
    }

    @Test
    public void personalIdIsStable() throws Exception {
        boot();
        String id = data("getPersonalId", "{}").getString("personalId");
        // Two, four and four characters, joined by hyphens, from a 32-symbol alphabet of digits
        // and letters that leaves out I, L, O and U.
        assertTrue(id, id.matches("[0-9A-HJKMNP-TV-Z]{2}-[0-9A-HJKMNP-TV-Z]{4}-[0-9A-HJKMNP-TV-Z]{4}"));
        assertEquals(id, data("getPersonalId", "{}").getString("personalId"));
    }

    @Test
    public void voipTokenIsThisInstallsToken() throws Exception {
        boot();
        JSONObject r = data("getVoipToken", "{}");
        assertFalse(r.getString("token").isEmpty());
        assertEquals("production", r.getString("env"));
        assertEquals(r.getString("token"), data("getVoipToken", "{}").getString("token"));
    }

    @Test
    public void openExternalStartsViewIntent() throws Exception {
        boot();
        assertTrue(data("openExternal", "{\"url\":\"https://uzak.example/yardim\"}").getBoolean("ok"));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://uzak.example/yardim", started.getDataString());
        // With no url the call still answers, with ok set to false.
        assertFalse(data("openExternal", "{}").getBoolean("ok"));
    }
}
