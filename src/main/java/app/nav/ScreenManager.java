/*
 * Holds the running MIDlet and app-wide static state, and routes screen changes. setCurrent shows
 * a screen at once while depth is zero and otherwise pushes it on a stack that goBack pops; a
 * popped Alert is shown over the screen beneath it. It also makes Engine.exit run at most once
 * after start, launches the CP MIDlet through initApp, sends platform requests, and offers stream
 * helpers and Base64 lookup tables. The midlet field must be set before any display call, and CP's
 * constructor does this.
 */
package app.nav;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CP;

public class ScreenManager {
  public static MIDlet midlet;
  public static int checksum = 9974;
  public static AppConfig config;
  private static Stack screenStack = new Stack();
  public static ScreenManager instance = new ScreenManager();
  public static boolean started = false;
  public static boolean stopping = false;
  private static Displayable currentScreen;
  private static int depth;
  private static boolean hasScreen;
  private static byte[] skipBuffer = new byte[32];
  private static boolean sonyEricsson;
  
  
  static {
      // Read once at class load; openUrl uses the flag to destroy the MIDlet on matching platforms
      // even when platformRequest returns false.
      String platform = System.getProperty("microedition.platform");
      if(platform != null && platform.startsWith("SonyEricsson")) {
          sonyEricsson = true;
      }
  }
  
  public static void startEngine() {
    Engine.startEngine();
  }
  
  public static void stopEngine() {
    Engine.stopEngine();
  }
  
  public static synchronized void exit() {
    // The synchronized check and the stopping flag turn repeat calls, and calls made before start,
    // into no-ops.
    if(started && !stopping) {
      stopping = true;
      Engine.exit();
    }
  }
  
  public static Displayable getCurrent(Display display) {
    // Returns the screen last shown by setCurrent at depth zero or popped by goBack; it is null
    // until setCurrent has been called once.
    return hasScreen ? currentScreen : null;
  }
  
  public static void setCurrent(Display display, Displayable screen) {
    hasScreen = true;
    if(depth == 0) {
      currentScreen = screen;
      Display.getDisplay(midlet).setCurrent(screen);
    }
    else {
      screenStack.push(screen);
    }
  }
  
  public static void reset() {
    depth = 0;
    currentScreen = null;
    screenStack.removeAllElements();
  }
  
  public static void goBack() {
    Display display = Display.getDisplay(midlet);
    currentScreen = null;
    if(!screenStack.empty()) {
      currentScreen = (Displayable)screenStack.pop();
      // An Alert needs a screen to return to, so the entry under it is popped as well and given as
      // the Alert's follow-up display.
      if(currentScreen instanceof Alert) {
        Alert alert = (Alert)currentScreen;
        currentScreen = (Displayable)screenStack.pop();
        display.setCurrent(alert, currentScreen);
      }
      else {
        display.setCurrent(currentScreen);
      }
    }
    depth--;
  }
  
  public static boolean enableFullScreen(Canvas canvas) {
    String m = System.getProperty("microedition.platform");
    // A missing platform property still tries full screen; only platform names containing the
    // tested text skip it. Any Throwable from the call, such as an error on a device without this
    // method, yields false.
    if(m == null || m.indexOf("Nokia6600") == -1) {
      try {
        canvas.setFullScreenMode(true);
        return true;
      } catch(Throwable e) {}
    }
    return false;
  }
  
  public static boolean openUrl(String url) {
    try {
      // platformRequest returns true when the MIDlet must exit before the request can be served,
      // so the MIDlet is destroyed in that case.
      if(midlet.platformRequest(url) || sonyEricsson) {
        midlet.notifyDestroyed();
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static void showError(String message, Throwable e) {
    Alert alert = new Alert("error", message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    Display.getDisplay(midlet).setCurrent(alert);
  }

  public static DataInputStream openStream(byte[] buffer, int offset, int length) {
    return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
  }

  public void start() {
    if(!started) {
      started = true;
      startEngine();
      stopEngine();
    }
  }

  public void initApp() {
    CP app = (CP)midlet;
    try {
      app.launch();
    } catch(Throwable e) {
      showError(e.getMessage(), e);
    }
  }

  public final static void skipBytes(DataInput dis, int n) throws IOException {
    // Reads through the shared 32-byte scratch buffer in chunks: n = 70 gives reads of 32, 32 and
    // 6 bytes. readFully throws if the stream ends early, and n <= 0 reads nothing.
    while(n > 0) {
      int bytes = Math.min(n, skipBuffer.length);
      dis.readFully(skipBuffer, 0, bytes);
      n -= bytes;
    }
  }
  
  public final static char[] BASE64_CHARS;
  public final static byte[] BASE64_INDEX;
  
  static {
    BASE64_CHARS = new char[64];
    int n = 0;
    for(char i = 'A'; i <= 'Z'; i++) BASE64_CHARS[n++] = i;
    for(char i = 'a'; i <= 'z'; i++) BASE64_CHARS[n++] = i;
    for(char i = '0'; i <= '9'; i++) BASE64_CHARS[n++] = i;
    BASE64_CHARS[n++] = '+';
    BASE64_CHARS[n++] = '/';
    BASE64_INDEX = new byte[128];
    for(int i = 0; i < BASE64_INDEX.length; i++) BASE64_INDEX[i] = -1;
    // Builds the reverse table, in which each ASCII code maps to its 6-bit value: 'a' maps to 26
    // and '/' to 63. Every other code stays -1.
    for(int i = 0; i < 64; i++) BASE64_INDEX[BASE64_CHARS[i]] = (byte)i;
  }

}
