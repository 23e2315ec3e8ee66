/*
 * Provides one shared connection holder for the vmcli Derby database and, in the daemon only, runs
 * the network server that serves it. setupConnection chooses a client connection when another
 * process's server answers on the profile port, and otherwise opens the database embedded,
 * creating it if needed. The static mServer is the state both paths share: while this process runs
 * the server, its own connections stay embedded. derbyHome sets the Derby system properties and is
 * called before Derby starts, on both paths.
 */
package com.ibm.storage.vmcli.dao;

import com.ibm.storage.vmcli.profile.VmcliProfile;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens the connection to the vmcli database, which lives in folder DB_NAME of the profile's
 * Derby home and is created on first use. While a daemon (another process) holds the database and
 * serves it through Derby's network server on the loopback port of the profile, the connection
 * goes through that server; otherwise the database is opened embedded.
 */
public final class ConnectionProvider {

	private static final String DB_NAME = "vmclidb";
	private static final String LOOPBACK = "127.0.0.1";

	private static Logger mLog = LogManager.getLogger("FUNCTIONS");
	/**
	 * Created lazily; getInstance is synchronized, so two threads never create two holders.
	 */
	private static ConnectionProvider mInstance = null;
	/** the network server of this process (daemon only), null if it serves none */
	private static NetworkServerControl mServer = null;

	private Connection mCon = null;

	private ConnectionProvider() {
	}

	public static synchronized ConnectionProvider getInstance() {
		if (mInstance == null) {
			mInstance = new ConnectionProvider();
		}
		return mInstance;
	}

	/**
	 * Opens a new connection to the database of the profile: through the network server if it
	 * answers and is not this process's own, else embedded.
	 */
	public void setupConnection(final VmcliProfile profile) throws SQLException {
		// The database folder is resolved against the Derby home, so relative profile paths become
		// absolute in the URL.
		File db = new File(derbyHome(profile), DB_NAME);
		int port = profile.getDerbyNetworkPort();
		String url;
		// The mServer check comes first, because the daemon's own server would answer the ping;
		// the daemon therefore opens the database embedded in the engine that serves it.
		if (mServer == null && ping(port)) {
			url = "jdbc:derby://" + LOOPBACK + ":" + port + "/" + db.getAbsolutePath() + ";create=true";
		} else {
			url = "jdbc:derby:" + db.getAbsolutePath() + ";create=true";
		}
		mLog.debug("connecting to " + url);
		// Each call opens a new connection, and mCon always refers to the most recent one.
		mCon = DriverManager.getConnection(url);
	}

	public Connection getConnection() {
		return mCon;
	}

	public boolean hasValidConnection() throws SQLException {
		// Waits at most 10 seconds for the validity check.
		return mCon != null && mCon.isValid(10);
	}

	/**
	 * Starts Derby's network server on the loopback port of the profile and waits until it answers,
	 * so that other vmcli processes can use the database while this one holds it.
	 */
	public static synchronized void startNetworkServer(final VmcliProfile profile) throws Exception {
		// Called only for its system properties, which must be set before the server boots Derby
		// in this process.
		derbyHome(profile);
		mServer = new NetworkServerControl(InetAddress.getByName(LOOPBACK), profile.getDerbyNetworkPort());
		mServer.start(null);
		// Polls up to 100 times at 100 ms, about ten seconds, and returns as soon as the server
		// answers.
		for (int i = 0; i < 100; i++) {
			try {
				mServer.ping();
				mLog.debug("Derby network server started on port " + profile.getDerbyNetworkPort());
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// One last ping outside the loop lets the failure reach the caller when the server never
		// answered.
		mServer.ping();
	}

	/**
	 * Stops the network server started by startNetworkServer, if any; failures are only logged.
	 */
	public static synchronized void stopNetworkServer() {
		if (mServer != null) {
			try {
				mServer.shutdown();
				mLog.debug("Derby network server stopped");
			} catch (Exception e) {
				mLog.debug("stopping the Derby network server failed", e);
			}
			// Reset even when shutdown failed, so later connections in this process probe for a
			// server again.
			mServer = null;
		}
	}

	/**
	 * Any failure to reach a server on the port, including a refused connection, counts as no
	 * server.
	 */
	private static boolean ping(final int port) {
		try {
			new NetworkServerControl(InetAddress.getByName(LOOPBACK), port).ping();
			return true;
		} catch (Exception e) {
			mLog.debug("no Derby network server on port " + port);
			return false;
		}
	}

	/**
	 * Points Derby's system home and derby.log to the profile's Derby home (the profile creates it);
	 * they take effect when Derby boots in this process.
	 */
	private static File derbyHome(final VmcliProfile profile) {
		// The home path comes from the profile as given; this method does not create it.
		File home = new File(profile.getDerbyHome());
		System.setProperty("derby.system.home", home.getPath());
		System.setProperty("derby.stream.error.file", new File(home, "derby.log").getPath());
		// ids are handed out one by one, so a process end without shutdown leaves no gaps in them
		System.setProperty("derby.language.sequence.preallocator", "1");
		return home;
	}
}
