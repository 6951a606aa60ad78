/*
 * Checks that CommandLineOptions takes "-name value" pairs out of the operands and falls back to
 * defaults, and that EPrinter puts "! " before each line, expands its ~ directives and wraps long
 * text.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class PrintersAndOptionsTest {
    @Test
    void optionsAreTakenOutOfTheOperands() {
        final CommandLineOptions opts = new CommandLineOptions(new String[] {"d", "", "debug-message print flags"});
        // "-d" takes "a,b" as its value, and the two other words stay as operands in their order.
        assertArrayEquals(new String[] {"BatchOS", "x.disk"}, opts.doOptions(new String[] {"BatchOS", "-d", "a,b", "x.disk"}));
        assertEquals("a,b", opts.getString("d"));
        final CommandLineOptions none = new CommandLineOptions(new String[] {"d", "", "debug-message print flags"});
        assertArrayEquals(new String[] {"a"}, none.doOptions(new String[] {"a"}));
        assertEquals("", none.getString("d"));
    }

    String print(String format, Object... args) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new EPrinter(new PrintStream(out, true)).print(format, args);
        return out.toString();
    }

    @Test
    void ePrinterFormatsAndWraps() {
        // The expected text shows ~n taking its parameter only to write "n" before a vowel, and ~p
        // writing "s" for 2 but nothing for 1.
        assertEquals("! a NullPointerException, an OperatingSystem: 1 tick, 2 ticks\n",
                     print("a ~e, a~n ~s: 1 tick~p, 2 tick~p", new NullPointerException("x.y() failed"),
                           "OperatingSystem", "OperatingSystem", 1, 2));
        // A directive with no parameter left prints a placeholder and does not fail.
        assertEquals("! [missing ~s value]\n", print("~s"));
        final String word = "0123456789".repeat(8);
        final String text = "  indented " + "words ".repeat(12) + "and " + word + " end";
        // The first line keeps the two-space indent, and the 80-character word, too long for any
        // line, stands alone.
        final String[] lines = print(text).split("\n");
        assertEquals("!   indented words words words words words words words words words words", lines[0]);
        assertEquals("! words words and", lines[1]);
        assertEquals("! " + word, lines[2]);
        assertEquals("! end", lines[3]);
    }
}
