/*
 * Checks that DBManager keys rooms by registid. A second save under the same registid replaces the
 * name, set point and wind instead of adding a row. A delete matches on registid alone and leaves
 * the other room as stored.
 */
package com.valletor.thermostat.db;

import com.valletor.thermostat.beans.RoomItemInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Test
    public void roomIsKeyedByRegistid() {
        DBManager db = DBManager.getInstance();
        db.saveOrUpdateRoom(room("Hall", "66045", "22.0", 1));
        db.saveOrUpdateRoom(room("Hall 2", "66045", "25.5", 3));
        List<RoomItemInfo> rooms = db.getAllRoomInfo();
        assertEquals(1, rooms.size());
        assertEquals("Hall 2", rooms.get(0).getName());
        assertEquals("25.5", rooms.get(0).getSettemp());
        assertEquals(3, rooms.get(0).getWind());

        db.saveOrUpdateRoom(room("Kitchen", "66300", "20.0", 0));
        assertEquals(2, db.getAllRoomInfo().size());
        // Name and set point are null here, so only the registid can select the row that is
        // deleted.
        db.deleteRoom(room(null, "66045", null, 0));
        rooms = db.getAllRoomInfo();
        assertEquals(1, rooms.size());
        assertEquals("66300", rooms.get(0).getRegistid());
        assertEquals("Kitchen", rooms.get(0).getName());
    }

    /**
     * Builds a room with just the fields these checks compare; the device type is never set.
     */
    private static RoomItemInfo room(String name, String registid, String settemp, int wind) {
        RoomItemInfo r = new RoomItemInfo();
        r.setName(name);
        r.setRegistid(registid);
        r.setSettemp(settemp);
        r.setWind(wind);
        return r;
    }
}
