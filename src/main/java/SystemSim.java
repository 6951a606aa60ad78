import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

// The SystemSim class creates the underlying physical machine,
// mounts a batch disk, and is capable of storing and fetching
// words to and from main memory.  It also keeps interrupt and
// system-call statistics.
class SystemSim implements Hardware {
    // The simulator's batch disk
    private BatchDisk bd = null;
    // The Central Processing Unit
    private Cpu cpu = null;
    // The program's error printing facility
    private ErrorPrinter ep = null;
    // The interrupt (if any) raised by the last executed instruction.
    // Can be null.
    private Interrupt trap = null;
    // Simulated main memory
    private Storage storage = null;
    // Used to print a debug message
    static final DebugPrinter dmsg = new DebugPrinter();
    // The number of times each interrupt is seen
    private static final InterruptCounts trapCounts =
        new InterruptCounts();
    // For each system-call code, the number of times the particular
    // system call was made.
    private static final SystemCallCounts sysCallCounts =
        new SystemCallCounts();

    // Fetches the word stored at memory location addr.  Dies if the
    // read fails.
    public int fetch(int addr) {
        Storage.ReadResult r = storage.read(addr);
        if (r.status != 10)
            ep.printAndDie("storage read failed.");
        return r.value;
    }

    // This method produces an instance of the OperatingSystem class
    // (more specifically, a subclass of this class), which must be
    // named className.  hrdwr is given as the argument to className's
    // constructor.
    private OperatingSystem getOS(String className, Hardware hrdwr) {
        // The suffixes are trimmed in this order, so "Foo.java", "Foo.class" and "Foo." all reduce
        // to "Foo".
        className = Utils.trimSuffix(Utils.trimSuffix(Utils.trimSuffix(className,
                                                                       ".java"),
                                                      ".class"),
                                     ".");
        Class<?> osClass = null;
        try {
            // Needs a fully qualified name of a class on the classpath.
            osClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            ep.printAndDie("Can't find the class " + className);
        }
        Constructor<?> osConstructor = null;
        try {
            // Only a public constructor taking exactly one Hardware argument is found.
            osConstructor = osClass.getConstructor(Hardware.class);
        } catch (NoSuchMethodException e) {
            ep.printAndDie("The ~s class doesn't contain a public constructor " +
                           "having a single argument of type Hardware", className);
        } catch (Exception e) {
            ep.printAndDie("Unexpected ~e thrown while searching the ~s class " +
                           "for a constructor", e, className);
        }
        OperatingSystem newOS = null;
        try {
            newOS = (OperatingSystem)osConstructor.newInstance(hrdwr);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is wrapped, so its cause is reported instead.
            ep.printAndDie("Unexpected InvocationTargetException thrown " +
                           "during ~s instance construction.  The " +
                           "exception thrown in the ~s constructor was ~e",
                           className, className, e.getCause());
        } catch (Exception e) {
            ep.printAndDie("Unexpected ~e thrown during ~s instance " +
                           "construction", e, className);
        }
        return newOS;
    }

    // Starts everything.  The boot is recorded as a reboot interrupt,
    // then CPU instructions are stepped, and each raised interrupt is
    // counted and handed to the operating system in kernel mode.
    void go() {
        // Simulation thread.  If the thread takes more than 10
        // seconds of wall clock time the simulator dies with an
        // "operating system has been executing too long" message.
        Thread osThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        cpu.go();
                        // The boot counts as a reboot interrupt.
                        trapCounts.count(Interrupt.reboot);
                        // Emulate the execution of CPU instructions
                        while (true) {
                            trap = cpu.step();
                            if (trap != null) {
                                trapCounts.count(trap);
                                // The code at location 0 is read before the handler runs, so the
                                // handler's stores can't change which code is counted.
                                if (trap == Interrupt.systemCall) {
                                    // The system-call code is stored
                                    // at memory location 0.
                                    sysCallCounts.count(fetch(0));
                                }
                                // Kernel mode is held only while the handler runs; later steps run
                                // with it cleared.
                                cpu.setKernelMode();
                                cpu.triggerInterrupt(trap);
                                cpu.clearKernelMode();
                            }
                        }
                    } catch (Exception e) {
                        // Only Exceptions are caught; an Error ends the thread without this
                        // message.
                        ep.printAndDie("The operating system has thrown an uncaught ~e",
                                       e);
                    }
                }
            });
        osThread.start();
        try {
            // Block for 10 seconds then check to see if the operating
            // system is still executing.
            osThread.join(10000);
        } catch (Exception e) {
            ep.printAndDie("Unexpected ~e thrown by os-thread join.  This is most " +
                           "likely a simulator-internal error and should be brought " +
                           "to the instructor's attention", e);
        }
        if (osThread.isAlive())
            ep.printAndDie("The operating system has been executing for more than " +
                           "~d seconds (wall-clock time).  No batch disk takes more " +
                           "than ~d seconds to execute.  The operating system has " +
                           "been terminated for exceeding the ~d-second time limit",
                           10, 10, 10);
    }

    // Prints an internal-error message and a stack trace, then exits.
    static void panic(String message, Object ... args) {
        System.err.println("?! Internal error:");
        System.err.println("?! " + String.format(message, args));
        int functionLen = -1;
        int classLen = -1;
        int fileLen = -1;
        StackTraceElement st[] = Thread.currentThread().getStackTrace();
        // Determine the maximum width of each column
        for (int i = 2; i < st.length - 1; ++i) {
            functionLen = Math.max(functionLen, st[i].getMethodName().length());
            classLen = Math.max(classLen, st[i].getClassName().length());
            fileLen = Math.max(fileLen, st[i].getFileName().length());
        }
        // Class names are right-aligned and method and file names left-aligned; e.g. widths 10, 5,
        // 12 give "  %10s.%-5s %-12s %d%n".
        String lineFmt = "  %" + classLen + "s.%-" + functionLen + "s" + " " +
            "%-" + fileLen + "s %d%n";
        for (int i = 2; i < st.length - 1; ++i)
            System.err.format(lineFmt,
                              st[i].getClassName(), st[i].getMethodName(),
                              st[i].getFileName(), st[i].getLineNumber());
        System.exit(1);
    }


    // Prints the interrupt counts on ps.
    static void printInterruptCounts(PrintStream ps) {
        trapCounts.print(ps);
    }


    // Prints the system-call counts on ps.
    static void printSystemCallCounts(PrintStream ps) {
        sysCallCounts.print(ps);
    }

    // Places operand at memory location addr.
    public void store(int addr, int operand) {
        int status = storage.write(addr, operand);
        // Checked only when assertions are enabled; otherwise the write status is ignored.
        assert(status == 10);
    }


    // Main constructor:  sets up the underlying hardware to run a
    // batch disk under the named operating system.
    SystemSim(String osClassName, String batchFile, ErrorPrinter ep) {
        // Set first because getOS reports its failures through ep.
        this.ep = ep;
        // Get the operating system.
        cpu = new Cpu(getOS(osClassName, this));
        storage = new Storage();
        bd = new BatchDisk(batchFile, ep);
        bd.setCpu(cpu);
        bd.setStorage(storage);
        storage.setDisk(bd);
        storage.setCpu(cpu);
        cpu.setDisk(bd);
        cpu.setStorage(storage);
        // Runs after every component has been wired to the others.
        cpu.initialize();
    }
}
