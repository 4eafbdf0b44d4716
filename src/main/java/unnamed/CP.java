/*
 * MIDlet that plays a slideshow of page images described by the resource /m. run reads that
 * resource in a fixed field order, builds the canvas, commands, text box and page list, and loads
 * the first page. When auto-advance is on and there is more than one page, it then moves to the
 * next page every delayMs until running is cleared. Each page is either a bundled JAR resource,
 * marked with BUNDLED_MARKER, or bytes that PR downloads into pageData. commandAction handles the
 * optional password, page navigation, the text box, the page list and exit, with state shared
 * statically with C and PR.
 */
package unnamed;

import app.nav.ScreenManager;

import java.io.DataInputStream;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CP extends MIDlet implements Runnable, CommandListener {

  // General config
  public static int delayMs;
  public static Command pageListCommand;
  public static Command exitCommand;
  public static Command nextCommand;
  public static Command canvasCommand;
  public static Command editCommand;
  public static Command showPageCommand;
  public static String exitLabel;
  public static String caption;
  public static String listTitle;
  
  // Page count and image sources
  public static int pageCount;
  public static String[] pageFiles;
  public static Object[] pageData;
  public static String[] pageLabels;
  public static String[] pageTexts;
  public static int[] pageSizes;
  
  // Canvas configuration
  public static boolean autoAdvance;
  public static C canvas;
  
  // Application state
  public static int currentPage;
  public static List pageList;
  public static Display display;
  public static boolean running;
  public static boolean editing;
  public static boolean hasTextInput;
  public static TextBox textBox;
  public static int  alignment;
  public static boolean showPageListCommand;
  public static String baseUrl;
  public static CP instance;
  
  /**
   * Empty array used only as an identity marker for bundled pages; C compares against it by
   * reference.
   */
  public static byte[] BUNDLED_MARKER = new byte[0];
  public static int checksum;
  public static TextField passwordField;
  public static Form passwordForm;
  public static boolean hasPassword;

  public void launch() throws MIDletStateChangeException {
    instance = this;
    display = Display.getDisplay(this);
    // The resource is read on a new thread, so launch returns before loading finishes.
    new Thread(this).start();
  }
  
  public void showError(String s) {
    ScreenManager.setCurrent(display, new Alert("Error:", s, null, AlertType.ERROR));
  }
  
  public void run() {
    DataInputStream dis = null;
    try {
      // Read file
      dis = new DataInputStream(getClass().getResourceAsStream("/m"));
      
      // Password check
      hasPassword = dis.readBoolean();
      // Every read must follow the layout of /m exactly, because reordering any read shifts all
      // later fields.
      boolean passwordEncrypted = dis.readBoolean();
      String passwordMessage = dis.readUTF();
      checksum = dis.readInt();
      
      // If protected, ask for password
      if(checksum != 0 && passwordField == null) {
        // A non-zero checksum means a password is needed. The first run stops here and shows the
        // form; the run started after a correct password finds passwordField set and reads on from
        // a fresh stream.
        dis.close();
        passwordForm = new Form("");
        passwordForm.append(passwordField = new TextField(passwordMessage, "", 15, TextField.ANY));
        passwordForm.addCommand(new Command("OK", Command.OK, 0));
        passwordForm.setCommandListener(this);
        ScreenManager.setCurrent(display, passwordForm);
        return;
      }

      // Read base URL and configuration
      baseUrl = dis.readUTF();
      alignment = dis.readInt();
      showPageListCommand = dis.readBoolean();

      // Read splash screen
      Form f = new Form("");
      StringItem item = new StringItem("", caption = dis.readUTF());
      f.append(item);
      ScreenManager.setCurrent(display, f);

      // Read expiry date
      long dueDate = dis.readLong();
      // A due date of 0 means no expiry. Any other value is compared with the current time in
      // milliseconds, and once that time has passed the splash text is replaced and nothing else
      // loads.
      if(dueDate != 0 && dueDate < new Date().getTime()) {
        dis.close();
        item.setText(" Expired");
        return;
      }
      
      // Read text input and auto advance properties
      hasTextInput = dis.readBoolean();
      autoAdvance = dis.readBoolean();
      
      // Initialize screen
      canvas = new C();
      canvas.setCommandListener(this);
      
      C.bgRed   = dis.readInt();
      C.bgGreen = dis.readInt();
      C.bgBlue  = dis.readInt();
      delayMs = dis.readInt();
      
      // Read commands
      showPageCommand = new Command(dis.readUTF(), Command.SCREEN, 0);
      pageListCommand = new Command(listTitle = dis.readUTF(), Command.SCREEN, 0);
      nextCommand = new Command(dis.readUTF(), Command.SCREEN, 0);
      editCommand = new Command(dis.readUTF(), Command.SCREEN, 0);
      canvasCommand = new Command(dis.readUTF(), Command.SCREEN, 0);
      exitCommand = new Command(exitLabel = dis.readUTF(), Command.EXIT, 0);
      
      // Setup menu commands
      canvas.addCommand(nextCommand);
      // The edit and page-list commands are added only when the resource enables them.
      if(hasTextInput)     canvas.addCommand(editCommand);
      if(showPageListCommand) canvas.addCommand(pageListCommand);
      
      // Setup text box
      textBox = new TextBox("", "", dis.readInt(), TextField.ANY);
      textBox.setCommandListener(this);
      textBox.addCommand(canvasCommand);
      
      // Load page info
      pageCount = dis.readInt();
      pageData = new Object[pageCount];
      pageFiles = new String[pageCount];
      pageTexts = new String[pageCount];
      pageLabels = new String[pageCount];
      pageSizes  = new int[pageCount];
      
      // Initialize page list
      int bundledCount = dis.readInt();
      pageList = new List(listTitle, List.IMPLICIT);
      pageList.setCommandListener(this);
      // Exit goes on the page list when the page-list command is offered, and otherwise on the
      // canvas.
      if(showPageListCommand) pageList.addCommand(exitCommand);
      else                canvas.addCommand(exitCommand);
      pageList.addCommand(showPageCommand);
      
      // Read page entries
      for(int i = 0; i < pageCount; i++) {
        pageFiles[i] = dis.readUTF();
        pageList.append(pageLabels[i] = dis.readUTF(), null);
        pageTexts[i] = dis.readUTF();
        pageSizes[i] = dis.readInt();
      }
      
      // Mark the first pages as bundled resources
      for(int i = 0; i < bundledCount; i++) {
        // Only indices below bundledCount are marked as bundled; the other pages stay null and are
        // downloaded when first shown.
        pageData[i] = BUNDLED_MARKER;
      }

      // Load the first page
      dis.close();
      // Shows the first page, which replaces the splash form with either the canvas or PR's
      // download form.
      canvas.loadCurrent();
    }
    catch(Exception e) {
      // On any read failure the stream is closed and the message is shown, and execution still
      // falls through to the checks below.
      try {dis.close();} catch(Exception ex) {}
      showError(e.getMessage());
    }
    
    // Don't start slide show with only one image
    if(pageCount == 1) return;
    
    // Check if auto advance is disabled
    if(!autoAdvance) return;
    
    // Start timer
    running = true;
    // The loop ends once running is false, which panning, the page list, pause and exit all set;
    // while editing is true, each tick passes without advancing.
    while(running) {
      try {Thread.sleep(delayMs);} catch(Exception ex) {}
      if(editing || !running) continue;
      currentPage++;
      if(currentPage >= pageCount) currentPage = 0;
      canvas.loadCurrent();
    }
  }

  
  
  public static void showTextBox() {
    if(hasTextInput) {
      editing = true;
      // Fills the box with the current page's text each time it opens.
      textBox.setString(pageTexts[currentPage]);
      ScreenManager.setCurrent(display, textBox);
    }
  }
  
  public static void showPageList() {
    running = false;
    ScreenManager.setCurrent(display, pageList);
    pageList.setSelectedIndex(currentPage, true);
  }

  public void commandAction(Command c, Displayable d) {
    
    // Password was entered
    if(d == passwordForm) {
      
      // Exit if no password was entered
      String pass = passwordField.getString();
      // An empty entry exits rather than asking again.
      if(pass == null || pass.equals("")) {
        ScreenManager.exit();
        return;
      }
      
      // Check that password is correct
      char[] chars = pass.toCharArray();
      // The password is checked by summing its char codes and comparing the sum with the checksum
      // from /m; for "ab" the sum is 97 + 98 = 195.
      int hash = 0;
      for(int i = 0; i < chars.length; i++) {
        hash += chars[i];
      }
      // A mismatch exits; a match reruns run on a new thread, which now skips the password step.
      if(hash != checksum) {
        ScreenManager.exit();
        return;
      }
      
      // Start app
      new Thread(this).start();
      return;
    }
    
    // Show next image
    if(c == nextCommand) {
      currentPage++;
      if(currentPage >= pageCount) currentPage = 0;
      canvas.loadCurrent();
      return;
    }
    
    // Show text editor
    if(c == editCommand) {
      showTextBox();
      return;
    }
    
    // Show canvas
    if(c == canvasCommand) {
      ScreenManager.setCurrent(display, canvas);
      editing = false;
      return;
    }
    
    // Show the image selected in the list
    if(c == showPageCommand || c == List.SELECT_COMMAND) {
      // Picking a page from the list stops auto-advance and loads the selected index.
      running = false;
      currentPage = pageList.getSelectedIndex();
      canvas.loadCurrent();
      return;
    }
    
    // Show image list
    if(c == pageListCommand) {
      showPageList();
      return;
    }
    
    // Exit application
    if(c == exitCommand) {
      running = false;
      ScreenManager.exit();
      return;
    }
  }
  
  public void pauseApp() {
    // Pausing clears running, so the slideshow does not resume when the app does.
    running = false;
  }
  
  public void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {
    running = false;
    ScreenManager.exit();
  }
  
  public static void showAlert(String s) {
    ScreenManager.setCurrent(display, new Alert("Error", s, null, AlertType.ERROR));
  }
  
  public void startApp() {
    // ScreenManager.start acts only on the first call, so resuming from pause does not reload
    // anything.
    ScreenManager.instance.start();
  }

  public CP() {
    // Registered in the constructor so that ScreenManager's display calls and initApp can reach
    // this MIDlet before startApp runs.
    ScreenManager.midlet = this;
  }
}
