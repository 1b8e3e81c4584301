package com.lanrolin.cmpp;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * 配制属性类
 */
public class CmppConfig {
	private static String smgIp = null;
	private static int    smgPort = 0;
	private static int    cmppVersion = 0;
	private static String corpId = null;
	private static String spCode = null;
	private static String spPassword = null;
	private static int debugLevel = 0;
	private static long activeTime1 = 0;
	private static long activeTime2 = 0;

	private static ResourceBundle bundle = null;
	
	//~ Constructors
	public CmppConfig() {
	}
	
	/**
	 * load config from sms.properties
	 *
	 */
	public static void load() {
		// If any required key (smgip, smgport, cmppversion, corpid, spcode) is missing or fails to
		// parse, the process ends.
		try {
			bundle = ResourceBundle.getBundle("sms",
					Locale.getDefault());
			smgIp = bundle.getString("smgip");
			smgPort = Integer.parseInt(bundle.getString("smgport"));
			String version = bundle.getString("cmppversion");
			// Any value starting with "3", such as "3.0", selects version 3. Everything else
			// selects 2.
			if (version!=null && version.startsWith("3")) {
				cmppVersion = 3;
			} else {
				cmppVersion = 2;
			}
			corpId = bundle.getString("corpid");
			spCode = bundle.getString("spcode");
		} catch (Exception e) {
			System.out.println("Exception in sms.properties: " + e.getMessage());
			System.exit(0);
		}
		
		// Optional keys are read in order, and the first failure skips the rest. For example, if
		// only activetime2 is missing, sppasswd and activetime1 keep the values read, activetime2
		// becomes 60000 and debuglevel becomes 5.
		try {
			spPassword = bundle.getString("sppasswd");
			activeTime1 = Long.parseLong(bundle.getString("activetime1"));
			activeTime2 = Long.parseLong(bundle.getString("activetime2"));
			
			debugLevel = Integer.parseInt(bundle.getString("debuglevel"));
		} catch (Exception e) {
			System.out.println("Exception in sms.properties: " + e.getMessage());
			// the defaults take the place of the keys that were not read
			spPassword = (spPassword == null) ? "8888" : spPassword;
			activeTime1 = (activeTime1 == 0) ? 60000 : activeTime1;
			activeTime2 = (activeTime2 == 0) ? 60000 : activeTime2;
			debugLevel = 5;
		}
	}
	
	/**
	 * find value by key from sms.properties
	 * @param key
	 * @return
	 */
	public static String lookupProperty(String key) {
		// Returns null for an unknown key, and also before load() has run, since the exception is
		// swallowed.
		String value = null;
		try {
			value = bundle.getString(key);
		} catch(Exception e) {
			
		}
		return value;
	}
	
	/**
	 * get activetime2 from sms.properties
	 * @return
	 */
	public static long getActiveTime2() {
		return activeTime2;
	}
	
	/**
	 * get smg ip from sms.properties
	 * @return
	 */
	public static String getSmgIp() {
		return smgIp;
	}
	
	/**
	 * get smg port from sms.properties
	 * @return
	 */
	public static int getSmgPort() {
		return smgPort;
	}
	
	/**
	 * get cmpp version
	 * @return
	 */
	public static int getCmppVersion() {
		return cmppVersion;
	}
	
	/**
	 * get corp id
	 * @return
	 */
	public static String getCorpId() {
		return corpId;
	}
	
	/**
	 * get sp code
	 * @return
	 */
	public static String getSpCode() {
		return spCode;
	}
	
	/**
	 * get sp password
	 * @return
	 */
	public static String getSpPassword() {
		return spPassword;
	}

	/**
	 * get debug level from sms.properties
	 * @return
	 */
	public static int getDebugLevel() {
		return debugLevel;
	}
	
	/**
	 * get activetime1 from sms.properties
	 * @return
	 */
	public static long getActiveTime1() {
		return activeTime1;
	}
	
	
}
