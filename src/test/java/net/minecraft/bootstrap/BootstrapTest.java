package net.minecraft.bootstrap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest
{
    @BeforeAll
    static void startTheStandIns() throws Exception {
        open = standIns();
        closed = standIns("user", "pass");
    }
    
    @AfterAll
    static void stopTheStandIns() {
        servers.forEach(Process::destroy);
    }
    
    @Test
    void downloadsUnpacksAndStartsTheLauncherThenStartsItWithoutAnUpdate(@TempDir final Path home) throws Exception {
        final String first = start(home, open);
        assertTrue(first.contains(Bootstrap.translate("log.Unpacking")) && first.contains(started(open)), first);
        final String second = start(home, open);
        assertTrue(second.contains(Bootstrap.translate("log.NoUpdateNeeded")) && second.contains(started(open)), second);
    }
    
    @Test
    void usesTheAlternativeServerWhenTheFirstHasNoFiles(@TempDir final Path home) throws Exception {
        final Path files = Path.of("target/stand-ins/www.dropbox.com");
        // The first server's files are moved aside so the bootstrap has to fall back, and finally
        // moves them back for the other tests.
        final Path away = Files.move(files, files.resolveSibling("away"));
        try {
            final String log = start(home, open);
            assertTrue(log.contains(Bootstrap.translate("log.TryingAlternativeServer")) && log.contains(started(open)), log);
        }
        finally {
            Files.move(away, files);
        }
    }
    
    @Test
    void downloadsThroughTheProxyOnlyWithItsCredentials(@TempDir final Path home) throws Exception {
        // The credential options follow the proxy options, and the started line must show the
        // launcher getting this whole array.
        final String[] credentials = Stream.concat(Arrays.stream(closed), Stream.of("--proxyUser", "user", "--proxyPass", "pass")).toArray(String[]::new);
        final String right = start(home.resolve("right"), credentials);
        assertTrue(right.contains(started(credentials)), right);
        // Without credentials the closed proxy refuses the download, and with no earlier jar the
        // run ends in a fatal error.
        final String missing = start(home.resolve("missing"), closed);
        assertTrue(missing.contains(Bootstrap.translate("log.UnableToDownloadFile")) && missing.contains(Bootstrap.translate("log.FatalError")), missing);
    }
    
    @Test
    void startsTheLauncherOfAnEarlierStartWhenTheDownloadFails(@TempDir final Path home) throws Exception {
        // The first run leaves a launcher.jar behind. The second run's failed download then falls
        // back to it.
        start(home, open);
        final String log = start(home, closed);
        assertTrue(log.contains(Bootstrap.translate("log.StartingEarlierLauncher")) && log.contains(started(closed)), log);
    }
    
    @Test
    void endsInAFatalErrorWhenTheWorkingDirectoryCannotBeMade(@TempDir final Path home) throws Exception {
        // user.home is a plain file, so no working directory can be created beneath it.
        final String log = start(Files.createFile(home.resolve("file")));
        assertTrue(log.contains(Bootstrap.translate("log.FatalError") + LauncherException.class.getName()), log);
    }
    
    // Starts stubs/start.sh on a free port, and returns the bootstrap's options for its proxy
    private static String[] standIns(final String... credentials) throws Exception {
        final int port;
        // Binding port 0 lets the system pick a free port, which is released again and handed to
        // the script.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/start.sh", "" + port));
        command.addAll(Arrays.asList(credentials));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        servers.add(process);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the script reports it is listening; if its output ends first, readLine
        // gives null and the loop throws NullPointerException.
        for (String line = reader.readLine(); !line.startsWith("listening"); line = reader.readLine()) {
        }
        return new String[] { "--proxyHost", "127.0.0.1", "--proxyPort", "" + port };
    }
    
    private static String started(final String... args) {
        return "Stand-in launcher started with " + Arrays.toString(args);
    }
    
    // Runs Bootstrap.main in its own JVM until its fatal error or its end, and returns what it logged
    private static String start(final Path home, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-Djavax.net.ssl.trustStore=target/stand-ins/truststore.jks",
                "-cp", "target/classes", Bootstrap.class.getName()));
        command.addAll(Arrays.asList(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final StringBuilder log = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                log.append(line).append('\n');
                // After a fatal error the bootstrap's window stays open and its JVM keeps running,
                // so reading stops here and destroy ends it.
                if (line.startsWith(Bootstrap.translate("log.FatalError"))) {
                    break;
                }
            }
        }
        finally {
            process.destroy();
        }
        return log.toString();
    }
    
    private static final List<Process> servers = new ArrayList<>();
    
    private static String[] open;
    
    private static String[] closed;
}
