/*
 * Singleton whose every method goes through mHelper, so init must run with a Context before any
 * other call; before that, mHelper is null and any call throws a NullPointerException. Rooms are
 * written by update-then-insert keyed on registid. Week rows are written the same way, keyed on
 * the pair of room registid and week type. saveWeekTime then writes the week row's id into the
 * room's weekday or weekend column. Each query's cursor is closed in a finally block, so it is
 * released even when a read throws.
 */
package com.valletor.thermostat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valletor.thermostat.Constant;
import com.valletor.thermostat.beans.RoomItemInfo;
import com.valletor.thermostat.beans.WeekItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The rooms and their week schedules in SQLite. A room is keyed by its registid; a week row points
 * at its room through roomid. Room fields that have no column are not stored.
 */
public class DBManager {

    private static final String DB_NAME = "thermostat.db";
    private static final int DB_VERSION = 1;
    /**
     * Built eagerly when the class loads; it holds no helper until init.
     */
    private static final DBManager sInstance = new DBManager();

    /**
     * Null until init; a second init replaces it with a new helper.
     */
    private SQLiteOpenHelper mHelper;

    public static DBManager getInstance() {
        return sInstance;
    }

    /**
     * Creating the helper opens nothing. The file and both tables are made by onCreate on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public void init(Context context) {
        mHelper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // registid is UNIQUE, so inserting the same registid twice fails; saveOrUpdateRoom
                // updates first to avoid that. The weekday and weekend ids default to
                // WEEKID_NOTASSIGN until saveWeekTime sets them. The isoperated column is neither
                // read nor written by the methods here.
                db.execSQL("CREATE TABLE " + Constant.DB_ROOM_TABLE_NAME + " ("
                        + Constant.DB_ROOM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Constant.DB_ROOM_REGISTID + " TEXT UNIQUE, "
                        + Constant.DB_ROOM_DEVICETYPE + " INTEGER, "
                        + Constant.DB_ROOM_ROOMNAME + " TEXT, "
                        + Constant.DB_ROOM_WEEKDAYID + " INTEGER DEFAULT " + Constant.WEEKID_NOTASSIGN + ", "
                        + Constant.DB_ROOM_WEEKENDID + " INTEGER DEFAULT " + Constant.WEEKID_NOTASSIGN + ", "
                        + Constant.DB_ROOM_ISOPERATED + " INTEGER DEFAULT 0, "
                        + Constant.DB_ROOM_MODE + " INTEGER, "
                        + Constant.DB_ROOM_WIND + " INTEGER, "
                        + Constant.DB_ROOM_SETTEMP + " TEXT, "
                        + Constant.DB_ROOM_CURRENTTEMP + " TEXT, "
                        + Constant.DB_ROOM_CLOSEDEVICE + " INTEGER, "
                        + Constant.DB_ROOM_LOCKSTATUS + " INTEGER, "
                        + Constant.DB_ROOM_TEMPMODEL + " INTEGER, "
                        + Constant.DB_ROOM_PICPATH + " TEXT)");
                // roomid is TEXT because it holds the room's registid. No constraint makes the
                // pair of roomid and type unique, so the update-first step in saveWeekTime is what
                // keeps one row per room and type.
                db.execSQL("CREATE TABLE " + Constant.DB_WEEK_TABLE_NAME + " ("
                        + Constant.DB_WEEK_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Constant.DB_WEEK_ROOMID + " TEXT, "
                        + Constant.DB_WEEK_TYPE + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE1_HOUR + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE1_MINUTE + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE12_TEMP + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE2_HOUR + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE2_MINUTE + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE3_HOUR + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE3_MINUTE + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE34_TEMP + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE4_HOUR + " INTEGER, "
                        + Constant.DB_WEEK_PHRASE4_MINUTE + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Every room, in the order they were first saved.
     */
    public List<RoomItemInfo> getAllRoomInfo() {
        List<RoomItemInfo> rooms = new ArrayList<RoomItemInfo>();
        // Null columns select every column. Ordering by the autoincrement id keeps save order, and
        // an update keeps the row's id, so a room stays in place when it changes.
        Cursor cursor = mHelper.getReadableDatabase().query(Constant.DB_ROOM_TABLE_NAME, null,
                null, null, null, null, Constant.DB_ROOM_ID);
        try {
            while (cursor.moveToNext()) {
                RoomItemInfo info = new RoomItemInfo();
                // Only stored columns are copied. The week ids are not read, and the fields
                // without a column keep their defaults.
                info.setRegistid(cursor.getString(cursor.getColumnIndex(Constant.DB_ROOM_REGISTID)));
                info.setDeviceType(cursor.getInt(cursor.getColumnIndex(Constant.DB_ROOM_DEVICETYPE)));
                info.setName(cursor.getString(cursor.getColumnIndex(Constant.DB_ROOM_ROOMNAME)));
                info.setMode(cursor.getInt(cursor.getColumnIndex(Constant.DB_ROOM_MODE)));
                info.setWind(cursor.getInt(cursor.getColumnIndex(Constant.DB_ROOM_WIND)));
                info.setSettemp(cursor.getString(cursor.getColumnIndex(Constant.DB_ROOM_SETTEMP)));
                info.setCurrentTemp(cursor.getString(cursor.getColumnIndex(Constant.DB_ROOM_CURRENTTEMP)));
                info.setCloseDevice(cursor.getInt(cursor.getColumnIndex(Constant.DB_ROOM_CLOSEDEVICE)));
                info.setLockStatus(cursor.getInt(cursor.getColumnIndex(Constant.DB_ROOM_LOCKSTATUS)));
                info.setTemp_model(cursor.getInt(cursor.getColumnIndex(Constant.DB_ROOM_TEMPMODEL)));
                info.setPic_path(cursor.getString(cursor.getColumnIndex(Constant.DB_ROOM_PICPATH)));
                rooms.add(info);
            }
        } finally {
            cursor.close();
        }
        return rooms;
    }

