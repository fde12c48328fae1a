/*
 * Sets up crash reporting, the Cute framework, the socket host, settings and the database when the
 * process starts, then tracks foreground and background state in volatile flags that other threads
 * can read.
 */
package com.valletor.thermostat;

import cn.dalmelin.cute.AppContent;
import cn.dalmelin.cute.Cute;
import cn.dalmelin.cute.kits.Storage;

import com.pgyersdk.crash.PgyCrashManager;
import com.valletor.thermostat.db.DBManager;
import com.valletor.thermostat.network.Const;
import com.valletor.thermostat.utils.Settings;

public class ThermostatApp extends AppContent {


    /**
     * True between the background and foreground callbacks; volatile so readers on other threads
     * see the latest value.
     */
    private volatile boolean runBackground = false;
    /**
     * Only changed through setActionRun; this class never reads it itself.
     */
    private volatile boolean actionRun = false;

    @Override
    public void onCreate() {
        super.onCreate();
        PgyCrashManager.register(this);
        Cute.create(this);

        // Keeps the current SOCKET_SERVER value when no host is saved under KEY_SOCKET_HOST.
        Const.SOCKET_SERVER = Storage.instance().getString(Const.KEY_SOCKET_HOST,Const.SOCKET_SERVER);

        Settings.init(this.getApplicationContext());

        DBManager.getInstance().init(this.getApplicationContext());
    }

    @Override
    protected void applicationDidEnterBackground() {
        super.applicationDidEnterBackground();
        runBackground=true;
    }

    @Override
    protected void applicationDidEnterForeground() {
        super.applicationDidEnterForeground();
        runBackground=false;
    }

    public boolean isRunBackground() {
        return runBackground;
    }

    public void setActionRun(boolean actionRun) {
        this.actionRun = actionRun;
    }

    public boolean isActionRun() {
        return actionRun;
    }
}
