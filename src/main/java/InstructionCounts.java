import java.io.PrintStream;

class InstructionCounts {
    void count(int op) {
        // Opcodes start at 1, so opcode 1 uses slot 0.
        ++instructionCounts[op - 1];
    }

    void print(PrintStream ps) {
        // Determine column width for all columns based on the
        // orders of digits occuring in instructionCounts.
        int maxColWidth = 1;
        for (int i = 1; i < OpCode.mustBeLast; ++i)
            maxColWidth = Math.max(maxColWidth, (int) Math.ceil(Math.log10(instructionCounts[i - 1] + 1)));

        // Format all regular table rows.
        final String format = "%6s %" + maxColWidth + "d";
        // Prints opcodes 1 to 12 in rows of four and the last three in a final row. This layout
        // assumes exactly fifteen opcodes.
        for (int i = OpCode.mustBeFirst + 1; i < OpCode.mustBeLast - 3; i += 4) {
            for (int j = 0; j < 4; ++j)
                ps.format(format, OpCode.asString(i + j), instructionCounts[i + j - 1]);
            ps.print("\n");
        }

        // Format the last row.
        for (int i = 0; i < 3; ++i)
            ps.format(format, OpCode.asString(OpCode.mustBeLast - 3 + i), instructionCounts[OpCode.mustBeLast - 3 + i - 1]);
        ps.print("\n");
    }

    private final int[] instructionCounts = new int[OpCode.mustBeLast - 1]; // Subtract out starting value for opCodes.

}
