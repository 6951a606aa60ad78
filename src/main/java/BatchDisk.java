import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

// The batch disk: an array of words read from the batch-disk file,
// which holds one whitespace-separated decimal integer a word.  An operating
// system drives it through storage locations 2051 (command), 2052
// (destination), 2053 (source) and 2054 (status).
class BatchDisk {
    BatchDisk(String batchFile, ErrorPrinter ep) {
        String[] words = new String[0];
        try {
            final String text = Files.readString(Paths.get(batchFile)).trim();
            if (!text.isEmpty()) words = text.split("\\s+");
        } catch (IOException e) {
            ep.printAndDie("Can't read the batch disk ~s (~e).", batchFile, e);
        }
        disk = new int[words.length];
        for (int i = 0; i < words.length; ++i) {
            try {
                disk[i] = Integer.parseInt(words[i]);
            } catch (NumberFormatException e) {
                ep.printAndDie("The batch disk ~s holds a word that isn't an integer: ~s",
                               batchFile, words[i]);
            }
        }
    }

    // Carries out the operation under way when its delay runs out.
    void diskIH() {
        if (command != 1)
            // Unknown command.
            status = 2;
        else if (src < 0 || src >= disk.length)
            // Disk address outside the disk.
            status = 1;
        else
            status = storage.write(dst, disk[src]);
    }

    // Starts an operation; ignored while another is under way.
    void op(int command, int dst, int src) {
        if (status == 0) return;
        this.command = command;
        this.dst = dst;
        this.src = src;
        // Busy.
        status = 0;
        cpu.scheduleDiskI(5);
    }

    void setCpu(Cpu cpu) {
        this.cpu = cpu;
    }

    void setStorage(Storage storage) {
        this.storage = storage;
    }

    // 0 while busy, 10 after a read that moved its word (and before any
    // operation), 1 for an invalid disk or memory address, 2 for an
    // unknown command.
    int status() {
        return status;
    }

    private int command;
    private Cpu cpu;
    private final int[] disk;
    private int dst;
    private int src;
    private int status = 10;
    private Storage storage;
}
