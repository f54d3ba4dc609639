/*
 * A stand-in for the irrigation controller device (a direct-connection controller on the LAN), which
 * is not rebuilt here. It serves just what the app's HTTP clients (CaddyHttpClient,
 * ICEthW1CaddyHttpClient) request, in the formats the app's parsing code reads, and keeps its state in
 * memory: what the app posts is what it later reads back, and a started program counts down in real
 * time. Two models: the non-W1 one (10 zones, programs 1-3, run-now program 4) and IC-W1 (11 base
 * zones plus one expansion block of 8 = 19 zones, programs 1-5, run-now program 6, settings.json).
 * Optional HTTP basic auth: 401 with WWW-Authenticate when the user/password don't match.
 *
 *   java stubs/standin/ControllerStandIn.java [--port N] [--model w1|s] [--user U --password P]
 *
 * Endpoints (listening on 127.0.0.1):
 *   GET  status.json       system on/off, sensors, running program/zone and seconds left, zones
 *   GET  programData.json  array of programs: id, allowRun, daysToRun, evenOdd, everyNDays,
 *                          startTimes [5 x {hr,min,isOn}], zoneDuration [{hr,min} per zone]
 *   GET  zoneNames.json    array of zone names
 *   GET  settings.json     (IC-W1 only) maxZones, isMaster, maxZRunTime, zoneNames, expBlocks
 *   POST runSprinklers.htm system on
 *   POST stopSprinklers.htm stop=off: system off and stop; stop=active: end the running zone (next zone)
 *   POST program.htm, runProgram.htm, index.htm (firmware 1.2.171)
 *        pgmNum=N [allowRun=yes|no] [day_Mon..day_Sun=1|0 evenodd=1|0 everyNDays=N]
 *        [stHrI stMinI meridI=am|pm stStatI=1, I=0..4] [zKdurHr zKdurMin] [runNow=true|1]
 *        saves the fields sent (zone times sent replace all zone times), runNow starts program N
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControllerStandIn {
  /** One program as stored; zone and start arrays are indexed from 0 (zone 1, start 0). */
  public static class Program {
    public boolean allowRun;
    public boolean[] days = new boolean[7]; // mon .. sun
    public boolean evenOddUse, isEven;
    public int everyNDays;
    public int[] startHr = new int[5], startMin = new int[5];
    public boolean[] startOn = new boolean[5];
    public int[] zoneMin; // run time of each zone in minutes
  }

  private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
  private static final String[] NAMES = {"Front Lawn", "Back Lawn", "Side Yard", "Garden Beds", "Shrubs",
      "Trees", "Patio Pots", "Drip Line", "Vegetables", "Flower Bed"};

  private final boolean w1;
  private final String user, password;
  private final int maxZones;
  private int totalZones;
  private final List<String> zoneNames = new ArrayList<String>();
  private final Program[] programs;
  private HttpServer server;

  private boolean systemOn = true, raining = false, useMaster = false;
  private double flowRate = 2.5;
  private int maxZRunTime = 120;

  // The running program: its number (0 = none), seconds per zone, current zone (1-based) and end time.
  private int runProgram, runZone;
  private int[] runSecs;
  private long zoneEnd, clockOffset;

  private ControllerStandIn(boolean w1, String user, String password) {
    this.w1 = w1;
    this.user = user;
    this.password = password;
    maxZones = w1 ? 11 : 10;
    totalZones = w1 ? 19 : 10;
    for (int i = 0; i < totalZones; i++) {
      zoneNames.add(i < NAMES.length ? NAMES[i] : "Zone " + (i + 1));
    }
    programs = new Program[w1 ? 6 : 4];
    for (int i = 0; i < programs.length; i++) {
      programs[i] = new Program();
      programs[i].zoneMin = new int[totalZones];
    }
    Program p = programs[0];
    p.allowRun = true;
    p.days[0] = p.days[2] = p.days[4] = true;
    p.startHr[0] = 6;
    p.startOn[0] = true;
    p.zoneMin[0] = 10;
    p.zoneMin[1] = 15;
    p.zoneMin[2] = 5;
  }

  /** Starts a stand-in on 127.0.0.1 (port 0 picks a free port); user null means no auth. */
  public static ControllerStandIn start(int port, boolean w1, String user, String password) throws IOException {
    ControllerStandIn c = new ControllerStandIn(w1, user, password);
    c.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    c.server.createContext("/", ex -> {
      try {
        c.handle(ex);
      } finally {
        ex.close();
      }
    });
    c.server.start();
    return c;
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public boolean isW1() {
    return w1;
  }

  public static void main(String[] args) throws IOException {
    int port = 8080;
    boolean w1 = false;
    String user = null, password = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
      else if (args[i].equals("--model")) w1 = args[i + 1].equalsIgnoreCase("w1");
      else if (args[i].equals("--user")) user = args[i + 1];
      else if (args[i].equals("--password")) password = args[i + 1];
    }
    ControllerStandIn c = start(port, w1, user, password);
    System.out.println("controller stand-in (" + (w1 ? "IC-W1" : "non-W1") + (user != null ? ", basic auth" : "")
        + ") on http://127.0.0.1:" + c.getPort() + "/");
  }

  private void handle(HttpExchange ex) throws IOException {
    Map<String, String> f = form(ex);
    if (user != null && !(user + ":" + password).equals(credentials(ex))) {
      ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"controller\"");
      send(ex, 401, "text/plain", "Unauthorized");
      return;
    }
    String path = ex.getRequestURI().getPath();
    boolean post = ex.getRequestMethod().equals("POST");
    String body = null;
    synchronized (this) {
      advance();
      if (path.endsWith(".json") ? post : path.endsWith(".htm") && !post) {
        send(ex, 405, "text/plain", "Method Not Allowed");
        return;
      }
      switch (path) {
        case "/status.json": body = statusJson(); break;
        case "/programData.json": body = programDataJson(); break;
        case "/zoneNames.json": body = zoneNamesJson(); break;
        case "/settings.json": if (w1) body = settingsJson(); break;
        case "/runSprinklers.htm":
          systemOn = true;
          body = "system on";
          break;
        case "/stopSprinklers.htm":
          if ("off".equals(f.get("stop"))) {
            systemOn = false;
            runProgram = runZone = 0;
            body = "system off";
          } else if ("active".equals(f.get("stop"))) {
            if (runProgram != 0) {
              zoneEnd = now();
              nextZone();
            }
            body = runProgram == 0 ? "stopped" : "zone " + runZone + " running";
          }
          break;
        case "/program.htm":
        case "/runProgram.htm":
        case "/index.htm":
          body = program(f);
          break;
      }
    }
    if (body == null) {
      send(ex, path.endsWith(".htm") ? 400 : 404, "text/plain", "not served: " + path);
    } else {
      send(ex, 200, path.endsWith(".json") ? "application/json" : "text/html", body);
    }
  }

  // Saves the fields sent for program pgmNum and, with runNow, starts it; null when pgmNum is bad.
  private String program(Map<String, String> f) {
    int n = num(f.get("pgmNum"), 0);
    if (n < 1 || n > programs.length) return null;
    Program p = programs[n - 1];
    if (f.containsKey("allowRun")) p.allowRun = "yes".equals(f.get("allowRun"));
    if (f.containsKey("day_Mon")) {
      for (int i = 0; i < 7; i++) p.days[i] = "1".equals(f.get("day_" + DAYS[i]));
      p.evenOddUse = f.containsKey("evenodd");
      if (p.evenOddUse) p.isEven = "1".equals(f.get("evenodd"));
    }
    if (f.containsKey("everyNDays")) p.everyNDays = num(f.get("everyNDays"), 0);
    for (int i = 0; i < 5; i++) {
      if (!f.containsKey("stHr" + i)) continue;
      int hr = num(f.get("stHr" + i), 0) % 12;
      p.startHr[i] = "pm".equals(f.get("merid" + i)) ? hr + 12 : hr;
      p.startMin[i] = num(f.get("stMin" + i), 0);
      p.startOn[i] = i == 0 || "1".equals(f.get("stStat" + i));
    }
    boolean zones = false;
    for (String k : f.keySet()) zones |= k.matches("z\\d+dur(Hr|Min)");
    if (zones) {
      for (int z = 0; z < totalZones; z++) {
        p.zoneMin[z] = num(f.get("z" + (z + 1) + "durHr"), 0) * 60 + num(f.get("z" + (z + 1) + "durMin"), 0);
      }
    }
    String runNow = f.get("runNow");
    if ("true".equals(runNow) || "1".equals(runNow)) {
      runSecs = new int[totalZones];
      for (int z = 0; z < totalZones; z++) runSecs[z] = p.zoneMin[z] * 60;
      runProgram = n;
      runZone = 0;
      zoneEnd = now();
      nextZone();
      return runProgram == 0 ? "program " + n + " has no zone time" : "program " + n + " running";
    }
    return "program " + n + " saved";
  }

  private long now() {
    return System.currentTimeMillis() + clockOffset;
  }

  // Moves past every zone whose time is up.
  private void advance() {
    long now = now();
    while (runProgram != 0 && now >= zoneEnd) nextZone();
  }

  // Starts the next zone with time after the current one, or ends the run.
  private void nextZone() {
    int z = runZone;
    while (z < runSecs.length && runSecs[z] == 0) z++;
    if (z >= runSecs.length) {
      runProgram = runZone = 0;
      return;
    }
    runZone = z + 1;
    zoneEnd += runSecs[z] * 1000L;
  }

  public synchronized String statusJson() {
    advance();
    boolean running = runProgram != 0;
    long zoneLeft = running ? (zoneEnd - now() + 999) / 1000 : 0, progLeft = zoneLeft;
    for (int z = runZone; running && z < runSecs.length; z++) progLeft += runSecs[z];
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    m.put("allowRun", systemOn);
    m.put("maxZones", maxZones);
    if (w1) {
      m.put("totalZones", totalZones);
      m.put("useMaster", useMaster);
    }
    m.put("useSensor1", true);
    m.put("isRaining", raining);
    if (w1) {
      m.put("useSensor2", true);
      m.put("flowRate", running ? flowRate : 0.0);
    }
    m.put("running", running);
    m.put("progNumber", runProgram);
    m.put("zoneNumber", runZone);
    m.put("progSecLeft", progLeft);
    m.put("zoneSecLeft", zoneLeft);
    if (running) {
      List<Object> zones = new ArrayList<Object>();
      for (int z = 0; z < runSecs.length; z++) {
        Map<String, Object> zone = time(runSecs[z] / 60);
        if (w1) zone.put("isRun", runSecs[z] > 0);
        zones.add(zone);
      }
      m.put("zones", zones);
    }
    return json(m);
  }

  public synchronized String programDataJson() {
    List<Object> list = new ArrayList<Object>();
    for (int i = 0; i < programs.length; i++) {
      Program p = programs[i];
      Map<String, Object> m = new LinkedHashMap<String, Object>(), days = new LinkedHashMap<String, Object>();
      m.put("id", i + 1);
      m.put("allowRun", p.allowRun);
      for (int d = 0; d < 7; d++) days.put(DAYS[d].toLowerCase(), p.days[d]);
      m.put("daysToRun", days);
      Map<String, Object> evenOdd = new LinkedHashMap<String, Object>();
      evenOdd.put("isEven", p.isEven);
      evenOdd.put("isUse", p.evenOddUse);
      m.put("evenOdd", evenOdd);
      m.put("everyNDays", p.everyNDays);
      List<Object> starts = new ArrayList<Object>(), durations = new ArrayList<Object>();
      for (int s = 0; s < 5; s++) {
        Map<String, Object> start = new LinkedHashMap<String, Object>();
        start.put("hr", p.startHr[s]);
        start.put("min", p.startMin[s]);
        start.put("isOn", p.startOn[s]);
        starts.add(start);
      }
      m.put("startTimes", starts);
      for (int z = 0; z < totalZones; z++) durations.add(time(p.zoneMin[z]));
      m.put("zoneDuration", durations);
      list.add(m);
    }
    return json(list);
  }

  public synchronized String zoneNamesJson() {
    return json(zoneNames);
  }

  public synchronized String settingsJson() {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    m.put("maxZones", maxZones);
    m.put("isMaster", useMaster ? 1 : 0);
    m.put("maxZRunTime", maxZRunTime);
    m.put("zoneNames", zoneNames);
    List<Object> blocks = new ArrayList<Object>();
    for (int z = maxZones; z < totalZones; z += 8) {
      Map<String, Object> block = new LinkedHashMap<String, Object>();
      block.put("zones", Math.min(8, totalZones - z));
      blocks.add(block);
    }
    m.put("expBlocks", blocks);
    return json(m);
  }

  public synchronized boolean isSystemOn() {
    return systemOn;
  }

  public synchronized boolean isRunning() {
    advance();
    return runProgram != 0;
  }

  /** Number of the running program (0 when none). */
  public synchronized int getRunningProgram() {
    advance();
    return runProgram;
  }

  /** Number of the running zone, 1-based (0 when none). */
  public synchronized int getRunningZone() {
    advance();
    return runZone;
  }

  /** Program n (1-based), live: tests may read or preset it. */
  public synchronized Program getProgram(int n) {
    return programs[n - 1];
  }

  /** Zone names, live: tests may read or change them. */
  public synchronized List<String> getZoneNames() {
    return zoneNames;
  }

  /** (IC-W1) Adds an expansion block of 8 zones, named "Zone N", with no run time in any program. */
  public synchronized void addExpansionBlock() {
    totalZones += 8;
    while (zoneNames.size() < totalZones) zoneNames.add("Zone " + (zoneNames.size() + 1));
    for (Program p : programs) p.zoneMin = java.util.Arrays.copyOf(p.zoneMin, totalZones);
  }

  public synchronized void setRaining(boolean raining) {
    this.raining = raining;
  }

  /** Moves the stand-in's clock ahead, so a running program counts down without waiting. */
  public synchronized void elapse(int seconds) {
    clockOffset += seconds * 1000L;
    advance();
  }

  private static Map<String, Object> time(int minutes) {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    m.put("hr", minutes / 60);
    m.put("min", minutes % 60);
    return m;
  }

  private static String json(Object v) {
    StringBuilder b = new StringBuilder();
    if (v instanceof Map) {
      b.append('{');
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        if (b.length() > 1) b.append(',');
        b.append(json(e.getKey())).append(':').append(json(e.getValue()));
      }
      b.append('}');
    } else if (v instanceof List) {
      b.append('[');
      for (Object o : (List<?>) v) {
        if (b.length() > 1) b.append(',');
        b.append(json(o));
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

  // Query string and form-encoded body, merged.
  private static Map<String, String> form(HttpExchange ex) throws IOException {
    Map<String, String> m = new HashMap<String, String>();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String s : new String[] {ex.getRequestURI().getRawQuery(), body}) {
      if (s == null) continue;
      for (String pair : s.split("&")) {
        if (pair.isEmpty()) continue;
        int i = pair.indexOf('=');
        String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
        m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
      }
    }
    return m;
  }

  private static String credentials(HttpExchange ex) {
    String h = ex.getRequestHeaders().getFirst("Authorization");
    if (h == null || !h.startsWith("Basic ")) return null;
    return new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
  }

  private static int num(String s, int dflt) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return dflt;
    }
  }

  private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    ex.sendResponseHeaders(code, bytes.length);
    OutputStream out = ex.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
