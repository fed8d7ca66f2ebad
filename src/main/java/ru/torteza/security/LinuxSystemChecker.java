/*
 * Adds the Linux distribution name to the common environment factors that the parent checker
 * gathers.
 */
package ru.torteza.security;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Проверка окружения Linux: общие факторы и дистрибутив (PRETTY_NAME из /etc/os-release).
 */
class LinuxSystemChecker extends EmptySystemChecker {

    @Override
    public RiskFactors getRiskFactors() {
        RiskFactors rf = super.getRiskFactors();
        Properties p = new Properties();
        // Any failure to open or parse the file is swallowed, so the report then simply has no
        // os.release entry.
        try (FileInputStream in = new FileInputStream("/etc/os-release")) {
            p.load(in);
            // Surrounding double quotes are removed from the value; a missing PRETTY_NAME key
            // stores an empty string.
            rf.getFactors().put("os.release", p.getProperty("PRETTY_NAME", "").replace("\"", ""));
        } catch (Exception ex) {
        }
        return rf;
    }
}
