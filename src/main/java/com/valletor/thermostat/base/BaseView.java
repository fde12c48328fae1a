/*
 * View contract through which a view is handed its presenter, typed by T.
 */
package com.valletor.thermostat.base;

public interface BaseView<T> {

    void setPresenter(T presenter);
}
