package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An animated sprite of a "/NAME.dat" file: a pool of frames, then the animations as lists of
// (frame, ticks). A frame is 16 shorts: the source rectangle in the image, the draw offset from (x, y),
// the hit box, the catch box (where stacked pieces sit, what catches) and the throw point, all
// relative to (x, y) and mirrored with the sprite.
public final class AnimSprite {
   private static final int SRC_X = 0;
   private static final int SRC_Y = 1;
   private static final int WIDTH = 2;
   private static final int HEIGHT = 3;
   private static final int DRAW_X = 4;
   private static final int DRAW_Y = 5;
   private static final int HIT = 6;
   private static final int CATCH = 10;
   private static final int THROW = 14;

   public int x;
   public int y;
   public int state;
   public boolean flipped;
   public Image image;
   private short[][] frames;
   // per animation: frame index, ticks, frame index, ticks, ...
   private byte[][] animations;
   private int frame;
   private int tick;
   private boolean done;

   public final void load(DataInputStream in) throws IOException {
      this.frames = new short[in.readUnsignedByte()][16];
      for(int i = 0; i < this.frames.length; ++i) {
         for(int j = 0; j < 16; ++j) {
            this.frames[i][j] = in.readShort();
         }
      }

      this.animations = new byte[in.readUnsignedByte()][];
      for(int i = 0; i < this.animations.length; ++i) {
         this.animations[i] = new byte[in.readUnsignedByte()*2];
         in.readFully(this.animations[i]);
      }
   }

   public final void setAnimation(int animation) {
      if(this.state != animation) {
         this.state = animation;
         this.restartAnimation();
      }
   }

   public final void restartAnimation() {
      this.frame = 0;
      this.tick = 0;
      this.done = false;
   }

   // steps the looping animation; true when it wrapped to its first frame
   public final boolean nextFrame() {
      this.startOver();
      if(++this.tick < this.animations[this.state][this.frame*2+1]) {
         return false;
      }

      this.tick = 0;
      if(++this.frame < this.animations[this.state].length/2) {
         return false;
      }

      this.frame = 0;
      return true;
   }

   // steps the animation once through; true once its last frame is over (it stays on that frame)
   public final boolean isAnimationDone() {
      this.startOver();
      if(!this.done && ++this.tick >= this.animations[this.state][this.frame*2+1]) {
         this.tick = 0;
         if(this.frame+1 < this.animations[this.state].length/2) {
            ++this.frame;
         } else {
            this.done = true;
         }
      }

      return this.done;
   }

   public final void draw(Graphics g) {
      short[] f = this.current();
      int left = this.x+this.mirror(f[DRAW_X], f[WIDTH]);
      int top = this.y+f[DRAW_Y];
      g.setClip(left, top, f[WIDTH], f[HEIGHT]);
      g.drawRegion(this.image, f[SRC_X], f[SRC_Y], f[WIDTH], f[HEIGHT], this.flipped ? 2 : 0, left, top, 20);
   }

   public final int hitOffsetX() {
      return this.mirror(this.current()[HIT], this.current()[HIT+2]);
   }

   public final int hitOffsetY() {
      return this.current()[HIT+1];
   }

   public final int hitWidth() {
      return this.current()[HIT+2];
   }

   public final int hitHeight() {
      return this.current()[HIT+3];
   }

   public final int catchOffsetX() {
      return this.mirror(this.current()[CATCH], this.current()[CATCH+2]);
   }

   public final int catchOffsetY() {
      return this.current()[CATCH+1];
   }

   public final int catchWidth() {
      return this.current()[CATCH+2];
   }

   public final int catchHeight() {
      return this.current()[CATCH+3];
   }

   public final int throwOffsetX() {
      return this.mirror(this.current()[THROW], 0);
   }

   public final int throwOffsetY() {
      return this.current()[THROW+1];
   }

   // state may also be set directly (UnitController.removePiece): past its last frame, it starts over
   private final void startOver() {
      if(this.frame*2 >= this.animations[this.state].length) {
         this.restartAnimation();
      }
   }

   private final short[] current() {
      this.startOver();
      return this.frames[this.animations[this.state][this.frame*2]];
   }

   // the left edge of a span [offset, offset+width) after mirroring about x
   private final int mirror(int offset, int width) {
      return this.flipped ? -offset-width : offset;
   }
}
