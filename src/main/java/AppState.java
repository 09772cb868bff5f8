/*
 * Holds the application's settings and its cached buddy, message and divert data in static fields
 * that every screen shares. loadSettings and saveSettings map each setting to a numbered field in
 * the configuration store. If the stored version marker is not "3.9", loadSettings wipes all
 * record stores and writes the current values back. The buddy cache is four parallel Vectors
 * indexed by the same position and guarded by lock; updateUnreadCounts recomputes unreadCounts
 * from messages. clearCache empties the cache and resets lastFetch, so isStale reports true.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class AppState {

  protected static String firstStart = "true";

  // Configuration fields for authentication
  protected static String userName = "+1";
  protected static String password = "";
  private static int lastContactKey = -1;  // Last key given to a contact added on the phone
  protected static String appId = "";   // id that the last contacts sync returned

  protected static String userEmail = "0";
  protected static String senderList = "";

  protected static String lastUpdate = "2004/01/01 00:00:00"; // Date for last update of buddies list

  // Configuration fields for settings
  protected static boolean notifyEnabled  = false;       // Notify when receive messages
  protected static boolean imAutorefresh        = true;        // Refresh IMs automatically
  protected static String imIntervalSeconds = "30";        // IM refresh interval (seconds)
  /**
   * Derived from imIntervalSeconds by loadSettings; only the seconds string is persisted.
   */
  protected static long imIntervalMillis = 30000L;     // IM refresh interval (ms)
  protected static boolean messageAutorefresh       = true;        // Refresh messages automatically
  protected static String messageIntervalMinutes = "5";         // Message refresh interval (minutes)
  protected static long messageIntervalMillis = 300000L;      // Message refresh interval (ms)

  // Connection configuration
  protected static boolean debugMode = false;
  protected static String serverHost = "203.0.113.10"; // Server address
  protected static String lastImId = "";

  protected static Integer emptyMarker = new Integer(0);
  // Use this object to synchronize access to some fields
  protected static Integer lock = new Integer(0);

  // Fields for the buddy list
  protected static Vector addresses = new Vector(25);
  /**
   * addresses, displayNames, statuses and unreadCounts are parallel: position i in each describes
   * the same buddy, and unreadCounts holds the counts as decimal strings.
   */
  protected static Vector displayNames = new Vector(25);
  protected static Vector statuses = new Vector(25);
  protected static Vector unreadCounts = new Vector(25);
  /**
   * Holds MessageEntry objects; updateUnreadCounts matches their contact against addresses.
   */
  protected static Vector messages = new Vector(20);

  // Fields for diverts list
  protected static Vector diverts = new Vector(3);
  /**
   * Parallel to diverts: the label shown for the divert at the same position.
   */
  protected static Vector divertLabels = new Vector(3);
  /**
   * Time of the last fetch; null means never fetched, which isStale treats as stale.
   */
  protected static Date lastFetch = null;
  protected static boolean lowStorage = false;

  



  protected static void loadSettings() {
    firstStart = "true";
    RecordStoreFields cnf = RecordStoreFields.openCnfStore();

    // Field 4 holds the stored version marker; a missing field yields the fallback text, which
    // also fails the check.
    String lastVersion = cnf.getFieldOr("4", "not founded!");
    if(!lastVersion.equals("3.9")) {
      cnf.close();
      // On a mismatch every record store is deleted and the in-memory values are written back.
      // Apart from firstStart, these are still the initial defaults, so data in an old layout is
      // never read.
      clearRecordStores();
      cnf.open();
      saveSettings();
      cnf.close();
      return;
    }

    firstStart = cnf.getFieldOr("6", firstStart);
    userName = cnf.getFieldOr("1", userName);
    password = cnf.getFieldOr("2", password);
    // parseInt here and parseLong below throw on non-numeric stored text, and the exception
    // propagates out of loadSettings.
    lastContactKey = Integer.parseInt(cnf.getFieldOr("3", "-1"));
    appId = cnf.getFieldOr("5", appId);

    userEmail = cnf.getFieldOr("8", userEmail);
    senderList = cnf.getFieldOr("15", senderList);

    debugMode = cnf.getFieldOr("10", (debugMode) ? "true" : "false").equals("true");
    imAutorefresh = cnf.getFieldOr("11", (imAutorefresh) ? "true" : "false").equals("true");
    imIntervalSeconds = cnf.getFieldOr("12", imIntervalSeconds);
    // Floor of 2 s: "30" gives 30000 ms, "1" gives 2000 ms.
    imIntervalMillis = Math.max(2000L, Long.parseLong(imIntervalSeconds) *  1000L);
    messageAutorefresh = cnf.getFieldOr("13", (messageAutorefresh) ? "true" : "false").equals("true");
    messageIntervalMinutes = cnf.getFieldOr("14", messageIntervalMinutes);
    // Floor of 10 s: "5" gives 300000 ms, "0" gives 10000 ms.
    messageIntervalMillis = Math.max(10000L, Long.parseLong(messageIntervalMinutes) * 60000L);

    serverHost = cnf.getFieldOr("16", serverHost);
    lastImId = cnf.getFieldOr("9", lastImId);
    cnf.close();
  }



  protected static boolean saveSettings() {
    RecordStoreFields cnf = RecordStoreFields.openCnfStore();

    // Writes the version marker that loadSettings checks, so a later load reads the fields back
    // instead of wiping them.
    cnf.addOrUpdate("4", "3.9");
    cnf.addOrUpdate("6", firstStart);
    cnf.addOrUpdate("1", userName);
    cnf.addOrUpdate("2", password);
    cnf.addOrUpdate("3", Integer.toString(lastContactKey));
    cnf.addOrUpdate("5", appId);

    cnf.addOrUpdate("8", userEmail);
    cnf.addOrUpdate("15", senderList);

    cnf.addOrUpdate("10", (debugMode) ? "true" : "false");
    cnf.addOrUpdate("11", (imAutorefresh) ? "true" : "false");
    cnf.addOrUpdate("12", imIntervalSeconds);
    cnf.addOrUpdate("13", (messageAutorefresh) ? "true" : "false");
    cnf.addOrUpdate("14", messageIntervalMinutes);

    cnf.addOrUpdate("16", serverHost);
    cnf.addOrUpdate("9", lastImId);
    cnf.close();
    return true;
  }



  protected static String newContactKey() {
    // Pre-decrement: starting from -1 the first key is "-2", then "-3", so keys made on the phone
    // are negative and do not repeat while field 3 is kept.
    String key = Integer.toString(--lastContactKey);

    RecordStoreFields cnf = RecordStoreFields.openCnfStore();
    // Persisted at once so a restart continues the sequence.
    cnf.addOrUpdate("3", key);
    cnf.close();
    return key;
  }



  protected static void clearRecordStores() {
    String[] stores = RecordStore.listRecordStores();

    // listRecordStores returns null when the MIDlet owns no stores.
    if(stores != null) {
      for(int i=0; i<stores.length; i++) {
        try {
          // Failures, such as a store that is still open, are ignored so the remaining stores are
          // still deleted.
          RecordStore.deleteRecordStore(stores[i]);
        } catch(Exception warn) {}
      }
    }
  }



  protected static void updateUnreadCounts() {

    try {
      synchronized(AppState.lock) {

        // For each address, scans all messages and counts unread ones from that contact, so the
        // cost is addresses times messages. Any exception, such as unreadCounts being shorter than
        // addresses, is swallowed and leaves the later counts unchanged.
        int size = AppState.addresses.size();
        for(int pos = 0; pos < size; pos++) {
          String userId = (String)AppState.addresses.elementAt(pos);
          int counter = 0;

          for(int ndx = AppState.messages.size()-1; ndx >=0; ndx--) {
            MessageEntry msg = (MessageEntry)messages.elementAt(ndx);

            if(msg.contact.equals(userId) && !msg.read) counter++;
          }
          AppState.unreadCounts.setElementAt(Integer.toString(counter), pos);
        }
      }
    } catch(Exception e) {}

  }


  protected static boolean isStale() {
    if(lastFetch == null) return true;
    // 300000 ms: data older than five minutes counts as stale.
    if((new Date().getTime() - lastFetch.getTime()) > 300000L)
      return true;
    return false;
  }


  protected static void clearCache() {
    synchronized(AppState.lock) {
      addresses.removeAllElements();
      displayNames.removeAllElements();
      statuses.removeAllElements();
      unreadCounts.removeAllElements();
      messages.removeAllElements();
    }
    // lastFetch is reset so the next isStale call returns true; the divert lists are cleared
    // outside the lock.
    lastFetch = null;
    diverts.removeAllElements();
    divertLabels.removeAllElements();
  }


  protected static void onLoadFailed(RecordStoreFields rsf) {
    // The argument is unused; every load failure takes the same path.
    handleCorruption();
  }


  protected static void handleCorruption() {
    try {
      RecordStoreFields rsf = RecordStoreFields.openCnfStore();
      // Marking the version field first means that if deleting this store below fails, the next
      // loadSettings still sees a mismatch and resets.
      rsf.addOrUpdate("4", "CORRUPTED");
      rsf.close();
    } catch(Exception e) {}

    clearRecordStores();


    // Issues the exit command through the controller as if the user had chosen it on the current
    // screen.
    Berg.controller.commandAction(Berg.exitCommand, (Displayable)Berg.currentScreen);
  }

  protected static boolean isLocalNumber(String userId) {
    try {
      int
        number = Integer.parseInt(userId),
        lowLimit  = 127000,
        highLimit = 128000;

      // Inclusive range: "127000" and "128000" are local, "128001" is not; non-numeric ids return
      // false.
      return number >= lowLimit && number <= highLimit;
    } catch(NumberFormatException e) { return false; }
  }

}
