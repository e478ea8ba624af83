/*
 * Standalone entry point that resolves the native bridge library and the managed publish output
 * from the working directory, loads the library, then calls the native hello entry with the
 * runtime config and assembly paths and prints the string it returns.
 */
package com.zalnerex.clrbridge;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class HelloWorldTest {

    public static void main(String[] args) {
        // Every path is resolved against the process working directory, so this must run from the
        // project root for the files to be found.
        Path projectRoot = Paths.get(".").toAbsolutePath().normalize();
        Path nativeLib = projectRoot.resolve("clr-bridge/native/build/Release/osu_touch_grass_clr_bridge.dll");
        Path managedDir = projectRoot.resolve("clr-bridge/managed/bin/Release/net8.0/win-x64/publish");
        Path runtimeConfig = managedDir.resolve("ClrBridge.runtimeconfig.json");
        Path assembly = managedDir.resolve("ClrBridge.dll");

        System.out.println("Native lib:      " + nativeLib);
        System.out.println("Runtime config:  " + runtimeConfig);
        System.out.println("Assembly:        " + assembly);

        NativeClrBridge.loadLibrary(nativeLib);

        String result = NativeClrBridge.hello(
            runtimeConfig.toString(),
            assembly.toString()
        );
        System.out.println("Result: " + result);
    }
}
