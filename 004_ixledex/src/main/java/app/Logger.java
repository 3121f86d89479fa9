/*
 * Routes log text into the plugin UI. Formatted messages are appended directly. Library log output
 * caught by a custom stream is queued to the UI and also echoed to standard output. Capture starts
 * only once attachLogOutput runs, and that method swaps the output only while the library still
 * writes to System.out. timeAction prints an action's duration even when the action throws.
 */
package app;

import com.ixledex.io.log.Log;
import com.ixledex.io.log.LogOutputStream;
import com.ixledex.util.TimerSystem;

import java.util.function.Supplier;

public final class Logger {
    public enum LogMessage {
        FileOpening("File: opening %s"),
        FileError("File: error %s"),
        FileClose("File: closing %s"),
        Message("Message: %s"),
        Warning("Warning: %s"),
        Error("Error: %s");

        private final String template;

        LogMessage(String template) {
            this.template = template;
        }

        public final String getTemplate() {
            return template;
        }
    }
    private final AppContext context;
    private static final boolean devMode = Boolean.getBoolean("ixledex.dev");
    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    private final LogOutputStream logStream = new LogOutputStream() {
        @Override
        public void onLog() {
            // Clears the buffer as it reads it, so each captured chunk is forwarded exactly once.
            String log = logStream.getAndClearLog();
            logTrace(log);
            System.out.print(log);
        }
    };

    private Logger(AppContext context) {
        this.context = context;
    }

    public final void attachLogOutput() {
        if (Log.getOutput() == System.out)
            Log.attachOutput(logStream);
    }

    public final void logException(LogMessage message, Throwable e) {
        Log.printStack(e);
        log(message, e.toString());
    }

    private <T> T timeAction(String name, Supplier<T> action) {
        TimerSystem timer = context.getTimer();
        long before = timer.getTimeMillis();
        try {
            return action.get();
        } finally {
            long after = timer.getTimeMillis();
            // The millisecond difference is divided by 1000 to give seconds; for example, 1250 ms
            // prints as 1.25 s.
            Log.printf("[ACTION] %s in %.2f s\n", name, (after - before) / 1000f);
        }
    }

    private void logDev(String text, Object... args) {
        if (AppContext.debugLogging)
            Log.printf(text, args);
    }


    public final void logMessage(Object message) {
        context.getPluginUi().appendLog(message.toString());
    }

    private void logTrace(Object message) {
        context.getPluginUi().queueLog(message.toString());
    }

    public final void log(LogMessage message, String str) {
        logMessage(String.format(
                message.getTemplate(),
                str != null ? str : ""));
    }
}
