/*
 * Checked IOException subtype for corrupt or truncated LZMA input, for example when readByte runs
 * out of data.
 */
package net.minecraft.bootstrap;

import java.io.IOException;

public class LzmaException extends IOException
{
	private static final long serialVersionUID = 3689351022372206390L;

	public LzmaException() {
    }
    
    public LzmaException(final String reason) {
        super(reason);
    }
}
