/**
 * Interface through which Cpu hands hardware interrupts to an operating system. Its nested
 * SystemCall class numbers the system calls 1 to 7 and names them for display, with a bracketed
 * unknown text for any other number.
 */
interface OperatingSystem {
    void interrupt(Hardware.Interrupt interrupt);

    final class SystemCall {
        static String toString(int sc) {
            switch (sc) {
                case csin: return "csin";
                case csout: return "csout";
                case exec: return "exec";
                case exit: return "exit";
                case getSlot: return "getSlot";
                case putSlot: return "putSlot";
                case yield: return "yield";
            }
            return "[SystemCall.toString(" + sc + ") unknown]";
        }

        static final int
                csin = 1,
                csout = 2,
                exec = 3,
                exit = 4,
                getSlot = 5,
                putSlot = 6,
                yield = 7;
    }
}
