/*
 * Applies the removal rules listed in maintenance.rules inside the update directory. Each line
 * holds an action and a relative path: rm deletes that path under the application directory, and
 * rmu deletes it under both directories. serve returns false if any application-side deletion
 * failed, and true when the rules file is missing or empty.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Maintenance {
    private static final Logger log = Logger.getLogger("update"); 
    
    public static final String ACTION_REMOVE = "rm";
    public static final String ACTION_REMOVE_UPDATE = "rmu";
    public static final String ACTION_MOVE = "mv";
    
    public boolean serve(File appDir, File updateDir) {
        boolean success = true;
        log.info("Start software maintenance");        
        try {
            // A missing or unreadable rules file ends in the IOException handler and counts as
            // success.
            List<String> lines = FileUtils.readLines(new File(updateDir, "maintenance.rules"));
            if (lines.size() > 0) {
                for (String line: lines) {
                    log.debug("Process rule: " + line);
                    // Splitting on a single space means a line with two spaces between words
                    // yields three parts and is skipped as incorrect.
                    String rule[] = line.trim().split(" ");
                    if (rule.length == 2) {
                        if (ACTION_REMOVE.equals(rule[0])) {
                            // &= keeps running later rules after a failure while remembering it.
                            success &= deleteFile(new File(appDir, rule[1]));
                        } else if (ACTION_REMOVE_UPDATE.equals(rule[0])) {
                            success &= deleteFile(new File(appDir, rule[1]));
                            // The result of the update-directory deletion does not affect success.
                            deleteFile(new File(updateDir, rule[1]));
                        } else {
                           log.error("Unknown action: " + rule[0] + ", skip"); 
                        }
                    } else {
                        log.info("Rule not correct");
                    }
                } 
            } else {
                log.info("Noting to do");    
            }
        } catch (IOException ex) {
            log.info("Maintenance rules not found");
        }
        return success;
    }
    
    private boolean deleteFile(File file) {
        log.debug("    Try to remove file: " + file.getAbsolutePath());
        // A file that does not exist counts as removed.
        if (file.exists()) {
            if (!file.delete()) {
                // When deletion fails, opening the file for writing truncates it to zero length;
                // it is then scheduled for deletion at JVM exit and false is returned.
                log.error("Error on delete file, reset file & set flag 'delete on exit'");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                } catch (FileNotFoundException ex) {}
                finally {
                    if (fos != null) {
                        try { fos.close(); } catch (IOException ex) {}
                    }
                }
                file.deleteOnExit();
                return false;
            } else {
                log.debug("    File deleted");
            }
        } else {
            log.debug("    File not exist: " + file.getAbsolutePath());
        }
        return true;
    }
    
}
