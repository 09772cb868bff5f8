/*
 * Builds and shows the IMPLICIT list screens for contacts, accounts, messages, buddies and
 * diverts. Each loader fills the rows plus a parallel keys Vector with the id behind each row;
 * labels, when filled, holds a second value per row. Callers read the selection back through
 * getSelectedId and getSelectedLabel. Message loaders end with a separator row whose key is null,
 * which addMessageCommands uses to detect an empty list. showScreen records the command id that
 * goBack uses to pick which controller view to rebuild. backScreen, taken from the current screen
 * at construction, decides between Exit and Back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MenuScreen extends List implements Screen {
  /**
   * Set by showScreen or showScreenWithAlert; goBack branches on it.
   */
  private int commandId = -1;
  private Screen backScreen = null;
  private Vector keys = null;
  private Vector labels = null;
  /**
   * Remembered by loadMessages so the filter in use can be read later.
   */
  protected boolean unreadOnly = false;


  protected MenuScreen(String title) {
    super(title, List.IMPLICIT);
    // Captures whatever screen was showing when this one was created; null makes build add Exit
    // instead of Back.
    this.backScreen = Berg.currentScreen; 
  }


  public int getCommandId() { return commandId; }
  public Screen getBackScreen() { return backScreen; }
  public void setBackScreen(Screen screen) { backScreen=screen; }



  public void showScreen(int commandId, CommandListener commandListener) {
    this.commandId = commandId;
    setCommandListener(commandListener);
    Berg.currentScreen = this;
    Display.getDisplay(Berg.instance).setCurrent(this);
  }



  public void goBack() {
    // Ids 28, 29, 4 and 6 rebuild their view through the controller, passing backScreen along; any
    // other id just redisplays this list.
    if(commandId == 28) {
      Berg.controller.showInbox(backScreen);

    } else if(commandId == 29) {
      Berg.controller.showBuddies(backScreen, Berg.controller.buddiesUnreadOnly);

    } else if(commandId == 4) {
      Berg.controller.showContacts(backScreen);

    } else if(commandId == 6) {
      Berg.controller.showPersonalInfo(backScreen);

    } else {
      Berg.currentScreen = this;
      Display.getDisplay(Berg.instance).setCurrent(this);
    }
  }


  public void showScreenWithAlert(Alert alert, int commandId, CommandListener commandListener) {
    this.commandId = commandId;
    setCommandListener(commandListener);
    Berg.currentScreen = this;

    // This list is made current before the alert so that, once the alert is dismissed, the display
    // returns to this list.
    Display.getDisplay(Berg.instance).setCurrent(this);
    AppController.pause();
    Display.getDisplay(Berg.instance).setCurrent(alert);
  }

  public void showAlert(Alert alert) {
    Berg.currentScreen = this;
    Display.getDisplay(Berg.instance).setCurrent(this);
    // Same ordering as showScreenWithAlert, but the command id and listener are left as they were.
    AppController.pause();
    Display.getDisplay(Berg.instance).setCurrent(alert);
  }



  protected void build() {
    if(backScreen == null) addCommand(Berg.exitCommand);
    else addCommand(Berg.backCommand);
  }


  protected void addMessageCommands() {
    // A non-null first key means at least one real message precedes the null separator row that
    // the loaders append.
    if(keys.size() > 0 && keys.firstElement() != null) {
      addCommand(Berg.readCommand);
      addCommand(Berg.deleteCommand);
      addCommand(Berg.deleteAllCommand);
      addCommand(Berg.markReadCommand);
    }
    addCommand(Berg.backCommand);
  }


  protected void addDivertCommands() {
    // keys is empty when no divert exists, so Delete is offered only when there is at least one.
    if(keys.size() > 0 && keys.firstElement() != null) {
      addCommand(Berg.deleteCommand);
    }
    addCommand(Berg.newCommand);
    addCommand(Berg.backCommand);
  }


  protected String getSelectedId() {
    // Returns null for an empty list, for no selection (index -1), or for a row without a key such
    // as the separator or a placeholder, because elementAt then returns null or throws.
    if(size() < 1) return null;
    try {
      return (String) keys.elementAt(getSelectedIndex());
    }catch(Exception e){ return null; }
  }


  protected String getSelectedLabel() {
    if(size() < 1) return null;
    // Only meaningful after a loader that fills labels at the same positions as the rows.
    return (String) labels.elementAt(getSelectedIndex());
  }


  /*
   * Load the list of addresses
   */
  protected void addAccounts() {
    keys = new Vector(4);

    String tmp = "";
    if(tmp.length() == 0)
      tmp = AppState.userName.substring(1) + "@im.example";

    // An empty key marks the own-account row.
    keys.addElement("");
    append(tmp, null);


    // Adds the buddies
    FieldTokenizer parser = new FieldTokenizer(AppState.senderList, ',');

    // Each comma-separated token of senderList becomes both the row text and its key.
    while((tmp = parser.nextToken()) != null) {
      keys.addElement(tmp);
      append(tmp, null);
    }
  }


  protected void addAddresses(String addresses) {
    keys = new Vector( 4 );
    String tmp = null;
    // Addresses are split on the '\037' separator that appendAddress joins with.
    FieldTokenizer parser = new FieldTokenizer(addresses, '\037');

    while((tmp = parser.nextToken()) != null) {
      keys.addElement(tmp);
      append(tmp, null);
    }
  }


  private String appendAddress(String addresses, String address) {
    address = address.trim();
    if((address.length() > 5) && (address.indexOf('@') != -1) && (address.indexOf('.') != -1)) {
      if(addresses == null) addresses = address;
      else addresses = addresses + '\037' + address;
    }
    return addresses;
  }


  protected void populateContacts(boolean messages, boolean showEmail) {
    keys = new  Vector();
    labels = new  Vector();

    RecordStoreFields addresses = RecordStoreFields.openCntStore();
    addresses.startEnumeration();

    while(addresses.nextRecord() != null) {

      String actReg = addresses.getField(1);
      String regUser = addresses.getField(2);
      String isHidden = addresses.getField(3);
      // Records whose field 1 is "2" or field 2 is "0" are skipped; when messages is set, records
      // whose field 3 is "0" are skipped too.
      if(actReg.equals("2") || regUser.equals("0")) continue;
      if(messages && isHidden.equals("0")) continue;

      // Name fallback: field 6; else fields 4 and 5, with a space only when field 4 is non-empty;
      // else trimmed field 7. If that is empty or "+1", the first non-empty of fields 8 to 28 is
      // used, then field 7 itself, then "?".
      String tmp = addresses.getField(6);
      if(tmp.length() == 0) {
        tmp = addresses.getField(4);
        if(tmp.length() != 0) tmp += " ";
        tmp += addresses.getField(5);

        if(tmp.length() == 0) {
          tmp = addresses.getField(7).trim();
          if(tmp.length() == 0 || tmp.equals("+1")) {
            String aux = tmp;
            tmp = "";
            for(int pos=8; tmp.length()==0 && pos<=28; pos++)
              tmp = addresses.getField(pos).trim();
            if(tmp.length() == 0)
              tmp = (aux.length() != 0) ? aux : "?";
          }
        }        
      }

      String aux = null;

      // The row key comes from field 3 for message pickers and from field 2 otherwise.
      String cntId = (messages) ? isHidden : regUser;
      if(showEmail) {
        // Joins the valid addresses from fields 10, 11, 12, 16 and 14, in that order, into one
        // '\037'-separated label; contacts with none are left out.
        String tmp2 = appendAddress(null, addresses.getField(10));
        tmp2 = appendAddress(tmp2, addresses.getField(11));
        tmp2 = appendAddress(tmp2, addresses.getField(12));
        tmp2 = appendAddress(tmp2, addresses.getField(16));
        tmp2 = appendAddress(tmp2, addresses.getField(14));
        aux = tmp2;

        // If there is no valid address don't show the user
        if((aux == null) || (aux.length() == 0)) continue;
      }

      // keys, labels and rows are inserted at the same index so they stay aligned after sorting;
      // labels stays empty when showEmail is false.
      int pos = findInsertIndex(tmp);
      keys.insertElementAt(cntId, pos);
      if(aux != null && showEmail) labels.insertElementAt(aux, pos);
      insert(pos, shortenLabel(tmp), null);

    }  // While


    addresses.endEnumeration();
    addresses.close();

    if(size() > 0) setSelectedIndex(0, true);
  }


  protected int findInsertIndex(String name) {
    name = name.toLowerCase();
    // Scans backwards past rows that sort after name, ignoring case, and returns the slot after
    // the last row not greater, so equal names go after existing ones. With rows "alice" and
    // "carol", adding "Bob" returns 1. The comparison uses the row text, which may already be
    // shortened.
    int pos = this.size() -1;

    while(pos >= 0 && this.getString(pos).toLowerCase().compareTo(name) > 0) pos--;

    return pos + 1;
  }


  protected void removeEntry(String key) {
    // The key must be present in keys, since the index found here is also used to delete the row.
    int pos = keys.indexOf(key);
    if(pos < keys.size()) keys.removeElementAt(pos);
    if(labels != null && pos < labels.size()) labels.removeElementAt(pos);
    delete(pos);
    // With one row or fewer, Delete all no longer applies; with none left, Read and Delete are
    // removed too.
    if(size() <= 1) this.removeCommand(Berg.deleteAllCommand);
    if(size() == 0) {
      this.removeCommand(Berg.readCommand);
      this.removeCommand(Berg.deleteCommand);
    }
  }


  protected void clearEntries() {
    this.removeCommand(Berg.readCommand);
    this.removeCommand(Berg.deleteCommand);
    this.removeCommand(Berg.deleteAllCommand);
    this.removeCommand(Berg.markReadCommand);

    // Deletes every row except the last, working downwards so indexes stay valid; keys and labels
    // are emptied entirely.
    for(int pos = size() -2; pos >= 0; pos--) {
      delete(pos);
    }

    if(keys != null) keys.removeAllElements();
    if(labels != null) labels.removeAllElements();
  }


  protected void refreshItem(String id, Image icon) {
    // Replaces only the icon and keeps the row text; id must be in keys.
    int pos = keys.indexOf(id);
    set(pos, this.getString(pos), icon);
  }


  protected void loadByGroup(String group) {
    keys  = new Vector();
    Vector order = new Vector();

    RecordStoreFields messages = RecordStoreFields.openMsStore();
    messages.startEnumeration();

    while(messages.nextRecord() != null) {
      String status = messages.getField(1);
      String kind = messages.getField(2);

      // Keeps only records whose field 1 is not "2", whose field 2 is "2" and whose field 8 equals
      // group.
      if(status.equals("2") || !kind.equals("2")) continue;

      String receiver = messages.getField(8);
      if(!group.equals(receiver)) continue;

      // Unread or read
      boolean unread = messages.getField(3).equals("0");

      String id = messages.getField(6);   // Message id
      String orderFld = messages.getField(12);  // Order for sort
      String labelFld = messages.getField(13);  // Subject

      // Loop for sorted insert
      Image icon = (unread) ? Berg.imageU : Berg.imageR;
      // Insertion keeps field 12 in descending string order: with "3" and "1" present, "2" stops
      // at index 1, giving "3","2","1". Strings compare character by character, so "10" sorts
      // before "9".
      int len = order.size();
      int i = 0;
      while(i < len && orderFld.compareTo((String)order.elementAt(i)) < 0) i++;
      order.insertElementAt(orderFld, i);

      keys.insertElementAt(id, i);
      insert(i, shortenLabel(labelFld), icon);
    }

    messages.endEnumeration();
    messages.close();

    // Separator row with a null key; it always exists, so index 0 can be selected.
    keys.addElement(null);
    append("  -----  ", null);

    if(size() > 0) setSelectedIndex( 0, true );
  }


  protected void loadMessages(String kind, boolean unreadOnly, String account) {
    this.unreadOnly = unreadOnly;

    keys  = new Vector();
    Vector order = new Vector();

    RecordStoreFields messages = RecordStoreFields.openMsStore();
    messages.startEnumeration();

    while(messages.nextRecord() != null) {
      String status = messages.getField(1);
      String rowKind = messages.getField(2);
      if(status.equals("2") || !rowKind.equals(kind)) continue;


      String receiver = messages.getField(8);
      // A null account accepts every receiver; senders in the local number range are left out.
      if(account != null && !receiver.equals(account)) continue;
      String userId = messages.getField(7);
      if(AppState.isLocalNumber(userId)) continue;

      boolean unread = messages.getField(3).equals("0");
      if(unreadOnly && !unread) continue;

      String id = messages.getField(6);       // Message id
      String orderFld = messages.getField(12);  // Index
      // Field 13 for kind "2", field 14 for any other kind.
      String labelFld =
          (kind.equals("2")) ? messages.getField(13) : messages.getField(14);  // Subject or text

      Image icon = (unread) ? Berg.imageU : Berg.imageR;
      int len = order.size();
      int pos = 0;
      while(pos < len && orderFld.compareTo((String)order.elementAt(pos)) < 0) pos++;
      order.insertElementAt(orderFld, pos);

      keys.insertElementAt(id, pos);
      insert(pos, shortenLabel(labelFld), icon);
    }

    messages.endEnumeration();
    messages.close();

    keys.addElement(null);
    append("  -----  ", null);

    if(size() > 0) setSelectedIndex(0, true);
  }


  protected void loadBuddies(boolean onlyUnread) {
    keys = new Vector();
    labels = new Vector();
    int selIndex = -1;
    int count = 0;


    try {
      // Reads the four parallel AppState vectors under the shared lock. An exception, such as
      // mismatched lengths, ends the loop silently and keeps the rows already appended.
      synchronized(AppState.lock) {
        int size = AppState.addresses.size();
        for(int pos = 0; pos < size; pos++) {
          String name = (String)AppState.displayNames.elementAt(pos);
          String status = (String)AppState.statuses.elementAt(pos);
          String messages = (String)AppState.unreadCounts.elementAt(pos);

          //Skip local numbers and restricted
          String addr = (String)AppState.addresses.elementAt(pos);
          if(AppState.isLocalNumber(addr)) continue;
          // Entries with no unread messages are dropped when only unread ones are wanted or when
          // their status is not "1".
          if(messages.equals("0") && (onlyUnread || !status.equals("1"))) continue;

          Image imgStatus = null;
          if(messages.equals("0")) imgStatus = Berg.imageN;
          else {
            imgStatus = Berg.imageU;
            // E.g. a count of "3" turns "Name" into "Name (3 new messages)".
            if(messages.equals("1")) name += " (1 new message)";
            else name += " (" + messages +  " " + "new messages" + ")";
            // Index the entry will get once appended
            if(selIndex == -1) selIndex = size();
          }

          append(name, imgStatus);
          keys.addElement(AppState.addresses.elementAt(pos));
          labels.addElement(AppState.displayNames.elementAt(pos));
          count++;
        }
      }
    } catch(Exception e) {}

    // The placeholder row gets no key, so getSelectedId returns null for it.
    if(count == 0) {
      String msg = (onlyUnread) ? "No unread IMs" : "No buddies online";

      append(msg, null);
    }


    // Pre-selects the first buddy with unread messages, if there is one.
    if(selIndex != -1) setSelectedIndex(selIndex, true);

  }


  protected void loadDiverts() {
    keys = new Vector();
    labels = new Vector();
    int selIndex = -1;
    int count = 0;


    int size = AppState.diverts.size();
    for(int pos = 0; pos < size; pos++) {
      // Rows, keys and labels are copied in the same order as AppState.diverts.
      append((String)AppState.divertLabels.elementAt(pos), null);
      keys.addElement(AppState.diverts.elementAt(pos));
      labels.addElement(AppState.divertLabels.elementAt(pos));
      count++;
    }

    if(count == 0) append("No diverts configured", null);

    // With only one row, either a single divert or the placeholder, the selection is left to the
    // list.
    if(size() > 1) setSelectedIndex(0, true);
  }


  private String shortenLabel(String label) {
    // Labels over 25 characters become their first 23 plus "...", 26 in all; newlines become
    // spaces so the row text has no line breaks.
    if(label.length() > 25) label = label.substring(0, 23) + "...";

    return label.replace('\n', ' ');
  }
}
