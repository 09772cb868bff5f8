import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class AppState {

  protected static String started = "true";

  // Configuration fields for authentication
  protected static String countryPrefix = "+1";
  protected static String userId = ""; // Phone number or user email
  private static int attemptsLeft = -1;  // Number of attempts for login
  protected static String userAlias = "";   // alias or name added to messages

  protected static String statusCode = "0";   // Initial status, online or offline
  protected static String sessionToken = "";

  protected static String lastUpdate = "2004/01/01 00:00:00"; // Date for last update of buddies list

  // Configuration fields for settings
  protected static boolean notifyEnabled  = false;       // Notify when receive messages
  protected static boolean showHidden        = true;        // Show hidden IMs
  protected static String refreshSeconds = "30";        // Refresh interval (seconds)
  protected static long refreshIntervalMs = 30000L;     // Refresh interval (ms)
  protected static boolean autoRefresh       = true;        // Auto refresh in chat
  protected static String idleTimeoutMinutes = "5";         // Inactivity logout (minutes)
  protected static long idleTimeoutMs = 300000L;      // Inactivity timeout (ms)

  // Connection configuration
  protected static boolean debugMode = false;
  protected static String serverHost = "203.0.113.10"; // Server address
  protected static String proxy = "";

  protected static Integer emptyMarker = new Integer(0);
  // Use this object to synchronize access to some fields
  protected static Integer lock = new Integer(0);

  // Fields for the buddy list
  protected static Vector addresses = new Vector(25);
  protected static Vector displayNames = new Vector(25);
  protected static Vector unreadFlags = new Vector(25);
  protected static Vector unreadCounts = new Vector(25);
  protected static Vector messages = new Vector(20);

  // Fields for diverts list
  protected static Vector divertNumbers = new Vector(3);
  protected static Vector divertLabels = new Vector(3);
  protected static Date lastFetch = null;

  



  protected static void loadSettings() {
    started = "true";
    RecordStoreFields cnf = RecordStoreFields.openCnfStore();

    String lastVersion = cnf.getFieldOr("4", "not founded!");
    if(!lastVersion.equals("3.9")) {
      cnf.close();
      clearRecordStores();
      cnf.open();
      saveSettings();
      cnf.close();
      return;
    }

    started = cnf.getFieldOr("6", started);
    countryPrefix = cnf.getFieldOr("1", countryPrefix);
    userId = cnf.getFieldOr("2", userId);
    attemptsLeft = Integer.parseInt(cnf.getFieldOr("3", "-1"));
    userAlias = cnf.getFieldOr("5", userAlias);

    statusCode = cnf.getFieldOr("8", statusCode);
    sessionToken = cnf.getFieldOr("15", sessionToken);

    notifyEnabled = cnf.getFieldOr("10", (notifyEnabled) ? "true" : "false").equals("true");
    showHidden = cnf.getFieldOr("11", (showHidden) ? "true" : "false").equals("true");
    refreshSeconds = cnf.getFieldOr("12", refreshSeconds);
    refreshIntervalMs = Math.max(2000L, Long.parseLong(refreshSeconds) *  1000L);
    autoRefresh = cnf.getFieldOr("13", (autoRefresh) ? "true" : "false").equals("true");
    idleTimeoutMinutes = cnf.getFieldOr("14", idleTimeoutMinutes);
    idleTimeoutMs = Math.max(10000L, Long.parseLong(idleTimeoutMinutes) * 60000L);

    serverHost = cnf.getFieldOr("16", serverHost);
    proxy = cnf.getFieldOr("9", proxy);
    cnf.close();
  }



  protected static boolean saveSettings() {
    RecordStoreFields cnf = RecordStoreFields.openCnfStore();

    cnf.addOrUpdate("4", "3.9");
    cnf.addOrUpdate("6", started);
    cnf.addOrUpdate("1", countryPrefix);
    cnf.addOrUpdate("2", userId);
    cnf.addOrUpdate("3", Integer.toString(attemptsLeft));
    cnf.addOrUpdate("5", userAlias);

    cnf.addOrUpdate("8", statusCode);
    cnf.addOrUpdate("15", sessionToken);

    cnf.addOrUpdate("10", (notifyEnabled) ? "true" : "false");
    cnf.addOrUpdate("11", (showHidden) ? "true" : "false");
    cnf.addOrUpdate("12", refreshSeconds);
    cnf.addOrUpdate("13", (autoRefresh) ? "true" : "false");
    cnf.addOrUpdate("14", idleTimeoutMinutes);

    cnf.addOrUpdate("16", serverHost);
    cnf.addOrUpdate("9", proxy);
    cnf.close();
    return true;
  }



  protected static String decrementAttempts() {
    String attempts = Integer.toString(--attemptsLeft);

    RecordStoreFields cnf = RecordStoreFields.openCnfStore();
    cnf.addOrUpdate("3", attempts);
    cnf.close();
    return attempts;
  }



  protected static void clearRecordStores() {
    String[] stores = RecordStore.listRecordStores();

    if(stores != null) {
      for(int i=0; i<stores.length; i++) {
        try {
          RecordStore.deleteRecordStore(stores[i]);
        } catch(Exception warn) {}
      }
    }
  }



  protected static void updateUnreadCounts() {

    try {
      synchronized(AppState.lock) {

        int size = AppState.addresses.size();
        for(int pos = 0; pos < size; pos++) {
          String userId = (String)AppState.addresses.elementAt(pos);
          int counter = 0;

          for(int ndx = AppState.messages.size()-1; ndx >=0; ndx--) {
            MessageEntry msg = (MessageEntry)messages.elementAt(ndx);

            if(msg.sender.equals(userId) && !msg.read) counter++;
          }
          AppState.unreadCounts.setElementAt(Integer.toString(counter), pos);
        }
      }
    } catch(Exception e) {}

  }


  protected static boolean isStale() {
    if(lastFetch == null) return true;
    if((new Date().getTime() - lastFetch.getTime()) > 300000L)
      return true;
    return false;
  }


  protected static void clearCache() {
    synchronized(AppState.lock) {
      addresses.removeAllElements();
      displayNames.removeAllElements();
      unreadFlags.removeAllElements();
      unreadCounts.removeAllElements();
      messages.removeAllElements();
    }
    lastFetch = null;
    divertNumbers.removeAllElements();
    divertLabels.removeAllElements();
  }


  protected static void onLoadFailed(RecordStoreFields rsf) {
    handleCorruption();
  }


  protected static void handleCorruption() {
    try {
      RecordStoreFields rsf = RecordStoreFields.openCnfStore();
      rsf.addOrUpdate("4", "CORRUPTED");
      rsf.close();
    } catch(Exception e) {}

    clearRecordStores();


    Berg.controller.commandAction(Berg.exitCommand, (Displayable)Berg.currentScreen);
  }

  protected static boolean isLocalNumber(String userId) {
    try {
      int
        number = Integer.parseInt(userId),
        lowLimit  = 127000,
        highLimit = 128000;

      return number >= lowLimit && number <= highLimit;
    } catch(NumberFormatException e) { return false; }
  }

}
