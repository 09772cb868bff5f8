/*
 * Drives the whole user interface of a MIDP messaging client. Each show method builds an LCDUI
 * screen, tags it with a numeric id through showScreen and registers this object as its
 * CommandListener, so commandAction can dispatch first on the command type and then on that id.
 * Dialog state lives in fields that one screen sets and the next one reads, such as messageMode,
 * recipients, subject and body while composing, or contactId and its flags in the contact form.
 * Network work goes through startTask, which shows a progress form and starts a SyncTask thread,
 * and sometimes a ProgressTicker; SyncTask switches on taskType and then shows the result screen.
 * A NotificationPoller thread, started from showMainMenu, loops in the background to refresh mail,
 * IMs and contacts on timers and rebuilds the current screen when new items arrive.
 */
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class AppController implements CommandListener {

	/**
	 * Background loop created by showMainMenu. The exit command sets its stopped flag and drops
	 * this reference.
	 */
	protected NotificationPoller poller = null;
	/**
	 * Set on the welcome menu, where list index 0 means registration. It decides whether the
	 * credential form asks for a nickname, and whether Continue runs task 2 (create user) or saves
	 * the credentials and runs task 1.
	 */
	private boolean isRegistering = false;

	protected TextField countryCodeField = null, phoneField = null,
			passwordField = null, nicknameField = null;

	/**
	 * parentScreen is the back target that showInbox remembers, so the poller can rebuild the
	 * inbox with the same parent when news arrives.
	 */
	private Screen parentScreen = null, savedScreen = null;

	/**
	 * Used as the screen title in place of a buddy or sender name when the other side is a local
	 * number.
	 */
	private String imTitle = "", pictureType = null;

	private Image picture = null;

	/**
	 * Screen that task 27 uses after a send. It gets the "sent" alert, or, for IMs, its back
	 * screen becomes the parent of the reopened chat. When it is null, task 27 falls back to
	 * Berg.currentPanel.
	 */
	protected Screen returnScreen = null;
	/**
	 * Reply, reply-all or forward command that started the current compose. Task 27 checks it for
	 * reply-all and resets it to null when the send ends.
	 */
	private Command pendingCommand = null;
	/**
	 * Compose state shared by the form handlers and task 27. messageMode selects the path: "1" for
	 * text, "2" for email, "11" for email reply-all and "4" for IM. sentNotice is the success text
	 * that sendMessage picks.
	 */
	private String messageMode = null, recipients = null, fromAddress = null,
			toAddress = null, subject = null, body = null, sentNotice = null;
	private TextField setupPasswordField = null,
			searchFirstNameField = null, searchLastNameField = null,
			searchNicknameField = null;

	/**
	 * List last shown by showSearchResults. The selected index on screen 12 is used directly as an
	 * index into it, so both must keep the same order.
	 */
	private Vector searchResults = null;

	/**
	 * Widgets of the Other Options form (screen 36). showOtherOptions creates them anew on every
	 * call, and saveOtherOptions reads them back.
	 */
	private ChoiceGroup imAutorefreshChoice = null;
	private TextField imIntervalField = null;
	private ChoiceGroup messageAutorefreshChoice = null;
	private TextField messageIntervalField = null;
	private TextField storedEmailsField = null;

	/**
	 * Makes the contact form use the short add-buddy layout. The add-buddy command sets it; it is
	 * cleared after a buddy is saved or when the plain new-contact command is chosen.
	 */
	private boolean buddyMode = false;
	/**
	 * Record key of the contact in the form. null means a new contact, and "0" means the user's
	 * own profile, which showContactForm turns into isSelfProfile.
	 */
	private String contactId = null;
	private boolean isNewContact = false, isSelfProfile = false,
			isAccountEdit = false;
	/**
	 * Contact form widgets. showContactForm creates only those its layout needs, so widgets from
	 * an earlier layout keep their old objects. The save code in handleFormCommand case 14 reads
	 * only the ones that the same flags select.
	 */
	private TextField firstNameField = null, lastNameField = null,
			contactNicknameField = null, mobilePhoneField = null,
			secondPhoneField = null, emailField = null,
			secondEmailField = null, msnField = null, icqField = null,
			gtalkField = null, aimField = null, yahooField = null,
			msnPasswordField = null, gtalkPasswordField = null,
			icqPasswordField = null, aimPasswordField = null,
			yahooPasswordField = null, companyField = null,
			jobTitleField = null, faxField = null, internetUrlField = null,
			streetField = null, postCodeField = null, cityField = null,
			countryField = null, phoneTypeField = null,
			mainInterestField = null, favouriteMusicField = null,
			favouriteBooksField = null, favouriteTvField = null;
	/**
	 * Key of the contact shown by showContactInfo. Edit and delete on that screen (id 15) act on
	 * this key.
	 */
	protected String contactKey = null;
	/**
	 * Contact chosen for deletion, and the list to return to once the confirmation on screen 41 is
	 * accepted.
	 */
	private String deleteContactId = null;
	private MenuScreen contactList = null;

	/**
	 * Address field of the email "To" form (screen 18). The pickers on screens 19 and 33 write the
	 * chosen address back into it.
	 */
	private TextField toField = null;

	/**
	 * Back targets and filters are remembered for each list, so the poller and the refresh tasks
	 * can rebuild a list with exactly the same arguments.
	 */
	private Screen buddiesScreen = null;

	protected boolean buddiesUnreadOnly = false;

	private String imBuddyId = null;

	private String imBuddyName = null;
	private Screen imScreen = null, accountsScreen = null;

	private boolean accountsUnreadOnly = false;
	private Screen emailsScreen = null;
	private boolean emailsUnreadOnly = false;
	private String emailsAccount = null;

	private Screen messagesScreen = null;
	private boolean messagesUnreadOnly = false;
	/**
	 * The opened message and its kind ("1" text, "2" email). Together they form the store lookup
	 * key through hasValuePair on fields 6 and 2.
	 */
	private String selectedMessageId = null, messageKind = null;
	/**
	 * True while the details screen is the reduced "More info" view. The back handler of screen 24
	 * only prunes the unread list when this is false.
	 */
	private boolean moreInfo = false;
	/**
	 * Other recipients of the shown email, taken from the store or fetched by task 37. Task 27
	 * uses them to build a reply-all.
	 */
	protected String toRecipients = null, ccRecipients = null;
	/**
	 * Divert list and the entry chosen for deletion. Task 46 removes divertIndex from both
	 * AppState.diverts and divertLabels, so this index must still match those vectors.
	 */
	private MenuScreen divertList = null;
	protected String divertAddress = null;
	protected int divertIndex = -1;

	/**
	 * When true, the divert form is titled as account setup and has no back screen, and successful
	 * tasks 47 and 49 go to the main menu instead of the divert list.
	 */
	protected boolean needsAccountSetup = false;
	protected TextField emailAccountField = null, emailPasswordField = null;

	/**
	 * Label picked on screen 48. showServerForm matches it by name to choose the default port.
	 */
	protected String protocol = null;
	protected TextField serverEmailField = null, serverPasswordField = null,
			serverUserField = null, serverHostField = null,
			serverPortField = null;

	/**
	 * threadStarted keeps the poller body from running twice at once. firstRun makes the poller's
	 * first refresh use a separate mail sync, and it is also cleared after a successful
	 * registration.
	 */
	private boolean threadStarted = false, firstRun = true;
	/**
	 * Raised when the email lists are opened or refreshed. The poller then passes a different
	 * argument to syncMail once and clears the flag.
	 */
	protected boolean syncRequested = false;
	/**
	 * Set after saving the own profile. On its next refresh the poller then pushes the contact
	 * sync 30 seconds out and the next refresh 35 seconds out.
	 */
	private boolean profileSaved = false;
	/**
	 * Work flags that NotificationPoller checks every 250 ms. The UI thread and SyncTask raise
	 * them, and the poller clears each one before doing its work.
	 */
	private boolean refreshNeeded = true, notifyNeeded = false,
			syncNeeded = true;

	/**
	 * Absolute times in milliseconds at which the poller raises the matching flag by itself.
	 * Long.MAX_VALUE keeps the timed contact sync off until a profile save arms it.
	 */
	private long nextRefreshAt = 0, nextNotifyAt = 0,
			nextSyncAt = Long.MAX_VALUE;
	private Gauge deleteGauge = null, progressGauge = null;
	/**
	 * Set by SyncTask when its work is over. ProgressTicker loops until it sees this flag.
	 */
	protected boolean taskDone = false;
	/**
	 * Screen id passed to startTask. SyncTask switches on it to choose its work.
	 */
	private int taskType = -1;

	private Command cancelCommand = null;

	private StringItem statusItem = null;
	/**
	 * Set by cancelTask. The running SyncTask checks it after its network call, to skip follow-up
	 * work or go back, and clears it when it ends.
	 */
	protected boolean taskCancelled = false;
	/**
	 * hasImage records whether image was set when startTask ran. When it is true, no ticker starts
	 * and cancelTask leaves the form's items alone.
	 */
	protected boolean hasImage = false;
	protected Image image = null;

	/*
	 * ****************************** utilities ******************************
	 */

	// Formats as MM/DD/YYYY HH:MM:SS followed by the time zone id
	protected static String formatDate(long time) {
		// Uses the default Calendar instance and its time zone, and pads each field below 10 with
		// a leading zero. For example, month index 2 becomes "03", minute 7 becomes "07", and hour
		// 12 stays "12".
		Calendar date = Calendar.getInstance();
		date.setTime(new Date(time));
		String year = date.get(Calendar.YEAR) + "";
		int index = date.get(Calendar.MONTH) + 1;
		String month = (index < 10 ? "0" : "") + index;
		index = date.get(Calendar.DAY_OF_MONTH);
		String day = (index < 10 ? "0" : "") + index;
		index = date.get(Calendar.HOUR_OF_DAY);
		String hour = (index < 10 ? "0" : "") + index;
		index = date.get(Calendar.MINUTE);
		String minute = (index < 10 ? "0" : "") + index;
		index = date.get(Calendar.SECOND);
		String second = (index < 10 ? "0" : "") + index;
		return month + "/" + day + "/" + year + " " + hour + ":" + minute
				+ ":" + second + " " + date.getTimeZone().getID();
	}

	// Hex pairs are read from the end of the string and XOR-ed with 0x0B
	protected String decodeHexString(String hexString) {
		// Walks the string two characters at a time from its end, so the last pair becomes
		// keyBytes[0]. For a 6-character input, the pairs at 4-6, 2-4 and 0-2 fill bytes 0, 1 and
		// 2. The input needs an even length of hex digits, because a non-hex pair makes parseInt
		// throw. The bytes are read as UTF-8, or in the platform charset if UTF-8 is unsupported.
		String str = "";
		byte keyBytes[] = new byte[hexString.length() / 2];
		int counter = 0;
		int keyStringIndex = hexString.length();
		while (keyStringIndex > 0) {
			String digit = hexString.substring(keyStringIndex - 2,
					keyStringIndex);
			int dec = Integer.parseInt(digit, 16);
			keyBytes[counter++] = (byte) (dec ^ 0xb);
			keyStringIndex -= 2;
		}
		try {
			str = new String(keyBytes, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			str = new String(keyBytes);
		}
		return str;
	}

	/**
	 * Stores the sanitized phone and password in AppState and persists them. It then makes sure
	 * the contact store holds the own profile record, whose field 2 is "0": an existing record has
	 * field 7 rewritten and saved, and a missing one is appended with the nickname and phone in
	 * their positional slots.
	 */
	protected void saveCredentials(String phone, String password,
			String nickname) {
		// Save auth info
		AppState.userName = RecordStoreFields.sanitize(phone);
		AppState.password = RecordStoreFields.sanitize(password);
		AppState.saveSettings();
		String s = (nickname != null ? RecordStoreFields
				.sanitize(nickname) : "");
		// Update profile.
		RecordStoreFields cnts = RecordStoreFields.openCntStore();
		if (cnts.containsValue(2, "0")) {
			cnts.setFieldValue(7, AppState.userName);
			if (nickname != null) {
				cnts.setFieldValue(7, s);
			}
			cnts.saveFields();
		} else {
			cnts.appendContact("0", "0", "", "", s, AppState.userName,
					"", "", "", "25", "", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "");
		}
		cnts.close();
	}

	/**
	 * Fixed 50 ms sleep, used in this class after screen switches and between starting a thread
	 * and showing the next screen.
	 */
	protected static void pause() {
		sleep(50);
	}

	protected static void sleep(long ms) {
		try {
			// Interrupts and other exceptions are swallowed, so the call may return before ms
			// milliseconds have passed.
			Thread.sleep(ms); // (Millisegundos)
		} catch (Exception e) {
		}
	}

	/*
	 * ****************************** Registration conversation
	 * ******************************
	 */
	protected void showWelcomeMenu() {
		// Shown with no back screen, so Back falls to the default branch of handleBackCommand and
		// opens the main menu. A selection reaches case 43 of handleListCommand.
		MenuScreen menu = new MenuScreen(Berg.appName);
		menu.setBackScreen(null);
		menu.append("New Berggi User", null);
		menu.append("Existing Berggi User", null);
		menu.build();
		menu.showScreen(43, this);
	}

	protected void showRegistration() {
		// The fields are recreated on every call, so earlier input is lost. nicknameField is only
		// created in registration mode, and handleFormCommand case 1 only reads it then.
		if (isRegistering) {
			phoneField = new TextField("Your phone number (e.g. 7137900000):",
					"", 14, TextField.PHONENUMBER);
			countryCodeField = new TextField("Your country code (USA=+1):",
					"+1", 6, TextField.PHONENUMBER);
			passwordField = new TextField("Create your password (min 3 letters):",
					"", 15, TextField.ANY);
			nicknameField = new TextField("Create your nickname (min 3 letters):",
					"", 15, TextField.ANY);
		} else {
			phoneField = new TextField("Phone (e.g.7137900000):", "", 14,
					TextField.PHONENUMBER);
			countryCodeField = new TextField("Country code (USA=+1):", "+1", 6,
					TextField.PHONENUMBER);
			passwordField = new TextField("Password (min 3 letters):", "", 15,
					TextField.ANY);
		}
		NavigationForm screen = new NavigationForm(Berg.appName);
		if (isRegistering) {
			screen.append(new StringItem("",
					"Enter your Berggi registration information:"));
			screen.append(phoneField);
			screen.append(countryCodeField);
			screen.append(passwordField);
			screen.append(nicknameField);
		} else {
			screen.append(phoneField);
			screen.append(countryCodeField);
			screen.append(passwordField);
		}
		screen.addCommand(Berg.continueCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(1, this);
	}

	private void showWelcomeMessage() {
		// Has no back screen. Continue reaches handleFormCommand case 44, which opens the main
		// menu.
		NavigationForm form = new NavigationForm(Berg.appName);
		form.setBackScreen(null);
		form.append(new StringItem("", "Welcome to Berggi! \n"));
		form.append(new StringItem("", "Thank you for registering. \n"));
		form.append(new StringItem("", " \n"));
		form.addCommand(Berg.continueCommand);
		form.showScreen(44, this);
	}

	/*
	 * ************************** Main menu
	 * **************************
	 */
	protected void showMainMenu() {
		// Berg.currentPanel works as a cache for the built menu: while it is set, later calls only
		// return to it. Only a call made while it is null builds the menu and tries to start the
		// poller.
		MenuScreen current = Berg.currentPanel;
		if (current != null) {
			current.goBack();
		} else {
			Alert alert = null;
			MenuScreen menu = new MenuScreen(Berg.appName);
			Berg.currentPanel = menu;
			menu.setBackScreen(null);
			// The order of items matters: handleListCommand case 3 maps list indices to actions,
			// with the two "of the day" entries at indices 1 and 2.
			menu.append("Inbox", null);
			menu.append("Girl of the day", null);
			menu.append("Boy of the day", null);
			menu.append("Text Messages", null);
			menu.append("Emails", null);
			menu.append("Instant Messages", null);
			menu.append("Contacts", null);
			menu.append("My personal info", null);
			menu.build();
			if (alert == null) {
				menu.showScreen(3, this);
			} else {
				menu.showScreenWithAlert(alert, 3, this);
			}
			pause();
			// The poller sets threadStarted itself when its loop begins and clears it when the
			// loop ends.
			if (!threadStarted) {
				poller = new NotificationPoller();
				Thread thread = new Thread(poller);
				thread.start();
			}
			pause();
		}
	}

	protected void showInbox(Screen backScreen) {
		// Counts are recomputed on every call. Text and email counts come from the message store;
		// IM counts come from the in-memory AppState.messages.
		parentScreen = backScreen;
		// Count messages
		int textCount = 0;
		int emailCount = 0;
		int imCount = 0;
		RecordStoreFields rs = RecordStoreFields.openMsStore();
		rs.startEnumeration();
		while (rs.nextRecord() != null) {
			// A record counts only if it is not deleted (field 1 is not "2"), is unread (field 3
			// is "0") and is not from a local number. Field 2 then separates text ("1") from email
			// ("2"); other kinds are ignored.
			if (!rs.getField(1).equals("2")
					&& rs.getField(3).equals("0")
					&& !AppState.isLocalNumber(rs.getField(7))) {
				String messageKind = rs.getField(2);
				if (messageKind.equals("1")) {
					textCount++;
				} else if (messageKind.equals("2")) {
					emailCount++;
				}
			}
		}
		rs.endEnumeration();
		rs.close();
		synchronized (AppState.lock) {
			for (int i = AppState.messages.size() - 1; i >= 0; i--) {
				MessageEntry message = (MessageEntry) AppState.messages
						.elementAt(i);
				// An IM counts only if it is unread, comes from an address in AppState.addresses
				// and is not from a local number. The lock keeps the poller from changing the
				// vector during the loop.
				if (!message.read
						&& AppState.addresses.contains(message.contact)
						&& !AppState.isLocalNumber(message.contact)) {
					imCount++;
				}
			}
		}
		MenuScreen screen = new MenuScreen("Inbox");
		screen.setBackScreen(backScreen);
		screen.append(Integer.toString(textCount) + " new messages", null);
		screen.append(Integer.toString(emailCount) + " new emails", null);
		screen.append(Integer.toString(imCount) + " new IMs", null);
		// handleListCommand case 28 reads this order: 0 unread texts, 1 unread emails, 2 unread
		// IMs, 3 refresh task, 4 mark all as read.
		screen.append("Refresh", null);
		screen.append("Mark all as read", null);
		screen.build();
		screen.showScreen(28, this);
	}

	private void showTextMessages() {
		MenuScreen screen = new MenuScreen("Text Messages");
		screen.append("Send message", null);
		screen.append("Read messages", null);
		screen.append("Refresh", null);
		screen.build();
		// With returnScreen set to this menu and pendingCommand cleared, a later send alert lands
		// on this menu and the next message is treated as new, not as a reply.
		returnScreen = screen;
		pendingCommand = null;
		screen.showScreen(16, this);
	}

	private void showEmails() {
		MenuScreen screen = new MenuScreen("Emails");
		screen.append("Send email", null);
		screen.append("Read email", null);
		screen.append("Refresh", null);
		screen.build();
		returnScreen = screen;
		pendingCommand = null;
		screen.showScreen(17, this);
	}

	/*
	 * *********************** Contacts ***********************
	 */
	protected void showContacts(Screen backScreen) {
		MenuScreen screen;
		screen = new MenuScreen("Contacts");
		screen.setBackScreen(backScreen);
		// populateContacts fills the list. Selection and the new, edit, delete and search commands
		// are handled in handleListCommand case 4. Task 4, started from handleHelpCommand case 4,
		// resyncs contacts and rebuilds this list.
		screen.populateContacts(false, false);
		screen.addCommand(Berg.backCommand);
		screen.addCommand(Berg.newCommand);
		screen.addCommand(Berg.editCommand);
		screen.addCommand(Berg.deleteCommand);
		screen.addCommand(Berg.searchMailCommand);
		screen.addCommand(Berg.refreshCommand);
		screen.showScreen(4, this);
	}

	private void showContactSearch() {
		MenuScreen screen = new MenuScreen("Search a contact");
		screen.append("My Contacts Berggi Users", null);
		screen.append("From anybody", null);
		screen.build();
		screen.showScreen(5, this);
	}

	/*
	 * *********************** Personal Info ***********************
	 */

	protected void showPersonalInfo(Screen backScreen) {
		MenuScreen screen;
		screen = new MenuScreen("My personal info");
		screen.setBackScreen(backScreen);
		screen.append("Email Diverts", null);
		screen.append("IM Setup", null);
		screen.append("My Profile", null);
		screen.append("Setup - Password", null);
		screen.append("Other Options Setup", null);
		screen.append("Refresh", null);
		// The developer entry is appended last, so indices 0 to 5 used by handleListCommand case 6
		// stay the same with or without it. debugMode is switched on when the own profile's last
		// name contains DEBUG.
		if (AppState.debugMode) {
			screen.append("Developers Menu ;)", null);
		}
		screen.build();
		screen.showScreen(6, this);
	}

	private void showDeveloperMenu() {
		MenuScreen screen = new MenuScreen("Developers Menu");
		screen.append("Last HTTP call info", null);
		screen.append("Mobile info", null);
		screen.append("Drop table Messages", null);
		screen.append("Reset RMS", null);
		// The About command has type HELP, so it reaches handleHelpCommand case 39 instead of the
		// list handler.
		screen.addCommand(new Command("About", Command.HELP, 9));
		screen.build();
		screen.showScreen(39, this);
	}

	private void showImage(Screen backScreen) {
		// Shows the picture fetched by task 54 as the canvas background. Only Back is offered,
		// which returns to backScreen.
		ScreenCanvas screen = new ScreenCanvas();
		screen.setBackScreen(backScreen);
		screen.setBackground(picture);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(54, this);
	}

	/*
	 * ************************* Tasks and task threads *************************
	 */

	protected void startTask(int type, String title) {
		// Shows a progress form tagged with the task id, then runs the work on a new SyncTask
		// thread. SyncTask reads Berg.currentScreen, so it relies on showScreen having made this
		// form current; the form's back screen tells it where the user came from. Tasks 16, 17, 28
		// to 31 and 51 fill the gauge themselves and skip the ticker.
		boolean showTicker = true;
		cancelCommand = Berg.cancelAlertCommand;
		taskCancelled = false;
		taskType = type;
		// Captured for each task. With an image set, no ticker starts, task branches wait a fixed
		// second instead of stepping the gauge, and cancelTask keeps the gauge in place.
		hasImage = (image != null);
		switch (type) {
		case 16:
		case 17:
		case 28:
		case 29:
		case 30:
		case 31:
		case 51:
			showTicker = false;
			break;
		}
		statusItem = new StringItem("", "Please wait...");
		progressGauge = new Gauge("", false, 100, 0);
		NavigationForm screen = new NavigationForm(title);
		screen.append(statusItem);
		screen.append(progressGauge);
		// Task 53 is the exit task and cannot be cancelled.
		if (type != 53) {
			screen.addCommand(cancelCommand);
		}
		screen.showScreen(type, this);
		// taskDone is reset only when a ticker is started, because the ticker is the only reader
		// that loops on it, and before the task starts, which may set it at once.
		if (!hasImage && showTicker) {
			taskDone = false;
			Thread thread = new Thread(new ProgressTicker());
			thread.start();
		}
		Thread thread = new Thread(new SyncTask());
		thread.start();
	}

	private void sendMessage() {
		String title = null;
		// Only chooses the success notice and the progress title from messageMode. Task 27 does
		// the send, using the compose fields as they are at that moment.
		if (messageMode.equals("2") || messageMode.equals("11")) {
			sentNotice = "Email sent";
			title = "Send email";
		} else if (messageMode.equals("4")) { // IM
			sentNotice = "IM sent";
			title = "Send IM";
		} else {
			sentNotice = "Message sent";
			title = "Send message";
		}
		startTask(27, title);
	}

	private void syncBuddies() {
		// Task 30 does no network work in SyncTask. It raises refreshNeeded for the poller and
		// then opens the buddy list with the main menu as parent.
		startTask(30, "");
	}

	/*
	 * ****************** Contact Element management ******************
	 */

	private void showPasswordSetup() {
		// Save reaches handleFormCommand case 7, which needs at least 3 characters.
		NavigationForm passwordForm = new NavigationForm("Setup - Password");
		setupPasswordField = new TextField("Password (min 3 letters):", "", 15,
				TextField.ANY);
		passwordForm.append(setupPasswordField);
		passwordForm.addCommand(Berg.saveCommand);
		passwordForm.addCommand(Berg.cancelCommand);
		passwordForm.showScreen(7, this);
	}

	private void addSearchFields(NavigationForm screen) {
		// Both search forms share these three fields. handleFormCommand cases 10 and 11 accept a
		// search once at least one field holds 3 or more characters.
		screen.append(searchFirstNameField = new TextField(
				"First name (min 3 letters)", "", 32, TextField.ANY));
		screen.append(searchLastNameField = new TextField(
				"Last name (min 3 letters)", "", 32, TextField.ANY));
		screen.append(searchNicknameField = new TextField(
				"Nickname (min 3 letters)", "", 15, TextField.ANY));
	}

	private void showSearchFromAnybody() {
		NavigationForm screen = new NavigationForm("Search from anybody");
		addSearchFields(screen);
		screen.addCommand(Berg.searchCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(10, this);
	}

	private void showSearchInContacts() {
		NavigationForm screen = new NavigationForm("Search in contacts");
		addSearchFields(screen);
		screen.addCommand(Berg.searchCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(11, this);
	}

	private Vector searchContacts(String fn, String ln, String nn) {
		// Case-insensitive substring match on first name, last name and nickname (fields 4, 5 and
		// 6). An empty term matches every record because indexOf("") is 0. So searching "ann" with
		// the other two fields empty returns each record whose first name contains ANN in any
		// case.
		Vector vector = new Vector();
		fn = fn.toUpperCase();
		ln = ln.toUpperCase();
		nn = nn.toUpperCase();
		RecordStoreFields rs = RecordStoreFields.openCntStore();
		rs.startEnumeration();
		while (rs.nextRecord() != null) {
			String sfn = rs.getField(4);
			String sln = rs.getField(5);
			String snn = rs.getField(6);
			if (sfn.toUpperCase().indexOf(fn) != -1
					&& sln.toUpperCase().indexOf(ln) != -1
					&& snn.toUpperCase().indexOf(nn) != -1) {
				// Results reuse StringHolder slots: third is the first name, second the last name,
				// fourth the nickname and first the mobile phone from field 7. showSearchResults
				// and showContactDetails read the same slots.
				StringHolder stringHolder = new StringHolder();
				stringHolder.third = sfn;
				stringHolder.second = sln;
				stringHolder.fourth = snn;
				stringHolder.first = rs.getField(7);
				vector.addElement(stringHolder);
			}
		}
		rs.endEnumeration();
		rs.close();
		return vector;
	}

	private void showSearchResults(Vector contacts) {
		MenuScreen screen = new MenuScreen("Contacts");
		searchResults = contacts;
		// Entries are added in vector order, so a list index matches searchResults. Each is
		// labelled "nickname (last, first)"; for example, N, L and F give "N (L, F)".
		for (int i = 0; i < contacts.size(); i++) {
			StringHolder contact = (StringHolder) contacts.elementAt(i);
			screen.append(contact.fourth + " (" + contact.second + ", "
					+ contact.third + ")", null);
		}
		screen.build();
		screen.showScreen(12, this);
	}

	private void showContactDetails(StringHolder contact) {
		// OK reaches handleFormCommand case 13, which returns to the back screen, and Back does
		// the same through handleBackCommand.
		NavigationForm screen = new NavigationForm("Show contacts");
		screen.append(new StringItem("First name:  ", contact.third + " \n"));
		screen.append(new StringItem("", " \n"));
		screen.append(new StringItem("Last name:  ", contact.second + " \n"));
		screen.append(new StringItem("", " \n"));
		screen.append(new StringItem("Nickname:  ", contact.fourth + " \n"));
		screen.append(new StringItem("", " \n"));
		screen.append(new StringItem("Mobile phone:  ", contact.first + " \n"));
		screen.append(new StringItem("", " \n"));
		screen.addCommand(Berg.okCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(13, this);
	}

	private void showOtherOptions() {
		// Values come from two places: the stored-email limit from field 11 of the own profile
		// record, and the autorefresh flags and intervals from AppState.
		storedEmailsField = new TextField("Emails to be stored(*)", "", 3,
				TextField.NUMERIC);
		String choices[] = new String[1];
		choices[0] = "IMs Autorefresh";
		imAutorefreshChoice = new ChoiceGroup(null, Choice.MULTIPLE, choices,
				null);
		imIntervalField = new TextField("IMs - Seconds between each refresh",
				"", 4, TextField.NUMERIC);
		String choices2[] = new String[1];
		choices2[0] = "Messages Autorefresh";
		messageAutorefreshChoice = new ChoiceGroup(null, Choice.MULTIPLE,
				choices2, null);
		messageIntervalField = new TextField(
				"Messages - Minutes between each refresh", "", 2,
				TextField.NUMERIC);
		NavigationForm othersForm = new NavigationForm("Other Options Setup");
		othersForm.append(storedEmailsField);
		othersForm.append(imAutorefreshChoice);
		othersForm.append(imIntervalField);
		othersForm.append(messageAutorefreshChoice);
		othersForm.append(messageIntervalField);
		// Fill in
		String maxMessages = null;
		RecordStoreFields cnts = RecordStoreFields.openCntStore();
		if (cnts.containsValue(2, "0")) {
			maxMessages = cnts.getField(11);
		}
		// A missing profile or an empty field gives 25. Anything longer than 3 characters is shown
		// as 999, because the field holds at most 3 digits.
		if (maxMessages == null || maxMessages.length() == 0) {
			maxMessages = "25";
		}
		cnts.close();
		if (maxMessages.length() > 3) {
			maxMessages = "999";
		}
		// setString throws when the text breaks the NUMERIC constraint or the size limit. Such
		// values are dropped, and the field starts empty instead.
		try {
			storedEmailsField.setString(maxMessages);
		} catch (Exception ex) {
		}
		imAutorefreshChoice.setSelectedIndex(0, AppState.imAutorefresh);
		try {
			imIntervalField.setString(AppState.imIntervalSeconds);
		} catch (Exception ex) {
		}
		messageAutorefreshChoice.setSelectedIndex(0,
				AppState.messageAutorefresh);
		try {
			messageIntervalField.setString(AppState.messageIntervalMinutes);
		} catch (Exception ex) {
		}
		othersForm.addCommand(Berg.saveCommand);
		othersForm.addCommand(Berg.cancelCommand);
		othersForm.showScreen(36, this);
	}

	private void saveOtherOptions() {
		// Save maxMessages to profile
		RecordStoreFields cnts = RecordStoreFields.openCntStore();
		// The limit is only written when the own profile exists. Field 1 is set to "1" before
		// saving, as other edits in this class do.
		if (cnts.containsValue(2, "0")) {
			cnts.setFieldValue(1, "1");
			cnts.setFieldValue(11, storedEmailsField.getString());
			cnts.saveFields();
		}
		cnts.close();
		// Save IM autorefresh settings
		AppState.imAutorefresh = imAutorefreshChoice.isSelected(0);
		AppState.imIntervalSeconds = imIntervalField.getString();
		// Both intervals have floors: 2 seconds for IMs and 10 seconds for messages. For example,
		// "1" second gives max(2000, 1000) = 2000 ms, "5" minutes gives 300000 ms, and "0" minutes
		// gives 10000 ms.
		AppState.imIntervalMillis = Math.max(2000L,
				Long.parseLong(AppState.imIntervalSeconds) * 1000L);
		// Save message autorefresh settings
		boolean messageAutorefresh = messageAutorefreshChoice.isSelected(0);
		AppState.messageIntervalMinutes = messageIntervalField.getString();
		AppState.messageIntervalMillis = Math.max(10000L,
				Long.parseLong(AppState.messageIntervalMinutes) * 60000L);
		// Save to CNFs
		cnts = RecordStoreFields.openCnfStore();
		// Config keys "11" to "14" hold the two flags as "true" or "false" and the two intervals
		// as typed text.
		cnts.addOrUpdate("11", AppState.imAutorefresh ? "true" : "false");
		cnts.addOrUpdate("12", AppState.imIntervalSeconds);
		cnts.addOrUpdate("13", messageAutorefresh ? "true" : "false");
		cnts.addOrUpdate("14", AppState.messageIntervalMinutes);
		cnts.close();
		AppState.messageAutorefresh = messageAutorefresh;
	}

	private void showContactForm(String contactId, boolean isAccountEdit) {
		// Four layouts follow from the flags. Buddy mode for a new contact shows nickname, phone
		// and IM ids. The own profile shows names and nickname, with the phone as read-only text.
		// Own IM accounts shows users and passwords. Any other contact gets the full form.
		// isSelfProfile needs a non-null id equal to "0".
		this.contactId = contactId;
		this.isNewContact = (contactId == null);
		this.isSelfProfile = !isNewContact && this.contactId.equals("0");
		this.isAccountEdit = isAccountEdit;
		String title = null;
		if (isSelfProfile) {
			if (isAccountEdit) {
				if (buddyMode) {
					title = "Enter your IM Accounts";
				} else {
					title = "IM Setup";
				}
			} else {
				title = "My Profile";
			}
		} else if (isNewContact) {
			if (buddyMode) {
				title = "Add your buddies";
			} else {
				title = "Define new contact";
			}
		} else {
			title = "Edit contact";
		}
		NavigationForm screen = new NavigationForm(title);
		if (isNewContact && buddyMode) {
			contactNicknameField = new TextField("Create nickname for your buddy",
					"", 15, TextField.ANY);
			mobilePhoneField = new TextField("His/Her phone (optional)", "+1",
					30, TextField.PHONENUMBER);
			aimField = new TextField("AIM buddy ID", "", 80, TextField.ANY);
			yahooField = new TextField("Yahoo buddy ID", "", 80, TextField.ANY);
			msnField = new TextField("MSN buddy ID", "", 80, TextField.ANY);
			gtalkField = new TextField("GTalk buddy ID", "", 80, TextField.ANY);
			icqField = new TextField("ICQ buddy ID", "", 80, TextField.ANY);
		} else {
			// Outside buddy mode, the names, nickname and mobile phone widgets are created in
			// every layout except the own IM account form.
			if (!isSelfProfile || !isAccountEdit) {
				firstNameField = new TextField("First name", "", 32,
						TextField.ANY);
				lastNameField = new TextField("Last name", "", 32,
						TextField.ANY);
				contactNicknameField = new TextField("Nickname", "", 15,
						TextField.ANY);
				mobilePhoneField = new TextField("Mobile phone", "+1", 30,
						TextField.PHONENUMBER);
			}
			if (!isSelfProfile) { // Contact-only fields
				secondPhoneField = new TextField("Second phone", "", 30,
						TextField.PHONENUMBER);
				companyField = new TextField("Company", "", 250, TextField.ANY);
				jobTitleField = new TextField("Job title", "", 250,
						TextField.ANY);
				faxField = new TextField("Fax", "", 30, TextField.PHONENUMBER);
				internetUrlField = new TextField("Internet URL", "", 128,
						TextField.URL);
				streetField = new TextField("Street", "", 250, TextField.ANY);
				postCodeField = new TextField("Post Code", "", 10,
						TextField.NUMERIC);
				cityField = new TextField("City", "", 250, TextField.ANY);
				countryField = new TextField("Country", "", 250, TextField.ANY);
				phoneTypeField = new TextField("Phone Type", "", 250,
						TextField.ANY);
				mainInterestField = new TextField("Main interest", "", 250,
						TextField.ANY);
				favouriteMusicField = new TextField("Favourite music", "", 250,
						TextField.ANY);
				favouriteBooksField = new TextField("Favourite books", "", 250,
						TextField.ANY);
				favouriteTvField = new TextField("Favourite TV shows", "", 250,
						TextField.ANY);
				// Mail IDs
				emailField = new TextField("Email", "", 80, TextField.EMAILADDR);
				secondEmailField = new TextField("Second Email", "", 80,
						TextField.EMAILADDR);
			}
			if (!isSelfProfile) {
				// IM IDs
				aimField = new TextField("AIM buddy ID", "", 80, TextField.ANY);
				yahooField = new TextField("Yahoo buddy ID", "", 80,
						TextField.ANY);
				msnField = new TextField("MSN buddy ID", "", 80, TextField.ANY);
				gtalkField = new TextField("GTalk buddy ID", "", 80,
						TextField.ANY);
				icqField = new TextField("ICQ buddy ID", "", 80, TextField.ANY);
			}
			if (isSelfProfile && isAccountEdit) { // All the IM
				// ID+PW fields are here
				aimField = new TextField("AIM user", "", 80, TextField.ANY);
				yahooField = new TextField("Yahoo user", "", 80, TextField.ANY);
				msnField = new TextField("MSN user", "", 80, TextField.ANY);
				gtalkField = new TextField("GTalk user", "", 80, TextField.ANY);
				icqField = new TextField("ICQ user", "", 80, TextField.ANY);
				aimPasswordField = new TextField("AIM password", "", 32,
						TextField.PASSWORD);
				yahooPasswordField = new TextField("Yahoo password", "", 32,
						TextField.PASSWORD);
				msnPasswordField = new TextField("MSN password", "", 32,
						TextField.PASSWORD);
				gtalkPasswordField = new TextField("GTalk password", "", 32,
						TextField.PASSWORD);
				icqPasswordField = new TextField("ICQ password", "", 32,
						TextField.PASSWORD);
			}
		}
		// Add selected fields to form
		if (isNewContact && buddyMode) {
			screen.append(contactNicknameField);
			screen.append(mobilePhoneField);
			// IM IDs
			screen.append(aimField);
			screen.append(yahooField);
			screen.append(msnField);
			screen.append(gtalkField);
			screen.append(icqField);
		} else {
			if (!isSelfProfile || !isAccountEdit) {
				screen.append(firstNameField);
				screen.append(lastNameField);
				screen.append(contactNicknameField);
			}
			// In the own profile the phone is shown as text from AppState.userName.
			// mobilePhoneField is still created above, filled from field 7 and saved by case 14,
			// but it is not on the form.
			if (isSelfProfile && !isAccountEdit) {
				screen.append(new StringItem("Mobile phone:  ", AppState.userName
						+ " \n"));
				screen.append(new StringItem("", " \n"));
			}
			if (!isSelfProfile) {
				screen.append(mobilePhoneField);
				screen.append(secondPhoneField);
				// Mail IDs
				screen.append(emailField);
				screen.append(secondEmailField);
			}
			if (!isSelfProfile || isAccountEdit) {
				// IM IDs
				screen.append(aimField);
				if (isSelfProfile) {
					screen.append(aimPasswordField);
					screen.append(yahooField);
					screen.append(yahooPasswordField);
					screen.append(msnField);
					screen.append(msnPasswordField);
					screen.append(gtalkField);
					screen.append(gtalkPasswordField);
					screen.append(icqField);
					screen.append(icqPasswordField);
				} else {
					screen.append(yahooField);
					screen.append(msnField);
					screen.append(gtalkField);
					screen.append(icqField);
				}
			}
			if (!isSelfProfile) {
				// Other data
				screen.append(companyField);
				screen.append(jobTitleField);
				screen.append(faxField);
				screen.append(internetUrlField);
				screen.append(streetField);
				screen.append(postCodeField);
				screen.append(cityField);
				screen.append(countryField);
				screen.append(phoneTypeField);
				screen.append(mainInterestField);
				screen.append(favouriteMusicField);
				screen.append(favouriteBooksField);
				screen.append(favouriteTvField);
			}
		}
		// if not new, fill in
		if (!isNewContact) {
			// Existing records are found by key in field 2. A missing own record only gets the
			// phone prefilled. A missing other contact turns the form into a new-contact form, so
			// Save appends instead of updating.
			RecordStoreFields cnts;
			cnts = RecordStoreFields.openCntStore();
			if (cnts.containsValue(2, contactId)) {
				if (!isSelfProfile || !isAccountEdit) {
					firstNameField.setString(cnts.getField(4));
					lastNameField.setString(cnts.getField(5));
					contactNicknameField.setString(cnts.getField(6));
					// setString throws when stored text breaks a field's constraint (phone, URL,
					// numeric, email) or its size. Such fields keep their defaults instead of
					// stopping the whole form from loading.
					try {
						mobilePhoneField.setString(cnts.getField(7).trim());
					} catch (Exception ex) {
					}
				}
				if (!isSelfProfile) {
					try {
						secondPhoneField.setString(cnts.getField(9));
					} catch (Exception ex) {
					}
					// Other data
					companyField.setString(cnts.getField(17));
					jobTitleField.setString(cnts.getField(18));
					try {
						faxField.setString(cnts.getField(19));
					} catch (Exception ex) {
					}
					try {
						internetUrlField.setString(cnts.getField(20));
					} catch (Exception ex) {
					}
					streetField.setString(cnts.getField(21));
					try {
						postCodeField.setString(cnts.getField(22));
					} catch (Exception ex) {
					}
					cityField.setString(cnts.getField(23));
					countryField.setString(cnts.getField(24));
					phoneTypeField.setString(cnts.getField(8));
					mainInterestField.setString(cnts.getField(25));
					favouriteMusicField.setString(cnts.getField(26));
					favouriteBooksField.setString(cnts.getField(27));
					favouriteTvField.setString(cnts.getField(28));
					// Mail IDs
					try {
						emailField.setString(cnts.getField(10));
					} catch (Exception ex) {
					}
					try {
						secondEmailField.setString(cnts.getField(11));
					} catch (Exception ex) {
					}
				}
				// IM ids sit in fields 12 to 16 in the order MSN, ICQ, GTalk, AIM, Yahoo. In the
				// own record, fields 17 to 21 hold the matching passwords in the same order, as
				// the save code in case 14 writes them.
				if (!isSelfProfile || isAccountEdit) {
					// IM IDs
					aimField.setString(cnts.getField(15));
					yahooField.setString(cnts.getField(16));
					msnField.setString(cnts.getField(12));
					gtalkField.setString(cnts.getField(14));
					icqField.setString(cnts.getField(13));
					if (isSelfProfile) {
						aimPasswordField.setString(cnts.getField(20));
						yahooPasswordField.setString(cnts.getField(21));
						msnPasswordField.setString(cnts.getField(17));
						gtalkPasswordField.setString(cnts.getField(19));
						icqPasswordField.setString(cnts.getField(18));
					}
				}
			} else { // Contact not found
				if (isSelfProfile) {
					// Initialize from phone
					mobilePhoneField.setString(AppState.userName);
				} else {
					isNewContact = true;
					this.contactId = null;
				}
			}
			cnts.close();
		}
		screen.addCommand(Berg.saveCommand);
		screen.addCommand(Berg.cancelCommand);
		screen.showScreen(14, this);
	}

	// Show the selected contact
	protected void showContactInfo(String param, Screen backScreen) {
		// Each non-empty field gets a label line and a blank spacer line. An unknown key gives a
		// form with only the Back, Edit and Delete commands, which act on contactKey in
		// handleListCommand case 15.
		contactKey = param;
		NavigationForm screen = new NavigationForm("Show contacts");
		screen.setBackScreen(backScreen);
		RecordStoreFields cnts;
		cnts = RecordStoreFields.openCntStore();
		if (cnts.containsValue(2, contactKey)) {
			// Only non-empty fields are shown
			String value = cnts.getField(4);
			if (value.length() != 0) {
				screen.append(new StringItem("First name:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(5);
			if (value.length() != 0) {
				screen.append(new StringItem("Last name:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(6);
			if (value.length() != 0) {
				screen.append(new StringItem("Nickname:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			// Trimmed because an empty mobile phone is stored as a single blank by
			// handleFormCommand case 14.
			value = cnts.getField(7).trim();
			if (value.length() != 0) {
				screen.append(new StringItem("Mobile phone:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(9);
			if (value.length() != 0) {
				screen.append(new StringItem("Second phone:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(10);
			if (value.length() != 0) {
				screen.append(new StringItem("Email:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(11);
			if (value.length() != 0) {
				screen.append(new StringItem("Second Email:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(15);
			if (value.length() != 0) {
				screen.append(new StringItem("AIM buddy ID:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(16);
			if (value.length() != 0) {
				screen.append(new StringItem("Yahoo buddy ID:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(12);
			if (value.length() != 0) {
				screen.append(new StringItem("MSN buddy ID:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(14);
			if (value.length() != 0) {
				screen.append(new StringItem("GTalk buddy ID:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(13);
			if (value.length() != 0) {
				screen.append(new StringItem("ICQ buddy ID:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(17);
			if (value.length() != 0) {
				screen.append(new StringItem("Company:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(18);
			if (value.length() != 0) {
				screen.append(new StringItem("Job title:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(19);
			if (value.length() != 0) {
				screen.append(new StringItem("Fax:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(20);
			if (value.length() != 0) {
				screen.append(new StringItem("Internet URL:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(21);
			if (value.length() != 0) {
				screen.append(new StringItem("Street:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(22);
			if (value.length() != 0) {
				screen.append(new StringItem("Post Code:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(23);
			if (value.length() != 0) {
				screen.append(new StringItem("City:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(24);
			if (value.length() != 0) {
				screen.append(new StringItem("Country:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(8);
			if (value.length() != 0) {
				screen.append(new StringItem("Phone Type:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(25);
			if (value.length() != 0) {
				screen.append(new StringItem("Main interest:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(26);
			if (value.length() != 0) {
				screen.append(new StringItem("Favourite music:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(27);
			if (value.length() != 0) {
				screen.append(new StringItem("Favourite books:  ", value + " \n"));
				screen.append(new StringItem("", " \n"));
			}
			value = cnts.getField(28);
			if (value.length() != 0) {
				screen.append(new StringItem("Favourite TV shows:  ", value
						+ " \n"));
				screen.append(new StringItem("", " \n"));
			}
		}
		cnts.close();
		screen.addCommand(Berg.backCommand);
		screen.addCommand(Berg.editCommand);
		screen.addCommand(Berg.deleteCommand);
		screen.showScreen(15, this);
	}

	private void confirmDelete(String selectedId, MenuScreen screen) {
		// Yes reaches handleFormCommand case 41. It marks the contact inactive through setStatus,
		// returns to the remembered list and schedules a contact sync.
		deleteContactId = selectedId;
		contactList = screen;
		NavigationForm deleteForm = new NavigationForm("Delete");
		deleteForm.append(new StringItem(null,
				"Are you sure you want to delete this contact?"));
		deleteForm.addCommand(Berg.noCommand);
		deleteForm.addCommand(Berg.yesCommand);
		deleteForm.showScreen(41, this);
	}

	/*
	 * ********************** Emails and messages ********************
	 */

	private void composeEmail(boolean isNewMail) {
		// recipients "-1" and an empty fromAddress start the email path; handleFormCommand case 18
		// later stores the typed address in fromAddress. With isNewMail false, subject and body
		// are kept, so a forward or a debug report with both set is sent as soon as an address is
		// accepted.
		messageMode = "2";
		recipients = "-1";
		fromAddress = "";
		if (isNewMail) {
			toAddress = "";
			subject = "";
			body = "";
		}
		// Show "To:" picker
		toField = new TextField("To", "", 128, TextField.EMAILADDR);
		NavigationForm screen = new NavigationForm("To");
		screen.append(toField);
		screen.append(new StringItem("",
				"(*) Enter the email addressee, or select it from contacts."));
		screen.addCommand(Berg.okCommand);
		screen.addCommand(Berg.backCommand);
		// A SCREEN-type command on this form reaches handleListCommand case 18, which opens the
		// contact picker (screen 19).
		screen.addCommand(Berg.contactsCommand);
		screen.showScreen(18, this);
	}

	private void showEmailRecipients() {
		// Lists contacts for email. A pick reaches handleListCommand case 19, which either copies
		// the label into toField or, if the label holds several addresses, opens screen 33.
		MenuScreen screen = new MenuScreen("To");
		screen.populateContacts(false, true);
		screen.build();
		screen.showScreen(19, this);
	}

	private void showRecipientPicker(String selectedLabel) {
		// Lists the separate addresses packed in the chosen label. The pick (case 33) writes into
		// toField and returns two screens back, to the To form.
		MenuScreen screen = new MenuScreen("To");
		screen.addAddresses(selectedLabel);
		screen.build();
		screen.showScreen(33, this);
	}

	private void composeText() {
		// fromAddress "-1" and recipients null start a text message. The contact pick (case 26)
		// stores the chosen id in recipients and opens screen 22 for the body.
		messageMode = "1";
		recipients = null;
		fromAddress = "-1";
		subject = "";
		body = null;
		MenuScreen menu = new MenuScreen("To");
		menu.populateContacts(true, false);
		menu.build();
		menu.showScreen(26, this);
	}

	/*
	 * *********************** Buddies ***********************
	 */
	protected void showBuddies(Screen backScreen, boolean unreadOnly) {
		// The back screen and filter are remembered so that the poller and task 29 can rebuild the
		// list the same way.
		buddiesScreen = backScreen;
		buddiesUnreadOnly = unreadOnly;
		MenuScreen screen = new MenuScreen("IM - Buddies");
		screen.setBackScreen(backScreen);
		screen.loadBuddies(unreadOnly);
		screen.build();
		screen.addCommand(Berg.refreshCommand);
		screen.addCommand(Berg.addBuddyCommand);
		screen.showScreen(29, this);
	}

	/*
	 * ********************* Instant messages *********************
	 */
	protected void showIMConversation(Screen backScreen) {
		imScreen = backScreen;
		boolean self = AppState.isLocalNumber(imBuddyId);
		String title = self ? imTitle : ("IM - " + imBuddyName);
		NavigationForm screen = new NavigationForm(title);
		screen.setBackScreen(backScreen);
		boolean empty = true, needsSaving = false;
		synchronized (AppState.lock) {
			for (int i = AppState.messages.size() - 1; i >= 0; i--) {
				MessageEntry message = (MessageEntry) AppState.messages
						.elementAt(i);
				// Walks AppState.messages from its end and lists each entry whose contact equals
				// imBuddyId. Unread incoming entries get the unread icon this once and are flagged
				// read inside the lock.
				if (message.contact.equals(imBuddyId)) {
					String header;
					Image icon;
					if (message.outgoing) {
						header = "I: ";
						icon = Berg.imageO;
					} else {
						// For a local number no name prefix is shown, only the text.
						header = self ? "" : imBuddyName + ": ";
						if (message.read) {
							icon = Berg.imageI;
						} else {
							icon = Berg.imageU;
							message.read = true;
							needsSaving = true;
						}
					}
					screen.append(new ImageItem(null, icon,
							ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE,
							null));
					screen.append(new StringItem(header, message.text + " \n"));
					empty = false;
				}
			}
		}
		if (empty) {
			screen.append(new StringItem("", "  -----  "));
		}
		screen.addCommand(Berg.backCommand);
		screen.addCommand(Berg.writeCommand);
		screen.addCommand(Berg.refreshCommand);
		screen.showScreen(31, this);
		// Unread counts are only recomputed if this pass marked something read, and only after the
		// screen is shown.
		if (needsSaving) {
			AppState.updateUnreadCounts();
		}
	}

	/*
	 * ********************************* Send messages
	 * *********************************
	 */

	private void showSubjectForm() {
		// Subject (screen 20) leads to the text screen (21), then to sending or to the To form. An
		// empty entry stays on the screen with an alert.
		TextBoxScreen screen = new TextBoxScreen("Subject", subject, 250);
		screen.addCommand(Berg.okCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(20, this);
	}

	private void showTextForm() {
		TextBoxScreen screen = new TextBoxScreen("Text", body, 4000);
		screen.addCommand(Berg.okCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(21, this);
	}

	private void showMessageForm() {
		// Screen 22 takes the body of texts and IMs. It always starts empty, while screen 21 shows
		// the current body.
		TextBoxScreen screen = new TextBoxScreen("Message", "", 250);
		screen.addCommand(Berg.okCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(22, this);
	}

	private void showAccountPicker(Screen backScreen, boolean unreadOnly) {
		syncRequested = true;
		accountsScreen = backScreen;
		accountsUnreadOnly = unreadOnly;
		// With no sender accounts, the list opens at once for all accounts (account null).
		// Otherwise the chosen account id reaches case 40, which opens the list filtered to that
		// account.
		if (AppState.senderList.length() == 0) {
			showEmailList(backScreen, unreadOnly, null);
		} else {
			MenuScreen screen = new MenuScreen("Accounts");
			screen.setBackScreen(backScreen);
			screen.addAccounts();
			screen.build();
			screen.showScreen(40, this);
		}
	}

	private void showEmailList(Screen backScreen, boolean unreadOnly,
			String account) {
		syncRequested = true;
		emailsScreen = backScreen;
		emailsUnreadOnly = unreadOnly;
		emailsAccount = account;
		MenuScreen screen = new MenuScreen("Emails");
		screen.setBackScreen(backScreen);
		screen.loadMessages("2", unreadOnly, account);
		screen.addMessageCommands();
		// messageKind is set here so that later list commands and showMessageDetails look up
		// records of email kind.
		messageKind = "2";
		screen.showScreen(23, this);
	}

	private void showTextList(Screen backScreen, boolean unreadOnly) {
		messagesScreen = backScreen;
		messagesUnreadOnly = unreadOnly;
		MenuScreen screen = new MenuScreen("Text Messages");
		screen.setBackScreen(backScreen);
		screen.loadMessages("1", unreadOnly, null);
		screen.addMessageCommands();
		messageKind = "1";
		screen.showScreen(25, this);
	}

	private void showMessageDetails(Screen backScreen, boolean moreInfo) {
		// Reads the record matching selectedMessageId and messageKind and fills the compose fields
		// for a later reply or forward. It builds either the full view or the "More info" view,
		// which adds a To line, omits the text and keeps only Back. Opening the full view marks an
		// unread record as read.
		boolean isEmail = false, partialEmail = false, showRecipientButton = false, self = false;
		this.moreInfo = moreInfo;
		String title;
		if (messageKind.equals("2")) {
			title = "Show email";
			isEmail = true;
		} else {
			title = "Show Message";
		}
		if (moreInfo) {
			title = "More info";
		}
		NavigationForm screen = new NavigationForm(title);
		screen.setBackScreen(backScreen);
		RecordStoreFields rs = RecordStoreFields.openMsStore();
		if (rs.hasValuePair(6, selectedMessageId, 2, messageKind)) {
			String from = rs.getField(7);
			boolean isRead = rs.getField(3).equals("1");
			partialEmail = rs.getField(5).equals("1");
			String name = rs.getField(16);
			String tstamp = rs.getField(12);
			String text = rs.getField(14);
			self = AppState.isLocalNumber(from);
			if (self) {
				screen.setTitle(imTitle);
			}
			messageMode = messageKind; // set from/to values used in send msg
			if (isEmail) {
				recipients = "-1";
				fromAddress = rs.getField(17);
				toAddress = rs.getField(8);
				subject = rs.getField(13);
				body = text;
				// The sender is empty when fromAddress is empty, because ",," contains ",X," only
				// for an empty X. Otherwise name "N" with address "a@b" gives "N (a@b)", an equal
				// name and address show once, and if one of them is empty the two are joined so
				// only the other shows.
				String sender;
				if (",,".indexOf("," + fromAddress + ",") != -1) { // Empty
					// 'from' account
					sender = "";
				} else if (name.length() != 0 && fromAddress.length() != 0) {
					if (name.equals(fromAddress)) {
						sender = name;
					} else {
						sender = name + " (" + fromAddress + ")";
					}
				} else {
					sender = name + fromAddress;
				}
				if (!self) {
					screen.append(new StringItem("From:  ", sender + " \n"));
					screen.append(new StringItem("", " \n"));
				}
				if (moreInfo) {
					String addressee;
					if (toAddress.length() == 0) {
						if ("".length() == 0) {
							addressee = AppState.userName.substring(1)
									+ "@messaging.example";
						} else {
							addressee = null;
						}
					} else {
						addressee = toAddress;
					}
					// To:
					if (!self && addressee != null) {
						screen.append(new StringItem("To:  ", addressee + " \n"));
						screen.append(new StringItem("", " \n"));
					}
				}
			} else {
				recipients = rs.getField(7);
				fromAddress = selectedMessageId;
				subject = "";
				body = "";
				if (!self) {
					screen.append(new StringItem("From:  ", name + " \n"));
					screen.append(new StringItem("", " \n"));
				}
			}
			// A non-numeric timestamp in field 12 throws NumberFormatException, and the Date line
			// is then left out.
			try {
				String when = formatDate(Long.parseLong(tstamp) * 1000L); // s ->
				// ms
				if (!self) {
					screen.append(new StringItem("Date:  ", when + " \n"));
					screen.append(new StringItem("", " \n"));
				}
			} catch (NumberFormatException ex) {
			}
			if (isEmail) {
				// Field 9 is shown as the other-recipients value. Any value but "0" enables
				// reply-all and the recipient view, and loads the cached To and CC lists from
				// fields 10 and 11.
				String status2 = rs.getField(9);
				showRecipientButton = !status2.equals("0");
				if (showRecipientButton) {
					toRecipients = rs.getField(10);
					ccRecipients = rs.getField(11);
				}
				screen.append(new StringItem("Subject:  ", subject + " \n"));
				screen.append(new StringItem("", " \n"));
				if (!self) {
					screen.append(new StringItem("Other email recipients:  ",
							status2 + " \n"));
					screen.append(new StringItem("", " \n"));
				}
			}
			// Show message, when requested
			if (!moreInfo) {
				screen.append(new StringItem("Message:  ", text + " \n"));
				screen.append(new StringItem("", " \n"));
				// Field 3 set to "1" means read, and field 1 is set to "1" as every read or edit
				// in this class does before saving.
				if (!isRead) {
					rs.setFieldValue(3, "1");
					rs.setFieldValue(1, "1");
					rs.saveFields();
				}
			}
		}
		rs.close();
		screen.addCommand(Berg.backCommand);
		if (!moreInfo) {
			screen.addCommand(Berg.replyCommand);
			if (isEmail) {
				if (!self) {
					if (showRecipientButton) {
						screen.addCommand(Berg.replyAllCommand);
					}
				}
				screen.addCommand(Berg.forwardCommand);
			}
			screen.addCommand(Berg.deleteCommand);
			if (isEmail) {
				if (partialEmail) {
					screen.addCommand(Berg.completeDownloadCommand);
				}
				if (!self) {
					if (showRecipientButton) {
						screen.addCommand(Berg.otherRecipientsCommand);
					}
					screen.addCommand(Berg.moreInfoCommand);
				}
			}
		}
		screen.showScreen(24, this);
	}

	private void showRecipientsDetails(Screen backScreen) {
		// Shows the cached To and CC lists as they are. An empty list shows as a blank line.
		NavigationForm screen = new NavigationForm("Other email recipients");
		screen.setBackScreen(backScreen);
		screen.append(new StringItem("To:   \n", toRecipients + " \n"));
		screen.append(new StringItem("", " \n"));
		screen.append(new StringItem("CC:   \n", ccRecipients + " \n"));
		screen.append(new StringItem("", " \n"));
		screen.addCommand(Berg.backCommand);
		screen.showScreen(37, this);
	}

	/*
	 * ***************************** Options *****************************
	 */
	// Show last request status
	private void showHttpDebug() {
		// Shows ServletClient.log when it exists. Send reaches handleFormCommand case 32, which
		// mails the box text as an email body.
		String message = ">phone=" + AppState.userName + " \n" + ">version="
				+ "Berggi" + Berg.clientVersion + Berg.clientLanguage + " \n>";
		if (ServletClient.log != null) {
			message = ServletClient.log.toString();
		} else {
			message = "No call logged yet\n";
		}
		TextBoxScreen screen = new TextBoxScreen("Last HTTP call data",
				message, 4000);
		screen.addCommand(Berg.backCommand);
		screen.addCommand(Berg.sendCommand);
		screen.showScreen(32, this);
	}

	// Show device information
	private void showMobileInfo() {
		String message = null;
		long available = -1;
		// Each probe has its own try, so an unsupported call leaves its part at its default (a
		// null zone list, or -1 bytes of store space) instead of stopping the report.
		try {
			String[] timeZones = TimeZone.getAvailableIDs();
			message = "(" + timeZones.length + ")=";
			for (int i = 0; i < timeZones.length; i++) {
				message += "[" + timeZones[i] + "]";
			}
		} catch (Exception ex) {
		}
		// Opening with createIfNecessary true lets the size probe work even when that store does
		// not exist yet.
		try {
			// use whatever valid store
			RecordStore rs = RecordStore.openRecordStore("CNF2", true);
			available = rs.getSizeAvailable();
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
		message = ">phone=" + AppState.userName + " \n" + ">version="
				+ "Berggi" + Berg.clientVersion + Berg.clientLanguage + " \n"
				+ ">defCharset=" + Berg.defaultEncoding + " \n"
				+ ">supCharsets=" + Berg.acceptCharset + " \n" + ">platform="
				+ System.getProperty("microedition.platform") + " \n"
				+ ">profiles=" + System.getProperty("microedition.profiles")
				+ " \n" + ">configuration="
				+ System.getProperty("microedition.configuration") + " \n"
				+ ">locale=" + System.getProperty("microedition.locale")
				+ " \n" + ">timeZonesAva=" + message + " \n" + ">date="
				+ formatDate(System.currentTimeMillis()) + " \n"
				+ ">totalMem=" + Runtime.getRuntime().totalMemory() + " bytes"
				+ " \n" + ">freeMem=" + Runtime.getRuntime().freeMemory()
				+ " bytes" + " \n" + ">freeRMS=" + available + " bytes" + " \n";
		// The capacity becomes the text length when that is over 4000, so the report fits the
		// requested size.
		TextBoxScreen screen = new TextBoxScreen("Mobile info", message,
				Math.max(4000, message.length()));
		screen.addCommand(Berg.backCommand);
		screen.addCommand(Berg.sendCommand);
		screen.showScreen(42, this);
	}

	private void showEmailDiverts(Screen backScreen) {
		MenuScreen screen = new MenuScreen("Email Diverts");
		screen.setBackScreen(backScreen);
		screen.loadDiverts();
		screen.addDivertCommands();
		screen.showScreen(45, this);
		// divertList is kept after showing, so that tasks 46, 47 and 49 can update this list or
		// return to it.
		divertList = screen;
	}

	/**
	 * Yes reaches handleFormCommand case 46, which runs task 46 to delete divertAddress on the
	 * server.
	 */
	private void confirmDeleteDivert() {
		NavigationForm screen = new NavigationForm("Delete");
		screen.append(new StringItem(null,
				"Are you sure you want to delete this email divert?"));
		screen.addCommand(Berg.noCommand);
		screen.addCommand(Berg.yesCommand);
		screen.showScreen(46, this);
	}

	private void showDivertForm() {
		// Continue (case 47) needs both fields filled and runs task 47. If that task asks for
		// server settings, the protocol picker and the server form (screen 49) follow, prefilled
		// from these two fields.
		emailAccountField = new TextField("Email", "", 48, TextField.EMAILADDR);
		emailPasswordField = new TextField("Password", "", 16, TextField.ANY);
		String title = needsAccountSetup ? "Enter your email account data"
				: "New Email Divert";
		NavigationForm screen = new NavigationForm(title);
		if (needsAccountSetup) {
			screen.setBackScreen(null);
		}
		screen.append(emailAccountField);
		screen.append(emailPasswordField);
		screen.addCommand(Berg.continueCommand);
		screen.addCommand(Berg.cancelCommand);
		screen.showScreen(47, this);
	}

	private void showProtocolPicker(Screen backScreen) {
		MenuScreen screen = new MenuScreen("Protocol");
		screen.setBackScreen(backScreen);
		screen.append("POP3", null);
		screen.append("POP3S", null);
		screen.append("IMAP4", null);
		screen.append("IMAP4S", null);
		screen.build();
		screen.showScreen(48, this);
	}

	private void showServerForm() {
		// Default ports follow the protocol: POP3S 995, IMAP4 143, IMAP4S 993, and anything else,
		// including plain POP3, 110.
		String defaultPort;
		if (protocol.equals("POP3S")) {
			defaultPort = "995";
		} else if (protocol.equals("IMAP4")) {
			defaultPort = "143";
		} else if (protocol.equals("IMAP4S")) {
			defaultPort = "993";
		} else {
			defaultPort = "110";
		}
		serverEmailField = new TextField("Email", emailAccountField.getString(),
				48, TextField.EMAILADDR);
		serverPasswordField = new TextField("Password",
				emailPasswordField.getString(), 16, TextField.ANY);
		serverUserField = new TextField("User", "", 48, TextField.ANY);
		serverHostField = new TextField("Server", "", 32, TextField.ANY);
		serverPortField = new TextField("Port", defaultPort, 5, TextField.NUMERIC);
		String title = needsAccountSetup ? "Enter your email account data"
				: "New Email Divert";
		NavigationForm screen = new NavigationForm(title);
		screen.append(serverEmailField);
		screen.append(serverPasswordField);
		screen.append(serverUserField);
		screen.append(serverHostField);
		screen.append(serverPortField);
		screen.addCommand(Berg.continueCommand);
		screen.addCommand(Berg.backCommand);
		screen.showScreen(49, this);
	}

	/*
	 * ************************** Error handler, commandListeners
	 * **************************
	 */
	private void idle() {
	}

	/**
	 * Single entry point for every screen in this class: the command type picks a handler, and the
	 * screen's id picks the action. No error leaves the handlers: an OutOfMemoryError shows an
	 * alert on the main panel, and any other exception is swallowed, leaving the user on the
	 * current screen.
	 */
	public void commandAction(Command command, Displayable d) {
		// Ignore commands of screens that are no longer current
		if (d != Berg.currentScreen) {
			// Commands from a screen that is no longer Berg.currentScreen are ignored.
			return;
		}
		Screen screen = (Screen) d;
		int type = command.getCommandType();
		try {
			switch (type) {
			case Command.SCREEN:
				handleListCommand(command, screen);
				break;
			case Command.BACK:
				handleBackCommand(command, screen);
				break;
			case Command.CANCEL:
				cancelTask(command, screen);
				break;
			case Command.OK:
				handleFormCommand(command, screen);
				break;
			case Command.HELP:
				handleHelpCommand(command, screen);
				break;
			case Command.EXIT:
				// Exit only sets the poller's flag, which its loop checks on the next pass. Task
				// 53 then notifies the server and closes the app.
				if (poller != null) {
					poller.stopped = true;
					poller = null;
				}
				startTask(53, "");
				break;
			case Command.ITEM:
				handleItemCommand(command, screen);
				break;
			}
		} catch (OutOfMemoryError ex) {
			Alert alert = new Alert(null, "Not enough memory available to "
					+ "complete this operation.", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Berg.currentPanel.showAlert(alert);
		} catch (Exception ex) {
		}
		// AppState.lowStorage is reported once per raise and cleared, after the handler has run.
		if (AppState.lowStorage) {
			AppState.lowStorage = false;
			Alert alert = new Alert(null, "Not enough memory available on "
					+ "your phone's local database to complete this "
					+ "operation. To allow further receipt or storage of data "
					+ "(emails, contacts, etc.), please delete some data.",
					null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Berg.currentPanel.showAlert(alert);
		}
	}

	private void handleBackCommand(Command command, Screen screen) {
		// Case 24 first drops the shown email from an unread-only list, then returns to that list.
		// From the "More info" view it returns to the full details instead.
		int id = screen.getCommandId();
		Screen backScreen = screen.getBackScreen();
		switch (id) {
		case 24:
			if (!moreInfo) {
				MenuScreen emailScreen = (MenuScreen) backScreen;
				// Returning from a shown email removes it from a list of unread emails only, before
				// going back.
				if (emailScreen.unreadOnly) {
					emailScreen.removeEntry(selectedMessageId);
				}
				emailScreen.goBack();
			} else {
				backScreen.goBack();
			}
			break;
		// Backing out of the divert form or the protocol picker always leaves setup mode and goes
		// to the main menu, since in setup mode the form has no back screen.
		case 47:
		case 48:
			needsAccountSetup = false;
			showMainMenu();
			break;
		default:
			// A null back screen only occurs on screens shown without history, so the main menu is
			// the fallback.
			if (backScreen != null) {
				backScreen.goBack();
			} else { // showWelcomeMenu is shown without history
				showMainMenu();
			}
		}
	}

	private void handleFormCommand(Command command, Screen screen) {
		int id = screen.getCommandId();
		switch (id) {
		case 1: {
			String password = passwordField.getString();
			String nickname = isRegistering ? nicknameField.getString().trim() : null;
			// Builds the number in international form. A '+' anywhere in the phone means it is
			// already complete; otherwise the trimmed country code is prefixed, so "+44" and
			// "2000000" give "+442000000".
			String phoneNumber = null;
			if (phoneField.getString().indexOf('+') != -1) {
				// Phone already written in global format
				phoneNumber = phoneField.getString().trim();
			} else {
				phoneNumber = countryCodeField.getString().trim()
						+ phoneField.getString().trim();
			}
			// Leading '+' mandatory in country code
			if (countryCodeField.getString().indexOf('+') != 0) {
				// A country code that does not start with '+' is reset to "+1" with an alert, even
				// when the phone itself already had a '+'.
				countryCodeField.setString("+1");
				Alert alert = new Alert(screen.getTitle(), "Please enter the required field.",
						null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
			// Minimums: country code 2 characters, phone 6, password 3, and nickname 3 only when
			// registering. Registration runs task 2 without saving credentials here. Login saves
			// them first, so that task 1 syncs with them.
			if (countryCodeField.size() >= 2 && phoneField.size() >= 6
					&& password.length() >= 3
					&& (!isRegistering || nickname.length() >= 3)) {
				if (isRegistering) {
					startTask(2, "Registering");
					break;
				}
				saveCredentials(phoneNumber, password, null);
				startTask(1, "");
				break;
			}
			Alert alert = new Alert(screen.getTitle(), "Please enter the required field.",
					null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			screen.showAlert(alert);
			return;
		}
		case 7: {
			if (setupPasswordField.size() < 3) {
				Alert alert = new Alert(screen.getTitle(),
						"Please enter the required field.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
			// The new password is stored as typed, without the sanitize step that saveCredentials
			// applies.
			AppState.password = setupPasswordField.getString();
			AppState.saveSettings();
			screen.getBackScreen().goBack();
			break;
		}
		case 10:
		case 11: {
			Vector contacts = null;
			if (searchFirstNameField.size() < 3
					&& searchLastNameField.size() < 3
					&& searchNicknameField.size() < 3) {
				Alert alert = new Alert(screen.getTitle(),
						"Please complete at least one field "
								+ "with three or more characters.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
			// Case 10 asks the server, and case 11 scans the local store with searchContacts; both
			// return StringHolder vectors. A null or empty result shows "Nothing found" on the
			// form's back screen.
			switch (id) {
			case 10:
				contacts = new MailSyncClient().searchMail(4, null, null,
						searchFirstNameField.getString(),
						searchLastNameField.getString(),
						searchNicknameField.getString());
				break;
			case 11:
				contacts = searchContacts(searchFirstNameField.getString(),
						searchLastNameField.getString(),
						searchNicknameField.getString());
				break;
			}
			if (contacts != null && contacts.size() != 0) {
				showSearchResults(contacts);
				break;
			}
			Alert alert = new Alert(screen.getTitle(), "Nothing found", null,
					AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			screen.getBackScreen().showAlert(alert);
			return;
		}
		case 13:
		case 15:
			screen.getBackScreen().goBack();
			break;
		case 14: {
			String mobilePhone = " ";
			// mobilePhoneField is null only if no contact form has created it yet. An existing
			// field is read even when the current layout does not show it.
			if (mobilePhoneField != null) {
				mobilePhone = mobilePhoneField.getString().trim();
				// Empty phone is stored as a blank
				if (mobilePhone.length() == 0) {
					mobilePhone = " ";
				}
			}
			RecordStoreFields cnts;
			cnts = RecordStoreFields.openCntStore();
			// A new contact is appended with contactId as its key, which is null for a fresh form.
			// The key returned by appendContact then replaces contactId.
			if (isNewContact) {
				if (buddyMode) {
					contactId = cnts.appendContact(contactId, "0", "", "",
							contactNicknameField.getString(), mobilePhone, "", "",
							"", "", msnField.getString(),
							icqField.getString(), gtalkField.getString(),
							aimField.getString(), yahooField.getString(), "",
							"", "", "", "", "", "", "", "", "", "", "");
					buddyMode = false;
				} else {
					contactId = cnts.appendContact(contactId, "0",
							firstNameField.getString(),
							lastNameField.getString(),
							contactNicknameField.getString(), mobilePhone,
							phoneTypeField.getString(),
							secondPhoneField.getString(),
							emailField.getString(),
							secondEmailField.getString(),
							msnField.getString(), icqField.getString(),
							gtalkField.getString(), aimField.getString(),
							yahooField.getString(), companyField.getString(),
							jobTitleField.getString(), faxField.getString(),
							internetUrlField.getString(),
							streetField.getString(),
							postCodeField.getString(),
							cityField.getString(), countryField.getString(),
							mainInterestField.getString(),
							favouriteMusicField.getString(),
							favouriteBooksField.getString(),
							favouriteTvField.getString());
				}
			} else if (cnts.containsValue(2, contactId)) {
				// Field 1 is set to "1" on every update path before the layout-specific fields are
				// written.
				cnts.setFieldValue(1, "1");
				if (isSelfProfile) {
					if (isAccountEdit) {
						cnts.setFieldValue(12, msnField.getString());
						cnts.setFieldValue(13, icqField.getString());
						cnts.setFieldValue(14, gtalkField.getString());
						cnts.setFieldValue(15, aimField.getString());
						cnts.setFieldValue(16, yahooField.getString());
						cnts.setFieldValue(17, msnPasswordField.getString());
						cnts.setFieldValue(18, icqPasswordField.getString());
						cnts.setFieldValue(19, gtalkPasswordField.getString());
						cnts.setFieldValue(20, aimPasswordField.getString());
						cnts.setFieldValue(21, yahooPasswordField.getString());
					} else {
						cnts.setFieldValue(4, firstNameField.getString());
						cnts.setFieldValue(5, lastNameField.getString());
						cnts.setFieldValue(6, contactNicknameField.getString());
						cnts.setFieldValue(7, mobilePhone);
						// Saving the own profile also switches debug mode on when the last name
						// contains DEBUG in any case. It copies the phone into AppState.userName
						// and into config keys "1" and "10".
						AppState.debugMode = lastNameField.getString()
								.toUpperCase().indexOf("DEBUG") != -1;
						AppState.userName = mobilePhone;
						RecordStoreFields cnfStore = RecordStoreFields
								.openCnfStore();
						cnfStore.addOrUpdate("1", mobilePhone);
						cnfStore.addOrUpdate("10", AppState.debugMode ? "true"
								: "false");
						cnfStore.close();
					}
				} else {
					cnts.setFieldValue(4, firstNameField.getString());
					cnts.setFieldValue(5, lastNameField.getString());
					cnts.setFieldValue(6, contactNicknameField.getString());
					cnts.setFieldValue(7, mobilePhone);
					cnts.setFieldValue(9, secondPhoneField.getString());
					// Mail IDs
					cnts.setFieldValue(10, emailField.getString());
					cnts.setFieldValue(11, secondEmailField.getString());
					// IM IDs
					cnts.setFieldValue(12, msnField.getString());
					cnts.setFieldValue(13, icqField.getString());
					cnts.setFieldValue(14, gtalkField.getString());
					cnts.setFieldValue(15, aimField.getString());
					cnts.setFieldValue(16, yahooField.getString());
					// Other data
					cnts.setFieldValue(17, companyField.getString());
					cnts.setFieldValue(18, jobTitleField.getString());
					cnts.setFieldValue(19, faxField.getString());
					cnts.setFieldValue(20, internetUrlField.getString());
					cnts.setFieldValue(21, streetField.getString());
					cnts.setFieldValue(22, postCodeField.getString());
					cnts.setFieldValue(23, cityField.getString());
					cnts.setFieldValue(24, countryField.getString());
					cnts.setFieldValue(8, phoneTypeField.getString());
					cnts.setFieldValue(25, mainInterestField.getString());
					cnts.setFieldValue(26, favouriteMusicField.getString());
					cnts.setFieldValue(27, favouriteBooksField.getString());
					cnts.setFieldValue(28, favouriteTvField.getString());
				}
				cnts.saveFields();
			}
			cnts.close();
			screen.getBackScreen().goBack();
			// Every save schedules a contact sync. A profile save also sets profileSaved and pulls
			// the next refresh to 2 seconds from now; that refresh then pushes the next sync and
			// refresh further out.
			syncNeeded = true;
			if (isSelfProfile) {
				profileSaved = true;
				nextRefreshAt = System.currentTimeMillis() + 2000;
			}
			break;
		}
		case 18: {
			String fieldValue = toField.getString();
			// Minimal validation required:
			if (fieldValue.length() < 5 ||
					fieldValue.indexOf('@') == -1 ||
					fieldValue.indexOf('.') == -1) {
				Alert alert = new Alert(screen.getTitle(),
						"Please enter the required field.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
			// A typed address that differs from the previous one resets recipients to "-1". The
			// address is stored in fromAddress, which task 27 passes on to sendMessage.
			if (!fieldValue.equals(fromAddress)) {
				recipients = "-1";
			}
			fromAddress = fieldValue;
			// Forward and debug reports arrive with subject and body set, so they send straight
			// away. A new email goes on to the subject screen.
			if (subject == null || body == null || subject.length() == 0
					|| body.length() == 0) {
				showSubjectForm();
			} else {
				sendMessage();
			}
			break;
		}
		case 20:
			subject = ((TextBox) screen).getString();
			if (subject.length() == 0) {
				Alert alert = new Alert(screen.getTitle(),
						"Please enter the required field.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
			showTextForm();
			break;
		case 21:
		case 22:
			body = ((TextBox) screen).getString();
			if (body.length() == 0) {
				Alert alert = new Alert(screen.getTitle(),
						"Please enter the required field.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
			// With no address yet (a forward clears it, a new email has none), the user goes to
			// the To form and subject and body are kept. Texts and IMs already carry a non-empty
			// fromAddress ("-1" or the message id) and are sent.
			if (fromAddress == null || fromAddress.length() == 0) {
				composeEmail(false);
			} else {
				sendMessage();
			}
			break;
		case 31:
			// Write on an IM chat prepares an IM to imBuddyId and keeps the chat as returnScreen,
			// so task 27 can reopen the conversation from its back screen after sending.
			messageMode = "4";
			recipients = null;
			fromAddress = "-1";
			subject = "";
			body = null;
			recipients = imBuddyId;
			returnScreen = screen;
			showMessageForm();
			break;
		case 32:
		case 42: {
			TextBoxScreen box = (TextBoxScreen) screen;
			// Both debug screens are mailed as an email. The subject carries the version and the
			// phone, and the body the box text; composeEmail(false) keeps both, so the report is
			// sent once an address is accepted.
			subject = "Berggi " + Berg.clientVersion + " - HTTP DEBUG DATA - phone = "
					+ AppState.userName;
			body = box.getString();
			returnScreen = screen;
			composeEmail(false);
			break;
		}
		case 36:
			// All three numeric fields must be non-empty, which also keeps saveOtherOptions from
			// passing an empty string to parseLong.
			if (storedEmailsField.size() != 0 && imIntervalField.size() != 0
					&& messageIntervalField.size() != 0) {
				saveOtherOptions();
				screen.getBackScreen().goBack();
				break;
			} else {
				Alert alert = new Alert(screen.getTitle(),
						"Please enter the required field.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
		case 41: {
			RecordStoreFields cnts = RecordStoreFields.openCntStore();
			// The contact is marked inactive rather than removed; the sync scheduled below then
			// takes the change.
			cnts.setStatus(deleteContactId, false);
			cnts.close();
			contactList.goBack();
			syncNeeded = true;
			break;
		}
		case 44:
			showMainMenu();
			break;
		case 46:
			startTask(46, "");
			break;
		case 47:
			// Task 47 tries an automatic divert with just the email and password.
			if (emailAccountField.size() != 0 && emailPasswordField.size() != 0) {
				startTask(47, "");
				break;
			} else {
				Alert alert = new Alert(screen.getTitle(),
						"Please enter the required field.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
		case 49:
			// Task 49 sends the full server settings. Every field must be non-empty, the port
			// included.
			if (serverEmailField.size() != 0 && serverPasswordField.size() != 0
					&& serverUserField.size() != 0
					&& serverHostField.size() != 0
					&& serverPortField.size() != 0) {
				startTask(49, "");
				break;
			} else {
				Alert alert = new Alert(screen.getTitle(),
						"Please enter the required field.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Display.getDisplay(Berg.instance).setCurrent(alert);
				return;
			}
		default:
			break;
		}
	}

	private void handleListCommand(Command command, Screen screen) {
		// index and id2 come from the selection when the screen is a MenuScreen. For other screens
		// the cast fails, the exception is ignored, and they stay -1 and null.
		String id2 = null;
		int id = screen.getCommandId();
		MenuScreen menu = null;
		int index = -1;
		try {
			menu = (MenuScreen) screen;
			index = menu.getSelectedIndex();
			id2 = menu.getSelectedId();
		} catch (Exception ex) {
		}
		switch (id) {
		case 3:
			// Entries after the "of the day" pair are shifted by one
			if (index > 2) {
				// For example, Text Messages at list index 3 becomes case 4, and My personal info
				// at index 7 becomes case 8; no entry reaches case 3.
				index++;
			}
			switch (index) {
			case 0:
				showInbox(menu);
				break;
			case 1:
				pictureType = "1";
				startTask(54, "");
				break;
			case 2:
				pictureType = "2";
				startTask(54, "");
				break;
			case 4:
				showTextMessages();
				break;
			case 5:
				showEmails();
				break;
			case 6:
				syncBuddies();
				break;
			case 7:
				showContacts(menu);
				break;
			case 8:
				showPersonalInfo(menu);
				break;
			}
			break;
		case 4:
			// Plain selection opens the read-only contact view; edit and delete pass the selected
			// id on.
			if (command == List.SELECT_COMMAND) {
				showContactInfo(id2, menu);
			} else if (command == Berg.newCommand) {
				buddyMode = false;
				showContactForm(null, false);
			} else if (command == Berg.editCommand) {
				showContactForm(id2, false);
			} else if (command == Berg.deleteCommand) {
				confirmDelete(id2, menu);
			} else if (command == Berg.searchMailCommand) {
				showContactSearch();
			}
			break;
		case 5:
			switch (index) {
			case 0:
				showSearchInContacts();
				break;
			case 1:
				showSearchFromAnybody();
				break;
			}
			break;
		case 6:
			switch (index) {
			case 0:
				startTask(45, "");
				break;
			case 1:
				showContactForm("0", true);
				break;
			case 2:
				showContactForm("0", false);
				break;
			case 3:
				showPasswordSetup();
				break;
			case 4:
				showOtherOptions();
				break;
			case 5:
				startTask(6, "");
				break;
			case 6:
				showDeveloperMenu();
				break;
			}
			break;
		case 12:
			// The list index maps straight into searchResults, which showSearchResults filled in
			// the same order.
			showContactDetails((StringHolder) searchResults.elementAt(index));
			break;
		case 15:
			if (command == Berg.editCommand) {
				showContactForm(contactKey, false);
			} else if (command == Berg.deleteCommand) {
				// Deleting from the contact view marks the record inactive and returns to the
				// contact list. Unlike case 41, no contact sync is scheduled here.
				RecordStoreFields cnts = RecordStoreFields.openCntStore();
				cnts.setStatus(contactKey, false);
				cnts.close();
				screen.getBackScreen().goBack();
			}
			break;
		case 16:
			switch (index) {
			case 0:
				returnScreen = menu;
				composeText();
				break;
			case 1:
				showTextList(menu, false);
				break;
			case 2:
				startTask(16, "");
				break;
			}
			break;
		case 17:
			switch (index) {
			case 0:
				returnScreen = menu;
				composeEmail(true);
				break;
			case 1:
				showAccountPicker(menu, false);
				break;
			case 2:
				startTask(17, "");
				break;
			}
			break;
		case 18:
			showEmailRecipients();
			break;
		case 19: {
			// The selected id becomes recipients. The label's text decides whether it is copied
			// into toField at once or split in a further picker.
			recipients = id2;
			String label = menu.getSelectedLabel();
			// A label with separators holds several addresses to pick from
			if (label.indexOf(31) == -1) {
				toField.setString(label);
				menu.getBackScreen().goBack();
			} else {
				showRecipientPicker(label);
			}
			break;
		}
		case 23:
		case 25:
		case 52:
			// Every list command except delete-all needs a selected entry. On an empty list id2 is
			// null and the command is ignored.
			if (id2 == null && command != Berg.deleteAllCommand) {
				break;
			}
			if (command == List.SELECT_COMMAND || command == Berg.readCommand) {
				selectedMessageId = id2;
				showMessageDetails(Berg.currentScreen, false);
				// After the message opens, the list entry's icon is switched to the read image in
				// place, so the list does not need to be rebuilt.
				menu.set(index, menu.getString(index), Berg.imageR);
			} else if (command == Berg.markReadCommand) {
				RecordStoreFields rs = RecordStoreFields.openMsStore();
				if (rs.hasValuePair(6, id2, 2, messageKind)) {
					rs.setFieldValue(3, "1");
					rs.setFieldValue(1, "1");
					rs.saveFields();
				}
				rs.close();
				if (menu.unreadOnly) {
					menu.removeEntry(id2);
				} else {
					menu.set(index, menu.getString(index), Berg.imageR);
				}
			} else if (command == Berg.deleteCommand) {
				RecordStoreFields rs = RecordStoreFields.openMsStore();
				if (rs.hasValuePair(6, id2, 2, messageKind)) {
					// Deleting marks field 1 as "2" and blanks the content fields, but keeps the
					// record. refreshNeeded then makes the poller run a refresh.
					rs.setFieldValue(1, "2");
					rs.setFieldValue(8, "");
					rs.setFieldValue(10, "");
					rs.setFieldValue(11, "");
					rs.setFieldValue(13, "");
					rs.setFieldValue(14, "");
					rs.setFieldValue(15, "");
					rs.setFieldValue(16, "");
					rs.setFieldValue(17, "");
					rs.setFieldValue(18, "");
					rs.setFieldValue(19, "");
					rs.saveFields();
				}
				rs.close();
				menu.removeEntry(id2);
				refreshNeeded = true;
			} else if (command == Berg.deleteAllCommand) {
				// Delete-all shows a progress form (screen 34) and hands the walk through the
				// store to DeleteTask. The gauge is appended after the form is shown.
				deleteGauge = new Gauge("", false, 100, 0);
				NavigationForm screen1 = new NavigationForm("");
				screen1.append(new StringItem("", "Delete in process..."));
				screen1.showScreen(34, this);
				screen1.append(deleteGauge);
				Thread thread = new Thread(new DeleteTask());
				thread.start();
			}
			break;
		case 24:
			// Reply adds "Re: " unless the subject already starts with it in any case: "RE: hi"
			// stays as it is, and "hi" becomes "Re: hi". Emails go to screen 21 and texts to
			// screen 22, both with an empty body.
			if (command == Berg.replyCommand || command == Berg.replyAllCommand) {
				returnScreen = screen.getBackScreen();
				pendingCommand = command;
				body = "";
				if (messageMode.equals("2")) {
					if (!subject.toUpperCase().startsWith("Re:".toUpperCase())) {
						subject = "Re: " + subject;
					}
					if (command == Berg.replyAllCommand) {
						// Reply-all switches the mode to "11". sendMessage treats that as email,
						// and task 27 adds the other recipients.
						messageMode = "11";
					}
					showTextForm();
				} else {
					showMessageForm();
				}
			} else if (command == Berg.forwardCommand) {
				returnScreen = screen.getBackScreen();
				pendingCommand = command;
				fromAddress = null;
				if (!subject.toUpperCase().startsWith("Fw:".toUpperCase())) {
					subject = "Fw: " + subject;
				}
				showTextForm();
			} else if (command == Berg.deleteCommand) {
				RecordStoreFields rs = RecordStoreFields.openMsStore();
				if (rs.hasValuePair(6, selectedMessageId, 2, messageKind)) {
					rs.setFieldValue(1, "2");
					rs.setFieldValue(8, "");
					rs.setFieldValue(10, "");
					rs.setFieldValue(11, "");
					rs.setFieldValue(13, "");
					rs.setFieldValue(14, "");
					rs.setFieldValue(15, "");
					rs.setFieldValue(16, "");
					rs.setFieldValue(17, "");
					rs.setFieldValue(18, "");
					rs.setFieldValue(19, "");
					rs.saveFields();
				}
				rs.close();
				MenuScreen list = (MenuScreen) screen.getBackScreen();
				list.removeEntry(selectedMessageId);
				list.goBack();
				refreshNeeded = true;
			} else if (command == Berg.completeDownloadCommand) {
				startTask(24, "");
			} else if (command == Berg.otherRecipientsCommand) {
				// Cached recipients are shown at once when at least one list is non-empty.
				// Otherwise task 37 fetches them first.
				if (toRecipients != null && ccRecipients != null
						&& (!toRecipients.equals("") || !ccRecipients.equals(""))) {
					showRecipientsDetails(screen);
				} else {
					startTask(37, "");
				}
			} else if (command == Berg.moreInfoCommand) {
				showMessageDetails(screen, true);
			}
			break;
		case 26:
			recipients = id2;
			showMessageForm();
			break;
		case 28:
			switch (index) {
			case 0:
				showTextList(menu, true);
				break;
			case 1:
				showEmailList(menu, true, null);
				break;
			case 2:
				showBuddies(menu, true);
				break;
			case 3:
				startTask(28, "");
				break;
			case 4: {
				RecordStoreFields cnts = RecordStoreFields.openMsStore();
				cnts.startEnumeration();
				while (cnts.nextRecord() != null) {
					// Mark all as read only touches records that are live and unread, plus every
					// in-memory IM. It then recomputes the counts and returns to the inbox.
					if (!cnts.getField(1).equals("2")
							&& cnts.getField(3).equals("0")) {
						cnts.setFieldValue(3, "1");
						cnts.setFieldValue(1, "1");
						cnts.saveFields();
					}
				}
				cnts.endEnumeration();
				cnts.close();
				synchronized (AppState.lock) {
					for (int i = AppState.messages.size() - 1; i >= 0; i--) {
						MessageEntry message = (MessageEntry) AppState.messages
								.elementAt(i);
						message.read = true;
					}
				}
				AppState.updateUnreadCounts();
				menu.goBack();
				break;
			}
			}
			break;
		case 29:
			// Add buddy opens the contact form in buddy mode. The true flag only sets
			// isAccountEdit, which the buddy layout does not check.
			if (command == Berg.addBuddyCommand) {
				buddyMode = true;
				showContactForm(null, true);
			} else if (id2 != null) {
				imBuddyId = id2;
				imBuddyName = menu.getSelectedLabel();
				showIMConversation(menu);
			}
			break;
		case 33:
			toField.setString(id2);
			// Returns past the address picker and the contact picker to the To form.
			menu.getBackScreen().getBackScreen().goBack();
			break;
		case 39:
			switch (index) {
			case 0:
				showHttpDebug();
				break;
			case 1:
				showMobileInfo();
				break;
			case 2: {
				RecordStoreFields.openMsStore().deleteStore();
				Alert alert = new Alert(null, "Table Messages deleted!",
						null, AlertType.INFO);
				Berg.currentScreen.showAlert(alert);
				break;
			}
			case 3:
				AppState.clearRecordStores();
				break;
			}
			break;
		case 40:
			showEmailList(menu, accountsUnreadOnly, id2);
			break;
		case 43:
			// Index 0, the first welcome entry, selects registration; any other index selects the
			// login form.
			isRegistering = index == 0;
			showRegistration();
			break;
		case 45:
			// Plain selection on the divert list does nothing; only new and delete act.
			if (command == List.SELECT_COMMAND) {
				break;
			}
			if (command == Berg.newCommand) {
				showDivertForm();
			} else if (command == Berg.deleteCommand && id2 != null) {
				divertAddress = id2;
				divertIndex = index;
				confirmDeleteDivert();
			}
			break;
		case 48:
			// The label text itself becomes the protocol name that showServerForm matches.
			protocol = menu.getString(index);
			showServerForm();
			break;
		default:
			break;
		}
	}

	private void handleItemCommand(Command command, Screen screen) {
		// Item commands are accepted, but they do nothing for any screen id.
		switch (screen.getCommandId()) {
		default:
			return;
		}
	}

	private void handleHelpCommand(Command command, Screen screen) {
		// HELP-type commands start refresh tasks for the contact list (4), the buddy list (29), an
		// IM chat (31) and screen 51, or show the About alert on the developer menu.
		switch (screen.getCommandId()) {
		case 4:
			startTask(4, "");
			break;
		case 29:
			startTask(29, "");
			break;
		case 31:
			startTask(31, "");
			break;
		case 39: {
			String message = "Berggi " + Berg.clientVersion
					+ "\n" + "by Alex Doe\n"
					+ "Acme Labs 2007\n";
			Alert alert = new Alert("About us", message, Berg.iconLong,
					AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			Berg.currentScreen.showAlert(alert);
			break;
		}
		case 51:
			startTask(51, "");
			break;
		default:
			break;
		}
	}

	private void cancelTask(Command command, Screen screen) {
		// Only applies to progress forms of tasks that offer a cancel command. The running task is
		// not interrupted; it sees taskCancelled after its current call.
		switch (screen.getCommandId()) {
		case 1:
		case 2:
		case 4:
		case 6:
		case 16:
		case 17:
		case 24:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 37:
		case 45:
		case 46:
		case 47:
		case 49:
		case 51:
		case 54:
			taskCancelled = true;
			if (!hasImage && statusItem != null) {
				statusItem.setText("Cancelling! Please wait...");
			}
			((Displayable) screen).removeCommand(cancelCommand);
			// The gauge is item 1 of the progress form, after the status text, so delete(1)
			// removes it. Failures are ignored.
			if (!hasImage) {
				// Remove the progress gauge
				try {
					((NavigationForm) screen).delete(1);
				} catch (Exception ex) {
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the task chosen by taskType on its own thread. It takes the progress form as
	 * Berg.currentScreen at the start; that form's back screen is where the user came from. Most
	 * branches go back there, show an alert on it, or build the result screen with it as parent.
	 * taskDone is set on every path so the ticker stops.
	 */
	class SyncTask implements Runnable {

		public void run() {
			String label = null;
			long ini = 0;
			try {
				ini = System.currentTimeMillis();
				MailSyncClient ms = new MailSyncClient();
				Screen screen = Berg.currentScreen;
				Displayable d = (Displayable) Berg.currentScreen;
				Screen backScreen = screen.getBackScreen();
				label = screen.getTitle();
				switch (taskType) {
				case 1:
				case 4:
				case 6: {
					String errorMessage = null;
					boolean loginError = false;
					// Tasks 1, 4 and 6 all sync contacts, and a cancel after the call counts as a
					// failure. Task 4 rebuilds the list with the old list's parent, task 6 returns
					// to the menu, and only task 1 (login) goes on to the main menu or an error.
					boolean authenticated = ms.syncContacts();
					taskDone = true;
					d.removeCommand(cancelCommand);
					if (taskCancelled) {
						authenticated = false;
					} else if (!authenticated) {
						errorMessage = ms.getConnectionError();
						loginError = ms.authFailed;
					}
					if (taskType == 4) {
						showContacts(backScreen.getBackScreen());
						break;
					}
					if (taskType == 6) {
						backScreen.goBack();
						break;
					}
					if (authenticated) {
						AppState.firstStart = "false";
						AppState.saveSettings();
						showMainMenu();
						break;
					}
					// Wrong credentials get a fixed message, and a cancel replaces the connection
					// error with an interruption note.
					if (loginError) {
						errorMessage = "Your login phone and/or password are wrong."
								+ " Please correct it and try again.";
					} else if (taskCancelled) {
						errorMessage = "Synchronization interrupted";
					}
					Alert alert = new Alert(label, errorMessage, null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					backScreen.showAlert(alert);
					break;
				}
				case 2: {
					// Registration cannot be cancelled, because the cancel command is removed
					// before the server call. An empty error string means the account was created.
					d.removeCommand(cancelCommand);
					String errorMessage = ms.createUser();
					taskDone = true;
					if (errorMessage.length() == 0) {
						firstRun = false;
						showWelcomeMessage();
						break;
					}
					Alert alert = new Alert(label, errorMessage, null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					backScreen.showAlert(alert);
					break;
				}
				// Task 17 falls through after requesting the wider mail sync. These tasks do no
				// network work here: they raise refreshNeeded for the poller and fill the gauge in
				// two 50% steps over about 200 ms, or wait one second when an image is set, before
				// the list is shown again.
				case 17:
					syncRequested = true;
				case 16:
				case 28:
				case 29:
				case 30:
				case 31:
				case 51: {
					refreshNeeded = true;
					if (!hasImage) {
						for (int i = 0, progress = 0; i < 2; i++) {
							progress += 50;
							progressGauge.setValue(progress);
							sleep(100);
						}
					} else {
						sleep(1000);
					}
					d.removeCommand(cancelCommand);
					if (!taskCancelled && ms.errorMessage != null) {
						Alert alert = new Alert(label, ms.errorMessage, null,
								AlertType.WARNING);
						alert.setTimeout(Alert.FOREVER);
						Display.getDisplay(Berg.instance).setCurrent(alert);
						sleep(2000);
					}
					// Tasks 28, 29 and 31 start from the list or chat itself, so the screen to
					// rebuild sits under the progress form and its back screen is the parent.
					// Tasks 16, 17 and 30 start from a menu, which becomes the parent.
					switch (taskType) {
					case 16:
						showTextList(backScreen, false);
						break;
					case 17:
						showEmailList(backScreen, false, null);
						break;
					case 28:
						showInbox(backScreen.getBackScreen());
						break;
					case 29:
						showBuddies(backScreen.getBackScreen(), buddiesUnreadOnly);
						break;
					case 30:
						showBuddies(backScreen, false);
						break;
					case 31:
						showIMConversation(backScreen.getBackScreen());
						break;
					}
					break;
				}
				case 24: {
					// Downloads the full email. After success or a cancel, the details screen is
					// rebuilt with the list that the previous details screen returned to as its
					// parent.
					boolean ok = ms.syncMail(-1, selectedMessageId);
					taskDone = true;
					d.removeCommand(cancelCommand);
					if (taskCancelled || ok) {
						showMessageDetails(backScreen.getBackScreen(), false);
						break;
					}
					Alert alert = new Alert(label, ms.getConnectionError(), null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					backScreen.showAlert(alert);
					break;
				}
				case 27: {
					boolean ok = true;
					// Reply-all fetches the recipients unless they are cached. It then sets
					// recipients to the original address plus the To list joined by a newline, and
					// moves the CC list into fromAddress before the send.
					if (pendingCommand == Berg.replyAllCommand) {
						if (toRecipients == null || ccRecipients == null
								|| toRecipients.equals("") && ccRecipients.equals("")) {
							ok = ms.syncRecipients(selectedMessageId);
						}
						if (ok && !taskCancelled) {
							recipients = fromAddress + "\n" + toRecipients;
							fromAddress = ccRecipients;
						}
					}
					if (ok && !taskCancelled) {
						ok = ms.sendMessage(messageMode, recipients,
								fromAddress, subject, body, toAddress);
					}
					if (ok && !taskCancelled && messageMode.equals("4")) {
						// Sent IM is added to the shown chat
						MessageEntry msge = new MessageEntry();
						msge.contact = recipients;
						msge.text = body;
						msge.read = true;
						msge.outgoing = true;
						AppState.messages.addElement(msge);
					}
					taskDone = true;
					d.removeCommand(cancelCommand);
					if (taskCancelled) {
						backScreen.goBack();
					} else if (ok) {
						Alert alert = new Alert(label, sentNotice, null,
								AlertType.INFO);
						alert.setTimeout(Alert.FOREVER);
						// IMs reopen the chat under returnScreen's parent; case 31 set
						// returnScreen to the chat form. Other kinds show the sent alert on
						// returnScreen, or on the main panel when it is null.
						if (messageMode.equals("4")) { // IMs
							showIMConversation(returnScreen.getBackScreen());
						} else {
							Screen target = returnScreen;
							if (target == null) {
								target = Berg.currentPanel;
							}
							target.showAlert(alert);
						}
					} else {
						Alert alert = new Alert(label, ms.getConnectionError(), null,
								AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						backScreen.showAlert(alert);
					}
					pendingCommand = null;
					// Makes the poller fetch new IMs right after a send, whatever the outcome.
					notifyNeeded = true;
					break;
				}
				case 37: {
					boolean ok = ms.syncRecipients(selectedMessageId);
					taskDone = true;
					d.removeCommand(cancelCommand);
					if (taskCancelled || ok) {
						showRecipientsDetails(backScreen);
						break;
					}
					Alert alert = new Alert(label, ms.getConnectionError(), null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					backScreen.showAlert(alert);
					break;
				}
				case 45: {
					boolean ok = ms.syncDiverts();
					taskDone = true;
					d.removeCommand(cancelCommand);
					if (taskCancelled) {
						backScreen.goBack();
						break;
					}
					if (!ok) {
						Alert alert = new Alert(label, ms.getConnectionError(), null,
								AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						backScreen.showAlert(alert);
						break;
					}
					showEmailDiverts(backScreen);
					break;
				}
				case 46: {
					boolean ok = ms.deleteDivert(divertAddress);
					taskDone = true;
					d.removeCommand(cancelCommand);
					// For divert tasks, a cancel only returns when the call also failed; a
					// successful call is still applied.
					if (taskCancelled && !ok) {
						divertList.goBack();
						break;
					}
					if (ok) {
						// The divert is removed at divertIndex from both parallel vectors and from
						// the list, which keeps all three aligned.
						AppState.diverts.removeElementAt(divertIndex);
						AppState.divertLabels.removeElementAt(divertIndex);
						divertList.removeEntry(divertAddress);
						divertList.goBack();
						break;
					}
					Alert alert = new Alert(label, ms.getConnectionError(), null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					divertList.showAlert(alert);
					break;
				}
				case 47: {
					boolean ok = ms.createAutoDivert();
					taskDone = true;
					d.removeCommand(cancelCommand);
					if (taskCancelled && !ok) {
						backScreen.goBack();
						break;
					}
					if (ok) {
						if (needsAccountSetup) {
							needsAccountSetup = false;
							showMainMenu();
							break;
						}
						// The new divert is added only if its address is not listed yet. Its label
						// is the typed email, trimmed.
						if (AppState.diverts.indexOf(ms.autoDivertAddress) == -1) {
							AppState.diverts.addElement(ms.autoDivertAddress);
							AppState.divertLabels.addElement(emailAccountField
									.getString().trim());
						}
						showEmailDiverts(divertList.getBackScreen());
						break;
					}
					String errorMessage = ms.divertError;
					Alert alert = new Alert(label, errorMessage, null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					// Status "0" shows the error on the form. Any other status opens the protocol
					// picker and lays the alert over it after a short pause.
					if (ms.divertStatus.equals("0")) {
						backScreen.showAlert(alert);
						break;
					}
					// Server settings are needed: ask for the protocol
					showProtocolPicker(backScreen);
					pause();
					Display.getDisplay(Berg.instance).setCurrent(alert);
					break;
				}
				case 49: {
					boolean ok = ms.createFullDivert();
					taskDone = true;
					d.removeCommand(cancelCommand);
					if (taskCancelled && !ok) {
						backScreen.goBack();
						break;
					}
					if (ok) {
						if (needsAccountSetup) {
							needsAccountSetup = false;
							showMainMenu();
							break;
						}
						if (AppState.diverts.indexOf(ms.fullDivertAddress) == -1) {
							AppState.diverts.addElement(ms.fullDivertAddress);
							AppState.divertLabels.addElement(serverEmailField
									.getString().trim());
						}
						showEmailDiverts(divertList.getBackScreen());
						break;
					}
					String errorMessage = ms.fullDivertError;
					Alert alert = new Alert(label, errorMessage, null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					backScreen.showAlert(alert);
					break;
				}
				case 53:
					// Exit notifies the server and closes the app. Returning here skips the common
					// tail below.
					ms.sendExit();
					taskDone = true;
					Berg.exitApp();
					return;
				case 54: {
					// pictureType ("1" or "2") was set by the two "of the day" entries of the main
					// menu.
					picture = ms.getPublicImage(pictureType);
					taskDone = true;
					if (taskCancelled) {
						backScreen.goBack();
						break;
					}
					if (picture == null) {
						Alert alert = new Alert(label, ms.getConnectionError(), null,
								AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						backScreen.showAlert(alert);
						break;
					}
					showImage(backScreen);
					break;
				}
				default:
					break;
				}
			} catch (OutOfMemoryError ex) {
				taskDone = true;
				Alert alert = new Alert(label, "Not enough memory available to "
						+ "complete this operation.", null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Berg.currentPanel.showAlert(alert);
			} catch (Exception ex) {
				// On any other exception the display returns to the main panel through goBack.
				taskDone = true;
				Berg.currentPanel.goBack();
			}
			// Cleared only here, after the branch has run, so a cancel pressed during the work is
			// still seen by the branch.
			taskCancelled = false;
			if (AppState.lowStorage) {
				AppState.lowStorage = false;
				taskDone = true;
				Alert alert = new Alert(label, "Not enough memory available on your "
						+ "phone's local database to complete this operation. "
						+ "To allow further receipt or storage of data "
						+ "(emails, contacts, etc.), "
						+ "please delete some data.", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Berg.currentPanel.showAlert(alert);
			}
			taskDone = true;
			// In debug mode, the total task time is appended to the shared log that the developer
			// menu shows.
			if (AppState.debugMode) {
				ServletClient.log.append("\nSynchronizer TOTAL Time in Millis: ")
						.append(System.currentTimeMillis() - ini);
				ServletClient.log.append("\nEND\n");
			}
		}
	}

	// Animates the progress gauge until the task is done
	class ProgressTicker implements Runnable {
		/**
		 * Adds 10 every 500 ms and wraps from 100 back to 0; for example, the eleventh step gives
		 * 110, which resets to 0. It loops until SyncTask sets taskDone, then shows the gauge
		 * full.
		 */
		public void run() {
			int progress = 0;
			while (!taskDone) {
				progress += 10;
				if (progress > 100) {
					progress = 0;
				}
				progressGauge.setValue(progress);
				sleep(500);
			}
			progressGauge.setValue(100);
		}
	}

	// Marks all messages of the current kind as deleted
	class DeleteTask implements Runnable {
		/**
		 * The gauge maximum is the store size, and its value counts the records visited; records
		 * of other kinds are counted but left alone. It sleeps 10 ms after every fourth record.
		 */
		public void run() {
			RecordStoreFields cnts = RecordStoreFields.openMsStore();
			cnts.startEnumeration();
			deleteGauge.setMaxValue(cnts.size());
			int i = 0;
			while (cnts.nextRecord() != null) {
				if (cnts.getField(2).equals(messageKind) &&
						!cnts.getField(1).equals("2")) {
					cnts.setFieldValue(1, "2");
					cnts.setFieldValue(8, "");
					cnts.setFieldValue(10, "");
					cnts.setFieldValue(11, "");
					cnts.setFieldValue(13, "");
					cnts.setFieldValue(14, "");
					cnts.setFieldValue(15, "");
					cnts.setFieldValue(16, "");
					cnts.setFieldValue(17, "");
					cnts.setFieldValue(18, "");
					cnts.setFieldValue(19, "");
					cnts.saveFields();
				}
				deleteGauge.setValue(i++);
				if ((i % 4) == 0) {
					sleep(10);
				}
			}
			cnts.endEnumeration();
			cnts.close();
			// The progress form is current, so its back screen is the list. That list's entries
			// are cleared and it is shown again.
			MenuScreen menu = (MenuScreen) Berg.currentScreen.getBackScreen();
			menu.clearEntries();
			menu.goBack();
			deleteGauge = null;
			// refreshNeeded lets the poller resync after the bulk delete.
			refreshNeeded = true;
		}
	}

	// Background loop that refreshes messages, IMs and contacts
	class NotificationPoller implements Runnable {

		/**
		 * Set by the exit command. The loop checks it when waiting and between passes, so a pass
		 * already running finishes first.
		 */
		protected boolean stopped = false;

		/**
		 * Wakes every 250 ms to check the timers and the work flags, which other threads may raise
		 * at any time. Each pass runs at most one refresh, one IM check and one contact sync, in
		 * that order, then calls System.gc. Errors only end the current pass.
		 */
		public void run() {
			long currentTime = 0;
			if (!threadStarted) {
				threadStarted = true;
				MailSyncClient ms = new MailSyncClient();
				while (!stopped) {
					try {
						boolean waiting;
						do {
							currentTime = System.currentTimeMillis();
							if (AppState.messageAutorefresh
									&& currentTime >= nextRefreshAt) {
								refreshNeeded = true;
							}
							// The timed IM check only runs while an IM chat (screen 31) is current
							// and IM autorefresh is on.
							if (Berg.currentScreen.getCommandId() == 31
									&& AppState.imAutorefresh
									&& currentTime >= nextNotifyAt) {
								notifyNeeded = true;
							}
							// The contact sync timer fires once: reaching it disarms it again
							// until a profile save sets it.
							if (currentTime >= nextSyncAt) {
								nextSyncAt = Long.MAX_VALUE;
								syncNeeded = true;
							}
							waiting = !stopped && !refreshNeeded && !notifyNeeded
									&& !syncNeeded;
							if (waiting) {
								sleep(250);
							}
						} while (waiting);
						if (!stopped) {
							if (refreshNeeded) {
								refreshNeeded = false;
								// The very first refresh runs a separate mail sync and requests
								// another refresh at once, so the regular presence and mail sync
								// follows on the next pass.
								if (firstRun) {
									ms.syncMail(106, null);
									firstRun = false;
									refreshNeeded = true;
								} else {
									ms.syncPresence();
									switch (Berg.currentScreen.getCommandId()) {
									case 29:
										showBuddies(buddiesScreen, buddiesUnreadOnly);
										pause();
										break;
									default:
										break;
									}
									if (profileSaved) {
										profileSaved = false;
										nextSyncAt = System.currentTimeMillis() + 30000;
										nextRefreshAt = System.currentTimeMillis() + 35000;
									}
									// The wider sync runs once after the user opened or refreshed
									// an email list.
									ms.syncMail(syncRequested ? 255 : 127, null);
									syncRequested = false;
								}
								// New emails, text messages and IMs are listed in that order. A count
								// of 1 gets the singular wording.
								String message = "";
								// For example, 1 email and 3 IMs give "You have received:"
								// followed by "1 new email" and "3 new instant messages" on their
								// own indented lines; a count of 0 adds nothing.
								if (ms.newEmailCount == 1) {
									message += "\n  " + ms.newEmailCount + " new email";
								} else if (ms.newEmailCount > 1) {
									message += "\n  " + ms.newEmailCount + " new emails";
								}
								if (ms.newTextCount == 1) {
									message += "\n  " + ms.newTextCount
											+ " new text message";
								} else if (ms.newTextCount > 1) {
									message += "\n  " + ms.newTextCount
											+ " new text messages";
								}
								if (ms.newImCount == 1) {
									message += "\n  " + ms.newImCount
											+ " new instant message";
								} else if (ms.newImCount > 1) {
									message += "\n  " + ms.newImCount
											+ " new instant messages";
								}
								if (message.length() != 0) {
									message = "You have received:" + message;
									Alert alert = new Alert(null, message, null,
											AlertType.INFO);
									alert.setTimeout(Alert.FOREVER);
									boolean refreshing = true;
									// If a list or chat that can show the news is current, it is
									// rebuilt with its remembered arguments and the alert is laid
									// over it after a pause. Otherwise the alert goes on the
									// current screen, which is left unchanged.
									switch (Berg.currentScreen.getCommandId()) {
									case 23:
										showEmailList(emailsScreen, emailsUnreadOnly, emailsAccount);
										break;
									case 25:
										showTextList(messagesScreen, messagesUnreadOnly);
										break;
									case 28:
										showInbox(parentScreen);
										break;
									case 29:
										showBuddies(buddiesScreen, buddiesUnreadOnly);
										break;
									case 31:
										showIMConversation(imScreen);
										break;
									default:
										Berg.currentScreen.showAlert(alert);
										refreshing = false;
										break;
									}
									if (refreshing) {
										pause();
										Display.getDisplay(Berg.instance).setCurrent(alert);
									}
								}
								// Both timers restart after a refresh, so an IM check is not due
								// right after a full refresh.
								nextRefreshAt = System.currentTimeMillis()
										+ AppState.messageIntervalMillis;
								nextNotifyAt = System.currentTimeMillis()
										+ AppState.imIntervalMillis;
							}
							if (notifyNeeded) {
								notifyNeeded = false;
								ms.syncMail(82, null);
								// The screen is redrawn and a confirmation sound is played only
								// when this sync brought new IMs or messages from local numbers.
								if (ms.newImCount != 0 || ms.newLocalCount != 0) {
									// Only the inbox, the buddy list and an open chat are rebuilt.
									// The sound plays whatever screen is current.
									switch (Berg.currentScreen.getCommandId()) {
									case 28:
										showInbox(parentScreen);
										break;
									case 29:
										showBuddies(buddiesScreen, buddiesUnreadOnly);
										break;
									case 31:
										showIMConversation(imScreen);
										break;
									default:
										break;
									}
									new Alert(null, null, null, AlertType.CONFIRMATION).getType()
											.playSound(Display.getDisplay(Berg.instance));
								}
								nextNotifyAt = System.currentTimeMillis()
										+ AppState.imIntervalMillis;
							}
							if (syncNeeded) {
								syncNeeded = false;
								ms.syncContacts();
								// A contact list on screen is rebuilt with its own parent, so it
								// shows the synced records.
								if (Berg.currentScreen.getCommandId() == 4) {
									showContacts(Berg.currentScreen.getBackScreen());
								}
							}
							pause();
						}
					} catch (OutOfMemoryError ex) {
						// Out-of-memory errors are reported on the main panel; other exceptions
						// are dropped, and the loop goes on to the next pass.
						Alert alert = new Alert(null, "Not enough memory "
								+ "available to complete this operation.", null,
								AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						Berg.currentPanel.showAlert(alert);
					} catch (Exception ex) {
					}
					try {
						if (AppState.lowStorage) {
							AppState.lowStorage = false;
							Alert alert = new Alert(null, "Not enough memory "
									+ "available on your phone's local database "
									+ "to complete this operation. To allow "
									+ "further receipt or storage of data "
									+ "(emails, contacts, etc.), "
									+ "please delete some data.", null,
									AlertType.ERROR);
							alert.setTimeout(Alert.FOREVER);
							Berg.currentPanel.showAlert(alert);
						}
					} catch (Exception ex) {
					}
					System.gc();
				}
				// Cleared after the loop ends, so a poller started later by showMainMenu can run
				// its body.
				threadStarted = false;
			}
		}
	}

}
