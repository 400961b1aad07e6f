package com.me.osd.server.tftp;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple TftpServer implementation that serves read requests from clients.
 */
class TftpServer implements TFTPDefaultConstants, Runnable
{

	// Lock guarding the client count and the request id.
	static final Integer AVOID_DEAD_LOCK = new Integer(0);
	/**
	 * clients counts transfers started here and id counts packets past the client limit; both are
	 * read and changed only under AVOID_DEAD_LOCK in this class.
	 */
	static int clients = 0;
	static long id = 1;
	static TftpLogger tftpLogger = null;
	/**
	 * Queue of Properties events and Exceptions, drained only by LogThread; run() starts that
	 * thread only when tftpLogger is set.
	 */
	private static Vector logVector = new Vector(10);

	// Default attributes of the TftpServer.
	private String tftpRoot = "/";
	private int tftpPort = 69;
	private int timeout = TFTPConstants.tftpTimeout;
	private int retries = 0;

	private boolean isRunning = false;
	private DatagramSocket listen;
	private TftpError errObj = new TftpError();
	private int maxClients = 15;

	// default option values
	private int blksize = 516;
	private int windowsize = 1;
	private int delayTime = 1;
	private int isWindowsizeenabled = 0;

	private LogThread logThread = null;

	private static Logger logger = Logger.getLogger("OSDTFTPLogger");

	/**
	 * Constructs a TftpServer with default attributes. <br>
	 * TFTP root : / <br>
	 * Port : 69 <br>
	 * Timeout : TFTPConstants.tftpTimeout <br>
	 * Retries : 0 <br>
	 * MaxClients : 15
	 */
	private TftpServer()
	{
		this("/", 69);
	}

	/**
	 * Constructs a TftpServer with provided tftp root directory, and default
	 * values for the remaining attributes.<br>
	 * Port : 69 <br>
	 * Timeout : TFTPConstants.tftpTimeout <br>
	 * Retries : 0 <br>
	 * MaxClients : 15
	 * 
	 * @param root
	 *            Tftp Root Directory
	 */
	private TftpServer(String root)
	{
		this(root, 69, TFTPConstants.tftpTimeout, 0, 15, null);
	}

	/**
	 * Constructs a TftpServer with provided tftp root directory and port number,
	 * and default values for the remaining attributes.<br>
	 * Timeout : TFTPConstants.tftpTimeout <br>
	 * Retries : 0 <br>
	 * MaxClients : 15
	 * 
	 * @param root
	 *            Tftp Root Directory
	 * @param port
	 *            Port Number
	 */
	private TftpServer(String root, int port)
	{
		this(root, port, TFTPConstants.tftpTimeout, 0, 15, null);
	}

	/**
	 * Constructs a TftpServer with provided tftp root directory, port number and
	 * timeout, and default values for the remaining attributes.
	 * 
	 * @param root
	 *            Tftp Root Directory
	 * @param port
	 *            Port Number
	 * @param timeout
	 *            Milli seconds to wait for reply packet from client before
	 *            resending.
	 */
	private TftpServer(String root, int port, int timeout)
	{
		this(root, port, timeout, 0, 15, null);
	}

	/**
	 * Constructs a TftpServer with provided tftp root directory, port number,
	 * timeout and retries, and default values for the remaining attributes.
	 * 
	 * @param root
	 *            Tftp Root Directory
	 * @param port
	 *            Port Number
	 * @param timeout
	 *            Milli seconds to wait for reply packet from client before
	 *            resending.
	 * @param retries
	 *            Number of times reply has to resend to client before aborting
	 *            the connection.
	 */
	private TftpServer(String root, int port, int timeout, int retries)
	{
		this(root, port, timeout, retries, 15, null);
	}

	/**
	 * Constructs a TftpServer with provided tftp root directory, port number,
	 * timeout, retries and maximum clients.
	 * 
	 * @param root
	 *            Tftp Root Directory
	 * @param port
	 *            Port Number
	 * @param timeout
	 *            Milli seconds to wait for reply packet from client before
	 *            resending.
	 * @param retries
	 *            Number of times reply has to resend to client before aborting
	 *            the connection.
	 * @param maxClients
	 *            Maximum number of clients that can be served simultaneously
	 */
	private TftpServer(String root, int port, int timeout, int retries, int maxClients)
	{
		this(root, port, timeout, retries, maxClients, null);
	}

