/*
 * Keeps one shared instance over the java.util.logging logger named emas: debug maps to FINE,
 * which the default logging setup hides, info maps to INFO and error maps to SEVERE.
 */
package emas.common;

import java.util.logging.Level;

/**
 * The signer's logger. It hands every message on to java.util.logging.
 */
public class Logger {

    private static final Logger logger = new Logger();
    private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("emas");

    public static Logger getLogger() {
        return logger;
    }

    public void debug(String message) {
        log.log(Level.FINE, message);
    }

    public void info(String message) {
        log.log(Level.INFO, message);
    }

    public void error(String message) {
        log.log(Level.SEVERE, message);
    }
}
