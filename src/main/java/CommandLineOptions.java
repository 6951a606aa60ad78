import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Command-line options of the form "-name value".  Each option is
// declared by a triple: its name, its default value and its
// description.
class CommandLineOptions {

    // Takes the options out of args and returns the operands in order.
    // An unknown option, or one missing its value, is told with the
    // options there are, and the program exits.
    String[] doOptions(String[] args) {
        final List<String> operands = new ArrayList<String>();
        for (int i = 0; i < args.length; ++i) {
            if (!args[i].startsWith("-") || args[i].length() < 2) {
                operands.add(args[i]);
                continue;
            }
            final String name = args[i].substring(1);
            if (!defaults.containsKey(name))
                badOption("Unknown command-line option " + args[i] + ".");
            if (i + 1 == args.length)
                badOption("The command-line option " + args[i] + " is missing its value.");
            values.put(name, args[++i]);
        }
        return operands.toArray(new String[0]);
    }

    // Returns the value of the named option, or its default.
    String getString(String name) {
        return values.getOrDefault(name, defaults.get(name));
    }

    private void badOption(String err) {
        final ErrorPrinter ep = new EPrinter();
        ep.print(err);
        ep.print("The simulator command-line options are");
        ep.print("");
        for (int i = 0; i < triples.length; i += 3)
            ep.print("  -" + triples[i] + " value: " + triples[i + 2] +
                     " (default \"" + triples[i + 1] + "\")");
        System.exit(1);
    }

    // options is a sequence of {name, default value, description} triples.
    CommandLineOptions(String[] options) {
        triples = options;
        for (int i = 0; i < options.length; i += 3) defaults.put(options[i], options[i + 1]);
    }

    private final Map<String, String> defaults = new HashMap<String, String>();
    private final String[] triples;
    private final Map<String, String> values = new HashMap<String, String>();
}