	/**
	 * Constructs a TftpServer with provided tftp root directory, port number,
	 * timeout, retries, maximum clients and logger.
	 * 
	 * @param root
	 *            Tftp Root Directory
	 * @param port
	 *            Port Number
	 * @param timeout
	 *            Milli seconds to wait for reply packet from client before
	 *            resending.
	 * @param retries
	 *            Number of times reply has to resend to client before aborting
	 *            the connection.
	 * @param maxClients
	 *            Maximum number of clients that can be served simultaneously
	 * @param logger
	 *            class implementing TftpLogger which receives the tftp events
	 *            and exceptions.
	 */
	private TftpServer(String root, int port, int timeout, int retries, int maxClients, TftpLogger logger)
	{
		setTftpRoot(root, port);
		this.timeout = timeout;
		this.retries = retries;
		this.maxClients = maxClients;
		// tftpLogger is static, so this replaces the logger for every instance, and a null here
		// clears one set earlier.
		tftpLogger = logger;
	}

	/**
	 * 
	 * @param args
	 *            Configuration parameters. See
	 *            {@link #call(String[], String) call(String[] , String)}
	 */
	public static void main(String[] args)
	{
		// Uses root "/" and port 69 until arguments override them.
		TftpServer server = new TftpServer();
		try
		{
			server.call(args, "allip");
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "TftpServer could not be started : ", e);
		}
	}

	static void log(Properties prop)
	{
		synchronized (logVector)
		{
			logVector.addElement(prop);
			logVector.notifyAll();
		}
	}

	/**
	 * Without a logger the exception is printed instead of queued, since LogThread runs only when
	 * a logger is set.
	 */
	static void logException(Exception e)
	{
		if (tftpLogger == null)
		{
			e.printStackTrace();
			return;
		}
		synchronized (logVector)
		{
			logVector.addElement(e);
			logVector.notifyAll();
		}
	}

	/**
	 * null, "/", "\" and any path that is not a directory become "/". A directory is made absolute
	 * with forward slashes and a trailing slash, e.g. relative "boot" under /srv becomes
	 * "/srv/boot/".
	 */
	private void setTftpRoot(String root, int port)
	{
		// set the tftp root directory
		if (root == null || root.equals("/") || root.equals("\\"))
		{
			tftpRoot = "/";
		}
		else
		{
			File dirPath = new File(root);
			if (dirPath.isDirectory())
			{
				tftpRoot = dirPath.getAbsolutePath();
				tftpRoot = tftpRoot.replace('\\', '/');
			}
			else
			{
				logger.log(Level.WARNING, "Tftp Server : Invalid Root Directory " + root + ", taking default value /");
				tftpRoot = "/";
			}
		}

		if (!tftpRoot.endsWith("/"))
		{
			tftpRoot = tftpRoot + "/";
		}
		tftpPort = port;
	}

	/**
	 * Parses the arguments, binds the listening socket and starts the server.
	 * 
	 * @param args
	 *            parameters to the tftp server
	 * @param oneIpOrAllIp
	 *            "allip" to listen on all addresses, otherwise the address to
	 *            bind to
	 */
	private void call(String[] args, final String oneIpOrAllIp) throws SocketException
	{
		// Arguments are case-insensitive KEYWORD value pairs. For the first six keywords a missing
		// value is logged and skipped, and getVal substitutes defaults. BLKSIZE, WINDOWSIZE,
		// DELAYTIME and WINDOWSIZE_OPTIONS_ENABLED parse directly, so a missing or non-numeric
		// value throws out of call and the server never starts.
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("--help"))
				{
					String usage = "Usage: java com.me.osd.server.tftp.TftpServer [TFTP_ROOT_DIRECTORY rootdirectory]" + " [PORT port]" + " [TIMEOUT timeout]" + " [RETRIES retries]" + " [MAX_CLIENTS maxClients]" + " [TFTP_LOGGER tftpLogger]";
					logger.log(Level.INFO, usage);
					// Ends the whole JVM, not just the server.
					System.exit(0);
				}
				else if (args[i].equalsIgnoreCase("TFTP_ROOT_DIRECTORY"))
				{
					try
					{
						// Stored unchecked; setTftpRoot validates it after the loop, so the
						// keyword can appear in any position.
						tftpRoot = args[++i];
					}
					catch (ArrayIndexOutOfBoundsException ae1)
					{
						logger.log(Level.WARNING, "Exception in parsing the argument TFTP_ROOT_DIRECTORY " + ae1.toString());
						continue;
					}
				}
				else if (args[i].equalsIgnoreCase("PORT"))
				{
					try
					{
						tftpPort = getVal("PORT", args[++i], 69);
					}
					catch (ArrayIndexOutOfBoundsException ae1)
					{
						logger.log(Level.WARNING, "Exception in parsing the argument PORT " + ae1.toString());
						tftpPort = 69;
						continue;
					}

				}
				else if (args[i].equalsIgnoreCase("TIMEOUT"))
				{
					try
					{
						timeout = getVal("TIMEOUT", args[++i], TFTPConstants.tftpTimeout);
					}
					catch (ArrayIndexOutOfBoundsException ae1)
					{
						logger.log(Level.WARNING, "Exception in parsing the argument TIMEOUT " + ae1.toString());
						continue;
					}
				}
				else if (args[i].equalsIgnoreCase("RETRIES"))
				{
					try
					{
						retries = getVal("RETRIES", args[++i], 0);
					}
					catch (ArrayIndexOutOfBoundsException ae1)
					{
						logger.log(Level.WARNING, "Exception in parsing the argument RETRIES " + ae1.toString());
						continue;
					}
				}
				else if (args[i].equalsIgnoreCase("MAX_CLIENTS"))
				{
					try
					{
						maxClients = getVal("MAX_CLIENTS", args[++i], 15);
					}
					catch (ArrayIndexOutOfBoundsException ae1)
					{
						logger.log(Level.WARNING, "Exception in parsing the argument MAX_CLIENTS " + ae1.toString());
						continue;
					}
				}
				else if (args[i].equalsIgnoreCase("TFTP_LOGGER"))
				{
					try
					{
						String loggerClassName = args[++i];
						assignClassInstance(loggerClassName, TftpLogger.class);
					}
					catch (ArrayIndexOutOfBoundsException ae1)
					{
						logger.log(Level.WARNING, "Exception in parsing the argument TFTP_LOGGER " + ae1.toString());
						continue;
					}
				}
				else if (args[i].equalsIgnoreCase("BLKSIZE"))
				{
					logger.log(Level.INFO, "FOUND BLKSIZE");
					i++;
					blksize = Integer.parseInt(args[i]);
					logger.log(Level.INFO, "FOUND BLKSIZE:{0}", blksize);
				}
				else if (args[i].equalsIgnoreCase("WINDOWSIZE"))
				{
					logger.log(Level.INFO, "FOUND WINDOWSIZE");
					i++;
					windowsize = Integer.parseInt(args[i]);
					logger.log(Level.INFO, "FOUND WINDOWSIZE:{0}", windowsize);
				}
				else if (args[i].equalsIgnoreCase("DELAYTIME"))
				{
					logger.log(Level.INFO, "FOUND DELAYTIME");
					i++;
					delayTime = Integer.parseInt(args[i]);
					logger.log(Level.INFO, "FOUND DELAYTIME:{0}", delayTime);
				}
				else if (args[i].equalsIgnoreCase("WINDOWSIZE_OPTIONS_ENABLED"))
				{
					logger.log(Level.INFO, "FOUND WINDOWSIZE_OPTIONS_ENABLED");
					i++;
					isWindowsizeenabled = Integer.parseInt(args[i]);
					logger.log(Level.INFO, "FOUND WINDOWSIZE_OPTIONS_ENABLED:{0}", isWindowsizeenabled);
				}
			}
		}
		setTftpRoot(tftpRoot, tftpPort);
		// "allip" binds the wildcard address; any other value is resolved as the single address to
		// bind.
		if ("allip".equalsIgnoreCase(oneIpOrAllIp))
		{
			try
			{
				// If binding fails, listen stays null; start() still runs and run() ends with a
				// logged exception on first use of listen.
				listen = new DatagramSocket(tftpPort);
			}
			catch (Exception ee)
			{
				logger.log(Level.WARNING, "Exception while starting tftp at all IP" + ee);
			}
		}
		else
		{
			try
			{
				listen = new DatagramSocket(tftpPort, InetAddress.getByName(oneIpOrAllIp));
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Exception While starting tftp at one ip" + e);
			}
		}
		start();
	}

	/**
	 * The class needs an accessible no-argument constructor. One that does not implement
	 * TftpLogger is only logged at first; the cast then throws and is logged, leaving tftpLogger
	 * unchanged.
	 */
	private void assignClassInstance(String className, Class loggerInterface)
	{
		try
		{
			Class loggerClass = Class.forName(className);
			if (!loggerInterface.isAssignableFrom(loggerClass))
			{
				logger.log(Level.INFO, "The class " + className + " does not implement " + loggerInterface);
			}
			tftpLogger = (TftpLogger) loggerClass.newInstance();
		}
		catch (ClassNotFoundException ce)
		{
			logger.log(Level.WARNING, "Could not find the class " + ce);
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Exception in instantiating the class " + ex);
		}
	}

	/**
	 * Zero is accepted; negative or non-numeric values give defaultVal, e.g. "-1" for PORT yields
	 * 69.
	 */
	private int getVal(String propName, String val, int defaultVal)
	{
		try
		{
			int n = Integer.parseInt(val);
			if (n >= 0)
			{
				return n;
			}
		}
		catch (NumberFormatException nfe)
		{
			logger.log(Level.WARNING, "NumberFormatException : " + nfe);
		}
		logger.log(Level.WARNING, "Tftp Server : Invalid " + propName + " " + val + " , Taking default value " + defaultVal);
		return defaultVal;
	}

	/**
	 * Returns at once; the serving loop runs on its own thread, and isRunning is set inside run(),
	 * not here.
	 */
	private void start()
	{
		if (isRunning)
		{
			return;
		}

		new Thread(this).start();
	}

	/**
	 * Stops the tftpServer and prevents it from waiting to UDP packets
	 */
	public void stop()
	{
		// Closing the socket makes the blocked receive in run() throw, which ends the serving
		// loop; notifyAll wakes LogThread so it sees isRunning false and exits.
		isRunning = false;

		if (listen != null)
		{
			listen.close();
		}
		synchronized (logVector)
		{
			logVector.notifyAll();
		}

		logger.log(Level.INFO, "Tftp Server has been stopped.");
	}

	/**
	 * Sets the tftp server root directory.
	 * 
	 * @param root
	 *            The root directory.
	 */
	public void changeTftpRoot(String root)
	{
		// Only transfers started afterwards use the new root; each TftpTransfer gets the root
		// string at creation.
		setTftpRoot(root, tftpPort);
	}

	/*
	 * Starts the log thread if a logger is set, then serves incoming requests
	 * until the server is stopped.
	 */
	public void run()
	{

		try
		{
			// Set before the log thread starts, since LogThread loops only while isRunning is
			// true.
			isRunning = true;
			if (tftpLogger != null)
			{
				if (logVector == null)
				{
					logVector = new Vector(10);
				}
				// A live log thread is reused; after a stop and restart a new one is started.
				if (logThread == null || !logThread.isAlive())
				{
					logThread = new LogThread("Tftp Logger");
					logThread.start();
				}
			}
			logger.log(Level.INFO, "Tftp Server Started on PORT " + listen.getLocalPort() + " with TFTP_ROOT_DIRECTORY " + tftpRoot + ", RETRIES " + retries + ", TIMEOUT " + timeout + ", MAX_CLIENTS " + maxClients + (tftpLogger != null ? ", TFTP_LOGGER " + tftpLogger.getClass().getName() : ""));
			while (isRunning)
			{
				// create packet and wait for connection.
				UdpData data = new UdpData(blksize);
				DatagramPacket request = new DatagramPacket(data.bytes, data.bytes.length);
				listen.receive(request);

				// Only this thread increments clients, so the count cannot grow between this check
				// and the increment below. A rejected packet gets error code 0 and skips the id
				// increment.
				synchronized (AVOID_DEAD_LOCK)
				{
					if ((clients + 1) > maxClients)
					{ // if max clients are
						// reached, send error
						errObj.sendErr((short) 0, "Server reached max client limit " + maxClients, request, listen);
						continue;
					}
				}
				// opcode 1 is a read request
				if (data.get(0) == 1)
				{
					try
					{
						// create new TftpTransfer session for client and run it.
						synchronized (AVOID_DEAD_LOCK)
						{
							// Counted before TftpTransfer is built so a TftpException from its
							// constructor can be undone below.
							clients++;
						}
						TftpTransfer tf = new TftpTransfer(request, tftpRoot, timeout, retries, blksize, windowsize, delayTime, isWindowsizeenabled);
						new Thread(tf).start();
					}
					catch (TftpException e)
					{
						synchronized (AVOID_DEAD_LOCK)
						{
							clients--;
						}
					}
				}
				else if (data.get(0) == OPCODE_ERROR)
				{
					logger.log(Level.WARNING, " Error packet received by TftpServer: " + " Error Code: " + data.get(2) + " Error Message: " + data.get(4, (byte) 0));
				}
				else
				{
					// server does not support PUT
					logger.log(Level.WARNING, "Invalid Request to TftpServer: " + data.get(0));
				}
				synchronized (AVOID_DEAD_LOCK)
				{
					// Reached for read requests, error packets and invalid requests alike, but not
					// for packets rejected by the client limit.
					id++;
				}
			}

		}
		catch (Exception e)
		{
			// Any exception, including the one from stop() closing the socket, ends the serving
			// loop; one that stop() did not cause stops the server here.
			logger.log(Level.WARNING, "Exception : " + e);
			if (isRunning)
			{
				stop();
			}
		}
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	/*****************************************************************************
	 * Returns the number of retries.
	 * 
	 ****************************************************************************/
	public int getRetries()
	{
		return retries;
	}

	/*****************************************************************************
	 * Returns the timeout.
	 *****************************************************************************/
	public int getTimeout()
	{
		return timeout;
	}

	/*****************************************************************************
	 * Returns the tftp root directory.
	 *****************************************************************************/
	public String getRootDirectory()
	{
		return tftpRoot;
	}

	/*****************************************************************************
	 * Returns the tftp server port number.
	 *****************************************************************************/
	public int getPort()
	{
		// -1 means no socket was bound.
		if (listen != null)
		{
			return listen.getLocalPort();
		}
		else
		{
			return -1;
		}
	}

	public int getMaxClients()
	{
		return maxClients;
	}

	/**
	 * Hands queued events to tftpLogger on a separate thread so the receive loop never waits on
	 * the logger.
	 */
	class LogThread extends Thread
	{
		LogThread(String name)
		{
			super(name);
		}

		public void run()
		{
			while (isRunning)
			{
				try
				{
					// log() and stop() call notifyAll under the lock, so size and isRunning are
					// checked again under it and no wakeup is missed before the wait.
					if (logVector.size() == 0)
					{
						synchronized (logVector)
						{
							if (logVector.size() == 0 && isRunning)
							{
								logVector.wait();
							}
						}
					}
					else
					{
						// Only this thread removes elements, so element 0 read here is the one
						// removed.
						Object obj = logVector.elementAt(0);
						logVector.removeElementAt(0);
						if (obj instanceof Properties)
						{
							tftpLogger.log(new TftpLogEvent(obj));
						}
						else
						{
							tftpLogger.logException((Exception) obj);
						}
					}
				}
				catch (Exception e)
				{
					// Exceptions thrown by the logger itself are fed back into the queue.
					logException(e);
				}

			}
			// Events still queued at stop are dropped; only their count is logged.
			logger.log(Level.INFO, " Tftp Log Thread Stop Called ( Remaining Events )" + logVector.size());
		}
	}

}
