package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Serves one read request (RFC 1350) from a UDP socket of its own, with the
 * blksize (RFC 2348) and windowsize (RFC 7440) options (RFC 2347).
 */
class TftpTransfer implements TFTPDefaultConstants, Runnable
{
	private DatagramPacket request;
	private DatagramSocket socket;
	private FileInputStream in;
	private String fileName;
	private String mode;
	private int timeout;
	private int retries;
	private int delayTime;
	private int blockSize = DEFAULT_BLOCK_SIZE;
	private int windowSize = 1;
	// OACK packet, or null when no option is granted.
	private byte[] oack;
	private long bytesSent = 0;

	/**
	 * Reads the request and opens the requested file. A file that is missing or
	 * not readable gets ERROR code 1 sent to the client.
	 * 
	 * @param request
	 *            The read request
	 * @param tftpRoot
	 *            Tftp Root Directory, ending with "/"
	 * @param timeout
	 *            Milli seconds to wait for an ACK before resending.
	 * @param retries
	 *            Number of resends before aborting the transfer.
	 * @param blksize
	 *            Largest block size granted to the blksize option
	 * @param windowsize
	 *            Largest window granted to the windowsize option
	 * @param delayTime
	 *            Milli seconds between the DATA packets of a window
	 * @param isWindowsizeenabled
	 *            1 to grant the windowsize option
	 * @throws TftpException
	 *             when the request will not be served
	 */
	TftpTransfer(DatagramPacket request, String tftpRoot, int timeout, int retries, int blksize, int windowsize, int delayTime, int isWindowsizeenabled) throws TftpException
	{
		this.request = request;
		this.timeout = timeout;
		this.retries = retries;
		this.delayTime = delayTime;
		// The request's buffer is zero filled past the packet, so every string ends.
		UdpData data = new UdpData(0);
		data.bytes = request.getData();
		fileName = data.get(2, (byte) 0);
		int offset = fileName.length() + 3;
		mode = data.get(offset, (byte) 0);
		offset += mode.length() + 1;
		StringBuilder granted = new StringBuilder();
		while (offset < request.getLength())
		{
			String name = data.get(offset, (byte) 0);
			offset += name.length() + 1;
			String value = data.get(offset, (byte) 0);
			offset += value.length() + 1;
			try
			{
				int asked = Integer.parseInt(value);
				if (name.equalsIgnoreCase("blksize") && asked >= 8)
				{
					blockSize = Math.min(asked, blksize);
					granted.append("blksize\0").append(blockSize).append('\0');
				}
				else if (name.equalsIgnoreCase("windowsize") && isWindowsizeenabled == 1 && asked > 0)
				{
					windowSize = Math.min(asked, windowsize);
					granted.append("windowsize\0").append(windowSize).append('\0');
				}
			}
			catch (NumberFormatException e)
			{
				// an option with a value that is not a number is not granted
			}
		}
		if (granted.length() > 0)
		{
			oack = ("\0\0" + granted).getBytes(StandardCharsets.ISO_8859_1);
			oack[1] = OPCODE_OACK;
		}
		try
		{
			socket = new DatagramSocket();
			socket.connect(request.getSocketAddress());
		}
		catch (SocketException e)
		{
			TftpServer.logException(e);
			finish(e.toString());
			throw new TftpException(e.toString());
		}
		File file = new File(tftpRoot + fileName);
		try
		{
			if (!file.isFile())
			{
				throw new FileNotFoundException(file.getPath());
			}
			in = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			new TftpError().sendErr(ERROR_FILE_NOT_FOUND, "File not found", request, socket);
			finish("File not found");
			throw new TftpException("File not found " + file);
		}
	}

	/**
	 * Sends the file, then closes it and the socket, frees the client slot and
	 * reports the outcome.
	 */
	public void run()
	{
		String failure = null;
		try
		{
			failure = send();
		}
		catch (Exception e)
		{
			TftpServer.logException(e);
			failure = e.toString();
		}
		finally
		{
			finish(failure);
			synchronized (TftpServer.AVOID_DEAD_LOCK)
			{
				TftpServer.clients--;
			}
		}
	}

	/**
	 * Sends the OACK, if any, then the DATA blocks, a window at a time.
	 * 
	 * @return null on success, else why the transfer failed
	 */
	private String send() throws IOException, InterruptedException
	{
		// Packets sent and not yet acknowledged; first is the number of the first
		// of them, 0 for the OACK. Block numbers go out modulo 65536.
		LinkedList<DatagramPacket> window = new LinkedList<DatagramPacket>();
		int first = 1;
		if (oack != null)
		{
			window.add(new DatagramPacket(oack, oack.length));
			first = 0;
		}
		boolean lastRead = false;
		UdpData reply = new UdpData(DEFAULT_BLOCK_SIZE + 4);
		int tries = 0;
		socket.setSoTimeout(timeout);
		while (true)
		{
			while (first > 0 && !lastRead && window.size() < windowSize)
			{
				int block = first + window.size();
				byte[] packet = new byte[blockSize + 4];
				packet[1] = OPCODE_DATA;
				packet[2] = (byte) (block >> 8);
				packet[3] = (byte) block;
				int length = in.readNBytes(packet, 4, blockSize);
				// a block shorter than the block size, even an empty one, is the last
				lastRead = length < blockSize;
				window.add(new DatagramPacket(packet, length + 4));
			}
			if (window.isEmpty())
			{
				return null;
			}
			for (int i = 0; i < window.size(); i++)
			{
				if (i > 0)
				{
					Thread.sleep(delayTime);
				}
				socket.send(window.get(i));
			}
			int acked = 0;
			try
			{
				while (acked == 0)
				{
					socket.receive(new DatagramPacket(reply.bytes, reply.bytes.length));
					if (reply.get(0) == OPCODE_ERROR)
					{
						return "Error packet received, Error Code: " + reply.get(2) + " Error Message: " + reply.get(4, (byte) 0);
					}
					// An ACK of a block in the window acknowledges it and those before it;
					// any other ACK is ignored.
					if (reply.get(0) == OPCODE_ACK)
					{
						int block = reply.get(2);
						for (int i = 0; i < window.size(); i++)
						{
							if (((first + i) & 0xffff) == block)
							{
								acked = i + 1;
							}
						}
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				if (tries++ >= retries)
				{
					return "No ACK of block " + (first & 0xffff) + " after " + retries + " retries";
				}
				continue;
			}
			tries = 0;
			for (int i = 0; i < acked; i++)
			{
				DatagramPacket done = window.removeFirst();
				if (first > 0)
				{
					bytesSent += done.getLength() - 4;
				}
				first++;
			}
		}
	}

	/**
	 * Closes the file and the socket, and queues the outcome when a logger is
	 * set.
	 * 
	 * @param failure
	 *            null on success, else why the transfer failed
	 */
	private void finish(String failure)
	{
		try
		{
			if (in != null)
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			TftpServer.logException(e);
		}
		if (socket != null)
		{
			socket.close();
		}
		if (TftpServer.tftpLogger != null)
		{
			Properties event = new Properties();
			event.setProperty("ClientAddress", request.getAddress().getHostAddress());
			event.setProperty("ClientPort", String.valueOf(request.getPort()));
			event.setProperty("File", fileName);
			event.setProperty("Mode", mode);
			event.setProperty("BytesSent", String.valueOf(bytesSent));
			event.setProperty("Status", failure == null ? "Success" : "Failed: " + failure);
			TftpServer.log(event);
		}
	}
}
