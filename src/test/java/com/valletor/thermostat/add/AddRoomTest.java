package com.valletor.thermostat.add;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.valletor.thermostat.Harness;
import com.valletor.thermostat.R;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;
import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.room.PreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ThermostatServer;
import standin.WifiModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A room is added through the module (UDP) and the server (TCP).
 */
@RunWith(RobolectricTestRunner.class)
public class AddRoomTest {

    private ThermostatServer server;
    private WifiModule module;
    /**
     * Every controller in this list is paused, stopped and destroyed in tearDown; the count-down
     * test destroys its form itself and does not add it here.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new ThermostatServer(Const.SOCKET_PORT);
        server.start();
        module = new WifiModule("127.0.0.2", 1, Arrays.asList("HomeNet", "Office"));
        module.start();
        Const.SOCKET_SERVER = "127.0.0.1";
        // Stores the WifiModule's address under the module-host key of the app's own preferences
        // file.
        RuntimeEnvironment.getApplication().getSharedPreferences("cute_storage", 0).edit()
                .putString(Const.KEY_MODULE_HOST, "127.0.0.2").commit();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
        module.stop();
        server.stop();
    }

    private <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void chooseType(Activity a, int index) {
        a.findViewById(R.id.ns_device_types).performClick();
        // The spinner's click opens a list popup, and the item is picked by index from the most
        // recent one.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(index);
    }

    private static void fill(Activity a, String name, String password) {
        ((TextView) a.findViewById(R.id.et_roomname)).setText(name);
        ((TextView) a.findViewById(R.id.et_password)).setText(password);
    }

    private static void waitForSsids(Activity a) throws Exception {
        // HomeNet is the first SSID the WifiModule lists, so the spinner shows it only once the
        // list has arrived and been applied on the main looper.
        Harness.waitFor("0x81 SSID list", 20, () -> text(a, R.id.ns_search_wifi).equals("HomeNet"));
    }

    @Test
    public void addsARoomFromTheOverview() throws Exception {
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        controllers.add(preview);
        RecyclerView grid = (RecyclerView) preview.get().findViewById(R.id.rv_homes);
        Harness.waitFor("add tile", 20, () -> grid.getChildCount() == 1);
        // With no stored rooms the only tile is the add tile, and its content opens
        // SettingActivity.
        grid.getChildAt(0).findViewById(R.id.v_content).performClick();
        Intent started = shadowOf(preview.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // Paused as Android pauses an activity another one covers; resuming it below must bring up
        // the new room's tile.
        preview.pause();

        SettingActivity setting = start(SettingActivity.class, started);
        // Index 2 of the type popup is stored below as device type 1.
        chooseType(setting, 2);
        waitForSsids(setting);
        fill(setting, "Bedroom", "secret123");
        setting.findViewById(R.id.btn_done).performClick();
        // Waits up to a real minute for the form to finish, which covers the module and server
        // exchanges.
        Harness.waitFor("room stored", 60, setting::isFinishing);

        assertEquals(4, shadowOf(setting).getResultCode());
        assertEquals("HomeNet", module.getLastSsid());
        assertEquals("secret123", module.getLastPassword());
        List<RoomItemInfo> rooms = DBManager.getInstance().getAllRoomInfo();
        assertEquals(1, rooms.size());
        RoomItemInfo room = rooms.get(0);
        // Registid, set point and wind are not typed into the form; the test expects these values
        // after the exchanges.
        assertEquals("66045", room.getRegistid());
        assertEquals(1, room.getDeviceType());
        assertEquals("Bedroom", room.getName());
        assertEquals("22.0", room.getSettemp());
        assertEquals(1, room.getWind());

        preview.resume();
        // The new room's tile comes first, ahead of the add tile.
        Harness.waitFor("new tile", 20, () -> grid.getChildCount() == 2);
        assertEquals("Bedroom", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void refusesAnIncompleteForm() throws Exception {
        module.stop(); // a module that sees no network: the spinner keeps its placeholder
        // An empty list leaves the SSID spinner on its placeholder, so the SSID check still fails
        // after the name and type are set.
        module = new WifiModule("127.0.0.2", 1, Collections.<String>emptyList());
        module.start();
        SettingActivity a = start(SettingActivity.class, null);
        String[] toasts = new String[4];
        // Each press of done with one more field filled shows the next missing field's toast, in
        // the order device type, room name, SSID, password.
        a.findViewById(R.id.btn_done).performClick();
        toasts[0] = ShadowToast.getTextOfLatestToast();
        chooseType(a, 1);
        a.findViewById(R.id.btn_done).performClick();
        toasts[1] = ShadowToast.getTextOfLatestToast();
        fill(a, "Kitchen", "");
        a.findViewById(R.id.btn_done).performClick();
        toasts[2] = ShadowToast.getTextOfLatestToast();

        a.findViewById(R.id.ns_search_wifi).performClick();
        Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
        // Hands the form the list screen's result, code 274 with an ssid extra, as
        // WiFiListActivity returns it.
        shadowOf(a).receiveResult(list, 274, new Intent().putExtra("ssid", "HomeNet"));
        a.findViewById(R.id.btn_done).performClick();
        toasts[3] = ShadowToast.getTextOfLatestToast();
        // Seven seconds of looper clock in which no credentials may reach the module and the form
        // must stay open.
        Harness.run(7000);

        assertEquals(Arrays.asList(a.getString(R.string.chose_device_type), a.getString(R.string.room_name_not_empty),
                a.getString(R.string.please_select_yourssid), a.getString(R.string.please_input_password)),
                Arrays.asList(toasts));
        assertNull(module.getLastSsid());
        assertFalse(a.isFinishing());
    }

    @Test
    public void wrongPasswordLengthEndsInNetworkError() throws Exception {
        SettingActivity a = start(SettingActivity.class, null);
        chooseType(a, 1);
        waitForSsids(a);
        // Going by the test's name, "short" has the wrong length; the module still receives it,
        // and the form then counts down to a Network Error toast without storing a room.
        fill(a, "Hall", "short");
        a.findViewById(R.id.btn_done).performClick();
        Harness.waitFor("credentials", 30, () -> "short".equals(module.getLastPassword()));
        Harness.waitFor("count-down end", 40, () -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DBManager.getInstance().getAllRoomInfo().isEmpty());
        assertFalse(a.isFinishing());
    }

    /** Leaving the form while it counts down stops the count-down and the credentials' thread. */
    @Test
    public void leavingDuringTheCountDownStopsIt() throws Exception {
        // Not added to controllers, since the test destroys it itself.
        ActivityController<SettingActivity> form = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = form.get();
        chooseType(a, 1);
        waitForSsids(a);
        fill(a, "Hall", "short");
        a.findViewById(R.id.btn_done).performClick();
        Harness.waitFor("credentials", 30, () -> "short".equals(module.getLastPassword()));
        Harness.run(2000); // the module's answer
        form.pause().stop().destroy();
        // Ten seconds of looper clock after destroy, so a count-down left running would fire its
        // timers here.
        Harness.run(10000);
        // Matches any live thread whose class name ends in $SendMsgThread, whatever class it is
        // nested in.
        Harness.waitFor("the send thread ends", 5, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getClass().getName().endsWith("$SendMsgThread")));
    }

    @Test
    public void takesTheNetworkFromTheWiFiList() throws Exception {
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Scan results in the order HomeNet, Office, so the list screen's item 1 is Office.
        shadowOf(wifi).setScanResults(Arrays.asList(home, office));

        ActivityController<SettingActivity> form = Robolectric.buildActivity(SettingActivity.class).setup();
        controllers.add(form);
        SettingActivity a = form.get();
        chooseType(a, 1);
        waitForSsids(a);
        a.findViewById(R.id.ns_search_wifi).performClick();
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(WiFiListActivity.class.getName(), intent.getComponent().getClassName());
        // Paused and stopped, as the form is while the list screen covers it.
        form.pause().stop();

        WiFiListActivity list = start(WiFiListActivity.class, intent);
        // The list screen's ListView is the first child of its content view.
        ListView view = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals(274, shadowOf(list).getResultCode());
        Intent data = shadowOf(list).getResultIntent();
        assertEquals("Office", data.getStringExtra("ssid"));

        // Android's order on the way back: restart and start, the result, then resume
        form.restart();
        shadowOf(a).receiveResult(intent, 274, data);
        form.resume();
        // Five seconds of looper clock in which the returned Office must not be replaced by the
        // module's list, which puts HomeNet first.
        Harness.run(5000);
        assertEquals("Office", text(a, R.id.ns_search_wifi));
        fill(a, "Study", "secret123");
        a.findViewById(R.id.btn_done).performClick();
        // Waits for any credentials, then checks that they name the network picked from the list.
        Harness.waitFor("credentials", 30, () -> module.getLastSsid() != null);
        assertEquals("Office", module.getLastSsid());
    }
}
