package com.valletor.thermostat.week;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valletor.thermostat.Constant;
import com.valletor.thermostat.Harness;
import com.valletor.thermostat.R;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;
import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.network.TCPClient;
import com.valletor.thermostat.roomcontrol.RemoteControlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.Thermostat;
import standin.ThermostatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The week schedule, opened from the control screen and sent through its connection. */
@RunWith(RobolectricTestRunner.class)
public class WeekScheduleTest {
    /**
     * Toast text of a finished send round; tests compare it with ShadowToast's latest toast.
     */
    private static final String OK = "Configing week setting OK!";
    private ThermostatServer server;
    /**
     * Every controller made by start, so tearDown can destroy it; a test that destroys one itself
     * must remove it here first.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Const.SOCKET_SERVER = "127.0.0.1";
        closeTcp();
        server = new ThermostatServer(Const.SOCKET_PORT);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The server stops and the client closes even when destroying an activity throws.
        try {
            for (ActivityController<? extends Activity> c : controllers) {
                c.pause().stop().destroy();
            }
        } finally {
            server.stop();
            closeTcp();
        }
    }

    @Test
    public void workingDaysAreSentStoredAndShownAgain() throws Exception {
        Intent intent = openSchedule();
        WeekActivity week = start(WeekActivity.class, intent).get();
        WeekActivityFragment work = week.mWorkFragment;
        view(work, R.id.v_time_first).performClick();
        Harness.run(100);
        // The time dialog is found by the view id written as digits, the temperature dialog below
        // by the literal text "R.id.tv_morning_temp".
        View picker = dialog(week, String.valueOf(R.id.v_time_first));
        ((NumberPicker) picker.findViewWithTag("hour")).setValue(7);
        ((NumberPicker) picker.findViewWithTag("minute")).setValue(15);
        picker.findViewWithTag("sure").performClick();
        view(work, R.id.tv_morning_temp).performClick();
        Harness.run(100);
        ListView temps = (ListView) dialog(week, "R.id.tv_morning_temp").findViewById(R.id.lv_temp);
        // The temperature list starts at 5, so position 17 is 22℃.
        temps.performItemClick(null, 22 - 5, 22 - 5); // the list starts at 5
        Harness.run(100);

        view(work, R.id.btn_save_done).performClick();
        // The long run gives the whole send round time to end before the toast and frames are
        // read.
        Harness.run(25000);
        assertEquals(OK, ShadowToast.getTextOfLatestToast());
        Thermostat t = server.thermostat(2);
        assertEquals(0xA8, t.getLastTimeSync()[0] & 0xFF);
        // Minutes come before hours: 07:15 gives 15, 7, and 12:00 gives 0, 12; 22℃ is sent doubled
        // as 44. The second phrase keeps the defaults 13:30 to 18:00 at 25℃ (50).
        assertArrayEquals(frame(0xAA, 15, 7, 0, 12, 22 << 1), t.getPhrase(0xAA));
        assertArrayEquals(frame(0xAB, 30, 13, 0, 18, 25 << 1), t.getPhrase(0xAB));

        // A fresh screen with the same intent reads back what the save stored.
        WeekActivityFragment again = start(WeekActivity.class, intent).get().mWorkFragment;
        assertEquals("07:15", text(again, R.id.tv_time_first));
        assertEquals("22℃", text(again, R.id.tv_morning_temp));
    }

    @Test
    public void weekendSendsItsPhrasesAndASecondSaveWaits() throws Exception {
        WeekActivity week = start(WeekActivity.class, openSchedule()).get();
        week.findViewById(R.id.btn_weekend).performClick();
        View save = view(week.mWeekendFragment, R.id.btn_save_done);
        save.performClick();
        // Only the time sync is checked here; the round is still running when the next save is
        // tapped.
        Harness.run(10000);
        Thermostat t = server.thermostat(2);
        byte[] sync = t.getLastTimeSync();
        assertNotNull(sync);

        // A second save during a running round is refused with the wait toast. Equal sync bytes
        // afterwards show that no second time sync was sent.
        save.performClick();
        assertEquals("Configing...please wait... ", ShadowToast.getTextOfLatestToast());
        Harness.run(15000);
        assertEquals(OK, ShadowToast.getTextOfLatestToast());
        assertArrayEquals("no second time sync", sync, t.getLastTimeSync());
        assertArrayEquals(frame(0xAC, 30, 8, 0, 12, 50), t.getPhrase(0xAC));
        assertArrayEquals(frame(0xAD, 30, 13, 0, 18, 50), t.getPhrase(0xAD));
        // A weekend save sends no working-day phrase.
        assertNull(t.getPhrase(0xAA));
    }

    @Test
    public void leavingDuringTheSendRoundStopsIt() throws Exception {
        ActivityController<WeekActivity> c = start(WeekActivity.class, openSchedule());
        view(c.get().mWorkFragment, R.id.btn_save_done).performClick();
        Harness.run(1000);
        // Destroyed one second into the round; removed from the list so tearDown does not destroy
        // it twice.
        c.pause().stop().destroy();
        controllers.remove(c);
        Harness.run(25000);
        // Once the screen is gone, neither the thermostat nor the database receives the
        // working-day phrase.
        assertNull(server.thermostat(2).getPhrase(0xAA));
        assertNull(DBManager.getInstance().getWeekItemInfo("66045", 0));
    }

    @Test
    public void recreatedScreenHasOnlyItsTwoFragments() throws Exception {
        ActivityController<WeekActivity> c = start(WeekActivity.class, openSchedule());
        // After a recreate, exactly two added fragments must remain, with no extra set restored
        // beside new ones.
        c.recreate();
        Harness.run(100);
        int added = 0;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            added += f != null && f.isAdded() ? 1 : 0;
        }
        assertEquals(2, added);
    }

    @Test
    public void withoutConnectionSaveFailsAndNothingIsStored() throws Exception {
        // With no server listening, the round cannot connect, and the screen shows its defaults
        // because nothing is stored.
        server.stop();
        RoomItemInfo room = Harness.storeRoom("Hall", "66045", Constant.DEVICE_TYPE_FAN_COIL_UNIT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeekActivity.class).putExtra("room_info", room);
        WeekActivityFragment work = start(WeekActivity.class, intent).get().mWorkFragment;
        assertEquals("08:30 12:00 13:30 18:00 25℃ 25℃", text(work, R.id.tv_time_first) + " "
                + text(work, R.id.tv_time_second) + " " + text(work, R.id.tv_time_three) + " "
                + text(work, R.id.tv_time_four) + " " + text(work, R.id.tv_morning_temp) + " "
                + text(work, R.id.tv_aftenoon_temp));

        // A failed round must store nothing, as the null week item below checks.
        view(work, R.id.btn_save_done).performClick();
        Harness.run(25000);
        assertEquals("Config failed, please try again ", ShadowToast.getTextOfLatestToast());
        assertNull(DBManager.getInstance().getWeekItemInfo("66045", 0));
    }

    /** Control screen of a stored room, switched to auto mode; returns what its schedule button starts. */
    private Intent openSchedule() throws Exception {
        RoomItemInfo room = Harness.storeRoom("Bedroom", "66045", Constant.DEVICE_TYPE_FAN_COIL_UNIT);
        ActivityController<RemoteControlActivity> control = start(RemoteControlActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteControlActivity.class).putExtra(Constant.ROOM_INFO, room));
        View phome = control.get().findViewById(R.id.ibtn_phome);
        // The stored room has mode 0; the fresh thermostat's first report says manual mode.
        Harness.waitFor("first report", 30, () -> phome.getVisibility() == View.GONE);
        control.get().findViewById(R.id.ibtn_hand).performClick();
        // Waits for the thermostat to report auto mode and for the schedule button to appear; that
        // button is shown only in that mode.
        Harness.waitFor("auto mode", 30, () -> server.thermostat(2).getMode() == 0 && phome.getVisibility() == View.VISIBLE);
        phome.performClick();
        Intent intent = shadowOf(control.get()).getNextStartedActivity();
        // Paused rather than destroyed, so its connection stays for the week screen; tearDown
        // destroys it later.
        control.pause();
        return intent;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c;
    }

    private static View dialog(WeekActivity week, String tag) {
        // Fails with a NullPointerException when no fragment has that tag.
        return ((DialogFragment) week.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static View view(WeekActivityFragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static String text(WeekActivityFragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /** A phrase frame: header, four time bytes, temperature x 2, 1, checksum. */
    private static byte[] frame(int... b) {
        // Byte 6 is always 1 and byte 7 the checksum. Unlike RoomControlTest's frame, the values
        // are summed as ints, not as masked bytes.
        byte[] f = {(byte) b[0], (byte) b[1], (byte) b[2], (byte) b[3], (byte) b[4], (byte) b[5], 1, 0};
        // The sum starts at 1 to count the fixed byte 6. Example for 0xAA, 15, 7, 0, 12, 44: the
        // sum is 1+170+15+7+0+12+44 = 249 (0xF9), and 0xF9 ^ 0xA5 = 0x5C.
        int sum = 1;
        for (int x : b) {
            sum += x;
        }
        // Only the low byte of the sum is kept before the XOR, as the frame holds one checksum
        // byte.
        f[7] = (byte) ((sum & 0xFF) ^ 0xA5);
        return f;
    }

    private static void closeTcp() throws Exception {
        // s_Tcp is read by reflection so that closeTCPSocket is called only when a client exists.
        Field client = TCPClient.class.getDeclaredField("s_Tcp");
        client.setAccessible(true);
        if (client.get(null) != null) {
            TCPClient.instance().closeTCPSocket();
        }
    }
}
