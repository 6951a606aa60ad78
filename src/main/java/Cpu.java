/*
 * Simulates a processor one tick per call to step: the clock advances, the countdown and disk
 * timers may expire, and otherwise the word at the address held in the program counter (storage
 * location 12) is fetched, decoded into an Instruction and executed against Storage. Operand
 * addresses pass through effectiveSourceValue and effectiveDestinationValue, which apply the base
 * register at location 15 and indirection. cmpr sets bits in the status word at location 11, and
 * the conditional branches test those bits. Faults, system calls and timer expiries come back from
 * step as a Hardware.Interrupt; go and triggerInterrupt pass interrupts to the OperatingSystem.
 * setStorage must precede initialize and step, and setDisk must precede any disk timer expiry.
 */
import java.io.PrintStream;

class Cpu {
    /**
     * Set once by setDisk; when the disk timer expires in step, its diskIH is run in kernel mode.
     */
    private BatchDisk batchDisk;
    /**
     * Counts calls to step, including ticks that end in a timer interrupt; Storage returns it when
     * location 2048 is read.
     */
    private int clock;
    /**
     * Ticks left until a countdown interrupt; 0 means none is pending.
     */
    private int countdownTimer;
    /**
     * Ticks left until a disk interrupt; 0 means none is pending.
     */
    private int diskTimer;
    /**
     * True only while locations 11 or 15 are accessed or the disk handler runs; a repeated set or
     * clear panics, so these sections must not nest.
     */
    private boolean kernelMode;
    /**
     * Ticks whose fetched instruction came from the idle loop at location 16.
     */
    private int idleTicks;
    private MessagePrinter mp;
    private OperatingSystem os;
    private Storage storage;

    /**
     * Uses fetchMem, which panics instead of returning a status; location 15 always passes the
     * range check.
     */
    private int baseRegisterFetch() {
        setKernelMode();
        // The base register lives at storage location 15.
        int bf = storage.fetchMem(15);
        clearKernelMode();

        return bf;
    }

    void clearKernelMode() {
        if (!kernelMode) SystemSim.panic("Clearing kernel mode when the system isn't in kernel mode.");
        kernelMode = false;
    }

    int clock() {
        return clock;
    }

    Cpu(OperatingSystem os) {
        this.os = os;
    }

    /**
     * Returns the address an instruction writes to or branches to. It starts from dst, adds the
     * base register if ldst is set, and is then replaced by the word stored there if idst is set.
     * For example, dst 4, base 100 and both flags set give the word at 104. ok is false only when
     * that indirect read is out of range; the caller's own read or write catches a bad final
     * address.
     */
    private EVResult effectiveDestinationValue(Instruction ins) {
        int dst = ins.dst();

        // Relative offset?
        if (ins.ldst()) dst += baseRegisterFetch();

        // Indirect address?
        if (ins.idst()) {
            Storage.ReadResult r = storage.read(dst);
            if (r.status != 10) return new EVResult(false, 0);
            dst = r.value;
        }

        return new EVResult(true, dst);
    }

    /**
     * Yields an operand value, not an address. With isrc 0 the (possibly based) src field is the
     * value itself, and each level of isrc replaces it with the word at that address. For example,
     * src 7 with isrc 2 gives the word at 7 (say 20), then the word at 20.
     */
    private EVResult effectiveSourceValue(Instruction ins) {
        int src = ins.src();

        // Relative offset?
        if (ins.lsrc()) src += baseRegisterFetch();

        // Indirect address(es)?
        for (int isrc = ins.isrc(); isrc > 0; --isrc) {
            Storage.ReadResult r = storage.read(src);
            if (r.status != 10) return new EVResult(false, 0);
            src = r.value;
        }

        return new EVResult(true, src);
    }

    /**
     * Given processor status (psr), return the field of {@code f}.
     */
    private int getPSRField(int psr, PSRField f) {
        // For example, psr 0xC with gt (mask 0x4, shift 2) gives (0xC & 0x4) >>> 2 = 1.
        return (psr & f.mask) >>> f.shift;
    }

    /**
     * Starts the system by handing a reboot interrupt to the operating system.
     */
    void go() {
        os.interrupt(Hardware.Interrupt.reboot);
    }

    int idleTicks() {
        return idleTicks;
    }

