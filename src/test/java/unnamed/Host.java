package unnamed;

import app.nav.ScreenManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts CP in MicroEmulator's headless host and works it as a user would. */
class Host {

  /** An album file, written in the order CP.run() reads it. */
  static class Album {
    int checksum;
    long due;
    int align = 1;
    boolean pageList = true, text = true, auto;
    int delay = 200;
    String base = "http://localhost:1/";
    String[] files = {"p1.png", "p2.png", "p1.png"};
    int bundled = 3;
    int cut = -1;

    byte[] bytes() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(out);
      d.writeBoolean(checksum != 0);
      d.writeBoolean(false);
      d.writeUTF("Password");
      d.writeInt(checksum);
      d.writeUTF(base);
      d.writeInt(align);
      d.writeBoolean(pageList);
      d.writeUTF("Album");
      d.writeLong(due);
      d.writeBoolean(text);
      d.writeBoolean(auto);
      d.writeInt(10);
      d.writeInt(20);
      d.writeInt(30);
      d.writeInt(delay);
      for (String label : new String[] {"Show", "Pages", "Next", "Note", "Back", "Exit"}) {
        d.writeUTF(label);
      }
      d.writeInt(100);
      d.writeInt(files.length);
      d.writeInt(bundled);
      for (int i = 0; i < files.length; i++) {
        d.writeUTF(files[i]);
        d.writeUTF("Page " + (i + 1));
        d.writeUTF("Note " + (i + 1));
        d.writeInt(4096);
      }
      byte[] data = out.toByteArray();
      return cut < 0 ? data : Arrays.copyOf(data, cut);
    }
  }

  /** The test's album shadows the shipped one: test-classes comes first on the classpath. */
  private static final File M = new File("target/test-classes/m");

  /** Starts the MIDlet on the given album, or on the shipped one when it is null. */
  static void start(Album album) throws IOException {
    M.delete();
    if (album != null) {
      try (FileOutputStream out = new FileOutputStream(M)) {
        out.write(album.bytes());
      }
    }
    // The MIDlet keeps its state in statics: let the last run's slide show and
    // download threads end, then start afresh as a new phone would
    until(() -> {
      CP.running = false;
      return Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
          .anyMatch(f -> f.getMethodName().equals("run") && f.getClassName().matches("unnamed\\.(CP|PR)")));
    });
    ScreenManager.started = false;
    ScreenManager.stopping = false;
    CP.passwordField = null;
    CP.currentPage = 0;
    CP.editing = false;
    C.lastIndex = -1;
    PR.instance = null;
    Headless.main(new String[] {"--quiet", "--appclassloader", "system", "unnamed.CP"});
    until(() -> current() != null);
  }

  static Displayable current() {
    return CP.display == null ? null : CP.display.getCurrent();
  }

  static DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** A key press, queued through the host like the phone's keypad. */
  static void key(int keyCode) {
    access().keyPressed(keyCode);
  }

  static int game(int action) {
    return CP.canvas.getKeyCode(action);
  }

  /** A command chosen on the screen that shows now. */
  static void command(Command c) {
    access().commandAction(c, current());
  }

  /** The canvas shows, painted with the page at the given index, and takes keys again. */
  static boolean shows(int page) {
    return current() == CP.canvas && C.image != null && CP.currentPage == page && C.lastIndex == page && !C.busy;
  }

  static boolean ended() {
    return !(MIDletBridge.getCurrentMIDlet() instanceof CP);
  }

  /** The colour of the painted canvas at x, y. */
  static int pixel(int x, int y) {
    Image screen = Image.createImage(C.width, C.height);
    CP.canvas.paint(screen.getGraphics());
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  static void until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out on " + current() + ", page " + CP.currentPage, System.currentTimeMillis() < end);
      pause(20);
    }
  }

  static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
