// Prints error messages; printAndDie also ends the program.
interface ErrorPrinter {
    void print(String stringFormat, Object ... parameters);

    void printAndDie(String stringFormat, Object ... parameters);

    boolean setVerbosity(boolean state);

    void verbose(String stringFormat, Object ... parameters);
}
