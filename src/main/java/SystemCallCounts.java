import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

// Used to keep statistics on user-program system calls.  A
// SystemCallCounts instance manages a Map indexed by system-call
// codes.  Each entry's value indicates how many times its call has
// been made.  A SystemCallCounts instance also holds a list of system
// calls, each represented as a Pair, an instance of the static-nested
// Pair class found below.
class SystemCallCounts {

    // one Pair instance per system call.
    private static class Pair {
        // A system-call name, as declared in the
        // OperatingSystem.SystemCall class.
        final String systemCallName; 
        // A system-call code.
        final int systemCallCode;

        // A Pair constructor
        Pair(String systemCallName, int systemCallCode) {
            this.systemCallName = systemCallName;
            this.systemCallCode = systemCallCode;
        }

        // This Comparator is used to alphabetize the array of
        // system-call Pairs.  The comparator compares Pairs based on
        // their systemCallName string fields.
        static final Comparator<Pair> order = new Comparator<Pair>() {
                public int compare(Pair f, Pair s) {
                    // Case-insensitive, so names differing only in case sort next to each other.
                    return String.CASE_INSENSITIVE_ORDER.compare(f.systemCallName,
                                                                 s.systemCallName);
                }
                public boolean equals(Object that) {
                    return this == that;
                }
            };
    }


    // A hashtable containing system-call entries.  Each entry maps a
    // system-call code to the number of times the code has been
    // seen, i.e., associated with a system-call instruction.
    private final Map<Integer,Integer> systemCallCounts = new HashMap<>();
    // An array of system-call name/code pairs used to print out the
    // counts in alphabetical order.
    private final Pair[] sysCalls;
    // a catch-all count of system calls with an invalid code.
    private int undefined = 0;

    // Increments the system-call count associated w/ code.  If code
    // isn't a known system-call code the undefined count is
    // incremented instead.
    void count(int code) {
        // Keys exist only for codes registered by the constructor and are never added here, so the
        // key set is fixed after construction and any other code lands in undefined.
        if (systemCallCounts.containsKey(code)) {
            systemCallCounts.put(code, systemCallCounts.get(code) + 1);
        } else
            ++undefined;
    }

    // Constructor: computes the names of the system-call codes in
    // OperatingSystem.SystemCall by obtaining the field names using
    // Java reflection.  All system calls are assigned a value of 0 in
    // systemCallCounts to ensure that all system calls will appear in
    // printout.
    SystemCallCounts() {
        // Every declared field must be a static int readable from here; any other field makes
        // getInt throw, and the constructor panics. Two names sharing a code share one count.
        Field[] fs = OperatingSystem.SystemCall.class.getDeclaredFields();
        sysCalls = new Pair[fs.length];
        for (int i = fs.length - 1; i >= 0; --i) {
            try {
                Field f = fs[i];
                int code = f.getInt(null);
                sysCalls[i] = new Pair(f.getName(), code);
                systemCallCounts.put(code, 0);
            } catch (Exception e) {
                SystemSim.panic("system-call reflection threw %s.%n", e);
            }
        }
        // Sorting here fixes the printout order, whatever order the fields were returned in.
        Arrays.sort(sysCalls, Pair.order);
    }

    // Prints out system-call stats on ps.
    void print(PrintStream ps) {
        // maxCount is a digit count, not a count value; 1 covers the single-digit cases skipped
        // below.
        int maxCount = 1;
        // Starting at this length keeps the "[undefined]" row within the name column.
        int nameLen = "[undefined]".length();
        // Align the system-call counts by finding the maximum-length
        // count and its number of digits
        int sLen = sysCalls.length;
        for (int i = sLen-1; i >= 0; --i) {
            Pair p = sysCalls[i];
            // Never null, because every registered code was put with 0 in the constructor.
            int sc = systemCallCounts.get(p.systemCallCode);
            // Digits of sc are ceil(log10(sc + 1)); e.g. 999 gives 3 and 1000 gives ceil(3.0004) =
            // 4.
            if (sc > 1)
                maxCount = Math.max(maxCount, (int)Math.ceil(Math.log10(sc + 1)));
            // track the longest name to align the names
            nameLen = Math.max(nameLen, p.systemCallName.length());
        }
        // Now the string format for both system-call name and count.
        // The width of the count field is the number of digits plus
        // 2 for leading padding.
        String pFormat = String.format("%%%dd: %%-%ds%n", maxCount + 2, nameLen);
        for (int i = 0; i < sLen; ++i) {
            Pair p = sysCalls[i];
            ps.format(pFormat, systemCallCounts.get(p.systemCallCode),
                      p.systemCallName);
        }
        ps.format(pFormat, undefined, "[undefined]");
    }
}
