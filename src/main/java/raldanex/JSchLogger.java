/*
 * Adapts JSch's integer log levels to java.util.logging. Both isEnabled and log translate the
 * level through toLevel, so JSch's check of whether a level is on and the message it then writes
 * use the same Level on the wrapped logger.
 */
package raldanex;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each JSch log message on to a java.util.logging Logger at the matching level.
 */
public class JSchLogger implements com.jcraft.jsch.Logger {

    private final Logger logger;

    public JSchLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public boolean isEnabled(int level) {
        return logger.isLoggable(toLevel(level));
    }

    @Override
    public void log(int level, String message) {
        logger.log(toLevel(level), message);
    }

    private static Level toLevel(int level) {
        switch (level) {
            case com.jcraft.jsch.Logger.DEBUG:
                return Level.FINE;
            case com.jcraft.jsch.Logger.INFO:
                return Level.INFO;
            case com.jcraft.jsch.Logger.WARN:
                return Level.WARNING;
            // ERROR, FATAL and any level number JSch might add later all map to SEVERE.
            default:
                return Level.SEVERE;
        }
    }
}
