/*
 * Resolves a port path by reading its symbolic link target and returning "/dev/" plus the text
 * from the first "tty" onward, or null when there is no such text.
 */
package ru.torteza.hardware.scanner.linkchecker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NioLinkChecker implements LinkChecker{
    @Override
    public String getLink(String port) {
        try {
            Path link = Paths.get(port);
            // E.g. a link target of ../../ttyUSB0 gives /dev/ttyUSB0; a path that is not a link
            // raises IOException, which returns null.
            Pattern pt = Pattern.compile("tty.*");
            Matcher mt = pt.matcher(Files.readSymbolicLink(link).toString());
            if (!mt.find()) {
                return null;
            }
            return "/dev/" + mt.group();
        }
        catch (IOException ex) {
            return null;
        }
    }
}
