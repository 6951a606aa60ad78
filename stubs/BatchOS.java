// A stand-in operating system, for trying the simulator: its users
// write their own.  BatchOS runs the programs of a batch disk one
// after another.  A program on the disk is a length word n, then its
// n words; the batch ends where the disk does.  Each program is loaded
// at location 100, which is also its base register, and may run for
// 1000 ticks.  It reaches the machine only through Hardware.fetch and
// Hardware.store.
public class BatchOS implements OperatingSystem {
    public BatchOS(Hardware hardware) {
        this.hardware = hardware;
    }

    @Override
    public void interrupt(Hardware.Interrupt interrupt) {
        switch (interrupt) {
            case reboot:
                // Idle while the first program is read.
                hardware.store(12, 16);
                loadNext();
                break;
            case disk:
                // A failed read (status 1) is the end of the disk.
                if (hardware.fetch(2054) != 10) {
                    // Halt.
                    hardware.store(2050, 0);
                    break;
                }
                if (length < 0) length = hardware.fetch(100);
                else ++loaded;
                if (loaded < length) {
                    read(100 + loaded);
                    break;
                }
                // The program is in: start it, with a tick limit.
                ++programs;
                hardware.store(15, 100);
                hardware.store(12, 100);
                hardware.store(2049, 1000);
                break;
            case systemCall:
                // The system-call code is at location 0; all but exit return to the program.
                if (hardware.fetch(0) == SystemCall.exit) endProgram();
                break;
            default:
                System.out.println("BatchOS: program " + programs + " ended by the " + interrupt + " interrupt.");
                endProgram();
        }
    }

    // Cancels the countdown, idles, and loads the next program.
    private void endProgram() {
        hardware.store(2049, 0);
        hardware.store(12, 16);
        loadNext();
    }

    // Reads the next program's length word into location 100.
    private void loadNext() {
        length = -1;
        loaded = 0;
        read(100);
    }

    // Reads the next disk word into memory location dst.
    private void read(int dst) {
        hardware.store(2052, dst);
        hardware.store(2053, diskAddress++);
        hardware.store(2051, 1);
    }

    private int diskAddress = 0;
    private final Hardware hardware;
    // Words of the program being loaded: its length (-1 before the
    // length word is in) and how many are in.
    private int length;
    private int loaded;
    // Programs started.
    private int programs = 0;
}
