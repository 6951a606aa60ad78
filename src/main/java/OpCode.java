/**
 * Maps opcode numbers to mnemonics. The constants 1 to 15 are the opcodes Cpu decodes, and they
 * are bracketed by mustBeFirst and mustBeLast. InstructionCounts sizes its table as mustBeLast - 1
 * slots, indexes it by opcode minus 1, and loops from mustBeFirst + 1 up to mustBeLast - 1.
 * asString panics on any other number, and "[undefined]" is what comes back if that call returns.
 */
class OpCode {
    static String asString(int opcode) {
        switch (opcode) {
            case add:
                return "add";
            case bne:
                return "bne";
            case move:
                return "move";
            case noop:
                return "noop";
            case sysc:
                return "sysc";
            case cmpr:
                return "cmpr";
            case br:
                return "br";
            case blt:
                return "blt";
            case beq:
                return "beq";
            case bgt:
                return "bgt";
            case sub:
                return "sub";
            case pmsg:
                return "pmsg";
            case div:
                return "div";
            case rand:
                return "rand";
            case mult:
                return "mult";
            default:
                SystemSim.panic("OpCode.asString(" + opcode + ") undefined.");
        }
        return "[undefined]";
    }

    static final int
            mustBeFirst = 0,
            add = 1,
            bne = 2,
            move = 3,
            noop = 4,
            sysc = 5,
            cmpr = 6,
            br = 7,
            blt = 8,
            beq = 9,
            bgt = 10,
            sub = 11,
            pmsg = 12,
            div = 13,
            rand = 14,
            mult = 15,
            mustBeLast = 16;
}
