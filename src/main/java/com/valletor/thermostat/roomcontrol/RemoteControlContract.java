/*
 * Declares the room control view and presenter pair: the view changes the fan speed shown on a
 * button from a State and animates a fan view, while the presenter adds nothing to its base.
 */
package com.valletor.thermostat.roomcontrol;

import android.widget.ImageButton;

import com.valletor.thermostat.State;
import com.valletor.thermostat.base.BasePresenter;
import com.valletor.thermostat.base.BaseView;

/**
 * Contract
 */

public interface RemoteControlContract {

    interface View extends BaseView<Presenter> {

        void cutFanSpeed(ImageButton ibtn, State state);

        void setFanAnimation(android.view.View view);
    }

    interface Presenter extends BasePresenter{

    }
}
