package com.me.osd.server.tftp;

/**
 * Receives the events and exceptions of a TftpServer. The class named by the
 * TFTP_LOGGER argument implements it and has a public no-argument constructor.
 */
public interface TftpLogger
{
	/**
	 * Called for each finished transfer; the event's source is a Properties
	 * describing it.
	 */
	void log(TftpLogEvent event);

	void logException(Exception e);
}
