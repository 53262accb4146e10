/*
 * Checks SetupEnvironmentCreater, whose two methods take the same facts from the running JVM.
 * create_dot_setup writes them as quoted assignments into a .setup file in the installation
 * directory. create_environment stores them as installer variables. Both return a success flag
 * that the tests assert.
 */
package de.ei.eas2.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.install4j.api.context.InstallerContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupEnvironmentCreaterTest {

	@TempDir
	Path dir;

	Map<String, Object> variables = new HashMap<>();

	/**
	 * The lines come in the order JAVA_BIN, JAVA_VERS, OS_NAME. JAVA_BIN is java.home followed by
	 * /bin/java.
	 */
	@Test
	void dotSetupFile() throws Exception {
		assertTrue(new SetupEnvironmentCreater(InstallerStandIn.context(dir.toFile(), variables)).create_dot_setup());
		assertEquals(List.of("JAVA_BIN='" + System.getProperty("java.home") + "/bin/java'",
				"JAVA_VERS='" + System.getProperty("java.version") + "'",
				"OS_NAME='" + System.getProperty("os.name") + "'"), Files.readAllLines(dir.resolve(".setup")));

		// An installation directory that does not exist is expected to make create_dot_setup
		// return false.
		try (InstallerStandIn host = new InstallerStandIn(dir.toFile())) {
			assertFalse(new SetupEnvironmentCreater(InstallerStandIn.context(dir.resolve("missing").toFile(), variables))
					.create_dot_setup());
		}
	}

	/**
	 * With only component 1160 selected, serverInstall is expected false and clientInstall true.
	 * maxMem is a String holding a number from 1 to 1024.
	 */
	@Test
	void environmentVariables() throws Exception {
		InstallerContext context = InstallerStandIn.context(dir.toFile(), variables);
		context.getInstallationComponentById("1160").setSelected(true);
		assertTrue(new SetupEnvironmentCreater(context).create_environment());

		assertEquals(System.getProperty("java.home"), variables.get("javaHome"));
		assertEquals(System.getProperty("java.version"), variables.get("javaVers"));
		assertEquals(System.getProperty("os.name"), variables.get("osName"));
		long maxMem = Long.parseLong((String) variables.get("maxMem"));
		assertTrue(maxMem > 0 && maxMem <= 1024);
		assertEquals(false, variables.get("serverInstall"));
		assertEquals(true, variables.get("clientInstall"));
	}
}
