package com.me.osd.server.tftp;

import java.nio.charset.StandardCharsets;

/**
 * Buffer of a UDP packet, with readers for the fields of a TFTP packet.
 */
class UdpData
{
	public byte[] bytes;

	/**
	 * Constructs a zero filled buffer.
	 * 
	 * @param size
	 *            Number of bytes in the buffer
	 */
	UdpData(int size)
	{
		bytes = new byte[size];
	}

	/**
	 * Returns the unsigned 16-bit big-endian value at offset, e.g. the opcode at
	 * 0 and the block number or error code at 2.
	 */
	int get(int offset)
	{
		return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
	}

	/**
	 * Returns the string from offset up to, not including, the first end byte,
	 * or up to the end of the buffer when there is none.
	 */
	String get(int offset, byte end)
	{
		int i = offset;
		while (i < bytes.length && bytes[i] != end)
		{
			i++;
		}
		return new String(bytes, offset, i - offset, StandardCharsets.ISO_8859_1);
	}
}
