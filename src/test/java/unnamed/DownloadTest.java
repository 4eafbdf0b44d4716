/*
 * Tests pages that are not bundled and must be fetched over HTTP from a local server. The server
 * sends half of p3.png at once and holds the rest until the latch opens. Between the two halves,
 * the test can check the progress form: its name, size and progress value. Other tests cover a
 * failed connection and cancelling a download, and each ends back on page 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Host.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest {
  byte[] page;
  HttpServer server;
  /**
   * Counts requests so a test can tell whether a page was fetched more than once.
   */
  AtomicInteger requests = new AtomicInteger();
  /**
   * Holds back the second half of the page until a test counts it down.
   */
  CountDownLatch gate = new CountDownLatch(1);
  Album album = new Album();

  /** Serves the shipped downloadable page: its first half at once, the rest once the gate opens. */
  @Before
  public void serve() throws Exception {
    page = Files.readAllBytes(Paths.get("pages/p3.png"));
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/p3.png", exchange -> {
      requests.incrementAndGet();
      // The full length is announced, though only the first half is written before the wait.
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page, 0, page.length / 2);
        out.flush();
        // The wait gives up after five seconds and sends the rest anyway.
        gate.await(5, TimeUnit.SECONDS);
        out.write(page, page.length / 2, page.length - page.length / 2);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    });
    server.start();
    // Only p1.png is bundled, so page 2 is fetched from base.
    album.files = new String[] {"p1.png", "p3.png"};
    album.bundled = 1;
    // Port 0 made the server take a free port; base points at that port.
    album.base = "http://localhost:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stop() {
    // Releases a handler still waiting on the latch before the server stops.
    gate.countDown();
    server.stop(0);
  }

  @Test
  public void aPageNotBundledIsDownloadedOnceShowingItsProgress() throws Exception {
    start(album);
    until(() -> shows(0));
    command(CP.nextCommand);
    // While the latch is closed, progress stays at exactly half the page's bytes.
    until(() -> current() == PR.form && PR.progress.getValue() == page.length / 2);
    assertEquals("Page 2", PR.nameItem.getText());
    // The size shown comes from the album, which gives every page 4096, not from the server's
    // response.
    assertEquals("4096 bytes", PR.sizeItem.getText());
    gate.countDown();
    until(() -> shows(1) && C.image.getWidth() == 150);
    command(CP.nextCommand);
    until(() -> shows(0));
    command(CP.nextCommand);
    until(() -> shows(1) && C.image.getWidth() == 150);
    // One request after two visits means the downloaded page was kept.
    assertEquals(1, requests.get());
  }

  @Test
  public void aFailedDownloadAlertsAndShowsTheFirstPage() throws Exception {
    // Stopping the server first makes the download fail to connect.
    server.stop(0);
    start(album);
    until(() -> shows(0));
    command(CP.nextCommand);
    until(() -> current() instanceof Alert && CP.currentPage == 0);
    command(Alert.DISMISS_COMMAND);
    until(() -> shows(0));
  }

  @Test
  public void theProgressCommandCancelsTheDownload() throws Exception {
    start(album);
    until(() -> shows(0));
    command(CP.nextCommand);
    until(() -> current() == PR.form && PR.progress.getValue() > 0);
    // A new Command labelled Exit, sent to the progress form, cancels the download.
    command(new Command("Exit", Command.SCREEN, 1));
    until(() -> current() instanceof Alert);
    assertEquals("Terminated", ((Alert) current()).getString());
    command(Alert.DISMISS_COMMAND);
    until(() -> shows(0));
  }
}
