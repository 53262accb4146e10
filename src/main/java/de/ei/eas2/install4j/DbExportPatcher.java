package de.ei.eas2.install4j;

import com.install4j.api.Util;
import com.install4j.api.context.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * This class is called to patch old database export files so that they
 * match the current database schema.
 */
public class DbExportPatcher {
	
	private Context context;
	
	private static final int PROVIDER_UNDEFINED = -1;
	private static final int PROVIDER_E_INTEGRATION = 0;
	private static final int PROVIDER_COMPUDATA = 1;
	private static final int PROVIDER_TELEDIN = 2;
		
	/**
	 * Filled from eas2.previous.generation in the constructor; a null or non-numeric value makes
	 * Integer.parseInt throw there.
	 */
	private int generation = 0;
	private int providerId = PROVIDER_UNDEFINED;
	private String providerString = null;
	
	private boolean mustUpgradeProviderLogic = false;	
	
	/**
	 * Each pattern has three groups so the matched column token can be swapped while the text
	 * around it is kept.
	 */
	private Pattern patternMail = Pattern.compile("(?m)(^insert into MAILSRV.*)(,USER,)(.*values.*$)");
	private Pattern patternTransaction = Pattern.compile("(?m)(^insert into TRANSACTION.*)(,SIZE,)(.*values.*$)");
	private Pattern patternMultiFile = Pattern.compile("(?m)(^insert into MULTIFILE.*)(,SIZE\\))(.*values.*$)");
	/**
	 * The server id pattern only matches lines that end in 'null'), i.e. the last value of the
	 * insert.
	 */
	private Pattern patternTransactionServerId = Pattern.compile("(?m)(^insert into TRANSACTION.*)('null'\\))");
	private Pattern patternPartner = Pattern.compile("(?m)(^insert into PARTNER.*)(,COMPRESS,)(.*values.*$)");	
	
	private Pattern patternPartnerSingleProvider = Pattern.compile("(?m)(^insert into PARTNER.*values.*)(_DEFAULT_)(.*$)");
	private Pattern patternPartnerMultiProvider = Pattern.compile("(?m)(^insert into PARTNER.*values.*$)");	
					
	public DbExportPatcher(Context context) {
		Util.logInfo(context, "creating DbExportPatcher ...");
		
				
		this.context = context;
		
		// get installer provider selection
		providerId = (Integer) context.getVariable("connectConfiguration");
		// get 0..n string value using provider id 
		switch (providerId) {
			case PROVIDER_E_INTEGRATION: 
				providerString = "EDICC"; 
				break;
			case PROVIDER_COMPUDATA: 
				providerString = "COMPUDATA-DL"; 
				break;
			case PROVIDER_TELEDIN: 
				providerString = "TELEDINCC"; 
				break;
			default: 
				// An unknown id still gets a placeholder string, but the patch logic only uses it
				// when providerId is not PROVIDER_UNDEFINED.
				providerString = "-UNKNOWN-"; break;
		}
		Util.logInfo(context, "DbExportPatcher - providerId set to: " + 
				providerId);
		Util.logInfo(context, "DbExportPatcher - providerString set to: " + 
				providerString);
		
		
		// get EAS2 database version from previous installation
		generation = Integer.parseInt((String) context.getVariable("eas2.previous.generation"));						
		
		/*
		 * If former generation is lower than 94 then patch the database export
		 * file to the multi provider logic.
		 */
		mustUpgradeProviderLogic = (generation < 94);
		
		
		
		Util.logInfo(context, "DbExportPatcher - installed software generation: " + 
				generation);		
		Util.logInfo(context, "DbExportPatcher - must upgrade provicer logic: " + 
				mustUpgradeProviderLogic);
				
	}
	
	
	public boolean patch() {
		try {
	     	// get export file in old EAS2 install dir to patch
	    	File dbExportFile = new File(context.getInstallationDirectory()+"/db/eas2.dbexport");	     	
	    	
	    	patchExportFile(dbExportFile);
	    	return true;
		}
		catch(IOException e) {
			Util.showMessage(e.getMessage());
			return false;
		}
		
	}
	
