/*
 * Draws shared interface pieces for a 240 by 320 screen: text that scrolls upward, a transition
 * made of shrinking black squares, tiled picture frames, menus with an arrow cursor, and dialogs
 * with labels in the bottom corners. All state is static. The transition keeps its grid in
 * cellValues and cellVisited, so startTransition must run before drawTransition is called once per
 * frame. Dialogs cache their wrapped text and use selectedIndex as the cache key. Frame and arrow
 * images are loaded into ImageBank arrays on first use. Anchored drawing goes through
 * anchorPosition and drawAnchoredRegion, which turn anchor flags into a top-left point and clip to
 * the drawn area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiRenderer {

   /**
    * Top of the scrolling window; line positions and the end test are both offset by it.
    */
   public static short topMargin = 0;
   /**
    * The scroll offset is scrollTicks shifted left by this amount, so 1 moves the text two pixels
    * per call.
    */
   public static short scrollShift = 1;
   public static int scrollTicks = 0;
   /**
    * Must be set before drawScrollingLines runs, because that method reads lines.length straight
    * away.
    */
   public static String[] lines = null;
   /**
    * Side length of the black square drawn in each transition cell; a value of zero or less counts
    * as vanished.
    */
   public static int[][] cellValues = null;
   /**
    * Cleared at the start of every drawTransition pass, so a mark only lasts for that one pass.
    */
   public static boolean[][] cellVisited = null;
   public static byte cellSize = 20;
   /**
    * startTransition sets this to 1, and drawTransition sets it to 2 once no square is left.
    */
   public static byte transitionState = 2;
   private static int boardWidth = 240;
   private static int boardHeight = 320;
   /**
    * Starts at -1, so the first drawDialog call with any id clears the wrapped-text cache.
    */
   public static int selectedIndex = -1;
   public static String[] wrappedLines = null;


   /**
    * Advances the scroll by one tick and draws each line that lies fully inside the window.
    * Returns true only once the whole block has scrolled past. For example, with lineHeight 16,
    * three lines, topMargin 0 and height 320, the end test is 84+288=372, so the call at tick 187
    * (offset 374) returns true.
    */
   public static final boolean drawScrollingLines(Graphics g, FontRenderer font, int width, int height) {
      ++scrollTicks;
      if((scrollTicks<<scrollShift) > (font.lineHeight+12)*lines.length+topMargin+(height-32)) {
         return true;
      } else {
         char[] chars = null;

         for(int index = 0; index < lines.length; ++index) {
            chars = new char[lines[index].length()];
            lines[index].getChars(0, lines[index].length(), chars, 0);
            int lineY;
            // A line is drawn only when both its top and bottom lie inside the window, so lines
            // that are partly clipped at either edge are skipped.
            if((lineY = topMargin+height-(scrollTicks<<scrollShift)+index*(font.lineHeight+12)) >= topMargin && lineY+font.lineHeight <= topMargin+height) {
               // Anchor 17 is HCENTER|TOP, so each line is centred on width/2.
               font.drawString(g, lines[index], width/2, lineY, 17);
            } else if(lineY+16 > topMargin+height) {
               return false;
            }
         }

         return false;
      }
   }

   /**
    * Picks the largest cell size, counting down from 20, whose grid has an even number of columns
    * and rows. It fills every cell at full size and then nudges the four centre cells down by an
    * eighth of the cell size, which seeds the ripple that drawTransition spreads outward.
    */
   public static final void startTransition() {
      transitionState = 1;
      cellSize = 20;

      // shrink the cells until the grid has an even number of columns and rows
      while(true) {
         // With cellSize 20: cols=240/20=12 and rows=320/20=16, with no remainder. Both counts are
         // even, so the first pass is accepted.
         int cols = boardWidth/cellSize;
         if(boardWidth%cols != 0) {
            ++cols;
         }

         int rows = boardHeight/cellSize;
         if(boardHeight%rows != 0) {
            ++rows;
         }

         if(cols%2 == 0 && rows%2 == 0) {
            cellVisited = new boolean[rows][cols];

            for(int row = 0; row < rows; ++row) {
               for(int col = 0; col < cols; ++col) {
                  cellVisited[row][col] = false;
               }
            }

            cellValues = new int[rows][cols];

            for(int row = 0; row < rows; ++row) {
               for(int col = 0; col < cols; ++col) {
                  cellValues[row][col] = cellSize;
               }
            }

            // In the 20-pixel case, cellSize/8 is 2, so cells [7][5], [7][6], [8][5] and [8][6]
            // start at 18 and every other cell stays at 20.
            if(rows%2 == 0 && cols%2 == 0) {
               cellValues[rows/2-1][cols/2-1] -= cellSize/8;
               cellValues[rows/2-1][cols/2] -= cellSize/8;
               cellValues[rows/2][cols/2-1] -= cellSize/8;
               cellValues[rows/2][cols/2] -= cellSize/8;
            } else if(rows%2 == 0) {
               cellValues[rows/2-1][cols/2] -= cellSize/8;
               cellValues[rows/2][cols/2] -= cellSize/8;
            } else if(cols%2 == 0) {
               cellValues[rows/2][cols/2-1] -= cellSize/8;
               cellValues[rows/2][cols/2] -= cellSize/8;
            } else {
               cellValues[rows/2][cols/2] -= cellSize/8;
            }

            return;
         }

         --cellSize;
      }
   }

   // shrinking-squares transition; switches to state 2 once every cell has vanished
   public static final void drawTransition(Graphics g) {
      int anyVisible = 0;
      g.setClip(0, 0, boardWidth, boardHeight);
      g.setColor(0);
      // Must give the same grid as startTransition, or the indexes below would leave the bounds of
      // cellValues.
      int cols = boardWidth/cellSize;
      int rows = boardHeight/cellSize;
      if(boardWidth%cols != 0) {
         ++cols;
      }

      if(boardHeight%rows != 0) {
         ++rows;
      }

      int row;
      int col;
      for(row = 0; row < rows; ++row) {
         for(col = 0; col < cols; ++col) {
            cellVisited[row][col] = false;
         }
      }

      for(row = 0; row < rows; ++row) {
         for(col = 0; col < cols; ++col) {
            // Only cells that have already started shrinking act this pass. A neighbour that was
            // still full size is marked visited, so it waits until the next pass instead of also
            // acting in this one, when the row-major loop reaches it later.
            if(cellValues[row][col] != cellSize && !cellVisited[row][col]) {
               // Rows in the lower half pass the shrink downward. The lower neighbour gets this
               // cell's size plus one step. For example, the first pass turns [9][5] from 20 into
               // 18+2=20, so it begins a pass later and the ripple lags one step per ring.
               if(row+1 < rows && cellValues[row+1][col] > 0 && rows/2 <= row) {
                  if(cellValues[row+1][col] == cellSize) {
                     cellVisited[row+1][col] = true;
                  }

                  cellValues[row+1][col] = cellValues[row][col]+cellSize/8;
               }

               // Rows in the upper half copy this cell's pre-shrink size upward. Those rows were
               // already visited by the loop, so they take effect on the next pass.
               if(row-1 >= 0 && cellValues[row-1][col] > 0 && rows/2 > row) {
                  if(cellValues[row-1][col] == cellSize) {
                     cellVisited[row-1][col] = true;
                  }

                  cellValues[row-1][col] = cellValues[row][col];
               }

               // The column spread works the same way: the right half passes size plus one step
               // rightward, and the left half copies the size leftward.
               if(col+1 < cols && cellValues[row][col+1] > 0 && cols/2 <= col) {
                  if(cellValues[row][col+1] == cellSize) {
                     cellVisited[row][col+1] = true;
                  }

                  cellValues[row][col+1] = cellValues[row][col]+cellSize/8;
               }

               if(col-1 >= 0 && cellValues[row][col-1] > 0 && cols/2 >= col) {
                  if(cellValues[row][col-1] == 0) {
                     cellVisited[row][col-1] = true;
                  }

                  cellValues[row][col-1] = cellValues[row][col];
               }

               // The current cell shrinks by one step after it has fed its neighbours, so
               // neighbours were given the old size.
               if(cellValues[row][col] < cellSize) {
                  cellValues[row][col] -= cellSize/8;
               }
            }

            // Draws a black square of the cell's current side length, centred in its cell. Once
            // the side reaches zero or less, nothing is drawn.
            g.fillRect(col*cellSize+cellSize/2-cellValues[row][col]/2, row*cellSize+cellSize/2-cellValues[row][col]/2, cellValues[row][col], cellValues[row][col]);
            if(cellValues[row][col] > 0) {
               anyVisible = 1;
            }
         }
      }

      // Resets GameCanvas.frameCounter when the transition ends, so timing in the next state
      // starts from zero.
      if(anyVisible == 0) {
         GameCanvas.frameCounter = 0;
         transitionState = 2;
      }

   }

   /**
    * Fills a rectangle with a solid colour and borders it with tiled edge images: w2 along the top
    * and bottom, w3 down both sides, and w1 in each corner. The 4-pixel inset clips stop the edge
    * tiles from running into the corners.
    */
   public static final void drawFrame(Graphics g, int x, int y, int width, int height, boolean highlighted) {
      if(ImageBank.extraImages == null) {
         ImageBank.extraImages = new Image[3];
         ImageBank.extraImages[0] = ImageBank.loadImage("w1");
         ImageBank.extraImages[1] = ImageBank.loadImage("w2");
         ImageBank.extraImages[2] = ImageBank.loadImage("w3");
      }

      // Widens the clip first, because an earlier drawAnchoredRegion call may have left a small
      // clip set.
      g.setClip(0, 0, 400, 400);
      g.setColor(16762368);
      g.fillRect(x+4, y+4, width-8, height-8);
      g.setClip(x+4, y, width-8, height);

      int index;
      // The number of tiles depends on the 240-pixel screen width rather than on width. The clip
      // set just above trims anything beyond the frame.
      for(index = 0; index < 240/ImageBank.extraImages[1].getWidth()+2; ++index) {
         g.drawImage(ImageBank.extraImages[1], x+index*ImageBank.extraImages[1].getWidth(), y, 20);
         g.drawImage(ImageBank.extraImages[1], x+index*ImageBank.extraImages[1].getWidth(), y+height-ImageBank.extraImages[1].getHeight(), 20);
      }

      g.setClip(x, y+4, width, height-8);

      for(index = 0; index < 320/ImageBank.extraImages[2].getWidth()+1; ++index) {
         g.drawImage(ImageBank.extraImages[2], x, y+index*ImageBank.extraImages[2].getHeight(), 20);
         g.drawImage(ImageBank.extraImages[2], x+width-ImageBank.extraImages[2].getWidth(), y+index*ImageBank.extraImages[2].getHeight(), 20);
      }

      // One corner image is rotated into each corner with Sprite transforms: none for top-left,
      // ROT90 for top-right, ROT270 for bottom-left and ROT180 for bottom-right.
      drawAnchoredRegion(g, ImageBank.extraImages[0], 0, 0, ImageBank.extraImages[0].getWidth(), ImageBank.extraImages[0].getHeight(), 0, x, y, 20);
      drawAnchoredRegion(g, ImageBank.extraImages[0], 0, 0, ImageBank.extraImages[0].getWidth(), ImageBank.extraImages[0].getHeight(), 5, x+width-ImageBank.extraImages[0].getWidth(), y, 20);
      drawAnchoredRegion(g, ImageBank.extraImages[0], 0, 0, ImageBank.extraImages[0].getWidth(), ImageBank.extraImages[0].getHeight(), 6, x, y+height-ImageBank.extraImages[0].getHeight(), 20);
      drawAnchoredRegion(g, ImageBank.extraImages[0], 0, 0, ImageBank.extraImages[0].getWidth(), ImageBank.extraImages[0].getHeight(), 3, x+width-ImageBank.extraImages[0].getWidth(), y+height-ImageBank.extraImages[0].getHeight(), 20);
   }

   /**
    * Same fill and top and bottom edges as drawFrame, but with no side or corner pieces, and with
    * the tile count based on the given width.
    */
   public static final void drawBorderStrip(Graphics g, int x, int y, int width, int height) {
      if(ImageBank.extraImages == null) {
         ImageBank.extraImages = new Image[3];
         ImageBank.extraImages[0] = ImageBank.loadImage("w1");
         ImageBank.extraImages[1] = ImageBank.loadImage("w2");
         ImageBank.extraImages[2] = ImageBank.loadImage("w3");
      }

      g.setClip(0, 0, 400, 400);
      g.setColor(16762368);
      g.fillRect(x+4, y+4, width-8, height-8);
      g.setClip(x+4, y, width-8, height);

      for(int index = 0; index < width/ImageBank.extraImages[1].getWidth()+2; ++index) {
         g.drawImage(ImageBank.extraImages[1], x+index*ImageBank.extraImages[1].getWidth(), y, 20);
         g.drawImage(ImageBank.extraImages[1], x+index*ImageBank.extraImages[1].getWidth(), y+height-ImageBank.extraImages[1].getHeight(), 20);
      }

   }

   /**
    * Draws a framed list of items centred at x 120, with the arrow beside the selected one.
    * Returns the top it used. With a lineHeight of 16 and three items, menuHeight is 3*24+8=80,
    * and a top of 0 becomes (320-80)/2=120.
    */
   public static final int drawMenu(Graphics g, FontRenderer font, Image background, int tick, int selected, String[] items, boolean highlighted, int top) {
      int menuHeight = items.length*(8+font.lineHeight)+8;
      if(top == 0) {
         top = (320-menuHeight)/2;
      }

      drawFrame(g, 5, top-12, 230, menuHeight+24, highlighted);

      for(int index = 0; index < items.length; ++index) {
         if(selected == index) {
            // Direction 3 gives a mirrored arrow placed left of the centred text. Adding tick%4
            // makes it bob 0 to 3 pixels sideways.
            drawArrow(g, 100-font.stringWidth(items[index].toCharArray())/2+(tick%4), 2+top+8+index*(8+font.lineHeight), (byte)3, 1, 20);
         }

         font.drawString(g, items[index], 120, top+8+index*(8+font.lineHeight), 17);
      }

      // Label 0 sits in the bottom-left corner; alignOffset with align 2 returns the 2-pixel
      // margin.
      font.drawString(g, LabelTable.labels[0], alignOffset(2, 2, font.stringWidth(LabelTable.labels[0].toCharArray())), 320-font.lineHeight-2, 20);
      return top;
   }

   /**
    * Changing the id throws away the cached wrapped lines, so drawDialog wraps the new text again.
    */
   public static final void setSelected(int index) {
      if(selectedIndex != index) {
         wrappedLines = null;
      }

      selectedIndex = index;
   }

   /**
    * Wraps text to 180 pixels only when the cache is empty, so callers reusing an id must not
    * change its text without calling setSelected with a different id first.
    */
   public static final void drawDialog(Graphics g, FontRenderer font, String text, String leftLabel, String rightLabel, int top, int id) {
      setSelected(id);
      if(text != null) {
         if(wrappedLines == null) {
            wrappedLines = TextWrapper.wrap(text, font, 180);
         }

         int textTop = top;
         if(top < 0) {
            // A negative top centres the wrapped block vertically on the 320-pixel screen.
            textTop = (320-(4+font.lineHeight)*wrappedLines.length)/2;
         }

         for(int index = 0; index < wrappedLines.length; ++index) {
            font.drawString(g, wrappedLines[index], 120, textTop+(4+font.lineHeight)*index, 17);
         }
      }

      if(leftLabel != null) {
         font.drawString(g, leftLabel, 2, 320-font.lineHeight-2, 20);
      }

      if(rightLabel != null) {
         // The right label is right-aligned so it ends at x 238, two pixels from the screen edge.
         font.drawString(g, rightLabel, 238-font.stringWidth(rightLabel.toCharArray()), 320-font.lineHeight-2, 20);
      }

   }

   public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   /**
    * Maps direction to a Sprite transform: 0 gives ROT90, 1 gives ROT270, 2 gives none, 3 gives
    * MIRROR. Any other value draws untransformed. style selects one of the two loaded images, so
    * it must be 0 or 1.
    */
   public static final void drawArrow(Graphics g, int x, int y, byte direction, int style, int anchor) {
      if(ImageBank.auxImages == null) {
         ImageBank.auxImages = new Image[2];
         ImageBank.auxImages[0] = ImageBank.loadImage("ArrowLeft");
         ImageBank.auxImages[1] = ImageBank.loadImage("ArrowLeft1");
      }

      byte transform = 0;
      switch(direction) {
      case 0:
         transform = 5;
         break;
      case 1:
         transform = 6;
         break;
      case 2:
         transform = 0;
         break;
      case 3:
         transform = 2;
      }

      drawAnchoredRegion(g, ImageBank.auxImages[style], 0, 0, ImageBank.auxImages[style].getWidth(), ImageBank.auxImages[style].getHeight(), transform, x, y, anchor);
   }

   /**
    * Align 2 puts the item at the left margin and align 3 right-aligns it on the 240-pixel width;
    * any other value gives 0. For example, align 3, margin 2 and width 50 give 188.
    */
   public static final int alignOffset(int align, int margin, int width) {
      int offset = 0;
      switch(align) {
      case 2:
         offset = margin;
         break;
      case 3:
         offset = 240-margin-width;
      }

      return offset;
   }

   /**
    * Turns Graphics anchor flags into a top-left point: 8 (RIGHT) subtracts the width and 1
    * (HCENTER) half of it, 32 (BOTTOM) subtracts the height and 2 (VCENTER) half of it. Anchor 17
    * at x 120 with width 40 gives 100.
    */
   public static final int[] anchorPosition(int anchor, int x, int y, int width, int height) {
      int[] position = new int[]{0, 0};
      if((8 & anchor) != 0) {
         x -= width;
      } else if((1 & anchor) != 0) {
         x -= width/2;
      }

      if((32 & anchor) != 0) {
         y -= height;
      } else if((2 & anchor) != 0) {
         y -= height/2;
      }

      position[0] = x;
      position[1] = y;
      return position;
   }

   public static final void drawAnchoredRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      int[] position = anchorPosition(anchor, x, y, width, height);
      int left = position[0];
      int top = position[1];
      // Transforms 4 to 7 swap the axes, so the clip uses height as the width; the top-left point
      // was still worked out from the unswapped size. The clip stays set after the call.
      if(transform < 4) {
         g.setClip(left, top, width, height);
         g.clipRect(left, top, width, height);
      } else {
         g.setClip(left, top, height, width);
         g.clipRect(left, top, height, width);
      }

      g.drawRegion(image, srcX, srcY, width, height, transform, left, top, 20);
   }
}
