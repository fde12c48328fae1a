/*
 * Presenter contract of two no-argument calls, subscribe and unsubscribe, whose work each
 * implementation defines.
 */
package com.valletor.thermostat.base;

public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
