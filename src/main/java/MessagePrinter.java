// Prints the messages of the pmsg instruction, each on a line of its
// own stamped with the clock.
class MessagePrinter {
    MessagePrinter(Storage storage) {
        this.storage = storage;
    }

    // Returns false if the clock can't be read.
    boolean printMsg(String msg) {
        // The clock lives at storage location 2048.
        final Storage.ReadResult r = storage.read(2048);
        if (r.status != 10) return false;
        System.out.println(r.value + ": " + msg);
        return true;
    }

    private final Storage storage;
}
