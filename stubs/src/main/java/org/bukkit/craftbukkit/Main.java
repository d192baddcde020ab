// A stand-in for the Paper server: the start, running the plugins in ./plugins from a console.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Loads and enables the jars in {@code plugins/} under the working folder, then ticks 20 times a
 * second, running each console line as a command from the console between ticks. {@code stop}
 * or the end of input disables the plugins and exits.
 */
public final class Main {
    private static final String END = "stop";

    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        CraftServer server = CraftServer.start(Path.of(""));
        server.loadPlugins();
        server.enablePlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // a closed console ends the server like the end of input
            }
            lines.add(END);
        }, "Console");
        console.setDaemon(true);
        console.start();
        System.out.println("Done. Type a command, or \"stop\".");
        long next = System.nanoTime();
        while (true) {
            server.tick(1);
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                String command = line.strip();
                if (command.equals(END)) {
                    server.stop();
                    System.exit(0);
                }
                if (!command.isEmpty()) {
                    server.dispatchCommand(server.getConsoleSender(), command);
                }
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
    }
}
