/*
 * Drives LeFengWanChannel against the publisher SDK class. That class's static account field
 * decides what login answers, and its instance records the last order and role data. Each test
 * resets that field and inits the channel on a new activity. The tests then check the
 * WeltaNiaState the channel keeps: the uid after login, switch and logout, the role-uploaded flag,
 * and the price passed on for a payment.
 */
package com.weltania.android.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lefengwan.sdk.LefengwanSDK;
import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeFengWanChannelTest {
    private Activity game;
    private LeFengWanChannel channel;
    private WeltaNiaState state;

    @Before
    public void initChannel() {
        // account is static, so a value set by an earlier test would otherwise sign in at once.
        LefengwanSDK.account = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        channel = new LeFengWanChannel();
        // The state checked below holds its own codes, not the cps and platform strings passed
        // here.
        channel.init(game, "cps", "platform");
        state = channel.getState();
    }

    private static WeltaNiaPay order(String cents) {
        WeltaNiaPay pay = new WeltaNiaPay();
        pay.setRoleId("r1");
        pay.setServerName("s1");
        pay.setProductPrice(cents);
        pay.setOrderNum("o1");
        return pay;
    }

    @Test
    public void gameDrivesTheChannelThroughThePublisherSdk() {
        assertTrue(state.isInitialized());
        assertEquals("brlfw", state.getCpsSdkCode());
        assertEquals("brlfw_sdk", state.getPlatformCode());
        LefengwanSDK.account = "u1";
        channel.login();
        assertEquals("u1", state.getUid());
        LefengwanSDK.account = "u2";
        channel.switchAccount();
        assertEquals("u2", state.getUid());

        // The price arrives in cents, so 648 becomes 6.48; the empty second field is the role
        // name, which the order does not set.
        channel.pay(order("648"));
        assertArrayEquals(new String[]{"r1", "", "s1", "6.48", "o1"}, LefengwanSDK.instance.order);
        WeltaNiaRole role = new WeltaNiaRole();
        role.setRoleId("r1");
        role.setRoleLevel("12");
        channel.upRole(role);
        // Only the role id and level are set, so the name, server id and server name go through as
        // empty strings.
        assertArrayEquals(new String[]{"r1", "", "12", "", ""}, LefengwanSDK.instance.roleData);
        assertTrue(state.isRoleUploaded());

        channel.logout();
        assertNull(state.getUid());
        channel.exit();
        assertTrue(game.isFinishing());
    }

    @Test
    public void failedLoginsSwitchesAndPricesAreHandled() {
        LefengwanSDK.account = "u1";
        channel.login();
        LefengwanSDK.account = null;
        // With no account the SDK answers code 1, and that clears the uid from the first login
        // rather than keeping it.
        channel.login();
        assertNull(state.getUid());

        // The callback is called directly here: a switch answer in JSON sets the uid, and anything
        // unparseable clears it.
        LefengwanSDK.instance.callback.onSwitchAccount("{\"user_sub_id\":\"u3\"}");
        assertEquals("u3", state.getUid());
        LefengwanSDK.instance.callback.onSwitchAccount("not json");
        assertNull(state.getUid());

        // A price that is not a number is sent as 0.0.
        channel.pay(order("six"));
        assertEquals("0.0", LefengwanSDK.instance.order[3]);
    }
}
