package zalreza.sign;

/**
 * The token store on Linux. It opens the token as MACStore does, trying the same makers'
 * libraries in the same order, with the Linux builds of the ePass2003 and eToken libraries.
 */
public class LinuxStore extends MACStore {

    public LinuxStore() {
        // A bare name, found through the library search path, while the eToken library is given by
        // absolute path.
        ePassLibrary = "libcastle.so.1.0.0";
        eTokenLibrary = "/usr/lib/libeTPKCS11.so";
    }
}
