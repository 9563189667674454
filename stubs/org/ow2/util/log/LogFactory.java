/*
 * Stand-in for the maker's logging library: only the member DeployMeService calls, handing on to
 * java.util.logging.
 */
package org.ow2.util.log;

import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
