/*
 * Drives the sketch end to end: start() launches three meter processes on serial device paths,
 * records Serial.list(), registers Snapshot so each finished frame is copied into shot, and starts
 * the sketch. Tests change the sketch through click() and send(), which both wait on the shots
 * counter before checks read pixels with px() or any() or read the sketch's fields. The sketch and
 * the meters are shared by all tests, which run in method-name order with off() disconnecting
 * before each, so port state can carry over from earlier tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;
import org.junit.jupiter.api.*;
import processing.core.*;
import processing.event.MouseEvent;
import processing.serial.Serial;

// Runs the sketch under a display (xvfb-run) with two stand-in meters, stubs/meter, as root.
@TestMethodOrder(MethodOrderer.MethodName.class)
public class METROPWR_43_NEW_OKTest {
  static final String PORT = "/dev/ttyUSB8", FRESH = "/dev/ttyUSB9", GONE = "/dev/ttyUSB99";
  static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, YELLOW = 0xFFFF00;
  /**
   * Writers to each meter process's standard input, keyed by device path; send() writes packets
   * here.
   */
  static final Map<String, Writer> meters = new HashMap<>();
  /**
   * Captured once after all three meters exist, so indexes here match the sketch's port list at
   * start.
   */
  static List<String> ports;
  static METROPWR_43_NEW_OK sketch = new METROPWR_43_NEW_OK();
  static PImage shot;
  /**
   * Counts finished frames; only post() on the sketch's thread increments it, and frames() polls
   * it from the test thread.
   */
  static volatile int shots;

  // Copies each frame once draw() has finished it, so a check never sees half a frame.
  public static class Snapshot {
    /**
     * get() copies the whole window, so checks read a finished frame while the next one is drawn.
     */
    public void post() {
      shot = sketch.get();
      shots++;
    }
  }

  @BeforeAll
  static void start() throws Exception {
    for (String port : List.of(PORT, FRESH, GONE)) {
      Process meter = new ProcessBuilder("stubs/meter", port).start();
      // Blocks until the meter writes its first line to stderr, so Serial.list() below sees the
      // device.
      new BufferedReader(new InputStreamReader(meter.getErrorStream())).readLine(); // port ready
      meters.put(port, new OutputStreamWriter(meter.getOutputStream()));
    }
    ports = Arrays.asList(Serial.list());
    sketch.registerMethod("post", new Snapshot());
    PApplet.runSketch(new String[] {"METROPWR_43_NEW_OK"}, sketch);
    // Ten frames give setup() and the first draws time before any test reads state.
    frames(10);
  }

  // Started by job1StartsWithNoSerialPort with an empty /dev: tells what the first frame shows.
  public static void main(String[] args) throws Exception {
    try {
      sketch.registerMethod("post", new Snapshot());
      PApplet.runSketch(new String[] {"METROPWR_43_NEW_OK"}, sketch);
      frames(1);
      // The test reads only this first stdout line.
      System.out.println(sketch.num_serial_ports + " ports, box '" + sketch.serial_list + "'");
    } finally {
      // Exits even on failure so the child JVM ends and the parent's readLine() returns.
      System.exit(0);
    }
  }

  @AfterAll
  static void stop() throws IOException {
    // Closing each writer ends the meter's input.
    for (Writer meter : meters.values()) meter.close();
  }

  @BeforeEach
  void off() throws Exception {
    // Leaves each test starting with no open port, whatever the previous test left.
    if (sketch.serial_port != null) click(sketch.btn_serial_disconnect);
  }

  static void frames(int n) throws InterruptedException {
    // Waits for n more frames than seen now, polling every 5 ms; with 20 s gone and too few
    // frames, the assertion fails.
    int end = shots + n;
    for (long stop = System.currentTimeMillis() + 20000; shots < end; Thread.sleep(5))
      assertTrue(System.currentTimeMillis() < stop, "the sketch stopped drawing");
  }

  static void click(METROPWR_43_NEW_OK.Button b) throws InterruptedException {
    // Only a PRESS is posted, at the button's centre: a button at x=10 with w=40 is pressed at
    // x=30.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0,
        (int) (b.x + b.w / 2), (int) (b.y + b.h / 2), PConstants.LEFT, 1));
    // The first counted frame may have begun before the press, so two are awaited to capture a
    // frame drawn after it.
    frames(2);
  }

  static void on(String port) throws InterruptedException {
    // Steps the selection with the arrow buttons until it matches the port's index in the list
    // captured at start.
    int i = ports.indexOf(port);
    while (sketch.serial_list_index < i) click(sketch.btn_serial_dn);
    while (sketch.serial_list_index > i) click(sketch.btn_serial_up);
    click(sketch.btn_serial_connect);
  }

  static void send(String port, String packet) throws Exception {
    meters.get(port).write(packet + "\n");
    meters.get(port).flush();
    // The pause lets the serial bytes arrive before frames are awaited.
    Thread.sleep(300);
    frames(2);
  }

  static void send(String packet) throws Exception {
    send(PORT, packet);
  }

  static int px(int x, int y) {
    // Drops alpha so results compare with the 24-bit constants.
    return shot.get(x, y) & 0xFFFFFF;
  }

  // True when a pixel in the area is near rgb, as anti-aliased text is.
  static boolean any(int rgb, int x0, int y0, int x1, int y1) {
    for (int x = x0; x < x1; x++)
      for (int y = y0; y < y1; y++) {
        int p = px(x, y), d = 0;
        // Largest difference over the three 8-bit channels: 0xB0B0B0 against 0xC8C8C8 gives 0x18,
        // under 0x1C, so it matches.
        for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs((p >> s & 255) - (rgb >> s & 255)));
        if (d < 0x1C) return true;
      }
    return false;
  }

  @Test
  void job1StartLoadsPanelAndDrawsPortBoxAndButtons() {
    assertEquals(800, sketch.width);
    assertEquals(427, sketch.height);
    for (PFont font : new PFont[] {sketch.font1, sketch.font2, sketch.font3, sketch.font4, sketch.font5})
      assertNotNull(font);
    assertEquals(800, sketch.img.width);
    assertEquals(ports.get(0), sketch.serial_list);
    assertEquals(ports.size(), sketch.num_serial_ports);
    for (METROPWR_43_NEW_OK.Button b : new METROPWR_43_NEW_OK.Button[] {sketch.btn_serial_up,
        sketch.btn_serial_dn, sketch.btn_serial_connect, sketch.btn_serial_disconnect}) {
      // Two pixels below each button's top edge, at its centre, must be exactly this grey.
      assertEquals(0x3C3C3C, px((int) (b.x + b.w / 2), (int) b.y + 2));
      assertTrue(any(0xC8C8C8, (int) b.x, (int) b.y, (int) (b.x + b.w), (int) (b.y + b.h)));
    }
    assertTrue(any(0xC8C8C8, 200, 356, 253, 376));
  }

  @Test
  void job1StartsWithNoSerialPort() throws Exception {
    // As root: a private, empty /dev leaves Serial.list() empty for a second sketch.
    Process sketch = new ProcessBuilder("unshare", "-m", "sh", "-c",
        "mount -t tmpfs tmpfs /dev && exec java -cp \"$0\" METROPWR_43_NEW_OKTest",
        System.getProperty("java.class.path")).start();
    assertEquals("0 ports, box ''",
        new BufferedReader(new InputStreamReader(sketch.getInputStream())).readLine());
  }

  @Test
  void job2PickPortStaysInsideList() throws Exception {
    // One click more than the list can move: with 3 ports the index goes 1, 2, 2.
    for (int i = 1; i <= ports.size(); i++) {
      click(sketch.btn_serial_dn);
      assertEquals(Math.min(i, ports.size() - 1), sketch.serial_list_index);
    }
    assertEquals(ports.get(ports.size() - 1), sketch.serial_list);
    // Up again down to -1 to check the index stops at 0: with 3 ports it goes 1, 0, 0.
    for (int i = ports.size() - 2; i >= -1; i--) {
      click(sketch.btn_serial_up);
      assertEquals(Math.max(i, 0), sketch.serial_list_index);
    }
    assertEquals(ports.get(0), sketch.serial_list);
  }

  @Test
  void job3OnOpensPortWritesAAndBlinks() throws Exception {
    send(FRESH, "A3.5B1C1.5D0.1V"); // held by the stand-in until the sketch writes A
    on(FRESH);
    Serial port = sketch.serial_port;
    assertNotNull(port);
    Thread.sleep(300);
    assertEquals(3.5f, sketch.frequency);
    assertEquals(GREEN, px(632, 85));
    assertEquals(GREEN, px(668, 85));
    assertEquals(GREEN, px(68, 390));
    Set<Integer> seen = new HashSet<>();
    // Over 50 frames the LED at (490,170) must show both red and white.
    for (int i = 0; i < 50; i++, frames(1)) seen.add(px(490, 170));
    assertTrue(seen.contains(RED) && seen.contains(WHITE));
    click(sketch.btn_serial_connect);
    // ON with a port already open keeps the same Serial object.
    assertSame(port, sketch.serial_port);
    // The last port is unplugged after it was picked: ON opens the port now last in the list.
    click(sketch.btn_serial_disconnect);
    on(GONE);
    click(sketch.btn_serial_disconnect);
    meters.get(GONE).close();
    while (new File(GONE).exists()) Thread.sleep(50);
    click(sketch.btn_serial_connect);
    assertEquals(FRESH, sketch.serial_list);
    assertNotNull(sketch.serial_port);
  }

  @Test
  void job4PacketUpdatesTextBarsAndLeds() throws Exception {
    on(PORT);
    send("A14.2B50.0C2.0D5.5V");
    // The flag must be false again once a complete packet has been handled.
    assertFalse(sketch.got_volts);
    assertEquals(14.2f, sketch.frequency);
    assertEquals(38.2f, sketch.dir, 0.1f);
    assertEquals(22.2f, sketch.ref, 0.1f);
    assertEquals(23.3f, sketch.swr, 0.1f);
    assertTrue(any(RED, 65, 195, 200, 226)); // ON AIR
    assertTrue(any(WHITE, 200, 228, 300, 252)); // frequency
    assertTrue(any(WHITE, 266, 100, 356, 120)); // FWD text
    assertTrue(any(WHITE, 266, 130, 356, 150)); // REF text
    assertTrue(any(YELLOW, 266, 160, 356, 180)); // SWR text
    // These two pixels pin the FWD bar's right end between 36 and 41 pixels past x=62.
    assertEquals(WHITE, px(62 + 36, 111));
    assertEquals(0x323232, px(62 + 41, 111));
    assertEquals(WHITE, px(62 + 20, 141));
    assertEquals(YELLOW, px(62 + 21, 171));
    assertEquals(RED, px(490, 85));
    assertEquals(WHITE, px(738, 85));
    assertEquals(WHITE, px(527, 85));
    send("A7B50.0C2.0D5.5VA"); // the next packet begins before this one is drawn
    assertEquals(7f, sketch.frequency);
  }

  @Test
  void job5OffResetsLedsBlanksMeterAndClosesPort() throws Exception {
    on(PORT);
    send("A14.2B50.0C2.0D5.5V");
    click(sketch.btn_serial_disconnect);
    assertNull(sketch.serial_port);
    Thread.sleep(200);
    for (int[] led : new int[][] {{68, 390}, {490, 85}, {490, 170}, {455, 170}, {632, 85},
        {668, 85}, {703, 85}, {526, 170}})
      assertEquals(WHITE, px(led[0], led[1]));
    assertEquals(YELLOW, px(738, 85));
    for (int x = 62; x < 354; x++)
      for (int y = 70; y < 280; y++) assertEquals(0, px(x, y));
    // post() replaces shot with a fresh image each frame, so before keeps the earlier frame's
    // pixels.
    int[] before = shot.pixels;
    click(sketch.btn_serial_disconnect);
    // OFF with no port open must not change the frame.
    assertArrayEquals(before, shot.pixels);
    on(PORT);
    send("A7.1B5C3.0D1V");
    assertEquals(7.1f, sketch.frequency);
  }

  @Test
  void rulesOfPackets() throws Exception {
    on(PORT);
    send("A1B2C3D4V");
    send("A5B2C3V"); // V after the C field
    send("A6B2C3DV"); // empty D field
    send("A5B2D4C3V"); // D field not last
    // None of the three malformed packets above replaced the frequency from the first.
    assertEquals(1f, sketch.frequency);
    send("A7A8B1,5C3D4V"); // a resent letter empties its field; ',' is dropped
    assertEquals(8f, sketch.frequency);
    assertEquals("15", sketch.volts[1]);
    send("A9B1.2.3C3D4V"); // a field that is not a number
    assertEquals(8f, sketch.frequency);
  }

  @Test
  void rulesOfForwardBandsAndLeds() throws Exception {
    on(PORT);
    send("A2B5000C1D1V");
    // A large B field gives 202, the value rulesOfSwrBarAndLeds expects for C20.
    assertEquals(202f, sketch.dir);
    send("A3B0.5C1D1V");
    assertEquals(2.9f, sketch.dir, 0.1f);
    assertEquals(WHITE, px(490, 85));
    assertEquals(YELLOW, px(738, 85));
  }

  @Test
  void rulesOfReflectedBands() throws Exception {
    on(PORT);
    send("A1B1C1D25V");
    // D25 and D800 both give about 101, while D75 gives about 98.9.
    assertEquals(101f, sketch.ref, 0.1f);
    send("A2B1C1D75V");
    assertEquals(98.9f, sketch.ref, 0.1f);
    send("A3B1C1D800V");
    assertEquals(101f, sketch.ref, 0.1f);
  }

  @Test
  void rulesOfSwrBarAndLeds() throws Exception {
    on(PORT);
    send("A1B1C4.0D1V");
    // At C4.0 both SWR LEDs are red; C2.5 leaves both white, C3.0 turns only the one at x=527
    // yellow.
    assertEquals(RED, px(527, 85));
    assertEquals(RED, px(456, 85));
    send("A2B1C2.5D1V");
    assertEquals(34.5f, sketch.swr, 0.1f);
    assertEquals(WHITE, px(527, 85));
    assertEquals(WHITE, px(456, 85));
    send("A3B1C3.0D1V");
    assertEquals(YELLOW, px(527, 85));
    assertEquals(WHITE, px(456, 85));
    send("A4B1C20D1V");
    assertEquals(202f, sketch.swr);
    send("A5B1C0.5D1V");
    assertEquals(0f, sketch.swr);
  }

  @Test
  void rulesOfOnAir() throws Exception {
    on(PORT);
    send("A0B1C1D1V");
    assertEquals(0f, sketch.frequency);
    // With frequency 0 the ON AIR area shows only the dark grey, with no red.
    assertTrue(any(0x1E1E1E, 65, 195, 200, 226));
    assertFalse(any(RED, 65, 195, 200, 226));
  }
}
