/*
 * Platform kinds that FileLocations.getPlatform returns and that are used to choose the data
 * folder.
 */
package net.minecraft.bootstrap;

public enum OperatingSystem {
    WINDOWS,
    MACOS,
    SOLARIS,
    LINUX,
    UNKNOWN
}
