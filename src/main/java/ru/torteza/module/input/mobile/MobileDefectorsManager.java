/*
 * Splits a large colon-separated lookup file under the app's mobile resources into bucket files,
 * and answers number lookups from those buckets. processDefectors puts each line into bucket N by
 * its first field modulo a configured count, then records the source CRC in a small version file,
 * so the split is redone only when the source changes or the bucket set looks incomplete.
 * findDefector works out the same bucket for a number, scans only that file and caches hits in
 * soft references. patchDefectorsFile rebuilds the main file from a patch of added and removed
 * lines. A one-permit semaphore keeps a split and a file lookup from overlapping.
 */
package ru.torteza.module.input.mobile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.system.util.HashUtils;
import ru.torteza.system.util.PathUtils;

public class MobileDefectorsManager {


    /**
     * The file with this name holds two lines, the CRC and then the version, read by
     * getLocalDefectorsVersion and written by writeLocalDefectorsVersion.
     */
    public static final String DEFECTORS_CRC_FILE_NAME = "crc";
    public static final String DEFECTORS_FILE_NAME = "defectors.csv";
    public static final String DEFECTORS_ZIP_FILE_NAME = DEFECTORS_FILE_NAME + ".gz";
    public static final String DEFECTORS_PATCH_FILE_NAME = "patch";

    /**
     * Config key for the bucket count, read with a default of 50. processDefectors and
     * findDefector must see the same value, or lookups open a bucket the number was never written
     * to.
     */
    public static final String DEFECTOR_FILES_COUNT = "Defector.files.count";
    private static final String resourcesMobilePath = "/resources/mobile/";
    private static final String utf8 = "utf-8";


    private static MobileDefectorsManager instance = new MobileDefectorsManager();

    /**
     * Maps a number to the id found for it. Soft references let the garbage collector drop entries
     * under memory pressure, and a cleared entry is removed on its next lookup.
     */
    private Map<String, SoftReference<Integer>> defectors = new ConcurrentHashMap<String, SoftReference<Integer>>();

    /**
     * Single permit shared by processDefectors and the file-reading part of findDefector.
     */
    private final Semaphore sm = new Semaphore( 1 );

    private final Logger log = Logger.getLogger( "app" );

    public static MobileDefectorsManager getInstance() {
        return instance;
    }

    public MobileDefectorsManager() {
        // Runs for every instance but acts on the shared "app" logger, so its messages stop going
        // to parent appenders.
        log.setAdditivity( false );
    }

