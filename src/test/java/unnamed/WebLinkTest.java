package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

// The "More games" link, and the main menu with both JAD properties set; sound off at the prompt plays no music.
public class WebLinkTest {

   @Test
   public void webItemOpensTheJadUrl() throws Exception {
      Vector<String> requests = new Vector<String>();
      // The link request is expected to show up in MicroEmulator's message text, so every message
      // is collected.
      Message.addListener((level, title, text, error) -> requests.add(text));
      GameHarness.toMainMenu(false, "URL_ECAP_GMG=http://127.0.0.1:9/link", "URL_HS_ONLINE=http://127.0.0.1:9/score");
      // play, challenge, high scores, online, sound, help, web, about, exit
      assertEquals(9, Strings.mainMenu.length);
      assertEquals(Strings.onlineMenuItem, Strings.mainMenu[3]);
      assertEquals(Strings.webMenuItem, Strings.mainMenu[6]);
      // With sound refused at the prompt, no music player is created.
      assertNull(GameHarness.canvas.soundPlayer.singlePlayer);
      GameHarness.selectMenuItem(Strings.webMenuItem);
      assertTrue(GameHarness.waitUntil(() -> requests.toString().contains("http://127.0.0.1:9/link"), 3000));
      // Opening the link leaves the game on the main menu.
      assertEquals(2, GameCanvas.gameState);
   }
}
