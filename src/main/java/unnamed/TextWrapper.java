/*
 * Breaks text into lines that fit a pixel width, and draws a paged, framed view of the help or
 * tutorial pages one page at a time. drawPage wraps all pages of the current state once and caches
 * them with that state. The static page picks the page, moved by previousPage and nextPage. reset
 * clears the cache and page together, so page always indexes within the pages being shown.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// line wrapping, and the pages of help (state 3) and of the round tutorials (state 12 throw, 13 catch)
public final class TextWrapper {

   /**
    * This is kept across drawPage calls and states, and only reset sets it back to 0.
    */
   public static int page = 0;
   private static String[][] pageLines = null;
   private static int pageState = -1;

   // lines of at most width pixels: a '^' breaks the line, words go on the next line, a longer word is cut
   public static final String[] wrap(String text, FontRenderer font, int width) {
      Vector lines = new Vector();
      int start = 0;

      // One pass runs per '^'-separated segment, and each pass adds at least one line, even an
      // empty one, so "A^^B" gives "A", "", "B".
      while(true) {
         int end = text.indexOf('^', start);
         if (end == -1) {
            end = text.length();
         }

         String line = "";
         int wordStart = start;

         // The <= takes the last word, which ends at end; wordStart then becomes end + 1 and the
         // loop stops.
         while(wordStart <= end) {
            int wordEnd = text.indexOf(' ', wordStart);
            if (wordEnd == -1 || wordEnd > end) {
               wordEnd = end;
            }

            String word = text.substring(wordStart, wordEnd);
            wordStart = wordEnd + 1;
            // Doubled spaces give empty words, which are skipped.
            if (word.length() != 0) {
               String joined = line.length() == 0 ? word : line + " " + word;
               if (font.stringWidth(joined.toCharArray()) <= width) {
                  line = joined;
               } else {
                  if (line.length() != 0) {
                     lines.addElement(line);
                  }

                  // Cuts the longest prefix that fits, but never fewer than one character, so each
                  // pass shortens the word and the loop ends.
                  while(font.stringWidth(word.toCharArray()) > width) {
                     int cut = word.length() - 1;
                     while(cut > 1 && font.stringWidth(word.substring(0, cut).toCharArray()) > width) {
                        --cut;
                     }

                     lines.addElement(word.substring(0, cut));
                     word = word.substring(cut);
                  }

                  // What is left of the word fits the width and starts the next line.
                  line = word;
               }
            }
         }

         lines.addElement(line);
         if (end == text.length()) {
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }

         start = end + 1;
      }
   }

   public static final void drawPage(Graphics g, FontRenderer font, int state, int frame) {
      // Rewraps only when the state changes; each page is wrapped to 196 pixels, inside the
      // 224-wide frame drawn at x 8.
      if (pageLines == null || pageState != state) {
         String[] pages = state == 3 ? Strings.helpPages : (state == 12 ? Strings.throwTutorial : Strings.catchTutorial);
         pageLines = new String[pages.length][];

         for(int i = 0; i < pages.length; ++i) {
            pageLines[i] = wrap(pages[i], font, 196);
         }

         pageState = state;
      }

      UiRenderer.drawFrame(g, 8, 36, 224, 248, true);

      for(int i = 0; i < pageLines[page].length; ++i) {
         // Anchor 17 is Graphics.TOP | HCENTER, so each line is centred on x 120, and lines are
         // spaced lineHeight + 4 apart.
         font.drawString(g, pageLines[page][i], 120, 52 + i * (font.lineHeight + 4), 17);
      }

      if (page > 0) {
         // frame % 4 nudges the arrow 0 to 3 pixels, which makes it bob.
         UiRenderer.drawArrow(g, 20 - frame % 4, 284 - 14 - font.lineHeight / 2, (byte)2, 1, 6);
      }

      if (page < pageLines.length - 1) {
         UiRenderer.drawArrow(g, 220 + frame % 4, 284 - 14 - font.lineHeight / 2, (byte)3, 1, 10);
      }

   }

   // the page number under the text; y == -999: the bottom line of the page's frame
   public static final void drawPageFooter(Graphics g, FontRenderer font, int y) {
      if (y == -999) {
         // The -999 value places the footer on the frame's bottom line.
         y = 284 - 14 - font.lineHeight;
      }

      font.drawString(g, (page + 1) + "/" + pageLines.length, 120, y, 17);
   }

   public static final void previousPage() {
      if (page > 0) {
         --page;
      }

   }

   public static final void nextPage() {
      // Checks for null because nextPage can be called before drawPage has built any pages.
      if (pageLines != null && page < pageLines.length - 1) {
         ++page;
      }

   }

   public static final void reset() {
      page = 0;
      // Setting this to null makes the next drawPage rewrap, even for the same state.
      pageLines = null;
      pageState = -1;
   }
}
