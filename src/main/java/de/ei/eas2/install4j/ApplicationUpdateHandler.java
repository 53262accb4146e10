package de.ei.eas2.install4j;

import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;

import de.ei.eas2.common.LicenseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class contains all methods that deal with upgrades/downgrades or
 * re-installation. It is called as an installer action bean as well as from the
 * installer expression language. It also contains methods to transfer existing
 * configuration values from an old EAS2.properties configuration file to the new
 * installation and as initialization helper for the install4j UI
 */
public class ApplicationUpdateHandler {
	private InstallerContext m_InstallerContext = null;

	public ApplicationUpdateHandler(InstallerContext installerContext) {
		m_InstallerContext = installerContext;
	}

	/**
	 * returns true if
	 * <ul>
	 * <li>the installation-directory is marked as an "update directory" by
	 * install4j
	 * </ul>
	 * 
	 * AND
	 * <ul>
	 * <li>there is an "EAS2.properties" file in the installation-directory
	 * </ul>
	 * 
	 * @return true if it is an update
	 */
	public boolean isUpdate() {
		// Both conditions must hold: install4j's update marker alone is not enough without an
		// EAS2.properties left by the previous installation.
		File instDir = m_InstallerContext.getInstallationDirectory();
		File properties = new File(instDir.getPath(), "EAS2.properties");

		return ApplicationRegistry.isUpdateDirectory(instDir) && properties.exists();
	}

	/**
	 * returns true if
	 * <ul>
	 * <li>the installation-directory is not marked as an "update directory" by
	 * install4j
	 * </ul>
	 * 
	 * AND
	 * <ul>
	 * <li>there is an "EAS2.properties" file in the installation-directory
	 * </ul>
	 * 
	 * @return true if it is an non i4j update
	 */
	public boolean isNonI4jUpdate() {
		// The complement of isUpdate for a directory that has an EAS2.properties but no install4j
		// update marker, so at most one of the two is true for a given directory.
		File instDir = m_InstallerContext.getInstallationDirectory();
		File properties = new File(instDir.getPath(), "EAS2.properties");

		return !ApplicationRegistry.isUpdateDirectory(instDir) && properties.exists();
	}

	/**
	 * Compares the generation being installed (eas2.current.generation) with the installed one
	 * (eas2.generation). The defaults differ on purpose: a missing or unparsable value leaves
	 * current at 0 and last at -1, so the result is false unless both parse, e.g. "95" and "95"
	 * gives true.
	 */
	public boolean isSameGeneration() {
		String eas2CurrentGeneration = (String) m_InstallerContext.getVariable("eas2.current.generation");
		String eas2Generation = (String) m_InstallerContext.getVariable("eas2.generation");

		int currentGeneration = 0;
		int lastGeneration = -1;

		if (eas2CurrentGeneration != null) {
			try {
				currentGeneration = Integer.valueOf(eas2CurrentGeneration);				
			} catch (NumberFormatException e) {
			}
		}
		
		if (eas2Generation != null) {
			try {
				lastGeneration = Integer.valueOf(eas2Generation);				
			} catch (NumberFormatException e) {
			}
		}

		return currentGeneration == lastGeneration;
	}

	/**
	 * returns true if
	 * <ul>
	 * <li>eas2.generation (variable contains installed software generation number) is less
	 * than referenceGeneration
	 * </ul>
	 * 
	 * @return true if eas2.generation is less than referenceGeneration
	 */
	public boolean isLastGeneationLessThan(int referenceGeneration) {
		// A missing or unparsable eas2.generation counts as -1, so this returns true for any
		// referenceGeneration of 0 or more, e.g. with no variable set and a reference of 94 it
		// returns true.
		String eas2Generation = (String) m_InstallerContext.getVariable("eas2.generation");
		
		int lastGeneration = -1;
		if (eas2Generation != null) {
			try {
				lastGeneration = Integer.valueOf(eas2Generation);				
			} catch (NumberFormatException e) {
			}
		}

		return (lastGeneration < referenceGeneration);
	}

	/**
	 * returns true if
	 * <ul>
	 * <li>the license file in the installation directory is a connect version
	 * license file
	 * </ul>
	 * 
	 * @return true for connect version
	 */
	public boolean isConnectVersion() {
		// The license file is read on every call, and no file check is made here, so the result
		// for a missing eas2.lic depends on LicenseManager.
		File instDir = m_InstallerContext.getInstallationDirectory();
		File licFile = new File(instDir.getPath(), "eas2.lic");

		LicenseManager lm = new LicenseManager(false);
		lm.readLicense(licFile.getAbsolutePath());

		return lm.isConnectVersion();
	}

