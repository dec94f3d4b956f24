/*
 * Builds a Swing window that takes an ALM server address and credentials, authenticates through
 * AlmFunctions, lets the user pick a project, and then offers three panels that send a Passed or
 * Failed status for a whole test set, for listed test cases in it, or for all but the listed ones.
 * The constructor runs prepareGUI, which creates the frame and the empty styled panels. showWindow
 * then fills and wires them, so it must run after construction and after Main.setUp has loaded the
 * static domain used to prefill the address field. One Metadata object carries the address, user,
 * password and chosen project from the login listeners into every AlmFunctions call. The controls
 * move through three states: credentials editable, then the project picker and Login enabled after
 * Authenticate, then the update panels shown after Login, with Cancel returning to the first
 * state.
 */
package com.melvivik.alm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The domain read in this class is Main's static field, set by Main.setUp before this window is
 * built.
 */
public class JFrameUI extends Main {
	private JFrame mainFrame;
	private JPanel headerPanel;
	private JLabel headerLabel;
	private JPanel titlePanel;
	private JPanel domainPanel;
	private JPanel loginPanel;
	private JPanel controlPanel;
	private JPanel setIdPanel;
	private JPanel testCaseIdPanel;
	private JPanel excludeTestCaseIdPanel;
	/**
	 * The session record shared by all listeners: Authenticate overwrites domain, userName and
	 * password, Login sets project, and each update button passes this same instance to
	 * AlmFunctions.
	 */
	Metadata metadata = new Metadata();
	/**
	 * One AlmFunctions instance serves authentication and all three update actions.
	 */
	private AlmFunctions almObj = new AlmFunctions();

	public JFrameUI() {
		prepareGUI();
	}

