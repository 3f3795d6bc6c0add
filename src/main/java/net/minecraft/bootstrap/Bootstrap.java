/*
 * Reads proxy options from the command line, shows a Swing log window, and then makes sure the
 * launcher jar in the working directory is ready to run. A background LauncherDownloader shares a
 * DownloadState with execute, which waits on the hash latch and then, only if needsUpdate is set,
 * on the download latch. When an update was fetched, the LZMA pack is unpacked into launcher.jar.
 * The jar's manifest main class is then run with the bootstrap's own arguments. The downloader
 * reports failure through onDownloadFailed, which releases both latches so the waits in execute
 * return. From then on execute falls back to any launcher.jar left by an earlier start.
 */
package net.minecraft.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class Bootstrap extends JFrame
{
    public Bootstrap(final String[] args, final Proxy proxy) {
        super("Launcher Bootstrap");
        this.args = args;
        this.proxy = proxy;
        this.textArea.setEditable(false);
        this.add(this.scrollPane);
        this.setSize(854, 480);
        this.setLocationRelativeTo(null);
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
    }
    
    public static void main(final String[] args) {
        final Map<String, String> options = new HashMap<>();
        // Only a flag followed by a value is taken, and ++i skips that value; a trailing flag with
        // no value is ignored, and a repeated flag keeps its last value.
        for (int i = 0; i + 1 < args.length; ++i) {
            if (args[i].matches("--proxy(Host|Port|User|Pass)")) {
                options.put(args[i], args[++i]);
            }
        }
        final String host = options.get("--proxyHost");
        final String user = options.get("--proxyUser");
        final String pass = options.get("--proxyPass");
        if (user != null && pass != null) {
            // The JDK disables Basic authentication for HTTPS proxy tunnelling by default; an
            // empty list re-enables it so the user and password reach the proxy.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            Authenticator.setDefault(new ProxyAuthenticator(new PasswordAuthentication(user, pass.toCharArray())));
        }
        // A --proxyHost without --proxyPort makes Integer.parseInt(null) throw
        // NumberFormatException before any window is shown.
        final Bootstrap frame = new Bootstrap(args, (host == null) ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(options.get("--proxyPort")))));
        frame.setVisible(true);
        frame.execute();
    }
    
    public void execute() {
        try {
            final File workDir = FileLocations.getWorkingDirectory();
            this.log(String.format(translate("log.WorkingDirectory"), workDir));
            if (!workDir.isDirectory() && !workDir.mkdirs()) {
                throw new LauncherException(String.format(translate("log.CannotCreateWorkingDirectory"), workDir));
            }
            final File pack = new File(workDir, "launcher.pack.lzma");
            final File launcher = new File(workDir, "launcher.jar");
            // A hash is made only when both the pack and the jar exist; otherwise null is passed.
            // BigInteger(1, ...) keeps the digest positive and %032x pads it to 32 hex digits, so
            // a digest with a leading zero byte still keeps its full width.
            final String expectedHash = (pack.isFile() && launcher.isFile()) ? String.format("%032x",
                    new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pack.toPath())))) : null;
            new Thread(new LauncherDownloader(this.state, this, this.proxy, expectedHash, pack)).start();
            // The download latch is awaited only when the downloader has set needsUpdate; a
            // failure counts down both latches.
            this.state.hashLatch.await();
            if (this.state.needsUpdate.get()) {
                this.state.downloadLatch.await();
            }
            if (this.downloadFailed) {
                if (!launcher.isFile()) {
                    throw new LauncherException(translate("log.NoLauncherToStart"));
                }
                this.log(translate("log.StartingEarlierLauncher"));
            }
            else if (this.state.needsUpdate.get()) {
                this.log(translate("log.Unpacking"));
                // The whole pack is decoded and overwrites launcher.jar in one pass.
                try (InputStream in = new LzmaInputStream(new FileInputStream(pack)); OutputStream out = new FileOutputStream(launcher)) {
                    in.transferTo(out);
                }
            }
            else {
                this.log(translate("log.NoUpdateNeeded"));
            }
            this.startLauncher(launcher);
        }
        catch (final Exception e) {
            // The exception's toString starts with its class name, which BootstrapTest looks for
            // right after this prefix.
            this.log(translate("log.FatalError") + e);
        }
    }
    
    private void startLauncher(final File launcher) throws Exception {
        final String mainClass;
        try (JarFile jar = new JarFile(launcher)) {
            mainClass = jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        }
        this.log(String.format(translate("log.StartingLauncher"), mainClass));
        final ClassLoader loader = new URLClassLoader(new URL[] { launcher.toURI().toURL() });
        // The cast to Object passes the array as main's single argument instead of spreading it as
        // varargs; dispose runs only after main returns.
        loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object)this.args);
        this.dispose();
    }
    
    public void log(final String message) {
        System.out.println(message);
        this.textArea.append(message + "\n");
        SwingUtilities.invokeLater(new ScrollToBottom(this, this.scrollPane.getVerticalScrollBar()));
    }
    
    public void onDownloadFailed() {
        this.downloadFailed = true;
        this.state.hashLatch.countDown();
        this.state.downloadLatch.countDown();
    }
    
    public static String translate(final String key) {
        // The bundle is looked up on every call in the default locale; an unknown key throws
        // MissingResourceException.
        return ResourceBundle.getBundle("bootstrap").getString(key);
    }
    
    private final String[] args;
    private final Proxy proxy;
    private final DownloadState state = new DownloadState();
    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(this.textArea);
    private boolean downloadFailed;
}