	/**
	 * returns true if
	 * <ul>
	 * <li>the license-type, with which the current version was installed, is: 0
	 * (connect version)
	 * </ul>
	 * The installer must have been run in an installation directory with an
	 * existing eas2.lic license file to have this variable filled
	 * 
	 * @return true if it was installed as connect version
	 */
	public boolean wasInstalledAsConnectVersion() {
		// The cast requires licenseType to be stored as an Integer; a String value would throw
		// ClassCastException.
		Integer licenseType = (Integer) m_InstallerContext.getVariable("licenseType");
		if (licenseType == null) { // this happens always, when installing from
					   // in clean/empty directories --> default case
			return false;
		}

		// Unboxing is safe here because null was handled above.
		return (licenseType == 0);
	}

	/**
	 * returns true if
	 * <ul>
	 * <li>the license-type, with which the current version was installed, is: 3
	 * (mixer edition)
	 * </ul>
	 * The installer must have been run in an installation directory with an
	 * existing eas2.lic license file to have this variable filled
	 * 
	 * @return true if it was installed as mixer edition
	 */
	public boolean wasInstalledAsMixerEdition() {
		Integer licenseType = (Integer) m_InstallerContext.getVariable("licenseType");
		if (licenseType == null) { // this happens always, when installing from
					   // in clean/empty directories --> default case
			return false;
		}

		return (licenseType == 3);
	}

	/**
	 * returns true if
	 * <ul>
	 * <li>the current installation is NOT a connect version
	 * </ul>
	 * 
	 * @return false for connect version
	 */
	public boolean isEnterpriseVersion() {
		// Every license that is not connect counts as enterprise, including an unreadable one if
		// isConnectVersion returns false for it.
		return !isConnectVersion();
	}

	/**
	 * set default properties and fill installer variables for broker settings
	 * on a fresh installation
	 * <ul>
	 * <li>the config host default differs if the server software is installed
	 * </ul>
	 * 
	 * @throws UnknownHostException
	 */
	public void setProperties(boolean serverInst) throws UnknownHostException {
		// set default values from fresh installation in any case
		// these values are presented in the corresponding installer pages
		InetAddress addr = InetAddress.getLocalHost();
		// The local host lookup in InetAddress.getLocalHost can throw UnknownHostException, and
		// then no variable in this method is set.
		m_InstallerContext.setVariable("connectionHttpHost", addr.getHostName());
		m_InstallerContext.setVariable("connectionHttpPort", "5080");
		
		// The health check port defaults to the same value as the HTTP port, 5080.
		m_InstallerContext.setVariable("connectionHealthCheckPort", "5080");

		// connection to config --> only pre fill host with localhost if
		// server component is installed, to be able to connect to config
		// core directly (or leave "hostname" as value in case of server
		// part not installed)
		m_InstallerContext.setVariable("connectionConfigHost", 
				(serverInst) ? "localhost" : "hostname");

		// Ports are stored as strings, the same type loadProperties stores, so installer pages see
		// one type either way.
		m_InstallerContext.setVariable("connectionConfigPort", "5070");

		m_InstallerContext.setVariable("connectionConfigPassword", "password");

		m_InstallerContext.setVariable("restServicePort", "5060");

		// HSQLDB is the default database
		m_InstallerContext.setVariable("isHsqldb", true);
	}

