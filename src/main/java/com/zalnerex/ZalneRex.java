/*
 * Holds the mod id constant and an init method whose body is empty.
 */
package com.zalnerex;

public final class ZalneRex {
    public static final String MOD_ID = "osu_touch_grass";

    private ZalneRex() {}

    public static void init() {}
}
