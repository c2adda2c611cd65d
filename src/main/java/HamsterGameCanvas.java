/*
 * Runs a timed pill-collecting mini game on a full-screen MIDP canvas. A background thread applies
 * held-key input and gravity to the hamster each frame, removes the pills it touches and repaints,
 * while paint draws the scene and an overlay chosen by state. Key events drive a small state
 * machine: ready, then playing, then splat, happy or won, then a retry or game over. Pause is
 * entered from hideNotify and left with key 5. The thread, the key handlers and paint share the
 * state field, the held-key flags, the hamster position and the pill grid. loadImages must run
 * before painting, because paint, collectPills and the movement code all dereference the loaded
 * images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one loop runs at a time: run keeps looping only while gameThread still refers to the
 * running thread, so clearing that field ends the loop after its current frame.
 */
public final class HamsterGameCanvas extends Canvas implements Runnable {

   private MobilePet midlet = null;
	private PetModel stats = null;
   private AppResources resources = null;

	private Thread gameThread = null;

  // Declare images for game elements.
  private Image panelImage;
  private Image redUpArrowImage;
  private Image greenDownArrowImage;
  private Image moneyImage;
  private Image foodImage;
  private Image yumImage;
  private Image tableImage;
  private Image hamsterNormalImage;
  private Image hamsterSplatImage;
  private Image hamsterHappyImage;

  /**
   * Money granted at game over, set to twice the collected percentage just before it is added to
   * the stats.
   */
  private int reward = 0;

  private String helpText = "Help your hamster collect it's power pills from the lab bench. Use the left/right and up keys to direct your daring hamster!";

  /**
   * Both counts are rebuilt by buildPillGrid on every reset and retry, so the results at game over
   * cover only the final attempt.
   */
  private int totalPills = 0;
  private int collectedPills = 0;

  /**
   * boardX is the left edge of the pill stack and boardY its bottom edge; resetGame and
   * retryAttempt move boardY to 20 pixels above the screen bottom.
   */
  private int boardX = 25;
  private int boardY = 10;

  // pillGrid is a 19 x 19 grid of integers.
  // Regardless of the position on the grid, a 0 value indicates an empty space, while a positive value indicates the presence of a food object.

  private int[][] pillGrid;

  /**
   * Set by keyPressed and cleared by keyReleased; the game thread reads them every frame, so
   * holding a key keeps accelerating.
   */
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean upHeld;
  private boolean downHeld;

  /**
   * Horizontal speed is in pixels per frame; vertical speed is in fifths of a pixel per frame,
   * because run divides it by 5 before moving, and negative values move up.
   */
  private int horizontalVelocity = 0;
  private int verticalVelocity = 0;

  // attemptCount tracks the current attempt by the player.
  private int attemptCount;
  /**
   * Top-left corner of the hamster image; hamsterWidth caches its width for the horizontal clamp.
   */
  private int hamsterX, hamsterY, hamsterWidth;
  // The hamsterOffsetX and Y values give the point, relative to the hamster image, that collects pills.
  private int hamsterOffsetX = 43;
  private int hamsterOffsetY = 148;

  /**
   * Yum popups still animating; paint moves and ages them and drops expired ones, and collectPills
   * keeps at most six alive.
   */
  private Vector particles = new Vector();

  /**
   * An attempt ends as a win once this many seconds have passed since startTime while playing.
   */
  private long gameDurationSeconds = 30;
  private long startTime = 0;
  private int screenWidth, screenHeight;

  /**
   * PAUSED is set only by hideNotify, which saves the interrupted state in previousState for
   * resumeGame; keyPressed also saves the ending state there before OVER so paint can choose the
   * final sprite.
   */
  private int STATE_READY = 0;
  private int STATE_PLAYING = 1;
  private int STATE_SPLAT = 2;
  private int STATE_HAPPY = 3;
  private int STATE_OVER = 4;
  private int STATE_WON = 5;
  private int state = STATE_READY;

  private int STATE_PAUSED = 100;
  private String pausedText = "\nGame Paused\n\nPress 5 to Continue";
  private int previousState = STATE_READY;
  /**
   * Read from the stats item count at reset; it adds extra lift while up is held and damps
   * sideways drift faster when no side key is held.
   */
  private boolean hasSuperRope = false;
  /**
   * Moment hideNotify entered the pause, used by resumeGame to shift the timer.
   */
  public long pausedAt;

