/*
 * Runs the Cpu one step at a time against a real Storage and BatchDisk, which boot links to each
 * other, and checks memory words through Storage. Each test boots afresh. load then puts
 * instruction words at 100 and stores 100 at locations 15 and 12, so the next step runs the first
 * word. The Cpu gets an operating system that does nothing, so an interrupt only comes back as the
 * result of step and changes no register. These asserts expect null from a step that raises none.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The Cpu, its Storage and a BatchDisk, joined as SystemSim joins them.
class MachineTest {
    /**
     * Flag bits lie in 23 to 27, which the opCode, dst and src setters never touch, so ins can OR
     * them in afterwards; ISRC2 sets bit 24, so the source is taken from memory twice.
     */
    static final int LDST = 1 << 27, IDST = 1 << 26, LSRC = 1 << 25, ISRC1 = 1 << 23, ISRC2 = 2 << 23;

    @TempDir
    Path dir;
    Cpu cpu;
    Storage storage;

    /**
     * All the cross-links between disk, Storage and Cpu are set before initialize runs.
     */
    void boot(String diskWords) throws Exception {
        final Path disk = Files.writeString(dir.resolve("test.disk"), diskWords);
        cpu = new Cpu(i -> { });
        storage = new Storage();
        final BatchDisk bd = new BatchDisk(disk.toString(), new EPrinter());
        bd.setCpu(cpu);
        bd.setStorage(storage);
        storage.setDisk(bd);
        storage.setCpu(cpu);
        cpu.setDisk(bd);
        cpu.setStorage(storage);
        cpu.initialize();
    }

    /**
     * src(-3) keeps only the low 11 bits, and src() sign-extends them back to -3.
     */
    static int ins(int op, int dst, int src, int flags) {
        final Instruction i = new Instruction();
        i.opCode(op);
        i.dst(dst);
        i.src(src);
        return i.asInt() | flags;
    }

    // Loads a program at 100 (the base register too) and starts it.
    void load(int... words) {
        for (int i = 0; i < words.length; ++i) storage.storeMem(100 + i, words[i]);
        storage.storeMem(15, 100);
        storage.storeMem(12, 100);
    }

    int mem(int addr) {
        return storage.fetchMem(addr);
    }

    @Test
    void instructionsAndAddressingModes() throws Exception {
        boot("");
        storage.storeMem(300, 301);
        storage.storeMem(301, 42);
        storage.storeMem(210, 220);
        // With LDST, destination 20 is 100 + 20 = 120; the chain runs 7, 12, 15, 60, and 60 / 7
        // truncates to 8.
        load(ins(OpCode.move, 20, 7, LDST),          // [120] = 7
             ins(OpCode.add, 20, 5, LDST),           // 12
             ins(OpCode.sub, 20, -3, LDST),          // 15
             ins(OpCode.mult, 20, 4, LDST),          // 60
             ins(OpCode.div, 20, 7, LDST),           // 8
             ins(OpCode.move, 200, 300, ISRC1),      // [200] = [300] = 301
             ins(OpCode.move, 201, 300, ISRC2),      // [201] = [[300]] = 42
             ins(OpCode.move, 202, 20, LSRC | ISRC1),// [202] = [100 + 20] = 8
             ins(OpCode.move, 210, 9, IDST),         // [[210]] = [220] = 9
             ins(OpCode.noop, 0, 0, 0),
             ins(OpCode.pmsg, 11, 0, LDST),
             0x48690000);                            // "Hi"
        final PrintStream out = System.out;
        final ByteArrayOutputStream msg = new ByteArrayOutputStream();
        // pmsg prints to System.out, so the output is captured here and restored in finally even
        // when an assertion fails.
        System.setOut(new PrintStream(msg, true));
        try {
            for (int i = 0; i < 11; ++i) assertNull(cpu.step());
        } finally {
            System.setOut(out);
        }
        assertEquals(8, mem(120));
        assertEquals(301, mem(200));
        assertEquals(42, mem(201));
        assertEquals(8, mem(202));
        assertEquals(9, mem(220));
        // Eleven one-word steps leave the PCR at 100 + 11; pmsg's address 11, relative to base
        // 100, is the message word at 111, and the clock printed before it reads 11.
        assertEquals(111, mem(12));
        assertEquals("11: Hi", msg.toString().trim());
    }

    @Test
    void cmprSetsTheConditionThatBranchesFollow() throws Exception {
        boot("");
        final int[] branches = {OpCode.blt, OpCode.beq, OpCode.bgt, OpCode.bne};
        // For [120] = 5 compared with 9, 5 and 1: which branch is taken.
        final int[][] taken = {{1, 0, 0, 1}, {0, 1, 0, 0}, {0, 0, 1, 1}};
        // Row c of taken goes with against[c]: 5 < 9 takes blt and bne, 5 == 5 takes only beq, and
        // 5 > 1 takes bgt and bne.
        final int[] against = {9, 5, 1};
        for (int c = 0; c < 3; ++c)
            for (int b = 0; b < 4; ++b) {
                storage.storeMem(120, 5);
                load(ins(OpCode.cmpr, 20, against[c], LDST), ins(branches[b], 50, 0, LDST));
                cpu.step();
                cpu.step();
                // A taken branch goes to 100 + 50; an untaken one leaves the PCR at 102 after the
                // two steps.
                assertEquals(taken[c][b] == 1 ? 150 : 102, mem(12), OpCode.asString(branches[b]) + " after 5 : " + against[c]);
            }
        load(ins(OpCode.br, 40, 0, LDST));
        cpu.step();
        assertEquals(140, mem(12));
    }

    @Test
    void faultsRaiseTheirInterrupts() throws Exception {
        boot("");
        // An invalid address leaves the PCR on the faulting instruction.
        storage.storeMem(300, 5000);
        // Each word reaches a bad address its own way: a direct destination of 4000, a second
        // source fetch through [300] = 5000, a store through [300], and a branch target read
        // through [4000].
        for (int bad : new int[] {ins(OpCode.move, 4000, 1, 0), ins(OpCode.cmpr, 4000, 1, 0),
                                  ins(OpCode.add, 20, 300, ISRC2), ins(OpCode.move, 300, 1, IDST),
                                  ins(OpCode.br, 4000, 0, IDST)}) {
            load(bad);
            assertEquals(Hardware.Interrupt.invalidAddress, cpu.step());
            assertEquals(100, mem(12));
        }
        storage.storeMem(12, 3072);
        assertEquals(Hardware.Interrupt.invalidAddress, cpu.step());
        // Op code 0 is no instruction; sysc calls the operating system.
        load(0, ins(OpCode.sysc, 0, 0, 0));
        // Unlike invalidAddress, the illegal word leaves the PCR past it: the next step runs the
        // sysc at 101 and leaves 102.
        assertEquals(Hardware.Interrupt.illegalInstruction, cpu.step());
        assertEquals(Hardware.Interrupt.systemCall, cpu.step());
        assertEquals(102, mem(12));
    }

    @Test
    void countdownInterruptsTheIdleLoop() throws Exception {
        boot("");
        // With the PCR at 16 and 3 at 2049, the third step raises countdown, the PCR stays at 16,
        // and idleTicks reports 2.
        storage.storeMem(12, 16);
        storage.storeMem(2049, 3);
        assertNull(cpu.step());
        assertNull(cpu.step());
        assertEquals(Hardware.Interrupt.countdown, cpu.step());
        assertEquals(16, mem(12));
        assertEquals(2, cpu.idleTicks());
    }

    // Steps the idle loop until the disk interrupt; returns the ticks taken.
    int awaitDisk() {
        storage.storeMem(12, 16);
        // Other interrupts are ignored; -1 means no disk interrupt came within 99 steps.
        for (int t = 1; t < 100; ++t) if (cpu.step() == Hardware.Interrupt.disk) return t;
        return -1;
    }

    /**
     * The command goes in last, after destination and source, as BatchOS also does; right after it
     * the status at 2054 reads 0, busy.
     */
    void diskOp(int command, int dst, int src) {
        storage.storeMem(2052, dst);
        storage.storeMem(2053, src);
        storage.storeMem(2051, command);
    }

    @Test
    void diskReadsAWordAndTellsItsStatus() throws Exception {
        // Words split on any whitespace, so the disk holds 5, -6, 7 at addresses 0 to 2; the
        // status starts at 10.
        boot("5 -6\n 7");
        assertEquals(10, mem(2054));
        diskOp(1, 500, 2);
        assertEquals(0, mem(2054));
        diskOp(1, 501, 0);            // ignored: the disk is busy
        // The read lands after 5 steps, the delay op schedules; 500 gets disk word 2, which is 7,
        // while the ignored second call leaves 501 at 0.
        assertEquals(5, awaitDisk());
        assertEquals(10, mem(2054));
        assertEquals(7, mem(500));
        assertEquals(0, mem(501));
        diskOp(1, 501, 1);
        awaitDisk();
        assertEquals(-6, mem(501));
        // Address 3 is one past the three-word disk, giving status 1; memory address 3072 also
        // gives 1, from Storage.write; command 2 gives 2.
        diskOp(1, 500, 3);            // past the end of the disk
        awaitDisk();
        assertEquals(1, mem(2054));
        diskOp(1, 3072, 0);           // invalid memory address
        awaitDisk();
        assertEquals(1, mem(2054));
        diskOp(2, 500, 0);            // no such command
        awaitDisk();
        assertEquals(2, mem(2054));
    }
}
