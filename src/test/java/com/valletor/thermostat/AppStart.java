package com.valletor.thermostat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.room.PreviewActivity;
import com.valletor.thermostat.view.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.ThermostatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (see README): Robolectric hosts it as Android would. Starts the thermostat server
 * stand-in, points the app at it, launches the launcher activity, runs the main looper for
 * -Dstart.seconds, prints what the overview shows and saves a picture of it to target/overview.png.
 * -Dstart.rooms="Name:registid,..." stores the user's rooms first, as the add screen would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ThermostatServer server = new ThermostatServer(Const.SOCKET_PORT);
        server.start();
        Const.SOCKET_SERVER = "127.0.0.1";
        String rooms = System.getProperty("start.rooms", "");
        // With no property, split yields one empty entry. That entry, and any entry without
        // exactly one colon, is skipped.
        for (String room : rooms.split(",")) {
            String[] parts = room.split(":");
            if (parts.length == 2) {
                Harness.storeRoom(parts[0].trim(), parts[1].trim(), Constant.DEVICE_TYPE_FAN_COIL_UNIT);
            }
        }
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        // The main looper's clock keeps pace with real time, as the socket threads and timers do.
        for (long t = Long.getLong("start.seconds", 20L) * 10; t > 0; t--) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        RecyclerView grid = (RecyclerView) controller.get().findViewById(R.id.rv_homes);
        System.out.println("Room overview:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            SwitchButton power = (SwitchButton) tile.findViewById(R.id.sb_text_state);
            // Only room tiles carry the power switch; the add tile is itself a TextView.
            if (power == null) {
                System.out.println("  [add tile: " + ((TextView) tile).getText() + "]");
            } else {
                System.out.println("  " + text(tile, R.id.tv_title) + ": set " + text(tile, R.id.tv_settemp)
                        + ", now " + text(tile, R.id.tv_now_temp) + ", " + (power.isChecked() ? "on" : "off"));
            }
        }
        View window = controller.get().getWindow().getDecorView();
        // Drawing the decor view into a bitmap relies on the native graphics mode set on the
        // class.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // FileOutputStream throws if the target directory does not exist.
        FileOutputStream out = new FileOutputStream("target/overview.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture of the window: target/overview.png");
        controller.pause().stop().destroy();
        server.stop();
    }

    private static String text(View tile, int id) {
        return String.valueOf(((TextView) tile.findViewById(id)).getText());
    }
}
