/*
 * Reads the capacity.csv range table from the identifier's directory and streams it to subclass
 * hooks. A numeric first line giving the record count goes to onHeader. Each following
 * colon-separated line then goes to onRecord with a zero-based index, so subclasses can size their
 * storage in onHeader before any record arrives.
 */
package ru.torteza.services.identify.range;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import ru.torteza.input.model.utils.FileUtil;
import ru.torteza.services.identify.IdentifyUtil;
import ru.torteza.services.identify.MobileIdentifier;

abstract class BaseRangeIdentifier implements MobileIdentifier {

    private final File dir;

    public BaseRangeIdentifier(File dir) {
        this.dir = dir;
    }


    @Override
    public void load() throws IOException {
        BufferedReader br = null;
        try {
            br = IdentifyUtil.getBufferedReader(dir, "capacity.csv");
            // Read header
            String line = br.readLine();
            if (line == null || !line.matches("\\d+")) {
                throw new IOException("Wrong header, record count must be numeric");
            }
            onHeader(Integer.parseInt(line));
            // Read records
            int i = 0;
            while ((line = br.readLine()) != null) {
                String[] params = line.split(":");
                // Example: if "100:150:3" is the first record line, it becomes onRecord(0, "100",
                // "150", 3).
                onRecord(i++, params[0], params[1], Short.parseShort(params[2]));
            }
        } catch (IOException ex) {
            // An IOException lets the subclass drop partial state through onError before the
            // exception is rethrown.
            onError();
            throw ex;
        } finally {
            FileUtil.close(new Closeable[]{br});
        }
    }

    protected abstract void onHeader(int count);

    protected abstract void onRecord(int num, String begin, String end, short service);

    protected abstract void onError();

    protected void onFinish() {
    }

}
