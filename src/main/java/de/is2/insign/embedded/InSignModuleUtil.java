/*
 * Resolves runtime settings for the embedded installation. The three service ports come from
 * values under HKEY_LOCAL_MACHINE, and the data, app, log and extraction paths are built from the
 * user profile and the temp directory. Each port lookup tries the native key first, then the
 * Wow6432Node key, and finally falls back to a fixed default. Lookup failures are printed, never
 * thrown. Nothing is cached here, so every port call queries the registry again.
 */
package de.is2.insign.embedded;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

public class InSignModuleUtil {

    /**
     * Read once when the class loads. If the variable is not set, getenv returns null, and every
     * path built from it begins with the text "null".
     */
    private static final String USERPROFILE = System.getenv("USERPROFILE");

    private static final String HOTSPOT_WINDOWS_SERVICE_PORT = "HotspotWindowsServicePort";

    private static final String WEBAPPLICATION_PORT = "WebapplicationPort";

    private static final String WEBCONTAINER_ADMIN_PORT = "WebcontainerAdminPort";

    private static final String REG_NODE = "SOFTWARE\\iS2\\inSignOffline";

    /**
     * Registry view that Windows uses for keys registered by 32-bit installers on 64-bit systems.
     * The port methods try it only after the native key fails.
     */
    private static final String REG_NODE_64 = "SOFTWARE\\Wow6432Node\\iS2\\inSignOffline";

    /**
     * Returns 8449 only when both registry reads throw Win32Exception, for example because the key
     * or value is absent. No other exception type is caught.
     */
    public static int getPortWebapp() {
        int port = 8449;
        try {
            port = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE, WEBAPPLICATION_PORT);
        } catch (Win32Exception exp) {
            System.out.println("Failed to get ports from registry! Win32Exception: " + exp.getMessage());
            System.out.println("Try to get registry from Wow6432Node");
            try {
                port = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE_64, WEBAPPLICATION_PORT);
            } catch (Win32Exception ex32) {
                System.out.println("Failed to get ports from registry! Use default ports.");
            }
        }
        return port;
    }

    /**
     * Same two-step lookup as getPortWebapp; the default is 8448.
     */
    public static int getPortAdmin() {
        int adminport = 8448;
        try {
            adminport = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE, WEBCONTAINER_ADMIN_PORT);
        } catch (Win32Exception exp) {
            System.out.println("Failed to get ports from registry! Win32Exception: " + exp.getMessage());
            System.out.println("Try to get registry from Wow6432Node");
            try {
                adminport = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE_64, WEBCONTAINER_ADMIN_PORT);
            } catch (Win32Exception ex32) {
                System.out.println("Failed to get ports from registry! Use default ports.");
            }
        }
        return adminport;
    }

    /**
     * Same two-step lookup; the default is 8447. InSignHotspotService uses this port to build its
     * localhost service URL.
     */
    public static int getPortHotspot() {
        int hotspotport = 8447;
        try {
            hotspotport = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE, HOTSPOT_WINDOWS_SERVICE_PORT);
        } catch (Win32Exception exp) {
            System.out.println("Failed to get ports from registry! Win32Exception: " + exp.getMessage());
            System.out.println("Try to get registry from Wow6432Node");
            try {
                hotspotport = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, REG_NODE_64, HOTSPOT_WINDOWS_SERVICE_PORT);
            } catch (Win32Exception ex32) {
                System.out.println("Failed to get ports from registry! Use default ports.");
            }
        }
        return hotspotport;
    }

    public static String getDBDir() {
        return USERPROFILE + "\\.insign-offline\\db";
    }

    public static String getAppDir() {
        return USERPROFILE + "\\.insign-offline\\app";
    }

    public static String getLogError() {
        return USERPROFILE + "\\.insign-offline\\app" + "\\insign-error.log";
    }

    public static String getLog() {
        return USERPROFILE + "\\.insign-offline\\app" + "\\insign.log";
    }

    public static String getExtractDir() {
        // Unlike the other paths, this one sits under java.io.tmpdir rather than USERPROFILE, so
        // it follows the JVM's temp directory setting.
        return System.getProperty("java.io.tmpdir") + "\\.insign-offline\\app\\.extract";
    }
}
