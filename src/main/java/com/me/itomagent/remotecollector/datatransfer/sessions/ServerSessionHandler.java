package com.me.itomagent.remotecollector.datatransfer.sessions;

import com.me.itomagent.remotecollector.communication.fw.CommunicationException;
import com.me.itomagent.remotecollector.communication.fw.ServerCommIfc;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.log.LogManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerSessionHandler {

	private static final Logger REMOTE_COLLECTOR_OUT = LogManager.getInstance().getLogger("rcout");
	private static ServerSessionHandler handler = null;
	private final Map<String, ServerSession> serverSessions = new HashMap<>();
	/**
	 * These defaults are overwritten by getSwitchOverDetails in the constructor. After that,
	 * switchOverInt and reEstablishInterval hold milliseconds.
	 */
	int switchOverInt = 3600;
	int retries = 0;
	int reEstablishInterval = 30;
	boolean communicationStatus = true;
	long failureStartTime = 0;
	long intervalCount = 0;
	int retriesCount = 0;
	boolean switchOver = true;
	boolean retry = true;

	public static boolean failOver = true;
	AtomicBoolean reEstablishmentStarted = new AtomicBoolean(false);
	boolean flag = true;
	private final Object failureLock = new Object();
	/**
	 * This starts as true, so callers of generalFailure block until the first successful
	 * re-establishment clears it.
	 */
	private boolean shouldWait = true;
	
	public static boolean main_server_status = false;
	public static boolean handshake_over = true;
	// true while the session is connected with the primary server,
	// false once it has switched to the standby server
	public static boolean connected_with_primary = true;
	

	/**
	 * Private constructor for the ServerSessionHandler class.
	 * This constructor is responsible for initializing failover parameters
	 * by calling the {@code getSwitchOverDetails} method, ensuring that
	 * the session handler is ready to manage redundancy and failover.
	 */

	private ServerSessionHandler() {
		getSwitchOverDetails();
	}

	/**
	 * Returns the singleton instance of {@code ServerSessionHandler}.
	 * This method is synchronized to ensure that only one thread can access
	 * it at a time, thereby preventing the creation of multiple instances
	 * in a multithreaded environment.
	 *
	 * @return the singleton instance
	 */

	public static synchronized ServerSessionHandler getInstance() {
		if (handler == null) {
			handler = new ServerSessionHandler(); // Initialize the singleton instance if it is null;
		}
		return handler;
	}
	
	/**
	 * Retrieves or creates a server session.
	 * If a session already exists, it returns the existing session.
	 * Otherwise, it attempts to obtain the server communication interface(s).
	 * If the primary server cannot be reached, it falls back to the secondary server.
	 * If both are unavailable, it returns null.
	 *
	 * @return an instance of {@code ServerSession} if successful, or {@code null} if the session
	 *         could not be established.
	 */
	
	public synchronized ServerSession getSession() {
		try {
			// Only one session is ever kept, under the fixed key "ServerSession". Later calls
			// return it even after it has been shut down.
			if (serverSessions.containsKey("ServerSession")) {
				return serverSessions.get("ServerSession"); // Return existing session
			}
			ServerCommAPI api = ObjectHolder.getServerCommAPI();
			ServerCommIfc commIfc = getCommIfc(api.getMsServerName(), api.getMsServerPort());
			if (commIfc == null && failOver) {
				// Attempt to get communication interface for a secondary server
				commIfc = getCommIfc(api.getMsStandbyServerName(), api.getMsStandbyServerPort());
				// This is set to false before the standby result is known, so it reflects the
				// attempt rather than a confirmed connection.
				connected_with_primary = false; // Indicate we are connected to a secondary server
			} else {
				connected_with_primary = true; // Indicate we are connected to the primary server
			}
			// If both primary and secondary servers are unavailable, log an error and
			// return null
			if (commIfc == null) {
				REMOTE_COLLECTOR_OUT
						.log(Level.SEVERE,
								"Failed to obtain Server Communication Interface for both main and standby servers.");
				return null; // Indicate failure
			}
			REMOTE_COLLECTOR_OUT.log(Level.SEVERE, "Creating new session ");
			ServerSession session = new ServerSession(); // Create a new server session
			session.setCommIfc(commIfc); // Set communication interface
			session.dohandShake(true); // Perform the handshake

			// The session is cached only after the handshake succeeds. If the handshake fails, the
			// map stays empty and the next call tries again from scratch.
			serverSessions.put("ServerSession", session); // Store the new session
			return session; // Return the newly created session
		} catch (Exception e) {
			REMOTE_COLLECTOR_OUT.log(Level.SEVERE, "Exception occurred while getting the Server Session :: ", e);
		}
		return null;
	}

	/**
	 * Retrieves the server communication interface for the specified server name
	 * and port.
	 *
	 * @param serverName the name of the server to connect to
	 * @param serverPort the port number of the server
	 * @return the server communication interface if successful, or {@code null} if
	 *         an exception occurs
	 */

	private ServerCommIfc getCommIfc(String serverName, int serverPort) {
		try {
			return ServerCommunicationHandler.getInstance().getServerComm(serverName, serverPort);
		} catch (CommunicationException e) {
			REMOTE_COLLECTOR_OUT.log(Level.SEVERE, "Exception occurred while getting the Server Communication Interface :: ", e);
		}
		return null;
	}
	
	/**
	 * Handles general failure scenarios and manages reconnection logic.
	 * If the main server is not available and {@code connectionLost} is true,
	 * it initiates the re-establishment process for the connection.
	 * The calling thread then waits on the failure lock until the connection
	 * has been re-established.
	 *
	 * @param errorMessage   a message describing the error (currently unused in logic).
	 * @param connectionLost indicates whether the connection has been lost.
	 * @return always {@code true}.
	 */

	public boolean generalFailure(String errorMessage, boolean connectionLost) {
		if (!main_server_status && connectionLost) {
			startReEstablishConnection();
		}
		// Every caller waits here, even when connectionLost is false. Callers return at once only
		// while shouldWait is false.
		synchronized (failureLock) {
			while (shouldWait) {
				try {
					failureLock.wait();//waiting thread will resume when notifyAll is called 
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt(); // Restore interrupted status
						break; // an interrupted caller stops waiting
					}
			}
		}
		return true;
	}

	/**
	 * Initiates the re-establishment of a connection to the server if it is not
	 * already in progress. This method checks whether the re-establishment process
	 * has started and, if not, sets the flag indicating that it is in progress and
	 * waits for the specified interval before starting the re-establishment thread.
	 *
	 * @return always {@code true}.
	 */

	private synchronized boolean startReEstablishConnection() {
		// The check-then-set is atomic because the method is synchronized. Concurrent failures
		// therefore start at most one ReEstablishmentThread.
		boolean startReEstablishmentThread = !reEstablishmentStarted.get();
		REMOTE_COLLECTOR_OUT.log(Level.SEVERE, MessageFormat.format("General Failure :: Do we need to start ReEstablishmentThread ? {0}", startReEstablishmentThread));
		if (startReEstablishmentThread) {
			reEstablishmentStarted.set(true);
			// This is reset before the thread starts, so the thread's later clearing of the flag
			// cannot be overwritten by this line.
			shouldWait = true; // callers of generalFailure wait again until this re-establishment is over
			try {
				// The sleep holds this handler's monitor, so getSession and other synchronized
				// calls block for the whole interval, for example 30000 ms.
				Thread.sleep(reEstablishInterval); // Wait before starting the re-establishment thread
			} catch (Exception e) {}
			ReEstablishmentThread establish = new ReEstablishmentThread();
			establish.start();
		}
		return true;
	}


	/**
	 * Initializes the failover and switchover settings based on the configured parameters.
	 * This method checks whether a standby server is defined to determine if failover is enabled.
	 * It also retrieves the switchover interval, retry count, and re-establishment interval
	 * from the server communication API.
	 * 
	 * - If the retries and switchover interval are both less than or equal to zero,
	 * it sets a default switchover interval of 30 seconds.
	 * - If retries are less than or equal to zero, it disables the retry mechanism.
	 * - If the switchover interval is less than or equal to zero, it disables switchover.
	 * 
	 * Finally, it logs the failover configuration details if failover is enabled.
	 */
	
	private void getSwitchOverDetails() {
		if (ObjectHolder.getServerCommAPI().getMsStandbyServerName() == null
				|| ObjectHolder.getServerCommAPI().getMsStandbyServerName().isEmpty()) {
			failOver = false; 
		}
		switchOverInt = ObjectHolder.getServerCommAPI().getSwitchOverInterval();
		retries = ObjectHolder.getServerCommAPI().getRetries();
		reEstablishInterval = ObjectHolder.getServerCommAPI().getReEstablishInterval();

		// Example: retries 0 and interval 0 give switchOverInt 30, which becomes 30000 ms, with
		// retry set to false.
		if (retries <= 0 && switchOverInt <= 0) {
			switchOverInt = 30; 
		}

		if (retries <= 0) {
			retry = false; // Disable retries
		}

		if (switchOverInt <= 0) {
			switchOver = false; 
		} else {
			// The configured value is in seconds. Values above 2,147,483 overflow int when
			// multiplied by 1000.
			switchOverInt *= 1000;
		}

		if (reEstablishInterval <= 0) {
			reEstablishInterval = 30;
		}
		reEstablishInterval *= 1000; // Convert to milliseconds

		if (failOver) {
			REMOTE_COLLECTOR_OUT.log(Level.INFO,
					"The following are the DMS failOver configuration details : ");
			REMOTE_COLLECTOR_OUT.log(Level.INFO,
					MessageFormat.format("StandBy ServerName and StandBy ServerPort are {0}:{1}",
							ObjectHolder.getServerCommAPI().getMsStandbyServerName(), ObjectHolder.getServerCommAPI().getMsStandbyServerPort()));
		}
	}
	
	/**
	 * A thread for re-establishing the connection to the server.
	 * This thread continually attempts to connect to the main server and, if necessary,
	 * switches to a standby server if the primary server is unavailable.
	 */

	class ReEstablishmentThread extends Thread {
		boolean commStatus = true;
		boolean established = false;
		ServerCommIfc commInit = null;

		@Override
		public void run() {
			boolean tryPrimaryNow = true;

			while (!established) {
				REMOTE_COLLECTOR_OUT.log(Level.WARNING, "Failed to establish connection with the server, waiting for {0} Secs before retrying...", switchOverInt / 1000);
				try {
					// The sleep comes before every attempt, including the first, so the first try
					// happens a full switchOverInt after the thread starts.
					Thread.sleep(switchOverInt); // Wait before retrying
				} catch (InterruptedException e) {
					return; // interrupted: stop retrying
				}
				// Cleared so a failed attempt this round cannot reuse an interface from an earlier
				// round.
				commInit = null; // no interface from an earlier round

				REMOTE_COLLECTOR_OUT.log(Level.SEVERE, "Checking the Communication with the {0} Server", tryPrimaryNow ? "Primary" : "Standby");
				try {
					if (tryPrimaryNow) {
						REMOTE_COLLECTOR_OUT.log(Level.SEVERE, MessageFormat.format("ServerName :: {0}", ObjectHolder.getServerCommAPI().getMsServerName()));
						REMOTE_COLLECTOR_OUT.log(Level.SEVERE, MessageFormat.format("ServerPort :: {0}", ObjectHolder.getServerCommAPI().getMsServerPort()));
						// The next target is chosen before connecting, so an exception still
						// alternates. With failOver the order is primary, standby, primary;
						// without it, always primary.
						tryPrimaryNow = !failOver; // If failover is enabled, try standby next
						connected_with_primary = true;
						commInit = ServerCommunicationHandler.getInstance().getServerComm(
								ObjectHolder.getServerCommAPI().getMsServerName(),
								ObjectHolder.getServerCommAPI().getMsServerPort());
						// The target URL and connected_with_primary change before reachability is
						// checked, so they follow the current attempt.
						RemoteCollectorUtil.setTargetURL("https://"
								+ ObjectHolder.getServerCommAPI().getMsServerName() + ":"
								+ ObjectHolder.getServerCommAPI().getMsServerPort()
								+ "/servlets/NFGServlet?");
					} else {
						REMOTE_COLLECTOR_OUT.log(Level.SEVERE, MessageFormat.format("ServerName :: {0}", ObjectHolder.getServerCommAPI().getMsStandbyServerName()));
						REMOTE_COLLECTOR_OUT.log(Level.SEVERE, MessageFormat.format("ServerPort :: {0}", ObjectHolder.getServerCommAPI().getMsStandbyServerPort()));
						tryPrimaryNow = true; // Prepare to try primary next time
						connected_with_primary = false;

						commInit = ServerCommunicationHandler.getInstance().getServerComm(
								ObjectHolder.getServerCommAPI().getMsStandbyServerName(),
								ObjectHolder.getServerCommAPI().getMsStandbyServerPort());
						RemoteCollectorUtil.setTargetURL("https://"
								+ ObjectHolder.getServerCommAPI().getMsStandbyServerName() + ":"
								+ ObjectHolder.getServerCommAPI().getMsStandbyServerPort()
								+ "/servlets/NFGServlet?");
					}
				} catch (Exception ex) {
					Logger.getLogger("rcerr").log(Level.SEVERE,
							"Exception occurred during server communication initialization: ", ex);
				}

				if (commInit != null) {
					try {
						established = commInit.checkWebServerConnection(); // Check if the server is reachable
					} catch (CommunicationException ce) {
						Logger.getLogger("rcerr").log(Level.SEVERE,
								"Exception occurred while re-establishing with the Server: ", ce);
					}
				}
				if (established) {
					REMOTE_COLLECTOR_OUT.log(Level.INFO, "Connection established with the main server.");
					// This returns the cached session. A new session is created, and its handshake
					// run with threads, only if none is stored.
					ServerSession session = ServerSessionHandler.getInstance().getSession(); // Get the new session
					try {
						session.setCommIfc(commInit); // Set the communication interface
						session.dohandShake(false); // Perform handshake
						commStatus = true; // Update status
						// The flag is cleared before waiters are woken, so a failure reported
						// right after waking can start a new thread.
						reEstablishmentStarted.set(false); // Reset the flag for re-establishment

						synchronized (failureLock) {
							shouldWait = false; // Set the flag to indicate that waiting threads should
												// proceed
							failureLock.notifyAll(); // Notify waiting threads
						}
					} catch (Exception e) {
						established = false; // Reset established flag
						Logger.getLogger("rcerr").log(Level.SEVERE, "ReEstablishmentThread :: Exception in dohandShake ", e);
						// On a failed handshake the loop sleeps and retries.
						// reEstablishmentStarted stays set and waiters keep blocking.
						continue; // Retry connection
					}
					break; // Exit the loop if connection is established
				}
			}
		}
	}
	
	/**
	 * Shuts down the ServerSessionHandler and cleans up resources.
	 * This method iterates over all active server sessions and invokes their
	 * respective shutdown procedures. If an error occurs while shutting down
	 * a session, it logs the error but continues to attempt to shut down the
	 * other sessions.
	 */
	
	public void shutDown() {
		REMOTE_COLLECTOR_OUT.log(Level.INFO, "ServerSessionHandler is shutting down.");
		// A failure in one session is logged and does not stop the others. The map is not cleared.
		serverSessions.forEach((sessionId, session) -> {
			try {
				session.shutDown();
			} catch (Exception e) {
				REMOTE_COLLECTOR_OUT.log(Level.SEVERE, "Error while shutting down session: " + sessionId, e);
			}
		});
		
	}
	
	/**
	 * Sets the failover flag to indicate whether failover is active or not.
	 * This method logs the new failover status and updates the internal variable.
	 * 
	 * @param failover A boolean value representing the failover status.
	 *                 - true: indicates that failover is enabled.
	 *                 - false: indicates that failover is disabled.
	 */
	
	public void setFailOver(boolean failover) {
		REMOTE_COLLECTOR_OUT.log(Level.INFO, "Setting failover to: " + failover);
		// This field is static and also read by getSession and by the thread's alternation, so
		// changing it affects both.
		failOver = failover; 
	}
}
