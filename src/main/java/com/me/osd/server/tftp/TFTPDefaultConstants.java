package com.me.osd.server.tftp;

/**
 * TFTP opcodes, error codes and the default block size (RFC 1350, RFC 2347).
 */
interface TFTPDefaultConstants
{
	short OPCODE_DATA = 3;
	short OPCODE_ACK = 4;
	short OPCODE_ERROR = 5;
	short OPCODE_OACK = 6;

	short ERROR_FILE_NOT_FOUND = 1;

	// Block size used when the client asks for no blksize option.
	int DEFAULT_BLOCK_SIZE = 512;
}
