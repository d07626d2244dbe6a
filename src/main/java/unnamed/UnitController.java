/*
 * Moves one unit sideways and runs its turn-and-carry animation states, while also managing lanes
 * of pieces stored in GameCanvas. Each lane holds three piece variants, and selectedPlayer picks
 * which one is active; a piece whose sprite x is -999 counts as absent. setPieces creates those
 * GameCanvas arrays, so it must run before any other method that reads them. The movement handlers
 * share moveMode and modeTimer and step sprite.state through 0 to 5, with timer lengths taken from
 * GameConstants.timings for the selected level.
 */
package unnamed;

public final class UnitController {

   /**
    * Set to 20 each time receiveHit places a piece.
    */
   public byte flashTimer = 0;
   public short throwDelay = 0;
   public AnimSprite sprite = null;
   /**
    * Read by stop, so the unit keeps sliding that way while it is in state 3 or 4.
    */
   public byte direction;
   /**
    * Records which of the four move-and-facing handlers ran last. The first call after a change
    * only resets the timer and does not advance the state.
    */
   private byte moveMode;
   private byte modeTimer;

   public UnitController(AnimSprite sprite, byte type) {
      this.sprite = sprite;
   }

   /**
    * The lane count comes from first.length, so second and third need at least as many entries.
    * Every piece starts hidden at -999, and each lane starts with variant 1 selected.
    */
   public final void setPieces(Piece[] first, Piece[] second, Piece[] third) {
      GameCanvas.selectedPlayer = new byte[first.length];
      GameCanvas.playerPieces = new Piece[first.length][3];

      for(int lane = 0; lane < GameCanvas.playerPieces.length; ++lane) {
         GameCanvas.selectedPlayer[lane] = 1;
         GameCanvas.playerPieces[lane][0] = first[lane];
         GameCanvas.playerPieces[lane][0].sprite.x = -999;
         GameCanvas.playerPieces[lane][1] = second[lane];
         GameCanvas.playerPieces[lane][1].sprite.x = -999;
         GameCanvas.playerPieces[lane][2] = third[lane];
         GameCanvas.playerPieces[lane][2].sprite.x = -999;
      }

   }

   /**
    * Returns true when the piece is refused, either because of capacity or because no lane is
    * empty. Otherwise the first lane with all three variants hidden gets variant slot, shown at x
    * 0. Slot must be 0 to 2 because it indexes the variant array.
    */
   public final boolean receiveHit(int slot, byte level) {
      if(this.isOverCapacity(slot, level)) {
         return true;
      } else {
         for(int lane = 0; lane < GameCanvas.playerPieces.length; ++lane) {
            if(GameCanvas.playerPieces[lane][0].sprite.x == -999 && GameCanvas.playerPieces[lane][1].sprite.x == -999 && GameCanvas.playerPieces[lane][2].sprite.x == -999) {
               GameCanvas.selectedPlayer[lane] = (byte)slot;
               GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.x = 0;
               // Animation 8 plays when the given level matches the current one, and 14 plays
               // otherwise.
               if(level == GameCanvas.selectedLevel) {
                  GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.setAnimation(8);
               } else {
                  GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.setAnimation(14);
               }

               this.flashTimer = 20;
               return false;
            }
         }

         return true;
      }
   }

   public final void addPiece(byte state) {
      // A state of 12 selects animation 15, and any other state selects 12. Lanes are searched
      // from the last one down, and only the first visible piece not already in that animation is
      // changed.
      int target = 12;
      if(state == 12) {
         target = 15;
      }

      for(int lane = GameCanvas.playerPieces.length-1; lane >= 0; --lane) {
         if(GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.x != -999 && GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.state != target) {
            GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.setAnimation(target);
            return;
         }
      }

   }

   public final void removePiece(int lane) {
      // Sets the state field directly instead of calling setAnimation, then hides all three
      // variants so the lane counts as empty for receiveHit.
      GameCanvas.playerPieces[lane][0].sprite.state = 4;
      GameCanvas.playerPieces[lane][1].sprite.state = 4;
      GameCanvas.playerPieces[lane][2].sprite.state = 4;
      GameCanvas.playerPieces[lane][0].sprite.x = -999;
      GameCanvas.playerPieces[lane][1].sprite.x = -999;
      GameCanvas.playerPieces[lane][2].sprite.x = -999;
   }

