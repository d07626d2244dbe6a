/*
 * Tests the online top against a score server started as a separate Java process on a free
 * loopback port. The server is seeded with two scores before the game starts with its URL among
 * the JAD properties. The tests run in name order because they share the server and the game: a
 * lists the server's scores, b sends a challenge score under a typed name and expects it between
 * the two, and c stops the server to reach the failure screen. Each test leaves the game on the
 * screen it came from.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Default.MainMIDlet;

// Online top in the started game, against the score server stand-in stubs/ScoreServer.java
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTopTest {

   static Process server;
   static GameCanvas canvas;

   @BeforeClass
   public static void startServerAndGame() throws Exception {
      int port;
      // Binding port 0 lets the system choose a free port, and the socket is closed at once so the
      // server process can bind that port.
      try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         port = free.getLocalPort();
      }
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      server = new ProcessBuilder(java, "stubs/ScoreServer.java", "" + port).redirectErrorStream(true).start();
      // Blocks until the server process prints its first line, before any request is sent to it.
      new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
      String url = "http://127.0.0.1:" + port + "/score";
      // The scores 900 and 300 are seeded so that a later 500 must land between them.
      new URL(url + "?name=ANNA&score=900").openStream().close();
      new URL(url + "?name=BOB&score=300").openStream().close();
      // Passing the URL as URL_HS_ONLINE is what adds the online item to the main menu.
      canvas = GameHarness.toMainMenu(false, "URL_HS_ONLINE=" + url);
   }

   @AfterClass
   public static void stopServer() {
      server.destroy();
   }

   static void waitForScreen(int state) throws Exception {
      // popup can be null, so it is tested before its state is read.
      assertTrue(GameHarness.waitUntil(() -> canvas.popup != null && canvas.popup.state == state, 10000));
   }

   static void backTo(int gameState) throws Exception {
      GameHarness.press(-7);
      // isTop_run going false marks the online top as closed before the game state is checked.
      assertTrue(GameHarness.waitUntil(() -> !MainMIDlet.instance.isTop_run, 5000));
      GameHarness.waitForState(gameState, 10000);
   }

   @Test
   public void a_onlineItemShowsTheServersList() throws Exception {
      GameHarness.selectMenuItem(Strings.onlineMenuItem);
      waitForScreen(7);
      assertArrayEquals(new String[]{"ANNA", "900"}, canvas.popup.topScores[0]);
      assertArrayEquals(new String[]{"BOB", "300"}, canvas.popup.topScores[1]);
      // With only two scores on the server, the third row reads as a dash with 0.
      assertArrayEquals(new String[]{"-", "0"}, canvas.popup.topScores[2]);
      backTo(2);
   }

   @Test
   public void b_challengeScoreSentUnderATypedNameAppearsAtItsRank() throws Exception {
      // the high-score table as a lost challenge leaves it: state 26 with nextState 26, the score kept
      GameCanvas.score = 500;
      // The upload is allowed here, and the test later expects the flag to be cleared once the
      // score has been sent.
      MainMIDlet.isCanUpLoad = true;
      GameCanvas.nextState = 26;
      GameCanvas.gameState = 26;
      GameHarness.press(-6);
      waitForScreen(10);
      // 5: J, fire adds it, 6: M, right: N ? O, left soft key: confirm with O
      for (int key : new int[]{'5', -5, '6', -4, -4, -4, -6}) {
         GameHarness.press(key);
      }
      waitForScreen(7);
      // The rank counts from 1: the 500 sits at index 1, between ANNA's 900 and BOB's 300.
      assertEquals(2, canvas.popup.playerRank);
      assertArrayEquals(new String[]{"ANNA", "900"}, canvas.popup.topScores[0]);
      assertArrayEquals(new String[]{"JO", "500"}, canvas.popup.topScores[1]);
      assertArrayEquals(new String[]{"BOB", "300"}, canvas.popup.topScores[2]);
      backTo(26);
      assertFalse(MainMIDlet.isCanUpLoad);
      GameHarness.press(-7);
      GameHarness.waitForState(2, 10000);
   }

   @Test
   public void c_withTheServerStoppedTheFailureShowsAndBackReturnsToTheMenu() throws Exception {
      server.destroy();
      // Waiting for the process to exit ensures that the game's request finds no server and fails.
      server.waitFor();
      GameHarness.selectMenuItem(Strings.onlineMenuItem);
      waitForScreen(8);
      backTo(2);
   }
}