    /**
     * step moves the PCR to 17 before running this word, and adding -1 sets it back to 16. The
     * word therefore loops until an interrupt, and every tick spent there counts as idle.
     */
    void initialize() {
        // The idle loop at location 16 keeps adding -1 to the PCR (location 12).
        Instruction ins = new Instruction();
        ins.opCode(OpCode.add);
        ins.dst(12);
        ins.src(-1);
        storage.storeMem(16, ins.asInt());
    }

    /**
     * Returns null when the instruction completes and otherwise the interrupt to raise. An
     * out-of-range address at any stage gives invalidAddress, and an unknown opcode gives
     * illegalInstruction.
     */
    private Hardware.Interrupt interpretInstruction(int instructionBits) {
        final Instruction ins = new Instruction(instructionBits);
        switch (ins.opCode()) {
            case OpCode.add: {
                final EVResult dst = effectiveDestinationValue(ins),
                        src = effectiveSourceValue(ins);
                // Adds the source value to the word at the destination address; int overflow
                // wraps.
                if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;
                final Storage.ReadResult dstValR = storage.read(dst.value);
                if (dstValR.status != 10) return Hardware.Interrupt.invalidAddress;
                // Storage.write runs device side effects for locations such as 2049 or 2051
                // instead of storing there.
                if (storage.write(dst.value, dstValR.value + src.value) != 10) return Hardware.Interrupt.invalidAddress;
            }
            break;
            // Branches when eq is clear, that is, after cmpr found lt or gt. The target is
            // computed only when the branch is taken, so a bad target faults only then.
            case OpCode.bne: {
                final int p = PSRFetch();
                if (getPSRField(p, PSRField.eq) == 0) {
                    final EVResult dst = effectiveDestinationValue(ins);
                    if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                    PCRStore(dst.value);
                }
            }
            break;
            case OpCode.move: {
                final EVResult dst = effectiveDestinationValue(ins),
                        src = effectiveSourceValue(ins);
                if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;
                // move stores the source value itself; memory is read only through isrc
                // indirection.
                if (storage.write(dst.value, src.value) != 10)
                    return Hardware.Interrupt.invalidAddress;
            }
            break;
            case OpCode.noop:
                break;
            case OpCode.sysc:
                // step still counts the sysc instruction even though an interrupt is returned.
                return Hardware.Interrupt.systemCall;
            case OpCode.cmpr: {
                final EVResult dst = effectiveDestinationValue(ins);
                if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                final Storage.ReadResult dstValR = storage.read(dst.value);
                final EVResult src = effectiveSourceValue(ins);
                if (dstValR.status != 10 || !src.ok) return Hardware.Interrupt.invalidAddress;
                int p = PSRFetch();
                // All three flags are cleared before one is set, so exactly one of lt, gt and eq
                // holds afterwards. For example, a word of 5 at dst compared with a source of 3
                // sets only gt.
                p = putPSRField(p, PSRField.lt, 0);
                p = putPSRField(p, PSRField.gt, 0);
                p = putPSRField(p, PSRField.eq, 0);
                if (dstValR.value < src.value) {
                    p = putPSRField(p, PSRField.lt, 1);
                } else if (dstValR.value > src.value) {
                    p = putPSRField(p, PSRField.gt, 1);
                } else {
                    p = putPSRField(p, PSRField.eq, 1);
                }
                PSRStore(p);
            }
            break;
            case OpCode.br: {
                final EVResult dst = effectiveDestinationValue(ins);
                if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                // Unconditional jump to the effective destination.
                PCRStore(dst.value);
            }
            break;
            case OpCode.blt: {
                final int p = PSRFetch();
                if (getPSRField(p, PSRField.lt) == 1) {
                    final EVResult dst = effectiveDestinationValue(ins);
                    if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                    PCRStore(dst.value);
                }
            }
            break;
            case OpCode.beq: {
                final int p = PSRFetch();
                if (getPSRField(p, PSRField.eq) == 1) {
                    final EVResult dst = effectiveDestinationValue(ins);
                    if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                    PCRStore(dst.value);
                }
            }
            break;
            case OpCode.bgt: {
                final int p = PSRFetch();
                if (getPSRField(p, PSRField.gt) == 1) {
                    final EVResult dst = effectiveDestinationValue(ins);
                    if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                    PCRStore(dst.value);
                }
            }
            break;
            case OpCode.sub: {
                final EVResult dst = effectiveDestinationValue(ins),
                        src = effectiveSourceValue(ins);
                if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;
                final Storage.ReadResult dstValR = storage.read(dst.value);
                if (dstValR.status != 10) return Hardware.Interrupt.invalidAddress;
                // Stores the word at dst minus the source value.
                if (storage.write(dst.value, dstValR.value - src.value) != 10)
                    return Hardware.Interrupt.invalidAddress;
            }
            break;
            case OpCode.pmsg: {
                final EVResult dst = effectiveDestinationValue(ins);
                if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                int dstAddr = dst.value;
                final StringBuilder sb = new StringBuilder();
                // Reads words from the destination address onward, four bytes per word, high byte
                // first. Bytes 'A', 'B', 0 yield "AB", and the byte after the zero is never
                // examined. Every path out of this loop returns.
                while (true) {
                    final Storage.ReadResult dstValR = storage.read(dstAddr++);
                    if (dstValR.status != 10) return Hardware.Interrupt.invalidAddress;
                    // Unpack four characters per word, high byte first; a zero byte ends the message.
                    for (int w = dstValR.value, i = 3; i >= 0; --i) {
                        final char c = (char) ((w >>> i * 8) & 0xff);
                        // printMsg's result chooses between normal completion (null) and
                        // invalidAddress.
                        if (c == '\0') return mp.printMsg(sb.toString()) ? null : Hardware.Interrupt.invalidAddress;
                        sb.append(c);
                    }
                }
            }
            case OpCode.div: {
                final EVResult dst = effectiveDestinationValue(ins),
                        src = effectiveSourceValue(ins);
                if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;
                final Storage.ReadResult dstValR = storage.read(dst.value);
                if (dstValR.status != 10) return Hardware.Interrupt.invalidAddress;
                // A zero divisor panics the simulator instead of raising an interrupt. Integer
                // division truncates toward zero, so -7 / 2 gives -3.
                if (src.value == 0) SystemSim.panic("Divide by zero exception.");
                if (storage.write(dst.value, dstValR.value / src.value) != 10)
                    return Hardware.Interrupt.invalidAddress;
            }
            break;
            case OpCode.rand: {
                final EVResult dst = effectiveDestinationValue(ins);
                if (!dst.ok) return Hardware.Interrupt.invalidAddress;
                // The stored value lies between 0 and Integer.MAX_VALUE - 1 and is never negative.
                if (storage.write(dst.value, (int) (Integer.MAX_VALUE * Math.random())) != 10)
                    return Hardware.Interrupt.invalidAddress;
            }
            break;
            case OpCode.mult: {
                final EVResult dst = effectiveDestinationValue(ins),
                        src = effectiveSourceValue(ins);
                if (!dst.ok || !src.ok) return Hardware.Interrupt.invalidAddress;
                final Storage.ReadResult dstValR = storage.read(dst.value);
                if (dstValR.status != 10) return Hardware.Interrupt.invalidAddress;
                // int overflow wraps.
                if (storage.write(dst.value, dstValR.value * src.value) != 10)
                    return Hardware.Interrupt.invalidAddress;
            }
            break;
            default:
                return Hardware.Interrupt.illegalInstruction;
        }
        return null;
    }

