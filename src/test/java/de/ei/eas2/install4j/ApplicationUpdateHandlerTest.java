/*
 * Checks ApplicationUpdateHandler against a context whose installer variables live in the plain
 * map variables, so a test can put a variable and read back what the handler set. Each test gets a
 * fresh temporary directory, InstallerStandIn, context and handler. InstallerStandIn treats a
 * directory holding a .install4j folder as an update directory, prints Util.showMessage texts and
 * maps Windows special folders under that directory. The handler is built once per test, yet
 * several tests change files or variables between asserts and expect each call to see the change.
 */
package de.ei.eas2.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationUpdateHandlerTest {

	/**
	 * JUnit makes a new empty directory for each test; it serves as the installation directory and
	 * as the root of the Windows special folders.
	 */
	@TempDir
	Path dir;

	/**
	 * The context reads and writes this map in getVariable and setVariable, so a put here is what
	 * the handler sees as an installer variable.
	 */
	Map<String, Object> variables = new HashMap<>();
	InstallerStandIn host;
	InstallerContext context;
	ApplicationUpdateHandler handler;

	@BeforeEach
	void setUp() throws Exception {
		host = new InstallerStandIn(dir.toFile());
		context = InstallerStandIn.context(dir.toFile(), variables);
		handler = new ApplicationUpdateHandler(context);
	}

	/**
	 * Closing releases the three static mocks; Mockito refuses a second mockStatic of a class
	 * still mocked on the same thread, so without this the next test's setUp would fail.
	 */
	@AfterEach
	void tearDown() {
		host.close();
	}

	private boolean selected(String id) {
		return context.getInstallationComponentById(id).isSelected();
	}

	/**
	 * A .install4j folder alone is no update. Adding EAS2.properties makes it an install4j update.
	 * Deleting the folder while EAS2.properties stays makes it the non-install4j kind, so the
	 * properties file decides whether there is an update and the folder decides which kind.
	 */
	@Test
	void updateNeedsPropertiesAndTellsMarker() throws Exception {
		Files.createDirectory(dir.resolve(".install4j"));
		assertFalse(handler.isUpdate(), "marker without EAS2.properties");
		assertFalse(handler.isNonI4jUpdate());

		// An empty file is enough for the test to expect an update.
		Files.writeString(dir.resolve("EAS2.properties"), "");
		assertTrue(handler.isUpdate());
		assertFalse(handler.isNonI4jUpdate());

		Files.delete(dir.resolve(".install4j"));
		assertFalse(handler.isUpdate());
		assertTrue(handler.isNonI4jUpdate());
	}

	/**
	 * Compares eas2.current.generation with eas2.generation: 95 and 95 are the same and not below
	 * 94, while 93 differs and is below 94.
	 */
	@Test
	void generations() {
		variables.put("eas2.current.generation", "95");
		variables.put("eas2.generation", "95");
		assertTrue(handler.isSameGeneration());
		assertFalse(handler.isLastGeneationLessThan(94));

		variables.put("eas2.generation", "93");
		assertFalse(handler.isSameGeneration());
		assertTrue(handler.isLastGeneationLessThan(94));

		// A generation that is not a number is expected to count as below 94 and not as the same
		// generation.
		variables.put("eas2.generation", "x");
		assertFalse(handler.isSameGeneration());
		assertTrue(handler.isLastGeneationLessThan(94));
	}

	/**
	 * Without eas2.lic the handler is expected to report the enterprise edition. Type 0 gives
	 * connect, and type 3 gives enterprise; the same file is rewritten and the same handler reads
	 * it again.
	 */
	@Test
	void editionFromLicenseFile() throws Exception {
		assertTrue(handler.isEnterpriseVersion(), "no eas2.lic");

		Path lic = dir.resolve("eas2.lic");
		Files.writeString(lic, "license.type=0\n");
		assertTrue(handler.isConnectVersion());
		assertFalse(handler.isEnterpriseVersion());

		Files.writeString(lic, "license.type=3\n");
		assertFalse(handler.isConnectVersion());
		assertTrue(handler.isEnterpriseVersion());
	}

	/**
	 * licenseType is put as an Integer, the type InstallerStandIn.main also gives it. With no
	 * variable both answers are false, 0 means connect, and 3 means mixer.
	 */
	@Test
	void editionRecordedAtInstallation() {
		assertFalse(handler.wasInstalledAsConnectVersion());
		assertFalse(handler.wasInstalledAsMixerEdition());

		variables.put("licenseType", 0);
		assertTrue(handler.wasInstalledAsConnectVersion());
		assertFalse(handler.wasInstalledAsMixerEdition());

		variables.put("licenseType", 3);
		assertFalse(handler.wasInstalledAsConnectVersion());
		assertTrue(handler.wasInstalledAsMixerEdition());
	}

	/**
	 * Ports are expected as Strings, not numbers, and isHsqldb as a Boolean.
	 */
	@Test
	void defaultsForFreshInstallation() throws Exception {
		handler.setProperties(false);
		assertEquals("hostname", variables.get("connectionConfigHost"));
		assertEquals("5080", variables.get("connectionHttpPort"));
		assertEquals("5080", variables.get("connectionHealthCheckPort"));
		assertEquals("5070", variables.get("connectionConfigPort"));
		assertEquals("password", variables.get("connectionConfigPassword"));
		assertEquals("5060", variables.get("restServicePort"));
		assertEquals(true, variables.get("isHsqldb"));

		// Passing true switches connectionConfigHost from "hostname" to "localhost"; the other
		// defaults are not checked again.
		handler.setProperties(true);
		assertEquals("localhost", variables.get("connectionConfigHost"));
	}

	/**
	 * setProperties runs first so the keys the file lacks still have defaults. The health check
	 * port keeps 5080 and the REST port keeps 5060, while the HTTP and config values come from the
	 * file. A mysql database.url is expected to set isHsqldb to false.
	 */
	@Test
	void loadPropertiesKeepsDefaultsOfMissingKeys() throws Exception {
		Files.writeString(dir.resolve("EAS2.properties"), "connection.http.host=as2\nconnection.http.port=6080\n"
				+ "connection.config.host=cfg\nconnection.config.port=6070\nconnection.config.password=pw\n"
				+ "database.url=jdbc:mysql://db/eas2\n");
		handler.setProperties(true);
		handler.loadProperties();

		assertEquals("as2", variables.get("connectionHttpHost"));
		assertEquals("6080", variables.get("connectionHttpPort"));
		assertEquals("cfg", variables.get("connectionConfigHost"));
		assertEquals("6070", variables.get("connectionConfigPort"));
		assertEquals("pw", variables.get("connectionConfigPassword"));
		assertEquals("5080", variables.get("connectionHealthCheckPort"));
		assertEquals("5060", variables.get("restServicePort"));
		assertEquals(false, variables.get("isHsqldb"));
	}

	/**
	 * Components 1323 and 1440 start selected; preSelectComponents is expected to select 1161 and
	 * 1160 and clear both of the others.
	 */
	@Test
	void preSelectComponents() {
		context.getInstallationComponentById("1323").setSelected(true);
		context.getInstallationComponentById("1440").setSelected(true);
		handler.preSelectComponents();

		assertTrue(selected("1161"));
		assertTrue(selected("1160"));
		assertFalse(selected("1323"));
		assertFalse(selected("1440"));
	}

	/**
	 * true selects 1440, 1161 and 1160, and a following false clears 1160. The messages are
	 * checked by their text from custom_en.utf8, fetched through context.getMessage.
	 */
	@Test
	void clusterEditionRules() {
		handler.updateComponentSelectionForClusterEdition(true);
		assertTrue(selected("1440"));
		assertTrue(selected("1161"));
		assertTrue(selected("1160"));

		handler.updateComponentSelectionForClusterEdition(false);
		assertFalse(selected("1160"));
		// each change announced once, when it is made
		host.util.verify(() -> Util.showMessage(context.getMessage("Components.Server.MySQL.Add")));
		// Verification runs after both calls, so an Add message shown again by the false call
		// would also fail the test.
		host.util.verify(() -> Util.showMessage(context.getMessage("Components.Server.Core.Add")));
		host.util.verify(() -> Util.showMessage(context.getMessage("Components.Server.GUI.Add")));
		host.util.verify(() -> Util.showMessage(context.getMessage("Components.Server.GUI.Remove")));
	}
}
