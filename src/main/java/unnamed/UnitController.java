package unnamed;

public final class UnitController {

   public byte cooldown = 0;
   public short tick = 0;
   public Actor owner = null;
   public byte pendingMove;
   private byte moveMode;
   private byte modeTimer;

   public UnitController(Actor owner, byte type) {
      this.owner = owner;
   }

   public final void initLanes(Piece[] first, Piece[] second, Piece[] third) {
      GameCanvas.laneSlots = new byte[first.length];
      GameCanvas.lanes = new Piece[first.length][3];

      for(int lane = 0; lane < GameCanvas.lanes.length; ++lane) {
         GameCanvas.laneSlots[lane] = 1;
         GameCanvas.lanes[lane][0] = first[lane];
         GameCanvas.lanes[lane][0].actor.position = -999;
         GameCanvas.lanes[lane][1] = second[lane];
         GameCanvas.lanes[lane][1].actor.position = -999;
         GameCanvas.lanes[lane][2] = third[lane];
         GameCanvas.lanes[lane][2].actor.position = -999;
      }

   }

   public final boolean spawnUnit(int slot, byte level) {
      if(this.isOverCapacity(slot, level)) {
         return true;
      } else {
         for(int lane = 0; lane < GameCanvas.lanes.length; ++lane) {
            if(GameCanvas.lanes[lane][0].actor.position == -999 && GameCanvas.lanes[lane][1].actor.position == -999 && GameCanvas.lanes[lane][2].actor.position == -999) {
               GameCanvas.laneSlots[lane] = (byte)slot;
               GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.position = 0;
               if(level == GameCanvas.selectedLevel) {
                  GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.setState(8);
               } else {
                  GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.setState(14);
               }

               this.cooldown = 20;
               return false;
            }
         }

         return true;
      }
   }

   public final void nudgeLast(byte state) {
      int target = 12;
      if(state == 12) {
         target = 15;
      }

      for(int lane = GameCanvas.lanes.length-1; lane >= 0; --lane) {
         if(GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.position != -999 && GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.state != target) {
            GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.setState(target);
            return;
         }
      }

   }

   public final void resetLane(int lane) {
      GameCanvas.lanes[lane][0].actor.state = 4;
      GameCanvas.lanes[lane][1].actor.state = 4;
      GameCanvas.lanes[lane][2].actor.state = 4;
      GameCanvas.lanes[lane][0].actor.position = -999;
      GameCanvas.lanes[lane][1].actor.position = -999;
      GameCanvas.lanes[lane][2].actor.position = -999;
   }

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

      for(int lane = 0; lane < GameCanvas.lanes.length; ++lane) {
         if(GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.position != -999) {
            switch(GameCanvas.laneSlots[lane]) {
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

   public final int countActive() {
      int count = 0;

      for(int lane = 0; lane < GameCanvas.lanes.length; ++lane) {
         if(GameCanvas.lanes[lane][0].actor.position != -999 || GameCanvas.lanes[lane][1].actor.position != -999 || GameCanvas.lanes[lane][2].actor.position != -999) {
            ++count;
         }
      }

      return count;
   }

   public final boolean hasStateTwelve() {
      for(int lane = 0; lane < GameCanvas.lanes.length; ++lane) {
         if(GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.position != -999 && GameCanvas.lanes[lane][GameCanvas.laneSlots[lane]].actor.state == 12) {
            return true;
         }
      }

      return false;
   }

   public final void moveHorizontal(byte direction) {
      switch(direction) {
      case 2:
         if(this.owner.position > GameConstants.edgeMargin) {
            this.owner.position -= GameConstants.timings[GameCanvas.selectedLevel][1];
         }
         break;
      case 3:
         if(this.owner.position < 240-GameConstants.edgeMargin) {
            this.owner.position += GameConstants.timings[GameCanvas.selectedLevel][1];
         }
      }

   }

   public final void resolveIdle() {
      if(this.countActive() == 0) {
         this.owner.setState(0);
      } else {
         this.owner.setState(1);
      }

   }

   public final void handleInput(byte direction) {
      switch(direction) {
      case 2:
         this.moveHorizontal((byte)2);
         if(this.owner.facingRight) {
            this.runModeZero();
         } else {
            this.runModeOne();
         }
         break;
      case 3:
         this.moveHorizontal((byte)3);
         if(this.owner.facingRight) {
            this.runModeTwo();
         } else {
            this.runModeThree();
         }
      }

   }

   public final void runModeZero() {
      if(this.moveMode != 0) {
         this.moveMode = 0;
         if(this.modeTimer <= GameConstants.timings[GameCanvas.selectedLevel][6]) {
            this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
         }

      } else {
         switch(this.owner.state) {
         case 0:
         case 1:
            this.owner.facingRight = true;
            break;
         case 2:
            --this.modeTimer;
            if(this.modeTimer > 0) {
               return;
            }

            this.owner.facingRight = true;
            break;
         case 3:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][4];
               this.owner.setState(4);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.owner.setState(5);
            }

            return;
         }

         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][3];
         this.owner.setState(3);
      }
   }

