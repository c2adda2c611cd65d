/*
 * Runs a hamster sprint minigame on a full-screen canvas, plus an option to enter a scheduled
 * online race. A single int currentState drives both paint and keyPressed. The soft keys move the
 * game between the start, instructions, connecting, racing, finished, results and game-over
 * screens, while the run loop advances the race and repaints about every 50 ms. updateRace steers
 * the computer racers toward random target speeds. The player's racer, index 3, speeds up from
 * alternating 4 and 6 presses and slows each tick. Online-race times are loaded from SaveData,
 * written by scheduleRace from a ConnectionCheck thread, and compared with the clock in resetRace
 * to choose the opening screen.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that both draws the race and is the Runnable for its frame loop; loadImages must run
 * before it is shown, because paint draws scrollBackground in every state.
 */
public final class RaceScreen extends Canvas
	implements Runnable {
	private MobilePet petGame = null;
	private AppResources resources = null;
	private PetModel inventory = null;
	
	private Image scrollBackground;
	private Image panelImage;
	private Image getReadyImage;
	private Image goImage;
	private Image shadowImage;
	private Image flagImage;
	private Image speedBarFrame;
	private Image speedBar;
	private Image greenUpImage;
	private Image redUpImage;
	private Image moneyImage;
	
	/**
	 * Indexed [racer][animation frame], loaded from files named hamsterROW_COL.png.
	 */
	private Image[][] hamsterImages = new Image[4][4];
	
	/**
	 * Left edge of the scrolling background; it stays within (-width, 0] so two tiled copies
	 * always cover the screen.
	 */
	private int scrollX = 0;
	private int scrollSpeed = 4;
	
	private String instructionsText = "The aim of this game is to beat the other hamsters in a 100m sprint. "
					+ "Press the 4 & 6 keys as fast as you can to run.";
	private String onlineRaceQuestion = "Your hamster can be entered into an online race.\n\nWould you like to enter an online race?";
	private String alreadyEnteredText = "Your hamster is already entered into an online race. "
		+ "Select 'Continue' to start an offline race.";
	private String enteringText = "Your hamster is being entered into an online race.\n\nPlease Wait...";
	private String connectionErrorText = "Sorry, there was a problem connecting. Please check your network settings.";
	private String enteredText = "Your hamster has been entered into an online race. "
		+ "Check back tomorrow to see the results.";
	private String raceTakenPlaceText = "Your online race has taken place, press any key to see the outcome!";
	private String raceAboutToStartText = "Your online race has about to take place!\n\nPress any key to watch the race!";
	
	private int STATE_START = 0;
	private int STATE_INSTRUCTIONS = 1;
	private int STATE_RACING = 3;
	private int STATE_FINISHED = 4;
	private int STATE_RESULTS = 5;
	private int STATE_CONNECTING = 6;
	private int STATE_CONNECTED = 7;
	private int STATE_CONNECTION_FAILED = 8;
	private int STATE_VIEW_RACE = 9;
	private int STATE_RACE_SOON = 10;
	private int STATE_GAME_OVER = 11;
	/**
	 * STATE_PAUSED sits outside the other ids; previousState holds the state that pressing 5
	 * restores.
	 */
	private int currentState = STATE_START;
	
	private int STATE_PAUSED = 100;
	private String pausedText = "\nGame Paused\n\nPress 5 to Continue";
	private int previousState = currentState;
	/**
	 * Set only by showNotify, so hideNotify does not pause a screen that was never displayed after
	 * loadImages.
	 */
	private boolean isShowing = false;
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * The run loop keeps going only while this field refers to the running thread, so setting it
	 * to null ends the loop after the current frame.
	 */
	private Thread gameThread = null;
	private ConnectionCheck connectionTask;
	
	/**
	 * Epoch milliseconds; an onlineStartTime above zero means the pet is entered, and zero in all
	 * three means not entered.
	 */
	private long onlineStartTime = 0;
	private long expireTime = 0;
	private long liveExpireTime = 0;
	
	private int frameCount = 0;
	private boolean boostHeld = false;
	/**
	 * Ticks of the "get ready" banner (40 x 50 ms, about 2 s); it then counts down to -20 while
	 * the GO banner shows.
	 */
	private int countdown = 40;
	private boolean hardMode = false;
	/**
	 * Racer index by place, so finishOrder[0] holds the winner's index; it is refreshed by paint
	 * only while racing.
	 */
	private int[] finishOrder = new int[] {1, 2, 3, 4};
	/**
	 * Racer distances in internal units: 5000 units make one metre on the display, and 100 units
	 * make one pixel of screen offset.
	 */
	private int[] distances = new int[] {0, 0, 0, 0};
	private int[] speeds = new int[] {10, 10, 10, 10};
	private int[] pauseTicks = new int[] {0, 0, 0, 0};
	private int[] targetSpeeds = new int[] {0, 0, 0, 0};
	private String[] racerNames = new String[] {"Egor", "Max", "Ursula", "Horace"};
	/**
	 * The player's distance, which stops growing at the finish so the camera freezes; the race
	 * ends at 100 m, which is 500000 units.
	 */
	private int raceDistance = 0;
	private int maxSpeed = 650;
	private int minTargetSpeed = 400;
	private int maxTargetSpeed = 950;
	private int minTargetSpeedFast = 850;
	private boolean hasSportsTrainers = false;
	
	public RaceScreen(MobilePet petGame, PetModel inventory, AppResources resources, int w, int h) {
		System.out.println("Constructing " + getClass().getName());
		
		setFullScreenMode(true);
		
		this.petGame = petGame;
		this.resources = resources;
		this.inventory = inventory;
		screenWidth = w;
		screenHeight = h;
		connectionTask = new ConnectionCheck();
		
		// Restores the times only when all three keys exist; a failed read leaves them at zero,
		// which is read as "not entered".
		try {
			if (SaveData.hasKey("online_start") && SaveData.hasKey("expire_time") && SaveData.hasKey("live_expire_time")) {
				onlineStartTime = SaveData.toLong(SaveData.read("online_start"));
				expireTime = SaveData.toLong(SaveData.read("expire_time"));
				liveExpireTime = SaveData.toLong(SaveData.read("live_expire_time"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Checks the server on its own thread so the connecting screen keeps animating; the result is
	 * applied only if the user has not cancelled meanwhile.
	 */
	private class ConnectionCheck implements Runnable {
		private final String serviceUrl = "http://game-server.example/race.php";
		
		public final void startConnectionCheck() {
			new Thread(this).start();
		}
		
		public final void run() {
			boolean reachable = checkServerReachable();
			
			try {
				// Keeps the "Connecting..." dialog up for at least two seconds after the check.
				Thread.sleep(2000L);
			} catch (Exception e) {}
			
			// Cancel returns the state to START, so a late result is dropped rather than
			// overwriting that screen.
			if (currentState == STATE_CONNECTING) {
				scheduleRace(reachable);
			}
		}
		
		/**
		 * Reachable only on HTTP 200; any exception counts as unreachable, and the connection is
		 * closed in finally either way.
		 */
		private boolean checkServerReachable() {
			boolean reachable = false;
			HttpConnection connection = null;
			
			try {
				connection = (HttpConnection)Connector.open(serviceUrl, Connector.READ_WRITE);
				if (connection.getResponseCode() == 200) {
					reachable = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
			return reachable;
		}
	}
	
	public final void loadImages() {
		scrollBackground = AppResources.loadImage("/games/race/scrollbg.png");
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				hamsterImages[row][col] = AppResources.loadImage("/games/race/hamster" + row + "_" + col + ".png");
			}
		}
		getReadyImage = AppResources.loadImage("/games/race/getready.png");
		goImage = AppResources.loadImage("/games/race/go.png");
		panelImage = AppResources.loadImage("/game_panel.png");
		shadowImage = AppResources.loadImage("/games/race/shadow.png");
		speedBar = AppResources.loadImage("/games/race/speed_bar.png");
		speedBarFrame = AppResources.loadImage("/games/race/speed_bar_frame.png");
		flagImage = AppResources.loadImage("/games/race/flag.png");
		
		greenUpImage = AppResources.loadImage("/games/green_up.png");
		AppResources.loadImage("/games/green_down.png");
		redUpImage = AppResources.loadImage("/games/red_up.png");
		AppResources.loadImage("/games/red_down.png");
		moneyImage = AppResources.loadImage("/money.png");
		
		// Cleared here; showNotify sets it again once the canvas is actually displayed.
		isShowing = false;
		resources.setLoopCount("race_steps", -1);
	}
	
	public final void unloadImages() {
		scrollBackground = null;
		panelImage = null;
		
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				hamsterImages[row][col] = null;
			}
		}
		
		shadowImage = null;
		goImage = null;
		getReadyImage = null;
		flagImage = null;
		speedBarFrame = null;
		speedBar = null;
		
		greenUpImage = null;
		redUpImage = null;
		moneyImage = null;
		
		resources.release();
		isShowing = false;
		System.gc();
	}
	
	public static boolean isOnlineAvailable() {
		return true;
	}
	
	public final void run() {
		frameCount = 0;
		Thread thread = Thread.currentThread();
		
		// Each pass does one game tick and one synchronous repaint; serviceRepaints waits for
		// paint, so frames never overlap with updates.
		while (gameThread == thread) {
			if (currentState == STATE_RACING || currentState == STATE_FINISHED) {
				if (countdown > 0) {
					countdown--;
					// The footsteps loop starts on the exact tick the countdown reaches zero,
					// which is when racers start moving.
					if (countdown == 0) {
						resources.playLoop("race_steps", -1);
					}
				} else {
					if (countdown > -20) {
						countdown--;
					}
					updateRace();
					
					// For example, raceDistance 500000 gives 100 m, so the state flips to FINISHED
					// once and the fanfare plays once.
					if (currentState == STATE_RACING && raceDistance / 5000 >= 100) {
						currentState = STATE_FINISHED;
						resources.playSound("fanfare");
					}
				}
			}
			
			long startMillis = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			
			long endMillis = System.currentTimeMillis();
			// Pads each frame out to 50 ms: a paint taking 12 ms is followed by a 38 ms sleep,
			// while a slower paint gets no sleep.
			if (endMillis - startMillis < 50L) {
				try {
					Thread.sleep(50L - (endMillis - startMillis));
				} catch (Exception e) {}
			}
			
			frameCount++;
		}
	}
	
	/**
	 * Each computer racer ramps 10 units per tick toward its target speed. On reaching it, the
	 * racer picks a new target and holds its speed for a pause before ramping again. In hard mode
	 * the player's racer (index 3) is driven the same way.
	 */
	private void updateRace() {
		for (int racer = 0; racer < 4; racer++) {
			// The player's racer is skipped here in normal mode; only key presses and the decay
			// below change its speed.
			if (racer < 3 || hardMode) {
				if (pauseTicks[racer] == 0) {
					if (speeds[racer] <= targetSpeeds[racer]) {
						speeds[racer] += 10;
						if (speeds[racer] >= targetSpeeds[racer]) {
							int pauseTime;
							
							if (hardMode) {
								int bonus = 0;
								if (racer == 3 && inventory.nextRandom(100) > 75) {
									bonus = inventory.nextRandom(15);
								}
								// Hard-mode targets run from 850 + bonus upward via random(100 -
								// bonus); the occasional bonus for racer 3 lifts the floor while
								// keeping the same ceiling.
								targetSpeeds[racer] = minTargetSpeedFast + bonus + resources.random(maxTargetSpeed - minTargetSpeedFast - bonus);
								pauseTime = 50;
							} else {
								// Normal-mode targets are 400 plus random(250), so they stay near
								// the 400 to 650 band.
								targetSpeeds[racer] = minTargetSpeed + resources.random(maxSpeed - minTargetSpeed);
								pauseTime = 100;
							}
							
							// The pause is 100 or 50 base ticks plus random(200), during which
							// pauseTicks counts down and speed stays fixed.
							pauseTicks[racer] = pauseTime + resources.random(200);
							System.out.println("Hamster " + racer + " reached " + speeds[racer]);
						}
					} else {
						speeds[racer] -= 10;
						if (speeds[racer] <= targetSpeeds[racer]) {
							int pauseTime;
							
							if (hardMode) {
								int bonus = 0;
								if (racer == 3 && inventory.nextRandom(100) > 75) {
									bonus = inventory.nextRandom(20);
								}
								targetSpeeds[racer] = minTargetSpeedFast + bonus + resources.random(maxTargetSpeed - minTargetSpeedFast - bonus);
								pauseTime = 50;
							} else {
								targetSpeeds[racer] = minTargetSpeed + resources.random(maxSpeed - minTargetSpeed);
								pauseTime = 100;
							}
							
							pauseTicks[racer] = pauseTime + resources.random(200);
							System.out.println("Hamster " + racer + " reached " + speeds[racer]);
						}
					}
				} else {
					pauseTicks[racer]--;
				}
			}
			
			// Every racer keeps accumulating distance after the finish, so the others run on
			// off-screen.
			distances[racer] += speeds[racer];
		}
		
		if (currentState != STATE_FINISHED) {
			raceDistance += speeds[3];
			scrollX -= scrollSpeed;
			// Scroll step is 4 pixels plus speed/150: at speed 600 the background moves 4 + 4 = 8
			// pixels per tick.
			scrollX -= speeds[3] / 150;
			
			if (scrollX < -scrollBackground.getWidth()) {
				scrollX += scrollBackground.getWidth();
			}
		}
		
		// Normal-mode decay of the player's speed, which only applies above 10. With integer
		// division, maxSpeed/100 is 6, so the thresholds are 300 and 480. Below 480 the speed
		// loses 1 per tick, and from 480 up it loses 2.
		if (!hardMode && speeds[3] > 10) {
			int decrement;
			
			if (speeds[3] < maxSpeed / 100 * 50) {
				decrement = 1;
			} else if (speeds[3] < maxSpeed / 100 * 80) {
				decrement = 1;
			} else {
				decrement = 2;
			}
			
			speeds[3] -= decrement;
		}
	}
	
	public final void hideNotify() {
		// CONNECTING is not paused, so ConnectionCheck still finds that state and can deliver its
		// result.
		if (currentState != STATE_PAUSED && currentState != STATE_CONNECTING && isShowing) {
			previousState = currentState;
			currentState = STATE_PAUSED;
		}
		stopThread();
	}
	
	public final void showNotify() {
		isShowing = true;
		startThread();
	}
	
	public final void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
	private void stopThread() {
		gameThread = null;
	}
	
	private void resumeState() {
		currentState = previousState;
	}
	
	/**
	 * Stops the frame loop, resets all racers, names the player's racer after the pet, and chooses
	 * the first screen from the saved online times.
	 */
	public final void resetRace() {
		gameThread = null;
		racerNames[3] = inventory.name;
		countdown = 40;
		raceDistance = 0;
		hardMode = false;
		
		for (int racer = 0; racer < 4; racer++) {
			distances[racer] = 0;
			speeds[racer] = 10;
			pauseTicks[racer] = 0;
			targetSpeeds[racer] = minTargetSpeed + resources.random(maxSpeed - minTargetSpeed);
		}
		
		hasSportsTrainers = inventory.getItemCount("Sports Trainers") > 0;
		
		long now = System.currentTimeMillis();
		// Example: an entry at 15:00 gives expireTime 00:00:05 and liveExpireTime 00:10:05 the
		// next day. At 00:05 the result is RACE_SOON, and at 09:00 it is VIEW_RACE. A time exactly
		// equal to liveExpireTime matches this first branch.
		if (now >= expireTime && now <= liveExpireTime && onlineStartTime > 0L) {
			currentState = STATE_RACE_SOON;
		} else if (now >= liveExpireTime && onlineStartTime > 0L) {
			currentState = STATE_VIEW_RACE;
		} else {
			currentState = STATE_START;
		}
	}
	
	public final void scheduleRace(boolean online) {
		if (online) {
			try {
				Calendar calendar = Calendar.getInstance();
				onlineStartTime = calendar.getTime().getTime();
				// Adds one day (86400000 ms), then sets the time to 00:00:05 to get the start of
				// the next day.
				calendar.setTime(new Date(onlineStartTime + 86400000));
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 5);
				expireTime = calendar.getTime().getTime();
				// Only the minute changes, so liveExpireTime falls ten minutes after expireTime.
				calendar.set(Calendar.MINUTE, 10);
				liveExpireTime = calendar.getTime().getTime();
				
				SaveData.write(onlineStartTime, "online_start");
				SaveData.write(expireTime, "expire_time");
				SaveData.write(liveExpireTime, "live_expire_time");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// The state becomes CONNECTED even if saving failed, leaving the times set in memory
			// only.
			currentState = STATE_CONNECTED;
		} else {
			clearOnlineTimes();
			currentState = STATE_CONNECTION_FAILED;
		}
	}
	
	/**
	 * Zeroes the times in memory and in storage, which returns START to offering the online race.
	 */
	public final void clearOnlineTimes() {
		try {
			onlineStartTime = 0L;
			expireTime = 0L;
			liveExpireTime = 0L;
			
			SaveData.write(0L, "online_start");
			SaveData.write(0L, "expire_time");
			SaveData.write(0L, "live_expire_time");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void paint(Graphics graphics) {
		// The second copy is drawn one image-width to the right, so the strip stays seamless as
		// scrollX wraps.
		graphics.drawImage(scrollBackground, scrollX, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(scrollBackground, scrollX + scrollBackground.getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		
		if (currentState == STATE_RACING || currentState == STATE_FINISHED) {
			// The animation frame changes every 2 ticks and cycles through 4 images.
			int frameIndex = frameCount / 2 % 4;
			
			// Racer 3 sits highest on screen (y is reduced by 18 per index) and is drawn first, so
			// lower racers overlap it.
			for (int racer = 3; racer >= 0; racer--) {
				// Place is 1 plus the number of racers strictly ahead, so tied racers share a
				// place.
				int place = 1;
				
				for (int other = 0; other < 4; other++) {
					if (other != racer && distances[other] > distances[racer]) {
						place++;
					}
				}
				
				String placeText = "4th";
				if (place == 1) {
					placeText = "1st";
				} else if (place == 2) {
					placeText = "2nd";
				} else if (place == 3) {
					placeText = "3rd";
				}
				
				if (currentState == STATE_RACING) {
					finishOrder[place - 1] = racer;
				}
				
				// The position dialog is drawn on the first pass so the hamsters appear on top of
				// it.
				if (racer == 3) {
					drawDialog(graphics, "Pos: " + placeText + "     Dist: " + (raceDistance / 5000) + "m", null);
				}
				
				// Positions are relative to the player: while racing, distances[3] equals
				// raceDistance, so the player stays at x = 40, and a racer 1000 units ahead is
				// drawn at x = 50.
				int x = 40 + (distances[racer] - raceDistance) / 100;
				int y = getHeight() - 35 - 18 * racer;
				
				if (countdown > 0) {
					frameIndex = 0;
				}
				
				graphics.drawImage(shadowImage, x, y + 30, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(hamsterImages[racer][frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
				
				if (!hardMode) {
					int gaugeX = (screenWidth - speedBarFrame.getWidth()) / 2;
					// Gauge width is 100*speed/650 pixels, so speed 325 gives 50. The clip reveals
					// only that part of the bar, and the full-screen clip is restored afterwards.
					int gaugeWidth = 100 * speeds[3] / maxSpeed;
					if (gaugeWidth < 0) {
						gaugeWidth = 0;
					}
					if (gaugeWidth > speedBar.getWidth()) {
						gaugeWidth = speedBar.getWidth();
					}
					
					graphics.drawImage(speedBarFrame, gaugeX, 28, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(gaugeX, 28, gaugeWidth, speedBarFrame.getHeight());
					graphics.drawImage(speedBar, gaugeX, 28, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			
			if (countdown > 0) {
				graphics.drawImage(getReadyImage, (screenWidth - getReadyImage.getWidth()) / 2, (screenHeight - getReadyImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			} else if (countdown > -20) {
				graphics.drawImage(goImage, (screenWidth - goImage.getWidth()) / 2, (screenHeight - goImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			
			if (currentState == STATE_FINISHED) {
				graphics.drawImage(flagImage, (screenWidth - flagImage.getWidth()) / 2, (screenHeight - flagImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
				resources.drawRightSoftKey(graphics, this, "Continue");
				// The early return keeps the Menu soft key drawn at the end of paint off this
				// screen.
				return;
			}
		} else if (currentState == STATE_RESULTS) {
			// The headline depends on which slot of finishOrder holds the player's index, 3.
			String resultsText = finishOrder[0] == 3 ? "You are the Winner!\n\n" : (finishOrder[1] == 3 ? "You came Second!\n\n"
				: (finishOrder[2] == 3 ? "You came Third, better luck next time.\n" : "You came Fourth, you need some practice.\n"));
			
			for (int i = 0; i < 4; i++) {
				if (i == 0) {
					resultsText = resultsText + "1st. " + racerNames[finishOrder[0]] + "\n";
				}
				if (i == 1) {
					resultsText = resultsText + "2nd. " + racerNames[finishOrder[1]] + "\n";
				}
				if (i == 2) {
					resultsText = resultsText + "3rd. " + racerNames[finishOrder[2]] + "\n";
				}
				if (i == 3) {
					resultsText = resultsText + "4th. " + racerNames[finishOrder[3]] + "\n";
				}
			}
			
			drawDialog(graphics, "Race Results", resultsText);
			resources.drawRightSoftKey(graphics, this, "Continue");
			return;
		} else if (currentState == STATE_START) {
			if (onlineStartTime > 0L) {
				drawDialog(graphics, "Offline Race", alreadyEnteredText);
				resources.drawLeftSoftKey(graphics, this, "Menu");
				resources.drawRightSoftKey(graphics, this, "Continue");
			} else {
				drawDialog(graphics, "Race Online?", onlineRaceQuestion);
				resources.drawLeftSoftKey(graphics, this, "No");
				resources.drawRightSoftKey(graphics, this, "Yes");
			}
			return;
		} else if (currentState == STATE_GAME_OVER) {
			// Passing an empty body still draws the panel; the returned y is the row where the
			// reward lines start.
			int panelBottom = drawDialog(graphics, "Game Over", "");
			resources.drawRightSoftKey(graphics, this, "Continue");
			
			int labelX = (screenWidth - resources.headerImage.getWidth()) / 2 + 15;
			// These amounts match those paid out in keyPressed when leaving the game-over screen.
			int moneyValue = 100;
			
			if (finishOrder[0] == 3) {
				moneyValue = 500;
			} else if (finishOrder[1] == 3) {
				moneyValue = 350;
			} else if (finishOrder[2] == 3) {
				moneyValue = 200;
			}
			
			resources.font.drawString(graphics, "Strength", labelX, panelBottom);
			graphics.drawImage(greenUpImage, labelX + 60, panelBottom, Graphics.LEFT | Graphics.TOP);
			
			int moneyY = panelBottom + (resources.font.lineHeight + 2);
			resources.font.drawString(graphics, "Money", labelX, moneyY);
			graphics.drawImage(moneyImage, labelX + 60, moneyY, Graphics.LEFT | Graphics.TOP);
			resources.font.drawString(graphics, Integer.toString(moneyValue), labelX + 60 + moneyImage.getWidth() + 3, moneyY);
			
			int hungerY = moneyY + (resources.font.lineHeight + 2);
			resources.font.drawString(graphics, "Hunger", labelX, hungerY);
			graphics.drawImage(redUpImage, labelX + 60, hungerY, Graphics.LEFT | Graphics.TOP);
			
			int happinessY = hungerY + (resources.font.lineHeight + 2);
			resources.font.drawString(graphics, "Happiness", labelX, happinessY);
			graphics.drawImage(greenUpImage, labelX + 60, happinessY, Graphics.LEFT | Graphics.TOP);
			
			int crazinessY = happinessY + (resources.font.lineHeight + 2);
			resources.font.drawString(graphics, "Craziness", labelX, crazinessY);
			graphics.drawImage(redUpImage, labelX + 60, crazinessY, Graphics.LEFT | Graphics.TOP);
			return;
		} else if (currentState == STATE_INSTRUCTIONS) {
			drawDialog(graphics, "Instructions", instructionsText);
			resources.drawLeftSoftKey(graphics, this, "Menu");
			resources.drawRightSoftKey(graphics, this, "Continue");
			return;
		} else if (currentState == STATE_CONNECTING) {
			drawDialog(graphics, "Connecting...", enteringText);
			resources.drawLeftSoftKey(graphics, this, "Cancel");
			return;
		} else if (currentState == STATE_CONNECTED) {
			// CONNECTED, CONNECTION_FAILED and PAUSED fall through to the Menu soft key drawn at
			// the end of paint.
			drawDialog(graphics, "Connection Complete", enteredText);
		} else if (currentState == STATE_CONNECTION_FAILED) {
			drawDialog(graphics, "Connection Problem", connectionErrorText);
		} else {
			if (currentState == STATE_VIEW_RACE) {
				drawDialog(graphics, "View Race", raceTakenPlaceText);
				resources.drawLeftSoftKey(graphics, this, "Menu");
				resources.drawRightSoftKey(graphics, this, "Continue");
				return;
			}
			
			if (currentState == STATE_RACE_SOON) {
				drawDialog(graphics, "View Race", raceAboutToStartText);
				resources.drawLeftSoftKey(graphics, this, "Menu");
				resources.drawRightSoftKey(graphics, this, "Continue");
				return;
			}
			
			if (currentState != STATE_PAUSED) {
				return;
			}
			
			drawDialog(graphics, "Paused", pausedText);
		}
		
		resources.drawLeftSoftKey(graphics, this, "Menu");
	}
	
	/**
	 * Returns the y just below the last body line, or just below the header when body is null, so
	 * callers can draw under it.
	 */
	private int drawDialog(Graphics graphics, String title, String body) {
		int x = (screenWidth - resources.headerImage.getWidth()) / 2;
		graphics.drawImage(resources.headerImage, x, 2, Graphics.TOP | Graphics.LEFT);
		// Shift binds looser than minus here, so this is (screenWidth - titleWidth) / 2.
		resources.font.drawString(graphics, title, screenWidth - resources.font.stringWidth(title) >> 1, 9);
		
		int y = 2 + (resources.headerImage.getHeight() + 1);
		if (body != null) {
			graphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
			y += 9;
			
			// Wraps the body to 110 pixels and splits it on newlines; each line is centred
			// separately.
			String[] lines = StringUtil.split("\n", resources.font.wrapText(body, 110));
			for (int i = 0; i < lines.length; i++) {
				resources.font.drawString(graphics, lines[i], (screenWidth - resources.font.stringWidth(lines[i])) / 2, y);
				y += resources.font.lineHeight - 1;
			}
		}
		
		return y;
	}
	
	public final void keyPressed(int keyCode) {
		// Left soft key: -6, or -21/21 when the resources use the alternate key mapping.
		if ((!resources.altSoftKeys && keyCode == -6) || (resources.altSoftKeys && (keyCode == -21 || keyCode == 21))) {
			// On the online question, the left key means "No" and leads to the offline race
			// instructions.
			if (currentState == STATE_START && onlineStartTime == 0L) {
				currentState = STATE_INSTRUCTIONS;
				return;
			}
			
			// Cancelling a connection resets the state, so ConnectionCheck discards its result.
			if (currentState == STATE_CONNECTING) {
				currentState = STATE_START;
			}
			stopThread();
			petGame.showMainMenu();
			return;
		}
		
		// Right soft key: -7, or -22/22 in the alternate mapping.
		if ((!resources.altSoftKeys && keyCode == -7) || (resources.altSoftKeys && (keyCode == -22 || keyCode == 22))) {
			if (currentState == STATE_START && onlineStartTime == 0L) {
				currentState = STATE_CONNECTING;
				connectionTask.startConnectionCheck();
				return;
			}
			
			// Watching the online race plays a hard-mode race in which the player's racer is
			// computer-driven; clearing the times means it can only be watched once.
			if (currentState == STATE_VIEW_RACE || currentState == STATE_RACE_SOON) {
				hardMode = true;
				currentState = STATE_RACING;
				countdown = 40;
				clearOnlineTimes();
				return;
			}
			
			if (currentState == STATE_INSTRUCTIONS) {
				hardMode = false;
				currentState = STATE_RACING;
				countdown = 40;
				return;
			}
			
			if (currentState == STATE_FINISHED) {
				currentState = STATE_RESULTS;
			} else if (currentState == STATE_RESULTS) {
				currentState = STATE_GAME_OVER;
			} else {
				// Leaving game over pays money and strength by place: 500/100 for first, 350/80
				// for second, 200/60 for third, and 100/40 otherwise.
				if (currentState == STATE_GAME_OVER) {
					int moneyValue = 100;
					int strengthValue = 40;
					
					if (finishOrder[0] == 3) {
						moneyValue = 500;
						strengthValue = 100;
					} else if (finishOrder[1] == 3) {
						moneyValue = 350;
						strengthValue = 80;
					} else if (finishOrder[2] == 3) {
						moneyValue = 200;
						strengthValue = 60;
					}
					
					inventory.addMoney(moneyValue);
					inventory.addStrength(strengthValue);
					stopThread();
					petGame.showMainMenu();
					return;
				}
				
				// During a race or while paused, the right key does nothing; the remaining screens
				// lead on to instructions.
				if (currentState == STATE_RACING || currentState == STATE_PAUSED) {
					return;
				}
				currentState = STATE_INSTRUCTIONS;
			}
			
			return;
		}
		
		if (currentState == STATE_PAUSED) {
			if (keyCode == Canvas.KEY_NUM5) {
				resumeState();
			}
			return;
		}
		
		// Presses count only when alternating 4 then 6. Each half of a pair adds 6, or 8 with
		// trainers, while below maxSpeed, and a 4 press adds the same again below half speed
		// (325). For example, 200 becomes 212 after 4 and 218 after 6. Because of the step size,
		// speed can end a few units past 650.
		if (currentState == STATE_RACING && !hardMode) {
			if (keyCode == Canvas.KEY_NUM4) {
				if (!boostHeld) {
					boostHeld = true;
					if (speeds[3] < maxSpeed) {
						speeds[3] += 6;
						if (hasSportsTrainers) {
							speeds[3] += 2;
						}
						if (speeds[3] < maxSpeed / 2) {
							speeds[3] += 6;
							if (hasSportsTrainers) {
								speeds[3] += 2;
							}
						}
					}
				}
			} else if (keyCode == Canvas.KEY_NUM6 && boostHeld) {
				boostHeld = false;
				if (speeds[3] < maxSpeed) {
					speeds[3] += 6;
					if (hasSportsTrainers) {
						speeds[3] += 2;
					}
					if (speeds[3] < maxSpeed / 2) {
						if (hasSportsTrainers) {
							speeds[3] += 2;
						}
					}
				}
			}
		}
		
		getGameAction(keyCode);
	}
	
	public final void keyReleased(int keyCode) {
		getGameAction(keyCode);
	}
}
