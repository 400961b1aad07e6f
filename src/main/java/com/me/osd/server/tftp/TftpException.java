package com.me.osd.server.tftp;

/**
 * Thrown by TftpTransfer when it will not serve a request.
 */
class TftpException extends Exception
{
	TftpException(String message)
	{
		super(message);
	}
}
