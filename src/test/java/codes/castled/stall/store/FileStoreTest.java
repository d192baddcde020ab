/*
 * Checks FileStore, which queues writes, deletes and archives and applies them when flush is
 * called or the store is closed. The log below keeps each warning's error, so a test can count
 * failures. The first test mixes many queued operations and checks the final disk state, including
 * that no .tmp files are left. The second makes paths impossible to create by putting a file where
 * a directory is needed.
 */
package codes.castled.stall.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queued writes, deletes and archives reach the disk in order; failures reach the log. */
class FileStoreTest {

    @TempDir
    Path dir;

    /**
     * Every warn call adds its error here; info messages are ignored.
     */
    final List<Throwable> errors = new ArrayList<>();
    final StoreLog log = new StoreLog() {
        @Override public void info(String message) { }
        @Override public void warn(String message, Throwable error) { errors.add(error); }
    };

    @Test
    void queuedWorkIsOnDiskInOrderAfterFlush() throws IOException {
        Path shop = dir.resolve("shops/a.json");
        Path gone = dir.resolve("shops/b.json");
        Files.createDirectories(shop.getParent());
        Files.writeString(dir.resolve("shops/old.json"), "old");
        try (FileStore store = new FileStore(log)) {
            // Fifty writes to one path must land in queue order, so only v49 remains.
            for (int i = 0; i < 50; i++) {
                store.write(shop, "v" + i);
            }
            // A write followed by a delete of the same file must leave nothing on disk.
            store.write(gone, "b");
            store.delete(gone);
            store.writeOrdered(dir.resolve("returns.json"), "r1");
            // archive writes r2 to returns.json, copies the orphan text to _orphaned/old.json and
            // removes shops/old.json. Because it runs after writeOrdered, returns.json ends as r2.
            store.archive(dir.resolve("returns.json"), "r2",
                    dir.resolve("shops/_orphaned/old.json"), "orphan", dir.resolve("shops/old.json"));
            store.flush();

            assertEquals("v49", Files.readString(shop));
            assertFalse(Files.exists(gone));
            assertEquals("r2", Files.readString(dir.resolve("returns.json")));
            assertEquals("orphan", Files.readString(dir.resolve("shops/_orphaned/old.json")));
            assertFalse(Files.exists(dir.resolve("shops/old.json")));
            try (Stream<Path> all = Files.walk(dir)) {
                // Temporary files must be gone once flush returns.
                assertTrue(all.noneMatch(p -> p.toString().endsWith(".tmp")));
            }
            // This write is only queued; it reaches disk when the try block closes the store.
            store.write(shop, "last");
        }
        // close drains the queue too.
        assertEquals("last", Files.readString(shop));
        assertTrue(errors.isEmpty());
    }

    @Test
    void failuresAreLoggedAndAFailedArchiveKeepsTheShopFile() throws IOException {
        // blocker is a regular file, so no path under it can be made. Both the write to x.json and
        // the archive's orphan copy fail.
        Path blocker = Files.writeString(dir.resolve("blocker"), "a file, not a directory");
        Path shop = Files.writeString(dir.resolve("shop.json"), "shop");
        try (FileStore store = new FileStore(log)) {
            store.write(blocker.resolve("x.json"), "never");
            store.archive(dir.resolve("returns.json"), "r", blocker.resolve("orphan.json"), "o", shop);
            store.write(dir.resolve("after.json"), "still runs");
            store.flush();
        }
        // Two errors are expected, one for the failed write and one for the failed archive. The
        // archive failure leaves shop.json unchanged, and the queued write after it still runs.
        assertEquals(2, errors.size());
        errors.forEach(error -> assertNotNull(error));
        assertEquals("shop", Files.readString(shop));
        assertEquals("still runs", Files.readString(dir.resolve("after.json")));
    }
}