	/**
	 * read settings from current EAS2.properties configuration file and store
	 * them in installer variables
	 * 
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void loadProperties() throws FileNotFoundException, IOException {
		// Must run after setProperties: keys that older files may lack (health check port, rest
		// port) only override the defaults when present.
		Eas2PropertyReader props = new Eas2PropertyReader(m_InstallerContext.getInstallationDirectory());

		// Broker & URL
		String connectionHttpHost = props.getValue("connection.http.host");
		// Unlike the optional keys below, these keys are copied unconditionally, so a missing key
		// sets the variable to null.
		m_InstallerContext.setVariable("connectionHttpHost", connectionHttpHost);

		String connectionHttpPort = props.getValue("connection.http.port");
		m_InstallerContext.setVariable("connectionHttpPort", connectionHttpPort);

		// member not available in old configs, so check explicitely
		String connectionHealthCheckPort = props.getValue("connection.healthcheck.port");
		if (connectionHealthCheckPort != null) {
			m_InstallerContext.setVariable("connectionHealthCheckPort", connectionHealthCheckPort);
		}
		
		String connectionConfigHost = props.getValue("connection.config.host");
		m_InstallerContext.setVariable("connectionConfigHost", connectionConfigHost);

		String connectionConfigPort = props.getValue("connection.config.port");
		m_InstallerContext.setVariable("connectionConfigPort", connectionConfigPort);

		String connectionConfigPassword = props.getValue("connection.config.password");
		m_InstallerContext.setVariable("connectionConfigPassword", connectionConfigPassword);

		// rest service
		// set only if it is a new property that is present in the EAS2.properties
		// file otherwise use the current default value for a new installation
		String restServicePort = props.getValue("rest.service.port");
		if (restServicePort != null) {
			m_InstallerContext.setVariable("restServicePort", restServicePort);
		}

		// database is HSQLDB unless another JDBC URL is configured
		boolean isHsqldb = true;
		String jdbcUrl = props.getValue("database.url");
		if (jdbcUrl != null) {
			isHsqldb = jdbcUrl.startsWith("jdbc:hsqldb:");
		}
		m_InstallerContext.setVariable("isHsqldb", isHsqldb);
	}

	/**
	 * pre select installation components, such as installation types/modules or
	 * client/server
	 */
	public void preSelectComponents() {

		// by default install the server
		InstallationComponentSetup serverCore = m_InstallerContext.getInstallationComponentById("1161");
		// Server components may be absent from the installer, so they are null-checked.
		if (serverCore != null) {
			serverCore.setSelected(true);
		}

		// ... without eProvider-Module
		InstallationComponentSetup serverEdiStar = m_InstallerContext.getInstallationComponentById("1323");
		if (serverEdiStar != null) {
			serverEdiStar.setSelected(false);
		}

		// ... without MySQL driver
		InstallationComponentSetup serverMySQL = m_InstallerContext.getInstallationComponentById("1440");
		if (serverMySQL != null) {
			serverMySQL.setSelected(false);
		}

		// by default install the GUI
		InstallationComponentSetup clientGUI = m_InstallerContext.getInstallationComponentById("1160");
		// Not null-checked: component 1160 must exist, or this throws NullPointerException.
		clientGUI.setSelected(true);
	}

	/**
	 * updates installer component selection while it is run as cluster edition
	 * 
	 * @param configNode
	 */
	public void updateComponentSelectionForClusterEdition(boolean configNode) {
		// Cluster Edition has no default-JDBC support, so a selection of a DBMS
		// module is mandatory
		boolean mySqlSelected = false;
		// In cluster mode a MySQL module is forced on, with a message, because there is no default
		// JDBC; if component 1440 is absent nothing is forced.
		InstallationComponentSetup serverMySQL = m_InstallerContext.getInstallationComponentById("1440");
		if (serverMySQL != null) {
			mySqlSelected = serverMySQL.isSelected();
		}
		if (mySqlSelected == false) {
			if (serverMySQL != null) {
				Util.showMessage(m_InstallerContext.getMessage("Components.Server.MySQL.Add"));
				serverMySQL.setSelected(true);
			}
		}

		// Cluster Edition always runs the server 
		// Note: this cannot be deselected at all (also not for client-installation)
		InstallationComponentSetup serverCore = m_InstallerContext.getInstallationComponentById("1161");
		// clientGUI is dereferenced below without a null check, so component 1160 must exist.
		InstallationComponentSetup clientGUI = m_InstallerContext.getInstallationComponentById("1160");
		if (serverCore != null) {
			if (!serverCore.isSelected()) {
				Util.showMessage(m_InstallerContext.getMessage("Components.Server.Core.Add"));
				serverCore.setSelected(true);
			}
		}

		// if this node is a "Config node" then the GUI must be installed
		if (configNode) {
			// Each forced change is announced before it is applied, and only when the selection
			// actually changes.
			if (!clientGUI.isSelected()) {
				Util.showMessage(m_InstallerContext.getMessage("Components.Server.GUI.Add"));
				clientGUI.setSelected(true);
			}
		} else {
			// in case of not a config node the GUI is removed
			if (clientGUI.isSelected()) {
				Util.showMessage(m_InstallerContext.getMessage("Components.Server.GUI.Remove"));
				clientGUI.setSelected(false);
			}
		}
	}

}
