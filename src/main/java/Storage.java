/**
 * Flat memory of 3072 words. Some addresses are device registers with special read or write
 * behaviour. Status 10 means success, and 1 means the address is out of range.
 */
class Storage {

    /**
     * Check that a memory address lies within storage, which also
     * holds the special registers.
     *
     * @param address to check
     * @return 10 if address is valid, 1 otherwise.
     */
    int checkAddress(int address) {
        return 0 <= address && address < 3072 ?
                10 : 1;
    }

    /**
     * For fixed internal addresses: a bad address panics instead of returning a status. Accesses
     * driven by the program use read and write.
     */
    int fetchMem(int address) {
        final ReadResult r = read(address);
        if (r.status != 10) SystemSim.panic("storage read from " + address + " failed.");
        return r.value;
    }

    /**
     * The clock and disk status are computed on every read. Any other address, including
     * write-only registers such as 2049, reads back the array contents.
     */
    ReadResult read(int address) {
        int status = checkAddress(address);
        // An address below 0 or at 3072 or above gives status 1 and value 0.
        if (status != 10) return new ReadResult(status, 0);
        int value;
        // 2054 holds the disk status, 2048 the clock.
        if (2054 == address) value = batchDisk.status();
        else if (2048 == address) value = cpu.clock();
        else value = storage[address];
        return new ReadResult(10, value);
    }

    void setDisk(BatchDisk disk) {
        assert batchDisk == null;
        batchDisk = disk;
    }

    void setCpu(Cpu processor) {
        assert cpu == null;
        cpu = processor;
    }

    /**
     * Write to a simulated storage address.
     *
     * @param address of the storage location to write.
     * @param v       value to write to that location.
     * @return 10 if write was successful, the address check status otherwise.
     */
    int write(int address, int v) {
        int status = checkAddress(address);
        if (status != 10) return status;
        // The disk operation uses whatever 2052 and 2053 hold now, so they must be written before
        // 2051. The value written to 2051 is not stored. Writes to 2048 and 2054 are ignored but
        // still report success.
        if (2051 == address) {
            // Disk operation, using the destination and source at 2052 and 2053.
            batchDisk.op(v, storage[2052], storage[2053]);
        } else if (2054 == address || 2048 == address) {
            // Disk status and clock are read-only.
        } else if (2049 == address) {
            // Any positive value re-arms the countdown, and zero or a negative value disarms it.
            // The value is not stored.
            cpu.scheduleCountdown(v);
        } else if (2050 == address) {
            // Halt the system.
            final int clock = cpu.clock();
            final int idleTicks = cpu.idleTicks();
            System.out.println("\nThe system is halted.");
            System.out.print("Total execution time:  " + clock + " ticks, ");
            System.out.print("idle time: " + idleTicks + " ticks");
            // The percentage is truncated, so 37 idle ticks out of 200 show 18%. It is skipped at
            // clock 0 to avoid dividing by zero.
            if (clock > 0) System.out.print(" (" + (int) ((double) idleTicks / clock * 100) + "%)");
            System.out.print(".\n");
            if (SystemSim.dmsg.isFlagged("instructionCounts").length() > 0) {
                System.out.println("\nInstruction counts:\n");
                cpu.printInstructionCounts(System.out);
            }
            if (SystemSim.dmsg.isFlagged("interruptCounts").length() > 0) {
                System.out.println("\nInterrupt counts:\n");
                SystemSim.printInterruptCounts(System.out);
            }
            if (SystemSim.dmsg.isFlagged("systemCallCounts").length() > 0) {
                System.out.println("\nSystem call counts:\n");
                SystemSim.printSystemCallCounts(System.out);
            }
            // Halting ends the process, so a write to 2050 never returns.
            System.exit(0);
        } else storage[address] = v;
        return 10;
    }

    void storeMem(int address, int v) {
        if (write(address, v) != 10) SystemSim.panic("storage write to " + address + " failed.");
    }

    static class ReadResult {
        ReadResult(int status, int value) {
            this.status = status;
            this.value = value;
        }

        final int status;
        final int value;
    }

    private final int[] storage = new int[3072];
    private BatchDisk batchDisk;
    private Cpu cpu;
}
