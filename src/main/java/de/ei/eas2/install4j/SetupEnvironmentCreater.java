package de.ei.eas2.install4j;

import com.install4j.api.SystemInfo;
import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallationComponentSetup;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This class is used during installation to create so called environment
 * variables in the installer and to write them to the local disk so that they
 * exist as external information also after the installation
 * 
 */
public class SetupEnvironmentCreater {

	private Context context;

	public SetupEnvironmentCreater(Context context) {
		this.context = context;
	}

	/*
	 * Writes the Java and OS environment to a .setup file in the
	 * installation directory
	 */
	public boolean create_dot_setup() {

		try {
			String home = System.getProperty("java.home");
			String vers = System.getProperty("java.version");
			String name = System.getProperty("os.name");

			// use try-with resource to close stream in any case even if an
			// exception occurs
			try (PrintStream out = new PrintStream(new FileOutputStream(context.getInstallationDirectory() + "/.setup"))) {

				out.println("JAVA_BIN='" + home + "/bin/java'");
				out.println("JAVA_VERS='" + vers + "'");
				out.println("OS_NAME='" + name + "'");
			}
			return true;
		} catch (FileNotFoundException e) {
			Util.showMessage(e.getMessage());
			return false;
		}
	}

	/* create global environment variables in the installer context */
	public boolean create_environment() {
		// set all environment variables in installer context
		// so that installer scripts can access them ...
		context.setVariable("javaHome", System.getProperty("java.home"));
		context.setVariable("javaVers", System.getProperty("java.version"));
		context.setVariable("osName", System.getProperty("os.name"));

		long maxMem = 1024;

		// limit to half of the physical memory (in MB)
		if (Util.isMacOS() || Util.isWindows() || Util.isLinux()) {
			// Half the physical memory in MB, capped at 1024. For example, 16 GiB gives 8192, so
			// 1024 is kept, and 1 GiB gives 512. On other platforms it stays at 1024.
			long halfMem = SystemInfo.getPhysicalMemory() / 2 / 1024 / 1024;
			if (halfMem < maxMem) {
				maxMem = halfMem;
			}
		}
		context.setVariable("maxMem", String.valueOf(maxMem));

		// check installation components and store this information in
		// environment
		// variables as well
		InstallationComponentSetup serverCore = context.getInstallationComponentById("1161");
		boolean serverInstall = false;
		if (serverCore != null) {
			serverInstall = serverCore.isSelected();
		}
		InstallationComponentSetup gui = context.getInstallationComponentById("1160");
		// Component 1160 is not null-checked here, unlike 1161.
		boolean clientInstall = gui.isSelected();

		context.setVariable("serverInstall", serverInstall);
		context.setVariable("clientInstall", clientInstall);

		return true;
	}

}
