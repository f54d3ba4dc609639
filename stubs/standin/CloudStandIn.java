/*
 * A stand-in for the cloud service (which commands real controllers over the internet and is not
 * rebuilt here). It serves just the endpoints the app's CloudAPIController.CloudService calls, in the
 * JSON shapes of the app's model classes, and keeps everything in memory: one user, one account, one
 * location with two controllers, S1 (type id 0, 10 zones, programs 1-3, run-now program 4) and W1
 * (type id 1, 11 zones plus one expansion block of 8 = 19 zones, flow sensor, programs 1-5, run-now
 * program 6). What the app posts is what it later reads back; a program posted with runNow=true
 * starts, and its time left counts down in real time.
 *
 *   java stubs/standin/CloudStandIn.java [port [user password]]     (defaults 8090 user@example.com secret)
 *
 * It is a small HTTP/1.1 server on a plain socket (127.0.0.1, one request per connection) rather than
 * com.sun.net.httpserver, because that one sends header names as "Set-cookie" and the app only takes
 * a cookie from a header named exactly "Set-Cookie".
 *
 * Endpoints (form fields for POST; every one but the /auth ones needs the ci_session cookie, without
 * it the answer is a 302 to /auth/login, an HTML page):
 *   POST /auth/loginJSON  login, password: 200 {login_by_username,login_by_email,use_recaptcha,errors,
 *                         show_recaptcha} with Set-Cookie ci_session=...; wrong pair: 403, errors filled
 *   GET  /auth/login      the HTML login page
 *   GET  /auth/logout     ends the session named by the cookie, then 302 to /auth/login
 *   GET  /account/accounts                      [{accountId, ownerEmail}]
 *   GET  /location/locations/{accountId}        [{locationId, locationName}]
 *   GET  /controller/getControllersByLocation/{locationId}
 *                         [{controllerId, controllerName, controllerType {controllerTypeId, controllerTypeName}}]
 *   GET  /controller/getControllerStatus/{id}   status (S1ControllerStatus / W1ControllerStatus fields);
 *                         running, progNumber, zoneNumber, zoneSecLeft, progSecLeft, and zones
 *                         [{hr,min,isOn} per zone of the running program, empty when none runs]
 *   GET  /controller/getSettings/{id}           S1ControllerSettings / W1ControllerSettings fields
 *   GET  /controller/getProgram/{id}/{n}        {id, controllerId, programNumber, allowRun, runNow,
 *                         daysToRun {mon..sun}, evenOdd {isEven,isUse}, everyNDays,
 *                         startTimes [5 x {hr,min,isOn}], zoneDuration [{hr,min} per zone]}
 *   POST /controller/updateProgram  controllerId, programNumber, and any of allowRun, runNow,
 *                         everyNDays, daysToRun[mon].., evenOdd[isEven], evenOdd[isUse],
 *                         startTimes[i][hr|min|isOn], zoneDuration[i][hr|min]: stores the fields sent
 *                         (zones past the controller's count are dropped); runNow=true starts it
 *   POST /controller/turnON, /controller/turnOFF  controllerId: system on / off (off stops a run)
 *   POST /controller/stopActiveZone  controllerId: ends the running zone, the next one starts
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudStandIn {
  public static final String DEFAULT_USER = "user@example.com", DEFAULT_PASSWORD = "secret";
  public static final int ACCOUNT_ID = 7, LOCATION_ID = 30, S1_ID = 101, W1_ID = 102;

  /** One program as stored; zone and start arrays are indexed from 0 (zone 1, start 0). */
  public static class Program {
    public final int id, number;
    public boolean allowRun, runNow;
    public boolean[] days = new boolean[7]; // mon .. sun
    public boolean isEven, isUse;
    public int everyNDays;
    public int[] startHr = new int[5], startMin = new int[5];
    public boolean[] startOn = new boolean[5];
    public int[] zoneMin; // run time of each zone in minutes

    Program(int id, int number, int zones) {
      this.id = id;
      this.number = number;
      zoneMin = new int[zones];
    }
  }

  /** One controller with its settings, programs (the last is the run-now one) and run state. */
  public static class Controller {
    public final int id, typeId;
    public int maxZones; // what status and settings report; a test may lower it
    public int totalZones; // tests may lower it (W1: 12 makes the master zone the last one)
    public final String name;
    public final List<String> zoneNames = new ArrayList<String>();
    public final Program[] programs;
    public boolean systemOn = true, raining = false, useSensor1 = true, useSensor2, useMaster = false;
    public double flowRate; // flow while a zone runs (W1)
    public int maxZRunTime = 120;
    public long lastAccess; // when the controller last reached the service, seconds
    // The running program: its number (0 = none), seconds per zone, current zone (1-based), end time.
    int runProgram, runZone;
    int[] runSecs;
    long zoneEnd, wateredMillis, lastTick;

    Controller(int id, int typeId, String name, int maxZones, int totalZones, int programs, int firstProgramId) {
      this.id = id;
      this.typeId = typeId;
      this.name = name;
      this.maxZones = maxZones;
      this.totalZones = totalZones;
      for (int i = 0; i < totalZones; i++) {
        zoneNames.add(i < NAMES.length ? NAMES[i] : "Zone " + (i + 1));
      }
      this.programs = new Program[programs];
      for (int i = 0; i < programs; i++) {
        this.programs[i] = new Program(firstProgramId + i, i + 1, totalZones);
      }
      Program p = this.programs[0];
      p.allowRun = true;
      p.days[0] = p.days[2] = p.days[4] = true;
      p.startHr[0] = 6;
      p.startOn[0] = true;
      p.zoneMin[0] = 10;
      p.zoneMin[1] = 15;
      p.zoneMin[2] = 5;
    }

    boolean isW1() {
      return typeId == 1;
    }
  }

  private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
  private static final String[] NAMES = {"Front Lawn", "Back Lawn", "Side Yard", "Garden Beds", "Shrubs",
      "Trees", "Patio Pots", "Drip Line", "Vegetables", "Flower Bed"};
  private static final String LOGIN_PAGE = "<!DOCTYPE html>\n<html><head><title>Sign in</title></head><body>\n"
      + "<form method=\"post\" action=\"/auth/login\"><input name=\"login\"><input name=\"password\" type=\"password\">"
      + "<button>Sign in</button></form>\n</body></html>\n";

  private final String user, password;
  private final Map<Integer, Controller> controllers = new LinkedHashMap<Integer, Controller>();
  private final Set<String> sessions = new HashSet<String>();
  private final SecureRandom random = new SecureRandom();
  private long clockOffset;
  private ServerSocket socket;

  public CloudStandIn(String user, String password) {
    this.user = user;
    this.password = password;
    controllers.put(S1_ID, new Controller(S1_ID, 0, "Garden S1", 10, 10, 4, 1));
    Controller w1 = new Controller(W1_ID, 1, "Backyard W1", 11, 19, 6, 5);
    w1.useSensor2 = true;
    w1.flowRate = 2.5;
    controllers.put(W1_ID, w1);
  }

  /** Starts a stand-in with the default user and password on 127.0.0.1 (port 0 picks a free port). */
  public static CloudStandIn start(int port) throws IOException {
    return start(port, DEFAULT_USER, DEFAULT_PASSWORD);
  }

  public static CloudStandIn start(int port, String user, String password) throws IOException {
    CloudStandIn c = new CloudStandIn(user, password);
    c.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(c::accept, "cloud-stand-in");
    t.setDaemon(true);
    t.start();
    return c;
  }

  public void stop() throws IOException {
    socket.close();
  }

  public int getPort() {
    return socket.getLocalPort();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
    CloudStandIn c = args.length > 2 ? start(port, args[1], args[2]) : start(port);
    System.out.println("cloud stand-in on http://127.0.0.1:" + c.getPort() + " (user " + c.user + ")");
    Thread.currentThread().join();
  }

  private void accept() {
    while (true) {
      final Socket s;
      try {
        s = socket.accept();
      } catch (IOException e) {
        return; // closed by stop()
      }
      Thread t = new Thread(() -> serve(s));
      t.setDaemon(true);
      t.start();
    }
  }

  /** A reply: status, content type, body and extra headers. */
  private static class Reply {
    final int code;
    final String type, body;
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    Reply(int code, String type, String body) {
      this.code = code;
      this.type = type;
      this.body = body;
    }
  }

  private void serve(Socket s) {
    try (Socket sock = s) {
      sock.setSoTimeout(10000);
      InputStream in = new BufferedInputStream(sock.getInputStream());
      OutputStream out = sock.getOutputStream();
      String[] request = line(in).split(" ");
      if (request.length < 2) return;
      Map<String, List<String>> headers = new HashMap<String, List<String>>();
      for (String h = line(in); !h.isEmpty(); h = line(in)) {
        int i = h.indexOf(':');
        if (i > 0) {
          headers.computeIfAbsent(h.substring(0, i).trim().toLowerCase(), k -> new ArrayList<String>())
              .add(h.substring(i + 1).trim());
        }
      }
      if ("100-continue".equalsIgnoreCase(first(headers, "expect"))) {
        out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
      }
      String length = first(headers, "content-length");
      byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
      String target = request[1];
      int q = target.indexOf('?');
      Reply r = handle(request[0], q < 0 ? target : target.substring(0, q),
          form(new String(body, StandardCharsets.UTF_8)), session(headers.get("cookie")));
      byte[] bytes = r.body.getBytes(StandardCharsets.UTF_8);
      StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code + " " + reason(r.code) + "\r\n");
      head.append("Content-Type: ").append(r.type).append("; charset=UTF-8\r\n");
      head.append("Content-Length: ").append(bytes.length).append("\r\n");
      for (Map.Entry<String, String> e : r.headers.entrySet()) {
        head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
      }
      head.append("Connection: close\r\n\r\n");
      out.write(head.toString().getBytes(StandardCharsets.UTF_8));
      out.write(bytes);
      out.flush();
    } catch (IOException | RuntimeException e) {
      // the client went away or sent something that is not HTTP; nothing to answer
    }
  }

  private synchronized Reply handle(String method, String path, Map<String, String> f, String session) {
    boolean post = method.equals("POST");
    if (post && path.equals("/auth/loginJSON")) {
      return login(f.get("login"), f.get("password"));
    }
    if (!post && path.equals("/auth/login")) {
      return new Reply(200, "text/html", LOGIN_PAGE);
    }
    if (!post && path.equals("/auth/logout")) {
      sessions.remove(session);
      return redirect();
    }
    if (session == null || !sessions.contains(session)) {
      return redirect();
    }
    String[] p = path.substring(1).split("/");
    if (!post && path.equals("/account/accounts")) {
      List<Object> accounts = new ArrayList<Object>();
      accounts.add(map("accountId", String.valueOf(ACCOUNT_ID), "ownerEmail", user));
      return json(accounts);
    }
    if (!post && p.length == 3 && p[0].equals("location") && p[1].equals("locations")) {
      List<Object> locations = new ArrayList<Object>();
      if (p[2].equals(String.valueOf(ACCOUNT_ID))) {
        locations.add(map("locationId", String.valueOf(LOCATION_ID), "locationName", "Home"));
      }
      return json(locations);
    }
    if (!post && p.length == 3 && p[0].equals("controller") && p[1].equals("getControllersByLocation")) {
      List<Object> list = new ArrayList<Object>();
      if (p[2].equals(String.valueOf(LOCATION_ID))) {
        for (Controller c : controllers.values()) {
          list.add(map("controllerId", c.id, "controllerName", c.name,
              "controllerType", map("controllerTypeId", c.typeId, "controllerTypeName", c.isW1() ? "IC-W1" : "IC-ETH-S1")));
        }
      }
      return json(list);
    }
    Controller c = null;
    if (!post && p.length >= 3 && p[0].equals("controller")) c = controllers.get(num(p[2], -1));
    if (post && p.length == 2 && p[0].equals("controller")) c = controllers.get(num(f.get("controllerId"), -1));
    if (c == null) return new Reply(404, "application/json", "{\"success\":false}");
    advance(c);
    String action = p[1];
    if (!post && p.length == 3 && action.equals("getControllerStatus")) return json(status(c));
    if (!post && p.length == 3 && action.equals("getSettings")) return json(settings(c));
    if (!post && p.length == 4 && action.equals("getProgram")) {
      int n = num(p[3], 0);
      if (n < 1 || n > c.programs.length) return new Reply(404, "application/json", "{\"success\":false}");
      return json(program(c, c.programs[n - 1]));
    }
    if (post && action.equals("updateProgram")) {
      int n = num(f.get("programNumber"), 0);
      if (n < 1 || n > c.programs.length) return new Reply(404, "application/json", "{\"success\":false}");
      updateProgram(c, c.programs[n - 1], f);
    } else if (post && action.equals("turnON")) {
      c.systemOn = true;
    } else if (post && action.equals("turnOFF")) {
      c.systemOn = false;
      c.runProgram = c.runZone = 0;
    } else if (post && action.equals("stopActiveZone")) {
      if (c.runProgram != 0) {
        c.zoneEnd = now();
        nextZone(c);
      }
    } else {
      return new Reply(404, "application/json", "{\"success\":false}");
    }
    return json(map("success", true));
  }

  private Reply login(String login, String pass) {
    boolean ok = user.equals(login) && password.equals(pass);
    List<Object> errors = new ArrayList<Object>();
    if (!ok) errors.add("Incorrect login or password");
    Reply r = new Reply(ok ? 200 : 403, "application/json", toJson(map("login_by_username", false,
        "login_by_email", true, "use_recaptcha", false, "errors", errors, "show_recaptcha", false)));
    if (ok) {
      byte[] token = new byte[16];
      random.nextBytes(token);
      StringBuilder id = new StringBuilder();
      for (byte b : token) id.append(String.format("%02x", b));
      sessions.add(id.toString());
      r.headers.put("Set-Cookie", "ci_session=" + id + "; Path=/");
    }
    return r;
  }

  private static Reply redirect() {
    Reply r = new Reply(302, "text/html", "");
    r.headers.put("Location", "/auth/login");
    return r;
  }

  // Stores the fields sent; with runNow=true the program starts.
  private void updateProgram(Controller c, Program p, Map<String, String> f) {
    if (f.containsKey("allowRun")) p.allowRun = bool(f.get("allowRun"));
    if (f.containsKey("runNow")) p.runNow = bool(f.get("runNow"));
    if (f.containsKey("everyNDays")) p.everyNDays = num(f.get("everyNDays"), 0);
    for (int i = 0; i < 7; i++) {
      String k = "daysToRun[" + DAYS[i] + "]";
      if (f.containsKey(k)) p.days[i] = bool(f.get(k));
    }
    if (f.containsKey("evenOdd[isEven]")) p.isEven = bool(f.get("evenOdd[isEven]"));
    if (f.containsKey("evenOdd[isUse]")) p.isUse = bool(f.get("evenOdd[isUse]"));
    for (int i = 0; i < 5; i++) {
      String k = "startTimes[" + i + "]";
      if (f.containsKey(k + "[hr]")) p.startHr[i] = num(f.get(k + "[hr]"), 0);
      if (f.containsKey(k + "[min]")) p.startMin[i] = num(f.get(k + "[min]"), 0);
      if (f.containsKey(k + "[isOn]")) p.startOn[i] = bool(f.get(k + "[isOn]"));
    }
    for (int z = 0; z < c.totalZones; z++) {
      String k = "zoneDuration[" + z + "]";
      if (f.containsKey(k + "[hr]") || f.containsKey(k + "[min]")) {
        p.zoneMin[z] = num(f.get(k + "[hr]"), 0) * 60 + num(f.get(k + "[min]"), 0);
      }
    }
    if (p.runNow) {
      c.runSecs = new int[c.totalZones];
      for (int z = 0; z < c.totalZones; z++) c.runSecs[z] = p.zoneMin[z] * 60;
      c.runProgram = p.number;
      c.runZone = 0;
      c.zoneEnd = now();
      nextZone(c);
    }
  }

  private long now() {
    return System.currentTimeMillis() + clockOffset;
  }

  // Moves past every zone whose time is up and counts the time watered.
  private void advance(Controller c) {
    long now = now();
    while (c.runProgram != 0 && now >= c.zoneEnd) {
      c.wateredMillis += c.zoneEnd - c.lastTick;
      c.lastTick = c.zoneEnd;
      nextZone(c);
    }
    if (c.runProgram != 0) c.wateredMillis += now - c.lastTick;
    c.lastTick = now;
    c.lastAccess = now / 1000;
  }

  // Starts the next zone with time after the current one, or ends the run.
  private void nextZone(Controller c) {
    int z = c.runZone;
    while (z < c.runSecs.length && c.runSecs[z] == 0) z++;
    if (z >= c.runSecs.length) {
      c.runProgram = c.runZone = 0;
      return;
    }
    c.runZone = z + 1;
    c.zoneEnd += c.runSecs[z] * 1000L;
  }

  private Map<String, Object> status(Controller c) {
    boolean running = c.runProgram != 0;
    long zoneLeft = running ? (c.zoneEnd - now() + 999) / 1000 : 0, progLeft = zoneLeft;
    for (int z = c.runZone; running && z < c.runSecs.length; z++) progLeft += c.runSecs[z];
    List<Object> zones = new ArrayList<Object>();
    for (int z = 0; running && z < c.runSecs.length; z++) {
      Map<String, Object> t = time(c.runSecs[z] / 60);
      t.put("isOn", c.runSecs[z] > 0);
      zones.add(t);
    }
    Map<String, Object> m = map("controllerId", String.valueOf(c.id), "lastAccess", c.lastAccess,
        "settingsChanged", false, "programChanged", false, "isRunNow", running, "isStopZone", false,
        "progNumber", c.runProgram, "zoneNumber", c.runZone, "running", running, "allowRun", c.systemOn,
        "useSensor1", c.useSensor1);
    if (c.isW1()) {
      double seconds = c.wateredMillis / 1000.0;
      m.putAll(map("useSensor2", c.useSensor2, "flowRate", running ? c.flowRate : 0.0,
          "flowVolumeSec", (long) seconds, "flowVolume", c.flowRate * seconds, "useMaster", c.useMaster));
    }
    m.putAll(map("isRaining", c.raining, "zoneSecLeft", zoneLeft, "progSecLeft", progLeft, "maxZones", c.maxZones));
    if (c.isW1()) m.put("totalZones", c.totalZones);
    Date d = new Date(now());
    m.putAll(map("mDateTime", map("date", new SimpleDateFormat("yyyy-MM-dd").format(d),
        "time", new SimpleDateFormat("HH:mm:ss").format(d)), "accessOffset", 0, "expBlocks", blocks(c), "zones", zones));
    return m;
  }

  private Map<String, Object> settings(Controller c) {
    Map<String, Object> m = map("icVersion", c.isW1() ? "IC-W1 1.0.12" : "IC-ETH-S1 2.1.4", "isNTP", true, "isDST", false,
        "ntpServer", "pool.ntp.org", "timezone", -5.0);
    if (c.isW1()) m.put("ssid", "garden");
    m.put("hostname", "controller" + c.id);
    if (c.isW1()) m.put("isDHCP", true);
    m.putAll(map("httpPort", 80, "ipAddress", "192.168.1." + (c.id % 100 + 20), "netMask", "255.255.255.0",
        "gateway", "192.168.1.1", "expBlocks", blocks(c), "zNames", c.zoneNames, "isAuth", false,
        "maxZones", c.maxZones));
    if (c.isW1()) m.putAll(map("volPerPulse", 1.0, "volUnit", "Gallons"));
    m.putAll(map("maxZRunTime", c.maxZRunTime, "useSensor1", c.useSensor1));
    if (c.isW1()) m.put("isSensor1Open", false);
    m.putAll(map("useSensor2", c.useSensor2, "useMaster", c.useMaster, "maxProgs", c.programs.length - 1));
    return m;
  }

  private static List<Object> blocks(Controller c) {
    List<Object> blocks = new ArrayList<Object>();
    if (c.totalZones > c.maxZones) {
      blocks.add(map("id", "1", "name", "SN1", "zones", c.totalZones - c.maxZones, "status", 1));
    }
    return blocks;
  }

  private static Map<String, Object> program(Controller c, Program p) {
    Map<String, Object> days = new LinkedHashMap<String, Object>();
    for (int i = 0; i < 7; i++) days.put(DAYS[i], p.days[i]);
    List<Object> starts = new ArrayList<Object>();
    for (int i = 0; i < 5; i++) {
      Map<String, Object> t = time(p.startHr[i] * 60 + p.startMin[i]);
      t.put("isOn", p.startOn[i]);
      starts.add(t);
    }
    List<Object> zones = new ArrayList<Object>();
    for (int z = 0; z < p.zoneMin.length; z++) zones.add(time(p.zoneMin[z]));
    return map("id", p.id, "controllerId", c.id, "programNumber", p.number, "allowRun", p.allowRun,
        "runNow", p.runNow, "daysToRun", days, "evenOdd", map("isEven", p.isEven, "isUse", p.isUse),
        "everyNDays", p.everyNDays, "startTimes", starts, "zoneDuration", zones);
  }

  // ---- for tests ----

  /** Controller by id (S1_ID, W1_ID), live: tests may read or preset it. */
  public synchronized Controller getController(int id) {
    return controllers.get(id);
  }

  /** Program n (1-based; the last is the run-now one) of a controller, live. */
  public synchronized Program getProgram(int controllerId, int n) {
    return controllers.get(controllerId).programs[n - 1];
  }

  /** The status as getControllerStatus would answer it now, as a map of the JSON fields. */
  public synchronized Map<String, Object> getStatus(int controllerId) {
    Controller c = controllers.get(controllerId);
    advance(c);
    return status(c);
  }

  public synchronized boolean isSystemOn(int controllerId) {
    return controllers.get(controllerId).systemOn;
  }

  public synchronized boolean isRunning(int controllerId) {
    return getRunningProgram(controllerId) != 0;
  }

  /** Number of the running program (0 when none). */
  public synchronized int getRunningProgram(int controllerId) {
    advance(controllers.get(controllerId));
    return controllers.get(controllerId).runProgram;
  }

  /** Number of the running zone, 1-based (0 when none). */
  public synchronized int getRunningZone(int controllerId) {
    advance(controllers.get(controllerId));
    return controllers.get(controllerId).runZone;
  }

  /** Whether any session is open (a login succeeded and was not logged out). */
  public synchronized boolean hasSession() {
    return !sessions.isEmpty();
  }

  /** Forgets every session, as the service does when sessions expire: the next call gets the login redirect. */
  public synchronized void endSessions() {
    sessions.clear();
  }

  /** Moves the stand-in's clock ahead, so a running program counts down without waiting. */
  public synchronized void elapse(int seconds) {
    for (Controller c : controllers.values()) advance(c);
    clockOffset += seconds * 1000L;
    for (Controller c : controllers.values()) advance(c);
  }

  // ---- helpers ----

  private static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  private static Map<String, Object> time(int minutes) {
    return map("hr", minutes / 60, "min", minutes % 60);
  }

  private static Reply json(Object v) {
    return new Reply(200, "application/json", toJson(v));
  }

  private static String toJson(Object v) {
    StringBuilder b = new StringBuilder();
    if (v instanceof Map) {
      b.append('{');
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        if (b.length() > 1) b.append(',');
        b.append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
      }
      b.append('}');
    } else if (v instanceof List) {
      b.append('[');
      for (Object o : (List<?>) v) {
        if (b.length() > 1) b.append(',');
        b.append(toJson(o));
      }
      b.append(']');
    } else if (v instanceof String) {
      b.append('"');
      for (char c : ((String) v).toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    } else {
      b.append(v);
    }
    return b.toString();
  }

  // Form-encoded body.
  private static Map<String, String> form(String body) {
    Map<String, String> m = new HashMap<String, String>();
    for (String pair : body.split("&")) {
      if (pair.isEmpty()) continue;
      int i = pair.indexOf('=');
      String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
      m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return m;
  }

  // The ci_session value among the Cookie headers (the app sends each cookie as its own header).
  private static String session(List<String> cookies) {
    if (cookies == null) return null;
    for (String header : cookies) {
      for (String cookie : header.split(";")) {
        String[] kv = cookie.trim().split("=", 2);
        if (kv.length == 2 && kv[0].equals("ci_session")) return kv[1];
      }
    }
    return null;
  }

  private static String first(Map<String, List<String>> headers, String name) {
    List<String> v = headers.get(name);
    return v == null ? null : v.get(0);
  }

  private static String line(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
      if (c != '\r') b.write(c);
    }
    return b.toString(StandardCharsets.ISO_8859_1);
  }

  private static String reason(int code) {
    switch (code) {
      case 200: return "OK";
      case 302: return "Found";
      case 403: return "Forbidden";
      default: return "Not Found";
    }
  }

  private static boolean bool(String s) {
    return "true".equals(s) || "1".equals(s);
  }

  private static int num(String s, int dflt) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return dflt;
    }
  }
}
