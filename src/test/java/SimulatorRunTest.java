/*
 * Each test starts the main class in a new JVM, with this JVM's java binary and class path, reads
 * its merged output to the end, then checks the exit code and how the text begins. Runs cover the
 * example disk, debug count flags, command-line errors, an operating system that never halts, and
 * a division by zero. Output is read fully before waitFor, so the child never stalls on a full
 * pipe.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Starts the simulator as a user does, each run in a process of its own.
class SimulatorRunTest {
    // An operating system that only idles, and so never halts.
    public static class IdleOS implements OperatingSystem {
        private final Hardware hardware;

        public IdleOS(Hardware hardware) {
            this.hardware = hardware;
        }

        @Override
        public void interrupt(Hardware.Interrupt interrupt) {
            // Every interrupt, reboot too, sends the PCR back to the idle location 16, and nothing
            // stores to 2050, the location BatchOS halts through.
            hardware.store(12, 16);
        }
    }

    int exitCode;

    // Returns standard output and standard error together.
    String run(String... args) throws Exception {
        final List<String> cmd = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                                                               "-cp", System.getProperty("java.class.path"), "main"));
        cmd.addAll(List.of(args));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final String out = new String(p.getInputStream().readAllBytes());
        // The 30-second bound leaves room for the 10-second limit that the IdleOS run waits out.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        exitCode = p.exitValue();
        return out;
    }

    @Test
    void exampleDiskRunsItsProgramsInOrder() throws Exception {
        // The regex strips the clock value MessagePrinter puts before each message, so the check
        // does not depend on tick counts.
        final String out = run("BatchOS", "stubs/example.disk").replaceAll("(?m)^\\d+: ", "");
        assertEquals(0, exitCode, out);
        assertTrue(out.startsWith("Hello, world\nCounting down\nCounting down\nCounting down\nLooping until the countdown\n"
                                  + "BatchOS: program 3 ended by the countdown interrupt.\nAbout to run an illegal instruction\n"
                                  + "BatchOS: program 4 ended by the illegalInstruction interrupt.\n\nThe system is halted.\n"
                                  + "Total execution time:"), out);
    }

    @Test
    void debugFlagsPrintTheRunsCounts() throws Exception {
        final String out = run("-d", "instructionCounts,interruptCounts,systemCallCounts", "BatchOS", "stubs/example.disk");
        assertEquals(0, exitCode, out);
        // Counts are matched as substrings: six pmsg instructions for the six messages of the
        // example run, and five system calls, two exits plus three yields.
        for (String count : new String[] {"pmsg   6", " 1: reboot", " 1: countdown", " 1: illegalInstruction", " 5: systemCall",
                                          " 2: exit", " 3: yield", " 0: [undefined]"})
            assertTrue(out.contains(count), count + " in\n" + out);
    }

    @Test
    void commandLineErrorsExitWithTheirMessage() throws Exception {
        // runs and messages pair by index: too few operands, an unknown option, an unknown class
        // and an unreadable disk, each of which must exit with code 1.
        final String[][] runs = {{"BatchOS"}, {"-x", "1", "BatchOS", "stubs/example.disk"}, {"NoSuchOS", "stubs/example.disk"},
                                 {"BatchOS", "no-such.disk"}};
        final String[] messages = {"! Missing simulator command-line arguments: 2 expected, 1 given.",
                                   "! Unknown command-line option -x.", "! Can't find the class NoSuchOS",
                                   "! Can't read the batch disk no-such.disk (NoSuchFileException)."};
        for (int i = 0; i < runs.length; ++i) {
            final String out = run(runs[i]);
            assertEquals(1, exitCode, out);
            assertTrue(out.startsWith(messages[i]), out);
        }
    }

    @Test
    void anOperatingSystemThatNeverHaltsIsStopped() throws Exception {
        final String out = run("SimulatorRunTest$IdleOS", "stubs/example.disk");
        assertEquals(1, exitCode, out);
        assertTrue(out.startsWith("! The operating system has been executing for more than 10 seconds"), out);
    }

    @Test
    void divisionByZeroIsAnInternalError(@TempDir Path dir) throws Exception {
        // One program: move [base + 2] = 5, then div [base + 2] by 0.
        final Path disk = Files.writeString(dir.resolve("div.disk"), "3 " + (3 << 28 | 1 << 27 | 2 << 11 | 5) + " "
                                            + (13 << 28 | 1 << 27 | 2 << 11) + " 0");
        // BatchOS reads the length 3 into 100, then loads the three words over 100 to 102, so base
        // + 2 is the trailing 0; the move sets it to 5 and the div then divides it by 0.
        final String out = run("BatchOS", disk.toString());
        assertEquals(1, exitCode, out);
        // The "?! " prefix sets this internal error apart from the "! " lines of the command-line
        // errors.
        assertTrue(out.startsWith("?! Internal error:\n?! Divide by zero exception."), out);
    }
}
