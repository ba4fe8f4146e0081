/*
 * Sets up log4j through LogConfigurator to write both to logcat and to a rolling file logs/ape.log
 * under the app's files directory, at DEBUG level with org.apache loggers limited to ERROR.
 * configure does its work at most once per process. configureForUnitTests has no such guard and
 * uses logcat output only.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConfigureLog4J
{

    private static boolean alreadyConfigured = false;

    public static void configure(Context context) {

        if(alreadyConfigured) {
            // configure only once
            return;
        }

        // The flag is set before configuring, so a failure partway through is not retried on a
        // later call.
        alreadyConfigured = true;
        final LogConfigurator logConfigurator = new LogConfigurator();
        java.io.File f = new java.io.File(context.getFilesDir().getPath()+java.io.File.separator+"logs");
        Log.d("fi.kuntalogistiikka.ape", "logfile root: "+f.getPath());

        if(!f.exists()) {
            // mkdir creates only the last directory level; failure is only logged and
            // configuration continues with the same path.
            if(!f.mkdir()) {
                Log.d("fi.kuntalogistiikka.ape", "Failed to create logfile path");
            }
        }

        String fname = f.getPath()+File.separator+"ape.log";
        logConfigurator.setFileName(fname);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setUseLogCatAppender(true);
        // Each line holds the date, the logger name in brackets, the level and the message.
        logConfigurator.setFilePattern("%d [%c] %p: %m%n");
        logConfigurator.setUseFileAppender(true);
        // 128 KiB per file with up to 32 backups keeps about 4 MiB of older logs.
        logConfigurator.setMaxFileSize(128 * 1024);
        logConfigurator.setMaxBackupSize(32);
        logConfigurator.setLevel("org.apache", Level.ERROR);
        logConfigurator.configure();

        Logger log = Logger.getLogger("ConfigureLog4J");
        log.info("-- LogConfigurator configured successfully! --");
        log.debug("LOG PATH: " + fname);
    }

    // Unit tests want to play with this...
    public static void configureForUnitTests() {
        // Each call reconfigures; because the file appender is off, the file name from
        // getLogFileRoot is not written to.
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(AppGlobals.getLogFileRoot() + File.separator + "ape.log");
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setFilePattern("%d [%c] %p: %m%n");
        logConfigurator.setUseFileAppender(false);
        logConfigurator.configure();
    }
}
