// The main method is contained in the class main.  It reads the
// command-line options and the two simulator arguments (the
// operating-system class name and the batch-disk name), prints a
// usage message if the argument count is wrong, and otherwise runs
// the simulator.
class main {
    // A private nested class designed to hold command-line arguments.
    private static class CommandLineArguments {
        boolean verboseOutput = false;
        String osClassName;
        String batchDiskName;
        private void raiseDebugFlags(String dbgFlag) {
        }
        private void badcmd(String err) {
            // Each message is printed in turn; the last one also ends the program, so a bad
            // command line never reaches the fields below.
            ep.print(err);
            ep.print("The simulator command-line arguments are");
            ep.print("");
            ep.printAndDie("  os-class-name batch-disk-name");
        }

        // Parses the command-line options and arguments.
        CommandLineArguments(String [] args) {
            CommandLineOptions cmdOpts = 
                new CommandLineOptions(new String[]{"d", "",
                        "debug-message print flags"});
            String [] cmdOpers = cmdOpts.doOptions(args);
            // Flags are split on commas with optional surrounding spaces, or on runs of
            // whitespace, so "a, b c" yields a, b and c.
            SystemSim.dmsg.raiseFlags(cmdOpts.getString("d").split("\\s*,\\s*|\\s+"));
            // Exactly two operands are required: the operating-system class name, then the
            // batch-disk name.
            if (cmdOpers.length < 2)
                badcmd("Missing simulator command-line arguments: 2 " +
                       "expected, " + cmdOpers.length + " given.");
            if (cmdOpers.length > 2)
                badcmd("Too many simulator command-line arguments: 2 " +
                       "expected, " + cmdOpers.length + " given.");
            osClassName = cmdOpers[0];
            batchDiskName = cmdOpers[1];
        }
    }

    // This object prints error messages, both for command-line
    // errors and for the simulator.
    private static final ErrorPrinter ep = new EPrinter();

    // The simulator's main method.     
    public static void main(String[] args) {
        CommandLineArguments cmdArgs = new CommandLineArguments(args);
        ep.setVerbosity(cmdArgs.verboseOutput);
        new SystemSim(cmdArgs.osClassName, cmdArgs.batchDiskName, ep).go();
    }
}
