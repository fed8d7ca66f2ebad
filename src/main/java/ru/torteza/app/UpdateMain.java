/*
 * Applies a downloaded update. Files staged in the update folder under the application home are
 * copied over the home directory. The folder is then emptied and refilled with list.xml and, if
 * present, maintenance.rules, and an exit flag is created through DaemonUtil. Finally the
 * updated.ready flag is removed, Maintenance processes the home and update folders, and the exit
 * code reports its result.
 */
package ru.torteza.app;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.PathUtils;
import ru.torteza.update.postproc.Maintenance;

public class UpdateMain {

    private static Logger log = Logger.getLogger("start");

    public static void main(String[] args) throws InterruptedException {

        try{

             DaemonUtil.getUpdateBuild();

            Maintenance maintenance = new Maintenance();

            log.info("=== Start update ==========================================");

            File src = new File(PathUtils.getAppHome()+ File.separator + "update");
            File dst = new File(PathUtils.getAppHome());


            log.info("Source      : "+  src.getAbsolutePath());
            log.info("Destination : "+ dst.getAbsolutePath());

            if(src.exists() && src.isDirectory())
            {
                try{

                    // Copies the contents of update into the home directory, overwriting files of
                    // the same name. If the folder is absent, this whole block is skipped, but the
                    // flag removal and maintenance below still run.
                    FileUtils.copyDirectory(src,dst);

                    log.info("Complete, clean update directory");
                    FileUtils.cleanDirectory(src);

                    log.info("Complete, move list.xml to update folder");
                    // Moved only after the folder is cleaned, so the cleaning does not delete it;
                    // the true argument creates the target folder if needed.
                    FileUtils.moveToDirectory(PathUtils.getFilePath("list.xml"), src, true);
                    File mf = PathUtils.getFilePath("maintenance.rules");

                    if(mf.exists()) {
                        log.info("Complete, move maintenance.rules to update folder");
                        FileUtils.moveToDirectory(mf, src, true);
                        log.info("Copy complete");
                    }

                    DaemonUtil.createExitFlag(DaemonUtil.EXIT_FLAG_SOFTWARE_UPDATE_EXEC);
                    log.info("Exit flag created");

                }catch (IOException ex)
                {
                    try{
                        // The IOException is saved under the _update_exception name before
                        // logging; a failure to save it is ignored.
                        DaemonUtil.saveObject(ex, "_update_exception");
                    }catch(Exception exx){
                    }
                    log.error("An error occurred while updating", ex);
                }
            }

            File flag = new File(PathUtils.getAppHome()+ File.separator + "updated.ready");
            if(flag.exists())
            {
                log.info("Flag        : "+ flag.getAbsolutePath());

                if(flag.delete()){
                    log.info("Flag successfully removed");
                }else{
                    log.info("An error occurred while removing the flag");
                }
            }

            log.info("=== Maintenance software ==================================");

            boolean success = maintenance.serve(new File(PathUtils.getAppHome()), new File(PathUtils.getAppHome(), "/update/"));
            if(!success)
                log.info("Some files could not be removed");
            log.info("=== Update finished =======================================");
            // Ends the process here, so the exit below is reached only when the try block throws,
            // and that path also exits with 0.
            System.exit((success?0:1));


        }catch (Throwable tw)
        {
            log.error(tw,tw);

            try{
                DaemonUtil.saveObject(new Exception(tw), "_update_exception");
            }catch(Exception exx){
            }
        }

        System.exit(0);
    }

}
