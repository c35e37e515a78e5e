/*
 * Stand-in for the nspyre commons logging library (outside code that cannot be had):
 * static log calls written to android.util.Log under the calling class's @Log tag, or its
 * simple name when it has none.
 */
package nl.nspyre.commons.logging;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class Logger {
    private static volatile boolean sVerbose;

    private Logger() {
    }

    /** With true, verbose lines are written too; otherwise from debug up. */
    public static void setLogLevelFromLibrary(boolean fromLibrary) {
        sVerbose = fromLibrary;
    }

    public static void v(String message, Object... args) {
        log(android.util.Log.VERBOSE, null, message, args);
    }

    public static void d(String message, Object... args) {
        log(android.util.Log.DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(android.util.Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(android.util.Log.WARN, null, message, args);
    }

    public static void w(Throwable throwable, String message, Object... args) {
        log(android.util.Log.WARN, throwable, message, args);
    }

    public static void e(String message, Object... args) {
        log(android.util.Log.ERROR, null, message, args);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        log(android.util.Log.ERROR, throwable, message, args);
    }

    private static void log(int priority, Throwable throwable, String message, Object[] args) {
        if (!sVerbose && priority == android.util.Log.VERBOSE) {
            return;
        }
        if (throwable == null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String text = format(message, args);
        if (throwable != null) {
            text = text + '\n' + android.util.Log.getStackTraceString(throwable);
        }
        android.util.Log.println(priority, callerTag(), text);
    }

    private static String format(String message, Object[] args) {
        if (args.length == 0) {
            return String.valueOf(message);
        }
        if (message != null && message.contains("%")) {
            try {
                return String.format(message, args);
            } catch (IllegalFormatException ignored) {
                // falls through to the plain form
            }
        }
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            text.append(' ').append(arg);
        }
        return text.toString();
    }

    private static String callerTag() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String className = element.getClassName();
            if (className.equals(Logger.class.getName())) {
                continue;
            }
            int inner = className.indexOf('$');
            String outerName = inner < 0 ? className : className.substring(0, inner);
            try {
                Class<?> caller = Class.forName(outerName, false, Logger.class.getClassLoader());
                Log log = caller.getAnnotation(Log.class);
                return log != null ? log.tag() : caller.getSimpleName();
            } catch (ClassNotFoundException e) {
                return outerName.substring(outerName.lastIndexOf('.') + 1);
            }
        }
        return "nspyre";
    }
}