   /**
    * Adds the cost of the incoming slot to the cost of every lane's visible selected piece: slot 0
    * costs 2, and slots 1 and 2 cost 1 each. For example, an incoming slot 0 plus one visible
    * slot-1 piece totals 3, which is over capacity when timings[level][0] is 2.
    */
   public final boolean isOverCapacity(int slot, byte level) {
      int slotCost = 0;
      int total = 0;
      switch(slot) {
      case 0:
         total = 2;
         break;
      case 1:
      case 2:
         total = 1;
      }

      for(int lane = 0; lane < GameCanvas.playerPieces.length; ++lane) {
         if(GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.x != -999) {
            switch(GameCanvas.selectedPlayer[lane]) {
            case 0:
               slotCost = 2;
               break;
            case 1:
            case 2:
               slotCost = 1;
            }

            total += slotCost;
         }
      }

      if(total > GameConstants.timings[level][0]) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Counts lanes where any variant is visible, not only the selected one.
    */
   public final int pieceCount() {
      int count = 0;

      for(int lane = 0; lane < GameCanvas.playerPieces.length; ++lane) {
         if(GameCanvas.playerPieces[lane][0].sprite.x != -999 || GameCanvas.playerPieces[lane][1].sprite.x != -999 || GameCanvas.playerPieces[lane][2].sprite.x != -999) {
            ++count;
         }
      }

      return count;
   }

   public final boolean isBusy() {
      for(int lane = 0; lane < GameCanvas.playerPieces.length; ++lane) {
         if(GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.x != -999 && GameCanvas.playerPieces[lane][GameCanvas.selectedPlayer[lane]].sprite.state == 12) {
            return true;
         }
      }

      return false;
   }

   public final void move(byte direction) {
      switch(direction) {
      case 2:
         // The bound is checked before stepping, so the unit can end up to one step past
         // edgeMargin.
         if(this.sprite.x > GameConstants.edgeMargin) {
            this.sprite.x -= GameConstants.timings[GameCanvas.selectedLevel][1];
         }
         break;
      case 3:
         if(this.sprite.x < 240-GameConstants.edgeMargin) {
            this.sprite.x += GameConstants.timings[GameCanvas.selectedLevel][1];
         }
      }

   }

   public final void initStack() {
      if(this.pieceCount() == 0) {
         this.sprite.setAnimation(0);
      } else {
         this.sprite.setAnimation(1);
      }

   }

   /**
    * Moves first and then passes to the handler for this direction and the current facing; flipped
    * is the facing flag the handlers set and clear.
    */
   public final void queueMove(byte direction) {
      switch(direction) {
      case 2:
         this.move((byte)2);
         if(this.sprite.flipped) {
            this.onMoveLeftFacingLeft();
         } else {
            this.onMoveLeftFacingRight();
         }
         break;
      case 3:
         this.move((byte)3);
         if(this.sprite.flipped) {
            this.onMoveRightFacingLeft();
         } else {
            this.onMoveRightFacingRight();
         }
      }

   }

   /**
    * After the first call, states 0 and 1 face the unit left and start state 3. State 2 waits for
    * its timer and then does the same. State 3 moves on to 4 when its timer runs out, and state 4
    * moves on to 5. Any state above 4 also falls through and restarts state 3.
    */
   public final void onMoveLeftFacingLeft() {
      if(this.moveMode != 0) {
         this.moveMode = 0;
         // The timer is refilled only when it has dropped to the timings[6] value or below, so a
         // longer countdown already running is kept.
         if(this.modeTimer <= GameConstants.timings[GameCanvas.selectedLevel][6]) {
            this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
         }

      } else {
         switch(this.sprite.state) {
         case 0:
         case 1:
            this.sprite.flipped = true;
            break;
         case 2:
            --this.modeTimer;
            if(this.modeTimer > 0) {
               return;
            }

            this.sprite.flipped = true;
            break;
         case 3:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][4];
               this.sprite.setAnimation(4);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.sprite.setAnimation(5);
            }

            return;
         }

         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][3];
         this.sprite.setAnimation(3);
      }
   }

   /**
    * Moving against the facing direction: states 0 and 1 flip at once, and state 2 flips when its
    * timer runs out. State 3 flips and drops back to state 2, and state 4 drops back to state 3
    * with timer timings[5]. Any other state is left alone.
    */
   public final void onMoveLeftFacingRight() {
      if(this.moveMode != 1) {
         this.moveMode = 1;
         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][6];
      } else {
         switch(this.sprite.state) {
         case 0:
         case 1:
            break;
         case 2:
            --this.modeTimer;
            if(this.modeTimer > 0) {
               return;
            }
            break;
         case 3:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.sprite.flipped = true;
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
               this.sprite.setAnimation(2);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][5];
               this.sprite.setAnimation(3);
            }

            return;
         default:
            return;
         }

         this.sprite.flipped = true;
      }
   }

   /**
    * Mirror of onMoveLeftFacingRight for moving right while facing left; here flipping means
    * clearing flipped.
    */
   public final void onMoveRightFacingLeft() {
      if(this.moveMode != 2) {
         this.moveMode = 2;
         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][6];
      } else {
         switch(this.sprite.state) {
         case 0:
         case 1:
            break;
         case 2:
            --this.modeTimer;
            if(this.modeTimer > 0) {
               return;
            }
            break;
         case 3:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.sprite.flipped = false;
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
               this.sprite.setAnimation(2);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][5];
               this.sprite.setAnimation(3);
            }

            return;
         default:
            return;
         }

         this.sprite.flipped = false;
      }
   }

   /**
    * Mirror of onMoveLeftFacingLeft for moving right while facing right, including the
    * fall-through into state 3 for states above 4.
    */
   public final void onMoveRightFacingRight() {
      if(this.moveMode != 3) {
         this.moveMode = 3;
         if(this.modeTimer <= GameConstants.timings[GameCanvas.selectedLevel][6]) {
            this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
         }

      } else {
         switch(this.sprite.state) {
         case 0:
         case 1:
            this.sprite.flipped = false;
            break;
         case 2:
            this.sprite.flipped = false;
            --this.modeTimer;
            if(this.modeTimer > 0) {
               return;
            }

            this.sprite.flipped = false;
            break;
         case 3:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][4];
               this.sprite.setAnimation(4);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.sprite.setAnimation(5);
            }

            return;
         }

         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][3];
         this.sprite.setAnimation(3);
      }
   }

   /**
    * Runs when there is no move input. States 0 and 1 stay as they are. States 3 and 4 keep
    * counting down and sliding in the stored direction. In state 3 with three lanes filled, the
    * unit goes to state 4; otherwise it returns to idle through initStack. Any other state turns
    * around, subject to the edge rule below, and then returns to idle.
    */
   public final void stop() {
      switch(this.sprite.state) {
      case 0:
      case 1:
         return;
      case 3:
         --this.modeTimer;
         if(this.modeTimer <= 0) {
            if(this.pieceCount() == 3) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][4];
               this.sprite.setAnimation(4);
            } else {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][6];
               this.initStack();
            }
         }

         switch(this.direction) {
         case 2:
            this.move((byte)2);
            break;
         case 3:
            this.move((byte)3);
         }

         return;
      case 4:
         --this.modeTimer;
         if(this.modeTimer <= 0) {
            this.sprite.setAnimation(5);
         }

         switch(this.direction) {
         case 2:
            this.move((byte)2);
            break;
         case 3:
            this.move((byte)3);
         }

         return;
      }

      // turn around unless idle and close to either edge
      if(this.pieceCount() != 0 || this.sprite.x >= GameConstants.edgeMargin+36 && this.sprite.x <= 240-GameConstants.edgeMargin-36) {
         this.sprite.flipped = !this.sprite.flipped;
      }

      this.initStack();
   }
}