    /**
     * ok is false when a read during address computation was out of range; value is then 0 and
     * carries no meaning.
     */
    private static final class EVResult {
        final boolean ok;
        final int value;

        EVResult(boolean ok, int value) {
            this.ok = ok;
            this.value = value;
        }
    }

    private void PCRStore(int p) {
        // storeMem panics on a failed write, but location 12 always passes the range check.
        storage.storeMem(12, p);
    }

    void printInstructionCounts(PrintStream ps) {
        instructionCounts.print(ps);
    }

    private int PSRFetch() {
        // Accessing processor status register requires kernel mode.
        setKernelMode();
        final int psr = storage.fetchMem(11);
        clearKernelMode();
        return psr;
    }

    private void PSRStore(int psr) {
        // Accessing processor status register requires kernel mode.
        setKernelMode();
        storage.storeMem(11, psr);
        clearKernelMode();
    }

    /**
     * Return a copy of psr with a field modified.
     *
     * @param psr   original processor status.
     * @param field to modify.
     * @param v     value to put in field.
     * @return a copy psr with field modified.
     */
    private int putPSRField(int psr, PSRField field, int v) {
        // Because & binds tighter than |, this is psr & ~mask | ((v << shift) & mask). For
        // example, psr 0xE with eq cleared gives 0x6. Masking keeps a wide v inside the field: v 3
        // into lt sets only bit 1.
        return psr & ~field.mask | v << field.shift & field.mask;
    }

