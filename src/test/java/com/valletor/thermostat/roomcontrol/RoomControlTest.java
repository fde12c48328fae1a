package com.valletor.thermostat.roomcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.valletor.thermostat.Constant;
import com.valletor.thermostat.Harness;
import com.valletor.thermostat.R;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.db.DBManager;
import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.network.Order;
import com.valletor.thermostat.room.PreRecyclerViewAdpater;
import com.valletor.thermostat.room.PreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.Thermostat;
import standin.ThermostatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The room control screen against the thermostat server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomControlTest {
    /**
     * Registration id; open() derives the thermostat number from it.
     */
    private static final String KITCHEN = "66045"; // device 2
    /**
     * State-byte bits; the bits below them carry the wind speed, so 2 | ON | MANUAL = 50 means on,
     * manual, wind 2.
     */
    private static final int ON = 1 << 4, MANUAL = 1 << 5;

    private ThermostatServer server;
    private ActivityController<PreviewActivity> preview;
    private ActivityController<RemoteControlActivity> control;
    private Thermostat device;
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        // The server holds the port before any screen is built, so the app's first connection
        // finds it.
        server = new ThermostatServer(Const.SOCKET_PORT);
        server.start();
        // This field is static, so it stays pointed at loopback for every later test in this JVM
        // too.
        Const.SOCKET_SERVER = "127.0.0.1";
    }

    @After
    public void tearDown() {
        // These are null when a test fails or ends before building the screen.
        if (control != null) {
            control.pause().stop().destroy();
        }
        if (preview != null) {
            preview.destroy();
        }
        server.stop();
    }

    /** The screen registers its thermostat and shows its first report. */
    @Test
    public void showsTheThermostatsReport() throws Exception {
        open(KITCHEN, Constant.DEVICE_TYPE_FAN_COIL_UNIT);
        // the stand-in answers only after an id frame: this report proves the registration
        assertEquals(24, shownSetPoint());
        // The ON bit written in open() shows as the normal close icon; off shows the pressed one.
        assertEquals(R.mipmap.icon_close_normal, bg(R.id.ibtn_close));
        // Wind 2 from open() shows the medium icon.
        assertEquals(R.mipmap.ic_wind_med_off, image(R.id.ib_wind_speed));
        assertEquals(R.mipmap.icon_snow, bg(R.id.ibtn_snow));
        // idle, the big number is the room temperature
        await("the room temperature", () -> text(R.id.tv_temperature).equals(" " + device.getRoomTemperature()));
    }

    /** Every command changes the thermostat as its frame says, and the screen agrees. */
    @Test
    public void commandsChangeTheThermostat() throws Exception {
        open(KITCHEN, Constant.DEVICE_TYPE_FAN_COIL_UNIT);
        click(R.id.ibtn_lock);
        await("locked", () -> device.getLock() == 1);
        assertEquals(R.mipmap.icon_lock_normal, bg(R.id.ibtn_lock));
        // False: the locked bar refuses the ACTION_DOWN, so the set point stays at 24.
        assertFalse("a locked seek bar takes no touch", drag(22, 30));
        // power works while locked; the power frame clears the other bits, the resync restores them
        click(R.id.ibtn_close);
        await("off", () -> device.getSwitchState() == 0 && device.getLock() == 1 && device.getWind() == 2
                && device.getMode() == 1 && device.getSetPoint() == 24.0);
        assertEquals(R.mipmap.icon_close_pressed, bg(R.id.ibtn_close));
        // Off hides the big number.
        assertEquals(View.INVISIBLE, view(R.id.tv_temperature).getVisibility());
        click(R.id.ibtn_close);
        await("on", () -> device.getSwitchState() == 1 && device.getLock() == 1 && device.getWind() == 2);
        assertEquals(R.mipmap.icon_close_normal, bg(R.id.ibtn_close));
        click(R.id.ibtn_lock);
        await("unlocked", () -> device.getLock() == 0);
        assertEquals(R.mipmap.icon_lock_pressed, bg(R.id.ibtn_lock));

        click(R.id.v_next_windspeed);
        await("wind 3", () -> device.getWind() == 3);
        assertEquals(R.mipmap.ic_wind_high_off, image(R.id.ib_wind_speed));
        click(R.id.v_next_windspeed);
        // Wind steps 2, 3, 0: after high comes auto, shown with the auto icon.
        await("wind 0", () -> device.getWind() == 0);
        assertEquals(R.mipmap.icon_auto_normal, image(R.id.ib_wind_speed));
        click(R.id.ibtn_hand);
        await("auto mode", () -> device.getMode() == 0);
        assertEquals(R.mipmap.icon_homep_normal, bg(R.id.ibtn_hand));
        // The schedule button appears in auto mode; WeekScheduleTest opens the schedule through
        // it.
        assertEquals(View.VISIBLE, view(R.id.ibtn_phome).getVisibility());

        // leaf while cooling: 26.0; then the menu goes to warm and the leaf gives 20.0
        click(R.id.ibtn_leaf);
        await("leaf 26.0", () -> device.getSetPoint() == 26.0 && shownSetPoint() == 26);
        click(R.id.ibtn_leaf);
        click(R.id.ibtn_setting);
        await("warm", () -> device.getMenu() == 1);
        assertEquals(R.mipmap.icon_modeltwo, bg(R.id.ibtn_snow));
        click(R.id.ibtn_leaf);
        await("leaf 20.0", () -> device.getSetPoint() == 20.0 && shownSetPoint() == 20);
        click(R.id.ibtn_leaf);
        click(R.id.ibtn_setting);
        await("ventilate", () -> device.getMenu() == 2);
        assertEquals(R.mipmap.icon_modelthree, bg(R.id.ibtn_snow));

        // The bar takes the touch now that it is unlocked and on. 27 lies at 135 + 22 * 9 = 333
        // degrees on the ring.
        assertTrue(drag(22, 27));
        await("set 27.0", () -> device.getSetPoint() == 27.0 && shownSetPoint() == 27);
    }

    /** Heating room: the cube shows the box temperature the thermostat reads. */
    @Test
    public void cubeShowsTheBoxTemperature() throws Exception {
        // 66300 gives thermostat (66300 - 65535) / 255 = 3.
        open("66300", Constant.DEVICE_TYPE_HEATING);
        // This is read before the click because the box temperature may change meanwhile, so
        // either value is accepted below.
        double before = device.getBoxTemperature();
        click(R.id.ibtn_cube);
        DecimalFormat format = new DecimalFormat("0.0");
        await("EXP", () -> text(R.id.tv_set_temp).equals("EXP") && view(R.id.tv_set_temp).isShown()
                && (text(R.id.tv_temperature).equals(" " + format.format(before))
                || text(R.id.tv_temperature).equals(" " + format.format(device.getBoxTemperature()))));
    }

    /**
     * The title renames the room, the picture button sets a cropped background. The picture
     * and the room's state are kept for the overview and the next visit.
     */
    @Test
    public void renamesTheRoomAndSetsItsPicture() throws Exception {
        open(KITCHEN, Constant.DEVICE_TYPE_FAN_COIL_UNIT);
        RemoteControlActivity activity = control.get();
        File photo = new File(activity.getCacheDir(), "photo.png");
        // The source is 400 x 300, so the 720 x 860 checked below comes from the crop, not from
        // the file.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
        click(R.id.ibtn_pick_image);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // This is the chooser's result, as if the user had picked this file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // without the storage permission it is asked for first; allowing it goes on to the crop
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(activity, CropImageActivity.class), crop.getComponent());
        // The crop screen is only created; its result code and intent at that point are handed
        // back as the crop's answer.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The room the screen edits is the one in its fragment's arguments; its picture path
        // points at the cropped file.
        RoomItemInfo room = (RoomItemInfo) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content).getArguments().getSerializable(Constant.ROOM_INFO);
        BufferedImage picture = ImageIO.read(new File(room.getPic_path()));
        assertEquals(720, picture.getWidth());
        assertEquals(860, picture.getHeight());
        assertCroppedBackground();
        activity.findViewById(R.id.action_bar).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_title)).setText("Bedroom");
        dialog.findViewById(R.id.btn_sure).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Bedroom", activity.getTitle().toString());
        String now = text(R.id.tv_temperature).trim();
        activity.onBackPressed(); // stores the room
        assertEquals("Bedroom", DBManager.getInstance().getAllRoomInfo().get(0).getName());

        // back on the overview, with no server left to poll: the tile shows the stored state
        control.pause().stop().destroy();
        server.stop();
        // Waits until the named client thread is gone, so nothing of this screen still runs while
        // the overview reloads.
        await("the client's thread ends", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().equals("socket_tcp_client_thread")));
        // The order is restart(), then the result for the intent open() started, then resume(), as
        // when the overview returns from the control screen.
        preview.restart();
        shadowOf(preview.get()).receiveResult(opened, Activity.RESULT_CANCELED, null);
        preview.resume();
        RecyclerView grid = (RecyclerView) preview.get().findViewById(R.id.rv_homes);
        PreRecyclerViewAdpater rooms = (PreRecyclerViewAdpater) grid.getAdapter();
        // the tile shows the room read again from the database, not the object this screen changed
        await("the stored state", () -> rooms.getItem(0) != room
                && ((Checkable) grid.getChildAt(0).findViewById(R.id.sb_text_state)).isChecked()
                && now.equals(((TextView) grid.getChildAt(0).findViewById(R.id.tv_now_temp)).getText().toString()));
        grid.getChildAt(0).findViewById(R.id.v_content).performClick();
        Intent again = shadowOf(preview.get()).getNextStartedActivityForResult().intent;
        preview.pause().stop();
        // The screen is reopened with the intent the tile starts now, so the background can only
        // come from the stored picture path.
        control = Robolectric.buildActivity(RemoteControlActivity.class, again).setup();
        assertCroppedBackground();
    }

    private void assertCroppedBackground() {
        Bitmap background = ((BitmapDrawable) view(R.id.v_image).getBackground()).getBitmap();
        assertEquals(720, background.getWidth());
        assertEquals(860, background.getHeight());
    }

    /** A drag before the connection sends nothing and ends its setting window: readings show again. */
    @Test
    public void dragBeforeTheConnectionLeavesTheReadingsShown() throws Exception {
        // There is no server yet, so the drag happens before any connection.
        server.stop();
        RoomItemInfo room = Harness.storeRoom("Kitchen", KITCHEN, Constant.DEVICE_TYPE_FAN_COIL_UNIT);
        room.setCloseDevice(1); // shown on, so the bar takes a touch
        control = Robolectric.buildActivity(RemoteControlActivity.class,
                new Intent().putExtra(Constant.ROOM_INFO, room)).setup();
        assertTrue(drag(26, 30));
        // The server comes back on the same port, where the screen's client reaches it on
        // reconnect.
        server = new ThermostatServer(Const.SOCKET_PORT);
        server.start();
        // The device is assigned inside the condition because thermostat 2 exists only once the
        // screen has registered; until then it is null.
        await("the room temperature", () -> (device = server.thermostat(2)) != null
                && text(R.id.tv_temperature).equals(" " + device.getRoomTemperature()));
    }

    /** Started without a room, the screen closes. */
    @Test
    public void withoutARoomTheScreenCloses() {
        control = Robolectric.buildActivity(RemoteControlActivity.class, new Intent()).setup();
        assertTrue(control.get().isFinishing());
    }

    /** A report with a wrong checksum is not taken; without a valid report the screen reconnects. */
    @Test
    public void reportWithWrongChecksumIsIgnored() throws Exception {
        server.stop();
        List<Socket> accepted = new ArrayList<>();
        try (ServerSocket fake = new ServerSocket()) {
            // Lets the bind succeed right after the test server has closed this port.
            fake.setReuseAddress(true);
            fake.bind(new InetSocketAddress("127.0.0.1", Const.SOCKET_PORT));
            Thread serve = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = fake.accept();
                        synchronized (accepted) {
                            accepted.add(s);
                        }
                        // Only the first connection gets a report, so a second accept means the
                        // screen gave up and reconnected.
                        if (accepted.size() == 1) {
                            byte[] report = frame(0x50, 3 | ON | MANUAL, 30.0);
                            // Flipping the checksum's lowest bit makes the frame invalid, while
                            // every other byte still says on, manual, wind 3, set 30.0.
                            report[7] ^= 1;
                            s.getOutputStream().write(report);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // The thread is a daemon, so while blocked in accept() it never keeps the JVM alive.
            // Closing fake at the end of the try makes accept() throw, which ends the loop.
            serve.setDaemon(true);
            serve.start();
            RoomItemInfo room = Harness.storeRoom("Kitchen", KITCHEN, Constant.DEVICE_TYPE_FAN_COIL_UNIT);
            control = Robolectric.buildActivity(RemoteControlActivity.class,
                    new Intent().putExtra(Constant.ROOM_INFO, room)).setup();
            await("a reconnect", () -> accepted.size() > 1);
            // The bad report's on state was not taken: the screen still shows off, with the number
            // hidden.
            assertEquals(R.mipmap.icon_close_pressed, bg(R.id.ibtn_close));
            assertEquals(View.INVISIBLE, view(R.id.tv_temperature).getVisibility());
        } finally {
            synchronized (accepted) {
                for (Socket s : accepted) {
                    s.close();
                }
            }
        }
    }

    /** A report that disagrees with the screen is answered by a heartbeat carrying the screen's state. */
    @Test
    public void disagreeingReportIsAnsweredWithTheScreensState() throws Exception {
        open(KITCHEN, Constant.DEVICE_TYPE_FAN_COIL_UNIT);
        // Another client sets wind 3 and set point 30.0 behind the screen's back.
        write(KITCHEN, frame(0xA1, 3 | ON | MANUAL, 30.0));
        click(R.id.ibtn_lock); // writes only the lock bit; its report carries the foreign state
        // within the 3 s operating window the timer sends no heartbeat: only the answer restores it
        for (int t = 0; t < 2800 && device.getWind() != 2; t += 100) {
            Harness.run(100);
        }
        assertTrue("restored by the answer", device.getLock() == 1 && device.getWind() == 2 && device.getSetPoint() == 24.0);
        assertEquals(R.mipmap.ic_wind_med_off, image(R.id.ib_wind_speed));
        assertEquals(24, shownSetPoint());
    }

    /**
     * Stores the room, taps its tile on the overview and starts the control screen with the intent
     * the tap started. Then changes the thermostat behind the overview's back (wind 2, cool, on,
     * manual, set 24.0), so the screen can show that only from its own report, and waits for it.
     */
    private void open(String registid, int type) throws Exception {
        Harness.storeRoom("Kitchen", registid, type);
        preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        RecyclerView grid = (RecyclerView) preview.get().findViewById(R.id.rv_homes);
        // The grid has two children once it is laid out; the stored room's tile is child 0.
        await("the tile", () -> grid.getChildCount() == 2);
        grid.getChildAt(0).findViewById(R.id.v_content).performClick();
        // The intent is kept so a later step can hand the overview its result for this very
        // intent.
        opened = shadowOf(preview.get()).getNextStartedActivityForResult().intent;
        preview.pause().stop();
        write(registid, frame(0xA1, 2 | ON | MANUAL, 24.0));
        // 66045 gives (66045 - 65535) / 255 = 510 / 255 = thermostat 2.
        device = server.thermostat((Integer.parseInt(registid) - 65535) / 255);
        control = Robolectric.buildActivity(RemoteControlActivity.class, opened).setup();
        await("the first report", () -> shownSetPoint() == 24);
    }

    /** Sends a frame to the thermostat over a connection of its own, as another phone would. */
    private static void write(String registid, byte[] frame) throws Exception {
        try (Socket s = new Socket("127.0.0.1", Const.SOCKET_PORT)) {
            s.getOutputStream().write(Order.deviceOrderId(registid));
            s.getOutputStream().write(frame);
            // Blocks until the thermostat's 16-byte answer arrives, so the frame has been taken
            // before the caller goes on.
            new DataInputStream(s.getInputStream()).readFully(new byte[16]);
        }
    }

    /** An 8-byte frame (ids 1, 1) with its checksum. */
    private static byte[] frame(int header, int bits, double set) {
        // Byte 5 is the set point doubled: 24.0 gives 48, and 30.5 would give 61.
        byte[] f = {(byte) header, 1, 1, (byte) bits, 36, (byte) (set * 2), 1, 0};
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += f[i] & 0xFF;
        }
        // The checksum is the low byte of the first seven bytes' sum XOR 0xA5. frame(0xA1, 50,
        // 24.0) sums 161+1+1+50+36+48+1 = 298 = 0x12A, and 0x12A ^ 0xA5 leaves the byte 0x8F.
        f[7] = (byte) (sum ^ 0xA5);
        return f;
    }

    /** Drags the seek bar along its ring from one set point to another; true if it took the touch. */
    private boolean drag(int from, int to) {
        View bar = view(R.id.csb_temperature);
        // Only the DOWN's answer counts: a bar that refuses it takes none of the gesture.
        boolean taken = bar.dispatchTouchEvent(touch(bar, MotionEvent.ACTION_DOWN, from));
        bar.dispatchTouchEvent(touch(bar, MotionEvent.ACTION_MOVE, to));
        bar.dispatchTouchEvent(touch(bar, MotionEvent.ACTION_UP, to));
        return taken;
    }

    /** A touch on the ring (135 degrees + 9 per degree above 5, radius half the size less 12 dp). */
    private static MotionEvent touch(View bar, int action, int degrees) {
        // The ring spans 270 degrees: 5 sits at 135, 22 at 288 and 35 at 405, which is 45.
        double angle = Math.toRadians(135 + (degrees - 5) * 9);
        float r = Math.min(bar.getWidth(), bar.getHeight()) / 2f - 12 * bar.getResources().getDisplayMetrics().density;
        return MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f + (float) (r * Math.cos(angle)),
                bar.getHeight() / 2f + (float) (r * Math.sin(angle)), 0);
    }

    /** The set point the seek bar draws: its progress arc sweeps 9 degrees per degree above 5. */
    private int shownSetPoint() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        view(R.id.csb_temperature).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // Arc 1 is the progress arc; with fewer than two arcs drawn there is no progress, which
        // reads as 5. A sweep of 171 gives 5 + 19 = 24.
        return 5 + (drawn.getArcPaintHistoryCount() < 2 ? 0 : Math.round(drawn.getDrawnArc(1).sweepAngle / 9));
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        Harness.run(100);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        Harness.waitFor(what, 30, condition);
    }

    private View view(int id) {
        return control.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int bg(int id) {
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }
}