	private void patchExportFile(File dbExportFile) throws IOException {
		// The temp file is made in the same directory so the final rename stays on one file
		// system.
		File tempFile = File.createTempFile("TEMP", "SQL", dbExportFile.getParentFile());
		
		int transactionRecordCount = 0;
		
	    try (BufferedReader in = new BufferedReader(new FileReader(dbExportFile));
	        PrintWriter out = new PrintWriter(new FileWriter(tempFile))) {
	        String line;
          
	        // Rewrites happen in a fixed order and most of them end the line with continue, so at
	        // most one of them applies; the PARTNER COMPRESS rename is the exception and falls
	        // through to the provider handling.
	        while ((line = in.readLine()) != null) {


	        	// check for each known db update one by one and patch as needed
	        	
	        	// count TRANSACTION records, log all other lines
	    		if (line.startsWith("insert into TRANSACTION")) {
	    			// TRANSACTION lines are only counted, not logged, since there can be very many
	    			// of them.
	    			transactionRecordCount++;
	    		} else {
	    			Util.logInfo(context, "DbExportPatcher - read line: " + line);
	    		}
	        	
	        	// use correct column name in MAILSRV INSERT statements
	            Matcher m = patternMail.matcher(line);
	            if (m.matches()) {
	    			Util.logInfo(context, 
	    					"DbExportPatcher - USER --> LOGIN");
	    			out.println(m.group(1) + ",LOGIN," + m.group(3));
	    			// goto next line (no other patchwork on this line)
	    			continue;
	            } 	        	
	        	// use correct column name in TRANSACTION INSERT statements
	            m = patternTransaction.matcher(line);
	            if (m.matches()) {
	    			Util.logInfo(context, 
	    					"DbExportPatcher - SIZE --> SIZ");
	    			out.println(m.group(1) + ",SIZ," + m.group(3));
	    			// goto next line (no other patchwork on this line)
	    			continue;
	            } 
	            
	        	// use correct column name in MULTIFILE INSERT statements
	            m = patternMultiFile.matcher(line);
	            if (m.matches()) {
	    			Util.logInfo(context, 
	    					"DbExportPatcher - SIZE --> SIZ");
	    			out.println(m.group(1) + ",SIZ)" + m.group(3));
	    			// goto next line (no other patchwork on this line)
	    			continue;
	            } 	
	            
	        	// switch default server ID to 1
	            m = patternTransactionServerId.matcher(line);
	            if (m.matches()) {
	    			Util.logInfo(context, 
	    					"DbExportPatcher - setting server id to 1");
	    			out.println(m.group(1) + "'1')");
	    			// goto next line (no other patchwork on this line)
	    			continue;
	            } 	        	
		            	
	        	// rename PARTNER.COMPRESS to PARTNER.COMPRS
		        m = patternPartner.matcher(line);
		        if (m.matches()) {
		        	Util.logInfo(context, 
		        			"DbExportPatcher - COMPRESS --> COMPRS");
		        	line = m.group(1) + ",COMPRS," + m.group(3);
		        }
		        
	        	//
	        	// Multi-Provider handling
	        	//
		        if (mustUpgradeProviderLogic) {
		        	
		        	//
		        	// upgrade old style single provider logic
		        	// --> replace dummy _DEFAULT_ with selected provider name
		        	//
		        	
		        	if (providerId != PROVIDER_UNDEFINED) {
			            // For generations below 94, the _DEFAULT_ placeholder in a PARTNER line
			            // becomes the selected provider name, e.g. EDICC for id 0.
			            m = patternPartnerSingleProvider.matcher(line);
			            if (m.matches()) {
			    			Util.logInfo(context, 
			    					"DbExportPatcher - patching old style single provider partner record");
			    			out.println(m.group(1) + providerString + m.group(3));
			    			// goto next line (no other patchwork on this line)
			    			continue;
			            }
		        	}
		        	
		        	//
		        	// special handling e-integration
		        	// --> drop all old style partner records (multi-providers features), 
		        	// add predefined records afterwards
		        	if (providerId == PROVIDER_E_INTEGRATION) {
			        	// For e-integration every remaining old PARTNER line is dropped and
			        	// replaced by the fixed records written after the loop.
			        	m = patternPartnerMultiProvider.matcher(line);
			        	if (m.matches()) {
			        		Util.logInfo(context, 
			        				"DbExportPatcher - dropping partner record");
			        		// do not put line into output, goto next line 
			        		continue;
			        	}
		        	}
		        }
		        out.println(line);
	        }
	        
			Util.logInfo(context, "DbExportPatcher - number of parsed transaction lines: " + 
					transactionRecordCount);
	        
	        
	        // handle insertion of new partner records once for e-integration based on
	        // database version and selected provider
	        if (mustUpgradeProviderLogic && (providerId == PROVIDER_E_INTEGRATION)) {
	        	Util.logInfo(context, 
	        			"DbExportPatcher - updating/adding e-integration partner records");
	        	// add at the end to override possibly existing dummy files 
	        	// on rows with same primary keys!!! 
	        	out.println("update PARTNER set SERVER = '203.0.113.10', PORTNO = 5080, URI = '/as2in'");
	        	// leave password blank in import script
	        	out.println("insert into PARTNER values (null,'EDICC-TEST',null,null,'','E-I',0,'e-integration',null,null,null,null,null,'SHA1',null,null,0,null,0,0,null,null,'203.0.113.10',5088,'/as2in',1,0,0,null,null,null,null,null,0,0,0,0,0,null,1,null,'1,3,10',1,'e-integration EDI CC TEST',0,0,0,null,1,0,0,0,0,0,0)");
	        	out.println("insert into PARTNER values (null,'EDIESKER',null,null,'','E-I',0,'e-integration',null,null,null,null,null,'SHA1',null,null,0,null,0,0,null,null,'203.0.113.11',5080,'/as2in',1,0,0,null,null,null,null,null,0,0,0,0,0,null,1,null,'1,3,10',1,'Esker EDI CC',0,0,0,null,1,0,0,0,0,0,0)");
	        	out.println("insert into PARTNER values (null,'EDIESKER-TEST',null,null,'','E-I',0,'e-integration',null,null,null,null,null,'SHA1',null,null,0,null,0,0,null,null,'203.0.113.12',5080,'/as2in',1,0,0,null,null,null,null,null,0,0,0,0,0,null,1,null,'1,3,10',1,'Esker EDI CC TEST',0,0,0,null,1,0,0,0,0,0,0)");
	        }
	        
	    }
		

		
		// replace old file with patched version of it
		dbExportFile.delete();
		// The return values of delete and renameTo are not checked, so a failed swap does not
		// raise an IOException.
		tempFile.renameTo(dbExportFile);
        
    }

}