    public void processDefectors() {
        try {
            // Blocks until any running lookup finishes. On interrupt it restores the flag and
            // returns without splitting.
            sm.acquire();
        } catch( InterruptedException ex ) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            log.info( "Начинаю разбиение файла перебежчиков" );
            File defFile = new File( PathUtils.getAppHome() + resourcesMobilePath + DEFECTORS_FILE_NAME );

            if (defFile.exists()) {

                // Получаем информацию о версии
                DefectorsVersion dv = getLocalDefectorsVersion();

                // Получаем информацию о файле
                long fileCRC = HashUtils.calculateCRC32Checksum( defFile );

                // A split is needed when the stored CRC differs from the current file's CRC.
                boolean flag = (dv.getCrc() != fileCRC);
                Integer suffix = AppDefaults.getInstance().getIntegerValue( DEFECTOR_FILES_COUNT, 50 );
                // Even with a matching CRC, the bucket files are checked. For a count of 50,
                // 49.csv must exist and 50.csv must not, so a changed count or a missing last
                // bucket forces a new split.
                if( !flag ) {
                    File last = new File( PathUtils.getAppHome() + resourcesMobilePath + ( suffix - 1 ) + ".csv" );
                    File last1 = new File( PathUtils.getAppHome() + resourcesMobilePath + suffix + ".csv" );
                    if( !last.exists() || last1.exists() ) {
                        flag = true;
                    }

                }

                // Если требуется разбиение
                if (flag) {
                    // Удаляем существующие файлы
                    File dir = new File( PathUtils.getAppHome() + resourcesMobilePath );
                    
                    // Deletes only names of one to five digits plus .csv, so defectors.csv and the
                    // crc file survive.
                    File[] listFiles = dir.listFiles( (java.io.FileFilter) new RegexFileFilter( "^\\d{1,5}\\.csv$" ) );
                    for( File f : listFiles ) {
                        f.delete();    
                    }                    

                    // Выполняем разбиение
                    PrintWriter[] writers = new PrintWriter[suffix];
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader( new InputStreamReader( new FileInputStream( defFile ), utf8 ) );

                        // Инициализируем PrintWriter’ы для записи по файлам
                        for (int i = 0; i < suffix; i++) {
                            // Opens all buckets up front, truncating old content, so each line can
                            // go straight to its file. Buckets that get no lines still exist,
                            // which the completeness check above depends on.
                            writers[i] = new PrintWriter( new OutputStreamWriter( new FileOutputStream
                                    ( PathUtils.getAppHome() + resourcesMobilePath + i + ".csv"), utf8 ));
                        }

                        String s = null;
                        while( ( s = br.readLine() ) != null ) {
                            String[] split = s.split( ":" );
                            // Only lines with exactly three colon-separated fields are kept. For
                            // example, "79001234567:15:x" with 50 buckets gives 79001234567 % 50 =
                            // 17 and goes to 17.csv. A non-numeric or negative first field throws
                            // here, and the line is logged and dropped.
                            if( split.length == 3 ) {
                                try {
                                    int suf = (int)( Long.parseLong( split[0] ) % suffix );
                                    writers[suf].println( s );
                                } catch( Exception e ) {
                                    log.error( e, e );
                                }
                            }
                        }
                        // The CRC is saved and the cache cleared only after every line is read. If
                        // reading fails, the old CRC stays and the next call splits again. The
                        // version value read earlier is written back unchanged.
                        dv.setCrc( fileCRC );
                        writeLocalDefectorsVersion( dv );
                        
                        // Очистка кеша
                        defectors.clear();
                        
                        log.info( "Разбиение файла перебежчиков успешно завершено" );
                    } catch( Exception e ) {
                        log.error( e, e );
                    } finally {
                        // Closing the writers flushes their buffered output into the bucket files.
                        IOUtils.closeQuietly( br );
                        for( int i = 0; i < suffix; i++ ) {
                            IOUtils.closeQuietly( writers[i] );
                        }
                    }
                } else {
                    log.info( "Разбиение не требуется" );
                }
            }
            else {
                log.info("File not exist: " + defFile.getAbsolutePath());
            }
        } catch( Exception e ) {
            log.error( e, e );
        }
        // Reached after the outer catch, returning the permit to waiting lookups.
        sm.release();
    }

    /**
     * Returns the second field of the line whose first field equals the number. It returns null
     * for a null number, a miss, a lock timeout or any error.
     */
    public Integer findDefector( String number ) {
        if( number == null ) {
            return null;
        }
        // Cache hits are served without the semaphore, so they still answer during a split.
        SoftReference<Integer> obj = defectors.get( number );
        if( obj != null ) {
            Integer id = obj.get();
            if( id != null ) {
                return id;
            } else {
                defectors.remove( number );
            }
        }
        boolean locked = false;
        try {
            // Waits at most one second. If a split holds the permit longer, the method returns
            // null instead of reading buckets that are being rewritten.
            locked = sm.tryAcquire( 1, TimeUnit.SECONDS );
        } catch( InterruptedException ex ) {
            log.error( ex, ex );
            Thread.currentThread().interrupt();
        }
        if( !locked ) {
            return null;
        }
        try {
            long numb = Long.parseLong( number );
            // Same modulo as the split. "79001234567" with 50 buckets reads 17.csv. A non-numeric
            // number throws, is logged by the outer catch, and the method returns null.
            int suffix = (int) ( numb % AppDefaults.getInstance().getIntegerValue( DEFECTOR_FILES_COUNT, 50 ) );
            BufferedReader br = null;
            try {
                br = new BufferedReader( new InputStreamReader( new FileInputStream
                                                                    (PathUtils.getAppHome()
                                                                            + resourcesMobilePath + suffix + ".csv"
                                                                    ), utf8 ) );
                String s = null;
                while( ( s = br.readLine() ) != null ) {
                    String[] split = s.split( ":" );  
                    if( split.length == 3 ) {
                        // The match is on the exact string. "079001234567" parses to the same
                        // bucket as "79001234567" but never matches its line.
                        if( number.equals( split[0] ) ) {
                            Integer id = Integer.parseInt( split[1] );
                            // Only hits are cached, so a miss rereads the bucket on every call.
                            defectors.put( number, new SoftReference<Integer>( id ) );
                            return id;
                        }
                    }
                }
            } catch( Exception e ) {
                log.error( e, e );
            } finally {
                IOUtils.closeQuietly( br );
            }
        } catch( Exception e ) {
            log.error( e, e );
        } finally {
            // Runs only after a successful tryAcquire, so each permit taken here is returned once.
            sm.release();
        }
        return null;
    }

    /**
     * Reads the CRC from the first line and the version from the second. A missing file or a bad
     * line is logged, and the object comes back with only the fields set before the failure.
     */
    public DefectorsVersion getLocalDefectorsVersion() {
        DefectorsVersion version = new DefectorsVersion();
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream( new File( PathUtils.getAppHome() + resourcesMobilePath + DEFECTORS_CRC_FILE_NAME ) );
            br = new BufferedReader( new InputStreamReader( is, utf8 ) );
            version.setCrc( Long.parseLong( br.readLine() ) );
            version.setVersion( Long.parseLong( br.readLine() ) );
        } catch( Exception e ) {
            log.error( e, e );
        } finally {
            // Closing the reader also closes is. The second closeQuietly call has no effect beyond
            // that.
            IOUtils.closeQuietly( is );
            IOUtils.closeQuietly( br );            
        }
        return version;
    }

    public void writeLocalDefectorsVersion( DefectorsVersion dv ) {
        try {
            // Overwrites the file with the CRC and version on separate lines, in the order
            // getLocalDefectorsVersion reads them. Failures are logged, not thrown.
            FileUtils.write( new File( PathUtils.getAppHome()
                                               + "/resources/mobile/"
                                               + DEFECTORS_CRC_FILE_NAME ), String.valueOf( dv.getCrc() ) + "\n" + String.valueOf( dv.getVersion() ) );
        } catch( IOException ex ) {
            log.error( ex, ex );
        }
    }

    /**
     * A patch line starting with "-" names a key to remove, and every other line is added. The
     * result is the added lines followed by the old lines whose first ten characters are not a
     * removed key. It is written to a .tmp file that then replaces the main file. The new CRC
     * makes the next processDefectors split again; the cache is not cleared here.
     */
    public boolean patchDefectorsFile( File file ) {
        ArrayList<String> toRemove = new ArrayList<String>();


        boolean res = false;
        File dtf = new File( PathUtils.getAppHome()
                            + "/resources/mobile/"
                            + DEFECTORS_FILE_NAME + ".tmp" );
        File df = new File( PathUtils.getAppHome()
                            + "/resources/mobile/"
                            + DEFECTORS_FILE_NAME );
        PrintWriter pw = null;
        BufferedReader br = null;
        boolean firstPartSuccess = false;
        try {            
            // Gzip is detected only by the ".gz" name suffix.
            if( file.getName().endsWith( ".gz" ) ) {   
                br = new BufferedReader( new InputStreamReader( new GzipCompressorInputStream( new FileInputStream( file ) ), utf8 ) );
            } else {
                br = new BufferedReader( new InputStreamReader( new FileInputStream( file ), utf8 ) );
            }
            pw = new PrintWriter( new FileWriterWithEncoding( dtf, "UTF-8" ) );
            String line = null;                     
            while( ( line = br.readLine() ) != null ) {
                if( line.startsWith( "-" ) ) {
                    // Keys are compared with the first ten characters of old lines, so
                    // "-9001234567" removes lines starting "9001234567". Keys of any other length
                    // never match. contains scans the list for every old line.
                    toRemove.add( line.substring( 1 ) );
                } else {
                    pw.println( line );
                }
            }
            // From here on, the patch has been read and its lines are in the temp writer. Later
            // failures are handled in finally rather than by the early return.
            firstPartSuccess = true;
        
            IOUtils.closeQuietly( br );
            br = null;
            line = null;        
        
            br = new BufferedReader( new InputStreamReader( new FileInputStream( df ), utf8 ) );                      

            while( ( line = br.readLine() ) != null  ) {
                // An old line shorter than ten characters throws here, which ends the merge with
                // res false, so the temp file is discarded.
                String prefix = new String( line.substring( 0, 10 ) );
                if( !toRemove.contains( prefix ) ) {
                    pw.println( line );
                }
            }         

            res = true;
            toRemove = null;
        } catch( Exception e ) {
            // When the patch itself could not be read, the temp file is removed and false
            // returned. finally still runs and closes the streams through its last two calls.
            if( firstPartSuccess ) {
                log.error( e, e );
            } else {
                log.error( e, e );
                dtf.delete();

                return false;
            }
        } finally {
            if( firstPartSuccess ) {
                // files must be closed before they are replaced
                IOUtils.closeQuietly( br );
                IOUtils.closeQuietly( pw );
                br = null;
                // On success the old file is deleted and the temp file renamed over it. Otherwise
                // only the temp file is removed and the old file stays.
                if( res ) {
                    df.delete();
                    dtf.renameTo( df );
                } else {
                    dtf.delete();
                }
            }
            // Covers the early-failure path. For streams already closed above, closeQuietly does
            // nothing.
            IOUtils.closeQuietly( pw );
            IOUtils.closeQuietly( br );
        }
        return res;
    }
}