   public HamsterGameCanvas(MobilePet midlet, PetModel stats, AppResources resources, int screenWidth, int screenHeight) {
      System.out.println("Constructing " + this.getClass().getName());
      setFullScreenMode(true);
      this.midlet = midlet;
      this.resources = resources;
      this.stats = stats;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
   }

  public final void loadImages() {
     panelImage = AppResources.loadImage("/game_panel.png");
     tableImage = AppResources.loadImage("/games/feed/table.png");
     hamsterNormalImage = AppResources.loadImage("/games/feed/hamster_normal.png");
     hamsterHappyImage = AppResources.loadImage("/games/feed/hamster_happy.png");
     hamsterSplatImage = AppResources.loadImage("/games/feed/hamster_splat.png");
     // Starts centred horizontally with the image hanging above the screen so only its bottom 45
     // pixels show; run uses the same 45-pixel limit as its ceiling.
     hamsterX = (screenWidth - hamsterNormalImage.getWidth()) / 2;
     hamsterY = (-hamsterNormalImage.getHeight()) + 45;
     hamsterWidth = hamsterNormalImage.getWidth();
     foodImage = AppResources.loadImage("/games/feed/food.png");
     AppResources.loadImage("/games/green_up.png");
     greenDownArrowImage = AppResources.loadImage("/games/green_down.png");
     redUpArrowImage = AppResources.loadImage("/games/red_up.png");
     AppResources.loadImage("/games/red_down.png");
     moneyImage = AppResources.loadImage("/money.png");
     // A fresh list replaces the one unloadResources set to null.
     particles = new Vector();
     yumImage = AppResources.loadImage("/games/feed/yum.png");
     resources.loadSound("feed_splat");
  }

  public final void unloadResources() {
     // resetGame runs first because it reads stats and rebuilds the grid; after the images are
     // dropped, loadImages is needed again before painting.
     resetGame();
     gameThread = null;
     panelImage = null;
     redUpArrowImage = null;
     greenDownArrowImage = null;
     moneyImage = null;
     foodImage = null;
     particles = null;
     tableImage = null;
     yumImage = null;
     hamsterHappyImage = null;
     hamsterSplatImage = null;
     hamsterNormalImage = null;

     // Garbage collection is requested only when the resources flag asks for it.
     if(resources.collectGarbage) {
        System.gc();
     }

  }

  public static boolean isSupported() {
    return true;
  }

  public final void run() {
    // Comparing against the current thread lets a newer thread, started by startGameThread or
    // retryAttempt, take over while an old one exits at its next check.
    Thread thread = Thread.currentThread();
    while(gameThread == thread) {
      try {
        // Because pauses shift startTime, only playing time counts here; clearing gameThread ends
        // this loop after the frame is painted, and retryAttempt starts a new one.
        if(state == STATE_PLAYING && System.currentTimeMillis() >= startTime + (gameDurationSeconds * 1000)) {
           gameThread = null;
           state = STATE_WON;
           resources.playSound("fanfare");
        }
        if(state == STATE_PLAYING) {
          // A held side key adds one pixel per frame each frame, and right wins when both are
          // held; with no side key, speed decays toward zero, by halving with the rope (7, 3, 1,
          // 0) or by one per frame without it.
          if(rightHeld) {
            horizontalVelocity++;
          } else if(leftHeld) {
            horizontalVelocity--;
          } else {
            if(hasSuperRope) {
               horizontalVelocity = horizontalVelocity / 2;
            } else if(horizontalVelocity > 0) {
               horizontalVelocity--;
            } else if(horizontalVelocity < 0) {
               horizontalVelocity++;
            }
          }
          // Up lifts by 2 per frame, or by 5 with the rope; down adds 1; with no vertical key,
          // gravity adds attemptCount, so each retry falls faster. On attempt 1, five idle frames
          // from rest reach a speed of 5, which moves the hamster one pixel down.
          if(upHeld) {
            verticalVelocity -= 2;
            if(hasSuperRope) {
               verticalVelocity -= 3;
            }
          } else if(downHeld) {
             verticalVelocity += 1;
          } else {
            verticalVelocity += attemptCount;
          }
          hamsterY += verticalVelocity / 5;
          hamsterX += horizontalVelocity;
          // The hamster may go half its width past either edge, and hitting a clamp stops sideways
          // motion.
          if(hamsterX < -(hamsterWidth / 2)) {
            hamsterX = -(hamsterWidth / 2) + 1;
            horizontalVelocity = 0;
          } else if(hamsterX > screenWidth - (hamsterWidth / 2)) {
            hamsterX = screenWidth - (hamsterWidth / 2);
            horizontalVelocity = 0;
          }
          // The ceiling matches the start position. The attempt ends as a splat once the image
          // bottom passes boardY + 25, which is 5 pixels below the screen after a reset.
          if(hamsterY < -hamsterNormalImage.getHeight() + 45) {
            hamsterY = -hamsterNormalImage.getHeight() + 45;
            verticalVelocity = 0;
          } else if(hamsterY + hamsterNormalImage.getHeight() > boardY + 25) {
             resources.playSound("feed_splat");
             state = STATE_SPLAT;
          }
          // Runs after the move so pickups use this frame's position; it may switch the state to
          // happy, which stops the physics from the next frame on.
          collectPills();
        }
        // Each frame takes at least 50 ms, about 20 per second; serviceRepaints blocks until paint
        // finishes, so drawing time counts before the remainder is slept off.
        long frameStart = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long frameEnd = System.currentTimeMillis();
        if(frameEnd - frameStart < 50L) {
           Thread.sleep(50L - (frameEnd - frameStart));
        }
      } catch(Exception ignored) {}

    }

  }