	/**
	 * Creates only the frame and the containers with their colours and titled borders; showWindow
	 * adds the components, so calling it first would show an empty frame.
	 */
	private void prepareGUI() {
		mainFrame = new JFrame("ALM Test Executor");
		mainFrame.getContentPane().setBackground(new Color(35, 19, 134));
		// Four fixed rows with the column count derived; showWindow adds the header, login and
		// control panels in that order, so they fill the top three rows.
		mainFrame.setLayout(new GridLayout(4, 0));
		mainFrame.setSize(1000, 700);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				// Closing the window ends the whole process, not just the frame.
				System.exit(0);
			}
		});

		headerLabel = new JLabel();
		headerLabel.setFont(new Font("Verdana", Font.BOLD, 30));
		headerLabel.setForeground(Color.WHITE);
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		headerLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		headerLabel.setText("ALM TC Status Updater V4.0");

		headerPanel = new JPanel();
		// Two rows: the title panel goes in the top row and the address panel in the bottom one.
		headerPanel.setLayout(new GridLayout(2, 0));
		headerPanel.setBackground(new Color(35, 19, 134));

		titlePanel = new JPanel();
		titlePanel.setLayout(new GridBagLayout());
		titlePanel.setBackground(new Color(35, 19, 134));

		domainPanel = new JPanel();
		domainPanel.setLayout(new GridBagLayout());
		domainPanel.setBackground(new Color(35, 19, 134));
		loginPanel = new JPanel();
		loginPanel.setLayout(new GridBagLayout());
		loginPanel.setBackground(new Color(35, 19, 134));
		controlPanel = new JPanel();
		// Any number of rows and three columns, so the three update panels sit side by side.
		controlPanel.setLayout(new GridLayout(0, 3));
		controlPanel.setBackground(new Color(35, 19, 134));

		setIdPanel = new JPanel();
		setIdPanel.setLayout(new GridBagLayout());
		setIdPanel.setBackground(new Color(35, 19, 134));
		setIdPanel.setBorder(BorderFactory.createTitledBorder(new LineBorder(Color.WHITE, 1, true), "Test Set Based",
				TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, new Font("Verdana", Font.BOLD, 11), Color.WHITE));

		testCaseIdPanel = new JPanel();
		testCaseIdPanel.setLayout(new GridBagLayout());
		testCaseIdPanel.setBackground(new Color(35, 19, 134));
		testCaseIdPanel.setBorder(BorderFactory.createTitledBorder(new LineBorder(Color.WHITE, 1, true),
				"Test Case Based - Include", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
				new Font("Verdana", Font.BOLD, 11), Color.WHITE));

		excludeTestCaseIdPanel = new JPanel();
		excludeTestCaseIdPanel.setLayout(new GridBagLayout());
		excludeTestCaseIdPanel.setBackground(new Color(35, 19, 134));
		excludeTestCaseIdPanel.setBorder(BorderFactory.createTitledBorder(new LineBorder(Color.WHITE, 1, true),
				"Test Case Based - Exclude", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
				new Font("Verdana", Font.BOLD, 11), Color.WHITE));
	}

	/**
	 * A single GridBagConstraints object is reused for every panel. GridBagLayout copies the
	 * constraints when a component is added, so later changes don't move earlier components.
	 * Fields a section doesn't reset carry over from the previous one, for example fill and
	 * insets.top. Listeners are registered only after the frame is visible and the initial enabled
	 * states are set.
	 */
	public void showWindow() {
		GridBagConstraints gbc = new GridBagConstraints();

// ALM TC STATUS UPDATER
		gbc.insets.top = 30;
		// The top inset of 30 pushes the title down in its row; it is reset to 0 straight after so
		// the later components don't inherit it.
		titlePanel.add(headerLabel, gbc);

// DOMAIN
		gbc.insets.top = 0;
		final JLabel domainLabel = new JLabel("Address   ", JLabel.CENTER);
		domainLabel.setFont(new Font("Dialog.bold", Font.BOLD, 14));
		domainLabel.setForeground(Color.WHITE);
		final JTextField domainTextField = new JTextField(35);
		// Prefilled from the address in the properties file; Cancel and Reset restore this same
		// value.
		domainTextField.setText(domain);
		domainTextField.setToolTipText("Enter the ALM Url Eg:https://alm-server.example:8443/");

// ADDING THE COMPONENTS TO PANEL
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 0;
		domainPanel.add(domainLabel, gbc);
		gbc.gridx++;
		domainPanel.add(domainTextField, gbc);

// ADDING TO MAIN FRAME
		headerPanel.add(titlePanel);
		headerPanel.add(domainPanel);
		mainFrame.add(headerPanel);

// enter login credentials
		final JButton authButton = new JButton("Authenticate");
		final JButton resetButton = new JButton("Reset");
		final JButton loginButton = new JButton("Login");
		final JButton cancelButton = new JButton("Cancel");
		loginButton.setPreferredSize(new Dimension(100, 26));

		JLabel usernameLabel = new JLabel("User ID ", JLabel.CENTER);
		usernameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		usernameLabel.setForeground(Color.WHITE);
		JLabel passwordLabel = new JLabel("Password ", JLabel.CENTER);
		passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		passwordLabel.setForeground(Color.WHITE);
		final JTextField userText = new JTextField(10);
		final JPasswordField passwordText = new JPasswordField(10);
		passwordText.setEchoChar('*');

		final JLabel projectLabel = new JLabel("Project", JLabel.CENTER);
		projectLabel.setPreferredSize(new Dimension(100, 26));
		projectLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		projectLabel.setForeground(Color.WHITE);
		// A blank placeholder item. Authenticate appends projects after it and selects the first
		// project. Cancel removes it along with the projects.
		String[] projects = { "           " };
		final JComboBox<String> projectComboBox = new JComboBox(projects);
		projectComboBox.setPreferredSize(new Dimension(100, 26));

		gbc.gridx = 0;
		gbc.gridy = 0;
		// These insets apply to every login cell until changed. Row 0 holds the user label, user
		// field, Authenticate, the project label and the project picker; row 1 holds the password
		// label, password field, Reset, Login and Cancel.
		gbc.insets.bottom = 20;
		gbc.insets.left = 30;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		loginPanel.add(usernameLabel, gbc);
		gbc.gridx++;
		gbc.insets.left = 30;
		loginPanel.add(userText, gbc);
		gbc.gridx++;
		loginPanel.add(authButton, gbc);

		gbc.gridx++;
		loginPanel.add(projectLabel, gbc);
		gbc.gridx++;
		loginPanel.add(projectComboBox, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		loginPanel.add(passwordLabel, gbc);
		gbc.gridx++;
		loginPanel.add(passwordText, gbc);
		gbc.gridx++;
		loginPanel.add(resetButton, gbc);
		gbc.gridx++;
		loginPanel.add(loginButton, gbc);

		gbc.gridx++;
		loginPanel.add(cancelButton, gbc);

// ALMCODE
// Setbased

		final JLabel setIdLabel = new JLabel("Test Set Id");
		setIdLabel.setForeground(Color.WHITE);
		final JLabel setIdstatusLabel = new JLabel("Status");
		setIdstatusLabel.setForeground(Color.WHITE);
		final JTextField setIdTextBox = new JTextField(15);
		// The same two choices feed all three status pickers, and the selected text is passed
		// unchanged as the status argument.
		String status[] = { "Passed", "Failed" };
		final JComboBox<String> setIdStatusComboBox = new JComboBox(status);
		final JCheckBox ignoreCheckBox = new JCheckBox();
		ignoreCheckBox.setForeground(Color.WHITE);
		ignoreCheckBox.setFont(setIdstatusLabel.getFont());
		ignoreCheckBox.setText("Ignore Executed");
		ignoreCheckBox.setBackground(new Color(35, 19, 134));
		final JButton setIdUpdateStatusButton = new JButton("Update Status");

// adding to panel
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.bottom = 15;
		gbc.insets.left = 25;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		setIdPanel.add(setIdLabel, gbc);
		gbc.gridx++;
		// The right inset switches between 0 for labels in column 0 and 25 for inputs in column 1,
		// which gives the panel a right margin only beside the inputs.
		gbc.insets.right = 25;
		setIdPanel.add(setIdTextBox, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets.right = 0;
		setIdPanel.add(setIdstatusLabel, gbc);
		gbc.gridx++;
		gbc.insets.right = 25;
		setIdPanel.add(setIdStatusComboBox, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		// The check box gets a left inset of 22, slightly less than the labels' 25, and the inset
		// returns to 25 for the button beside it.
		gbc.insets.left = 22;
		gbc.insets.right = 0;
		setIdPanel.add(ignoreCheckBox, gbc);
		gbc.insets.left = 25;
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.insets.right = 25;
		setIdPanel.add(setIdUpdateStatusButton, gbc);

// TestCaseBased Include
		final JLabel TCIncludeSetIdLabel = new JLabel("Test Set Id");
		final JLabel TCIncludeTestCaseIdLabel = new JLabel("Test Case Id");
		TCIncludeSetIdLabel.setForeground(Color.WHITE);
		TCIncludeTestCaseIdLabel.setForeground(Color.WHITE);
		final JLabel TCIncludeStatusLabel = new JLabel("Status");
		TCIncludeStatusLabel.setForeground(Color.WHITE);
		final JTextField TCIncludeSetIdTextBox = new JTextField(15);
		final JTextField TCIncludeTestCaseIdTextBox = new JTextField(15);
		final JComboBox<String> TCIncludeStatusComboBox = new JComboBox(status);
		final JButton TCIncludeUpdateStatusButton = new JButton("Update Status");

// adding to panel
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.bottom = 10;
		gbc.insets.left = 25;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		testCaseIdPanel.add(TCIncludeSetIdLabel, gbc);
		gbc.gridx++;
		gbc.insets.right = 25;
		testCaseIdPanel.add(TCIncludeSetIdTextBox, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets.right = 0;
		testCaseIdPanel.add(TCIncludeTestCaseIdLabel, gbc);
		gbc.gridx++;
		gbc.insets.right = 25;
		testCaseIdPanel.add(TCIncludeTestCaseIdTextBox, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets.right = 0;
		testCaseIdPanel.add(TCIncludeStatusLabel, gbc);
		gbc.gridx++;
		gbc.insets.right = 25;
		testCaseIdPanel.add(TCIncludeStatusComboBox, gbc);

		// The button goes under the inputs in column 1; its insets carry over from the status row
		// above.
		gbc.gridx = 1;
		gbc.gridy = 3;
		testCaseIdPanel.add(TCIncludeUpdateStatusButton, gbc);

// TestCaseId exclude

		final JLabel TCExcludeSetIdLabel = new JLabel("Test Set Id");
		final JLabel TCExcludeTestCaseIdLabel = new JLabel("Test Case Id");
		TCExcludeSetIdLabel.setForeground(Color.WHITE);
		TCExcludeTestCaseIdLabel.setForeground(Color.WHITE);
		final JLabel TCExcludeStatusLabel = new JLabel("Status");
		TCExcludeStatusLabel.setForeground(Color.WHITE);
		final JTextField TCExcludeSetIdTextBox = new JTextField(15);
		final JTextField TCExcludeTestCaseIdTextBox = new JTextField(15);
		final JComboBox<String> TCExcludeStatusComboBox = new JComboBox(status);
		final JButton TCExcludeUpdateStatusButton = new JButton("Update Status");

// adding to panel
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.bottom = 10;
		gbc.insets.left = 25;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		excludeTestCaseIdPanel.add(TCExcludeSetIdLabel, gbc);
		gbc.gridx++;
		gbc.insets.right = 25;
		excludeTestCaseIdPanel.add(TCExcludeSetIdTextBox, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets.right = 0;
		excludeTestCaseIdPanel.add(TCExcludeTestCaseIdLabel, gbc);
		gbc.gridx++;
		gbc.insets.right = 25;
		excludeTestCaseIdPanel.add(TCExcludeTestCaseIdTextBox, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets.right = 0;
		excludeTestCaseIdPanel.add(TCExcludeStatusLabel, gbc);
		gbc.gridx++;
		gbc.insets.right = 25;
		excludeTestCaseIdPanel.add(TCExcludeStatusComboBox, gbc);

		gbc.gridx = 1;
		gbc.gridy = 3;
		excludeTestCaseIdPanel.add(TCExcludeUpdateStatusButton, gbc);

		// The login panel becomes the second frame row and the control panel the third.
		mainFrame.add(loginPanel);
		controlPanel.add(setIdPanel);
		controlPanel.add(testCaseIdPanel);
		controlPanel.add(excludeTestCaseIdPanel);

		mainFrame.add(controlPanel);
		mainFrame.setVisible(true);
		// Initial state: only the credentials, Authenticate, Reset and Cancel are usable, and the
		// update panels stay hidden until Login.
		projectLabel.setEnabled(false);
		projectComboBox.setEnabled(false);
		loginButton.setEnabled(false);
		controlPanel.setVisible(false);

// authenticate button used for login credentials
		authButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The address and user are trimmed and the password is taken from its char array;
				// these values overwrite whatever an earlier attempt stored in metadata.
				metadata.domain = domainTextField.getText().trim();
				metadata.userName = userText.getText().trim();
				metadata.password = String.valueOf(passwordText.getPassword());

				if (!metadata.domain.isEmpty() && metadata.domain.charAt(metadata.domain.length() - 1) != '/')
					metadata.domain += "/";

				if (metadata.domain.isEmpty()) {
					JOptionPane.showMessageDialog(domainTextField, "Enter the ALM URL");
				} else if (metadata.userName.isEmpty() || metadata.userName.equals(null) || metadata.password.isEmpty()
						|| metadata.password.equals(null)) {
					JOptionPane.showMessageDialog(domainTextField, "Enter the Username and Password");
				} else {
					// An empty returned list means authentication failed. The credential controls
					// are locked before the list is checked, so the failure branch relies on
					// Cancel to unlock them.
					ArrayList<String> projectList = almObj.authenticate(metadata);
					domainLabel.setEnabled(false);
					domainTextField.setEnabled(false);
					usernameLabel.setEnabled(false);
					userText.setEnabled(false);
					passwordLabel.setEnabled(false);
					passwordText.setEnabled(false);
					authButton.setEnabled(false);
					resetButton.setEnabled(false);
					projectLabel.setEnabled(true);
					projectComboBox.setEnabled(true);
					loginButton.setEnabled(true);
// add projects to list
					if (projectList.size() < 1) {
						JOptionPane.showMessageDialog(null,
								"Authentication Failed. Incorrect Credentials or Ensure connected to VPN");
						// doClick runs the Cancel listener at once: it restores the editable
						// state, clears the credentials and empties the project picker.
						cancelButton.doClick();
					} else if (projectList.size() == 1) {
						projectComboBox.addItem(projectList.get(0));
						projectComboBox.setSelectedItem(projectList.get(0));
					} else {
						for (String s : projectList) {
							projectComboBox.addItem(s);
						}
						projectComboBox.setSelectedItem(projectList.get(0));
					}
				}

			}
		});

		// Returns the window to its pre-authentication state and hides the update panels. It does
		// not clear metadata; the next Authenticate overwrites it.
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				domainLabel.setEnabled(true);
				domainTextField.setEnabled(true);
				usernameLabel.setEnabled(true);
				userText.setEnabled(true);
				authButton.setEnabled(true);
				resetButton.setEnabled(true);
				passwordLabel.setEnabled(true);
				passwordText.setEnabled(true);
				projectLabel.setEnabled(false);
				projectComboBox.setEnabled(false);
				loginButton.setEnabled(false);
				controlPanel.setVisible(false);
				domainTextField.setText(domain);
				userText.setText("");
				passwordText.setText("");
				// This also removes the blank placeholder, so after a Cancel the picker holds only
				// the projects the next Authenticate adds.
				projectComboBox.removeAllItems();

			}
		});

		// Login makes no server call: it stores the chosen project and reveals the update panels.
		loginButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Locking the picker fixes the project for the session; only Cancel enables it
				// again.
				loginButton.setEnabled(false);
				projectComboBox.setEnabled(false);
				projectLabel.setEnabled(false);
				metadata.project = projectComboBox.getSelectedItem().toString();
				JOptionPane.showMessageDialog(null, "SignIn Success");

				controlPanel.setVisible(true);
			}

		});
