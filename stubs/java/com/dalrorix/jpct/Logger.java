// Stand-in for the 3D engine's Logger: prints messages to standard output.
package com.dalrorix.jpct;

/**
 * Levels: 0 error, 1 warning, 2 message, 3 debug. Errors, warnings and messages are printed;
 * debug messages only when debugging is enabled, which it is not. Nothing throws.
 */
public class Logger {
    private static final String[] LEVELS = {"ERROR", "WARNING", "MESSAGE", "DEBUG"};
    private static boolean debug = false;

    /**
     * Prints a message (level 2).
     */
    public static void log(String msg) {
        log(msg, 2);
    }

    public static void log(String msg, int level) {
        if (level >= 3 && !debug) {
            return;
        }
        String name = LEVELS[Math.max(0, Math.min(3, level))];
        System.out.println("[engine " + name + "] " + msg);
    }

    public static boolean isDebugEnabled() {
        return debug;
    }
}