   public final void runModeOne() {
      if(this.moveMode != 1) {
         this.moveMode = 1;
         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][6];
      } else {
         switch(this.owner.state) {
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
               this.owner.facingRight = true;
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
               this.owner.setState(2);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][5];
               this.owner.setState(3);
            }

            return;
         default:
            return;
         }

         this.owner.facingRight = true;
      }
   }

   public final void runModeTwo() {
      if(this.moveMode != 2) {
         this.moveMode = 2;
         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][6];
      } else {
         switch(this.owner.state) {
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
               this.owner.facingRight = false;
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
               this.owner.setState(2);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][5];
               this.owner.setState(3);
            }

            return;
         default:
            return;
         }

         this.owner.facingRight = false;
      }
   }

   public final void runModeThree() {
      if(this.moveMode != 3) {
         this.moveMode = 3;
         if(this.modeTimer <= GameConstants.timings[GameCanvas.selectedLevel][6]) {
            this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][2];
         }

      } else {
         switch(this.owner.state) {
         case 0:
         case 1:
            this.owner.facingRight = false;
            break;
         case 2:
            this.owner.facingRight = false;
            --this.modeTimer;
            if(this.modeTimer > 0) {
               return;
            }

            this.owner.facingRight = false;
            break;
         case 3:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][4];
               this.owner.setState(4);
            }

            return;
         case 4:
            --this.modeTimer;
            if(this.modeTimer <= 0) {
               this.owner.setState(5);
            }

            return;
         }

         this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][3];
         this.owner.setState(3);
      }
   }

   public final void updateAuto() {
      switch(this.owner.state) {
      case 0:
      case 1:
         return;
      case 3:
         --this.modeTimer;
         if(this.modeTimer <= 0) {
            if(this.countActive() == 3) {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][4];
               this.owner.setState(4);
            } else {
               this.modeTimer = GameConstants.timings[GameCanvas.selectedLevel][6];
               this.resolveIdle();
            }
         }

         switch(this.pendingMove) {
         case 2:
            this.moveHorizontal((byte)2);
            break;
         case 3:
            this.moveHorizontal((byte)3);
         }

         return;
      case 4:
         --this.modeTimer;
         if(this.modeTimer <= 0) {
            this.owner.setState(5);
         }

         switch(this.pendingMove) {
         case 2:
            this.moveHorizontal((byte)2);
            break;
         case 3:
            this.moveHorizontal((byte)3);
         }

         return;
      }

      // turn around unless idle and close to either edge
      if(this.countActive() != 0 || this.owner.position >= GameConstants.edgeMargin+36 && this.owner.position <= 240-GameConstants.edgeMargin-36) {
         this.owner.facingRight = !this.owner.facingRight;
      }

      this.resolveIdle();
   }
}
