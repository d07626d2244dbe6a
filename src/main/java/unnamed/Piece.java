package unnamed;

// A chicken: its sprite and speed. An enemy piece is free while its sprite.x is -1.
public final class Piece {
   // enemy piece slots: thrown, walking and dropped chickens on screen at once
   public static int poolSize = 6;
   public AnimSprite sprite;
   public byte vx;
   public byte vy;

   public Piece(AnimSprite sprite) {
      this.sprite = sprite;
   }

   public final void reset() {
      this.sprite.x = -1;
      this.vx = 0;
      this.vy = 0;
   }

   public final void step() {
      this.sprite.nextFrame();
   }

   // bounces off the sides of the screen; gone once below bottom
   public final void checkBounds(int bottom) {
      if(this.sprite.x < 0 || this.sprite.x > 240) {
         this.sprite.x = this.sprite.x < 0 ? 0 : 240;
         this.vx = (byte)-this.vx;
      }

      if(this.sprite.y > bottom) {
         this.reset();
      }
   }
}