// reset button used to reset the fields
		resetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				userText.setText("");
				passwordText.setText("");
				domainTextField.setText(domain);
			}
		});

// SET ID SECTION
		setIdUpdateStatusButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButton.setEnabled(false);
				boolean flag = false;
				if (setIdTextBox.getText().isEmpty() || (setIdTextBox.getText() == null)) {
					JOptionPane.showMessageDialog(null, "Enter the Test Set ID");
				} else {
					String setId = setIdTextBox.getText();
					String status = setIdStatusComboBox.getSelectedItem().toString();
					boolean ignoreExecutedFlag = ignoreCheckBox.isSelected();
					System.out.println("ignoreExecutedFlag: " + ignoreExecutedFlag);
					// The set ID is used untrimmed. The update is attempted only when the server
					// reports at least one test case, so a count of 0 goes straight to the failure
					// message.
					int count = almObj.getTotalTestcases(metadata, setIdTextBox.getText());
					JOptionPane.showMessageDialog(null, "Total Test Cases: " + count);
					if (count > 0) {
						flag = almObj.updateUsingTestSetId(metadata, setId, status, ignoreExecutedFlag);
					} else {
						flag = false;
					}
				}
				// An empty set ID also ends here with flag still false, so the user sees the
				// prompt followed by the failure message.
				if (flag == true)
					JOptionPane.showMessageDialog(null, "Result updated in ALM");
				else
					JOptionPane.showMessageDialog(null, "Couldn't update results in ALM");
				cancelButton.setEnabled(true);
			}
		});

		TCIncludeUpdateStatusButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButton.setEnabled(false);
				boolean flag = false;
				if (TCIncludeSetIdTextBox.getText().isEmpty() || TCIncludeSetIdTextBox.getText() == null) {
					JOptionPane.showMessageDialog(null, "Enter the Test Set ID");
				} else {
					String setId = TCIncludeSetIdTextBox.getText();
					if (TCIncludeTestCaseIdTextBox.getText().isEmpty() || TCIncludeTestCaseIdTextBox.getText() == null) {
						JOptionPane.showMessageDialog(null, "Enter the Test Case Ids to execute");
					} else {
						String testCaseIds = TCIncludeTestCaseIdTextBox.getText();
						String status = TCIncludeStatusComboBox.getSelectedItem().toString();
						// Splits on commas without trimming, so "101, 102" gives "101" and " 102".
						// Trailing empty entries are dropped, so "101,102," gives 2 IDs and ","
						// gives none.
						String[] testCaseIdsArray = testCaseIds.split(",");
						System.out.println("length:" + testCaseIdsArray.length);
						for (int i = 0; i < testCaseIdsArray.length; i++) {
							System.out.println(i + ":" + testCaseIdsArray[i]);
						}
						JOptionPane.showMessageDialog(null, "Total Test Cases: " + testCaseIdsArray.length);
						// An input such as "," leaves the array empty, so no update is sent and
						// the failure message is shown.
						if (testCaseIdsArray.length > 0) {
							flag = almObj.updateUsingTestsetAndTestcaseid(metadata, setId, testCaseIdsArray, status);
						} else {
							flag = false;
						}
					}
				}
				if (flag == true)
					JOptionPane.showMessageDialog(null, "Results Updated in ALM");
				else
					JOptionPane.showMessageDialog(null, "Could not update the result to ALM");

				// Cancel is enabled again on every path, including the validation prompts.
				cancelButton.setEnabled(true);

			}
		});

		TCExcludeUpdateStatusButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelButton.setEnabled(false);
				boolean flag = false;
				if (TCExcludeSetIdTextBox.getText().isEmpty() || TCExcludeSetIdTextBox.getText() == null) {
					JOptionPane.showMessageDialog(null, "Enter the Test Set ID");
				} else {
					String setId = TCExcludeSetIdTextBox.getText();
					if (TCExcludeTestCaseIdTextBox.getText().isEmpty() || TCExcludeTestCaseIdTextBox.getText() == null) {
						JOptionPane.showMessageDialog(null, "Enter the Test Case Ids to execute");
					} else {
						String testCaseIds = TCExcludeTestCaseIdTextBox.getText();
						String status = TCExcludeStatusComboBox.getSelectedItem().toString();
						// Parsed the same way as the include list, e.g. "7,8" gives the two IDs to
						// leave out of the set-wide update.
						String[] testCaseIdsArray = testCaseIds.split(",");
						System.out.println("length:" + testCaseIdsArray.length);
						for (int i = 0; i < testCaseIdsArray.length; i++) {
							System.out.println(i + ":" + testCaseIdsArray[i]);
						}
						JOptionPane.showMessageDialog(null, "Total Test Cases: " + testCaseIdsArray.length);
						// Unlike the include action, this call runs even when the split gives no
						// IDs, e.g. for the input ",".
						flag = almObj.updateUsingTestSetIdExcludeTestCase(metadata, setId, testCaseIdsArray, status);
					}
				}
				if (flag == true)
					JOptionPane.showMessageDialog(null, "Results Updated in ALM");
				else
					JOptionPane.showMessageDialog(null, "Could not update the result to ALM");

				// Restores Cancel after any outcome, as the other two update actions do.
				cancelButton.setEnabled(true);

			}
		});

	}
}
