// Stand-in (replacement) for the messaging service's HTTP servlets under /ZentrovaSuite4/, for
// running and testing the MIDlet here. It is not the real service: it keeps users, contacts,
// messages and email diverts in memory and computes every reply from that state, in the formats
// that MailSyncClient and ServletClient build and parse.
//
// Conventions: the record servlets (sip, s...) take and give tokens ended by char 30, with rows of
// char-31 fields; syncmail, presence and search take and give lines of tab-separated fields.
// A user's login phone is like "+17135550000"; the user's service email address is the phone
// without "+" at messaging.example. Contact field 3 is the login phone of the registered user
// whose phone is the contact's mobile phone (field 7, spaces removed), otherwise "0".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class MessagingStub {
  private static final char RS = 30;   // ends each token of the record servlets
  private static final char FS = 31;   // separates the fields of a row
  private static final String TEXT = "text/plain; charset=UTF-8";
  private static final String DOMAIN = "messaging.example";
  private static final String DIVERT_DOMAIN = "divert.messaging.example";
  private static final long ONLINE_MILLIS = 5 * 60 * 1000L;
  private static final int FIELDS = 29;   // a contact row: 0 local id, 1 dirty, 2 server id, 3..28
  /** Mail domains the stand-in can divert automatically: domain, protocol, host, port. */
  private static final String[][] AUTO_DOMAINS = {
    {"mail.example", "pop3", "pop.mail.example", "110"},
    {"inbox.example", "imap4", "imap.inbox.example", "143"},
  };
  private static final List<String> PROTOCOLS =
      Arrays.asList("pop3", "pop3s", "imap4", "imap4s", "pop", "imap");
  private static final List<String> LINE_SERVLETS = Arrays.asList("syncmail", "presence", "search");
  private static final List<String> RECORD_SERVLETS = Arrays.asList("scontacts", "sdivertslist",
      "snewdivertauto", "snewdivertfull", "sdeletedivert", "sexit");

  /** A registered user with its contacts (server id -> row), deletions and diverts. */
  private static final class User {
    final String phone;
    final String password;
    final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
    final Map<String, Long> deleted = new LinkedHashMap<String, Long>();   // server id -> version
    final List<Divert> diverts = new ArrayList<Divert>();
    final Set<String> imPeers = new LinkedHashSet<String>();   // users who sent this user IMs
    long lastSeen;   // time of the last request, 0 after sexit

    User(String phone, String password) {
      this.phone = phone;
      this.password = password;
    }
  }

  /** A contact row, f[2] the server id and f[3..28] the fields; version of its last change. */
  private static final class Contact {
    final String[] f = new String[FIELDS];
    long version;
  }

  /** An email account diverted to a user: the divert address and the account as label. */
  private static final class Divert {
    User owner;
    String address, label, protocol, host, port, login;
  }

  /** A text (kind 1), email (2) or IM (4) with one copy per recipient user. */
  private static final class Message {
    int id, kind;
    String sender, from, subject, text;
    long time;
    List<String> to = new ArrayList<String>(), cc = new ArrayList<String>();
    Map<String, Copy> copies = new LinkedHashMap<String, Copy>();   // recipient phone -> copy
  }

  /** One recipient's copy: the address that reached it, the divert label it came through. */
  private static final class Copy {
    String address, via = "";
    int flags;   // bit 1 seen, bit 2 flagged
    boolean delivered, deleted;
  }

  /** Images go out with no Content-Length (chunked), as a servlet that streams them sends. */
  public volatile boolean streamImages;
  private final HttpServer server;
  private final ExecutorService pool;
  private final int port;
  private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
  private final Map<String, User> users = new LinkedHashMap<String, User>();
  private final List<Message> messages = new ArrayList<Message>();
  private long version = 0;   // contact change counter; a sync id is its value
  private int nextContactId = 100, nextMessageId = 1, nextDivertId = 1;

  private MessagingStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    this.port = server.getAddress().getPort();
    pool = Executors.newCachedThreadPool();
    server.setExecutor(pool);
    server.createContext("/ZentrovaSuite4/", ex -> {
      try {
        handle(ex);
      } finally {
        ex.close();
      }
    });
  }

  public static MessagingStub start(int port) throws IOException {
    System.setProperty("java.awt.headless", "true");
    MessagingStub stub = new MessagingStub(port);
    stub.server.start();
    return stub;
  }

  public int port() {
    return port;
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  public synchronized boolean hasUser(String phone) {
    return users.containsKey(phone);
  }

  public List<String> servlets() {
    return calls;
  }

  public static void main(String[] args) throws Exception {
    MessagingStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println(stub.port());
    System.out.flush();
    Thread.currentThread().join();
  }

  // ------------------------------------------------------------------ HTTP

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String name = path.substring(path.lastIndexOf('/') + 1);
    String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    calls.add(name);
    int status = 200;
    String type = TEXT;
    byte[] out;
    try {
      out = name.equals("sgetpublicimage") ? image(tokens(body)) : null;
      if (out != null) {
        type = "image/png";
      } else {
        String reply;
        synchronized (this) {
          reply = dispatch(name, body);
        }
        if (reply == null) {
          status = 404;
          reply = "Unknown servlet " + name + "\n";
        }
        out = reply.getBytes(StandardCharsets.UTF_8);
      }
    } catch (RuntimeException e) {
      status = 500;
      out = ("Stub failure: " + e + "\n").getBytes(StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, out.length == 0 ? -1
        : streamImages && type.equals("image/png") ? 0 : out.length);
    OutputStream os = ex.getResponseBody();
    os.write(out);
    os.close();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    for (int n; (n = in.read(chunk)) > 0; ) {
      buf.write(chunk, 0, n);
    }
    return buf.toByteArray();
  }

  /** The reply of a servlet, null for an unknown one; all but sip and sign-up check the user. */
  private String dispatch(String name, String body) {
    if (name.equals("sip")) {
      return reply("OK", "127.0.0.1:" + port);
    } else if (name.equals("snewuserBerg")) {
      return register(tokens(body));
    } else if (name.equals("sgetpublicimage")) {
      return record("ERROR", "-8", "Bad image request");   // a good request got its image
    } else if (LINE_SERVLETS.contains(name)) {   // "1.0", user, pass, ...
      String[] l = lines(body);
      User u = auth(at(l, 1), at(l, 2));
      if (u == null) {
        return "ERROR\t-2\tWrong password\n";
      }
      switch (name) {
        case "syncmail": return syncMail(u, l);
        case "presence": return presence(u);
        default: return search(l);
      }
    } else if (RECORD_SERVLETS.contains(name)) {   // version, language, user, pass, ...
      String[] t = tokens(body);
      User u = auth(at(t, 2), at(t, 3));
      if (u == null) {
        return record("ERROR", "-2", "Wrong password");
      }
      switch (name) {
        case "scontacts": return syncContacts(u, t);
        case "sdivertslist": return divertList(u);
        case "snewdivertauto": return autoDivert(u, at(t, 4).trim(), at(t, 5).trim());
        case "snewdivertfull": return fullDivert(u, t);
        case "sdeletedivert": return deleteDivert(u, at(t, 4).trim());
        default:   // sexit: the user goes offline
          u.lastSeen = 0;
          return reply("OK");
      }
    }
    return null;
  }

  // ------------------------------------------------------------------ helpers

  /** Tokens of a record request: every char 30 ends a token, and the rest is one more token. */
  private static String[] tokens(String body) {
    return body.split(String.valueOf(RS), -1);
  }

  private static String[] lines(String body) {
    return body.replace("\r\n", "\n").split("\n", -1);
  }

  private static String at(String[] a, int i) {
    return i < a.length ? a[i] : "";
  }

  /** A record reply: the fields joined by char 31, ended by char 30. */
  private static String record(String... fields) {
    return String.join(String.valueOf(FS), fields) + RS;
  }

  /** Tokens each ended by char 30. */
  private static String reply(String... tokens) {
    StringBuilder sb = new StringBuilder();
    for (String t : tokens) {
      sb.append(t).append(RS);
    }
    return sb.toString();
  }

  private static String clean(String s) {
    return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')
        .replace(RS, ' ').replace(FS, ' ');
  }

  private static int number(String s, int fallback) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static boolean validEmail(String s) {
    int at = s.indexOf('@');
    return at > 0 && at == s.lastIndexOf('@') && s.indexOf('.', at) > at + 1 && !s.endsWith(".")
        && s.indexOf(' ') < 0;
  }

  private static String serviceAddress(String phone) {
    return (phone.startsWith("+") ? phone.substring(1) : phone) + "@" + DOMAIN;
  }

  /** The user with this login phone and password, now seen online; null when they don't match. */
  private User auth(String phone, String password) {
    User u = users.get(phone);
    if (u == null || !u.password.equals(password)) {
      return null;
    }
    u.lastSeen = System.currentTimeMillis();
    return u;
  }

  private static boolean online(User u) {
    return u.lastSeen != 0 && System.currentTimeMillis() - u.lastSeen < ONLINE_MILLIS;
  }

  /** The user's own profile row fields (server id "0"). */
  private static String[] profile(User u) {
    return u.contacts.get("0").f;
  }

  private static String fullName(String first, String last) {
    return (first.trim() + " " + last.trim()).trim();
  }

  /** Field 3 of a contact with this mobile phone: a registered user's login phone, or "0". */
  private String serviceMark(String mobile) {
    String phone = mobile == null ? "" : mobile.trim().replace(" ", "");
    return users.containsKey(phone) ? phone : "0";
  }

  /** Recomputes field 3 of every stored contact; a changed row gets a new version. */
  private void refreshMarks() {
    for (User u : users.values()) {
      for (Contact c : u.contacts.values()) {
        String mark = serviceMark(c.f[7]);
        if (!mark.equals(c.f[3])) {
          c.f[3] = mark;
          c.version = ++version;
        }
      }
    }
  }

  // ------------------------------------------------------------------ registration

  /** v, lang, country code, phone, password, nickname. */
  private String register(String[] t) {
    String code = at(t, 2).trim(), number = at(t, 3).trim(), password = at(t, 4).trim();
    String nickname = clean(at(t, 5).trim());
    String phone = number.indexOf('+') >= 0 ? number : code + number;
    if (!phone.matches("\\+[0-9]{6,15}")) {
      return record("ERROR", "-4", "Please enter a valid phone number with its country code");
    }
    if (password.isEmpty()) {
      return record("ERROR", "-4", "Please enter a password");
    }
    if (users.containsKey(phone)) {
      return record("ERROR", "-3", "This phone number is already registered");
    }
    User u = new User(phone, password);
    Contact own = new Contact();
    for (int i = 0; i < FIELDS; i++) {
      own.f[i] = "";
    }
    own.f[2] = "0";
    own.f[6] = nickname;
    own.f[7] = phone;
    own.f[11] = "25";   // stored emails count, as the client's own default
    own.version = ++version;
    u.contacts.put("0", own);
    users.put(phone, u);
    refreshMarks();   // also sets the own row's field 3, and marks other users' contacts
    return reply("OK");
  }

  // ------------------------------------------------------------------ contacts

  /**
   * v, lang, user, pass, last sync id, "1", deleted server ids, then changed rows, then "".
   * Reply: OK, new sync id, server ids deleted elsewhere, triples for new contacts, rows, "".
   */
  private String syncContacts(User u, String[] t) {
    long last = -1;   // -1: unknown sync id, so everything is sent
    try {
      last = Long.parseLong(at(t, 4).trim());
      if (last < 0 || last > version) {
        last = -1;
      }
    } catch (NumberFormatException e) {
      last = -1;
    }
    boolean full = last < 0;
    long now = ++version;
    Set<String> uploaded = new HashSet<String>();
    Set<String> echoed = new HashSet<String>();   // uploaded rows whose field 3 the server changed

    for (String id : at(t, 6).split(",")) {
      id = id.trim();
      if (!id.isEmpty() && !id.equals("0") && !id.startsWith("-")) {
        u.contacts.remove(id);
        u.deleted.put(id, now);
        uploaded.add(id);
      }
    }
    StringBuilder triples = new StringBuilder();
    for (int i = 7; i < t.length && !t[i].isEmpty(); i++) {
      String[] row = t[i].split(String.valueOf(FS), -1);
      String id = at(row, 2).trim();
      if (id.isEmpty()) {
        continue;
      }
      boolean isNew = id.startsWith("-");
      if (isNew) {
        id = Integer.toString(nextContactId++);
      }
      Contact old = u.contacts.get(id);
      Contact c = new Contact();
      for (int f = 0; f < FIELDS; f++) {
        c.f[f] = f < 3 ? "" : clean(at(row, f));
        // a phone that syncs for the first time keeps the profile the server already has
        if (full && id.equals("0") && old != null && !old.f[f].isEmpty()) {
          c.f[f] = old.f[f];
        }
      }
      c.f[2] = id;
      c.f[3] = serviceMark(c.f[7]);
      c.version = now;
      u.contacts.put(id, c);
      u.deleted.remove(id);
      uploaded.add(id);
      if (isNew) {
        triples.append(triples.length() == 0 ? "" : ",").append(at(row, 0)).append(',')
            .append(id).append(',').append(c.f[3]);
      } else if (!c.f[3].equals(at(row, 3))) {
        echoed.add(id);
      }
    }

    List<String> gone = new ArrayList<String>();
    for (Map.Entry<String, Long> e : u.deleted.entrySet()) {
      if (e.getValue() > last && (full || !uploaded.contains(e.getKey()))) {
        gone.add(e.getKey());
      }
    }
    StringBuilder sb = new StringBuilder();
    sb.append(reply("OK", Long.toString(now), String.join(",", gone), triples.toString()));
    for (Contact c : u.contacts.values()) {
      String id = c.f[2];
      if (c.version > last && (full || !uploaded.contains(id) || echoed.contains(id))) {
        for (int f = 2; f < FIELDS; f++) {
          sb.append(f == 2 ? "" : String.valueOf(FS)).append(c.f[f]);
        }
        sb.append(RS);
      }
    }
    return sb.append(RS).toString();
  }

  // ------------------------------------------------------------------ syncmail

  private String syncMail(User u, String[] l) {
    String[] mode = at(l, 3).split("\t", -1);
    switch (mode[0]) {
      case "receive_st2": return receive(u, l, number(at(mode, 1), 0));
      case "recv_full_msg": return fullMessage(u, at(l, 4).trim());
      case "send": return send(u, l);
      case "recv_recipients": return recipients(u, at(l, 4).trim());
      default: return "ERROR\t-1\tUnknown request " + clean(mode[0]) + "\n";
    }
  }

  private Message findMessage(String id) {
    int n = number(id, -1);
    for (Message m : messages) {
      if (m.id == n) {
        return m;
      }
    }
    return null;
  }

  private static boolean wanted(int kind, int bits) {
    return kind == 1 && (bits & 1) != 0 || kind == 2 && (bits & 4) != 0
        || kind == 4 && (bits & 16) != 0;
  }

  /**
   * header, user, pass, "receive_st2\tbits", user email, "pageSize\tstart", flag lines
   * "t\tkind\tid\tflags" (2 deleted, 0 flags changed, 1 unchanged). The IM acknowledgement
   * "2\t4\tid\t1" needs nothing: every message is delivered once, when it is sent out.
   */
  private String receive(User u, String[] l, int bits) {
    int pageSize = number(at(l, 5).split("\t", -1)[0], 0);
    for (int i = 6; i < l.length; i++) {
      String[] f = l[i].split("\t", -1);
      Message m = f.length < 4 ? null : findMessage(f[2]);
      Copy c = m == null || !Integer.toString(m.kind).equals(f[1]) ? null : m.copies.get(u.phone);
      if (c == null) {
        continue;
      }
      if (f[0].equals("2")) {
        c.deleted = true;
      } else if (f[0].equals("0")) {
        c.flags = number(f[3], c.flags) & 3;
      }
    }
    StringBuilder sb = new StringBuilder("OK\n");
    if ((bits & 32) != 0) {
      List<String> labels = new ArrayList<String>();
      for (Divert d : u.diverts) {
        labels.add(d.label);
      }
      sb.append(String.join("\t", labels)).append('\n');
    }
    if ((bits & 8) != 0) {
      sb.append(serviceAddress(u.phone)).append('\n');
    }
    for (Message m : messages) {
      Copy c = m.copies.get(u.phone);
      if (c != null && !c.delivered && !c.deleted && wanted(m.kind, bits)) {
        appendMessage(sb, m, c, pageSize);
        c.delivered = true;
      }
    }
    return sb.append("END\t0\n").toString();
  }

  /** header, user, pass, "recv_full_msg", id: the whole message, never cut. */
  private String fullMessage(User u, String id) {
    Message m = findMessage(id);
    Copy c = m == null ? null : m.copies.get(u.phone);
    if (c == null || c.deleted) {
      return "ERROR\t-6\tUnknown message " + clean(id) + "\n";
    }
    StringBuilder sb = new StringBuilder("OK\n").append(serviceAddress(u.phone)).append('\n');
    appendMessage(sb, m, c, 0);
    c.delivered = true;
    return sb.append("END\t0\n").toString();
  }

  /** Header line, "code\tvalue" line, subject lines and ".", text lines and ".". */
  private void appendMessage(StringBuilder sb, Message m, Copy c, int pageSize) {
    boolean cut = m.kind == 2 && pageSize > 0 && m.text.length() > pageSize;
    sb.append("1\t").append(m.kind).append('\t').append(m.id).append('\t').append(c.flags)
        .append('\t').append(cut ? "1" : "0").append('\n');
    sb.append("1536\t").append(m.sender).append("\t1537\t").append(m.time);
    if (m.kind == 2) {
      sb.append("\t1056\t").append(clean(m.from)).append("\t1057\t").append(clean(c.via))
          .append("\t1543\t").append(others(m.to, m.cc, c.address, true).size()
              + others(m.to, m.cc, c.address, false).size());
    } else {
      sb.append("\t1543\t0");
    }
    User sender = users.get(m.sender);
    if (sender != null) {
      String[] p = profile(sender);
      sb.append("\t1026\t").append(clean(p[6]));
      if (!p[4].isEmpty()) {
        sb.append("\t1024\t").append(clean(p[4]));
      }
      if (!p[5].isEmpty()) {
        sb.append("\t1025\t").append(clean(p[5]));
      }
    }
    sb.append('\n');
    appendBlock(sb, m.subject);
    appendBlock(sb, cut ? m.text.substring(0, pageSize) : m.text);
  }

  /** Lines of text ended by a "." line; a line that is only "." is sent as "..". */
  private static void appendBlock(StringBuilder sb, String text) {
    if (!text.isEmpty()) {
      for (String line : text.split("\n", -1)) {
        sb.append(line.equals(".") ? ".." : line).append('\n');
      }
    }
    sb.append(".\n");
  }

  /** The To (or CC) list without the one entry that reached this recipient. */
  private static List<String> others(List<String> to, List<String> cc, String mine, boolean wantTo) {
    List<String> rest = new ArrayList<String>(wantTo ? to : cc);
    boolean inTo = false;
    for (String a : to) {
      inTo |= a.equalsIgnoreCase(mine);
    }
    if (wantTo == inTo) {
      for (Iterator<String> it = rest.iterator(); it.hasNext(); ) {
        if (it.next().equalsIgnoreCase(mine)) {
          it.remove();
          break;
        }
      }
    }
    return rest;
  }

  /** header, user, pass, "recv_recipients", id: OK, To line, CC line (without this recipient). */
  private String recipients(User u, String id) {
    Message m = findMessage(id);
    Copy c = m == null ? null : m.copies.get(u.phone);
    if (m == null || c == null && !m.sender.equals(u.phone)) {
      return "ERROR\t-6\tUnknown message " + clean(id) + "\n";
    }
    String mine = c == null ? "" : c.address;
    return "OK\n" + String.join("\t", others(m.to, m.cc, mine, true)) + "\n"
        + String.join("\t", others(m.to, m.cc, mine, false)) + "\n";
  }

  /** The divert whose divert address or account (label) is this address, or null. */
  private Divert findDivert(String address) {
    for (User u : users.values()) {
      for (Divert d : u.diverts) {
        if (d.address.equalsIgnoreCase(address) || d.label.equalsIgnoreCase(address)) {
          return d;
        }
      }
    }
    return null;
  }

  /**
   * The user this address reaches (login phone, service address or divert), or null; the copy
   * notes the address and the divert account it came through.
   */
  private User resolve(String address, Copy copy) {
    String a = address.trim().replace(" ", "");
    User u = users.get(a);
    if (u == null) {
      for (User v : users.values()) {
        if (serviceAddress(v.phone).equalsIgnoreCase(a)) {
          u = v;
        }
      }
    }
    if (u == null) {
      Divert d = findDivert(a);
      if (d != null) {
        u = d.owner;
        copy.via = d.label;
      }
    }
    copy.address = address.trim();
    return u;
  }

  /**
   * "1.0", user, pass, "send", "flags[\tfrom account]", type, receiver, "", subject lines, ".",
   * body lines, ".". Types 1 text, 2 email, 4 IM, 11 reply-all email ("5\tto...\t6\tcc...").
   */
  private String send(User u, String[] l) {
    String[] flags = at(l, 4).split("\t", -1);
    String type = at(l, 5).trim();
    String[] receiver = at(l, 6).split("\t", -1);
    int i = 8;
    List<String> subject = new ArrayList<String>(), body = new ArrayList<String>();
    for (; i < l.length && !l[i].equals("."); i++) {
      subject.add(l[i]);
    }
    for (i++; i < l.length && !l[i].equals("."); i++) {
      body.add(l[i]);
    }
    Message m = new Message();
    if (type.equals("11")) {
      m.kind = 2;
      for (int k = 0; k + 1 < receiver.length; k += 2) {
        String a = receiver[k + 1].trim();
        if (!a.isEmpty()) {
          (receiver[k].equals("6") ? m.cc : m.to).add(a);
        }
      }
    } else if (type.equals("2")) {
      m.kind = 2;
      for (String a : at(receiver, 1).split("[,;]")) {
        if (!a.trim().isEmpty()) {
          m.to.add(a.trim());
        }
      }
    } else if (type.equals("1") || type.equals("4")) {
      m.kind = Integer.parseInt(type);
      String id = at(receiver, 0).trim();
      m.to.add(id.isEmpty() || id.equals("-1") ? at(receiver, 1).trim() : id);
    } else {
      return "ERROR\t-1\tUnknown message type " + clean(type) + "\n";
    }
    List<String> all = new ArrayList<String>(m.to);
    all.addAll(m.cc);
    for (String a : all) {
      Copy c = new Copy();
      User r = resolve(a, c);
      if (r != null && !m.copies.containsKey(r.phone)) {
        m.copies.put(r.phone, c);
        if (m.kind == 4) {
          r.imPeers.add(u.phone);
        }
      }
    }
    if (m.copies.isEmpty()) {
      return "ERROR\t-5\tNo known recipient\n";
    }
    m.id = nextMessageId++;
    m.sender = u.phone;
    m.time = System.currentTimeMillis() / 1000L;
    m.subject = m.kind == 2 ? String.join("\n", subject) : "";
    m.text = String.join("\n", body);
    m.from = "";
    if (m.kind == 2) {
      String account = at(flags, 1).trim();
      m.from = serviceAddress(u.phone);
      for (Divert d : u.diverts) {
        if (d.label.equalsIgnoreCase(account)) {
          m.from = d.label;
        }
      }
    }
    messages.add(m);
    return "OK\n";
  }

  // ------------------------------------------------------------------ presence, search

  /** "1.0", user, pass, keepOnline: OK, "id\t0\tpresence\tnickname\tname" lines, END. */
  private String presence(User u) {
    Map<String, String[]> buddies = new LinkedHashMap<String, String[]>();
    for (Contact c : u.contacts.values()) {
      if (!c.f[2].equals("0") && users.containsKey(c.f[3]) && !buddies.containsKey(c.f[3])) {
        buddies.put(c.f[3], new String[] {c.f[6], fullName(c.f[4], c.f[5])});
      }
    }
    for (String peer : u.imPeers) {
      if (!buddies.containsKey(peer)) {
        String[] p = profile(users.get(peer));
        buddies.put(peer, new String[] {p[6], fullName(p[4], p[5])});
      }
    }
    StringBuilder sb = new StringBuilder("OK\n");
    for (Map.Entry<String, String[]> b : buddies.entrySet()) {
      String nick = clean(b.getValue()[0]), name = clean(b.getValue()[1]);
      sb.append(b.getKey()).append("\t0\t").append(online(users.get(b.getKey())) ? "1" : "0")
          .append('\t').append(nick).append('\t').append(name.isEmpty() ? b.getKey() : name)
          .append('\n');
    }
    return sb.append("END\n").toString();
  }

  /** "1.0", user, pass, type, from, to, first name, last name, nickname. */
  private String search(String[] l) {
    String[] terms = {at(l, 6).trim(), at(l, 7).trim(), at(l, 8).trim()};
    StringBuilder sb = new StringBuilder();
    if (!(terms[0] + terms[1] + terms[2]).isEmpty()) {
      for (User v : users.values()) {
        String[] p = profile(v);
        if (contains(p[4], terms[0]) && contains(p[5], terms[1]) && contains(p[6], terms[2])) {
          sb.append(v.phone).append('\t').append(clean(p[5])).append('\t').append(clean(p[4]))
              .append('\t').append(clean(p[6])).append('\t').append(serviceAddress(v.phone))
              .append("\t\t\t\t\t\n");
        }
      }
    }
    return sb.length() == 0 ? "OK\nNOT FOUND\n" : "OK\n" + sb + "\n";
  }

  private static boolean contains(String value, String term) {
    return value.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
  }

  // ------------------------------------------------------------------ diverts

  /** v, lang, user, pass: OK, "address 31 label" per divert, "". */
  private String divertList(User u) {
    StringBuilder sb = new StringBuilder(reply("OK"));
    for (Divert d : u.diverts) {
      sb.append(record(d.address, d.label));
    }
    return sb.append(RS).toString();
  }

  /** v, lang, user, pass, address. */
  private String deleteDivert(User u, String address) {
    for (Iterator<Divert> it = u.diverts.iterator(); it.hasNext(); ) {
      Divert d = it.next();
      if (d.address.equalsIgnoreCase(address) || d.label.equalsIgnoreCase(address)) {
        it.remove();
        return reply("OK");
      }
    }
    return record("ERROR", "-7", "Unknown divert " + clean(address));
  }

  /** v, lang, user, pass, email, email password: only domains of AUTO_DOMAINS are known. */
  private String autoDivert(User u, String email, String password) {
    if (!validEmail(email)) {
      return reply("OK", "0", "Please enter a valid email address", "0");
    }
    String taken = divertTaken(u, email);
    if (taken != null) {
      return reply("OK", "0", taken, "0");
    }
    String domain = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
    for (String[] known : AUTO_DOMAINS) {
      if (known[0].equals(domain)) {
        if (password.length() < 4) {
          return reply("OK", "0", "The email address or its password is wrong", "0");
        }
        return reply("OK", "1", saveDivert(u, email, known[1], known[2], known[3], email).address);
      }
    }
    return reply("OK", "0", "The mail server settings for " + domain + " are needed", "1");
  }

  /** v, lang, user, pass, email, password, protocol, port, host, server user. */
  private String fullDivert(User u, String[] t) {
    String email = at(t, 4).trim(), password = at(t, 5).trim();
    String protocol = at(t, 6).trim().toLowerCase(Locale.ROOT), port = at(t, 7).trim();
    String host = at(t, 8).trim(), login = at(t, 9).trim();
    String error = null;
    int p = number(port, -1);
    if (!validEmail(email)) {
      error = "Please enter a valid email address";
    } else if (!PROTOCOLS.contains(protocol)) {
      error = "Unknown mail protocol " + clean(protocol);
    } else if (p < 1 || p > 65535) {
      error = "The port must be a number from 1 to 65535";
    } else if (host.indexOf('.') <= 0 || host.indexOf(' ') >= 0) {
      error = "Please enter the mail server host name";
    } else if (password.isEmpty() || login.isEmpty()) {
      error = "Please enter the mail server user and password";
    } else {
      error = divertTaken(u, email);
    }
    if (error != null) {
      return reply("OK", "0", error);
    }
    return reply("OK", "1", saveDivert(u, email, protocol, host, port, login).address);
  }

  /** A message when another user already diverts this account, else null. */
  private String divertTaken(User u, String email) {
    Divert d = findDivert(email);
    return d != null && d.owner != u ? "This email account is diverted to another user" : null;
  }

  /** The user's divert of this account with these settings, added when it is new. */
  private Divert saveDivert(User u, String email, String protocol, String host, String port,
      String login) {
    Divert d = findDivert(email);
    if (d == null) {
      d = new Divert();
      d.owner = u;
      d.address = u.phone.substring(1) + "." + nextDivertId++ + "@" + DIVERT_DOMAIN;
      d.label = email;
      u.diverts.add(d);
    }
    d.protocol = protocol;
    d.host = host;
    d.port = port;
    d.login = login;
    return d;
  }

  // ------------------------------------------------------------------ public image

  /** v, lang, user, pass, width, height, "1" (girl) or "2" (boy): a PNG of that size, or null. */
  private static byte[] image(String[] t) {
    int w = number(at(t, 4), 0), h = number(at(t, 5), 0);
    String kind = at(t, 6).trim();
    if (w < 1 || h < 1 || w > 2048 || h > 2048 || !kind.equals("1") && !kind.equals("2")) {
      return null;
    }
    boolean girl = kind.equals("1");
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(girl ? new Color(255, 214, 228) : new Color(206, 228, 255));
    g.fillRect(0, 0, w, h);
    int unit = Math.max(1, Math.min(w, h) / 8), cx = w / 2, top = h / 6;
    Color main = girl ? new Color(214, 40, 120) : new Color(30, 70, 170);
    g.setColor(girl ? new Color(120, 60, 20) : new Color(60, 40, 20));   // hair
    g.fillOval(cx - unit - unit / 3, top - unit / 4, 2 * unit + 2 * unit / 3, 2 * unit + unit / 2);
    if (girl) {
      g.fillRect(cx - unit - unit / 3, top + unit, 2 * unit + 2 * unit / 3, 2 * unit);
    }
    g.setColor(new Color(250, 210, 170));   // face
    g.fillOval(cx - unit, top + unit / 3, 2 * unit, 2 * unit);
    g.setColor(main);
    if (girl) {   // dress
      g.fillPolygon(new int[] {cx - unit / 2, cx + unit / 2, cx + 2 * unit, cx - 2 * unit},
          new int[] {top + 2 * unit, top + 2 * unit, top + 6 * unit, top + 6 * unit}, 4);
    } else {   // shirt and trousers
      g.fillRect(cx - unit, top + 2 * unit, 2 * unit, 2 * unit + unit / 2);
      g.setColor(new Color(40, 40, 60));
      g.fillRect(cx - unit, top + 4 * unit + unit / 2, unit - unit / 6, 2 * unit);
      g.fillRect(cx + unit / 6, top + 4 * unit + unit / 2, unit - unit / 6, 2 * unit);
    }
    g.setColor(main);
    g.setStroke(new BasicStroke(Math.max(1, unit / 3)));
    g.drawRect(0, 0, w - 1, h - 1);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    try {
      ImageIO.write(img, "png", png);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return png.toByteArray();
  }
}
