/*
 * End-to-end tests that start servers through TftpServer.main and drive them from one loopback
 * client socket with hand-built RRQ, ACK and ERROR packets. startServer picks a free port and
 * passes TFTP_ROOT_DIRECTORY and PORT, followed by the arguments of each test. fetch runs a whole
 * read request and returns the bytes, and the assert helpers check raw replies. TftpServer.clients
 * and TftpServer.tftpLogger are static and shared by every server, so tearDown waits for clients
 * to reach 0, and the logger test resets tftpLogger.
 */
package com.me.osd.server.tftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts servers through TftpServer.main on free loopback ports and speaks raw
 * TFTP packets to them.
 */
public class TftpServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private InetAddress loopback;
	private DatagramSocket client;

	@Before
	public void setUp() throws Exception
	{
		loopback = InetAddress.getByName("127.0.0.1");
		client = new DatagramSocket(0, loopback);
		// A missing reply then fails the test with SocketTimeoutException instead of blocking it.
		client.setSoTimeout(3000);
	}

	@After
	public void tearDown() throws Exception
	{
		// Removes the filter that recordServerLog installed, so messages from later tests are not
		// collected.
		Logger.getLogger("OSDTFTPLogger").setFilter(null);
		// clients is shared by every server: wait until the transfers of this test end.
		waitForNoClients();
		// waitUntil does not fail on its own, so the count is asserted here.
		assertEquals(0, TftpServer.clients);
		client.close();
	}

	@Test
	public void startsWithArgumentsAndTakesRootSlashForARootThatIsNoDirectory() throws Exception
	{
		byte[] content = makeFile("boot.img", 700);
		// The absolute path without its leading slash, e.g. "/tmp/x/boot.img" becomes
		// "tmp/x/boot.img"; with "/" as the root, TftpTransfer opens "/" + that path.
		String path = new File(folder.getRoot(), "boot.img").getAbsolutePath().substring(1);
		int port = startServer(new File(folder.getRoot(), "boot.img").getPath());
		assertArrayEquals(content, fetch(port, path, "octet", 512));
	}

	@Test
	public void fetchesFilesOfSeveralBlocksByteForByte() throws Exception
	{
		// 1300 bytes at 512 per block gives blocks of 512, 512 and 276; 1024 bytes gives two full
		// blocks and an empty third one.
		byte[] octet = makeFile("a.bin", 1300);
		byte[] netascii = makeFile("b.txt", 1024);
		int port = startServer(folder.getRoot().getPath());
		assertArrayEquals(octet, fetch(port, "a.bin", "octet", 512));
		// an exact multiple of the block size ends with an empty block
		assertArrayEquals(netascii, fetch(port, "b.txt", "netascii", 512));
	}

	@Test
	public void missingFileGivesErrorOneAndServingGoesOn() throws Exception
	{
		byte[] content = makeFile("a.bin", 100);
		int port = startServer(folder.getRoot().getPath());
		send(port, rrq("missing.bin", "octet"));
		// The ERROR comes from the transfer's own socket, and the next fetch shows the server
		// still serves.
		assertError(receive(), 1, "File not found");
		assertArrayEquals(content, fetch(port, "a.bin", "octet", 512));
	}

	@Test
	public void refusesRequestsPastMaxClients() throws Exception
	{
		makeFile("a.bin", 100);
		// A limit of 0 refuses even the first request, with error code 0.
		int port = startServer(folder.getRoot().getPath(), "MAX_CLIENTS", "0");
		send(port, rrq("a.bin", "octet"));
		assertError(receive(), 0, "Server reached max client limit 0");
	}

	@Test
	public void negotiatesBlksizeAndWindowsize() throws Exception
	{
		byte[] content = makeFile("a.bin", 5000);
		// The server caps blksize at 1024 and the window at 4, and with DELAYTIME 0 the packets of
		// a window are sent back to back.
		int port = startServer(folder.getRoot().getPath(), "BLKSIZE", "1024", "WINDOWSIZE", "4", "DELAYTIME", "0", "WINDOWSIZE_OPTIONS_ENABLED", "1");
		// Granted values are min(2048, 1024) = 1024 and min(8, 4) = 4; tsize matches neither
		// option name, so the OACK leaves it out.
		send(port, rrq("a.bin", "octet", "blksize", "2048", "windowsize", "8", "tsize", "0"));
		DatagramPacket oack = receive();
		assertEquals("\0\6blksize\0" + "1024\0windowsize\0" + "4\0", text(oack, 0));
		// ACK 0 acknowledges the OACK, and the window then fills with blocks 1 to 4.
		ack(oack, 0);
		for (int block = 1; block <= 4; block++)
		{
			assertData(receive(), block, content, 1024);
		}
		// an ACK inside the window starts the next window after it
		ack(oack, 2);
		// After ACK 2, blocks 3 and 4 are sent again along with block 5; 5000 - 4096 = 904 bytes
		// make block 5 short, so it is the last block and the window holds only three.
		for (int block = 3; block <= 5; block++)
		{
			assertData(receive(), block, content, 1024);
		}
		// ACK 5 empties the window, which ends the transfer as a success.
		ack(oack, 5);

		// windowsize is not granted unless enabled; with no option granted DATA 1 comes at once
		port = startServer(folder.getRoot().getPath(), "WINDOWSIZE", "4");
		send(port, rrq("a.bin", "octet", "windowsize", "4"));
		DatagramPacket data = receive();
		// No blksize was asked for, so blocks stay at 512 bytes.
		assertData(data, 1, content, 512);
		ack(data, 1);
		assertData(receive(), 2, content, 512);
		// an ERROR from the client ends the transfer
		client.send(new DatagramPacket(new byte[] { 0, 5, 0, 0, 0 }, 5, data.getSocketAddress()));
		// The count reaching 0 shows that the client's ERROR freed the slot.
		waitForNoClients();
		assertEquals(0, TftpServer.clients);
	}

	@Test
	public void blockNumbersWrapAfter65535() throws Exception
	{
		// 65536 full 8-byte blocks plus one of 3 bytes; block 65536 goes out as 0 and block 65537
		// as 1, which fetch checks through block & 0xffff.
		byte[] content = makeFile("big.img", 65536 * 8 + 3);
		int port = startServer(folder.getRoot().getPath());
		assertArrayEquals(content, fetch(port, "big.img", "octet", 8));
	}

	@Test
	public void resendsUpToRetriesThenFreesTheSlot() throws Exception
	{
		makeFile("a.bin", 600);
		// DATA 1 goes out once and is resent while tries is 0 and 1; at the third timeout tries is
		// 2, which reaches RETRIES, so three copies arrive in all.
		int port = startServer(folder.getRoot().getPath(), "TIMEOUT", "100", "RETRIES", "2", "MAX_CLIENTS", "1");
		send(port, rrq("a.bin", "octet"));
		for (int i = 0; i < 3; i++)
		{
			assertEquals(1, get(receive(), 2));
		}
		// 600 ms spans several 100 ms timeouts, so a fourth copy would show up.
		client.setSoTimeout(600);
		try
		{
			receive();
			fail("more resends than RETRIES");
		}
		catch (SocketTimeoutException expected)
		{
		}
		client.setSoTimeout(3000);
		waitForNoClients();
		// With MAX_CLIENTS 1, this request is served only because the failed transfer freed its
		// slot.
		send(port, rrq("a.bin", "octet"));
		DatagramPacket data = receive();
		assertEquals(3, get(data, 0));
		ack(data, 1);
		// 600 bytes are sent as blocks of 512 and 88; acknowledging both ends the transfer, so
		// tearDown sees no clients.
		ack(receive(), 2);
	}

	@Test
	public void errorPacketAndWriteRequestAreLoggedAndNoWriteIsTaken() throws Exception
	{
		List<String> messages = recordServerLog();
		int port = startServer(folder.getRoot().getPath());
		byte[] wrq = rrq("new.bin", "octet");
		// Opcode 2 turns the request into a write request.
		wrq[1] = 2;
		send(port, wrq);
		// An ERROR packet sent to the server port, outside any transfer.
		send(port, "\0\5\0\3Disk full\0".getBytes(StandardCharsets.ISO_8859_1));
		// The server's log messages must match these strings exactly, including the leading space
		// and the double space.
		List<String> logged = Arrays.asList("Invalid Request to TftpServer: 2", " Error packet received by TftpServer:  Error Code: 3 Error Message: Disk full");
		waitUntil(() -> messages.containsAll(logged));
		assertTrue(messages.toString(), messages.containsAll(logged));
		// A short wait is enough because no reply is expected at all.
		client.setSoTimeout(200);
		try
		{
			receive();
			fail("the write request was answered");
		}
		catch (SocketTimeoutException expected)
		{
		}
		assertFalse(new File(folder.getRoot(), "new.bin").exists());
	}

	@Test
	public void loggerNamedByTftpLoggerReceivesAnEventForEachTransfer() throws Exception
	{
		byte[] content = makeFile("a.bin", 600);
		// The queue is static and shared, so events left over from earlier tests are cleared
		// first.
		RecordingLogger.events.clear();
		int port = startServer(folder.getRoot().getPath(), "TFTP_LOGGER", RecordingLogger.class.getName());
		assertArrayEquals(content, fetch(port, "a.bin", "octet", 512));
		// poll returns null after 3 seconds, which then fails the test with a NullPointerException
		// instead of hanging.
		Properties sent = (Properties) RecordingLogger.events.poll(3, TimeUnit.SECONDS).getSource();
		assertEquals("a.bin", sent.getProperty("File"));
		// Only DATA payloads count, 512 + 88 = 600; the OACK adds nothing.
		assertEquals("600", sent.getProperty("BytesSent"));
		assertEquals("Success", sent.getProperty("Status"));
		assertEquals(String.valueOf(client.getLocalPort()), sent.getProperty("ClientPort"));

		send(port, rrq("missing.bin", "octet"));
		assertError(receive(), 1, "File not found");
		// A request for a missing file also produces an event, with the failure as its status.
		Properties missing = (Properties) RecordingLogger.events.poll(3, TimeUnit.SECONDS).getSource();
		assertEquals("missing.bin", missing.getProperty("File"));
		assertEquals("Failed: File not found", missing.getProperty("Status"));
	}

	@Test
	public void aPortInUseStopsTheServerAndEndsItsLogThread() throws Exception
	{
		List<String> messages = recordServerLog();
		// Snapshot of the running threads, so that only "Tftp Logger" threads started by this
		// server are looked for.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try (DatagramSocket taken = new DatagramSocket(0, loopback))
		{
			// The port is already bound by taken, so the server cannot bind it; the test expects
			// an exception to be logged and no new logger thread to be left running.
			TftpServer.main(new String[] { "PORT", String.valueOf(taken.getLocalPort()), "TFTP_LOGGER", RecordingLogger.class.getName() });
			waitUntil(() -> messages.toString().contains("Exception : ") && logThreadsSince(before).isEmpty());
			assertTrue(messages.toString(), messages.toString().contains("Exception : "));
			assertEquals(Collections.emptyList(), logThreadsSince(before));
		}
		finally
		{
			// tftpLogger is static, and resetting it stops later transfers from sending events to
			// RecordingLogger.
			TftpServer.tftpLogger = null;
		}
	}

	private List<Thread> logThreadsSince(Set<Thread> before)
	{
		List<Thread> started = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals("Tftp Logger") && !before.contains(thread))
			{
				started.add(thread);
			}
		}
		return started;
	}

	/**
	 * Logger that TFTP_LOGGER names in the test above.
	 */
	public static class RecordingLogger implements TftpLogger
	{
		/**
		 * Static because the server creates its own instance from the class name, so the test can
		 * reach the events only through the class.
		 */
		static BlockingQueue<TftpLogEvent> events = new LinkedBlockingQueue<TftpLogEvent>();

		public void log(TftpLogEvent event)
		{
			events.add(event);
		}

		public void logException(Exception e)
		{
		}
	}

	private void waitForNoClients() throws Exception
	{
		// Reads the shared static count that transfers decrement when they end.
		waitUntil(() -> TftpServer.clients == 0);
	}

	// Polls the condition for up to 3 seconds; the caller asserts what it needs.
	private void waitUntil(BooleanSupplier condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 3000;
		// Returns on success or after 3 seconds, whichever comes first.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(10);
		}
	}

	/**
	 * Collects the messages of the server's java.util.logging logger until
	 * tearDown sets its filter back to null.
	 */
	private List<String> recordServerLog()
	{
		List<String> messages = new CopyOnWriteArrayList<String>();
		// List.add always returns true here, so the filter records each message and still lets the
		// record be logged.
		Logger.getLogger("OSDTFTPLogger").setFilter(record -> messages.add(record.getMessage()));
		return messages;
	}

	private byte[] makeFile(String name, int size) throws Exception
	{
		byte[] content = new byte[size];
		// Seeding with the size makes the content the same on every run.
		new Random(size).nextBytes(content);
		Files.write(new File(folder.getRoot(), name).toPath(), content);
		return content;
	}

	private int startServer(String root, String... args) throws Exception
	{
		// Binding port 0 yields a free port, which is closed again so the server can bind it.
		DatagramSocket probe = new DatagramSocket(0, loopback);
		int port = probe.getLocalPort();
		probe.close();
		// copyOf pads the array with nulls to the full length, and arraycopy then fills in the
		// arguments of the test.
		String[] all = Arrays.copyOf(new String[] { "TFTP_ROOT_DIRECTORY", root, "PORT", String.valueOf(port) }, 4 + args.length);
		System.arraycopy(args, 0, all, 4, args.length);
		TftpServer.main(all);
		return port;
	}

	/**
	 * Fetches a file, asking for blksize when it is not 512, and acknowledges
	 * each block.
	 */
	private byte[] fetch(int port, String file, String mode, int blksize) throws Exception
	{
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// A block size of 512 is requested with no option, so no OACK comes; any other size
		// expects an OACK (opcode 6) and acknowledges it with block 0.
		send(port, blksize == 512 ? rrq(file, mode) : rrq(file, mode, "blksize", String.valueOf(blksize)));
		DatagramPacket packet = receive();
		if (blksize != 512)
		{
			assertEquals(6, get(packet, 0));
			ack(packet, 0);
			packet = receive();
		}
		for (int block = 1;; block++)
		{
			assertEquals(3, get(packet, 0));
			assertEquals(block & 0xffff, get(packet, 2));
			// The payload starts after the 4-byte header, and getLength limits it to what arrived.
			received.write(packet.getData(), 4, packet.getLength() - 4);
			ack(packet, block);
			// A payload shorter than blksize ends the file, including an empty one; the last block
			// is acknowledged before returning, so the server's transfer also ends.
			if (packet.getLength() - 4 < blksize)
			{
				return received.toByteArray();
			}
			packet = receive();
		}
	}

	private byte[] rrq(String file, String mode, String... options)
	{
		// Opcode 1, then the file name and mode, each followed by a 0 byte; the options follow as
		// name and value, each also followed by a 0 byte.
		StringBuilder request = new StringBuilder("\0\1").append(file).append('\0').append(mode).append('\0');
		for (String option : options)
		{
			request.append(option).append('\0');
		}
		return request.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private void send(int port, byte[] packet) throws Exception
	{
		client.send(new DatagramPacket(packet, packet.length, loopback, port));
	}

	private DatagramPacket receive() throws Exception
	{
		// 2048 bytes hold the largest packet in these tests, a 1024-byte block plus its 4-byte
		// header.
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		client.receive(packet);
		return packet;
	}

	// Acknowledges block to the transfer id that sent packet.
	private void ack(DatagramPacket packet, int block) throws Exception
	{
		// The casts keep the low 8 bits, so block 65536 is sent as 0, matching the server's
		// wrapped numbering.
		byte[] ack = { 0, 4, (byte) (block >> 8), (byte) block };
		// Sent to the address of the packet, which is the transfer's own socket rather than the
		// server port.
		client.send(new DatagramPacket(ack, 4, packet.getSocketAddress()));
	}

	private int get(DatagramPacket packet, int offset)
	{
		return ((packet.getData()[offset] & 0xff) << 8) | (packet.getData()[offset + 1] & 0xff);
	}

	private String text(DatagramPacket packet, int offset)
	{
		return new String(packet.getData(), offset, packet.getLength() - offset, StandardCharsets.ISO_8859_1);
	}

	private void assertError(DatagramPacket packet, int code, String message)
	{
		assertEquals(5, get(packet, 0));
		assertEquals(code, get(packet, 2));
		// The message must be followed by its terminating 0 byte and nothing else.
		assertEquals(message + "\0", text(packet, 4));
	}

	private void assertData(DatagramPacket packet, int block, byte[] content, int blksize)
	{
		assertEquals(3, get(packet, 0));
		assertEquals(block, get(packet, 2));
		// Block 5 at 1024 bytes covers offsets 4096 up to 5000, capped at the file length.
		int from = (block - 1) * blksize;
		byte[] expected = Arrays.copyOfRange(content, from, Math.min(content.length, from + blksize));
		assertArrayEquals(expected, Arrays.copyOfRange(packet.getData(), 4, packet.getLength()));
	}
}
