import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class InterruptCounts {
    void count(Hardware.Interrupt interrupt) {
        // Relies on the constructor having seeded every interrupt with 0. For an unseeded key, get
        // returns null and unboxing throws.
        interruptCounts.put(interrupt, interruptCounts.get(interrupt) + 1);
    }

    InterruptCounts() {
        for (final Hardware.Interrupt i : Hardware.Interrupt.values()) interruptCounts.put(i, 0);
    }

    void print(PrintStream ps) {
        // Sort the keys of the interruptCounts map.
        final int nKeys = interruptCounts.size();
        final Pair[] sortedInterrupts = new Pair[nKeys];
        int p = 0;
        for (final Hardware.Interrupt i : interruptCounts.keySet())
            sortedInterrupts[p++] = new Pair(i.toString(), i);
        // Sorted case-insensitively by name rather than in enum order, because HashMap iteration
        // order is unspecified.
        Arrays.sort(sortedInterrupts, Pair.order);

        // Determine the column width for the counts.
        int maxColWidth = 1;
        // Counts of 0 or 1 need one digit, which the starting width already gives.
        for (final int v : interruptCounts.values()) if (v > 1)
            maxColWidth = Math.max(maxColWidth, (int) Math.ceil(Math.log10(v + 1)));

        // Determine the maximum width for the interrupt names.
        int lineWidth = 0;
        for (final Hardware.Interrupt i : interruptCounts.keySet())
            lineWidth = Math.max(lineWidth, i.toString().length());

        // Format the rows of the map into a table.
        final String format = String.format("%%%dd: %%-%ds%n", maxColWidth + 2, lineWidth);
        for (int i = 0; i < nKeys; ++i) {
            final Pair pair = sortedInterrupts[i];
            ps.format(format, interruptCounts.get(pair.snd), pair.fst);
        }
    }

    private final Map<Hardware.Interrupt, Integer> interruptCounts = new HashMap<Hardware.Interrupt, Integer>();

    // A pair comprising the textual representation of a Interrupt enum value
    // and the original [Hardware] Interrupt value itself.
    private static class Pair {
        Pair(String s, Hardware.Interrupt i) {
            fst = s;
            snd = i;
        }

        final String fst;
        final Hardware.Interrupt snd;

        // Pair comparison depends solely on the string member
        // and ignores capitalization as these values are
        // intended to be sorted as text, not as enum values.
        static final Comparator<Pair> order = new Comparator<Pair>() {
            // Compare two pair strings to determine their order.
            @Override
            public int compare(Pair p0, Pair p1) {
                return String.CASE_INSENSITIVE_ORDER.compare(p0.fst, p1.fst);
            }

            @Override
            public boolean equals(Object o) {
                // The comparator is equal only to itself.
                return this == o;
            }
        };
    }

}
