/*
 * Drives the login dialog that JdbcMgr shows when the stored user and password are empty. Setup
 * opens a separate connection, which creates the in-memory database with its credentials and keeps
 * it alive. getConnection runs on a background thread while the test finds the showing
 * JXLoginDialog, fills it in and clicks its buttons on the Swing event thread. The test then
 * checks the returned connection, the Server's stored credentials and the exceptions that reached
 * the listener.
 */
package de.velvonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixdb.cachemonitor.config.Server;
import de.velvonia.core.IMessageListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXLoginPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the real login dialog that JdbcMgr opens when credentials are missing; needs a display.
 */
class LoginDialogTest {
	private static final String URL = "jdbc:h2:mem:login";

	/**
	 * handle can be called from a thread other than the test thread while the test polls this
	 * list, so the list is copy-on-write.
	 */
	private final List<Exception> _handled = new CopyOnWriteArrayList<Exception>();
	private final JdbcMgr _mgr = new JdbcMgr();
	private final Server _server = JdbcMgrTest.server(URL, "", "");
	private Connection _owner;

	@BeforeEach
	void createDatabase() throws Exception {
		// The buttons are found by their English captions Login and Cancel, so the locale is fixed
		// before any dialog is built.
		Locale.setDefault(Locale.ENGLISH);
		// H2 creates the in-memory database with the credentials of this first connection, and
		// keeping it open keeps the database alive between the manager's connections.
		_owner = DriverManager.getConnection(URL, "sa", "secret");
		_mgr.setServer(_server);
		_mgr.setClassLoader(getClass().getClassLoader(), new ArrayList<URL>());
		_mgr.addListener(new IMessageListener() {

			public Component getParentComp() {
				return null;
			}

			public void handle(Exception e) {
				_handled.add(e);
			}
		});
	}

	@AfterEach
	void close() throws Exception {
		_mgr.close();
		_owner.close();
	}

	private FutureTask<Connection> connectInBackground() {
		// getConnection blocks while the dialog is open, so it runs on its own thread and the test
		// keeps control to drive the dialog.
		FutureTask<Connection> connect = new FutureTask<Connection>(() -> _mgr.getConnection(null));
		new Thread(connect).start();
		return connect;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 seconds and fails with timed out instead of hanging.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	private static Component find(Container container, Class<?> type, String text) {
		for (Component c : container.getComponents()) {
			// The cast to JButton is reached only when text is given, and every caller that passes
			// text also passes JButton.class.
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
				return c;
			}
			// The search is depth-first, so the first match in component order wins.
			Component found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static Window showingDialog() throws InterruptedException {
		List<Window> dialogs = new ArrayList<Window>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JXLoginPane.JXLoginDialog) {
					// add returns true, which ends the wait once a showing login dialog is
					// recorded.
					return dialogs.add(w);
				}
			}
			return false;
		});
		return dialogs.get(0);
	}

	private static void login(Window dialog, String user, String passwd) throws Exception {
		JButton button = (JButton) find(dialog, JButton.class, "Login");
		// A click on a disabled button does nothing, so the test waits until Login is enabled.
		waitFor(button::isEnabled);
		// The fields are filled and the button clicked on the event dispatch thread; invokeAndWait
		// returns only after that has run.
		SwingUtilities.invokeAndWait(() -> {
			JXLoginPane pane = (JXLoginPane) find(dialog, JXLoginPane.class, null);
			pane.setUserName(user);
			pane.setPassword(passwd.toCharArray());
			button.doClick();
		});
	}

	@Test
	void wrongThenRightLoginConnects() throws Exception {
		FutureTask<Connection> connect = connectInBackground();
		Window dialog = showingDialog();
		login(dialog, "sa", "wrong");
		// The wrong password must reach the listener as exactly one SQLException, while the same
		// dialog stays open for a second try.
		waitFor(() -> _handled.size() == 1);
		assertTrue(_handled.get(0) instanceof SQLException);
		login(dialog, "sa", "secret");

		Connection c = connect.get(20, TimeUnit.SECONDS);
		assertEquals(1, _handled.size());
		// The connection from the successful login becomes the cached one.
		assertSame(c, _mgr.getConnection(null));
		// The typed user is written back to the Server, and the password flag is set to encoded.
		assertEquals("sa", _server.getUser());
		assertTrue(_server.isPwdIsEncoded());
		// Remember Password was not ticked, so the dialog removed the stored password again
		assertEquals("", _server.getPasswd());
	}

	@Test
	void cancelEndsInInterruptedAndCachesNothing() throws Exception {
		Window first = showingDialogCanceled(connectInBackground());
		// A cancel leaves nothing cached, so a second getConnection must open a new dialog.
		assertNotSame(first, showingDialogCanceled(connectInBackground()));
	}

	private static Window showingDialogCanceled(FutureTask<Connection> connect) throws Exception {
		Window dialog = showingDialog();
		SwingUtilities.invokeAndWait(((JButton) find(dialog, JButton.class, "Cancel"))::doClick);
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> connect.get(20, TimeUnit.SECONDS));
		// The cancel reaches the caller as an InterruptedException with this message, wrapped in
		// ExecutionException by FutureTask.
		assertTrue(e.getCause() instanceof InterruptedException);
		assertEquals("user canceled", e.getCause().getMessage());
		return dialog;
	}
}
