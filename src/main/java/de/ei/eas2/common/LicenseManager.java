package de.ei.eas2.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads an eas2.lic license file to tell which edition it names. The file is a
 * properties file that holds the license type under the key "license.type":
 * 0 is the connect version, 3 the mixer edition.
 */
public class LicenseManager {

	private static final int CONNECT_VERSION = 0;

	private boolean m_ReportErrors;
	private Integer m_LicenseType = null;

	/**
	 * @param reportErrors
	 *            report a license file that can't be read on standard error
	 */
	public LicenseManager(boolean reportErrors) {
		m_ReportErrors = reportErrors;
	}

	/**
	 * reads the license type from the license file; a missing or unreadable
	 * file, or one without a type, leaves no type
	 */
	public void readLicense(String path) {
		// Cleared first, so a failed read never keeps the type of an earlier file.
		m_LicenseType = null;
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			props.load(in);
			String type = props.getProperty("license.type");
			if (type != null) {
				// A type that is not a number, such as "x", throws NumberFormatException, an
				// IllegalArgumentException. The catch then leaves no type.
				m_LicenseType = Integer.valueOf(type.trim());
			}
		} catch (IOException | IllegalArgumentException e) {
			if (m_ReportErrors) {
				System.err.println("license file " + path + " not read: " + e);
			}
		}
	}

	/**
	 * @return true if the license read names the connect version
	 */
	public boolean isConnectVersion() {
		return m_LicenseType != null && m_LicenseType == CONNECT_VERSION;
	}
}
