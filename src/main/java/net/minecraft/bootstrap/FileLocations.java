/*
 * Works out the platform from the os.name property and, from that, the per-user folder where files
 * are kept.
 */
package net.minecraft.bootstrap;

import java.io.File;

public class FileLocations {
    public static OperatingSystem getPlatform() {
        // Substrings are checked in this order and the first match wins, so "Windows 10" gives
        // WINDOWS and "Mac OS X" gives MACOS; a name matching none, such as "FreeBSD", gives
        // UNKNOWN.
        final String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            return OperatingSystem.WINDOWS;
        }
        if (osName.contains("mac")) {
            return OperatingSystem.MACOS;
        }
        if (osName.contains("linux")) {
            return OperatingSystem.LINUX;
        }
        if (osName.contains("unix")) {
            return OperatingSystem.LINUX;
        }
        return OperatingSystem.UNKNOWN;
    }
    
    public static File getWorkingDirectory() {
        // If user.home is missing, "." is used, which makes every path below relative to the
        // current directory.
        final String userHome = System.getProperty("user.home", ".");
        File workingDirectory;
        switch (getPlatform()) {
            case LINUX:
            case SOLARIS: {
                workingDirectory = new File(userHome, ".minecraft/");
                break;
            }
            case WINDOWS: {
                final String applicationData = System.getenv("APPDATA");
                // Falls back to the home folder when the APPDATA variable is not set.
                final String folder = (applicationData != null) ? applicationData : userHome;
                workingDirectory = new File(folder, ".minecraft/");
                break;
            }
            case MACOS: {
                workingDirectory = new File(userHome, "Library/Application Support/minecraft");
                break;
            }
            // For UNKNOWN the folder name has no leading dot, unlike the Linux and Windows cases.
            default: {
                workingDirectory = new File(userHome, "minecraft/");
                break;
            }
        }
        return workingDirectory;
    }
    
    public static final String directoryName = "minecraft";
}