    void scheduleCountdown(int time) {
        // Replaces any pending countdown, and zero or a negative time cancels it. For example,
        // time 5 makes the fifth following step return countdown.
        countdownTimer = time > 0 ? time : 0;
    }

    void scheduleDiskI(int time) {
        // At most one disk operation may be pending, and a time of 0 schedules no disk interrupt.
        assert time > -1 : "delay = " + time + " > -1 failed.";
        assert diskTimer == 0 : "diskTimer = " + diskTimer + " == 0 failed.";

        diskTimer = time > 0 ? time : 0;
    }

    void setDisk(BatchDisk batchDisk) {
        // Settable once and never null.
        assert this.batchDisk == null;
        assert batchDisk != null;
        this.batchDisk = batchDisk;
    }

    void setKernelMode() {
        if (kernelMode) SystemSim.panic("Seting kernel mode when the system is already in kernel mode.");
        kernelMode = true;
    }

    void setStorage(Storage storage) {
        assert this.storage == null;
        assert storage != null;
        this.storage = storage;
        // The MessagePrinter shares this storage, so pmsg prints from the same memory.
        mp = new MessagePrinter(this.storage);
    }

    /**
     * Execute one time slice simulation.
     */
    Hardware.Interrupt step() {
        // Increment clock now before anything else can inspect it.
        clock++;

        // Countdown timer expiry.
        if (countdownTimer > 0 && --countdownTimer == 0) {
            // Countdown is checked first, so on a tick where it fires the disk timer is not
            // decremented and expires one tick later. No instruction runs on a timer tick.
            return Hardware.Interrupt.countdown;
        }

        // Disk I/O completion.
        if (diskTimer > 0 && --diskTimer == 0) {
            setKernelMode();
            // The disk handler runs inside this tick, in kernel mode, before the disk interrupt is
            // reported.
            batchDisk.diskIH();
            clearKernelMode();
            return Hardware.Interrupt.disk;
        }

        // Main CPU cycle: fetch, decode, execute.

        // Fetch
        final Storage.ReadResult ppcr = storage.read(12);
        if (ppcr.status != 10) return Hardware.Interrupt.invalidAddress;
        // The fetch address is the PCR's value, so a PCR pointing outside storage faults here.
        final Storage.ReadResult ins = storage.read(ppcr.value);
        // The PCR is advanced only after a successful fetch, so a failed fetch leaves it
        // unchanged.
        if (ins.status != 10) return Hardware.Interrupt.invalidAddress;

        // Let the PCR point past the instruction about to be executed.
        storage.storeMem(12, ppcr.value + 1);

        // Increment idle time while executing the idle loop.
        if (16 <= ppcr.value && ppcr.value < 16 + 1) ++idleTicks;

        // Decode and execute.
        final Hardware.Interrupt hwi = interpretInstruction(ins.value);

        // Back off invalid address triggered interrupts.
        if (Hardware.Interrupt.invalidAddress == hwi) {
            // Undo this instruction's modification of the program counter.
            storage.storeMem(12, ppcr.value);
        }

        // Count instructions during this clock cycle.
        if (null == hwi) { // No HW interrupt.
            // Only completed instructions and system calls are counted; faulting and illegal
            // instructions are not counted.
            instructionCounts.count(new Instruction(ins.value).opCode());
        } else if (Hardware.Interrupt.systemCall == hwi) { // System calls count as executed instructions.
            instructionCounts.count(new Instruction(ins.value).opCode());
        }

        // After invalidAddress the PCR points back at the faulting instruction.
        return hwi;
    }

    /**
     * Forwards the interrupt to the operating system.
     */
    void triggerInterrupt(Hardware.Interrupt hw) {
        os.interrupt(hw);
    }

    /**
     * lt, gt and eq occupy bits 1, 2 and 3 of the status word; each mask equals 1 << shift.
     */
    private enum PSRField {
        eq(0x8, 3),
        gt(0x4, 2),
        lt(0x2, 1);
        private PSRField(int mask, int shift) {
            this.mask = mask;
            this.shift = shift;
        }

        private final int shift;
        private final int mask;
    }

    /**
     * Indexed by opcode minus 1, and records only the instructions that step counts.
     */
    private final InstructionCounts instructionCounts = new InstructionCounts();
}