  /**
   * Saves pausedAt and previousState only when not already paused, so a second hide keeps the
   * original values; the loop is stopped in both cases.
   */
  public final void hideNotify() {
    if(state != STATE_PAUSED) {
      pausedAt = System.currentTimeMillis();
      previousState = state;
      state = STATE_PAUSED;
    }
    stopGameThread();
  }

  /**
   * Restarts the frame loop when the canvas becomes visible; play stays paused until key 5, while
   * paint keeps showing the pause panel.
   */
  public final void showNotify() {
    startGameThread();
  }

  public final void startGameThread() {
    // The null check prevents a second loop when one is already running.
    if(gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  private void stopGameThread() {
     gameThread = null;
  }

  private void resumeGame() {
    state = previousState;
    // Moves startTime forward by the paused span so the countdown resumes where it stopped; a 4000
    // ms pause adds 4000 and leaves the remaining time unchanged.
    startTime += (System.currentTimeMillis() - pausedAt);
  }

  private void showHappyHamster() {
    state = STATE_HAPPY;
  }

  /**
   * Row r holds columns r through 18 - r, giving rows of 19, 17, down to 1 cells and 100 pills in
   * rows 0 to 9; rows 10 to 18 stay empty, and drawPills puts row 0 at the bottom, so the pills
   * form a pyramid.
   */
  private void buildPillGrid() {
    collectedPills = 0;
    totalPills = 0;
    pillGrid = new int[19][19];
    for(int row = 0; row < pillGrid.length; row++) {
      for (int col = row; col < pillGrid[0].length - row; col++) {
        pillGrid[row][col] = 1;
        totalPills++;
      }
    }
  }

  /**
   * Each paint moves a particle up 2 pixels and takes 10 life, so a new particle lasts ten frames;
   * decrementing i after a removal keeps the next element from being skipped.
   */
  private void drawParticles(Graphics graphics) {
    for(int i = 0; i < particles.size(); i++) {
      Particle particle  = (Particle) particles.elementAt(i);
      graphics.drawImage(yumImage, particle.positionX, particle.positionY, Graphics.TOP | Graphics.LEFT);
      particle.positionY -= 2;
      particle.life -= 10;
      if(particle.life <= 0) {
        particles.removeElementAt(i--);
      } else {
         particles.setElementAt(particle, i);
      }
    }
  }

  private void drawPills(Graphics graphics) {
    // Cells are half the food image in each direction, so neighbouring pill images overlap by
    // half; row r is drawn with its top (r + 1) cell heights above boardY.
    int cellW = foodImage.getWidth() / 2;
    int cellH = foodImage.getHeight() / 2;
    for(int row = 0; row < pillGrid.length; row++) {
      for(int col = 0; col < pillGrid[row].length; col++) {
        if(pillGrid[row][col] > 0) {
          graphics.drawImage(foodImage, boardX + (col * cellW), boardY - ((row + 1) * cellH), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  private void collectPills() {
    // The pick-up point is a fixed offset inside the hamster image rather than its corner.
    int centerX = hamsterX + hamsterOffsetX;
    int centerY = hamsterY + hamsterOffsetY;

    int cellW = foodImage.getWidth() / 2;
    int cellH = foodImage.getHeight() / 2;

    // Scans only the filled triangle and removes every pill whose full image rectangle, two cells
    // wide and two high, contains the pick-up point, so one frame can collect several overlapping
    // pills.
    for(int row = 0; row < pillGrid.length; row++) {
      for(int col = row; col < pillGrid[0].length - row; col++) {
        if(pillGrid[row][col] > 0) {
          int pillLeft = boardX + (col * cellW);
          int pillTop = boardY - ((row + 1) * cellH);
          if(centerX >= pillLeft && centerX <= pillLeft + (2 * cellW) && centerY >= pillTop && centerY <= pillTop + (2 * cellH)) {
            pillGrid[row][col] = 0;
            collectedPills++;
            // Popups are capped at six so a sweep through many pills does not flood the list.
            if(particles.size() < 6) {
              particles.addElement(new Particle(centerX, centerY));
            }
            // Clearing the board ends the attempt early as happy; the return stops the scan
            // because nothing is left.
            if(collectedPills >= totalPills) {
              showHappyHamster();
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Prepares a new game in the ready state on attempt 1 and clears gameThread so any running loop
   * exits; the hamster's position is left to loadImages.
   */
  public final void resetGame() {
    buildPillGrid();
    reward = 0;
    horizontalVelocity = 0;
    verticalVelocity = 0;
    boardY = screenHeight - 20;
    state = STATE_READY;
    downHeld = false;
    upHeld = false;
    rightHeld = false;
    leftHeld = false;
    attemptCount = 1;
    startTime = System.currentTimeMillis();
    gameThread = null;
    // Rope ownership is read only here, so a later change in the item count takes effect at the
    // next reset.
    hasSuperRope = stats.getItemCount("Super Rope") > 0;
  }

  /**
   * Goes straight into play with a full grid, a recentred hamster and a fresh timer, and starts a
   * loop only if none is running, as after a timeout win ends the loop.
   */
  private void retryAttempt() {
    startTime = System.currentTimeMillis();
    state = STATE_PLAYING;
    attemptCount++;
    buildPillGrid();
    horizontalVelocity = 0;
    verticalVelocity = 0;
    hamsterX = 0;
    hamsterY = 0;
    if(hamsterNormalImage != null) {
       hamsterX = (screenWidth - hamsterNormalImage.getWidth()) / 2;
       hamsterY = -hamsterNormalImage.getHeight() + 45;
    }
    boardY = screenHeight - 20;
    downHeld = false;
    upHeld = false;
    rightHeld = false;
    leftHeld = false;
    if(gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Draws back to front: background, table, pills, a hamster sprite chosen by state, the header, a
   * state-specific overlay, then particles on top.
   */
  public final void paint(Graphics graphics) {
    graphics.drawImage(resources.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(tableImage, 0, screenHeight - tableImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    drawPills(graphics);
    int textX = (screenWidth - resources.headerImage.getWidth()) / 2;
    int offsetY = 0;

    if(state == STATE_SPLAT) {
      graphics.drawImage(hamsterSplatImage, hamsterX, hamsterY, Graphics.TOP | Graphics.LEFT);
      resources.drawRightSoftKey(graphics, this, "Continue");
    } else if(state == STATE_HAPPY) {
      graphics.drawImage(hamsterHappyImage, hamsterX, hamsterY, Graphics.TOP | Graphics.LEFT);
      resources.drawRightSoftKey(graphics, this, "Continue");
    } else if(state == STATE_WON) {
      graphics.drawImage(hamsterNormalImage, hamsterX, hamsterY, Graphics.TOP | Graphics.LEFT);
      resources.drawRightSoftKey(graphics, this, "Continue");
    } else if(state == STATE_OVER) {
      // At game over, the sprite follows how the last attempt ended, as saved in previousState.
      if(previousState == STATE_SPLAT) {
         graphics.drawImage(hamsterSplatImage, hamsterX, hamsterY, Graphics.TOP | Graphics.LEFT);
      } else if(previousState == STATE_HAPPY) {
         graphics.drawImage(hamsterHappyImage, hamsterX, hamsterY, Graphics.TOP | Graphics.LEFT);
      } else if(previousState == STATE_WON) {
         graphics.drawImage(hamsterNormalImage, hamsterX, hamsterY, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      graphics.drawImage(hamsterNormalImage, hamsterX, hamsterY, Graphics.TOP | Graphics.LEFT);
    }

    graphics.drawImage(resources.headerImage, textX, 2, Graphics.TOP | Graphics.LEFT);
    offsetY = 2 + resources.headerImage.getHeight() + 1;

    if(state == STATE_PAUSED) {
      graphics.drawImage(panelImage, textX, offsetY, Graphics.TOP | Graphics.LEFT);
      offsetY += 15;
      // The text is wrapped to 110 pixels, split on the line breaks the wrapper returns, and each
      // line is centred.
      String[] pauseTextWrapped = StringUtil.split("\n", resources.font.wrapText(pausedText, 110));
      for(int i = 0; i < pauseTextWrapped.length; i++) {
        resources.font.drawString(graphics, pauseTextWrapped[i], (screenWidth - resources.font.stringWidth(pauseTextWrapped[i])) / 2, offsetY);
        offsetY += resources.font.lineHeight + 2;
      }
      // Subtraction binds tighter than the shift, so this centres the title as (screenWidth -
      // width) >> 1.
      resources.font.drawString(graphics, "Paused", screenWidth - resources.font.stringWidth("Paused") >> 1, 9);
      resources.drawLeftSoftKey(graphics, this, "Menu");
    } else if(state == STATE_READY) {
       graphics.drawImage(panelImage, textX, offsetY, Graphics.TOP | Graphics.LEFT);
       offsetY += 10;
       String[] helpTextWrapped = StringUtil.split("\n", resources.font.wrapText(helpText, 110));
       for(int i = 0; i < helpTextWrapped.length; i++) {
         resources.font.drawString(graphics, helpTextWrapped[i], (screenWidth - resources.font.stringWidth(helpTextWrapped[i])) / 2, offsetY);
         offsetY += resources.font.lineHeight - 1;
       }
       resources.font.drawString(graphics, "Power Up!!", screenWidth - resources.font.stringWidth("Power Up!!") >> 1, 9);
       resources.drawLeftSoftKey(graphics, this, "Menu");
       resources.drawRightSoftKey(graphics, this, "Continue");
    } else if(state == STATE_SPLAT || state == STATE_HAPPY || state == STATE_WON) {
      graphics.drawImage(resources.headerImage, textX, offsetY, Graphics.TOP | Graphics.LEFT);
      String resString = "Pills Eaten: " + collectedPills + " of " + totalPills;
      resources.font.drawString(graphics, resString, (screenWidth - resources.font.stringWidth(resString)) / 2, 10 + resources.headerImage.getHeight());
      resources.font.drawString(graphics, "Results", screenWidth - resources.font.stringWidth("Results") >> 1, 9);
      resources.drawLeftSoftKey(graphics, this, "Menu");
    } else if(state == STATE_PLAYING) {
      // The remaining time counts down from the duration in whole elapsed seconds.
      long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
      String timeStr = "Time: " + (gameDurationSeconds - elapsed);
      resources.font.drawString(graphics, timeStr, textX + 70, 9);
      String attemptLabel = "Attempt: " + attemptCount;
      resources.font.drawString(graphics, attemptLabel, textX + 15, 9);
      resources.drawLeftSoftKey(graphics, this, "Menu");
    } else if(state == STATE_OVER) {
      graphics.drawImage(panelImage, textX, offsetY, Graphics.TOP | Graphics.LEFT);
      resources.font.drawString(graphics, "Game Over", screenWidth - resources.font.stringWidth("Game Over") >> 1, 9);
      resources.drawLeftSoftKey(graphics, this, "Menu");
      resources.drawRightSoftKey(graphics, this, "Continue");
      offsetY += 9;
      textX += 13;
      // Integer percent of pills eaten on the last attempt; with the 100-pill grid it equals the
      // pill count, so 37 pills give 37% and 74 money, the same figures keyPressed pays out.
      int percentage = collectedPills * 100 / totalPills;
      resources.font.drawString(graphics, "Collected", textX, offsetY);
      resources.font.drawString(graphics, percentage + "%", textX + 60, offsetY);
      offsetY += resources.font.lineHeight + 2;
      resources.font.drawString(graphics, "Money", textX, offsetY);
      graphics.drawImage(moneyImage, textX + 60, offsetY, Graphics.TOP | Graphics.LEFT);
      resources.font.drawString(graphics, Integer.toString(percentage * 2), textX + 60 + moneyImage.getWidth() + 3, offsetY);
      offsetY += resources.font.lineHeight + 2;
      resources.font.drawString(graphics, "Hunger", textX, offsetY);
      graphics.drawImage(greenDownArrowImage, textX + 60, offsetY, Graphics.TOP | Graphics.LEFT);
      offsetY += resources.font.lineHeight + 2;
      resources.font.drawString(graphics, "Happiness", textX, offsetY);
      graphics.drawImage(greenDownArrowImage, textX + 60, offsetY, Graphics.TOP | Graphics.LEFT);
      offsetY += resources.font.lineHeight + 2;
      resources.font.drawString(graphics, "Craziness", textX, offsetY);
      graphics.drawImage(redUpArrowImage, textX + 60, offsetY, Graphics.TOP | Graphics.LEFT);
    }

    drawParticles(graphics);
  }

  public final void keyPressed(int keyCode) {
    // The left soft key leaves for the main menu from any state and stops the loop; altSoftKeys
    // selects which key codes count as soft keys.
    if(!resources.altSoftKeys && keyCode == -6 || resources.altSoftKeys && (keyCode == -21 || keyCode == 21)) {
      stopGameThread();
      midlet.showMainMenu();
      return;
    }
    // The right soft key advances the state machine: ready starts the clock, splat, happy or won
    // leads to a retry or to game over, and game over pays out and returns to the menu.
    if(!resources.altSoftKeys && keyCode == -7 || resources.altSoftKeys && (keyCode == -22 || keyCode == 22)) {
      if(state == STATE_READY) {
        state = STATE_PLAYING;
        startTime = System.currentTimeMillis();
        return;
      }
      if(state == STATE_OVER) {
         // Pays out when leaving the results: the percentage goes to feed, and twice that amount
         // becomes money.
         int percentage = collectedPills * 100 / totalPills;
         reward = percentage * 2;
         stats.feed(percentage);
         stats.addMoney(reward);
         stopGameThread();
         midlet.showMainMenu();
         return;
      }
      if(state == STATE_SPLAT || state == STATE_HAPPY || state == STATE_WON) {
        // attemptCount starts at 1 and retryAttempt increments it, so attempts 1, 2 and 3 are
        // played before game over.
        if(attemptCount < 3) {
          retryAttempt();
          return;
        } else {
          previousState = state;
          state = STATE_OVER;
          resources.playSound("fanfare");
          // The repaint request shows the result screen even when no loop is running, as after a
          // timeout win.
          repaint();
          return;
        }
      }
    } else if(state == STATE_PAUSED) {
       // While paused, only key 5 acts; direction presses are ignored.
       if(keyCode == Canvas.KEY_NUM5) {
         resumeGame();
         return;
       }
    } else {
      // Key codes are mapped to game actions so device-specific codes resolve to directions; each
      // press sets one flag.
      int gameAction = getGameAction(keyCode);
      if(gameAction == Canvas.RIGHT) {
          rightHeld = true;
          return;
       }
      if(gameAction == Canvas.LEFT) {
          leftHeld = true;
          return;
       }
      if(gameAction == Canvas.UP) {
          upHeld = true;
          return;
       }
      if(gameAction == Canvas.DOWN) {
         downHeld = true;
      }
    }
  }

  public final void keyReleased(int keyCode) {
    // Releases are ignored before play starts.
    if(state == STATE_READY) {
       return;
    }

    int gameAction = getGameAction(keyCode);
    if(gameAction == Canvas.LEFT) {
       leftHeld = false;
       return;
    }
    if(gameAction == Canvas.RIGHT) {
       rightHeld = false;
       return;
    }

    if(gameAction == Canvas.UP) {
       upHeld = false;
       return;
    }
    if(gameAction == Canvas.DOWN) {
      downHeld = false;
    }
  }

  /**
   * A rising popup drawn at a pickup point, with life counting down from 100 as drawParticles
   * advances it.
   */
  private static class Particle {
    int positionX;
    int positionY;
    int life;

    Particle(int positionX, int positionY) {
      this.positionX = positionX;
      this.positionY = positionY;
      life = 100;
    }
  }

}
