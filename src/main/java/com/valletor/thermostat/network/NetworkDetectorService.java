package com.valletor.thermostat.network;

/**
 * Network watcher slot of the room control screen; nothing creates one, the screen only keeps a
 * field of this type.
 */
public class NetworkDetectorService {
}
