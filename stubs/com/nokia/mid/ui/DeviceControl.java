package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (a device, not served by any registry): it keeps
 * the last level set for each light, so the game's light handling runs and can be read back.
 */
public final class DeviceControl {

    /** Last level (0..100) per light number. */
    public static final int[] lights = new int[4];

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lights[num] = level;
    }
}
