package com.obbetia.btcontrol;

/**
 * Bluetooth control service. SkyPaiActivity only names it as a field type.
 */
public class BlueSrv {
}
