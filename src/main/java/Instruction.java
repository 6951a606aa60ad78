// One 32-bit instruction word.  From the high bit to the low:
//   opCode  4 bits (31-28)
//   ldst    bit 27, destination relative to the base register
//   idst    bit 26, destination indirect
//   lsrc    bit 25, source relative to the base register
//   isrc    2 bits (24-23), how many times the source is taken from memory
//   dst    12 bits (22-11), unsigned
//   src    11 bits (10-0), signed
class Instruction {
    Instruction() {
        this(0);
    }

    Instruction(int bits) {
        this.bits = bits;
    }

    int asInt() {
        return bits;
    }

    int dst() {
        return (bits >>> 11) & 0xfff;
    }

    void dst(int d) {
        bits = bits & ~(0xfff << 11) | (d & 0xfff) << 11;
    }

    boolean idst() {
        return (bits & 1 << 26) != 0;
    }

    int isrc() {
        return (bits >>> 23) & 0x3;
    }

    boolean ldst() {
        return (bits & 1 << 27) != 0;
    }

    boolean lsrc() {
        return (bits & 1 << 25) != 0;
    }

    int opCode() {
        return bits >>> 28;
    }

    void opCode(int op) {
        bits = bits & 0x0fffffff | op << 28;
    }

    int src() {
        // Shift the 11-bit field up and back to extend its sign.
        return bits << 21 >> 21;
    }

    void src(int s) {
        bits = bits & ~0x7ff | s & 0x7ff;
    }

    private int bits;
}
