package de.ei.eas2.install4j;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.install4j.api.context.InstallerContext;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationUpdateHandlerTest {

	@TempDir
	Path dir;

	@Test
	void editionFromLicenseFile() throws Exception {
		InstallerContext context = mock(InstallerContext.class);
		when(context.getInstallationDirectory()).thenReturn(dir.toFile());
		ApplicationUpdateHandler handler = new ApplicationUpdateHandler(context);

		assertTrue(handler.isEnterpriseVersion(), "no eas2.lic");

		Path lic = dir.resolve("eas2.lic");
		Files.writeString(lic, "license.type=0\n");
		assertTrue(handler.isConnectVersion());
		assertFalse(handler.isEnterpriseVersion());

		Files.writeString(lic, "license.type=3\n");
		assertFalse(handler.isConnectVersion());
		assertTrue(handler.isEnterpriseVersion());
	}
}
