/*
 * Checks WindowsMenuCleanup.cleanup on special folders that InstallerStandIn maps to root/User and
 * root/AllUsers, real directories under the temporary root. Old e-AS2 desktop links and menu
 * entries are expected to go from both, while other files stay. A folder that only held removed
 * links goes as well.
 */
package de.ei.eas2.install4j;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsMenuCleanupTest {

	@TempDir
	Path root;

	/**
	 * Creates an empty file together with its parent folders and returns its path.
	 */
	private Path file(String path) throws Exception {
		Path file = root.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.createFile(file);
	}

	@Test
	void removesOldLinksAndEmptiedFolders() throws Exception {
		Path userGui = file("User/DESKTOP/e-AS2 GUI.lnk");
		Path allUsersGuiRo = file("AllUsers/DESKTOP/e-AS2 GUI RO.lnk");
		Path other = file("User/DESKTOP/other.lnk");
		Path userMenu = file("User/PROGRAMS/e-integration/e-AS2/uninstall e-AS2.lnk");
		Path allUsersMenu = file("AllUsers/PROGRAMS/e-integration/e-AS2/e-AS2 Server starten.lnk");
		Path kept = file("AllUsers/PROGRAMS/e-integration/e-AS2/readme.txt");

		// cleanup runs inside the try so that the getSpecialFolder answers point into root.
		try (InstallerStandIn host = new InstallerStandIn(root.toFile())) {
			WindowsMenuCleanup.cleanup();
		}

		assertFalse(Files.exists(userGui));
		assertFalse(Files.exists(allUsersGuiRo));
		assertTrue(Files.exists(other));
		assertFalse(Files.exists(userMenu));
		// The user's e-integration folder held only the removed link; the AllUsers one keeps
		// readme.txt and so must stay.
		assertFalse(Files.exists(root.resolve("User/PROGRAMS/e-integration")), "emptied folders go");
		assertFalse(Files.exists(allUsersMenu));
		assertTrue(Files.exists(kept));
	}
}
