/*
 * Tests how CP behaves when it starts on different albums: the shipped album's caption and
 * painting, page alignment, the password gate, the due date, truncated album data and three ways
 * to exit. Each test builds a Host.Album, changes a field or two and calls start, which writes the
 * album file and resets the MIDlet's statics. Because of that reset, one test can restart the app
 * several times.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AlbumTest {

  @Test
  public void opensTheShippedAlbumOnItsFirstPageCentredOnItsBackground() throws Exception {
    // With null no album file is written, so the shipped album is read.
    start(null);
    until(() -> shows(0));
    assertEquals("Photo album", CP.caption);
    // The corner and the centre read as different colours, so the page is painted in the middle
    // with the background around it.
    assertEquals(0x202020, pixel(0, 0));
    assertEquals(0x3060a0, pixel(C.width / 2, C.height / 2));
  }

  @Test
  public void alignsThePageLeftOrRightAtTheTop() throws Exception {
    Album album = new Album();
    // Align defaults to 1 in Host.Album, so 0 and 2 are the two other cases.
    album.align = 0;
    start(album);
    until(() -> shows(0));
    assertEquals(0x3060a0, pixel(0, 0));
    assertEquals(0x0a141e, pixel(C.width - 1, 0));
    // The same Album object is changed and started again, because start writes the file from the
    // object's current fields.
    album.align = 2;
    start(album);
    until(() -> shows(0));
    assertEquals(0x0a141e, pixel(0, 0));
    assertEquals(0x3060a0, pixel(C.width - 1, 0));
  }

  @Test
  public void passwordGateOpensOnTheRightPasswordAndEndsOnAWrongOrEmptyOne() throws Exception {
    Album album = new Album();
    // Any nonzero checksum makes the album ask for a password; here it is 'a' + 'b' = 97 + 98 =
    // 195.
    album.checksum = 'a' + 'b';
    for (String password : new String[] {"ab", "abc", ""}) {
      start(album);
      assertSame(CP.passwordForm, current());
      CP.passwordField.setString(password);
      command(new Command("OK", Command.OK, 0));
      // For "ab" the canvas must show page 0; for "abc" and "" the MIDlet must end.
      until(() -> password.equals("ab") ? shows(0) : ended());
    }
  }

  @Test
  public void anAlbumPastItsDateShowsExpiredAndGoesNoFurther() throws Exception {
    Album album = new Album();
    album.due = System.currentTimeMillis() - 1000;
    start(album);
    // A fixed wait, not a poll, gives the app time to go past the expired screen if it were going
    // to.
    pause(300);
    Form caption = (Form) current();
    assertEquals(" Expired", ((StringItem) caption.get(0)).getText());
    // 86400000 ms is one day ahead, so the same album now opens.
    album.due = System.currentTimeMillis() + 86400000L;
    start(album);
    until(() -> shows(0));
  }

  @Test
  public void shortAlbumDataShowsAnErrorAlert() throws Exception {
    Album album = new Album();
    // Keeping only the first 60 bytes makes reading the album run out of data partway.
    album.cut = 60;
    start(album);
    until(() -> current() instanceof Alert);
    assertEquals("Error:", ((Alert) current()).getTitle());
  }

  @Test
  public void exitOnTheCanvasOnThePageListAndFromTheHostEndTheMidlet() throws Exception {
    Album album = new Album();
    album.pageList = false;
    start(album);
    until(() -> shows(0));
    command(CP.exitCommand);
    until(() -> ended());

    // With the page list turned on, Exit is also taken from the list screen.
    album.pageList = true;
    start(album);
    until(() -> shows(0));
    command(CP.pageListCommand);
    until(() -> current() == CP.pageList);
    command(CP.exitCommand);
    until(() -> ended());

    start(album);
    until(() -> shows(0));
    MIDletBridge.getMIDletAccess().destroyApp(true);
    // This is checked at once, not polled, so destroyApp must end the MIDlet before it returns.
    assertTrue(ended());
  }
}
