/*
 * Downloads one page image over HTTP from CP.baseUrl plus the page's file name, while a form shows
 * the page's label, its size and a progress gauge. startDownload resets and shows the form, then
 * starts a thread on the single shared instance. run reads into a reusable buffer, stores an
 * exact-size copy in CP.pageData and calls C.loadCurrent to display it. The form's command cancels
 * through the volatile loading flag, which run checks before each read; on cancel or error the
 * view returns to page 0.
 */
package unnamed;

import app.nav.ScreenManager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class PR implements CommandListener, Runnable {
  public static Form form;
  public static StringItem nameItem;
  public static StringItem sizeItem;
  public static Gauge progress;
  public static PR instance;
  
  public static int bufferSize = 32768;
  public static byte[] buffer;
  public static volatile boolean loading;
  
  public PR() {
    form = new Form(CP.caption);
    form.append(nameItem = new StringItem(null, ""));
    form.append(progress = new Gauge("", false, 10, Gauge.CONTINUOUS_IDLE));
    form.append(sizeItem = new StringItem(null, ""));
    form.addCommand(new Command(CP.exitLabel, Command.SCREEN, 1));
    form.setCommandListener(this);
  }
  
  public static void startDownload() {
    // Created on the first download, after CP.caption and CP.exitLabel have been read from /m,
    // since the form uses both.
    if(instance == null) instance = new PR();

    nameItem.setText("");
    sizeItem.setText("");
    progress.setValue(0);
    ScreenManager.setCurrent(Display.getDisplay(CP.instance), form);
    
    loading = true;
    new Thread(instance).start();
  }

  public void run() {
    int number = CP.currentPage;
    int size = CP.pageSizes[number];

    nameItem.setText(CP.pageLabels[number]);
    sizeItem.setText(String.valueOf(size) + " bytes");
    progress.setMaxValue(size);
    // The buffer is kept between downloads and sized to the largest page seen so far, at least
    // 32768 bytes; a larger page replaces it, releasing the old one first.
    if(buffer == null) {
      if(size > bufferSize) bufferSize = size;
      buffer = new byte[bufferSize];
    }
    else if(size > bufferSize) {
      buffer = null;
      System.gc();
      buffer = new byte[size];
      bufferSize = size;
    }

    HttpConnection con = null;
    InputStream is = null;
    try {
      con = (HttpConnection)Connector.open(CP.baseUrl + CP.pageFiles[number]);
      is = con.openInputStream();
      int count = 0;
      int read;
      
      while(true) {
        // Stop when the download was cancelled
        if(!loading) {
          is.close();
          con.close();
          return;
        }

        // Reads in steps of at most 512 bytes so the gauge updates often and cancellation is
        // noticed quickly.
        int len = Math.min(512, buffer.length - count);
        // When the buffer is full, one more byte is read as a probe: any data means the page is
        // larger than the buffer and fails, while end of stream finishes normally.
        if(len == 0) {
          if(is.read() >= 0) {
            con.close();
            throw new IOException("Page exceeds " + buffer.length + " bytes");
          }
          read = -1;
        }
        else if((read = is.read(buffer, count, len)) == 0) continue;
                
        if(read < 0) {
          is.close();
          con.close();
          // Copies only the bytes read, so the cached page has the exact size and the large buffer
          // can be reused.
          byte[] buf = new byte[count];
          System.arraycopy(buffer, 0, buf, 0, count);
          CP.pageData[number] = buf;
          break;
        }

        progress.setValue(count += read);
      }
    } catch(Exception ex) {
      try {
        if(is != null) is.close();
        if(con != null) con.close();
      } catch(IOException e) {}
      // On any error the view falls back to page 0 and shows the message over it.
      CP.currentPage = 0;
      reloadPage();
      CP.showAlert(ex.getMessage());
      return;
    }
    
    reloadPage();
  }

  public void commandAction(Command command, Displayable displayable) {
    // Clearing loading makes the running download close its connection at its next check.
    loading = false;
    CP.currentPage = 0;
    reloadPage();
    CP.showAlert("Terminated");
  }
  
  public void reloadPage() {
    CP.canvas.loadCurrent();
  }
}
