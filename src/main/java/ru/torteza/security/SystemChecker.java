/*
 * Picks a platform-specific checker once, from the os.name property at class initialization, and
 * forwards each check call to it.
 */
package ru.torteza.security;

public class SystemChecker {

    private final static SystemCheckerImpl instance = getInstance();

    private SystemChecker() {
    }

    public static RiskFactors check() {
        return instance.getRiskFactors();
    }

    private static SystemCheckerImpl getInstance() {
        String name = System.getProperty("os.name");
        if (name != null) {
            // Windows is matched before Linux, case-insensitively; a null or unmatched name falls
            // back to the empty checker.
            if (name.toLowerCase().contains("windows")) {
                return new WindowsSystemChecker();
            }
            else if (name.toLowerCase().contains("linux")) {
                return new LinuxSystemChecker();
            }
        }
        return new EmptySystemChecker();
    }
}