    /**
     * Updates the room with the same registid, or adds it when there is none.
     */
    public void saveOrUpdateRoom(RoomItemInfo info) {
        // No value is put for the week ids or isoperated, so updating a room leaves those columns
        // as they were.
        ContentValues values = new ContentValues();
        values.put(Constant.DB_ROOM_REGISTID, info.getRegistid());
        values.put(Constant.DB_ROOM_DEVICETYPE, info.getDeviceType());
        values.put(Constant.DB_ROOM_ROOMNAME, info.getName());
        values.put(Constant.DB_ROOM_MODE, info.getMode());
        values.put(Constant.DB_ROOM_WIND, info.getWind());
        values.put(Constant.DB_ROOM_SETTEMP, info.getSettemp());
        values.put(Constant.DB_ROOM_CURRENTTEMP, info.getCurrentTemp());
        values.put(Constant.DB_ROOM_CLOSEDEVICE, info.getCloseDevice());
        values.put(Constant.DB_ROOM_LOCKSTATUS, info.getLockStatus());
        values.put(Constant.DB_ROOM_TEMPMODEL, info.getTemp_model());
        values.put(Constant.DB_ROOM_PICPATH, info.getPic_path());
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // update returns the number of rows changed. For example, the first save of a registid
        // changes 0 rows and inserts, and a second save changes 1 row and skips the insert.
        if (db.update(Constant.DB_ROOM_TABLE_NAME, values, Constant.DB_ROOM_REGISTID + " = ?",
                new String[]{info.getRegistid()}) == 0) {
            db.insert(Constant.DB_ROOM_TABLE_NAME, null, values);
        }
    }

    public void deleteRoom(RoomItemInfo info) {
        // Only the room row is removed. Week rows with that roomid stay, and a room later saved
        // with the same registid finds them again through getWeekItemInfo.
        mHelper.getWritableDatabase().delete(Constant.DB_ROOM_TABLE_NAME,
                Constant.DB_ROOM_REGISTID + " = ?", new String[]{info.getRegistid()});
    }

