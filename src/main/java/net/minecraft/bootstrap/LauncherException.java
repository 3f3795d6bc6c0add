/*
 * Unchecked exception that carries a reason message.
 */
package net.minecraft.bootstrap;

public class LauncherException extends RuntimeException {
    public LauncherException(final String reason) {
        super(reason);
    }
}
