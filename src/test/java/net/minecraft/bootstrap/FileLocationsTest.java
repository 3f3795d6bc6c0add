/*
 * Sets os.name and user.home for a series of operating system names and checks where
 * FileLocations.getWorkingDirectory puts the working directory for each, restoring both properties
 * in finally.
 */
package net.minecraft.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class FileLocationsTest
{
    @Test
    void picksTheWorkingDirectoryForEachOperatingSystem() {
        final String osName = System.getProperty("os.name");
        final String userHome = System.getProperty("user.home");
        System.setProperty("user.home", "/home/user");
        final String hidden = "." + FileLocations.directoryName;
        // On Windows the expected folder is APPDATA when that variable is set, and otherwise the
        // user home.
        final String windowsFolder = (System.getenv("APPDATA") != null) ? System.getenv("APPDATA") : "/home/user";
        try {
            assertWorkingDirectory("Windows 10", new File(windowsFolder, hidden));
            assertWorkingDirectory("Mac OS X", new File("/home/user/Library/Application Support", FileLocations.directoryName));
            assertWorkingDirectory("Linux", new File("/home/user", hidden));
            assertWorkingDirectory("Unix", new File("/home/user", hidden));
            // For FreeBSD the expected folder has no leading dot, unlike Linux and Unix.
            assertWorkingDirectory("FreeBSD", new File("/home/user", FileLocations.directoryName));
        }
        finally {
            System.setProperty("os.name", osName);
            System.setProperty("user.home", userHome);
        }
    }
    
    private static void assertWorkingDirectory(final String osName, final File expected) {
        // The property is set before each call, so every lookup sees the operating system name
        // being tested.
        System.setProperty("os.name", osName);
        assertEquals(expected, FileLocations.getWorkingDirectory());
    }
}
