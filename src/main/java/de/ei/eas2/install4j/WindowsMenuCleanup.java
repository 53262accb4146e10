package de.ei.eas2.install4j;

import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;

/**
 * This class is used during installation to delete old desktop icons and
 * start menu items whose names are no longer used.
 */

public class WindowsMenuCleanup {
	/**
	 * Clean up the old desktop + start menu entries
	 */
	public static void cleanup() {
		// Both the per-user (false) and all-users (true) folder variants are cleaned.
		cleanupDesktop(WinFileSystem.getSpecialFolder(SpecialFolder.DESKTOP, false));
		cleanupDesktop(WinFileSystem.getSpecialFolder(SpecialFolder.DESKTOP, true));
		cleanupStartMenu(WinFileSystem.getSpecialFolder(SpecialFolder.PROGRAMS, false));
		cleanupStartMenu(WinFileSystem.getSpecialFolder(SpecialFolder.PROGRAMS, true));
	}

	/**
	 * Remove the old desktop icons
	 */
	private static void cleanupDesktop(File path) {
		File f = new File(path.getPath() + File.separator + "e-AS2 GUI.lnk");
		// A failed delete, for example when the file is missing, is ignored silently.
		f.delete();
		f = new File(path.getPath() + File.separator + "e-AS2 GUI RO.lnk");
		f.delete();		
	}

	/**
	 * Remove the old menu entries that are no longer used.
	 */
	private static void cleanupStartMenu(File path) {
		File eiDir = new File(path.getPath() + File.separator + "e-integration");
		File as2Dir = new File(eiDir.getPath() + File.separator + "e-AS2");

		// No longer used
		File f = new File(as2Dir.getPath() + File.separator + "e-AS2 GUI.lnk");
		f.delete();
		f = new File(as2Dir.getPath() + File.separator + "e-AS2 GUI RO.lnk");
		f.delete();

		// German names
		f = new File(as2Dir.getPath() + File.separator + "e-AS2 deinstallieren.lnk");
		f.delete();
		f = new File(as2Dir.getPath() + File.separator + "e-AS2 Server starten.lnk");
		f.delete();
		f = new File(as2Dir.getPath() + File.separator + "e-AS2 Server stoppen.lnk");
		f.delete();

		// English names
		f = new File(as2Dir.getPath() + File.separator + "uninstall e-AS2.lnk");
		f.delete();
		f = new File(as2Dir.getPath() + File.separator + "start e-AS2 server.lnk");
		f.delete();
		f = new File(as2Dir.getPath() + File.separator + "stop e-AS2 Server.lnk");
		f.delete();

		// Delete the folders if empty
		as2Dir.delete();
		eiDir.delete();
	}
}
