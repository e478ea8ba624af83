/*
 * Reports a fixed platform target: getCurrentTarget always returns the constant string neoforge.
 */
package architectury_inject_minecraftosu_common_9acf679a5cda48cf8a62bb19d77674d6_b822899243a1d2314cd33010828c63fa6b21222bea7dd66f9166c812f1c31a0fosu_touch_grasscommon010devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
