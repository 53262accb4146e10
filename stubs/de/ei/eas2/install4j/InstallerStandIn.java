/*
 * Stand-in for the install4j installer and for Windows, not part of the product. It hands in
 * the InstallerContext as the installer does (a Mockito mock backed by a map), and with
 * Mockito's mockStatic stands in for the three host services that only answer inside a running
 * installer on Windows: ApplicationRegistry.isUpdateDirectory, Util.showMessage and
 * WinFileSystem.getSpecialFolder. Everything else is the real install4j runtime.
 */
package de.ei.eas2.install4j;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.mockito.MockedStatic;

public class InstallerStandIn implements AutoCloseable {

	static final String[] COMPONENTS = { "1160", "1161", "1323", "1440" };
	static final List<String> INTEGER_VARIABLES = List.of("licenseType", "connectConfiguration");

	final MockedStatic<ApplicationRegistry> registry = mockStatic(ApplicationRegistry.class, CALLS_REAL_METHODS);
	final MockedStatic<Util> util = mockStatic(Util.class, CALLS_REAL_METHODS);
	final MockedStatic<WinFileSystem> windows = mockStatic(WinFileSystem.class, CALLS_REAL_METHODS);

	/**
	 * @param windowsRoot
	 *            holds the special folders, in User/ and AllUsers/, e.g. User/DESKTOP
	 */
	public InstallerStandIn(File windowsRoot) {
		// the installer leaves its .install4j folder in what it installed
		registry.when(() -> ApplicationRegistry.isUpdateDirectory(any()))
				.thenAnswer(i -> new File((File) i.getArgument(0), ".install4j").isDirectory());
		// printed, as a console installer does
		util.when(() -> Util.showMessage(any())).thenAnswer(i -> {
			// This only prints to standard output. install4j's Util.showMessage shows the message
			// to the user, in a dialog when the installer runs with a GUI.
			System.out.println((String) i.getArgument(0));
			return null;
		});
		// This gives windowsRoot/User/<folder>, or AllUsers/<folder> when the flag is true, not
		// the real Windows folder. For example, DESKTOP for the current user gives User/DESKTOP.
		windows.when(() -> WinFileSystem.getSpecialFolder(any(), anyBoolean())).thenAnswer(i -> new File(windowsRoot,
				((boolean) i.getArgument(1) ? "AllUsers" : "User") + File.separator + i.getArgument(0)));
	}

	/**
	 * the installer's context: variables kept in the given map, the components 1160, 1161, 1323
	 * and 1440 (none selected), the messages of the custom localization file
	 */
	public static InstallerContext context(File installDir, Map<String, Object> variables) throws IOException {
		Properties messages = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("src/main/install4j/custom_en.utf8"))) {
			messages.load(in);
		}
		InstallerContext context = mock(InstallerContext.class);
		when(context.getInstallationDirectory()).thenReturn(installDir);
		when(context.getVariable(anyString())).thenAnswer(i -> variables.get(i.getArgument(0)));
		doAnswer(i -> variables.put(i.getArgument(0), i.getArgument(1))).when(context).setVariable(anyString(), any());
		when(context.getMessage(anyString())).thenAnswer(i -> messages.getProperty(i.getArgument(0)));
		for (String id : COMPONENTS) {
			InstallationComponentSetup component = mock(InstallationComponentSetup.class);
			boolean[] selected = { false };
			when(component.isSelected()).thenAnswer(i -> selected[0]);
			doAnswer(i -> selected[0] = i.getArgument(0)).when(component).setSelected(anyBoolean());
			when(context.getInstallationComponentById(id)).thenReturn(component);
		}
		return context;
	}

	@Override
	public void close() {
		registry.close();
		util.close();
		windows.close();
	}

	/**
	 * args: installation directory, Windows folder root, then installer variables as
	 * name=value; clusterConfigNode=true|false runs the cluster rules
	 */
	public static void main(String[] args) throws Exception {
		File installDir = new File(args[0]);
		Map<String, Object> variables = new TreeMap<>();
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			variables.put(pair[0], INTEGER_VARIABLES.contains(pair[0]) ? Integer.valueOf(pair[1]) : pair[1]);
		}
		Object clusterConfigNode = variables.remove("clusterConfigNode");

		try (InstallerStandIn host = new InstallerStandIn(new File(args[1]))) {
			InstallerContext context = context(installDir, variables);
			ApplicationUpdateHandler handler = new ApplicationUpdateHandler(context);

			handler.preSelectComponents();
			if (clusterConfigNode != null) {
				handler.updateComponentSelectionForClusterEdition(Boolean.parseBoolean((String) clusterConfigNode));
			}
			SetupEnvironmentCreater environment = new SetupEnvironmentCreater(context);
			environment.create_environment();
			System.out.println("create_dot_setup: " + environment.create_dot_setup());
			handler.setProperties(context.getInstallationComponentById("1161").isSelected());
			if (handler.isUpdate() || handler.isNonI4jUpdate()) {
				handler.loadProperties();
			}

			System.out.println("isUpdate: " + handler.isUpdate());
			System.out.println("isNonI4jUpdate: " + handler.isNonI4jUpdate());
			System.out.println("isSameGeneration: " + handler.isSameGeneration());
			System.out.println("isLastGeneationLessThan(94): " + handler.isLastGeneationLessThan(94));
			System.out.println("isConnectVersion: " + handler.isConnectVersion());
			System.out.println("isEnterpriseVersion: " + handler.isEnterpriseVersion());
			System.out.println("wasInstalledAsConnectVersion: " + handler.wasInstalledAsConnectVersion());
			System.out.println("wasInstalledAsMixerEdition: " + handler.wasInstalledAsMixerEdition());

			if (new File(installDir, "db/eas2.dbexport").exists()) {
				System.out.println("DbExportPatcher.patch: " + new DbExportPatcher(context).patch());
			}
			WindowsMenuCleanup.cleanup();

			variables.forEach((name, value) -> System.out.println("variable " + name + " = " + value));
			for (String id : COMPONENTS) {
				System.out.println("component " + id + " selected: " + context.getInstallationComponentById(id).isSelected());
			}
		}
	}
}
