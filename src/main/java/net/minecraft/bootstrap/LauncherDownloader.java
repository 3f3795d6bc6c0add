/*
 * Runs on its own thread to compare a remote hash with the expected one and, when they differ,
 * fetch a new pack into the destination file. run tries each server in turn: fetchRemoteHash reads
 * one line of 32 hex digits in up to 3 attempts, then downloadFile writes the response body in up
 * to 5 attempts. Results go to the shared DownloadState. needsUpdate is stored before hashLatch
 * opens, and downloadLatch opens only after the file is written and closed. hashLatch is counted
 * down only once a valid hash has been read. If no server yields both a hash and a download, the
 * Bootstrap is told through onDownloadFailed.
 */
package net.minecraft.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class LauncherDownloader implements Runnable
{
    public LauncherDownloader(final DownloadState state, final Bootstrap logger, final Proxy proxy, final String expectedHash, final File destination) {
        // The two arrays pair by index, so server i's hash decides whether server i's pack is
        // fetched.
        this.hashUrls = new String[] { "https://www.dropbox.com/s/example/hash?dl=1", "https://files.mirror.example/v6/hash" };
        this.downloadUrls = new String[] { "https://www.dropbox.com/s/example/pack.lzma?dl=1", "https://files.mirror.example/v6/pack.lzma" };
        this.state = state;
        this.logger = logger;
        this.proxy = proxy;
        this.expectedHash = expectedHash;
        this.destination = destination;
    }
    
    @Override
    public void run() {
        // The bound of 2 matches the length of both URL arrays.
        for (int i = 0; i < 2; ++i) {
            if (i > 0) {
                this.log(Bootstrap.translate("log.TryingAlternativeServer"));
            }
            final Boolean needsUpdate = this.fetchRemoteHash(this.hashUrls[i]);
            // A null result means all three hash attempts failed, so this server is skipped and
            // the next one is tried.
            if (needsUpdate != null) {
                // The hashes match, so nothing is downloaded and downloadLatch is left untouched.
                if (!needsUpdate) {
                    this.state.needsUpdate.set(false);
                    this.state.hashLatch.countDown();
                    return;
                }
                // The flag is stored before the latch opens, so a thread woken by hashLatch reads
                // the final value.
                this.state.needsUpdate.set(true);
                this.state.hashLatch.countDown();
                // On failure the loop moves to the other server, which fetches its hash again; the
                // second countDown on a latch already at zero has no effect.
                if (this.downloadFile(this.downloadUrls[i])) {
                    return;
                }
            }
        }
        this.log(Bootstrap.translate("log.UnableToDownloadFile"));
        this.logger.onDownloadFailed();
    }
    
    /**
     * Returns TRUE when an update is needed (no expected hash, or a different one, compared
     * ignoring case), FALSE when the hashes are equal, and null after three failed attempts.
     */
    private Boolean fetchRemoteHash(final String hashUrl) {
        // Because the counter is incremented before the test, the body runs for tries 1, 2 and 3.
        for (int tries = 0; ++tries <= 3; ) {
            try (final BufferedReader br = new BufferedReader(new InputStreamReader(this.openConnection(new URL(hashUrl)).getInputStream()))) {
                final String fileHash = br.readLine();
                // A missing or malformed line is turned into an IOException so that it is retried
                // like a network failure.
                if (!this.isValidHash(fileHash)) {
                    throw new IOException("Invalid md5 checksum");
                }
                return this.expectedHash == null || !this.expectedHash.equalsIgnoreCase(fileHash);
            }
            catch (IOException e) {
                this.log(Bootstrap.translate("log.UpdateFatalError"));
            }
        }
        return null;
    }
    
    /**
     * Each pass counts as one attempt, numbered 1 to 5. Inside the body, tries already holds the
     * current attempt, so from the second attempt on the log shows, for example, "2 of 5".
     */
    private boolean downloadFile(final String downloadUrl) {
        int tries = 0;
        while (tries++ < 5) {
            try {
                final URL url = new URL(downloadUrl);
                final HttpsURLConnection con = this.openConnection(url);
                // Caching is turned off both locally and through the request headers, so each
                // attempt asks the server for a fresh copy.
                con.setUseCaches(false);
                con.setDefaultUseCaches(false);
                con.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
                con.setRequestProperty("Expires", "0");
                con.setRequestProperty("Pragma", "no-cache");
                // The connection may take 30 s to open, and a read may wait up to 10 s with no
                // data.
                con.setConnectTimeout(30000);
                con.setReadTimeout(10000);
                this.log(Bootstrap.translate("log.DownloadingLatestLauncher") + ((tries > 1) ? String.format(Bootstrap.translate("log.DownloadingRetries"), tries, 5) : ""));
                final long start = System.nanoTime();
                con.connect();
                final long elapsed = System.nanoTime() - start;
                this.log(Bootstrap.translate("log.GotReplyIn") + elapsed / 1000000L + "ms");
                // This is the status class, so 200 gives 2 and 404 gives 4. A non-2xx reply does
                // not throw; it falls through to the next attempt, and only 4xx replies are
                // logged.
                final int responseType = con.getResponseCode() / 100;
                if (responseType != 2) {
                    if (responseType == 4) {
                        this.log(Bootstrap.translate("log.RemoteFileNotFound"));
                    }
                }
                else {
                    final InputStream is = con.getInputStream();
                    final long downloadStart = System.nanoTime();
                    long size = 0L;
                    final byte[] buffer = new byte[65536];
                    // The destination file is truncated and rewritten on every 2xx response.
                    try (final FileOutputStream os = new FileOutputStream(this.destination)) {
                        int n;
                        // The loop ends when read returns -1 at end of stream, and also if it
                        // returns 0.
                        for (n = is.read(buffer); n >= 1; n = is.read(buffer)) {
                            size += n;
                            os.write(buffer, 0, n);
                        }
                    }
                    finally {
                        is.close();
                    }
                    // Adding 1 ns keeps timeSec above zero for the rate below. For example,
                    // 2,097,152 bytes in 1.5 s log as 2048.0 KB, 1 s (the seconds are truncated)
                    // and about 1365 KB/s.
                    final long downloadTime = System.nanoTime() - downloadStart + 1L;
                    final float timeSec = downloadTime / 1.0E9f;
                    final float downLength = size / 1024.0f;
                    this.log(String.format(Bootstrap.translate("log.DownloadedInAt"), downLength, (int)timeSec, downLength / timeSec));
                    // The output stream has already been closed by this point, so waiters that are
                    // released see the complete file.
                    this.state.downloadLatch.countDown();
                    return true;
                }
            }
            catch (IOException e) {
                this.log(Bootstrap.translate("log.exception") + e.toString());
                this.handleException(e);
            }
        }
        this.log(Bootstrap.translate("log.WeGaveUpDownloading"));
        return false;
    }
    
    public boolean isValidHash(final String hash) {
        // The whole string must be exactly 32 hex digits in either case, as in a hex MD5 digest;
        // null is rejected.
        return hash != null && hash.matches("[a-fA-F0-9]{32}");
    }
    
    /**
     * Only bind and SSL handshake failures get an extra log line; any other exception is ignored
     * here.
     */
    public void handleException(final Throwable e) {
        if (e instanceof BindException) {
            this.log(Bootstrap.translate("log.RecognizedBindException"));
        }
        else if (e instanceof SSLHandshakeException) {
            this.log(Bootstrap.translate("log.RecognizedSSLException"));
        }
    }
    
    public void log(final String message) {
        this.logger.log(message);
    }
    
    public HttpsURLConnection openConnection(final URL url) throws IOException {
        // The cast requires an https URL, since a connection of any other type throws
        // ClassCastException.
        return (HttpsURLConnection)url.openConnection(this.proxy);
    }
    
    private final Bootstrap logger;
    private final DownloadState state;
    private final Proxy proxy;
    /**
     * A null expectedHash always counts as needing an update.
     */
    private final String expectedHash;
    private final File destination;
    private final String[] hashUrls;
    private final String[] downloadUrls;
}
