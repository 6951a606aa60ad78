// The simulated machine as an operating system sees it: words are
// fetched from and stored to main memory, and the CPU hands each
// interrupt to the operating system.
interface Hardware {
    int fetch(int addr);

    void store(int addr, int operand);

    enum Interrupt {
        countdown,
        disk,
        illegalInstruction,
        invalidAddress,
        reboot,
        systemCall
    }
}
