/*
 * Standalone entry point that resolves the same native library and managed publish paths as the
 * hello check, loads the library, passes the runtime config and assembly paths to the native
 * runOsuFramework call and prints the string it returns.
 */
package com.zalnerex.clrbridge;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class OsuFrameworkBootTest {

    public static void main(String[] args) {
        Path projectRoot = Paths.get(".").toAbsolutePath().normalize();
        Path nativeLib = projectRoot.resolve("clr-bridge/native/build/Release/osu_touch_grass_clr_bridge.dll");
        Path managedDir = projectRoot.resolve("clr-bridge/managed/bin/Release/net8.0/win-x64/publish");
        Path runtimeConfig = managedDir.resolve("ClrBridge.runtimeconfig.json");
        Path assembly = managedDir.resolve("ClrBridge.dll");

        System.out.println("Booting osu!framework via embedded CoreCLR ...");
        System.out.println("Managed publish: " + managedDir);

        // Loading must come before the native call, or the JVM cannot bind it.
        NativeClrBridge.loadLibrary(nativeLib);

        String result = NativeClrBridge.runOsuFramework(
            runtimeConfig.toString(),
            assembly.toString()
        );
        System.out.println("Result: " + result);
    }
}
