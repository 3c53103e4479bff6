// Stands in for the registry read of JNA's com.sun.jna.platform.win32.Advapi32Util (jna-platform), which needs the
// Windows library Advapi32 (on Linux: UnsatisfiedLinkError). This machine has no registry, so every value is missing:
// the call fails as Windows does for a missing key (ERROR_FILE_NOT_FOUND) and de.is2.insign.embedded.InSignModuleUtil
// falls back to its default ports. Being in target/classes, it is loaded before the class of the jna-platform jar.
package com.sun.jna.platform.win32;

public abstract class Advapi32Util {

	public static int registryGetIntValue(WinReg.HKEY root, String key, String value) {
		throw new Win32Exception(WinError.ERROR_FILE_NOT_FOUND, W32Errors.HRESULT_FROM_WIN32(WinError.ERROR_FILE_NOT_FOUND),
				"The system cannot find the file specified.");
	}
}
