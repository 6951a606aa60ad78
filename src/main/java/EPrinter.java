import java.io.PrintStream;
import java.util.Vector;

/**
 * Error printer with its own '~' specifiers, each exactly two characters long. Parameters are used
 * left to right, one per specifier.
 */
class EPrinter implements ErrorPrinter {
    /**
     * Turns a format string and a list of parameters into
     * a String by substituting all the format specifiers in
     * the format string with the text corresponding to
     * their string equivalents in the parameters list.
     */
    private String assembleString(String stringFormat, Object ... parameters) {
        // Example: "a ~p b" splits into "a ", "~p" and " b". Only segments starting with the
        // escape take a parameter; extra parameters are ignored.
        final String output[] = partition(stringFormat);
        int p = 0;
        for (int i = 0; i < output.length; ++i) {
            if (output[i].indexOf(formatEscape) != 0) continue;
            // Provide a simple out in case the parser goes off the rails.
            if (p >= parameters.length) {
                // Too few parameters leave a visible placeholder instead of failing.
                output[i] = "[missing " + output[i] + " value]";
                continue;
            }
            // Make a string out of the next parameters element.
            output[i] = formatObject(parameters[p++], output[i]);
        }
        final StringBuilder sb = new StringBuilder();
        // Reassemble the string from the output array.
        for (final String s : output)
            sb.append(s);
        return sb.toString();
    }

    EPrinter(PrintStream ps) {
        this.ps = ps;
    }

    EPrinter() {
        this.ps = System.err;
    }

    /**
     * Given a formatting string, return a 2-element array
     * giving the start and end index of the first substring
     * that has a syntax of a valid format.  If a valid
     * format is not found, start index and end index will
     * be equal to the length of the string testString.
     * @param testString string to scan for valid format
     * @param start index at which to begin search
     * @return 2-element array with start (inclusive) end
     * (exclusive) indices, or both equal to String.length().
     */
    private int[] findFormatSpec(String testString, int start) {
        final int l = testString.length();
        final int[] output = new int[2];
        // Example: scanning "x~py" from 0 gives [1, 3]. A string with no '~' gives [length,
        // length]. A '~' as the last character trips the assertion.
        if ((output[0] = testString.indexOf(formatEscape, start)) < 0)
            output[0] = l;
        if (output[0] == l)
            output[1] = l;
        else if (output[0] + 1 == l)
            assert false : "Missing format spec";
        else
            output[1] = output[0] + 2;
        return output;
    }
    
    /**
     * Given an object, format it in a string format
     * to replace a format specifier.
     * @param o Object to format.
     * @param formatSpec Format specifier such as, say, ~e for
     * exeption string format.
     * @return Returns the object's string form, as formatted for
     * the specifier.  If the object is null, a "[null ... value]"
     * placeholder naming the specifier is returned.
     */
    private String formatObject(Object o, String formatSpec) {
        if (o == null)
            return "[null " + formatSpec + " value]";
        // An unknown specifier such as "~s" still uses up a parameter and prints its toString.
        switch (formatSpec) {
            // ~e for exception class name only.
            case "~e": {
                assert o instanceof Throwable: "~e value isn't a Throwable";
                final String ecn = o.getClass().getName();
                // "java.io.IOException" becomes "IOException". A class with no package keeps its
                // whole name.
                int ci = ecn.lastIndexOf('.');
                if (ci < 0) ci = 0; else ++ci;
                return ecn.substring(ci);
            }
            // ~n for 'n' if initial character of object's string
            // representation is a vowel, empty string otherwise.
            case "~n": {
                return initialVowel(o.toString()) ? "n" : "";
            }
            // ~p for 's' if Number o is not 1, empty string
            // otherwise.
            case "~p": {
                assert o instanceof Number: "~p value isn't a Number";
                // intValue truncates, so 1.5 also gets no 's', while 0 and 2 get "s".
                return ((Number) o).intValue() == 1 ? "" : "s";
            }
        }
        // Provide a default string format value for the object.
        return o.toString();
    }

    /**
     * Report a simple error that is not necessarily cause
     * to halt the program.
     * @param stringFormat A format string to be assembled together
     * with a list of parameters and returned as one string.
     * The following format specifiers are defined:
     * ~e: the unqualified name of the exception class.
     * ~n: the character 'n' if the first character of the
     * parameter's string form is a vowel, empty string otherwise.
     * ~p: if parameter is of type Number, a value other than
     * one will produce a plural 's' otherwise an empty string.
     * @param parameters strung together to produce message.
     */
    @Override
    public void print(String stringFormat, Object ... parameters) {
        printErrorMessage("! ", assembleString(stringFormat, parameters));
    }

    /**
     * Print an error message (following print method's syntax)
     * before exiting the program.
     */
    @Override
    public void printAndDie(String stringFormat, Object ... parameters) {
        print(stringFormat, parameters);
        // Exits with status 1 after the message is printed.
        System.exit(1);
    }

    /**
     * Returns true if the first character in a string is a vowel.
     * @param s String to test.
     * @return true if initial character of a string is a vowel.
     */
    private boolean initialVowel(String s) {
        // Only ASCII vowels count, and an empty string has none.
        return !s.isEmpty() && "AEIOUaeiou".indexOf(s.charAt(0)) != -1;
    }

    /**
     * Partitions a string up into these individual strings:
     * Those that have a valid escaped sequence in them.
     * And, everything else.
     * @param stringFormat string to partition
     * @return array of Strings partitioned and
     * containing recognized escape sequences
     */
    private String[] partition(String stringFormat) {
        final Vector<String> output = new Vector<String>();
        for (int ci = 0; ;) {
            final int[] fs = findFormatSpec(stringFormat, ci);
            if (ci < fs[0]) {
                output.add(stringFormat.substring(ci, fs[0]));
            }
            if (fs[0] == fs[1]) {
                // Special case for an empty input string.
                if (0 == output.size()) {
                    assert stringFormat.length() == 0;
                    output.add("");
                }
                break;
            }
            output.add(stringFormat.substring(fs[0], fs[1]));
            ci = fs[1];
        }
        return output.toArray(new String[0]);
    }

    /**
     * Print a generic error message.
     */
    private void printErrorMessage(String prefix, String s) {
        // Never print a line longer than 70 columns.
        for (String line : Utils.reformat(s, 70)) ps.println(prefix + line);
    }

    @Override
    public boolean setVerbosity(boolean state) {
        // Returns the previous setting so the caller can restore it.
        final boolean ov = verbose;
        verbose = state;
        return ov;
    }

    /**
     * Report an error that is not necessarily cause
     * to halt the program if verbosity is set to true.
     * @param stringFormat A format string to be assembled together
     * with a list of parameters and returned as one string.
     * The following format specifiers are defined:
     * ~e: the unqualified name of the exception class.
     * ~n: the character 'n' if the first character of the
     * parameter's string form is a vowel, empty string otherwise.
     * ~p: if parameter is of type Number, a value other than
     * one will produce a plural 's' otherwise an empty string.
     * @param parameters strung together to produce message.
     */
    @Override
    public void verbose(String stringFormat, Object ... parameters) {
        if (verbose) printErrorMessage("? ", assembleString(stringFormat, parameters));
    }

    private boolean verbose = false;

    private PrintStream ps;

    private final char formatEscape = '~';
}
