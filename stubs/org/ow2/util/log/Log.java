/*
 * Stand-in for the maker's logging library: only the member DeployMeService calls, handing on to
 * java.util.logging.
 */
package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
