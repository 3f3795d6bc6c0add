package net.minecraft.bootstrap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest
{
    @Test
    void endsInAFatalErrorWhenTheWorkingDirectoryCannotBeMade(@TempDir final Path home) throws Exception {
        final String log = start(Files.createFile(home.resolve("file")));
        assertTrue(log.contains(Bootstrap.translate("log.FatalError") + LauncherException.class.getName()), log);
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
}
