/*
 * Checks TextWrapper.wrap against pixel widths from a font loaded from a bundled resource,
 * covering caret breaks, word wrapping and cutting of an over-long word.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

// TextWrapper.wrap's rules, measured with the game's real small font
public class TextWrapperTest {

   /**
    * width() measures with this same renderer, so the limits are compared in the wrapper's own
    * units.
    */
   private final FontRenderer font = new FontRenderer(new DataInputStream(TextWrapperTest.class.getResourceAsStream("/text_small.ssf")));

   private int width(String s) {
      return font.stringWidth(s.toCharArray());
   }

   @Test
   public void caretBreaksTheLineAndTwoCaretsLeaveAnEmptyOne() {
      assertArrayEquals(new String[]{"Produced by", "", "Joe"}, TextWrapper.wrap("Produced by^^Joe", font, 232));
   }

   @Test
   public void wordsGoOnTheNextLineAtTheWidth() {
      String text = "Move left and right to catch the chickens on your head";
      String[] lines = TextWrapper.wrap(text, font, 100);
      assertTrue(lines.length > 2);
      for (int i = 0; i < lines.length; i++) {
         assertTrue(lines[i], width(lines[i]) <= 100);
         // the next line's first word would not have fitted on this one
         if (i + 1 < lines.length) {
            // Adding a space and the next word must overflow, so a line breaks only when it must.
            assertTrue(width(lines[i] + " " + lines[i + 1].split(" ")[0]) > 100);
         }
      }
      // Rejoining with single spaces gives back the input, so each break used up exactly one space
      // and dropped no word.
      assertEquals(text, String.join(" ", lines));
   }

   @Test
   public void aWordLongerThanTheWidthIsCut() {
      String[] lines = TextWrapper.wrap("Hi CHICKENCHICKENCHICKEN", font, 50);
      assertEquals("Hi", lines[0]);
      assertTrue(lines.length > 2);
      for (String line : lines) {
         assertTrue(line, width(line) <= 50);
      }
      // The pieces joined without a separator, after "Hi", rebuild the word, so cutting lost and
      // added no characters.
      assertEquals("CHICKENCHICKENCHICKEN", String.join("", lines).substring(2));
   }
}
