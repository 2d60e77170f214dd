/*
 * Runs stubs/SurveyServer.java as a separate java process on the port of the encuestas.server
 * property, writing into a new temporary folder. start returns at once while that process is
 * alive. Otherwise it launches the process and polls the port every 200 ms until a connect
 * succeeds, failing with the server log if the process dies or 60 seconds pass. stop kills the
 * process and waits for it to end, and stored reads what the server wrote.
 */
package mobile.siafeson.encuestas20;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: runs the survey server stand-in of stubs/ where the build's encuestas.server points. */
final class Stub {

    private static Process process;
    /** The folder where the stand-in keeps what it receives. */
    static Path data;

    private Stub() {}

    static synchronized void start() throws Exception {
        if (process != null && process.isAlive()) return;
        int port = new URL(System.getProperty("encuestas.server")).getPort();
        data = Files.createTempDirectory("stub-data");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // java runs the single .java file directly from source, with the port and the data folder
        // as its arguments; all output goes to server.log.
        process = new ProcessBuilder(java, "stubs/SurveyServer.java", String.valueOf(port), data.toString())
                .redirectErrorStream(true).redirectOutput(data.resolve("server.log").toFile()).start();
        // The hook kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > end)
                    throw new IllegalStateException("the stand-in did not start: " + Files.readString(data.resolve("server.log")));
            }
        }
    }

    static synchronized void stop() throws Exception {
        // The next start sees a dead process and launches a new one, with a new data folder.
        process.destroy();
        process.waitFor();
    }

    /** What the stand-in stored in one of its files, "" when none. */
    static String stored(String file) throws Exception {
        Path p = data.resolve(file);
        return Files.exists(p) ? Files.readString(p) : "";
    }
}
