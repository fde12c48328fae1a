/*
 * Groups the integer codes and string keys the thermostat app shares: fan speed and menu modes,
 * switch and schedule modes, command and socket result codes, device types, screen and intent
 * keys, and the table and column names of the week and room database tables.
 */
package com.valletor.thermostat;

public class Constant {
	/**
	 * Fan speed codes run from 0 for automatic up to 3 for high.
	 */
	public static final int WIND_MODE_AUTO = 0;
	public static final int WIND_MODE_LOW = 1;
	public static final int WIND_MODE_MIDDLE = 2;
	public static final int WIND_MODE_HIGH = 3;
	public static final int MENU_MODE_COLD = 0;
	public static final int MENU_MODE_WARM = 1;
	public static final int MENU_MODE_VENTILATE = 2;

	public static final int SWITCHOFF = 0;
	public static final int SWITCHON = 1;

	public final static int AUTOMODE = 0;// 自动
	public final static int MANUMODE = 1;// 手动

	/**
	 * Stands in for a week id that has not been assigned yet.
	 */
	public final static int WEEKID_NOTASSIGN = -1;// 周id未分配

	/**
	 * A week row is either a weekday or a weekend schedule. A room refers to one of each through
	 * its weekday and weekend id columns.
	 */
	public final static int WEEKTYPE_WEEKDAY = 0;// 工作日 weekday
	public final static int WEEKTYPE_WEEKEND = 1;// 周末 weekend

	/**
	 * Command codes 0 to 5 name the kinds of change that can be sent. Socket results are a
	 * separate 0 and 1 pair that reuse the same numbers, so the two sets must not be mixed in one
	 * value.
	 */
	public static final int SETWIND = 0;
	public static final int SETMENU = 1;
	public static final int SETUPTEMP = 2;
	public static final int SETDOWNTEMP = 3;
	public static final int SETCLOSE = 4;
	public static final int SETCONNECT = 5;
	public static final int SOCKET_ERROR = 0;
	public static final int SOCKET_OK = 1;

	public static final int DEVICE_TYPE_FAN_COIL_UNIT = 0;
	public static final int DEVICE_TYPE_HEATING = 1;

	public static final String BG_IMAGE = "bg_image_key";
	public static final String ROOM_INFO = "extra_room_info";

	/**
	 * Each week row stores four phase start times as hour and minute columns but only two
	 * temperatures, one shared by phases 1 and 2 and one by phases 3 and 4.
	 */
	public static final String DB_WEEK_TABLE_NAME = "weekinfo";
	public static final String DB_WEEK_ID = "id";
	public static final String DB_WEEK_ROOMID = "roomid";
	public static final String DB_WEEK_TYPE = "type";
	public static final String DB_WEEK_PHRASE1_HOUR = "phrase1hour";
	public static final String DB_WEEK_PHRASE1_MINUTE = "phrase1minute";
	public static final String DB_WEEK_PHRASE12_TEMP = "phrase12temp";
	public static final String DB_WEEK_PHRASE2_HOUR = "phrase2hour";
	public static final String DB_WEEK_PHRASE2_MINUTE = "phrase2minute";
	public static final String DB_WEEK_PHRASE3_HOUR = "phrase3hour";
	public static final String DB_WEEK_PHRASE3_MINUTE = "phrase3minute";
	public static final String DB_WEEK_PHRASE34_TEMP = "phrase34temp";
	public static final String DB_WEEK_PHRASE4_HOUR = "phrase4hour";
	public static final String DB_WEEK_PHRASE4_MINUTE = "phrase4minute";

	public static final String DB_ROOM_TABLE_NAME = "roomtable";
	/**
	 * Room and week tables both name their key column id, so a query joining them must qualify it.
	 */
	public static final String DB_ROOM_ID = "id";
	public static final String DB_ROOM_REGISTID = "registid";// 设备注册码
	public static final String DB_ROOM_DEVICETYPE = "devicetype";// 设备类型
	public static final String DB_ROOM_ROOMNAME = "roomname";// 房间名称
	public static final String DB_ROOM_WEEKDAYID = "weekdayid";// 工作日周id
	public static final String DB_ROOM_WEEKENDID = "weekendid";// 周末周id
	public static final String DB_ROOM_ISOPERATED = "isoperated";// 是否为操作状态
	public static final String DB_ROOM_MODE = "mode";// 模式
	public static final String DB_ROOM_WIND = "wind";// 风量
	public static final String DB_ROOM_SETTEMP = "settemp";// 设置温度
	public static final String DB_ROOM_CURRENTTEMP = "currenttemp";// room temperature
	public static final String DB_ROOM_CLOSEDEVICE = "closedevice";// switch state
	public static final String DB_ROOM_LOCKSTATUS = "lockstatus";// lock
	public static final String DB_ROOM_TEMPMODEL = "tempmodel";// menu
	public static final String DB_ROOM_PICPATH = "picpath";// background picture

	public static final String INTENT_MODE_ADD = "add";
	public static final String INTENT_MODE_MODIFY = "modify";

	/**
	 * 333 and 444 sit far from the small codes above, so they cannot collide with any of them when
	 * held in the same int.
	 */
	public static final int OPT_ING = 333;
	public static final int NORMAL_TEMP = 444;
}
