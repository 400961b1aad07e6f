/*
 * Reads the TFTP settings file under the server.home system property, copies recognised keys into
 * the static fields of TFTPConstants, and returns all settings as one pipe-delimited string.
 * modifyTFTPSettings rewrites one key in the same file between a stop run and a start run of the
 * batch script. Each run goes through tftpBatCmd, which waits for the process to finish and
 * reports its exit status.
 */
package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TFTPUtil {
	
	private static Logger tftpLogger = Logger.getLogger("OSDTFTPLogger");
	private static TFTPUtil tftpUtil = null;

	/**
	 * Lazily creates one shared instance; synchronized so that concurrent first calls cannot
	 * create two.
	 */
	public static synchronized TFTPUtil getInstance() {
		if (tftpUtil == null) {
			tftpUtil = new TFTPUtil();
		}
		return tftpUtil;
	}

	/**
	 * Fails if any key has an empty value, and the exception is logged and rethrown. For example,
	 * PORT=69 and MODE=octet give "PORT|69|MODE|octet|" with the keys in no fixed order, and the
	 * result keeps its trailing pipe because trim removes only whitespace.
	 */
	public String getTFTPParameters() throws Exception {
		try {
			String tftpConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf";
			Properties tftpProperties = getProperties(tftpConfFile);
			Set tftpPropertiesKeys = tftpProperties.keySet();
			
			// Runs before the empty-value check, so TFTPConstants may already be partly updated
			// when this method then throws.
			setTFTPConstants(tftpProperties, tftpPropertiesKeys);

			StringBuilder parameters = new StringBuilder();
			
			for (Object property : tftpPropertiesKeys) {
				Object value = tftpProperties.get(property);
				if (value != null && value.toString().length() > 0) {
					parameters.append(property).append("|").append(value).append("|");
				} else {
					throw new Exception("The value for property " + property + " is empty in " + tftpConfFile);
				}
				
			}
			tftpLogger.log(Level.INFO, "Parameters for TFTP Connection : " + parameters.toString());
			return parameters.toString().trim();
		} catch (Exception e) {
			tftpLogger.log(Level.WARNING, "Exception while fetching server info : ", e);
			throw e;
		}
	}
	
	/**
	 * Unknown keys are ignored. Numeric keys throw NumberFormatException on non-integer values,
	 * and keys handled earlier stay applied.
	 */
	public void setTFTPConstants(Properties tftpProperties, Set tftpPropertiesKeys) throws Exception {
		for (Object property : tftpPropertiesKeys) {
			Object value = tftpProperties.get(property);
			switch(property.toString())
			{
			case TFTPConstants.TFTP_HOST:
				TFTPConstants.tftpHostedIn = value.toString();
				break;
			case TFTPConstants.TFTP_PORT:
				TFTPConstants.tftpPortNumber = Integer.parseInt(value.toString());
				break;
			case TFTPConstants.TFTP_BLOCK_SIZE:
				TFTPConstants.tftpBlockSize = Integer.parseInt(value.toString());
				break;
			case TFTPConstants.TFTP_MAX_CLIENTS:
				TFTPConstants.tftpMaxClientsCount = Integer.parseInt(value.toString());
				break;
			case TFTPConstants.TFTP_RETRIES:
				TFTPConstants.tftpRetryCount = Integer.parseInt(value.toString());
				break;
			case TFTPConstants.TFTP_ROOT_DIRECTORY:
				TFTPConstants.tftpDirectory = value.toString();
				break;
			case TFTPConstants.TFTP_TIMEOUT:
				TFTPConstants.tftpTimeoutInSecs = Integer.parseInt(value.toString());
				break;
			case TFTPConstants.TFTP_TRANSFER_MODE:
				TFTPConstants.tftpMode = value.toString();
			}
		}
	}
	
	/**
	 * Returns an empty Properties when the file is missing or loading fails, so callers cannot
	 * tell those cases from an empty file.
	 */
	public Properties getProperties(String confFileName) {
		Properties properties = new Properties();
		FileInputStream fileInputStream = null;
		try {
			File confFile = new File(confFileName);
			if (confFile.exists()) {
				fileInputStream = new FileInputStream(confFileName);
				properties.load(fileInputStream);
				fileInputStream.close();
			}
		} catch (Exception ex) {
			tftpLogger.log(Level.SEVERE, "Caught exception: " + ex);
		} finally {
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (Exception ex) {
				tftpLogger.log(Level.SEVERE, "Exception while closing Stream : " + ex);
			}
		}
		return properties;
	}
	
	/**
	 * Returns false only on an IOException while reading or writing the file; the batch exit
	 * statuses are not checked. If the file step fails after the stop run, the start run is never
	 * executed.
	 */
	public boolean modifyTFTPSettings(String key, String updatedValue) {
		try {
			tftpBatCmd(TFTPConstants.STOP_OPTION);
			String tftpConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf";
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(tftpConfFile)) {
				prop.load(in);
			}
			prop.setProperty(key, updatedValue);
			try (FileOutputStream out = new FileOutputStream(tftpConfFile)) {
				// Properties.store writes its own timestamp line, and comments from the loaded
				// file are not kept.
				prop.store(out, "# This file contains settings for TFTP Server hosting");
			}
			tftpBatCmd(TFTPConstants.START_OPTION);
			return true;
		} catch (IOException e) {
			tftpLogger.log(Level.SEVERE, "Exception in modifyTFTPSettings : " + e);
			return false;
		}
	}
	
	public Boolean tftpBatCmd(String option) {
		String runCmd = TFTPConstants.TFTP_BAT_RUN_COMMAND;
		runCmd = runCmd.concat(option);
		Process process = executeRuntimeCmd(runCmd);
		if (process == null) {
			return false;
		}
		// exitValue is valid here because executeRuntimeCmd has already waited for the process to
		// end.
		int exitValue = process.exitValue();
		if (exitValue != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Blocks until the command exits, and returns null if the command could not be started or the
	 * wait was interrupted.
	 */
	public Process executeRuntimeCmd(String cmd) {
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			return process;
		} catch (IOException e) {
			tftpLogger.log(Level.INFO, "Exception in running command :{0}", cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	

}
