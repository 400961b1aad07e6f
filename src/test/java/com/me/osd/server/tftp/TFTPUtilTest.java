/*
 * Tests the settings reader and writer on a tftpSettings.conf under conf/OSDeployer in a temporary
 * folder, with the server.home system property pointed there for each test and restored
 * afterwards. One test reads all eight settings, checks the pipe-separated string and the
 * TFTPConstants fields, and expects an empty value to be refused and a missing file to give an
 * empty string. Another test changes one key and checks that the other keys keep their values.
 */
package com.me.osd.server.tftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls TFTPUtil as the deployment server does, on a tftpSettings.conf in a
 * temporary server.home.
 */
public class TFTPUtilTest
{
	/**
	 * Eight key=value lines, none with a second "=", so each line splits into exactly a name and a
	 * value.
	 */
	private static final String SETTINGS = "TFTP_HOSTED_IN=deploy.local\nPORT=1069\nBLKSIZE=1468\nMAX_CLIENTS=20\nRETRIES=3\nTFTP_ROOT_DIRECTORY=/srv/tftp\nTIMEOUT=4000\nMODE=netascii\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String serverHome;
	private File conf;

	@Before
	public void setUp()
	{
		// Saved so tearDown can put the old value back; null means it was unset, and
		// System.setProperty does not take a null value, so tearDown clears it instead.
		serverHome = System.getProperty("server.home");
		System.setProperty("server.home", folder.getRoot().getPath());
		conf = new File(folder.getRoot(), "conf/OSDeployer/tftpSettings.conf");
		// Only the directories are made, so the file exists only in tests that write it;
		// modifyingFailsWithoutAFile relies on that.
		conf.getParentFile().mkdirs();
	}

	@After
	public void tearDown()
	{
		if (serverHome == null)
		{
			System.clearProperty("server.home");
		}
		else
		{
			System.setProperty("server.home", serverHome);
		}
	}

	@Test
	public void readsEverySettingAndAppliesIt() throws Exception
	{
		Files.writeString(conf.toPath(), SETTINGS);
		String parameters = TFTPUtil.getInstance().getTFTPParameters();
		// Eight pairs written as name|value| split into 16 pieces, because split drops the
		// trailing empty string; "PORT|1069|" alone gives "PORT" and "1069".
		assertEquals(16, parameters.split("\\|").length);
		for (String line : SETTINGS.split("\n"))
		{
			String[] pair = line.split("=");
			// Checks each pair with its trailing "|", so a value is matched whole, e.g.
			// "PORT|1069|".
			assertTrue(parameters, parameters.contains(pair[0] + "|" + pair[1] + "|"));
		}
		assertEquals("deploy.local", TFTPConstants.tftpHostedIn);
		assertEquals(1069, TFTPConstants.tftpPortNumber);
		assertEquals(1468, TFTPConstants.tftpBlockSize);
		assertEquals(20, TFTPConstants.tftpMaxClientsCount);
		assertEquals(3, TFTPConstants.tftpRetryCount);
		assertEquals("/srv/tftp", TFTPConstants.tftpDirectory);
		assertEquals(4000, TFTPConstants.tftpTimeoutInSecs);
		assertEquals("netascii", TFTPConstants.tftpMode);
	}

	@Test
	public void readingFailsOnAnEmptyValueAndGivesNothingWithoutAFile() throws Exception
	{
		Files.writeString(conf.toPath(), "MODE=\n");
		try
		{
			TFTPUtil.getInstance().getTFTPParameters();
			fail("an empty value was accepted");
		}
		catch (Exception expected)
		{
			// Only the start of the message is compared.
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("The value for property MODE is empty"));
		}
		conf.delete();
		// With the file deleted, reading yields an empty string rather than an exception.
		assertEquals("", TFTPUtil.getInstance().getTFTPParameters());
	}

	@Test
	public void modifiesOneSettingAndKeepsTheOthers() throws Exception
	{
		Files.writeString(conf.toPath(), SETTINGS);
		assertTrue(TFTPUtil.getInstance().modifyTFTPSettings("PORT", "6969"));
		// The whole stored file is compared with the original settings plus the new port, so this
		// also fails if any other key is changed, added or dropped.
		Properties stored = TFTPUtil.getInstance().getProperties(conf.getPath());
		Properties expected = new Properties();
		expected.load(new StringReader(SETTINGS));
		expected.setProperty("PORT", "6969");
		assertEquals(expected, stored);
	}

	@Test
	public void modifyingFailsWithoutAFile()
	{
		assertFalse(TFTPUtil.getInstance().modifyTFTPSettings("PORT", "6969"));
		// A failed change must not create the file.
		assertFalse(conf.exists());
	}
}
