/*
 * Sends log messages to two outputs: Android's console log and a text file on external storage.
 * Every public call goes through log(), which asks isLoggingEnabled separately for the console and
 * for the file, and writes to each one that accepts the level. The console threshold is INFO
 * unless setForcedConsoleLogLevel overrides it on the shared getDefault instance. The file
 * threshold is fixed at VERBOSE. Each file line gets a timestamp and is appended to the file that
 * getLogFile resolves again on every write, and a new file starts with a device header line.
 */
package ch.landerel.ccorebtlib;

import android.os.Build;
import android.os.Environment;
import android.support.annotation.Keep;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Keep
public class Logger {
    static final String TAG = "Logger";

    /**
     * The thresholds are matched by an explicit list in isLoggingEnabled, not by this declaration
     * order. description is the word written as the level in each file line.
     */
    public enum Level {
        NONE("none"), FATAL("fatal"), ERROR("error"), WARN("warn"), INFO("info"), DEBUG("debug"), VERBOSE("verbose");

        private String description; // used for logging

        Level(String s) {
            description = s;
        }

        String getDescription() {
            return description;
        }
    }

    private static final Level DEFAULT_CONSOLE_LOG_LEVEL = Level.INFO; // lowest level to be logged (prints everything >= this level). Default level is used, if there is no different level set (via setForcedConsoleLogLevel).
    private static final Level DEFAULT_FILE_LOG_LEVEL = Level.VERBOSE; // lowest level to be logged (prints everything >= this level)
    private Level forcedConsoleLogLevel = null; // lowest level to be logged (prints everything >= this level). If != null, will use this instead of the default level.

    private static final String LOG_FILE_EXTENSION = ".txt";

    private static final String FOLDER = "landerel";


    /**
     * Created lazily by getDefault and shared by every caller of it, together with its forced
     * console level.
     */
    private static Logger logger;

    private Logger(){}

