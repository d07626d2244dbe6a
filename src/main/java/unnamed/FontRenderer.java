package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// bitmap font of a .ssf file: glyph rows (byte), glyph count (short), then per glyph its char, its advance
// (byte, the last column blank) and its 1-bit rows, (advance+7)/8 bytes each, high bit first.
// The glyphs are drawn white with a black outline, from one strip image built when the first text is drawn.
public final class FontRenderer {

   public int height;
   public int lineHeight;
   private Image strip;
   private short[] stripX = new short[256];
   private byte[] advance = new byte[256];
   private byte[][] bits = new byte[256][];
   private int rows;
   private int stripWidth;

   public FontRenderer(DataInputStream in) {
      try {
         this.rows = in.readUnsignedByte();
         int count = in.readShort();
         this.height = this.rows + 2;
         this.lineHeight = this.height;

         for(int i = 0; i < count; ++i) {
            char c = in.readChar();
            int width = in.readUnsignedByte();
            this.bits[c] = new byte[this.rows * ((width + 7) / 8)];
            in.readFully(this.bits[c]);
            this.advance[c] = (byte)width;
            this.stripX[c] = (short)this.stripWidth;
            this.stripWidth += width + 1;
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // one cell per glyph, with a column and a row of outline around it (its blank last column takes the right one)
   private final void buildStrip() {
      int[] rgb = new int[this.stripWidth * this.height];

      for(int c = 0; c < 256; ++c) {
         int rowBytes = (this.advance[c] + 7) / 8;

         for(int y = 0; y < this.rows; ++y) {
            for(int x = 0; x < this.advance[c]; ++x) {
               if ((this.bits[c][y * rowBytes + x / 8] & 128 >> x % 8) != 0) {
                  int pixel = (y + 1) * this.stripWidth + this.stripX[c] + x + 1;

                  for(int dy = -1; dy <= 1; ++dy) {
                     for(int dx = -1; dx <= 1; ++dx) {
                        if (rgb[pixel + dy * this.stripWidth + dx] == 0) {
                           rgb[pixel + dy * this.stripWidth + dx] = -16777216;
                        }
                     }
                  }

                  rgb[pixel] = -1;
               }
            }
         }
      }

      this.strip = Image.createRGBImage(rgb, this.stripWidth, this.height, true);
      this.bits = null;
   }

   public final int stringWidth(char[] chars) {
      int width = 0;

      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] < 256) {
            width += this.advance[chars[i]];
         }
      }

      return width == 0 ? 0 : width + 1;
   }

   public final void drawString(Graphics g, String s, int x, int y, int anchor) {
      char[] chars = s.toCharArray();
      if ((anchor & 8) != 0) {
         x -= this.stringWidth(chars);
      } else if ((anchor & 1) != 0) {
         x -= this.stringWidth(chars) / 2;
      }

      if ((anchor & 32) != 0) {
         y -= this.height;
      } else if ((anchor & 2) != 0) {
         y -= this.height / 2;
      }

      if (this.strip == null) {
         this.buildStrip();
      }

      g.setClip(0, 0, 500, 500);

      for(int i = 0; i < chars.length; ++i) {
         int c = chars[i];
         if (c < 256 && this.advance[c] != 0) {
            g.drawRegion(this.strip, this.stripX[c], 0, this.advance[c] + 1, this.height, 0, x, y, 20);
            x += this.advance[c];
         }
      }

   }

   // the text wrapped to the box's width, its lines placed in the box as the anchor says
   public final void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int anchor) {
      String[] lines = TextWrapper.wrap(text, this, w);
      int textHeight = lines.length * (this.lineHeight + 4) - 4;
      if ((anchor & 32) != 0) {
         y += h - textHeight;
      } else if ((anchor & 2) != 0) {
         y += (h - textHeight) / 2;
      }

      if ((anchor & 8) != 0) {
         x += w;
      } else if ((anchor & 1) != 0) {
         x += w / 2;
      }

      for(int i = 0; i < lines.length; ++i) {
         this.drawString(g, lines[i], x, y + i * (this.lineHeight + 4), 16 | anchor & 13);
      }

   }
}
