/*
 * Carries the signals a downloader thread hands its waiters: two one-shot latches and an update
 * flag that is set before the hash latch opens.
 */
package net.minecraft.bootstrap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadState
{
    public final CountDownLatch hashLatch;
    public final AtomicBoolean needsUpdate;
    public final CountDownLatch downloadLatch;
    
    public DownloadState() {
        this.hashLatch = new CountDownLatch(1);
        this.needsUpdate = new AtomicBoolean(false);
        this.downloadLatch = new CountDownLatch(1);
    }
}
