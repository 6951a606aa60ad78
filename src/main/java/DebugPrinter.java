import java.util.HashSet;
import java.util.Set;

class DebugPrinter {

    /**
     * Returns the first flag in a list of flags that is currently raised.
     * @param testFlags flags to check
     * @return the first raised flag
     */
    String isFlagged(String ... testFlags) {
        // Returns the empty string when no flag is raised, so callers test its length, not null.
        for (final String flag : testFlags) if (raisedFlags.contains(flag)) return flag;
        return "";
    }

    void print(String testFlag, String formatString, Object ... parameters) {
        if (raisedFlags.contains(testFlag))
            System.err.print(String.format(formatString, parameters));
    }

    /**
     * Replaces the set of raised flags instead of adding to it.
     */
    void raiseFlags(String ... flags) {
        raisedFlags = new HashSet<String>();
        for (final String flag : flags) raisedFlags.add(flag);
    }

    private Set<String> raisedFlags = new HashSet<String>();
}
