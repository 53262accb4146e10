package de.ei.eas2.install4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/*
* This class is created during installation to read data from the current
* EAS2.properties file and provide a string representation of value by key 
*/
public class Eas2PropertyReader {

	//
	// member variables
	//
	private PropertyResourceBundle propResBundle = null;
	
	
	//
	// constructor
	//
	public Eas2PropertyReader(File dir)  
			throws FileNotFoundException, IOException {
		
		try (FileInputStream in = 
				new FileInputStream(
					dir.getPath() + 
					File.separator +
					"EAS2.properties")) {
			// The file is read once here; getValue then only queries the loaded bundle.
			propResBundle = new PropertyResourceBundle(in);
		}
	}
	
	//
	// public methods
	//
	public String getValue(String key) {
		String result = null;
		
		try {
			// A missing key returns null instead of throwing, and callers test for null to keep
			// their defaults.
			result = propResBundle.getString(key);
		}
		catch (MissingResourceException me) {
			// key not present ...
			result = null;
		}
		
		return result;
	}
	
	
	
}
