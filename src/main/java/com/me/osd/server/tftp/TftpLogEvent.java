package com.me.osd.server.tftp;

import java.util.EventObject;

/**
 * Event handed to a TftpLogger; getSource() returns the Properties that
 * describe a transfer.
 */
public class TftpLogEvent extends EventObject
{
	public TftpLogEvent(Object source)
	{
		super(source);
	}
}