    /**
     * The stored schedule of that room and week type, or null when there is none.
     */
    public WeekItemInfo getWeekItemInfo(String regid, int type) {
        // The type is bound as a string, and SQLite compares it with the INTEGER column by its
        // numeric value.
        Cursor cursor = mHelper.getReadableDatabase().query(Constant.DB_WEEK_TABLE_NAME, null,
                Constant.DB_WEEK_ROOMID + " = ? AND " + Constant.DB_WEEK_TYPE + " = ?",
                new String[]{regid, String.valueOf(type)}, null, null, null);
        try {
            // No match returns null; the finally block still closes the cursor after the return.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column values are passed in the constructor's order: all hours, then minutes, then
            // the two temperatures.
            WeekItemInfo info = new WeekItemInfo(
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE1_HOUR)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE2_HOUR)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE3_HOUR)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE4_HOUR)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE1_MINUTE)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE2_MINUTE)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE3_MINUTE)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE4_MINUTE)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE12_TEMP)),
                    cursor.getInt(cursor.getColumnIndex(Constant.DB_WEEK_PHRASE34_TEMP)));
            // roomId and timeType are taken from the arguments rather than read from the row,
            // since the query already matched on them.
            info.setRoomId(regid);
            info.setTimeType(type);
            return info;
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates the room's schedule of that week type, or adds it, and points the room's weekday or
     * weekend id at the row.
     */
    public void saveWeekTime(WeekItemInfo info) {
        ContentValues values = new ContentValues();
        // roomid and type are stored so that a newly inserted row matches the same where clause
        // used below.
        values.put(Constant.DB_WEEK_ROOMID, info.getRoomId());
        values.put(Constant.DB_WEEK_TYPE, info.getTimeType());
        values.put(Constant.DB_WEEK_PHRASE1_HOUR, info.getPhrase1_hour());
        values.put(Constant.DB_WEEK_PHRASE1_MINUTE, info.getPhrase1_minute());
        values.put(Constant.DB_WEEK_PHRASE12_TEMP, info.getPhrase12_temp());
        values.put(Constant.DB_WEEK_PHRASE2_HOUR, info.getPhrase2_hour());
        values.put(Constant.DB_WEEK_PHRASE2_MINUTE, info.getPhrase2_minute());
        values.put(Constant.DB_WEEK_PHRASE3_HOUR, info.getPhrase3_hour());
        values.put(Constant.DB_WEEK_PHRASE3_MINUTE, info.getPhrase3_minute());
        values.put(Constant.DB_WEEK_PHRASE34_TEMP, info.getPhrase34_temp());
        values.put(Constant.DB_WEEK_PHRASE4_HOUR, info.getPhrase4_hour());
        values.put(Constant.DB_WEEK_PHRASE4_MINUTE, info.getPhrase4_minute());
        // The same clause and arguments serve the update and then queryWeekId, so the id found is
        // that of the row just written.
        String where = Constant.DB_WEEK_ROOMID + " = ? AND " + Constant.DB_WEEK_TYPE + " = ?";
        String[] args = new String[]{info.getRoomId(), String.valueOf(info.getTimeType())};
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (db.update(Constant.DB_WEEK_TABLE_NAME, values, where, args) == 0) {
            db.insert(Constant.DB_WEEK_TABLE_NAME, null, values);
        }
        ContentValues room = new ContentValues();
        // The column is picked by type. For example, WEEKTYPE_WEEKEND writes weekendid, and any
        // other type, say a weekday value, writes weekdayid.
        room.put(info.getTimeType() == Constant.WEEKTYPE_WEEKEND ? Constant.DB_ROOM_WEEKENDID
                : Constant.DB_ROOM_WEEKDAYID, queryWeekId(db, where, args));
        // If no room has this registid, this update changes nothing, but the week row stays saved.
        db.update(Constant.DB_ROOM_TABLE_NAME, room, Constant.DB_ROOM_REGISTID + " = ?",
                new String[]{info.getRoomId()});
    }

    /**
     * Returns the id of the first matching week row, or WEEKID_NOTASSIGN when none matches.
     */
    private long queryWeekId(SQLiteDatabase db, String where, String[] args) {
        Cursor cursor = db.query(Constant.DB_WEEK_TABLE_NAME, new String[]{Constant.DB_WEEK_ID},
                where, args, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : Constant.WEEKID_NOTASSIGN;
        } finally {
            cursor.close();
        }
    }
}
