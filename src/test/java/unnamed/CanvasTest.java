/*
 * Tests the page canvas through key presses and commands: paging with wrap-around, panning a large
 * page, the note screen, the memory alert, picking from the page list and the timed slide show.
 * Each test starts CP through Host on an Album. It then waits with until and shows, which poll
 * until the canvas has painted the expected page and is no longer busy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class CanvasTest {

  @Test
  public void pagesThroughWithKeysAndNextWrappingAtBothEnds() throws Exception {
    start(new Album());
    until(() -> shows(0));
    // The default album has three pages, so going left from page 0 wraps to page 2.
    key(game(Canvas.LEFT));
    until(() -> shows(2));
    key(game(Canvas.RIGHT));
    until(() -> shows(0));
    key(game(Canvas.DOWN));
    // Page 1 is p2.png, so the check also waits for its 320-pixel-wide image to load.
    until(() -> shows(1) && C.image.getWidth() == 320);
    key(game(Canvas.UP));
    until(() -> shows(0));
    for (int page : new int[] {1, 2, 0}) {
      command(CP.nextCommand);
      until(() -> shows(page));
    }
  }

  /**
   * Left edge of the painted page: the centred position plus the pan offset. On a 240-wide screen
   * a 320-wide page with no offset starts at (240 - 320) / 2 = -40.
   */
  static int x() {
    return (C.width - C.imageWidth) / 2 + C.offsetX;
  }

  static int y() {
    return (C.height - C.imageHeight) / 2 + C.offsetY;
  }

  @Test
  public void pansALargePageWithinItsEdgesAndKey5Recentres() throws Exception {
    Album album = new Album();
    // A single bundled page, p2.png, which is 320 by 400 pixels.
    album.files = new String[] {"p2.png"};
    album.bundled = 1;
    start(album);
    until(() -> shows(0) && C.imageWidth == 320);
    // Thirty presses are more than panning needs, so x stopping at width - 320 shows the right
    // edge stops the pan.
    for (int i = 0; i < 30; i++) key(Canvas.KEY_NUM6);
    until(() -> x() == C.width - 320);
    for (int i = 0; i < 30; i++) key(Canvas.KEY_NUM8);
    until(() -> y() == C.height - 400);
    for (int i = 0; i < 30; i++) key(Canvas.KEY_NUM4);
    until(() -> x() == 0);
    for (int i = 0; i < 30; i++) key(Canvas.KEY_NUM2);
    until(() -> y() == 0);
    // Key 5 clears both offsets, so the page is centred again.
    key(Canvas.KEY_NUM5);
    until(() -> x() == (C.width - 320) / 2 && y() == (C.height - 400) / 2);
  }

  @Test
  public void fireAndTheNoteCommandShowThePageNoteAndBackReturns() throws Exception {
    start(new Album());
    until(() -> shows(0));
    key(game(Canvas.FIRE));
    until(() -> current() == CP.textBox);
    // Host.Album writes the note of page i as "Note " + (i + 1).
    assertEquals("Note 1", CP.textBox.getString());
    command(CP.canvasCommand);
    until(() -> current() == CP.canvas);
    command(CP.nextCommand);
    // No wait after Next: Edit must show the note of the page just selected.
    command(CP.editCommand);
    until(() -> current() == CP.textBox);
    assertEquals("Note 2", CP.textBox.getString());
  }

  @Test
  public void keyStarShowsTheMemoryUntilDismissed() throws Exception {
    start(new Album());
    until(() -> shows(0));
    key(Canvas.KEY_STAR);
    until(() -> current() instanceof Alert);
    pause(300);
    Alert alert = (Alert) current();
    assertTrue(alert.getString().matches("Free: \\d+ Total: \\d+"));
    command(Alert.DISMISS_COMMAND);
    until(() -> current() == CP.canvas);
  }

  @Test
  public void pickingAPageInTheListShowsThatPage() throws Exception {
    start(new Album());
    until(() -> shows(0));
    command(CP.pageListCommand);
    until(() -> current() == CP.pageList);
    CP.pageList.setSelectedIndex(1, true);
    command(List.SELECT_COMMAND);
    until(() -> shows(1));
    assertEquals(320, C.image.getWidth());
  }

  @Test
  public void slideShowAdvancesUntilAPanOrThePageListStopsIt() throws Exception {
    Album album = new Album();
    album.auto = true;
    // Auto turns the slide show on, advancing every 400 ms.
    album.delay = 400;
    start(album);
    for (int page : new int[] {1, 2, 0, 1}) {
      until(() -> shows(page));
    }
    // Page 1 has been selected, but its large image may still be loading.
    until(() -> C.imageWidth == 320);
    key(Canvas.KEY_NUM6);
    // A pause of more than two delays with the page unchanged shows the pan key stopped the slide
    // show.
    pause(1000);
    assertTrue(shows(1));

    start(album);
    until(() -> shows(1));
    command(CP.pageListCommand);
    // The page list must still be showing, so the slide show did not bring the canvas back.
    pause(1000);
    assertSame(CP.pageList, current());
  }
}
