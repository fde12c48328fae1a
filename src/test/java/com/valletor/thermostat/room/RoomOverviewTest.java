/*
 * Runs PreviewActivity against a ThermostatServer that is started fresh on the app's socket port
 * before each test and stopped after the activity is torn down. Rooms are stored through Harness
 * first, and launch waits until the grid shows one tile per room plus the add tile. The tile
 * helpers then read views by adapter position. preset acts as a second client that changes a
 * thermostat over a raw socket. The tests check what each tile shows, what the database keeps from
 * each report, and what the switch and long press do.
 */
package com.valletor.thermostat.room;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valletor.thermostat.Harness;
import com.valletor.thermostat.Operations;
import com.valletor.thermostat.R;
import com.valletor.thermostat.State;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;
import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.network.Order;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.List;

import standin.ThermostatServer;
import standin.Thermostat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The room overview against the thermostat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomOverviewTest {

    private ThermostatServer server;
    private ActivityController<PreviewActivity> controller;
    private RecyclerView grid;

    @Before
    public void startServer() throws Exception {
        server = new ThermostatServer(Const.SOCKET_PORT);
        server.start();
        Const.SOCKET_SERVER = "127.0.0.1";
    }

    @After
    public void stop() {
        // The server stops even if tearing down the activity throws.
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    private void launch(int tiles) throws Exception {
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        grid = (RecyclerView) controller.get().findViewById(R.id.rv_homes);
        Harness.waitFor(tiles + " tiles", 10, () -> grid.getChildCount() == tiles);
    }

    private View tile(int position) {
        // By adapter position rather than child index, so the helpers find the tile bound to that
        // room.
        return grid.getLayoutManager().findViewByPosition(position);
    }

    private String text(int position, int id) {
        return ((TextView) tile(position).findViewById(id)).getText().toString();
    }

    private boolean on(int position) {
        return ((Checkable) tile(position).findViewById(R.id.sb_text_state)).isChecked();
    }

    private int fanIcon(int position) {
        ImageButton fan = (ImageButton) tile(position).findViewById(R.id.ibtn_wind);
        // Compares the fan's drawable by the resource it was created from.
        return shadowOf(fan.getDrawable()).getCreatedFromResId();
    }

    private int background(int position) {
        return shadowOf(tile(position).findViewById(R.id.v_content).getBackground()).getCreatedFromResId();
    }

    private boolean marked(int position) {
        return tile(position).findViewById(R.id.iv_delete).getVisibility() == View.VISIBLE;
    }

    private RoomItemInfo item(int position) {
        return ((PreRecyclerViewAdpater) grid.getAdapter()).getItem(position);
    }

    @Test
    public void showsStoredRoomsThenAddTile() throws Exception {
        Harness.storeRoom("Hall", "66045", 0);
        Harness.storeRoom("Kitchen", "66300", 0);
        Harness.storeRoom("Study", "66555", 1);
        launch(4);
        assertEquals("Hall", text(0, R.id.tv_title));
        assertEquals("Kitchen", text(1, R.id.tv_title));
        assertEquals("Study", text(2, R.id.tv_title));
        // The add tile is a bare TextView with no title view.
        assertNull(tile(3).findViewById(R.id.tv_title));
        assertEquals("+", ((TextView) tile(3)).getText().toString());
    }

    /** Sets a thermostat to fan 3 and that switch and set point, as another phone would. */
    private static void preset(String registid, int on, double set) throws Exception {
        try (Socket s = new Socket("127.0.0.1", Const.SOCKET_PORT)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The first frame names the thermostat by its device id; the server's 8-byte reply is
            // read and dropped before the state frame.
            s.getOutputStream().write(Order.deviceOrderId(registid));
            in.readFully(new byte[8]);
            State state = new State();
            state.setWind(3);
            state.setSwitchState(on);
            state.setSetTemperature(set);
            byte[] frame = state.toByteArray();
            // Byte 0 becomes 0xA1 and byte 6 becomes 1, in place of State's own values.
            frame[0] = (byte) 0xA1;
            frame[6] = 1;
            // Both changed bytes lie in the summed range 0 to 6, so byte 7 must be recomputed or
            // it would no longer match them.
            Operations.CalcCheckSum(frame);
            s.getOutputStream().write(frame);
            // Reading the reply before closing means the server has answered the state frame
            // before the test goes on.
            in.readFully(new byte[8]);
        }
    }

    @Test
    public void eachRoomShowsAndStoresItsOwnReport() throws Exception {
        preset("66300", 0, 25.5);
        Harness.storeRoom("Hall", "66045", 0);
        Harness.storeRoom("Kitchen", "66300", 0);
        launch(3);
        // Waits up to 40 real seconds for the preset set point to reach the second tile.
        Harness.waitFor("second room's report", 40, () -> "25.5".equals(text(1, R.id.tv_settemp)));

        byte[] hall = server.thermostat(2).getLastReport();
        assertEquals("22.0", text(0, R.id.tv_settemp));
        // The current temperature shown is report byte 4 halved, so a byte of 45 reads 22.5.
        assertEquals(String.valueOf((hall[4] & 0xFF) / 2.0), text(0, R.id.tv_now_temp));
        assertTrue(on(0));
        // Hall was not preset, so it shows on, set point 22.0 and icon_fan_3 (stored wind 1); the
        // kitchen's preset wind 3 shows icon_fan_5.
        assertEquals(R.mipmap.icon_fan_3, fanIcon(0));
        assertEquals("18.0", text(1, R.id.tv_now_temp));
        assertFalse(on(1));
        assertEquals(R.mipmap.icon_fan_5, fanIcon(1));

        List<RoomItemInfo> rooms = DBManager.getInstance().getAllRoomInfo();
        // Each report is written to its own room's row, and the rows come back in the order they
        // were stored.
        assertEquals("22.0", rooms.get(0).getSettemp());
        assertEquals(1, rooms.get(0).getWind());
        assertEquals("25.5", rooms.get(1).getSettemp());
        assertEquals(3, rooms.get(1).getWind());
    }

    @Test
    public void tileSwitchPowersItsThermostat() throws Exception {
        preset("66300", 0, 25.5);
        Harness.storeRoom("Hall", "66045", 0);
        Harness.storeRoom("Kitchen", "66300", 0);
        launch(3);
        // Polls the adapter's item rather than the view; its set point is null until the kitchen's
        // report is stored on it.
        Harness.waitFor("second room's report", 40, () -> item(1).getSettemp() != null);
        // the cycle is back on the first room when its tile shows the new set point
        preset("66045", 1, 23.5);
        Harness.waitFor("first room again", 40, () -> "23.5".equals(text(0, R.id.tv_settemp)));
        Thermostat kitchen = server.thermostat(3);

        // well before the next tick; the reply to the id frame has the old state, the next the new
        tile(1).findViewById(R.id.sb_text_state).performClick();
        Harness.waitFor("on report", 5, () -> item(1).getCloseDevice() == 1);
        // Switching on changes only the switch; the set point stays at the preset 25.5.
        assertEquals(1, kitchen.getSwitchState());
        assertEquals(25.5, kitchen.getSetPoint(), 0);
        // The tile follows the report: checked, and not on the grey background.
        Harness.waitFor("tile on", 5, () -> on(1) && background(1) != R.mipmap.ic_item_gray);

        tile(1).findViewById(R.id.sb_text_state).performClick();
        Harness.waitFor("off report", 5, () -> item(1).getCloseDevice() == 0);
        assertEquals(0, kitchen.getSwitchState());
        Harness.waitFor("tile off", 5, () -> !on(1) && background(1) == R.mipmap.ic_item_gray);
        // The first room's switch is untouched by the second tile's.
        assertTrue(on(0));
    }

    @Test
    public void longPressDeletesARoom() throws Exception {
        Harness.storeRoom("Hall", "66045", 0);
        Harness.storeRoom("Kitchen", "66300", 0);
        launch(3);

        // A long press on one tile shows the delete mark on every room tile.
        tile(0).findViewById(R.id.v_content).performLongClick();
        Harness.waitFor("delete marks", 5, () -> marked(0) && marked(1));

        tile(0).findViewById(R.id.iv_delete).performClick();
        // Deleting the first room leaves the kitchen tile and the add tile.
        Harness.waitFor("two tiles", 5, () -> grid.getChildCount() == 2);
        assertEquals("Kitchen", text(0, R.id.tv_title));
        List<RoomItemInfo> rooms = DBManager.getInstance().getAllRoomInfo();
        assertEquals(1, rooms.size());
        assertEquals("66300", rooms.get(0).getRegistid());

        // While the marks are shown, a tap on a tile only hides them and opens no activity.
        tile(0).findViewById(R.id.v_content).performClick();
        Harness.waitFor("marks hidden", 5, () -> !marked(0));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
