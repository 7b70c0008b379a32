package com.obbetia.screenrecoder;

/**
 * Floating window of the screen recorder. SkyPaiActivity only names it as a field type.
 */
public class AlertWindow {
}
