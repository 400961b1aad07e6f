/*
 * Key names used in the TFTP settings file, plus mutable static defaults that
 * TFTPUtil.setTFTPConstants overwrites when a matching key is read; the two option strings are
 * appended to the batch command line.
 */
package com.me.osd.server.tftp;

public class TFTPConstants {
	
	public static final String TFTP_NETASCII_MODE = "netascii";
	public static final String TFTP_OCTET_MODE = "octet";
	public static final String TFTP_ROOT_DIRECTORY = "TFTP_ROOT_DIRECTORY";
	public static final String TFTP_TRANSFER_MODE = "MODE";
	public static final String TFTP_BLOCK_SIZE = "BLKSIZE";
	public static final String TFTP_HOST = "TFTP_HOSTED_IN";
	public static final String TFTP_PORT = "PORT";
	public static final String TFTP_RETRIES = "RETRIES";
	public static final String TFTP_MAX_CLIENTS = "MAX_CLIENTS";
	public static final String TFTP_TIMEOUT = "TIMEOUT";
	
	public static String tftpHostedIn = "localhost";
	public static String tftpDirectory = "";
	/**
	 * The leading space is needed because TFTPUtil.tftpBatCmd concatenates this option directly
	 * onto the batch command.
	 */
	public static final String START_OPTION = " -t";
	public static final String STOP_OPTION = " -p";
	public static final String TFTP_BAT_RUN_COMMAND = "cmd /c osd-tftp.bat";
	
	public static String tftpMode = TFTP_OCTET_MODE;
	public static int tftpBlockSize = 1024;
	public static int tftpTimeout = 5000;
	public static int tftpPortNumber = 69;
	public static int tftpRetryCount = 5;
	public static int tftpMaxClientsCount = 1000;
	/**
	 * The TIMEOUT key updates this field, not tftpTimeout.
	 */
	public static int tftpTimeoutInSecs = 6000;
}
