package host;

/**
 * STAND-IN for the host operating system. It starts the AWT toolkit under the real OS, then sets
 * os.name to its argument ("Windows 10", "Mac OS X") and starts the signer, so that the signer
 * takes the branch of that OS. os.name cannot be set on the command line instead: the
 * JDK's font setup on Linux reads it and fails.
 */
public class HostLauncher {

    public static void main(String[] args) {
        java.awt.Toolkit.getDefaultToolkit();
        System.setProperty("os.name", args[0]);
        zalreza.sign.Websigner.main(new String[0]);
    }
}
