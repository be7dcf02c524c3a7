package beldetia.jchem.gui;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.jchem.db.DatabaseConstants;
import beldetia.marvin.util.SwingUtil;
import beldetia.util.ConnectionHandler;
import beldetia.util.SupportedPlatform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class ConnectionDialog extends javax.swing.JDialog implements CaretListener, ActionListener {
	private static final Logger logger = Logger.getLogger(ConnectionDialog.class.getName());

	private static final String JVM_WARNING = SupportedPlatform.getJavaVersionErrorString();
	private static final String JVM_DOWNLOAD_MESSAGE = "Supported SUN compatible JREs are available at the ";

	private static final int TEXTFIELD_SIZE = 50;
	private static final int WGAP = 20;
	private static final int BIG_HGAP = 30;
	private static final int HGAP = WGAP;    /** small gap between the panels (vertical) */
	/**
	 * 20 / 4 = 5 pixels.
	 */
	private static final int SMALL_HGAP = HGAP / 4;
	private static final String HELP_ICON_PATH = "images/help.png";
	private static final String CONNECTION_GUIDE_LABEL = "Connection guide";
	private static final String CONNECTION_GUIDE_LINK = "http://docs.vendor.example/admin/index.html#connect";
	private static final String DATABASE_NAME_LABEL = "Database name";
	private static final String JDBC_DRIVER_LABEL = "JDBC driver";
	private static final String DB_URL_LABEL = "URL of database";
	private static final String DB_LOGIN_LABEL = "Database login name";
	private static final String DB_PASSWORD_LABEL = "Database password";
	private static final String DB_REMEMBER_PASSWORD_LABEL = "Remember password";
	//The  name of the JChem property table.
	private static final String DB_PROPERTY_TABLE_LABEL = "Property table";
	private static final String DB_URL_REPLACEMENT_TEXT = "Replace yellow text parts by specific values.";
	private static final String DATABASE_NAME_TOOLTIP =
			"<html>Database name,<br>"
					+ "refer to the " + CONNECTION_GUIDE_LABEL + " for details.</html>";
	private static final String JDBC_DRIVER_TOOLTIP =
			"<html>JDBC driver,<br>" + "refer to the " + CONNECTION_GUIDE_LABEL + " for details."
					+ "</html>";
	private static final String DB_URL_TOOLTIP = "<html>Database URL</html>";
	private static final String DB_LOGIN_TOOLTIP =
			"<html>Database login name,<br>" + "ask your database admin if you are not sure."
					+ "</html>";
	private static final String DB_PASSWORD_TOOLTIP =
			"<html>Database password,<br>" + "ask your database admin if you are not sure."
					+ "</html>";
	private static final String DB_PROPERTY_TABLE_TOOLTIP =
			"<html>The JChem property table contains information about JChem's tables, "
					+ "<p>registration information and further details about the database. "
					+ "<p>The default name of the table is \"JChemProperties\". "
					+ "<p><b>Do not change this</b> unless you have a specific reason " + "for it.</html>";

	/**
	 * Format the DBMS JDBC URLs passed by parameter for tooltip display.
	 * The value to set into the tooltip is returned.
	 *
	 * @param url DBMS JDBC URL template to format
	 * @return formatted URL
	 */
	private static String getFormattedTemplate(final String url) {
		String value = url;

		value = value.replaceAll("<", "__<");
		value = value.replaceAll(">", "__>");
		value =	value.replaceAll("__<", "<span bgcolor=\"yellow\"><b>&lt;");
		value = value.replaceAll("__>", "&gt;</b></span>");
		// Square brackets are handled only after the angle-bracket passes, because run earlier
		// their inserted span tags would be caught by the "<" and ">" replacements. They are
		// escaped since replaceAll takes a regular expression, and the brackets themselves stay
		// visible inside the highlight.
		value = value.replaceAll("\\[", "<span bgcolor=\"yellow\"><b>[");
		value = value.replaceAll("\\]", "]</b></span>");
		return value;
	}

	private static String getURLTooltip(final int index) {
		return "<html><p>"
				+ getFormattedTemplate(DatabaseConstants.DBMS_URL_TEMPLATES[index]) + "<p>"
				+ DB_URL_REPLACEMENT_TEXT + "<p>E.g.: "
				+ DatabaseConstants.DBMS_URL_EXAMPLES[index] + "<p>Refer to the "
				+ CONNECTION_GUIDE_LABEL + " for details.";
	}

	private static final String OTHER_DB_DRIVER_ENTRY = "--- OTHER ---";
	/** This wait message should be shown while connecting. */
	private static final String WAIT_MESSAGE = "Connecting to database. Please wait...";
	/** This panel holds the wait message. It added to textPane. */
	private static final String WAIT_MESSAGE_PANEL_NAME = "WAIT_MESSAGE";

	private static final String DRIVER_NOT_FOUND_ERROR_DESCRIPTION = "Invalid JDBC driver, driver class is not found.";
	private static final String DRIVER_NOT_FOUND_ERROR_HELP =
			getHTMLLinkReferenceText(CONNECTION_GUIDE_LABEL, CONNECTION_GUIDE_LINK);
	private static final String INVALID_USER_OR_PASSWORD_DESCRIPTION = "Invalid user name or password.";
	private static final String INVALID_USER_OR_PASSWORD_HELP = "Please enter a valid user name with corresponding password.";
	private static final String INVALID_URL_DESCRIPTION =
			"Invalid database URL.";

	private JPanel textPane = null;

	/** Holds the active connection thread. */
	private ConnectionThread connectionThread = null;
	private JPanel ivjJDialogContentPane = null;
	private JButton ivjConnectButton = null;
	private JButton ivjExitButton = null;
	private JComboBox ivjDatabaseNameComboBox = null;
	private JTextField ivjDriverTextField = null;
	private JTextField ivjLoginTextField = null;
	private JPasswordField ivjPasswordField = null;
	private JCheckBox ivjRememberPasswordCheckBox = null;
	private JTextField ivjPropertyTextField = null;
	private javax.swing.JEditorPane ivjURLField = null;
	private JComponent ivjURLHelp = null;

	/**
	 * Constructor for ConnectionDialog
	 */
	public ConnectionDialog() {
		super();
		initialize();
	}

	/**
	 * Constructor for ConnectionDialog
	 * @param owner owner frame of the dialog
	 */
	public ConnectionDialog(final Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * The Exit button is left out, so the dialog can still be closed while connecting.
	 */
	private void enableComponents(final boolean enabled) {
		ivjConnectButton.setEnabled(enabled);
		ivjDatabaseNameComboBox.setEnabled(enabled);
		ivjDriverTextField.setEnabled(enabled);
		ivjLoginTextField.setEnabled(enabled);
		ivjPasswordField.setEnabled(enabled);
		ivjRememberPasswordCheckBox.setEnabled(enabled);
		ivjPropertyTextField.setEnabled(enabled);
		ivjURLField.setEnabled(enabled);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e) {
		Object source = e.getSource();

		if (source == getConnectButton()) {
			connConnectPressed();
		} else if (source == getExitButton()) {
			connExitPressed();
		} else if (source == getDatabaseNameComboBox()) {
			connDriverChanged();
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
	 */
	public void caretUpdate(final CaretEvent e) {
		Object source = e.getSource();

		if (source == getDatabaseNameComboBox() || source == getDriverTextField()) {
			connDriverCaretEvent();
		} else if (source == getURLField()) {
			connURLCaretEvent();
		} else if (source == getPropertyTextField()) {
			connPropertyCaretEvent();
		}
	}

	private void connDriverChanged() {
		JComboBox databaseNameCombo = getDatabaseNameComboBox();
		JTextField driverTextField = getDriverTextField();
		int index = databaseNameCombo.getSelectedIndex();
		final int count = databaseNameCombo.getItemCount();
		JEditorPane urlField = getURLField();

		// Deferred to the event queue, so the error panels are removed and the dialog repacked
		// after the current event has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				clearAllErrors();
				pack();
			}
		});

		String url;
		JComponent urlHelp = getURLHelp();

		// The last item is OTHER_DB_DRIVER_ENTRY (see getDatabaseNames), and -1 means a typed name
		// that is not in the list. Both cases let the user enter driver and URL freely.
		if ((index == count - 1) || (index == -1)) {
			databaseNameCombo.setEditable(true);
			driverTextField.setEditable(true);

			// A typed custom name keeps the driver and URL already entered, which setData relies
			// on when it restores an unknown driver. Choosing OTHER explicitly clears them.
			if (index != -1) {
				driverTextField.setText("");
				urlField.setText("");
			}

			urlField.setToolTipText(DB_URL_TOOLTIP);
			urlHelp.setToolTipText(DB_URL_TOOLTIP);
		} else {
			databaseNameCombo.setEditable(false);
			driverTextField.setEditable(false);
			// The combo index selects from DBMS_DRIVERS, DBMS_URL_TEMPLATES and DBMS_URL_EXAMPLES
			// in the order of DBMS_NAMES, so those arrays must stay parallel.
			driverTextField.setText(DatabaseConstants.DBMS_DRIVERS[index]);
			urlField.setText(getFormattedTemplate(DatabaseConstants.DBMS_URL_TEMPLATES[index]));
			url = getURLTooltip(index);
			urlField.setToolTipText(url);
			urlHelp.setToolTipText(url);
		}
	}

	/**
	 * Get the text box and assign a color to it
	 * @param text the string
	 * @param color the color to use it is assumed to be vaild
	 * @return the formated string is returned
	 */
	private static String getFormattedColoredText(final String text, final String color) {
		// A null color leaves the text unwrapped.
		return color == null
				? text : "<span color=\"" + color + "\"><b>" + text + "</b></span>";
	}

	private void connExitPressed() {
		try {
			// Hides rather than disposes, so getData can still be called afterwards.
			setVisible(false);
		} catch (Throwable ivjExc) {
			handleError("connExitPressed", ivjExc);
		}
	}

	private void connDriverCaretEvent() {
		try {
			textsFilledCheck();
		} catch (Throwable ivjExc) {
			handleError("connDriverCaretEvent", ivjExc);
		}
	}

	/**
	 * Start connecting to JDBC in a new thread.
	 */
	private void connConnectPressed() {
		// Both the Connect button and the Enter key come here, and a second request while an
		// attempt is still running is dropped.
		if (connectionThread != null && connectionThread.isAlive()) {
			//We start a new thread only if the previous one has just terminated.
			//If the previous one is still alive, the new thread must be ignored.
			return;
		}

		connectionThread = new ConnectionThread();
		connectionThread.start();
	}

	/**
	 * Show an error message. Also disable the main components while the message is shown.
	 * Only use in the event thread.
	 */
	class ErrorDisplayThread extends Thread {
		/**
		 * Although this extends Thread, instances are handed to SwingUtilities.invokeLater and run
		 * on the event dispatch thread; they are never started.
		 */
		private final JComponent[] components;
		private final String description;
		private final String details;
		private final String help;

		ErrorDisplayThread(final JComponent component, final String description, final String details, final String help) {
			components = new JComponent[]{component};
			this.description = description;
			this.details = details;
			this.help = help;
		}

		/**
		 * components must be assigned first, because getHelp reads components[0].
		 */
		ErrorDisplayThread(final SQLException error) {
			components = getComponents(error);
			description = getDescription(error);
			help = getHelp();
			details = getDetails(error);
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			enableComponents(false);
			clearErrors(components);
			markError(components, description, details, help);
			enableComponents(true);
			pack();
		}

		private String getDetails(final SQLException error) {
			StringBuilder sb = new StringBuilder();

			sb.append(error.getMessage());

			// Follows the getNextException chain to its end, one message per HTML line.
			SQLException nestedException = error;
			while (true) {
				nestedException = nestedException.getNextException();
				if (nestedException == null) {
					break;
				}
				sb.append("<br>" + nestedException.getMessage());
			}

			return sb.toString();
		}

		private String getHelp() {
			JComponent component = components[0];
			if (component == ivjPropertyTextField) {
				return getHTMLLinkReferenceText(CONNECTION_GUIDE_LABEL, CONNECTION_GUIDE_LINK);
			} else if (component == ivjDatabaseNameComboBox) {
				return getHTMLLinkReferenceText(CONNECTION_GUIDE_LABEL, CONNECTION_GUIDE_LINK);
			} else if (component == ivjDriverTextField) {
				return getHTMLLinkReferenceText(CONNECTION_GUIDE_LABEL, CONNECTION_GUIDE_LINK);
			} else if (component == ivjURLField) {
				return getHTMLLinkReferenceText(CONNECTION_GUIDE_LABEL, CONNECTION_GUIDE_LINK);
			} else if (component == ivjLoginTextField) {
				// Reached for authentication errors, whose first component is the login field.
				return INVALID_USER_OR_PASSWORD_HELP;
			}

			return null;
		}

		/**
		 * A message containing "authentication" in any letter case marks the login and password
		 * fields. Every other SQLException is attributed to the URL field.
		 */
		private JComponent[] getComponents(final SQLException error) {
			String msg = error.getMessage().toLowerCase();

			if (msg.indexOf("authentication") != -1) {
				return new JComponent[]{ivjLoginTextField, ivjPasswordField};
			} else {
				return new JComponent[]{ivjURLField};
			}
		}

		private String getDescription(final SQLException error) {
			String msg = error.getMessage().toLowerCase();

			if (msg.indexOf("authentication") != -1) {
				return INVALID_USER_OR_PASSWORD_DESCRIPTION;
			} else {
				return INVALID_URL_DESCRIPTION;
			}

		}
	}

	/**
	 * Connect to the db in a new thread, then hide this dialog.
	 */
	class ConnectionThread extends Thread {
		ConnectionHandler conh;

		/**
		 * Assign the connection handler properties only here, we have any guarantee
		 * of not getting into a thread safety problem.
		 */
		ConnectionThread() {
			// The constructor runs on the thread that creates it, the event thread when triggered
			// by the button or Enter key, so every Swing field is read here. run() works on
			// another thread and touches Swing only through invokeLater.
			conh = new ConnectionHandler();
			//Assign the values only here: if they are set from
			//within run(), we have a threading problem.
			conh.setDriverName(getDatabaseName());
			conh.setDriver(getDriver());
			conh.setUrl(getURL());
			conh.setLoginName(getLoginTextField().getText().trim());
			conh.setPassword(
					new String(getPasswordField().getPassword()));
			conh.setRememberPassword(
					getRememberPasswordCheckBox().getModel().isSelected());
			conh.setPropertyTable(getPropertyTextField().getText().trim());
		}

		/*
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					enableComponents(false);
					clearAllErrors();
					showWaitMessage(WAIT_MESSAGE);
					pack();
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			});

			try {
				conh.connectToDatabase();
			} catch (ClassNotFoundException e) {
				// A null handler makes run() keep the dialog open and makes getData return null.
				conh = null;
				SwingUtilities.invokeLater(
						new ErrorDisplayThread(getDriverTextField(), DRIVER_NOT_FOUND_ERROR_DESCRIPTION, e.getMessage(), DRIVER_NOT_FOUND_ERROR_HELP));
			} catch (SQLException e) {
				conh = null;
				SwingUtilities.invokeLater(new ErrorDisplayThread(e));
			} finally {
				// Queued after any ErrorDisplayThread posted above, so the error panel is already
				// in place when the wait message is removed and the dialog repacked.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						hideWaitMessage();
						enableComponents(true);
						pack();
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				});
			}

			try {
				//We must consume all exceptions thrown from the hidden method.
				if (conh != null) {
					// The dialog is hidden only after a successful connection, which returns
					// control to the code that showed the modal dialog.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								setVisible(false);
							} catch (Throwable ivjExc) {
								handleError("run", ivjExc);
							}
						}
					});
				}
			} catch (Throwable ivjExc) {
				handleError("run", ivjExc);
			}
		}
	}

	private void showWaitMessage(final String message) {
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// Named so hideWaitMessage can find and remove it; it is appended as the last child of
		// textPane.
		panel.setName(WAIT_MESSAGE_PANEL_NAME);

		JComponent pane = createMessagePane(message, "green");

		panel.add(pane);
		textPane.add(panel, textPane.getComponentCount());
	}

	private void hideWaitMessage() {
		int index = findComponentIndex(WAIT_MESSAGE_PANEL_NAME);

		if (index != -1) {
			textPane.remove(index);
		}
	}

	/**
	 * Mark the component that caued the error.
	 * @param components errored components (their last component is displayed in red)
	 * @param description one line description that shortly describes the error
	 * @param details detailed description of the error
	 * @param help help for correcting the error
	 */
	private void markError(
			final JComponent[] components, final String description, final String details, final String help) {
		for (JComponent component : components) {
			component.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
		}

		JComponent component = components[components.length - 1];
		int panelIndex = findComponentPanelIndex(component);

		// The component must carry a name, which only entries built with a label receive in
		// getConnectionEntryPanel.
		assert panelIndex != -1;

		// The error panel goes below the panel of the last marked component, one further row down
		// per extra component. E.g. for login and password with no other error shown, the password
		// panel is child 4 of textPane, panelIndex becomes 5 and the error is inserted at 6, below
		// the remember-password row.
		panelIndex += components.length - 1;

		JComponent errorPane =
				createMessagePane(description, details, help, "red", "black", null);
		JPanel errorPanel = new JPanel();

		errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.X_AXIS));
		errorPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		// Both panels are named after the last component, so clearErrors can find and remove this
		// error when that component's red border is cleared. Only the outer panel is a direct
		// child of textPane, and that is the one findComponentIndex finds.
		errorPanel.setName(getErrorComponentName(component));
		errorPanel.add(Box.createHorizontalStrut(WGAP));
		errorPanel.add(Box.createHorizontalGlue());
		errorPanel.add(errorPane);

		JPanel panel = new JPanel();

		panel.setName(getErrorComponentName(component));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(errorPanel);
		panel.add(Box.createVerticalStrut(BIG_HGAP));
		textPane.add(panel, panelIndex + 1);
	}

	private void clearAllErrors() {
		clearErrors(
				new JComponent[] {
						ivjDriverTextField,
						ivjURLField,
						ivjLoginTextField,
						ivjPasswordField,
						ivjPropertyTextField });
	}

	/**
	 * Remove error indicator from the components.
	 * If they don't have an error, nothing happens.
	 * @param components affected components
	 */
	private void clearErrors(final JComponent[] components) {
		for (JComponent component : components) {
			Border border = component.getBorder();

			// Only a red line border, as set by markError, counts as an error mark. Other borders
			// are left untouched and no error panel is removed for them.
			if (border instanceof LineBorder
					&& ((LineBorder)border).getLineColor().equals(Color.RED)) {
				component.setBorder(null);

				// The URL and driver fields get a black line border back after an error instead of
				// no border.
				if (component == ivjURLField || component == ivjDriverTextField) {
					component.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				}

				int errorComponentIndex = findErrorComponentIndex(component);

				if (errorComponentIndex != -1) {
					textPane.remove(errorComponentIndex);
				}
			}
		}
	}

	private static String getErrorComponentName(final JComponent component) {
		String name = component.getName();

		// An unnamed component maps to "_ERROR".
		if (name == null) {
			name = "";
		}

		return name + "_ERROR";
	}

	/**
	 * Search the textPane's subcomponent that holds the error message of the given component.
	 * @param component component whose error panel is searched
	 * @return error panel's index if found or -1
	 * @see #findComponentIndex
	 */
	private int findErrorComponentIndex(final JComponent component) {
		return findComponentIndex(getErrorComponentName(component));
	}

	/**
	 * Search the textPane's subcomponent that holds the given component.
	 * @param component component whose panel is searched
	 * @return component's panel if found or -1
	 * @see #findComponentIndex
	 */
	private int findComponentPanelIndex(final JComponent component) {
		return findComponentIndex(component.getName());
	}

	/**
	 * Search a component with the given name in textPane.
	 * Only checks the children of textPane.
	 * @param name the name of the wanted component
	 * @return the index of the component in parent or -1 if it does not have such a child
	 */
	private int findComponentIndex(final String name) {
		int count = textPane.getComponentCount();

		for (int i = 0; i < count; ++i) {
			// Only direct children of textPane are searched, and name must be non-null.
			if (name.equals(textPane.getComponent(i).getName())) {
				return i;
			}
		}

		return -1;
	}

	private static JComponent createMessagePane(final String text, final String color) {
		return createMessagePane(text, null, null, color, null, null);
	}

	private static JComponent createMessagePane(
			final String text1, final String text2, final String text3, final String color1, final String color2, final String color3) {
		// text1 is always shown. text2 and text3 follow on separate lines only when non-null.
		String text = getFormattedColoredText(text1, color1);

		if (text2 != null) {
			text += "<br>" + getFormattedColoredText(text2, color2);
		}

		if (text3 != null) {
			text += "<br>" + getFormattedColoredText(text3, color3);
		}

		return SwingUtil.createMessagePane(text);
	}

	private void connURLCaretEvent() {
		try {
			textsFilledCheck();
		} catch (Throwable ivjExc) {
			handleError("connURLCaretEvent", ivjExc);
		}
	}

	private void connPropertyCaretEvent() {
		try {
			textsFilledCheck();
		} catch (Throwable ivjExc) {
			handleError("connPropertyCaretEvent", ivjExc);
		}
	}

	private JButton getExitButton() {
		if (ivjExitButton == null) {
			try {
				ivjExitButton = new JButton();
				ivjExitButton.setName("ExitButton");
				ivjExitButton.setText("Exit");
			} catch (Throwable ivjExc) {
				handleError("getExitButton", ivjExc);
			}
		}
		return ivjExitButton;
	}

	/** Strips the surrounding body/html tags from the editor pane's text. */
	private static String getPlainText(final JEditorPane editorPane) {
		String text = editorPane.getText();
		int start = text.indexOf("<body>");

		if (start == -1) {
			start = text.indexOf("<html>");
		}

		if (start == -1) {
			return text.trim();
		}

		int end = text.lastIndexOf("</body>");

		if (end == -1) {
			end = text.lastIndexOf("</html>");
		}

		if (end == -1) {
			end = text.length();
		}

		// "<body>" and "<html>" are both 6 characters long, so the same offset skips whichever tag
		// was found. Text without either tag is returned trimmed as is, and an empty pane yields
		// "".
		return text.substring(start + "<body>".length(), end).trim();
	}

	private static JComponent createPropertyHelp() {
			return createToolTipMarker(DB_PROPERTY_TABLE_TOOLTIP, CONNECTION_GUIDE_LINK);
	}

	/**
	 * Return JDBC driver help field.
	 * @return driver help
	 */
	private static JComponent createDriverHelp() {
		return createToolTipMarker(JDBC_DRIVER_TOOLTIP, CONNECTION_GUIDE_LINK);
	}

	/**
	 * Return JDBC driver type help field.
	 * @return driver type help
	 */
	private static JComponent createDatabaseNameHelp() {
		return createToolTipMarker(DATABASE_NAME_TOOLTIP, CONNECTION_GUIDE_LINK);
	}

	private JComboBox getDatabaseNameComboBox() {
		if (ivjDatabaseNameComboBox == null) {
			try {
				ivjDatabaseNameComboBox = new JComboBox(getDatabaseNames());
				// Starts on the last item, OTHER_DB_DRIVER_ENTRY.
				ivjDatabaseNameComboBox.setSelectedIndex(
						ivjDatabaseNameComboBox.getItemCount() - 1);
				ivjDatabaseNameComboBox.setEditable(true);
				ivjDatabaseNameComboBox.setToolTipText(DATABASE_NAME_TOOLTIP);
			} catch (Throwable ivjExc) {
				handleError("getDatabaseNameComboBox", ivjExc);
			}
		}
		return ivjDatabaseNameComboBox;
	}

	/**
	 * Get main databases driver names from DatabaseConstants.
	 * @return main database driver names
	 */
	private static Object[] getDatabaseNames() {
		// The extra slot at the end holds OTHER_DB_DRIVER_ENTRY. connDriverChanged treats the last
		// index as that entry, so it must remain last. Item i < driverCount corresponds to entry i
		// of the other DBMS arrays.
		int driverCount = DatabaseConstants.DBMS_NAMES.length;
		Object[] driverNames = new Object[driverCount + 1];

		for (int i = 0; i < driverCount; i++) {
			driverNames[i] = DatabaseConstants.DBMS_NAMES[i];
		}

		driverNames[driverCount] = OTHER_DB_DRIVER_ENTRY;
		return driverNames;
	}

	private JTextField getDriverTextField() {
		if (ivjDriverTextField == null) {
			try {
				ivjDriverTextField = new JTextField(TEXTFIELD_SIZE);
				ivjDriverTextField.setToolTipText(JDBC_DRIVER_TOOLTIP);
			} catch (Throwable ivjExc) {
				handleError("getDriverTextField", ivjExc);
			}
		}
		return ivjDriverTextField;
	}

	private void addToGrid(final JPanel pane, final Component comp, final GridBagLayout g, final GridBagConstraints c) {
		g.setConstraints(comp, c);
		pane.add(comp);
	}

	private JPanel getJDialogContentPane() {
		if (ivjJDialogContentPane == null) {
			try {
				ivjJDialogContentPane = new JPanel();
				ivjJDialogContentPane.setName("JDialogContentPane");
				ivjJDialogContentPane.setLayout(new BorderLayout(10, 10));

				textPane = new JPanel();
				textPane.setLayout(new BoxLayout(textPane, BoxLayout.Y_AXIS));

				textPane.add(
						getConnectionEntryPanel(
								DATABASE_NAME_LABEL,
								getDatabaseNameComboBox(),
								createDatabaseNameHelp(),
								SMALL_HGAP));
				textPane.add(
						getConnectionEntryPanel(
								JDBC_DRIVER_LABEL,
								getDriverTextField(),
								createDriverHelp(),
								HGAP));
				textPane.add(
						getConnectionEntryPanel(
								DB_URL_LABEL,
								getURLField(),
								getURLHelp(),
								HGAP));
				textPane.add(
						getConnectionEntryPanel(
								DB_LOGIN_LABEL, getLoginTextField(), HGAP));
				textPane.add(
						getConnectionEntryPanel(
								DB_PASSWORD_LABEL,
								getPasswordField(),
								SMALL_HGAP));
				textPane.add(
						getConnectionEntryPanel(
								null,
								getRememberPasswordCheckBox(),
								HGAP));
				textPane.add(
						getConnectionEntryPanel(
								DB_PROPERTY_TABLE_LABEL,
								getPropertyTextField(),
								createPropertyHelp(),
								HGAP + SMALL_HGAP));
				textPane.add(
						getConnectionEntryPanel(
								null,
								createHelpLinkPane(CONNECTION_GUIDE_LABEL, CONNECTION_GUIDE_LINK),
								createToolTipMarker(CONNECTION_GUIDE_LABEL, CONNECTION_GUIDE_LINK), HGAP));

				JPanel buttonPane = new JPanel();

				buttonPane.setLayout(
						new BoxLayout(buttonPane, BoxLayout.X_AXIS));
				buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
				buttonPane.add(Box.createHorizontalGlue());
				buttonPane.add(
						getConnectButton(),
						getConnectButton().getName());
				buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
				buttonPane.add(getExitButton(), getExitButton().getName());

				ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.NORTH);
				ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.EAST);
				ivjJDialogContentPane.add(Box.createRigidArea(new Dimension(10, 10)), BorderLayout.WEST);

				JPanel warningPanel = getJVMWarningPanel();
				if(warningPanel != null) {
					// BorderLayout lays out one component per region, so the warning panel takes
					// the north slot from the spacer added above.
					ivjJDialogContentPane.add(warningPanel, BorderLayout.NORTH);
				}
				ivjJDialogContentPane.add(textPane, BorderLayout.CENTER);
				ivjJDialogContentPane.add(buttonPane, BorderLayout.SOUTH);
			} catch (Throwable ivjExc) {
				handleError("getJDialogContentPane", ivjExc);
			}
		}
		return ivjJDialogContentPane;
	}

	/**
	 * @return a JPanel component holding a warning
	 * or null if the system is a supported one
	 */
	private static JPanel getJVMWarningPanel() {
		// A null warning means the running JVM is supported and no panel is shown.
		if (JVM_WARNING == null) {
			return null;
		}

		JPanel warningPanel = new JPanel();
		warningPanel.add(SwingUtil.createMessagePane("<html><body>" + getFormattedColoredText(JVM_WARNING, "red") + "<br>" + JVM_DOWNLOAD_MESSAGE + getHTMLLink("ORACLE Java SE download page", "http://www.oracle.com/technetwork/java/javase/downloads/index.html") + "." + "</body></html>"));
		return warningPanel;
	}

	/**
	 * @param label label to display next to the field
	 * @param entry web field to display
	 * @param hgap vertical gap after the component
	 * @return web panel component with an entry field
	 */
	private static JPanel getConnectionEntryPanel(
			final String label,
			final JComponent entry,
			final int hgap) {
		// Uses the entry's own tooltip text, so its getter must have set it already; a null or
		// empty text gives no marker.
		return getConnectionEntryPanel(label, entry, entry.getToolTipText(), hgap);
	}

	/**
	 * @param label label to display next to the field
	 * @param entry web field to display
	 * @param tooltip explanation of the entry field
	 * @param hgap vertical gap after the component
	 * @return web panel component with an entry field
	 */
	private static JPanel getConnectionEntryPanel(
			final String label, final JComponent entry, final String tooltip, final int hgap) {
		return getConnectionEntryPanel(label, entry, createToolTipMarker(tooltip), hgap);
	}

	/**
	 * @param label label to display next to the field
	 * @param entry web field to display
	 * @param tooltip explanation of the entry field
	 * @param hgap vertical gap after the component
	 * @return web panel component with an entry field
	 */
	private static JPanel getConnectionEntryPanel(
			final String label,
			final JComponent entry,
			final JComponent tooltip,
			final int hgap) {
		JPanel panel = new JPanel();

		//Use the label as panel's name.
		//The layout of the connecting may change without warning,
		//but logically different parts have to have different labels
		//and these labels may be used for searching for those parts.
		if (label != null) {
			panel.setName(label);
			// The entry gets the same name as its panel, so markError and clearErrors can get from
			// the field to its row in textPane.
			entry.setName(label);
		}

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		if (label != null) {
			JPanel labelPanel = new JPanel();
			labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
			labelPanel.add(new JLabel(label));
			labelPanel.add(Box.createHorizontalGlue());

			panel.add(labelPanel);
			panel.add(Box.createRigidArea(new Dimension(0, 3)));
			panel.add(Box.createVerticalGlue());
		}

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

		// Without a label the marker comes before the entry. With a label it follows the entry,
		// and both are registered with the ToolTipManager.
		if (tooltip != null && label == null) {
			mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			mainPanel.add(tooltip);
			mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		}

		mainPanel.add(entry);
		mainPanel.add(Box.createHorizontalGlue());

		if (tooltip != null && label != null) {
			mainPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			mainPanel.add(tooltip);
			ToolTipManager.sharedInstance().registerComponent(tooltip);
			ToolTipManager.sharedInstance().registerComponent(entry);
		}

		panel.add(mainPanel);
		panel.add(Box.createRigidArea(new Dimension(0, hgap)));
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	private static JComponent createToolTipMarker(final String tooltip) {
		return createToolTipMarker(tooltip, null);
	}

	private static JComponent createToolTipMarker(final String tooltip, final String url) {
		// Null or empty text yields null, which getConnectionEntryPanel takes as "no marker".
		if (tooltip == null || tooltip.length() == 0) {
			return null;
		}

		JLabel marker = new JLabel(createHelpIcon());

		// Only markers with a URL open it on click. A failure to launch the browser is printed and
		// otherwise ignored.
		if (url != null) {
			marker.addMouseListener(new MouseAdapter() {
				public void mousePressed(final MouseEvent e) {
					try {
						BrowserLauncher.openURL(url);
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			});
		}

		marker.setToolTipText(tooltip);

		return marker;
	}

	private static ImageIcon createHelpIcon() {
		return new ImageIcon(
				ConnectionDialog.class.getResource(HELP_ICON_PATH));
	}

	private JTextField getLoginTextField() {
		if (ivjLoginTextField == null) {
			try {
				ivjLoginTextField = new JTextField(TEXTFIELD_SIZE);
				ivjLoginTextField.setToolTipText(DB_LOGIN_TOOLTIP);
			} catch (Throwable ivjExc) {
				handleError("getLoginTextField", ivjExc);
			}
		}
		return ivjLoginTextField;
	}

	private JButton getConnectButton() {
		if (ivjConnectButton == null) {
			try {
				ivjConnectButton = new JButton();
				ivjConnectButton.setName("ConnectButton");
				ivjConnectButton.setText("Connect");
				ivjConnectButton.setDoubleBuffered(true);
				// Starts disabled until textsFilledCheck finds a driver and a URL.
				ivjConnectButton.setEnabled(false);
			} catch (Throwable ivjExc) {
				handleError("getConnectButton", ivjExc);
			}
		}
		return ivjConnectButton;
	}

	private JPasswordField getPasswordField() {
		if (ivjPasswordField == null) {
			try {
				ivjPasswordField = new JPasswordField(TEXTFIELD_SIZE);
				ivjPasswordField.setToolTipText(DB_PASSWORD_TOOLTIP);
			} catch (Throwable ivjExc) {
				handleError("getPasswordField", ivjExc);
			}
		}
		return ivjPasswordField;
	}

	/**
	 * @param text text of the link
	 * @param urlString target URL of the link
	 * @return a clickable help text
	 * @throws IOException
	 */
	private static JComponent createHelpLinkPane(final String text, final String urlString) throws IOException {
		//createMessagePane: parses the String as an HTML and the
		//sets it on a JEditorPane. This JEditorPane displays the HTML and
		//the appropriate method handler displays it when the html code is a link.
		return SwingUtil.createMessagePane("<html><body>" + getHTMLLink(text, urlString) + "</body></html>");
	}

	private static String getHTMLLinkReferenceText(final String text, final String urlString) {
		return "Refer to the " + getHTMLLink(text, urlString) + " for details.";
	}

	private static String getHTMLLink(final String text, final String urlString) {
		return "<a href=\"" + urlString + "\">" + text + "</a>";
	}

	private JCheckBox getRememberPasswordCheckBox() {
		if (ivjRememberPasswordCheckBox == null) {
			try {
				ivjRememberPasswordCheckBox = new JCheckBox();
				ivjRememberPasswordCheckBox.setName(
						"RememberPasswordCheckBox");
				ivjRememberPasswordCheckBox.setText("Remember password");
				ivjRememberPasswordCheckBox.setHorizontalTextPosition(
						SwingConstants.RIGHT);
				ivjRememberPasswordCheckBox.setSelected(false);
				ivjRememberPasswordCheckBox.setHorizontalAlignment(
						SwingConstants.CENTER);
			} catch (Throwable ivjExc) {
				handleError("getRememberPasswordCheckBox", ivjExc);
			}
		}
		return ivjRememberPasswordCheckBox;
	}

	/**
	 * @return plain text out of HTML from URLField
	 */
	private String getURL() {
		return getPlainText(getURLField());
	}

	private JEditorPane getURLField() {
		if (ivjURLField == null) {
			try {
				ivjURLField = new javax.swing.JEditorPane();
				ivjURLField.setEditorKit(new javax.swing.text.html.HTMLEditorKit());
				ivjURLField.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				ivjURLField.setToolTipText(DB_URL_TOOLTIP);
				SwingUtil.setDefaultFont(ivjURLField);
			} catch (Throwable ivjExc) {
				handleError("getURLField", ivjExc);
			}
		}

		return ivjURLField;
	}

	/**
	 * Return URLField help field.
	 * @return URL help
	 */
	private JComponent getURLHelp() {
		if (ivjURLHelp == null) {
			ivjURLHelp = createToolTipMarker(DB_URL_TOOLTIP, CONNECTION_GUIDE_LINK);
		}

		return ivjURLHelp;
	}

	private JTextField getPropertyTextField() {
		if (ivjPropertyTextField == null) {
			try {
				ivjPropertyTextField = new JTextField(TEXTFIELD_SIZE);
				ivjPropertyTextField.setToolTipText(DB_PROPERTY_TABLE_TOOLTIP);
			} catch (Throwable ivjExc) {
				handleError("getPropertyTextField", ivjExc);
			}
		}
		return ivjPropertyTextField;
	}

	/**
	 * Handles internal developer errors.
	 * @param method in which the error occurred
	 * @param error the Throwable that was handled
	 */
	private static void handleError(final String method, final Throwable error) {
		// Logger.throwing logs at FINER, so these errors do not appear under the default logging
		// level.
		logger.throwing("ConnectionDialog", method, error);
	}

	/**
	 * Initialize any user-specific items after automatic component creation.
	 */
	private void initConnections() {
		getConnectButton().addActionListener(this);
		getExitButton().addActionListener(this);
		getDatabaseNameComboBox().addActionListener(this);
		getDriverTextField().addCaretListener(this);
		getURLField().addCaretListener(this);
		getPasswordField().addCaretListener(this);
		getPropertyTextField().addCaretListener(this);

		// Enter in any entry field starts a connection through the same path as the Connect
		// button.
		KeyListener keyListener = new KeyListener() {
			/* (non-Javadoc)
			 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
			 */
			public void keyTyped(final KeyEvent e) {}

			/* (non-Javadoc)
			 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
			 */
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					connConnectPressed();
				}
			}

			/* (non-Javadoc)
			 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
			 */
			public void keyReleased(final KeyEvent e) {}
		};

		getDatabaseNameComboBox().addKeyListener(keyListener);
		getDriverTextField().addKeyListener(keyListener);
		getURLField().addKeyListener(keyListener);
		getPropertyTextField().addKeyListener(keyListener);
		getLoginTextField().addKeyListener(keyListener);
		getPasswordField().addKeyListener(keyListener);

		// Applies the initial selection, the last entry OTHER, so the driver and URL fields start
		// editable and empty with matching tooltips.
		connDriverChanged();
	}

	private void initialize() {
		setName("ConnectionDialog");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle("Connecting to a Database");
		setModal(true);
		// Building the content pane creates all fields, which initConnections then wires up.
		setContentPane(getJDialogContentPane());
		initConnections();
		pack();

		// The ToolTipManager is shared by the whole application, so these delays apply to every
		// tooltip, not only this dialog's.
		ToolTipManager.sharedInstance().setInitialDelay(0);
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	public void setData(final ConnectionHandler conh) {
		if (conh != null) {
			String driver = conh.getDriver();
			getDriverTextField().setText(driver);

			int driverIndex = findDriverIndex(driver);
			JComboBox databaseNameCombo = getDatabaseNameComboBox();

			// Made editable first, since only an editable combo box can show a driver name that is
			// not among its items, which setSelectedItem sets below.
			databaseNameCombo.setEditable(driverIndex == -1);
			// setSelectedIndex fires an action event, so connDriverChanged runs here. For a known
			// driver it rewrites the driver and URL fields from the constants, and for -1 it
			// leaves them alone. The stored URL is therefore written only after the selection, or
			// the template would replace it.
			databaseNameCombo.setSelectedIndex(driverIndex);

			if (driverIndex == -1) {
				databaseNameCombo.setSelectedItem(conh.getDriverName());
			}

			getURLField().setText(conh.getUrl());
			getLoginTextField().setText(conh.getLoginName());

			// The password is restored only when the handler has remember-password set.
			if (conh.getRememberPassword()) {
				getPasswordField().setText(conh.getPassword());
			}

			getPropertyTextField().setText(conh.getPropertyTable());
			getRememberPasswordCheckBox().getModel().setSelected(
					conh.getRememberPassword());
		}

		textsFilledCheck();
	}

	/**
	 * This method returns the connection handler instance after wating for the
	 * thread that connects to the DB to finish.
	 *
	 * @return the connection handler instance of this dialog.
	 */
	public ConnectionHandler getData() {
		if (connectionThread == null) {
			return null;
		}

		try {
			// Blocks until the latest connection attempt finishes. Null comes back when no attempt
			// was started, when the wait is interrupted, or when the attempt failed.
			connectionThread.join();
		} catch (InterruptedException e) {
			return null;
		}

		return connectionThread.conh;
	}

	/**
	 * @param driver not cached driver name
	 * @return searches driver in DBMS drivers array and returns it&apos;s
	 * index (-1, if not found)
	 */
	private static int findDriverIndex(final String driver) {
		for (int i = 0; i < DatabaseConstants.DBMS_DRIVERS.length; i++) {
			// Exact, case-sensitive match against the constants, so a null driver gives -1.
			if (DatabaseConstants.DBMS_DRIVERS[i].equals(driver)) {
				return i;
			}
		}

		return -1;
	}

	public void textsFilledCheck() {
		String driver = getDriver();
		String url = getURL();

		// Connect is enabled only when both driver and URL are non-empty after trimming. Login,
		// password and property table may be empty.
		getConnectButton().setEnabled((driver != null)
				&& !driver.equals("")
				&& (url != null)
				&& !url.equals(""));
	}

	private String getDatabaseName() {
		return ((String)getDatabaseNameComboBox().getSelectedItem()).trim();
	}

	private String getDriver() {
		return getDriverTextField().getText().trim();
	}

}
