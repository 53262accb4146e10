/*
 * Checks that DbExportPatcher rewrites db/eas2.dbexport in the installation directory line by
 * line. It renames columns, fills 'null' server ids and changes partner rows depending on
 * connectConfiguration and eas2.previous.generation. Each test writes an export, builds a patcher
 * over a context holding just those two variables, runs patch() and reads the file back. patch()
 * is expected to return true after patching and false when there is no export.
 */
package de.ei.eas2.install4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbExportPatcherTest {

	/**
	 * Both rows use the column name COMPRESS, which every patch run is expected to rename to
	 * COMPRS.
	 */
	static final String PARTNER_DEFAULT = "insert into PARTNER (ID,COMPRESS,NAME) values (1,0,'_DEFAULT_')";
	static final String PARTNER_OLD = "insert into PARTNER (ID,COMPRESS,NAME) values (2,0,'OLD')";

	@TempDir
	Path dir;

	InstallerStandIn host;

	@BeforeEach
	void setUp() {
		host = new InstallerStandIn(dir.toFile());
	}

	@AfterEach
	void tearDown() {
		host.close();
	}

	/**
	 * provider goes in as an Integer, the type InstallerStandIn.main also gives
	 * connectConfiguration.
	 */
	private DbExportPatcher patcher(int provider, String generation) throws Exception {
		Map<String, Object> variables = new HashMap<>();
		variables.put("connectConfiguration", provider);
		variables.put("eas2.previous.generation", generation);
		return new DbExportPatcher(InstallerStandIn.context(dir.toFile(), variables));
	}

	/**
	 * Writes the lines, requires patch() to report success, and returns every line afterwards, so
	 * tests compare the whole file in order.
	 */
	private List<String> patch(int provider, String generation, String... lines) throws Exception {
		Path export = dir.resolve("db/eas2.dbexport");
		Files.createDirectories(export.getParent());
		Files.write(export, List.of(lines));
		assertTrue(patcher(provider, generation).patch());
		return Files.readAllLines(export);
	}

	/**
	 * Provider 1 at generation 93 renames USER to LOGIN, SIZE to SIZ and COMPRESS to COMPRS, and
	 * turns the server id 'null' into '1'. The _DEFAULT_ partner gets this provider's name, and
	 * lines of other tables stay as they were.
	 */
	@Test
	void columnsServerIdAndSingleProvider() throws Exception {
		List<String> patched = patch(1, "93",
				"insert into MAILSRV (ID,USER,HOST) values (1,'u','h')",
				"insert into TRANSACTION (ID,SIZE,SRV) values (1,9,'x')",
				"insert into MULTIFILE (ID,SIZE) values (1,9)",
				"insert into TRANSACTION (ID,SRV) values (2,'null')",
				PARTNER_DEFAULT,
				"insert into OTHER values (1)");
		assertEquals(List.of(
				"insert into MAILSRV (ID,LOGIN,HOST) values (1,'u','h')",
				"insert into TRANSACTION (ID,SIZ,SRV) values (1,9,'x')",
				"insert into MULTIFILE (ID,SIZ) values (1,9)",
				"insert into TRANSACTION (ID,SRV) values (2,'1')",
				"insert into PARTNER (ID,COMPRS,NAME) values (1,0,'COMPUDATA-DL')",
				"insert into OTHER values (1)"), patched);
	}

	/**
	 * With provider 0 the default partner gets another name, the old partner's line becomes an
	 * update statement, and five lines come out of two.
	 */
	@Test
	void eIntegrationReplacesOldPartners() throws Exception {
		List<String> patched = patch(0, "93", PARTNER_DEFAULT, PARTNER_OLD);
		assertEquals("insert into PARTNER (ID,COMPRS,NAME) values (1,0,'EDICC')", patched.get(0));
		assertTrue(patched.get(1).startsWith("update PARTNER set"));
		assertEquals(5, patched.size());
	}

	/**
	 * From generation 94 on, provider 0 leaves both partner rows as given apart from the column
	 * rename.
	 */
	@Test
	void noProviderChangeFromGeneration94() throws Exception {
		assertEquals(List.of(PARTNER_DEFAULT.replace("COMPRESS", "COMPRS"), PARTNER_OLD.replace("COMPRESS", "COMPRS")),
				patch(0, "94", PARTNER_DEFAULT, PARTNER_OLD));
	}

	@Test
	void missingExportIsNotPatched() throws Exception {
		assertFalse(patcher(1, "93").patch());
	}
}
