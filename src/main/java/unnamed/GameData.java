/*
 * Holds the player character's state and the level's grab point, item and hazard lists for one
 * GameEngine, plus a score kept across sessions in a RecordStore. handleKey turns a key code into
 * a change of state, speed or acceleration, and update advances the current state by one tick.
 * Movement goes through level.moveBody, after which the new position and speeds are read back from
 * resultX, resultY, resultSpeedX and resultSpeedY, and the next state is chosen from
 * collisionResult. render then picks a sprite sheet and cell from state, frame and phase. The
 * timers share one rule: -1 means off and update counts any larger value down by one each tick.
 * reset must run before use, and the public grab point, item and hazard arrays are not allocated
 * here, so their counts must stay zero until they are filled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import seldelia.GameMIDlet;

public final class GameData {
   /**
    * Owning engine; every collision test, move, draw call and enemy interaction goes through it.
    */
   private GameEngine level;
   /**
    * Id of the single score record, set by loadScore to getNextRecordID() - 1 and by saveScore
    * when it adds the first record.
    */
   private static int recordId = 0;
   /**
    * Store opened by loadScore; the error paths of both loadScore and saveScore try to close this
    * handle.
    */
   private static RecordStore store;
   private static String recordName = "player";
   /**
    * -1 when off; startJump sets it, with 239 on the diagonal leaps from state 5, and while
    * airborne render alternates step cells on its parity.
    */
   private int leapTimer;
   /**
    * Left edge of the 24 pixel wide body; posY is its bottom edge, so the body box spans posY - 47
    * to posY.
    */
   public int posX;
   public int posY;
   /**
    * Horizontal speed: it goes into moveBody as the x speed, comes back from resultSpeedX, and
    * updateWalk clamps it to ±32.
    */
   public int velocityX;
   /**
    * Vertical speed, negative upward (-34 for a jump); updateLeap adds 3 per tick up to 50 and
    * reads it back from resultSpeedY.
    */
   public int velocityY;
   /**
    * Horizontal acceleration of ±6 set by left or right keys; update clears it at the end of every
    * tick, so it only acts during a tick in which the key arrived.
    */
   private int acceleration;
   /**
    * 1 means facing right and 0 left; every sprite is drawn mirrored when it is 0.
    */
   public byte facing;
   /**
    * State code; update and render branch on it, and frame counts ticks inside the current state.
    */
   public int state;
   private int hitTimer;
   /**
    * Cycles 0 to 47 in renderHud and drives the flashing of a full energy bar.
    */
   private int pulseTimer;
   /**
    * Kept between 0 and 100 by takeDamage; displayedHealth follows it one unit per renderHud call,
    * so the bar slides instead of jumping.
    */
   private int health;
   private int displayedHealth;
   /**
    * Kept between 0 and 400 by addEnergy; startSpecial spends 100, landed hits add 1, and walking
    * refills it only while below 100.
    */
   public int energy;
   public int frame;
   /**
    * Index into the attack tables: 0 to 2 are the steps of the ground combo, 3 is the air attack
    * and 4 the crouch attack.
    */
   public int phase;
   /**
    * Counted down each tick while above -1; startAirAttack sets it to 48 and will not start again
    * until it is back at -1.
    */
   public int airAttackCooldown;
   /**
    * Set to 16 or 2 by receiveHit and counted down each tick except in state 1, so knockback lasts
    * at least until landing; while it is not -1 the player can't be hit or steer.
    */
   public int recoilTimer;
   /**
    * Set after a light hit; the sprite blinks and landing goes straight back to idle.
    */
   private boolean recoiling;
   /**
    * Ticks spent in the current walk; stopping after more than 20 gives the skid state 12 instead
    * of a plain stop.
    */
   public int idleTicks;
   public static int score = 0;
   /**
    * Magic stones collected; reviving after a death costs 20.
    */
   public static int pickupCount = 0;
   /**
    * One of 2, 4, 6 or 8 from nextDirection; updateAimCycle expects the digit key with code 48
    * plus this value.
    */
   public int aimDirection;
   public int hitCount;
   /**
    * Rises by one per aim tick up to 3; render switches to the animated cells once it reaches 3.
    */
   public int chargeLevel;
   /**
    * Value from enemies.findTarget, later passed to spawnEffect together with itself minus and
    * plus 24.
    */
   public int targetX;
   /**
    * -1 when off; hazards are only checked while it is -1, and setting it to 60 after escaping
    * gives a 60 tick grace period.
    */
   public int hazardGraceTimer;
   public int hazardIndex;
   public int escapePresses;
   /**
    * 4 or 6 in state 18: the digit key that is accepted next (codes 52 and 54), also drawn as
    * digits above the player.
    */
   public int escapeKey;
   /**
    * Pixels by which the state 18 sprite is pushed down and cut off; each timeout adds 2 while
    * below 18 and each correct press removes 1 down to 0, starting at 4.
    */
   public int sinkDepth;
   /**
    * Attack tables indexed by phase: the kind passed to hitEnemies, the x inset measured from the
    * facing side, the height of the box top above posY, and the box size.
    */
   public static final int[] attackKinds = new int[]{8, 12, 15, 15, 15};
   public static final int[] attackInsetX = new int[]{0, 0, 0, 28, 28};
   public static final int[] attackInsetY = new int[]{56, 51, 41, 55, 38};
   public static final int[] attackWidths = new int[]{54, 66, 73, 33, 33};
   public static final int[] attackHeights = new int[]{50, 51, 41, 22, 22};
   public static final int[] frameHoldTimes = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
   public static final int[] animDurations = new int[]{11, 8, 11, 12, 11, 11, 8, 16, 58, 5, 11, 8};
   /**
    * Sprite sheet tables indexed by cell: source x and y, width and height in each image, filled
    * in by the static initializer at the end.
    */
   public static final int[] frameSrcX;
   public static final int[] frameSrcY;
   public static final int[] frameWidths;
   public static final int[] frameHeights;
   public static final int[] stepSrcX;
   public static final int[] stepSrcY;
   public static final int[] stepWidths;
   public static final int[] stepHeights;
   public static final int[] dustSrcX;
   public static final int[] dustSrcY;
   public static final int[] dustWidths;
   public static final int[] dustHeights;
   public static final int[] jumpSrcX;
   public static final int[] jumpSrcY;
   public static final int[] jumpWidths;
   public static final int[] jumpHeights;
   public static final int[] climbSrcX;
   public static final int[] climbSrcY;
   public static final int[] climbWidths;
   public static final int[] climbHeights;
   public static final int[] hitSrcX;
   public static final int[] hitSrcY;
   public static final int[] hitWidths;
   public static final int[] hitHeights;
   /**
    * Overlay offsets from the body sprite's top left corner for a right-facing player; renderPart
    * mirrors them for the left.
    */
   public static final int[] hitOffsetX;
   public static final int[] hitOffsetY;
   public static final int[] kickSrcX;
   public static final int[] kickSrcY;
   public static final int[] kickWidths;
   public static final int[] kickHeights;
   public static final int[] kickOffsetX;
   public static final int[] kickOffsetY;
   public static final int[] dropSrcX;
   public static final int[] dropSrcY;
   public static final int[] dropWidths;
   public static final int[] dropHeights;
   /**
    * Grab points scanned by findGrabPoint from the last index down to the first.
    */
   public int grabPointCount;
   public int[] grabPointX;
   public int[] grabPointY;
   /**
    * Pickup points 32 pixels wide; itemActive is cleared on pickup so each shows its message once.
    */
   public int itemCount;
   public int[] itemX;
   public int[] itemY;
   public int[] itemType;
   public boolean[] itemActive;
   public int extraCount;
   /**
    * Hazard strips of hazardWidth by 32 pixels; hazardPhase animates each one from 0 to 95.
    */
   public int hazardCount;
   public int[] hazardX;
   public int[] hazardY;
   public int[] hazardWidth;
   public int[] hazardPhase;

   /**
    * Only stores the engine; no state is set up until reset runs.
    */
   public GameData(GameEngine level) {
      this.level = level;
   }

   /**
    * Loads the saved score first, so every reset rereads the record; health goes through setHealth
    * so the bar snaps to full instead of sliding.
    */
   public final void reset() {
      loadScore();
      this.leapTimer = -1;
      this.posX = 0;
      this.posY = 0;
      this.velocityX = 0;
      this.velocityY = 0;
      this.acceleration = 0;
      this.facing = 1;
      this.state = 0;
      this.hitTimer = -1;
      this.pulseTimer = 0;
      this.setHealth(100);
      this.energy = 400;
      this.frame = -1;
      this.airAttackCooldown = -1;
      this.recoiling = false;
      this.idleTicks = 0;
      this.aimDirection = -1;
      this.hitCount = 0;
      this.hazardGraceTimer = -1;
      this.hazardIndex = -1;
      this.escapePresses = 0;
      this.escapeKey = -1;
   }

   /**
    * Ignores input while the level is inactive; x and top describe the 24 by 47 body box used by
    * every blocking check below.
    */
   public final void handleKey(int key) {
      if(!this.level.active) {
         return;
      }
      int x = this.posX;
      int top = this.posY - 47;
      // Standing: each action code is paired with a digit key code (1 with 50, 2 with 52, 5 with
      // 54, 6 with 56, 8 with 53).
      if(this.state == 0) {
         switch(key) {
         case 1:
         case 50:
            // Straight jump: no horizontal speed and an upward speed of 34.
            if(!this.level.isBlockedAbove(x, top, 24, 47)) {
               this.startJump(-1, -1);
               this.velocityX = 0;
               this.velocityY = -34;
               this.acceleration = 0;
            }
            break;
         case 2:
         case 52:
            // The left check uses a box two pixels higher than the body; the walk starts at speed
            // 16 with acceleration 6 in that direction.
            if(!this.level.isBlockedLeft(x, top - 2, 24, 47)) {
               this.startWalk();
               this.facing = 0;
               this.velocityX = -16;
               this.velocityY = 0;
               this.acceleration = -6;
            }
            break;
         case 5:
         case 54:
            if(!this.level.isBlockedRight(x, top - 2, 24, 47)) {
               this.startWalk();
               this.facing = 1;
               this.velocityX = 16;
               this.velocityY = 0;
               this.acceleration = 6;
            }
            break;
         case 6:
         case 56:
            this.state = 20;
            break;
         case 8:
         case 53:
            this.startAttack();
            break;
         // Key 48 drops through the floor: when nothing is found just below the body it moves down
         // one pixel and starts falling at speed 4.
         case 48:
            if(!this.level.isGroundSupported(this.posX, this.posY - 47 + 2, 24, 47, this.posY - 47 + 1)) {
               ++this.posY;
               this.startJump(-1, -1);
               this.velocityX = 0;
               this.velocityY = 4;
               this.acceleration = 0;
            }

            // Clearing keyHeld stops a held key from repeating this action on the next tick.
            GameCanvas.keyHeld = false;
            break;
         case 49:
            // Diagonal jump; the non-short-circuit & always runs both blocking checks, and the
            // horizontal speed is 10.
            if(!this.level.isBlockedAbove(x, top, 24, 47) & !this.level.isBlockedLeft(x, top, 24, 47)) {
               this.facing = 0;
               this.velocityX = -10;
               this.startJump(-1, -1);
               this.velocityY = -34;
            }
            break;
         case 51:
            if(!this.level.isBlockedAbove(x, top, 24, 47) & !this.level.isBlockedRight(x, top, 24, 47)) {
               this.facing = 1;
               this.velocityX = 10;
               this.startJump(-1, -1);
               this.velocityY = -34;
            }
            break;
         case 55:
            this.beginAiming();
            break;
         case 57:
            this.startSpecial();
            break;
         default:
            break;
         }
         return;
      }

      // State 5: stepHeights[0] is 58, so each jump from here lifts posY by 58 - 47 + 8 = 19
      // pixels before the airborne state starts.
      if(this.state == 5) {
         switch(key) {
         case 1:
         case 50:
            if(!this.level.isBlockedAbove(x, top, 24, 47)) {
               this.startJump(-1, -1);
               this.velocityX = 0;
               this.velocityY = -34;
               this.acceleration = 0;
               this.posY = this.posY - stepHeights[0] + 47 - 8;
            }
            break;
         case 2:
         case 52:
            // Pressing a direction while facing the other way turns around and shifts the body by
            // stepWidths[0], 18 pixels.
            if(this.facing == 0) {
               this.facing = 1;
               this.posX -= stepWidths[0];
            }
            break;
         case 5:
         case 54:
            if(this.facing == 1) {
               this.facing = 0;
               this.posX += stepWidths[0];
            }
            break;
         case 6:
         case 56:
            if(!this.level.isGroundSupported(this.posX, this.posY - 47 + 2, 24, 47, this.posY - 47 + 1)) {
               ++this.posY;
               this.startJump(-1, -1);
               this.velocityX = 0;
               this.velocityY = 4;
               this.acceleration = 0;
            }

            GameCanvas.keyHeld = false;
            break;
         case 49:
            if(this.facing == 0) {
               // Leaping away keeps leapTimer at 239, so the airborne sprite alternates step
               // cells while it counts down.
               this.startJump(-1, 239);
               this.facing = 0;
               this.velocityX = -14;
               this.velocityY = -34;
               this.posY = this.posY - stepHeights[0] + 47 - 8;
            }
            break;
         case 51:
            if(this.facing == 1) {
               this.startJump(-1, 239);
               this.facing = 1;
               this.velocityX = 14;
               this.velocityY = -34;
               this.posY = this.posY - stepHeights[0] + 47 - 8;
            }
            break;
         default:
            break;
         }
         return;
      }

      // Walking: the keys only change acceleration, and facing turns only once the speed already
      // points that way.
      if(this.state == 2) {
         switch(key) {
         case 1:
         case 50:
            if(!this.level.isBlockedAbove(x, top, 24, 47)) {
               this.startJump(-1, -1);
               this.velocityY = -34;
            }
            break;
         case 2:
         case 52:
            // No steering while knockback is still running.
            if(this.recoilTimer == -1 && !this.level.isBlockedLeft(x, top, 24, 47)) {
               this.acceleration = -6;
               if(this.velocityX < 0) {
                  this.facing = 0;
               }
            }
            break;
         case 5:
         case 54:
            if(this.recoilTimer == -1 && !this.level.isBlockedRight(x, top, 24, 47)) {
               this.acceleration = 6;
               if(this.velocityX > 0) {
                  this.facing = 1;
               }
            }
            break;
         case 6:
         case 56:
            this.state = 20;
            break;
         case 8:
         case 53:
            this.startAttack();
            break;
         case 55:
            this.beginAiming();
            break;
         case 57:
            this.startSpecial();
            break;
         default:
            break;
         }
         return;
      }

      // Airborne: only the attack key has an effect, starting the air attack.
      if(this.state == 1) {
         switch(key) {
         case 8:
         case 53:
            this.startAirAttack();
            break;
         default:
            break;
         }
         return;
      }

      // Crouching: up stands the player back up, and the attack key starts the crouch attack.
      if(this.state == 20) {
         switch(key) {
         case 1:
         case 50:
            this.state = 0;
            this.frame = 0;
            GameCanvas.keyHeld = false;
            return;
         case 8:
         case 53:
            this.startCrouchAttack();
            break;
         default:
            break;
         }
      }
   }

   /**
    * Only starts the hazard struggle when not already in it and no grace period runs; the player
    * begins expecting key 52 with the sprite sunk 4 pixels.
    */
   private void checkHazard() {
      if(this.state != 18 & this.hazardGraceTimer == -1) {
         this.hazardIndex = this.findHazardHit();
         if(this.hazardIndex != -1) {
            this.state = 18;
            this.frame = 0;
            this.hazardGraceTimer = 0;
            this.escapePresses = 0;
            this.escapeKey = 4;
            this.sinkDepth = 4;
         }
      }
   }

   /**
    * Returns false and changes nothing when findTarget reports -1; otherwise opens state 14 with a
    * first key to press and lastKey reset to 100, which updateAimCycle treats as no key.
    */
   private boolean beginAiming() {
      int target;
      if((target = this.level.enemies.findTargetX()) != -1) {
         this.state = 14;
         this.frame = 0;
         this.hitCount = 0;
         this.aimDirection = this.nextDirection(-1);
         this.chargeLevel = 0;
         this.targetX = target;
         this.level.specialActive = true;
         GameCanvas.lastKey = 100;
         GameCanvas.keyHeld = false;
         return true;
      }
      return false;
   }

   // Picks one of the keys 2, 4, 6, 8 at random, never the one passed in
   public final int nextDirection(int previous) {
      // Dividing by 25 gives a slot from 0 to 3 as long as randomIndex(99) stays below 100; a slot
      // equal to the excluded one moves to the next, so for previous 6 a pick of 2 becomes 3 and
      // returns 8.
      int pick = GameCanvas.randomIndex(99) / 25;
      int excluded = -1;
      if(previous == 2) {
         excluded = 0;
      } else if(previous == 4) {
         excluded = 1;
      } else if(previous == 6) {
         excluded = 2;
      } else if(previous == 8) {
         excluded = 3;
      }

      if(pick == excluded) {
         pick = (pick + 1) % 4;
      }

      // Slots map to keys 2, 4, 6 and 8; the slot after the excluded one is twice as likely as the
      // others.
      if(pick == 0) {
         pick = 2;
      } else if(pick == 1) {
         pick = 4;
      } else if(pick == 2) {
         pick = 6;
      } else if(pick == 3) {
         pick = 8;
      }

      return pick;
   }

   /**
    * amount is signed, so damage is passed as a negative number; every call that leaves health at
    * or below zero calls onPlayerDeath, repeat calls at zero included.
    */
   public final void takeDamage(int amount) {
      this.health += amount;
      if(this.health > 100) {
         this.health = 100;
      } else if(this.health <= 0) {
         this.health = 0;
         this.level.onPlayerDeath();
      }

      this.hitTimer = -1;
   }

   /**
    * Sets both values so the HUD bar jumps straight to the new health.
    */
   public final void setHealth(int value) {
      this.health = value;
      this.displayedHealth = value;
   }

   /**
    * Clamps to 0 to 400; a negative amount spends energy.
    */
   public final void addEnergy(int amount) {
      this.energy += amount;
      if(this.energy > 400) {
         this.energy = 400;
      } else if(this.energy < 0) {
         this.energy = 0;
      }
   }

   /**
    * Hazard animation and all countdowns advance before the state step, so a timer set last tick
    * has already dropped by one here.
    */
   public final void update() {
      this.tickHazards();
      if(this.hitTimer > -1) {
         --this.hitTimer;
      }

      if(this.leapTimer > -1) {
         --this.leapTimer;
      }

      if(this.airAttackCooldown > -1) {
         --this.airAttackCooldown;
      }

      // The non-short-circuit & still reads state; recoil is held while airborne.
      if(this.recoilTimer > -1 & this.state != 1) {
         --this.recoilTimer;
      }

      if(this.hazardGraceTimer > -1) {
         --this.hazardGraceTimer;
      }

      // Standing: frame wraps 0 to 23 and a zero-speed moveBody probe checks the ground; result 2
      // starts a fall in place.
      if(this.state == 0) {
         this.frame = (this.frame + 1) % 24;
         this.level.moveBody(0, this.posX, this.posY - 47, 24, 47, 0, 0);
         if(this.level.collisionResult == 2) {
            this.startJump(-1, -1);
            this.velocityX = 0;
            this.velocityY = 0;
         } else {
            this.checkHazard();
         }

         // Every fourth tick the block layer is updated as being stood on.
         if(this.frame % 4 == 0) {
            this.level.blocks.checkLanding(true);
            this.level.blocks.checkBumpFromBelow();
         }
      } else if(this.state == 2) {
         this.updateWalk();
      } else if(this.state == 1) {
         this.updateLeap();
      } else if(this.state == 4) {
         this.updateClimb();
      } else if(this.state == 3) {
         this.updateLanding();
      } else if(this.state == 8) {
         // step == 1 with nextStep > step holds only at frame 3 (3 / 2 = 1, 4 / 2 = 2), so the air
         // attack strikes on its fourth tick, cancels upward speed and falls on, keeping the
         // airAttackCooldown countdown.
         int step = this.frame / 2;
         int nextStep = (this.frame + 1) / 2;
         if(step == 1 && nextStep > step) {
            this.tryAttack();
            if(this.velocityY < 0) {
               this.velocityY = 0;
            }

            this.startJump(this.airAttackCooldown, -1);
            this.frame = 0;
            GameCanvas.keyHeld = false;
            GameCanvas.lastKey = 100;
         }

         ++this.frame;
      } else if(this.state == 21) {
         // Same fourth-tick strike for the crouch attack, after which the player returns to
         // crouching.
         int step = this.frame / 2;
         int nextStep = (this.frame + 1) / 2;
         if(step == 1 && nextStep > step) {
            this.tryAttack();
            this.state = 20;
            this.frame = 0;
            GameCanvas.keyHeld = false;
            GameCanvas.lastKey = 100;
         }

         ++this.frame;
      } else if(this.state == 7) {
         this.updateAttack();
      } else if(this.state == 12) {
         // Skid: the test holds at frame 5 (5 >> 1 = 2, 6 >> 1 = 3), so the skid lasts six ticks.
         int step = this.frame >> 1;
         if(step == 2 & (this.frame + 1 >> 1) > step) {
            this.returnToIdle();
         }

         ++this.frame;
      } else if(this.state == 13) {
         // Runs four ticks (frame 0 to 3) and then stands.
         ++this.frame;
         if(this.frame > 3) {
            this.frame = 0;
            this.state = 0;
         }
      } else if(this.state == 14) {
         this.updateAimCycle();
      } else if(this.state == 15) {
         this.updateFinish();
      } else if(this.state == 18) {
         this.updateHazardEscape();
      } else if(this.state == 19) {
         this.updateStunned();
      } else if(this.state == 22) {
         this.updateSpecial();
      }

      // Acceleration lasts only one tick; a walk keeps speeding up only while key events keep
      // setting it.
      this.acceleration = 0;
      this.checkItemPickup();
      // Shows the first-stage message once: tutorialCount rises to 1, so the test fails from then
      // on, and it only fires when standing or walking past x 96.
      if(this.level.stageNumber == 0 && (GameCanvas.stageIndex == 0 & GameCanvas.stageHits == 0) && this.level.tutorialCount == 0
            && ((this.state == 0 || this.state == 2) & this.posX > 96)) {
         ++this.level.tutorialCount;
         this.returnToIdle();
         this.level.showMessage(GameCanvas.dialogueEgypt, this.level.stageNumber);
      }
   }

   /**
    * Returns to idle on the fifth tick.
    */
   private void updateStunned() {
      ++this.frame;
      if(this.frame > 4) {
         this.returnToIdle();
      }
   }

   /**
    * After three ticks the landing returns to idle whatever the horizontal speed.
    */
   private void updateLanding() {
      ++this.frame;
      if(this.frame >= 3) {
         if(this.velocityX == 0) {
            this.returnToIdle();
            return;
         }

         this.returnToIdle();
      }
   }

   /**
    * Escaping a hazard needs alternating presses of key codes 52 and 54; each correct press flips
    * the expected key, restarts the 16 tick window and raises the sprite by one pixel.
    */
   private void updateHazardEscape() {
      if(this.escapeKey == 4 & GameCanvas.lastKey == 52) {
         this.escapeKey = 6;
         this.hazardGraceTimer = 0;
         ++this.escapePresses;
         this.frame = 0;
         if(this.sinkDepth > 0) {
            --this.sinkDepth;
         }
      } else if(this.escapeKey == 6 & GameCanvas.lastKey == 54) {
         this.escapeKey = 4;
         this.hazardGraceTimer = 0;
         ++this.escapePresses;
         this.frame = 0;
         if(this.sinkDepth > 0) {
            --this.sinkDepth;
         }
      }

      // Ten correct presses free the player, and hazardGraceTimer 60 keeps the hazard from catching
      // them again at once.
      if(this.escapePresses >= 10) {
         this.returnToIdle();
         this.hazardGraceTimer = 60;
         return;
      }

      // When 16 ticks pass without a correct press (frame 15 gives step 0, nextStep 1) the
      // expected key flips anyway, 10 health is lost and the sprite sinks 2 pixels further.
      int step = this.frame / 16;
      int nextStep = (this.frame + 1) / 16;
      if(nextStep > step) {
         if(this.escapeKey == 4) {
            this.escapeKey = 6;
            this.hazardGraceTimer = 0;
            this.frame = 0;
         } else if(this.escapeKey == 6) {
            this.escapeKey = 4;
            this.hazardGraceTimer = 0;
            this.frame = 0;
         }

         this.takeDamage(-10);
         if(this.sinkDepth < 18) {
            this.sinkDepth += 2;
         }
      }

      ++this.frame;
   }

   /**
    * Climb over a ledge in four three-tick steps, moving at frames 2, 5, 8 and 11; facing right
    * the totals are 44 pixels forward and 90 up (-40 - 64 - 16 + 30).
    */
   private void updateClimb() {
      int step = this.frame / 3;
      int nextStep = (this.frame + 1) / 3;
      if(step == 0) {
         if(nextStep > step) {
            this.posY -= 40;
         }
      } else if(step == 1) {
         if(nextStep > step) {
            this.posX += this.facing == 1?16:-16;
            this.posY -= 64;
         }
      } else if(step == 2) {
         if(nextStep > step) {
            this.posX += this.facing == 1?16:-16;
            this.posY -= 16;
         }
      } else if(step == 3 && nextStep > step) {
         this.posX += this.facing == 1?12:-12;
         this.posY += 30;
         // The last step hands over to the airborne state already falling at speed 17.
         this.velocityX = 0;
         this.velocityY = 17;
         this.startJump(-1, -1);
      }

      ++this.frame;
   }

   /**
    * Only standing or walking collects items; the item is switched off before its help text is
    * shown, and itemType indexes helpTexts.
    */
   private void checkItemPickup() {
      int item;
      if(this.state != 0 && this.state != 2 || (item = this.findItemAt()) == -1) {
         return;
      }
      this.itemActive[item] = false;
      int type = this.itemType[item];
      this.level.showMessage(GameCanvas.helpTexts[type], this.level.stageNumber);
   }

   /**
    * The frame loops from 65 back to 30 while the effect runs; when effectTimer reaches 0 the
    * effect state is cleared and enemies in a 176 by 208 area at the camera take 100 damage.
    */
   private void updateSpecial() {
      ++this.frame;
      if(this.frame >= 66) {
         this.frame -= 36;
      }

      if(this.level.effectTimer == 0) {
         this.level.specialActive = false;
         this.level.effectStep = -2;
         this.level.effectMode = 0;
         this.returnToIdle();
         this.level.enemies.attackArea(100, this.level.cameraX, this.level.cameraY, 176, 208, this.facing);
      }
   }

   /**
    * Each correct key within 16 ticks advances the combo; expectedKey is 48 plus aimDirection, so
    * direction 2 wants key code 50.
    */
   private void updateAimCycle() {
      if(this.chargeLevel < 3) {
         ++this.chargeLevel;
      }

      int step = this.frame / 16;
      int nextStep = (this.frame + 1) / 16;
      int expectedKey = 0;
      if(this.aimDirection == 2) {
         expectedKey = 50;
      } else if(this.aimDirection == 4) {
         expectedKey = 52;
      } else if(this.aimDirection == 6) {
         expectedKey = 54;
      } else if(this.aimDirection == 8) {
         expectedKey = 56;
      }

      // The fourth correct key ends the sequence in state 15 and spawns the finishing effect
      // around targetX; earlier ones pick a new key that differs from the last.
      if(GameCanvas.lastKey == expectedKey) {
         ++this.hitCount;
         if(this.hitCount < 4) {
            this.level.enemies.applyHitEffects();
            this.aimDirection = this.nextDirection(this.aimDirection);
            this.state = 14;
            this.frame = 0;
            GameCanvas.keyHeld = false;
            GameCanvas.lastKey = 100;
            return;
         }
         this.state = 15;
         this.frame = 0;
         this.level.spawnEffect(0, this.targetX, this.targetX - 24, this.targetX + 24);
         return;
      }

      // Waiting with no key (100) continues until frame 15; a wrong key or the timeout cancels the
      // combo and clears the special flag.
      if(GameCanvas.lastKey == 100 && nextStep <= step) {
         ++this.frame;
         return;
      }

      this.returnToIdle();
      this.level.specialActive = false;
      this.level.enemies.releaseTarget();
      GameCanvas.lastKey = 100;
      GameCanvas.keyHeld = false;
   }

   /**
    * Holds until the level's effect timer runs out, then lets the enemies finish the combo.
    */
   private void updateFinish() {
      ++this.frame;
      if(this.level.effectTimer == 0) {
         this.level.enemies.applyHitDamage();
         this.level.specialActive = false;
         this.returnToIdle();
      }
   }

   /**
    * Three-step combo: each step strikes at frame 5 (step 2, nextStep 3), and the next step starts
    * only if the attack key (53 or 8) is the last key at that moment.
    */
   private void updateAttack() {
      int step = this.frame / 2;
      int nextStep = (this.frame + 1) / 2;
      if(this.phase == 0) {
         if(step == 2 && nextStep > step) {
            this.tryAttack();
            if(GameCanvas.lastKey == 53 || GameCanvas.lastKey == 8) {
               this.phase = 1;
               // frame -1 becomes 0 after the increment below, so the next step starts cleanly.
               this.frame = -1;
            } else {
               this.returnToIdle();
            }
         }
      } else if(this.phase == 1) {
         if(step == 2 && nextStep > step) {
            // The second step needs a landed hit to continue; the first continues whether or not
            // it hit.
            if(this.tryAttack()) {
               if(GameCanvas.lastKey == 53 || GameCanvas.lastKey == 8) {
                  this.phase = 2;
                  this.frame = -1;
               } else {
                  this.returnToIdle();
               }
            } else {
               this.returnToIdle();
            }
         }
      } else if(this.phase == 2 && step == 2 && nextStep > step) {
         this.tryAttack();
         this.returnToIdle();
      }

      ++this.frame;
      // Blocks are updated as stood on every fourth tick, as when standing.
      if(this.frame % 4 == 0) {
         this.level.blocks.checkLanding(true);
         this.level.blocks.checkBumpFromBelow();
      }
   }

   /**
    * The walk animation counts frame down from 23 to 0 and wraps, and energy refills by one per
    * tick only while below 100.
    */
   private void updateWalk() {
      ++this.idleTicks;
      if(this.frame > -1) {
         --this.frame;
      }

      if(this.frame == -1) {
         this.frame = 23;
      }

      if(this.energy < 100) {
         this.addEnergy(1);
      }

      // Friction pulls speed 4 toward zero each tick on top of the acceleration, without crossing
      // zero, and clamps to ±32: from 16 with acceleration 6 it goes to 18, with none to 12, 8, 4,
      // 0.
      if(this.velocityX > 0) {
         this.velocityX = this.velocityX + this.acceleration - 4;
         if(this.velocityX < 0) {
            this.velocityX = 0;
         }

         if(this.velocityX > 32) {
            this.velocityX = 32;
         }
      } else if(this.velocityX < 0) {
         this.velocityX = this.velocityX + this.acceleration + 4;
         if(this.velocityX > 0) {
            this.velocityX = 0;
         }

         if(this.velocityX < -32) {
            this.velocityX = -32;
         }
      } else if(this.velocityX == 0) {
         if(this.acceleration > 0) {
            this.velocityX = this.velocityX + this.acceleration - 4;
         } else if(this.acceleration < 0) {
            this.velocityX = this.velocityX + this.acceleration + 4;
         }
      }

      // moveBody takes the top of the box, so 47 is added back to turn resultY into the bottom
      // edge.
      this.level.moveBody(1, this.posX, this.posY - 47, 24, 47, this.velocityX, 0);
      this.posX = this.level.resultX;
      this.posY = this.level.resultY + 47;
      this.velocityX = this.level.resultSpeedX;
      this.velocityY = this.level.resultSpeedY;
      // Result 1 keeps walking and checks hazards; result 0 with no knockback ends the walk, as a
      // skid after more than 20 ticks; results 2 and 3 start a fall.
      if(this.level.collisionResult == 1) {
         this.checkHazard();
      } else if(this.level.collisionResult == 0 & this.recoilTimer == -1) {
         if(this.idleTicks > 20) {
            this.state = 12;
            this.frame = 0;
         } else {
            this.returnToIdle();
         }
      } else if(this.level.collisionResult == 2) {
         this.startJump(-1, -1);
      } else if(this.level.collisionResult == 3) {
         this.startJump(-1, -1);
      }

      this.level.blocks.checkLanding(false);
      this.level.blocks.checkBumpFromBelow();
   }

   /**
    * Airborne tick: a descending speed between 1 and 16 jumps to 17 so falls pick up quickly.
    */
   private void updateLeap() {
      ++this.frame;
      if(this.velocityY > 0 & this.velocityY < 17) {
         this.velocityY = 17;
      }

      // The grab box is 40 by 16 and starts 8 pixels above the head, shifted 16 pixels left when
      // facing left.
      int grabX = this.posX + (this.facing == 0?-16:0);
      int grabY = this.posY - 47 - 8;
      int grabPoint;
      // Reaching a grab point starts the climb in state 4 with posY placed 58 pixels
      // (stepHeights[0]) below it.
      if((grabPoint = this.findGrabPoint(grabX, grabY, 40, 16)) != -1) {
         this.frame = 0;
         this.posY = this.grabPointY[grabPoint] + stepHeights[0];
         this.state = 4;
         this.leapTimer = -1;
         if(this.facing == 1) {
            // Facing right the body lands 9 + 12 pixels left of the grab point; facing left, 9
            // - 12 pixels from it.
            this.posX = this.grabPointX[grabPoint] - (stepWidths[0] >> 1) - 12;
            return;
         }
         this.posX = this.grabPointX[grabPoint] + (stepWidths[0] >> 1) - 12;
         return;
      }

      int ledge;
      // Moving platforms are tried only when no grab point is in reach, with the same placement
      // rules but measured from the platform's left edge, or from its right edge when facing left.
      if((ledge = this.level.blocks.findPlatformEdge(grabX, grabY, 40, 16, this.facing)) != -1) {
         this.frame = 0;
         this.posY = this.level.blocks.platformY[ledge] + stepHeights[0];
         this.state = 4;
         this.leapTimer = -1;
         if(this.facing == 1) {
            this.posX = this.level.blocks.platformX[ledge] - (stepWidths[0] >> 1) - 12;
            return;
         }
         this.posX = this.level.blocks.platformX[ledge] + 64 + (stepWidths[0] >> 1) - 12;
         return;
      }

      // Adds 3 per tick downward, to at most 50.
      this.velocityY += 3;
      if(this.velocityY > 50) {
         this.velocityY = 50;
      }

      this.level.moveBody(2, this.posX, this.posY - 47, 24, 47, this.velocityX, this.velocityY);
      this.posX = this.level.resultX;
      this.posY = this.level.resultY + 47;
      this.velocityX = this.level.resultSpeedX;
      this.velocityY = this.level.resultSpeedY;
      // Result 0: a light-hit recoil ends straight in idle, a normal landing goes to state 3, and
      // a landing while knockback still runs goes to state 19.
      if(this.level.collisionResult == 0) {
         if(this.recoiling) {
            this.returnToIdle();
         } else if(this.recoilTimer == -1) {
            this.state = 3;
            this.frame = 0;
            this.leapTimer = -1;
         } else {
            this.state = 19;
            this.frame = 0;
         }
      } else if(this.level.collisionResult == 1) {
         if(this.recoilTimer == -1) {
            this.startWalk();
            this.leapTimer = -1;
         } else {
            this.state = 19;
            this.frame = 0;
         }
      } else if(this.level.collisionResult != 2 && this.level.collisionResult == 3) {
         if(this.posX + 24 >= 0 && this.posX < this.level.levelWidth && this.posY >= 0 && this.posY - 47 < this.level.levelHeight) {
            this.startJump(this.airAttackCooldown, this.leapTimer);
         } else {
            this.level.onPlayerDeath();
         }
      }

      this.level.blocks.checkLanding(false);
      this.level.blocks.checkBumpFromBelow();
   }

   /**
    * Starts the combo at phase 0 with no cooldown checks.
    */
   public final void startAttack() {
      this.state = 7;
      this.phase = 0;
      this.frame = 0;
   }

   /**
    * Air attack, allowed only when leapTimer, airAttackCooldown and recoilTimer are all -1;
    * airAttackCooldown 48 then blocks another one for about 49 ticks.
    */
   public final void startAirAttack() {
      if(this.leapTimer == -1 & this.airAttackCooldown == -1 & this.recoilTimer == -1) {
         this.state = 8;
         this.phase = 3;
         this.frame = 0;
         this.airAttackCooldown = 48;
      }
   }

   /**
    * Crouch attack using phase 4 of the attack tables.
    */
   public final void startCrouchAttack() {
      this.state = 21;
      this.phase = 4;
      this.frame = 0;
   }

   /**
    * Enters the airborne state without touching speeds, so callers set speeds after the call; it
    * clears recoiling, so callers that need it set it afterward.
    */
   public final void startJump(int cooldown, int timer) {
      this.state = 1;
      this.airAttackCooldown = cooldown;
      this.leapTimer = timer;
      this.recoiling = false;
      this.frame = 0;
   }

   /**
    * Ends knockback and probes one body width ahead in the facing direction; if that probe gives
    * result 2 or 3 the player enters state 13 instead of standing.
    */
   private void returnToIdle() {
      this.recoilTimer = -1;
      int offset = this.facing == 0?-24:24;
      this.level.moveBody(0, this.posX + offset, this.posY - 47, 24, 47, 0, 0);
      if(this.level.collisionResult != 2 && this.level.collisionResult != 3) {
         this.state = 0;
         this.frame = 0;
         return;
      }

      this.state = 13;
      this.frame = 0;
   }

   /**
    * Resets idleTicks so the skid check measures only this walk.
    */
   private void startWalk() {
      this.state = 2;
      this.frame = 0;
      this.idleTicks = 0;
   }

   /**
    * Needs 100 energy; the effect is spawned at the body centre with limits 8 pixels inside a 176
    * pixel wide view from cameraX.
    */
   private void startSpecial() {
      if(this.energy >= 100) {
         this.addEnergy(-100);
         this.level.effectFrame = 0;
         this.state = 22;
         this.frame = 0;
         this.level.specialActive = true;
         this.level.spawnEffect(1, this.getCenterX(), this.level.cameraX + 8, this.level.cameraX + 176 - 8);
         this.level.effectMode = 1;
         this.level.effectStep = 2;
      }
   }

   /**
    * Builds the phase's hit box in front of the body and reports whether any enemy was hit; phase
    * 2 is passed as the heavy flag.
    */
   public final boolean tryAttack() {
      boolean hit = false;
      if(this.state == 7 || this.state == 8 || this.state == 21) {
         int kind = attackKinds[this.phase];
         int width = attackWidths[this.phase];
         int height = attackHeights[this.phase];
         int inset = attackInsetX[this.phase];
         // Facing left the box is mirrored: for phase 3, 24 - 28 - 33 = -37, so it spans posX - 37
         // to posX - 4.
         int x = this.posX + (this.facing == 1?inset:24 - inset - width);
         int y = this.posY - attackInsetY[this.phase];
         // A landed hit gives 1 energy and plays sound 0.
         if(hit = this.level.enemies.hitAny(kind, x, y, width, height, this.phase == 2, this.facing)) {
            this.addEnergy(1);
            GameMIDlet.instance.playSound(0);
         }
      }

      return hit;
   }

   /**
    * Nothing can hit the player while knockback runs; states 0, 2, 3, 7, 13 and state 1 without
    * recoil use the full 24 by 47 box, states 20 and 21 the lower 24 by 32 box, and every other
    * state is not hittable.
    */
   public final boolean canHitTarget(int x, int y, int width, int height) {
      if(this.recoilTimer == -1) {
         if(this.state != 0 && !(this.state == 1 & !this.recoiling) && this.state != 2 && this.state != 3 && this.state != 13 && this.state != 7) {
            // Crouching states use a shorter hit box
            if(this.state == 20 || this.state == 21) {
               if(this.level.rectsOverlap(this.posX, this.posY - 32, 24, 32, x, y, width, height)) {
                  return true;
               }
            }
         } else {
            if(this.level.rectsOverlap(this.posX, this.posY - 47, 24, 47, x, y, width, height)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * damage is negated for takeDamage; a surviving player is knocked away from the attacker at
    * horizontal speed 16 and turned to face them.
    */
   public final boolean receiveHit(int damage, int x, int y, int width, int height, boolean heavy, byte attackerFacing) {
      if(this.canHitTarget(x, y, width, height)) {
         this.takeDamage(-damage);
         if(this.health > 0) {
            this.frame = 0;
            // A heavy hit throws higher (-25) and holds knockback for 16 ticks; a light one uses
            // -17, 2 ticks and the blinking recoil flag, set after startJump because startJump
            // clears it.
            if(heavy) {
               this.startJump(-1, -1);
               this.velocityX = attackerFacing == 0?-16:16;
               this.velocityY = -25;
            } else {
               this.startJump(-1, -1);
               this.recoiling = true;
               this.velocityX = attackerFacing == 0?-16:16;
               this.velocityY = -17;
            }

            this.recoilTimer = heavy?16:2;
            this.facing = attackerFacing == 0?(byte)1:(byte)0;
         }

         // Pending input is dropped and the hit sound plays even when the hit was fatal; true
         // means the hit landed.
         GameCanvas.lastKey = 100;
         GameCanvas.keyHeld = false;
         GameMIDlet.instance.playSound(1);
         return true;
      }
      return false;
   }

   /**
    * Chooses a sheet (0 frames, 1 drop, 2 step, 3 jump, 4 climb, 5 dust image) and a cell from the
    * state, then draws it centred on the body and bottom-aligned.
    */
   public final void render(Graphics graphics) {
      int sheet = 0;
      int cell = 0;
      if(this.state == 0) {
         // Standing alternates cells 7 and 8 every four ticks.
         cell = 7 + this.frame / 4 % 2;
      } else if(this.state == 1) {
         if(this.recoiling) {
            // Blink while recoiling
            if(this.frame % 3 == 0) {
               return;
            }
            cell = 9;
         } else if(this.leapTimer != -1) {
            sheet = 2;
            // leapTimer 239 gives cell 1, then cell 2 after the next two counts, and so on.
            cell = 2 - this.leapTimer / 2 % 2;
         } else if(this.recoilTimer != -1) {
            sheet = 3;
            cell = 0;
         } else {
            sheet = 5;
            // Cell 1 while falling, cell 0 while rising or level.
            cell = this.velocityY > 0?1:0;
         }
      } else if(this.state == 2) {
         // frame counts down while walking, so cell 5 - (frame / 2) % 6 steps forward through the
         // cycle.
         cell = 5 - this.frame / 2 % 6;
      } else if(this.state == 3) {
         sheet = 5;
         cell = 3;
      } else if(this.state == 4) {
         int step;
         // Cells follow the four three-tick steps of updateClimb.
         if((step = this.frame / 3) == 0) {
            sheet = 2;
            cell = 0;
         } else if(step == 1) {
            sheet = 5;
            cell = 1;
         } else if(step == 2) {
            sheet = 2;
            cell = 1;
         } else if(step == 3) {
            sheet = 2;
            cell = 2;
         }
      } else if(this.state == 5) {
         sheet = 2;
         cell = 0;
      } else if(this.state == 8) {
         sheet = 5;
         cell = 2;
      } else if(this.state == 21) {
         sheet = 5;
         cell = 4;
      } else if(this.state == 7) {
         sheet = 4;
         int step = this.frame / 2;
         // Each combo step shows a wind-up cell for two ticks and a strike cell for the next four.
         if(this.phase == 0) {
            if(step == 0) {
               cell = 0;
            } else if(step == 1 || step == 2) {
               cell = 1;
            }
         } else if(this.phase == 1) {
            if(step == 0) {
               cell = 2;
            } else if(step == 1 || step == 2) {
               cell = 3;
            }
         } else if(this.phase == 2) {
            if(step == 0) {
               cell = 4;
            } else if(step == 1 || step == 2) {
               cell = 5;
            }
         }
      } else if(this.state == 12) {
         int step;
         if((step = this.frame >> 1) == 0) {
            cell = 6;
         } else if(step == 1) {
            cell = 6;
         } else if(step == 2) {
            cell = 8;
         }
      } else if(this.state == 13) {
         sheet = 0;
         cell = 6;
      } else if(this.state == 14) {
         // Aiming holds cell 0 until chargeLevel reaches 3, then alternates cells 1 and 2 every
         // two ticks.
         if(this.chargeLevel < 3) {
            sheet = 1;
            cell = 0;
         } else {
            int step = this.frame >> 1;
            sheet = 1;
            cell = step % 2 + 1;
         }
      } else if(this.state == 22) {
         if(this.frame < 3) {
            sheet = 1;
            cell = 0;
         } else {
            int step = this.frame >> 1;
            sheet = 1;
            cell = step % 2 + 1;
         }
      } else if(this.state == 15) {
         // step changes every four ticks.
         int step = this.frame >> 2;
         if(this.hitCount == 4) {
            sheet = 1;
            if(step == 0) {
               cell = 0;
            } else if(step == 1) {
               cell = 1;
            } else if(step == 2) {
               cell = 2;
            } else if(step == 3) {
               cell = 1;
            } else if(step == 4) {
               cell = 2;
            } else if(step == 5) {
               cell = 1;
            } else if(step == 6) {
               cell = 0;
            } else if(step == 7) {
               cell = 2;
            } else if(step == 8) {
               cell = 2;
            }
         } else {
            sheet = 1;
            cell = step % 2 + 1;
         }
      } else if(this.state == 18) {
         cell = 7;
      } else if(this.state == 19) {
         sheet = 3;
         cell = 1;
      } else if(this.state == 20) {
         sheet = 5;
         cell = 3;
      }

      if(sheet == 0) {
         int width = frameWidths[cell];
         int height = frameHeights[cell];
         int srcX = frameSrcX[cell];
         int srcY = frameSrcY[cell];
         // The sprite is centred on posX + 12 and its bottom sits 8 pixels below posY on screen.
         int drawX = this.posX + 12 - (width >> 1) - this.level.cameraX;
         int drawY = this.posY - height - this.level.cameraY + 8;
         // In state 18 the sprite is pushed down and shortened by the same amount, so it seems to
         // sink into the hazard.
         if(this.state == 18) {
            drawY += this.sinkDepth;
            height -= this.sinkDepth;
         }

         if(this.facing == 1) {
            this.level.drawSprite(graphics, GameCanvas.framesImage, drawX, drawY, width, height, srcX, srcY, false);
         } else {
            this.level.drawSprite(graphics, GameCanvas.framesImage, drawX, drawY, width, height, srcX, srcY, true);
         }

         // Skid and landing add a dust puff at the trailing edge: type 0 on steps 0 and 2, type 1
         // on step 1.
         if(this.state == 12) {
            int step = this.frame >> 1;
            int dust = 0;
            if(step != 0 && step != 2) {
               if(step == 1) {
                  dust = 1;
               }
            } else {
               dust = 0;
            }

            int dustX = this.facing == 1?drawX + 8:drawX + width - 8;
            this.level.drawDust(graphics, dust, dustX, drawY + height - 7, this.facing == 0);
         } else if(this.state == 3) {
            int step = this.frame;
            int dust = 0;
            if(step != 0 && step != 2) {
               if(step == 1) {
                  dust = 1;
               }
            } else {
               dust = 0;
            }

            int dustX = this.facing == 1?drawX + 8:drawX + width - 8;
            this.level.drawDust(graphics, dust, dustX, drawY + height - 7, this.facing == 0);
         } else if(this.state == 18) {
            int middleX = drawX + width / 2;
            if(this.level.player.escapeKey == 4) {
               this.level.drawDigit(graphics, 4, middleX - 13, drawY - 5);
               this.level.drawDigit(graphics, 6, middleX + 13, drawY - 20);
            } else if(this.level.player.escapeKey == 6) {
               this.level.drawDigit(graphics, 4, middleX - 13, drawY - 20);
               this.level.drawDigit(graphics, 6, middleX + 13, drawY - 5);
            }
         }
      } else if(sheet == 2) {
         int width = stepWidths[cell];
         int height = stepHeights[cell];
         int srcX = stepSrcX[cell];
         int srcY = stepSrcY[cell];
         int drawX = this.posX + 12 - (width >> 1) - this.level.cameraX;
         // Cell 0 of the step sheet is not dropped the extra 8 pixels the other cells are.
         int drawY = this.posY - height - this.level.cameraY + (cell == 0?0:8);
         if(this.facing == 1) {
            // Right-facing step sprites are nudged 2 pixels right and 3 down.
            drawX += 2;
            drawY += 3;
            this.level.drawSprite(graphics, GameCanvas.stepImage, drawX, drawY, width, height, srcX, srcY, false);
         } else {
            this.level.drawSprite(graphics, GameCanvas.stepImage, drawX, drawY, width, height, srcX, srcY, true);
         }
      } else if(sheet == 4) {
         int width = climbWidths[cell];
         int height = climbHeights[cell];
         int srcX = climbSrcX[cell];
         int srcY = climbSrcY[cell];
         int drawX = this.posX + 12 - (width >> 1) - this.level.cameraX;
         int drawY = this.posY - height - this.level.cameraY + 8;
         int step;
         // The strike cell of each combo step is shifted one pixel toward the facing side.
         if((step = this.frame / 2) == 2) {
            if(this.facing == 1) {
               --drawX;
            } else {
               ++drawX;
            }
         }

         if(this.facing == 1) {
            this.level.drawSprite(graphics, GameCanvas.climbImage, drawX, drawY, width, height, srcX, srcY, false);
         } else {
            this.level.drawSprite(graphics, GameCanvas.climbImage, drawX, drawY, width, height, srcX, srcY, true);
         }

         // Overlay parts follow the combo: one part on the wind-up, then a second part added on
         // the strike ticks.
         int hitPart = -1;
         int kickPart = -1;
         if(this.phase == 0) {
            if(step == 0) {
               hitPart = 0;
            } else if(step == 1) {
               hitPart = 1;
               kickPart = 0;
            } else if(step == 2) {
               hitPart = 1;
               kickPart = 1;
            }
         } else if(this.phase == 1) {
            if(step == 0) {
               hitPart = 2;
            } else if(step == 1) {
               hitPart = 3;
               kickPart = 2;
            } else if(step == 2) {
               hitPart = 3;
               kickPart = 3;
            }
         } else if(this.phase == 2) {
            if(step == 0) {
               hitPart = 4;
            } else if(step == 1) {
               hitPart = 5;
               kickPart = 4;
            } else if(step == 2) {
               hitPart = 5;
               kickPart = 5;
            }
         }

         this.renderPart(graphics, drawX, drawY, width, height, hitPart, kickPart);
      } else if(sheet == 3) {
         int width = jumpWidths[cell];
         int height = jumpHeights[cell];
         int srcX = jumpSrcX[cell];
         int srcY = jumpSrcY[cell];
         int drawX = this.posX + 12 - (width >> 1) - this.level.cameraX;
         int drawY = this.posY - height - this.level.cameraY + 8;
         this.level.drawSprite(graphics, GameCanvas.jumpImage, drawX, drawY, width, height, srcX, srcY, this.facing == 0);
      } else if(sheet == 1) {
         int width = dropWidths[cell];
         int height = dropHeights[cell];
         int srcX = dropSrcX[cell];
         int srcY = dropSrcY[cell];
         int drawX = this.posX + 12 - (width >> 1) - this.level.cameraX;
         int drawY = this.posY - height - this.level.cameraY + 8;
         // Drop sprites sit 13 pixels higher and 5 pixels toward the facing side.
         drawY -= 13;
         if(this.facing == 1) {
            drawX += 5;
            this.level.drawSprite(graphics, GameCanvas.dropImage, drawX, drawY, width, height, srcX, srcY, false);
         } else {
            drawX -= 5;
            this.level.drawSprite(graphics, GameCanvas.dropImage, drawX, drawY, width, height, srcX, srcY, true);
         }
      } else if(sheet == 5) {
         int width = dustWidths[cell];
         int height = dustHeights[cell];
         int srcX = dustSrcX[cell];
         int srcY = dustSrcY[cell];
         int drawX = this.posX + 12 - (width >> 1) - this.level.cameraX;
         int drawY = this.posY - height - this.level.cameraY + 8;
         this.level.drawSprite(graphics, GameCanvas.dustImage, drawX, drawY, width, height, srcX, srcY, this.facing == 0);
         // Dust cells 2 and 4 (air and crouch attack) add overlay parts for the first two steps,
         // with the second step one pixel back.
         if(cell == 2) {
            int step;
            if((step = this.frame >> 1) == 0) {
               this.renderPart(graphics, drawX, drawY, width, height, 6, 6);
            } else if(step == 1) {
               this.renderPart(graphics, drawX + (this.facing == 1?-1:1), drawY, width, height, 6, 7);
            }
         } else if(cell == 4) {
            int step;
            if((step = this.frame >> 1) == 0) {
               this.renderPart(graphics, drawX, drawY, width, height, 7, 8);
            } else if(step == 1) {
               this.renderPart(graphics, drawX + (this.facing == 1?-1:1), drawY, width, height, 7, 9);
            }
         }
      }

      // The block layer is drawn after the player on every call.
      this.level.blocks.drawPuffs(graphics);
   }

   /**
    * A part index of -1 skips that overlay; facing left a part moves to x + width - offsetX -
    * partWidth, the same gap from the mirrored edge (width 48, offset 3, part 52 gives x - 7).
    */
   private void renderPart(Graphics graphics, int x, int y, int width, int height, int hitPart, int kickPart) {
      if(hitPart != -1) {
         int partWidth = hitWidths[hitPart];
         int partHeight = hitHeights[hitPart];
         int srcX = hitSrcX[hitPart];
         int srcY = hitSrcY[hitPart];
         int offsetX = hitOffsetX[hitPart];
         int offsetY = hitOffsetY[hitPart];
         if(this.facing == 1) {
            this.level.drawSprite(graphics, GameCanvas.hitImage, x + offsetX, y + offsetY, partWidth, partHeight, srcX, srcY, false);
         } else {
            this.level.drawSprite(graphics, GameCanvas.hitImage, x + width - offsetX - partWidth, y + offsetY, partWidth, partHeight, srcX, srcY, true);
         }
      }

      if(kickPart != -1) {
         int partWidth = kickWidths[kickPart];
         int partHeight = kickHeights[kickPart];
         int srcX = kickSrcX[kickPart];
         int srcY = kickSrcY[kickPart];
         int offsetX = kickOffsetX[kickPart];
         int offsetY = kickOffsetY[kickPart];
         if(this.facing == 1) {
            this.level.drawSprite(graphics, GameCanvas.kickImage, x + offsetX, y + offsetY, partWidth, partHeight, srcX, srcY, false);
            return;
         }
         this.level.drawSprite(graphics, GameCanvas.kickImage, x + width - offsetX - partWidth, y + offsetY, partWidth, partHeight, srcX, srcY, true);
      }
   }

   /**
    * Bars are four one-pixel rows, each one pixel shorter than the one above, giving a slanted
    * right end.
    */
   public final void renderHud(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(GameCanvas.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if(this.displayedHealth > this.health) {
         --this.displayedHealth;
      } else if(this.displayedHealth < this.health) {
         ++this.displayedHealth;
      }

      // Health fills up to 86 pixels: 50 health gives 86 * 50 / 100 = 43.
      int healthWidth = 86 * this.displayedHealth / 100;
      graphics.setColor(16711680);
      graphics.setClip(32, 4, healthWidth, 1);
      graphics.fillRect(32, 4, healthWidth, 1);
      graphics.setClip(32, 5, healthWidth - 1, 1);
      graphics.fillRect(32, 5, healthWidth - 1, 1);
      graphics.setColor(16737792);
      graphics.setClip(32, 6, healthWidth - 2, 1);
      graphics.fillRect(32, 6, healthWidth - 2, 1);
      graphics.setColor(16711680);
      graphics.setClip(32, 7, healthWidth - 3, 1);
      graphics.fillRect(32, 7, healthWidth - 3, 1);
      this.pulseTimer = (this.pulseTimer + 1) % 48;
      // A full energy bar flashes
      boolean pulse = false;
      // At full energy the colours swap every two calls, as (pulseTimer >> 1) % 2 alternates.
      if(this.energy == 400 && (this.pulseTimer >> 1) % 2 == 0) {
         pulse = true;
      }

      // Energy fills up to 81 pixels: 100 energy gives 20, a full 400 gives 81.
      int energyWidth = 81 * this.energy / 400;
      graphics.setColor(pulse?10344191:38399);
      graphics.setClip(32, 9, energyWidth, 1);
      graphics.fillRect(32, 9, energyWidth, 1);
      graphics.setClip(32, 10, energyWidth - 1, 1);
      graphics.fillRect(32, 10, energyWidth - 1, 1);
      graphics.setColor(pulse?14545151:10344191);
      graphics.setClip(32, 11, energyWidth - 2, 1);
      graphics.fillRect(32, 11, energyWidth - 2, 1);
      graphics.setColor(pulse?10344191:38399);
      graphics.setClip(32, 12, energyWidth - 3, 1);
      graphics.fillRect(32, 12, energyWidth - 3, 1);
   }

   /**
    * Digits are 11 pixels apart from the right; the loop always runs once, so a score of 0 still
    * draws one digit.
    */
   public final void renderScore(Graphics graphics) {
      graphics.setClip(0, 0, 176, 208);
      int remaining = score;
      int x = 0;
      // Digits are drawn right to left
      for(int digit = 1; digit == 1 || remaining > 0; ++digit) {
         // remaining - remaining / 10 * 10 is the lowest decimal digit; for 305 the digits 5, 0
         // and 3 go at x 168, 157 and 146.
         int value = remaining - remaining / 10 * 10;
         remaining /= 10;
         x = 174 - 11 * digit;
         this.level.drawDigit(graphics, value, x + 5, 10);
      }

      // The icon sits 16 pixels left of the last digit's slot, at x 125 for a three-digit score.
      this.level.drawClippedSprite(graphics, GameCanvas.scoreIcon, x - 2 - 14, 5, 14, 14, 0, 0);
   }

   /**
    * Searches from the highest index down, returning the first grab point level.containsPoint
    * accepts for the given box, or -1.
    */
   private int findGrabPoint(int x, int y, int w, int h) {
      for (int i = grabPointCount - 1; i >= 0; i--) {
         if (this.level.pointInRect(grabPointX[i], grabPointY[i], x, y, w, h)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Body centre: 12 is half of the 24 pixel width.
    */
   public final int getCenterX() {
      return this.posX + 12;
   }

   public final int getRightX() {
      return this.posX + 24;
   }

   /**
    * About halfway up the 47 pixel body.
    */
   public final int getMidY() {
      return this.posY - 23;
   }

   public final int getTopY() {
      return this.posY - 47;
   }

   /**
    * Tests the body box moved down 2 pixels against each hazard strip of its width by 32,
    * returning the first index hit or -1.
    */
   private int findHazardHit() {
      int x = this.posX;
      int y = this.posY - 47 + 2;

      for(int i = 0; i < this.hazardCount; ++i) {
         if(this.level.rectsOverlap(x, y, 24, 47, this.hazardX[i], this.hazardY[i], this.hazardWidth[i], 32)) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Advances each hazard's animation from 0 to 95 and back to 0, every tick, whether or not it is
    * on screen.
    */
   private void tickHazards() {
      for(int i = 0; i < this.hazardCount; ++i) {
         this.hazardPhase[i] = (this.hazardPhase[i] + 1) % 96;
      }
   }

   /**
    * Each hazard gets a 16 pixel cap column on both sides and a middle of 16 by 16 tiles, two rows
    * high.
    */
   public final void renderHazards(Graphics graphics) {
      for(int i = 0; i < this.hazardCount; ++i) {
         int step = this.hazardPhase[i] >> 1;
         int x = this.hazardX[i] - this.level.cameraX;
         int y = this.hazardY[i] - this.level.cameraY;
         int width = this.hazardWidth[i];
         // step = phase >> 1 picks one of three cap frames 64 pixels apart and two middle frames
         // at x 192 and 208; phase 10 gives step 5, cap x 128 and middle x 208.
         int edgeSrcX = 64 * (step % 3);
         this.level.drawSprite(graphics, GameCanvas.hazardImage, x - 16, y, 16, 16, edgeSrcX, 0, false);
         this.level.drawSprite(graphics, GameCanvas.hazardImage, x + width, y, 16, 16, edgeSrcX + 16, 0, false);
         this.level.drawSprite(graphics, GameCanvas.hazardImage, x - 16, y + 16, 16, 16, edgeSrcX + 32, 0, false);
         this.level.drawSprite(graphics, GameCanvas.hazardImage, x + width, y + 16, 16, 16, edgeSrcX + 48, 0, false);
         int middleSrcX = 192 + step % 2 * 16;
         // The middle is tiled in 16 pixel steps, so a width that is not a multiple of 16
         // overhangs by the rest of a tile.
         for(int offset = 0; offset < width; offset += 16) {
            this.level.drawSprite(graphics, GameCanvas.hazardImage, x + offset, y, 16, 16, middleSrcX, 0, false);
            this.level.drawSprite(graphics, GameCanvas.hazardImage, x + offset, y + 16, 16, 16, middleSrcX, 0, false);
         }
      }
   }

   /**
    * An item is reached when posX lies within its 32 pixel span and posY exactly equals itemY;
    * returns the first such active item or -1.
    */
   private int findItemAt() {
      for (int i = 0; i < this.itemCount; i++) {
         if (this.itemActive[i] && this.posX >= this.itemX[i] & this.posX < this.itemX[i] + 32 & this.posY == this.itemY[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Writes the score as a four-byte int; an empty store gets a new record whose id is kept,
    * otherwise recordId is overwritten, and any exception is swallowed.
    */
   public static final void saveScore() {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         dataStream.writeInt(score);
         byteStream.flush();
         byte[] data = byteStream.toByteArray();
         if ((store = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0) {
            recordId = store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(recordId, data, 0, data.length);
         }
         store.closeRecordStore();
         byteStream.close();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Takes the record just below getNextRecordID() as the score record and reads its int; on any
    * exception the score keeps its previous value.
    */
   private static void loadScore() {
      try {
         store = RecordStore.openRecordStore(recordName, true);
         recordId = store.getNextRecordID();
         if (recordId > 0) {
            recordId--;
         }
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(recordId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            score = dataStream.readInt();
            byteStream.close();
         }
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Raises the score shown in the HUD; saveScore keeps it when a stage is cleared.
    */
   public final void addScore(int amount) {
      score += amount;
   }

   /**
    * Clears the score and writes it back at once, over the record that loadScore finds.
    */
   public static final void resetScore() {
      loadScore();
      score = 0;
      saveScore();
   }

   static {
      // Frame sheet: eleven 30 by 47 cells placed side by side every 30 pixels in one row.
      frameSrcX = new int[]{0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300};
      frameSrcY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      frameWidths = new int[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
      frameHeights = new int[]{47, 47, 47, 47, 47, 47, 47, 47, 47, 47, 47};
      stepSrcX = new int[]{0, 18, 18};
      stepSrcY = new int[]{0, 0, 30};
      stepWidths = new int[]{18, 28, 28};
      stepHeights = new int[]{58, 30, 38};
      dustSrcX = new int[]{0, 39, 78, 118, 156};
      dustSrcY = new int[]{0, 0, 0, 0, 0};
      dustWidths = new int[]{28, 29, 39, 28, 39};
      dustHeights = new int[]{47, 47, 47, 47, 47};
      jumpSrcX = new int[]{0, 0};
      jumpSrcY = new int[]{0, 34};
      jumpWidths = new int[]{37, 58};
      jumpHeights = new int[]{34, 14};
      climbSrcX = new int[]{0, 48, 96, 144, 192, 240};
      climbSrcY = new int[]{0, 0, 0, 0, 0, 0};
      climbWidths = new int[]{48, 48, 48, 48, 48, 48};
      climbHeights = new int[]{45, 45, 45, 45, 45, 45};
      hitSrcX = new int[]{0, 28, 80, 115, 150, 168, 207, 207};
      hitSrcY = new int[]{45, 0, 37, 3, 47, 21, 32, 32};
      hitWidths = new int[]{28, 52, 35, 35, 18, 39, 38, 38};
      hitHeights = new int[]{8, 53, 16, 50, 6, 32, 20, 20};
      hitOffsetX = new int[]{-1, 3, -16, 40, -15, 36, 31, 38};
      hitOffsetY = new int[]{-2, -14, -5, -4, 21, 7, -5, 6};
      kickSrcX = new int[]{0, 19, 43, 65, 85, 112, 85, 112, 85, 112};
      kickSrcY = new int[]{7, 0, 1, 3, 13, 19, 13, 19, 13, 19};
      kickWidths = new int[]{19, 24, 22, 20, 27, 25, 27, 25, 27, 25};
      kickHeights = new int[]{17, 24, 23, 21, 11, 5, 11, 5, 11, 5};
      kickOffsetX = new int[]{22, 33, 31, 45, 28, 45, 35, 53, 42, 58};
      kickOffsetY = new int[]{6, 12, 6, 19, 19, 31, 5, 11, 15, 22};
      dropSrcX = new int[]{0, 26, 52};
      dropSrcY = new int[]{0, 0, 0};
      dropWidths = new int[]{26, 26, 26};
      dropHeights = new int[]{51, 51, 51};
   }
}
