package com.me.osd.server.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Sends TFTP ERROR packets.
 */
class TftpError implements TFTPDefaultConstants
{
	/**
	 * Sends an ERROR packet (opcode 5, code, message, 0) through socket to the
	 * sender of request. A failed send is handed to TftpServer.logException.
	 * 
	 * @param code
	 *            TFTP error code
	 * @param message
	 *            Error message for the client
	 * @param request
	 *            Packet whose sender receives the error
	 * @param socket
	 *            Socket the error is sent from
	 */
	void sendErr(short code, String message, DatagramPacket request, DatagramSocket socket)
	{
		byte[] text = message.getBytes(StandardCharsets.ISO_8859_1);
		byte[] packet = new byte[text.length + 5];
		packet[1] = (byte) OPCODE_ERROR;
		packet[2] = (byte) (code >> 8);
		packet[3] = (byte) code;
		System.arraycopy(text, 0, packet, 4, text.length);
		try
		{
			socket.send(new DatagramPacket(packet, packet.length, request.getSocketAddress()));
		}
		catch (IOException e)
		{
			TftpServer.logException(e);
		}
	}
}
