/*
 * Runs both manual bridge programs with System.out captured. Each output must contain the OK
 * result naming the published runtimeconfig and dll, with paths resolved from the working
 * directory.
 */
package com.zalnerex.clrbridge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Both manual programs, run from the project root, load the bridge and print its result. */
class BridgeProgramsTest {
    @Test
    void bothProgramsPrintTheBridgeResult() {
        // The path is relative, so this holds only when run from the project root.
        String managed = Path.of("clr-bridge/managed/bin/Release/net8.0/win-x64/publish").toAbsolutePath().toString();
        String expected = "Result: OK " + managed + "/ClrBridge.runtimeconfig.json " + managed + "/ClrBridge.dll";
        assertTrue(run(() -> HelloWorldTest.main(new String[0])).contains(expected));
        assertTrue(run(() -> OsuFrameworkBootTest.main(new String[0])).contains(expected));
    }

    private static String run(Runnable program) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured in a buffer; the finally block restores the real stream even if the
        // program throws.
        System.setOut(new PrintStream(buf, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
