/*
 * Does ShopPersistence's disk work on one background thread, so no save blocks the caller. Each
 * call queues one job and the jobs run in the order given, so a later write to a file lands after
 * an earlier one. Every write goes to a temporary file beside the target and is then moved over it
 * in one step, creating missing parent directories first, so a reader sees the old file or the new
 * one, never a partial write. archive queues its two writes and the removal of the shop file as
 * one job that stops at the first failure. flush waits until everything queued so far is done;
 * close does the same and stops the thread. Failures are reported to the StoreLog.
 */
package codes.castled.stall.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A queue of file writes and deletes, run in order off the calling thread.
 */
public final class FileStore implements AutoCloseable {

    /** One piece of queued disk work. */
    private interface Job {
        void run() throws IOException;
    }

    private final StoreLog log;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Stall file store");
        // close drains the queue on shutdown; a daemon thread never keeps the server running.
        thread.setDaemon(true);
        return thread;
    });

    public FileStore(StoreLog log) {
        this.log = Objects.requireNonNull(log, "log");
    }

    /** Queues replacing {@code file} with {@code content}. */
    public void write(Path file, String content) {
        queue("write " + file, () -> replace(file, content));
    }

    /**
     * Queues a write that must not overtake or fall behind other queued work on the same file.
     * Every job here already runs in the order given, so this is the same as {@link #write}.
     */
    public void writeOrdered(Path file, String content) {
        write(file, content);
    }

    /** Queues removal of {@code file}, if it exists. */
    public void delete(Path file) {
        queue("delete " + file, () -> Files.deleteIfExists(file));
    }

    /**
     * Queues, as one job, the orphan copy and the returns record, then removal of the shop file.
     * If either write fails the shop file is kept, so nothing is lost with it.
     */
    public void archive(Path returns, String returnsJson, Path orphan, String orphanJson, Path shopFile) {
        queue("archive " + shopFile, () -> {
            replace(orphan, orphanJson);
            replace(returns, returnsJson);
            Files.deleteIfExists(shopFile);
        });
    }

    /** Blocks until everything queued before this call is on disk. */
    public void flush() {
        try {
            // The single worker runs jobs in order, so once this empty one has run, so has
            // everything before it.
            worker.submit(() -> { }).get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Runs everything queued, then stops the worker. Blocks until both are done. */
    @Override
    public void close() {
        worker.close();
    }

    private void queue(String what, Job job) {
        worker.execute(() -> {
            try {
                job.run();
            } catch (IOException | RuntimeException failed) {
                log.warn("Could not " + what + ": " + failed.getMessage(), failed);
            }
        });
    }

    /** Writes {@code content} beside {@code file}, then moves it over {@code file}. */
    private static void replace(Path file, String content) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = parent.resolve(file.getFileName() + ".tmp");
        Files.writeString(temp, content);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
