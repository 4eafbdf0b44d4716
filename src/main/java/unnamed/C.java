/*
 * Canvas that shows CP's current page image and lets keys pan it or change page. keyPressed
 * updates CP.currentPage or the static offsets, then loadCurrent either starts a PR download for a
 * page with no data, or decodes bundled or cached bytes and repaints. paint recomputes the
 * starting offsets only when the page index differs from lastIndex, so panning survives repaints
 * of the same page. All fields are static and shared with CP and PR.
 */
package unnamed;

import app.nav.ScreenManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class C extends Canvas {
  public static Image buffer;
  public static int bgRed, bgGreen, bgBlue;
  public static int width, height;
  public static int offsetX, offsetY;
  public static int imageWidth, imageHeight;
  
  public static int lastIndex = -1;
  public static Image image;
  public static boolean busy;
  
  public C() {
    width  = getWidth();
    height = getHeight();
    // Without native double buffering, paint draws into this off-screen image first and then
    // copies it to the screen.
    if(!isDoubleBuffered()) {
      buffer = Image.createImage(width, height);
    }
  }
  
  
  public void keyRepeated(int keyCode) {
    // Holding left or right never repeats, so a held key does not flip through pages; other
    // repeats act like presses.
    switch(getGameAction(keyCode)) {
      case LEFT: {
        return;
      }
      case RIGHT: {
        return;
      }
    }
    keyPressed(keyCode);
  }
  
  public void keyPressed(int keyCode) {
    
    // Ignore input events while busy loading
    if(busy) {
      return;
    }
    
    // Handle Nokia navi keys
    else if(keyCode == KEY_NUM8) { // Nokia down key
      panDown();
    }
    else if(keyCode == KEY_NUM6) { // Nokia right arrow key
      // Lowering offsetX shifts the image left, and the clamp keeps the image's left edge at or
      // right of width - imageWidth. With width 240 and imageWidth 400, centerX is -80 and minX is
      // -160, so offsetX never drops below -80.
      if(imageWidth > width) {
        // Any pan sets CP.running to false, which ends the auto-advance loop.
        CP.running = false;
        
        int centerX = (width - imageWidth) / 2;
        int minX = width - imageWidth;
        offsetX -= 10;
        if(centerX + offsetX < minX) offsetX = minX - centerX;
      }
    }
    else if(keyCode == KEY_NUM4) { // Nokia left arrow key
      if(imageWidth > width) {
        CP.running = false;
        
        int centerX = (width - imageWidth) / 2;
        int maxX = 0;
        offsetX += 10;
        // Keeps the image's left edge at or left of x = 0; in the 240/400 example offsetX never
        // goes above 80.
        if(centerX + offsetX > maxX) offsetX = maxX - centerX;
      }
    }
    else if(keyCode == KEY_NUM2) { // Nokia up key
      panUp();
    }
    else if(keyCode == KEY_NUM5) { // Nokia OK
      // Setting lastIndex to -1 makes the next paint reset the offsets to the page's starting
      // alignment.
      lastIndex = -1;
    }
    
    // Show memory info on key *
    else if(keyCode == KEY_STAR) { // Key *
      Runtime rt = Runtime.getRuntime();
      CP.showAlert("Free: " + rt.freeMemory() + " Total: " + rt.totalMemory());
      return;
    }

    // Handle game keys
    else {
      switch(getGameAction(keyCode)) {
        case LEFT:
        case UP: {
          // Pages wrap around: going back from page 0 gives pageCount - 1, and going forward from
          // the last page gives 0.
          CP.currentPage--;
          if(CP.currentPage < 0) CP.currentPage = CP.pageCount - 1;
          break;
        }
        case RIGHT:
        case DOWN: {
          CP.currentPage++;
          if(CP.currentPage >= CP.pageCount) CP.currentPage = 0;
          break;
        }
        case FIRE: {
          if(CP.hasTextInput) CP.showTextBox();
          return;
        }
        default: return;
      }
    }

    // Load image
    loadCurrent();
  }
  
  public void panDown() {
    if(imageHeight > height) {
      CP.running = false;
      
      // offsetY is clamped so the image's top stays between height - imageHeight and 0, the same
      // as in horizontal panning.
      int centerY = (height - imageHeight) / 2;
      int minY = height - imageHeight;
      offsetY -= 10;
      if(centerY + offsetY < minY) offsetY = minY - centerY;
    }
  }
  
  public void panUp() {
    if(imageHeight > height) {
      CP.running = false;

      int centerY = (height - imageHeight) / 2;
      int maxY = 0;
      offsetY += 10;
      if(centerY + offsetY > maxY) offsetY = maxY - centerY;
    }
  }
  
  public synchronized void loadCurrent() {
    // While busy is set, keyPressed drops keys until loading ends.
    busy = true;
    
    // The old image is released and collected first so decoding the new one has room.
    image = null;
    System.gc();

    // Get image data
    Object obj = CP.pageData[CP.currentPage];
    
    // Download image
    if(obj == null) {
      int pageSize = CP.pageSizes[CP.currentPage];
      // Twice the page's byte size is taken as the memory that downloading and decoding need.
      pageSize += pageSize;
    
      // Clear cache to free memory
      findCache: while(pageSize > Runtime.getRuntime().freeMemory()) {
        // Drops one downloaded page at a time and restarts the scan after each collection. Bundled
        // pages are never dropped; the loop ends once memory suffices or nothing is left to drop.
        for(int i = 0; i < CP.pageData.length; i++) {
          Object object = CP.pageData[i];
          if(object != null && object != CP.BUNDLED_MARKER) {
            CP.pageData[i] = null;
            System.gc();
            continue findCache;
          }
        }
        break;
      }
      
      // Start loading the image
      PR.startDownload();
      // PR's thread calls loadCurrent again once the bytes are stored, and that call takes the
      // decode path below.
      busy = false;
      return;
    }
    
    // Load cached image
    byte[] data = (byte[])obj;
    
    // Load file
    if(data == CP.BUNDLED_MARKER) {
      // Bundled pages are found by comparing with the shared marker by reference and are decoded
      // from the JAR resource of the same file name. A failed decode leaves image null, so only
      // the background is painted.
      try {
        image = Image.createImage("/" + CP.pageFiles[CP.currentPage]);
      } catch(Exception ex) {}
    }
    
    // Load image
    else {
      try {
        image = Image.createImage(data, 0, data.length);
      } catch(Exception ex) {}
    }

    // Set canvas
    if(ScreenManager.getCurrent(CP.display) != CP.canvas) {
      ScreenManager.setCurrent(CP.display, CP.canvas);
    }

    // Show image
    repaint();
    busy = false;
  }
  
  public void paint(Graphics g) {
    
    Graphics original = g;
    if(buffer != null) g = buffer.getGraphics();
    
    g.setColor(bgRed, bgGreen, bgBlue);
    g.fillRect(0, 0, width, height);
    
    if(image != null) {
      int x, y;
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();

      if(lastIndex != CP.currentPage) {
        lastIndex = CP.currentPage;

        // Alignment 0 puts the image's left edge at x = 0, and alignment 2 puts its right edge at
        // the screen's right edge; both put its top at y = 0. Any other value centres the image.
        // With width 240 and imageWidth 400, alignment 0 gives offsetX = 80, so x = -80 + 80 = 0.
        if(CP.alignment == 0) {
          offsetX = (imageWidth - width) / 2;
          offsetY = (imageHeight - height) / 2;
        }
        else if(CP.alignment == 2) {
          offsetX = (width - imageWidth) / 2;
          offsetY = (imageHeight - height) / 2;
        }
        else {
          offsetX = 0;
          offsetY = 0;
        }
      }
      
      x = (width - imageWidth) / 2 + offsetX;
      y = (height - imageHeight) / 2 + offsetY;

      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    if(buffer != null) {
      original.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }
}
