/*
 * Runs a timed side-scrolling flying game on a full-screen canvas. A background thread in run
 * ticks about every 50 ms. Each tick moves the player by the velocities that keyPressed and
 * keyReleased set, scrolls the background, moves and respawns mutants and counts collisions, then
 * repaints. paint reads the same fields to draw the scene plus an intro, pause, heads-up or
 * results overlay, while introShowing, paused and gameOver decide whether a tick updates anything.
 * loadResources and resetGame must have run before the canvas is shown, since run and paint use
 * the images and mutant rows they set up; showNotify starts the thread and hideNotify pauses and
 * stops it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayGameCanvas extends Canvas implements Runnable  {	
    private MobilePet midlet = null;
    private AppResources assets = null;
    private PetModel player = null;

    private String instructionText =    "Fly as far as you can whilst avoiding the on-coming mutants!" +
                                        " Increase your speed by flying forward but watch out for collisions!";
    private boolean introShowing = true;
    
    /**
     * Two animation frames each, chosen by animFrame, which run toggles between 0 and 1 every
     * tick.
     */
    private Image hamsterImages[] = new Image[2];
    private Image hamsterTurboImages[] = new Image[2];
    private Image hamsterHitImage;
    private Image turboIcon;
    private int animFrame = 0;
    private int hamsterX = 10;
    private int hamsterY = 10;
    private int velX = 0;
    private int velY = 0;
    /**
     * Collision box of the normal sprite, with hamsterX and hamsterY as its top-left corner.
     */
    private int hamsterWidth = 51;
    private int hamsterHeight = 22;
    /**
     * turboTimer counts down the ticks of an active turbo (50 per use); turboCount is how many
     * turbo items remain, read from the player's inventory in resetGame.
     */
    private int turboTimer = 0;
    private int turboCount = 0;
    /**
     * The mutants array is sized from this initial 3, and resetGame only ever sets 3 or 2, so
     * there are always enough rows.
     */
    private int mutantCount = 3;

    /**
     * Column indexes into each six-int row of mutants: position x and y, wing frame, type,
     * horizontal speed and vertical velocity.
     */
    private int idxX = 0;
    private int idxY = 1;
    private int idxFrame = 2;
    private int idxType = 3;
    private int idxSpeed = 4;
    private int idxVy = 5;
    /**
     * Indexed [type][frame]; type is 0 or 1, matching the two rows of mutantSizes, which hold
     * width then height for each type.
     */
    private Image mutantImages[][] = new Image[2][2];
    private int mutants[][] = new int[mutantCount][6];
    private int mutantSizes[][] = { {24, 28}, {42, 28} };

    /**
     * Ticks of recovery after a hit; while positive the player flickers, collisions are skipped
     * and scrolling slows.
     */
    private int hitTimer = 0;
    private Image ouchImage;

    private Image panelImage;
    private Image backgroundImage;
    /**
     * Position and remaining ticks of the ouch popup, which rises 2 px per tick.
     */
    private int ouchX, ouchY, ouchTimer;
    private Image greenUpImage, redUpImage, moneyImage;

    /**
     * scrollX is the background's horizontal offset, wrapped back above minus one image width
     * while scrolling left; scrollSpeed is recomputed each tick from baseSpeed, which is also the
     * lowest mutant speed.
     */
    private int scrollX = 0;
    private int scrollSpeed = 10;
    private int baseSpeed = 6;
    /**
     * resumeGame moves startTime forward, so paused time doesn't count against gameDuration.
     */
    private long startTime = 0L;
    private long gameDuration = 30; // seconds
    private boolean gameOver = false;

    /**
     * Canvas width and height passed in at construction; bounds and layout use these instead of
     * getWidth and getHeight.
     */
    private int x, y;
    /**
     * distance is in scroll units: the display divides by 10 for metres, and money is distance /
     * 20.
     */
    private int distance;
    private int hitCount;

    private Thread gameThread = null;

    private String pausedText = "\nGame Paused\n\nPress 5 to Continue";
    private boolean paused = false;
    /**
     * Set when hideNotify pauses; resumeGame treats 0 as no pause recorded.
     */
    public long pauseStartTime = 0;

    public PlayGameCanvas(MobilePet midlet, PetModel player, AppResources assets, int x, int y) {
        System.out.println("Constructing " + this.getClass().getName());
        this.setFullScreenMode(true);

        this.midlet = midlet;
        this.assets = assets;
        this.player = player;
        this.x = x;
        this.y = y;
    }

    /**
     * Images are fetched by resource path, and each two-element array is filled by frame index i.
     * This must run before paint or run use any image.
     */
    public final void loadResources() {
        if (assets.debug) assets.log("PlayGameCanvas.loadResources()", true);

        // Load images
        for (int i=0; i<hamsterImages.length; i++) {
            hamsterImages[i] = AppResources.loadImage("/games/fly/hamster" + i + ".png");
            hamsterTurboImages[i] = AppResources.loadImage("/games/fly/hamster_turbo" + i + ".png");
        }
        hamsterHitImage = AppResources.loadImage("/games/fly/hamster_hit.png");

        for (int i=0; i<mutantImages.length; i++) {
            mutantImages[0][i] = AppResources.loadImage("/games/fly/mutant0_" + i + ".png");
            mutantImages[1][i] = AppResources.loadImage("/games/fly/mutant1_" + i + ".png");
        }

        backgroundImage = AppResources.loadImage("/games/fly/lab.png");
        ouchImage = AppResources.loadImage("/games/fly/ouch.png");
        panelImage = AppResources.loadImage("/game_panel.png");
        greenUpImage = AppResources.loadImage("/games/green_up.png");
        AppResources.loadImage("/games/green_down.png");
        redUpImage = AppResources.loadImage("/games/red_up.png");
        AppResources.loadImage("/games/red_down.png");

        moneyImage = AppResources.loadImage("/money.png");
        turboIcon = AppResources.loadImage("/games/fly/turbo.png");
        assets.loadSound("play_hit");

        if (assets.debug) assets.log("PlayGameCanvas.loadResources(): Resources loaded.", true);
    }

    /**
     * Clearing gameThread makes a running loop exit after its current tick. Nulling the images
     * lets isResourcesPurged report true, and paint can't draw again until loadResources runs.
     */
    public final void purgeResources() {
        if (assets.debug) assets.log("PlayGameCanvas.purgeResources()", true);

        // Set possibly running threads to null
        gameThread = null;

        // Free all of the resources
        for (int i=0; i<hamsterImages.length; i++) {
            hamsterImages[i] = null;
            hamsterTurboImages[i] = null;
        }
        turboIcon = null;
        hamsterHitImage = null;

        for (int i=0; i<mutantImages.length; i++) {
            mutantImages[0][i] = null;
            mutantImages[1][i] = null;
        }
        
        backgroundImage = null;
        ouchImage = null;
        panelImage = null;
        greenUpImage = null;
        redUpImage = null;
        moneyImage = null;
 
        // Clear the memory
        if (assets.collectGarbage) System.gc();

        if (assets.debug) assets.log("PlayGameCanvas.purgeResources(): Resources purged.", true);
    }

    /**
     * The first player frame serves as the marker, because loadResources and purgeResources set it
     * together with the other images.
     */
    public final boolean isResourcesPurged() {
        return hamsterImages[0] == null;
    }

    /**
     * Loops while gameThread still refers to this thread, so stopThread, resetGame or the time-out
     * ends it after the current iteration; a later startThread creates a fresh thread.
     */
    public final void run() {
        Thread localThread = Thread.currentThread();
        int speed;

    	while (gameThread == localThread) {
            if (!introShowing) {
                if (!paused && !gameOver) {
                    // Turbo triples the per-tick movement of the background and mutants, but not
                    // the distance counted.
                    speed = 1;
                    if (turboTimer > 0)
                        speed = 3;

                    if (hitTimer > 0)
                        hitTimer --;
                    if (turboTimer > 0)
                        turboTimer --;

                    if (ouchTimer > 0) {
                        ouchTimer --;
                        ouchY -= 2;
                    }

                    // When time is up the loop ends, but the repaint below still runs once, so the
                    // results screen is drawn.
                    if (System.currentTimeMillis() >= startTime + (gameDuration * 1000)) {
                        gameThread = null;
                        gameOver = true;
                        assets.playSound("fanfare");
                    }

                    // Animate
                    animFrame = animFrame == 1 ? 0 : 1;

                    // Update the hamster's position
                    hamsterX += velX;
                    hamsterY += velY;
                    // Clamp the player to x in [-20, 112] and y in [15, y - 30]; the horizontal
                    // limits are fixed pixels, not derived from the canvas width.
                    if (hamsterX < -20)
                        hamsterX = -20;
                    if (hamsterX > 112)
                        hamsterX = 112;
                    if (hamsterY < 15)
                        hamsterY = 15;
                    if (hamsterY > y - 30)
                        hamsterY = y - 30;

                    // Move the background scrolling
                    scrollSpeed = baseSpeed - (hitTimer / 2);
                    if (hitTimer == 0)
                        scrollSpeed += (hamsterX / 20);
                    distance += scrollSpeed;
                    scrollX -= (2 * scrollSpeed) * speed;
                    // Wrap by one image width when scrolling left; paint draws copies on both
                    // sides of scrollX to cover the seam.
                    if (scrollX < -backgroundImage.getWidth())
                        scrollX += backgroundImage.getWidth();

                    // Update the mutants
                    for (int i=0; i<mutantCount; i++) {
                        // Update the x
                        mutants[i][idxX] -= mutants[i][idxSpeed] * speed;

                        // Update the y
                        if (mutants[i][idxX] < x)
                            mutants[i][idxY] += mutants[i][idxVy] * speed;

                        // Flap them wings!
                        mutants[i][idxFrame] = mutants[i][idxFrame] == 1 ? 0 : 1;
                        
                        // Respawn mutants that have left the screen
                        if (mutants[i][idxX] <= -60) {
                            // Once a mutant is 60 px past the left edge, it is re-rolled beyond
                            // the right side with a new type, height and speed.
                            System.out.println("Respawning " + i);
                            initMutant(i);
                        }
                        
                        // Check for collision
                        if (hitTimer == 0 && turboTimer == 0 && 
                        	hamsterX + hamsterWidth >= mutants[i][idxX] + 5 && 
                        	hamsterX <= mutants[i][idxX] + mutantSizes[mutants[i][idxType]][0] - 5 && 
                        	hamsterY + hamsterHeight >= mutants[i][idxY] + 5 && 
                        	hamsterY <= mutants[i][idxY] + mutantSizes[mutants[i][idxType]][1] - 5
                        ) {
                            // Boxes must overlap by more than a 5 px inset on the mutant's sides,
                            // and hits are skipped during turbo or recovery. Example: a player at
                            // x 25 has its right edge at 76, and a type 0 mutant at x 70 gives 70
                            // + 5 = 75, so 76 >= 75 counts horizontally.
                            assets.playSound("play_hit");
                            // The popup shows for 10 ticks, and hitTimer 20 gives about a second
                            // of recovery at the 50 ms pace.
                            ouchTimer = 10;
                            hitTimer = 20;
                            ouchX = hamsterX + (hamsterWidth >> 1);
                            ouchY = hamsterY;
                            // Any hit removes the doubled money that is shown and paid at game
                            // over.
                            hitCount ++;
                        }
                    }
                }
            }

            // Repaint
            long startCycle = System.currentTimeMillis();
            // serviceRepaints waits for paint to finish, so the measured time includes drawing and
            // frames don't queue up.
            this.repaint();
            this.serviceRepaints();
            long endCycle = System.currentTimeMillis();

            // Pace each frame to about 50 ms by sleeping only for the time the repaint left, and
            // skip sleeping when it took longer.
            if ((endCycle - startCycle) < 50) {
                try { Thread.sleep(50 - (endCycle - startCycle) ); } catch (Exception ex) { }
            }
        }
    }

    /**
     * Showing the canvas restarts the loop; a pause set by hideNotify stays until the player
     * presses 5.
     */
    public final void showNotify() {
        this.startThread();
    }

    public final void hideNotify() {
        // Record the pause start only on the first hide, so a second hide while already paused
        // doesn't lose the earlier paused time.
        if (!this.paused) {
            pauseStartTime = System.currentTimeMillis();
            this.paused = true;
        }
        this.stopThread();
    }

    /**
     * Does nothing while a thread is recorded, so two loops never update the same state.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Example: if the game is paused 10 s in and stays paused for 4 s, startTime moves 4 s later
     * and the timer resumes from 10 s.
     */
    private void resumeGame() {
        if (pauseStartTime > 0) {
            startTime += System.currentTimeMillis() - pauseStartTime;
        }
        paused = false;
    }

    private void stopThread() {
    	gameThread = null;
    }

    /**
     * Stops any running loop and restores a fresh game with the intro showing; startTime is set
     * again when the intro is dismissed.
     */
    public final void resetGame() {
        // Reset the variables
        gameThread = null;
        paused = false;
        distance = 0;
        hitCount = 0;
        animFrame = 0;
        hamsterX = 25;
        // Start near the left edge, roughly centred vertically.
        hamsterY = (y / 2) - 35;
        gameOver = false;
        introShowing = true;
        turboTimer = 0;
        velX = 0;
        velY = 0;
        startTime = System.currentTimeMillis();
        scrollX = 0;

        // The number of turbo uses is limited by the matching inventory item.
        turboCount = player.getItemCount("Turbo Chilli");

        // Check for powerups
        mutantCount = 3;
        // Owning the Compass item lowers the mutant count to 2; only rows below mutantCount are
        // initialised, updated or drawn.
        if (player.getItemCount("Compass") > 0)
            mutantCount = 2;
        for (int i=0; i<mutantCount; i++) {
            initMutant(i);
        }

        ouchTimer = 0;

        hitTimer = 0;
    }

    /**
     * Re-rolls row i. X is the canvas width plus a random offset, placing the mutant beyond the
     * right edge; run doesn't move it vertically and paint doesn't draw it until it comes within
     * the width. Y keeps one sprite height clear of the top. Mutants placed in the upper half get
     * a downward velocity and the rest an upward one, so they drift toward the middle.
     */
    private void initMutant(int i) {
        mutants[i][idxType] = assets.random(2);
        mutants[i][idxFrame] = assets.random(2);
        mutants[i][idxX] = x + assets.random(3 * x);
        mutants[i][idxY] = mutantSizes[mutants[i][idxType]][1] + assets.random(y - (2 * mutantSizes[mutants[i][idxType]][1]));
        mutants[i][idxSpeed] = baseSpeed + assets.random(5);
        mutants[i][idxVy] = mutants[i][idxY] < (y/2) ? assets.random(6) : -assets.random(6);
    }

    /**
     * Draws in layers: scrolling background, mutants, player, popup, then the overlay for the
     * current state.
     */
    public final void paint(Graphics g) {
        // Draw the background
        g.drawImage(backgroundImage, scrollX - backgroundImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
        // Three copies, at scrollX - width, scrollX and scrollX + width, keep the screen covered
        // whichever way the offset has drifted.
        g.drawImage(backgroundImage, scrollX, 0, Graphics.TOP|Graphics.LEFT);
        g.drawImage(backgroundImage, scrollX + backgroundImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);

        // Draw the mutants
        for (int i=0; i<mutantCount; i++) {
            // Mutants still waiting beyond the right edge are skipped.
            if (mutants[i][idxX] <= x) {
                int t = mutants[i][idxType];
                int f = mutants[i][idxFrame];
                g.drawImage(mutantImages[t][f], mutants[i][idxX], mutants[i][idxY], Graphics.TOP|Graphics.LEFT);
            }
        }

        // Draw the player
        if (turboTimer > 0)
            g.drawImage(hamsterTurboImages[animFrame], hamsterX - 18, hamsterY, Graphics.TOP|Graphics.LEFT);
        else {
            if (hitTimer == 0)
                g.drawImage(hamsterImages[animFrame], hamsterX, hamsterY, Graphics.TOP|Graphics.LEFT);
            else {
                // During recovery the hit sprite is drawn only on odd hitTimer values, so it
                // flickers on alternate ticks.
                if ((hitTimer & 1) == 1)
                    g.drawImage(hamsterHitImage, hamsterX + 15, hamsterY - 9, Graphics.TOP|Graphics.LEFT);
            }
        }

        // Draw the ouch
        if (ouchTimer > 0)
            g.drawImage(ouchImage, ouchX, ouchY, Graphics.TOP|Graphics.LEFT);

        // Clip the game area
        g.setClip(0, 0, x, y);

        // Draw the header area
        int topY = 2;
        // Centres the header horizontally; topX is also the left edge for the panel and the
        // heads-up text.
        int topX = (x - assets.headerImage.getWidth()) >> 1;

        g.drawImage(assets.headerImage, topX, topY, Graphics.TOP|Graphics.LEFT);

        // Overlays are checked in order: pause first, then intro, then the running heads-up
        // display or the results.
        if (paused) {
            topY += assets.headerImage.getHeight() + 1;
            g.drawImage(panelImage, topX, topY, Graphics.TOP|Graphics.LEFT);
            topY += 10;

            // Draw the pause message onto the screen
            String lines[] = StringUtil.split("\n", assets.font.wrapText(pausedText, 110));
            // The text is wrapped to 110 px and split on newlines, and each line is centred.
            for (int i=0; i<lines.length; i++) {
                assets.font.drawString(g, lines[i], (x - assets.font.stringWidth(lines[i])) / 2, topY);
                topY += assets.font.lineHeight;
            }

            assets.font.drawString(g, "Paused", (x - assets.font.stringWidth("Paused")) >> 1, 9);
            assets.drawLeftSoftKey(g, this, "Menu");
        } else if (introShowing) {
            topY += assets.headerImage.getHeight() + 1;
            g.drawImage(panelImage, topX, topY, Graphics.TOP|Graphics.LEFT);
            topY += 10;

            // Draw the instructions onto the screen
            String lines[] = StringUtil.split("\n", assets.font.wrapText(instructionText, 110));
            for (int i=0; i<lines.length; i++) {
                assets.font.drawString(g, lines[i], (x - assets.font.stringWidth(lines[i])) / 2, topY);
                // Instruction lines are spaced one pixel tighter than the pause text.
                topY += assets.font.lineHeight - 1;
            }

            // Print the title
            assets.font.drawString(g, "Rocket Dash!!", (x - assets.font.stringWidth("Rocket Dash!!")) >> 1, 9);

            assets.drawLeftSoftKey(g, this, "Menu");
            assets.drawRightSoftKey(g, this, "Continue");
        } else {
            if (!gameOver) {
                // Print the timer
                long timeNow = (System.currentTimeMillis() - startTime) / 1000;
                // Remaining seconds, using whole seconds of wall time since startTime.
                String timeString = "Time: " + (gameDuration - timeNow);
                assets.font.drawString(g, timeString, topX + 70, 9);

                // Print the distance
                assets.font.drawString(g, "Dist: " + (distance/10) +"m", topX + 15, 9);

                // Draw the turbo icon
                g.drawImage(turboIcon, x - 35, y - turboIcon.getHeight(), Graphics.TOP|Graphics.LEFT);
                // The turbo count sits beside its icon in the bottom-right corner.
                assets.font.drawString(g, "x " + turboCount, x - 35 + turboIcon.getWidth(), y - turboIcon.getHeight() + 2);

                // Draw the buttons
                assets.drawLeftSoftKey(g, this, "Menu");
            } else {
                topY += assets.headerImage.getHeight() + 1;
                g.drawImage(panelImage, topX, topY, Graphics.TOP|Graphics.LEFT);
                assets.font.drawString(g, "Rocket Dash Over!", (x - assets.font.stringWidth("Rocket Dash Over!")) >> 1, 9);

                assets.drawLeftSoftKey(g, this, "Continue");

                // Print the distance
                topY += 9;
                topX += 15;
                assets.font.drawString(g, "Distance", topX, topY);
                assets.font.drawString(g, (distance/10) + "m", topX + 60, topY);

                // Calc the money
                topY += assets.font.lineHeight + 2;
                // Preview of the payout that keyPressed credits: distance / 20, shown with " x 2"
                // when the player was never hit. Example: distance 1200 shows 120m and 60 x 2.
                String money = Integer.toString(distance/20);
                if (hitCount == 0)
                    money += " x 2";
                assets.font.drawString(g, "Money", topX, topY);
                g.drawImage(moneyImage, topX + 60, topY, Graphics.TOP|Graphics.LEFT);
                assets.font.drawString(g, money, topX + 60 + moneyImage.getWidth() + 3, topY);

                // Show the strength change
                topY += assets.font.lineHeight + 2;
                assets.font.drawString(g, "Strength", topX, topY);
                // The stat arrows are fixed images, not computed from this round.
                g.drawImage(greenUpImage, topX + 60, topY, Graphics.TOP|Graphics.LEFT);

                // Show the happiness change
                topY += assets.font.lineHeight + 2;
                assets.font.drawString(g, "Happiness", topX, topY);
                g.drawImage(greenUpImage, topX + 60, topY, Graphics.TOP|Graphics.LEFT);

                // Show the craziness change
                topY += assets.font.lineHeight + 2;
                assets.font.drawString(g, "Craziness", topX, topY);
                g.drawImage(redUpImage, topX + 60, topY, Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Handle menu option
        if ((!assets.altSoftKeys && keyCode == -6) || (assets.altSoftKeys && (keyCode == -21 || keyCode == 21))) {
            if (gameOver) {
            	// The game score is distance / 5 capped at 100; for example, 1200 gives 240, which
            	// is capped to 100. Money repeats the results-screen formula, and leaving before
            	// game over pays nothing.
            	int money = distance*100 / 500;
            	if (money > 100) money = 100;
                player.applyGameScore(money);
                money = distance / 20;
                if (hitCount == 0)
                    money *= 2;
                player.addMoney(money);
            }
            // Stop the loop before switching screens.
            stopThread();
            midlet.showMainMenu();
            return;
        }
        // The right soft key first dismisses the intro and restarts the clock, so reading time
        // isn't counted; after that it fires turbo like the star key.
        if ((!assets.altSoftKeys && keyCode == -7)|| (assets.altSoftKeys && (keyCode == -22 || keyCode == 22))) {
            if (introShowing) {
                introShowing = false;
                startTime = System.currentTimeMillis();
            } else if (!paused && !gameOver) {
                if (turboTimer == 0 && turboCount > 0) {
                    assets.playSound("play_turbo");
                    // 50 ticks at about 50 ms is roughly 2.5 s of turbo and collision immunity,
                    // and another turbo can't start until the timer reaches 0.
                    turboTimer = 50;
                    player.useItem("Turbo Chilli");
                    turboCount --;
                }
            }
            return;
        }

        // Handle thread paused
        if (paused) {
            // While paused only 5 resumes, and other keys, movement included, are dropped; the
            // soft keys are handled above, so they still work.
            if (keyCode == Canvas.KEY_NUM5)
                resumeGame();
            return;
        }

        // Handle turbo
        if (keyCode == Canvas.KEY_STAR && !gameOver) {
            if (turboTimer == 0 && turboCount > 0) {
                assets.playSound("play_turbo");
                turboTimer = 50;
                player.useItem("Turbo Chilli");
                turboCount --;
            }
        }
        
        // Movement sets a constant velocity of 6 px per tick until the key is released: RIGHT and
        // LEFT set x, UP and DOWN set y.
        int k = getGameAction(keyCode);
        if (k == Canvas.RIGHT) {
            velX = 6;
        } else if (k == Canvas.LEFT) {
            velX = -6;
        } else if (k == Canvas.UP) {
            velY = -6;
        } else if (k == Canvas.DOWN) {
            velY = 6;
        }
    }

    /**
     * Releasing either key on an axis stops that axis, even if the opposite key is still held.
     */
    public final void keyReleased(int keyCode) {
        int k = getGameAction(keyCode);
        if (k == Canvas.RIGHT || k == Canvas.LEFT) {
            velX = 0;
        } else if (k == Canvas.UP || k == Canvas.DOWN) {
            velY = 0;
        }
    }
}