    // prints everything >= this level. If set, will be used instead of the default level.
    public void setForcedConsoleLogLevel(Level forcedConsoleLogLevel) {
        this.forcedConsoleLogLevel = forcedConsoleLogLevel;
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static Logger getDefault(){
        if(logger == null){
            logger = new Logger();
        }
        return logger;
    }


    /**
     * Each short name (v, d, i, w, e, f) forwards to its long-named twin. Note that these take
     * (tag, message), while log takes (message, tag).
     */
    public void v(String tag, String message){
        verbose(tag, message);
    }
    public void verbose(String tag, String message){
        log(message, tag, Level.VERBOSE);
    }

    public void d(String tag, String message){
        debug(tag, message);
    }
    public void debug(String tag, String message){
        log(message, tag, Level.DEBUG);
    }

    public void i(String tag, String message){
        info(tag, message);
    }
    public void info(String tag, String message){
        log(message, tag, Level.INFO);
    }

    public void w(String tag, String message){
        warn(tag, message);
    }
    public void warn(String tag, String message){
        log(message, tag, Level.WARN);
    }

    public void e(String tag, String message){
        error(tag, message);
    }
    public void error(String tag, String message){
        log(message, tag, Level.ERROR);
    }

    public void f(String tag, String message){
        fatal(tag, message);
    }
    public void fatal(String tag, String message){
        log(message, tag, Level.FATAL);
    }




    /**
     * Console and file are checked independently, so one message can go to both, to either or to
     * neither. With the defaults, an INFO message goes to both and a DEBUG message only to the
     * file.
     */
    private void log(String message, String tag, Logger.Level logLevel){
        if(isLoggingEnabled(Target.CONSOLE, logLevel )) printToStandardOutput(message, tag, logLevel);
        if(isLoggingEnabled(Target.FILE, logLevel )) printToFile(message, tag, logLevel);
    }

    private enum Target {
        CONSOLE, FILE
    }

    /**
     * Falls through the cases to build a list of the threshold and every more severe level, then
     * tests membership. Example: threshold INFO gives [INFO, WARN, ERROR, FATAL], so DEBUG returns
     * false and WARN returns true. Threshold NONE lands in default and leaves the list empty, so
     * every level returns false.
     */
    private boolean isLoggingEnabled(Target target, Level logLevel){
        Level minLogLevel = Level.FATAL;
        switch (target){
            case CONSOLE:
                // A null forced level falls back to INFO. Forcing NONE silences the console but
                // not the file.
                minLogLevel = forcedConsoleLogLevel != null ? forcedConsoleLogLevel :  DEFAULT_CONSOLE_LOG_LEVEL;
                break;
            case FILE:
                // VERBOSE is the lowest threshold, so the file accepts every level the public
                // methods pass.
                minLogLevel = DEFAULT_FILE_LOG_LEVEL;
                break;
            default:

        }
        List<Level> enabledLogLevels = new ArrayList<>();
        switch (minLogLevel) {
            case VERBOSE:
                enabledLogLevels.add(Level.VERBOSE);
                // fallthrough

            case DEBUG:
                enabledLogLevels.add(Level.DEBUG);
                // fallthrough

            case INFO:
                enabledLogLevels.add(Level.INFO);
                // fallthrough

            case WARN:
                enabledLogLevels.add(Level.WARN);
                // fallthrough

            case ERROR:
                enabledLogLevels.add(Level.ERROR);
                // fallthrough

            case FATAL:
                enabledLogLevels.add(Level.FATAL);
                break;

            default:
                // NONE: won't print anything, since enabledLogLevels will be empty.
        }

        return enabledLogLevels.contains(logLevel);
    }

    /**
     * FATAL is sent with Log.wtf because android.util.Log has no fatal method. NONE is never
     * passed here and falls into the empty default.
     */
    private void printToStandardOutput(String message, String tag, Level logLevel){
        switch (logLevel) {
            case VERBOSE:
                Log.v(tag, message);
                break;
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            case FATAL:
                Log.wtf(tag, message);
                break;
            default:
        }
    }

    private void printToFile(String message, String tag, Level logLevel){
        WriteToFile(logLevel.getDescription(), tag, message);
    }


    /**
     * Works out the file for the current moment on each call: log-<yyyy-MM-dd>-<userHash>.txt in
     * the folder, so a new file starts when the date or the user string changes. userHash is the
     * hex of AesHandler.getSHA256Hash over CCoreBtService's user string, or no_usr_yet while that
     * string is null. Returns null if the folder cannot be created.
     */
    static File getLogFile(){
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdirs();
        }
        if (success) {
            String date = (String)DateFormat.format("yyyy-MM-dd", new Date());
            byte[] userIdHash = null;
            String userIdOriginString = CCoreBtService.getUserIdOriginString();
            if(userIdOriginString != null){
                userIdHash = AesHandler.getSHA256Hash(userIdOriginString.getBytes());
            }

            String userHash = userIdHash != null ? CCoreBtService.bytesToHex(userIdHash) : "no_usr_yet";
            File logFile = new File(folder + File.separator + "log-" + date + "-" + userHash + LOG_FILE_EXTENSION);

            if (!logFile.exists()) {
                try {
                    // If createNewFile throws, the exception is only printed, and the header
                    // append below still runs against the same path.
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Uses the two-argument appendLog so the header goes straight to logFile instead
                // of calling getLogFile from inside itself.
                appendLog("Device: "+ Build.DEVICE + "; Manufacturer: " + Build.MANUFACTURER + "; Model: " + Build.MODEL + "; Release: " + Build.VERSION.RELEASE + "; SDK_INT: " + Build.VERSION.SDK_INT + "; CAppLib: " + CAppLib.VERSION + ";", logFile);

            }

            return logFile;
        } else {
            // To the console only: logging this to the file would come back here.
            Log.e(TAG, "Could not create folder for log-file.");
            return null;
        }
    }

    private static void appendLog(String text) {
        File logFile = getLogFile();
        if (logFile != null) appendLog(text, logFile);
    }
    /**
     * Opens the file in append mode for this single line and closes it through try-with-resources.
     * An IOException is printed and swallowed, so no file error reaches the logging caller.
     */
    private static void appendLog(String text, File logFile)
    {
        //BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(text);
            buf.newLine();
            buf.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Line format is '<date-time>: <level>, <tag>: <message>'. Example: level info, tag
     * Reservation and message started give '<date-time>: info, Reservation: started'.
     */
    private static void WriteToFile(String level, String tag, String logMessage) {
        appendLog(java.text.DateFormat.getDateTimeInstance().format(new Date()) + ": " + level + ", " + tag + ": " + logMessage);
    }
}
