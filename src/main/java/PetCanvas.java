/*
 * A full-screen canvas that runs its own repaint loop on a background thread and reloads the pet
 * animation whenever the model's state index changes. It draws the pet and its shadow, then either
 * a countdown or a speech balloon, and once the pet is born with nothing pending, a gender and
 * name form. run() swaps AnimationPlayer objects and hands each one to an AnimationStarter;
 * onAnimationFinished, when called, marks it ready and plays it, and until then paint() shows only
 * the still pet image. loadResources must run before painting, and purgeResources stops the loop
 * and frees the images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * PetCanvas object displays the interactive pet and the speech balloon.
 *
 */
public final class PetCanvas extends Canvas implements Runnable {
	
	/**
	 * Multi-tap table: the row index is the keypad digit and the column is the position in that
	 * key's cycle. Each row ends with a space, so the last press before wrapping gives a blank.
	 */
	private char keypadChars[][] = {
		{'0', ' '},
		{'1', ' '},
		{'a', 'b', 'c', 'A', 'B', 'C', '2', ' '},
		{'d', 'e', 'f', 'D', 'E', 'F', '3', ' '},
		{'g', 'h', 'i', 'G', 'H', 'I', '4', ' '},
		{'j', 'k', 'l', 'J', 'K', 'L', '5', ' '},
		{'m', 'n', 'o', 'M', 'N', 'O', '6', ' '},
		{'p', 'q', 'r', 's', 'P', 'Q', 'R', 'S', '7', ' '},
		{'t', 'u', 'v', 'T', 'U', 'V', '8', ' '},
		{'w', 'x', 'y', 'z', 'W', 'X', 'Y', 'Z', '9', ' '},
	};
	
    private MobilePet mobilePet = null;
	private PetModel gameState = null;

	private AppResources resources;

    // Delay between frames
    private int frameDelayMs = 50;
	
    // When set, the loop skips state checks and only repaints
    private boolean paused = false;
	
    // The main loop object
    private Thread loopThread = null;
	
	// Name entry form flag
	private boolean continueReady = false;

    // UI resources
    private Image boyImage = null;
    private Image boyDeselectedImage = null;
    private Image meshImage = null;
    private Image shadowImage = null;
	
	// Gender selected
	private boolean boySelected = true;
	
	// Speech balloon image
    private Image bubbleImage;
	
	/**
	 * nameCursor is the box being edited, kept in 0..8 by keyPressed; nameMode 0 puts focus on the
	 * gender row and 1 on the name boxes.
	 */
	public int nameCursor = 0;
	public int nameMode = 0;
	
	/**
	 * Must hold exactly nine characters, because drawNameEntry reads substring(i, i + 1) for each
	 * of the nine boxes; trailing spaces are trimmed when the name is saved.
	 */
	private String petName = "Horace   ";
	/**
	 * One {digit, option} pair per box, indexing keypadChars. The initial pairs spell the starting
	 * name: {4,4} gives 'H', {6,2} gives 'o' and {7,2} gives 'r', while {0,1} gives a space.
	 */
	private int[][] nameKeyState = {
		{4, 4},
		{6, 2},
		{7, 2},
		{2, 0},
		{2, 2},
		{3, 1},
		{0, 1},
		{0, 1},
		{0, 1},
		{0, 1},
	};

    // The active animation
    private AnimationPlayer animation = null;
	/**
	 * -1 means no animation is loaded, so the first loop pass never matches stateIndex (which
	 * indexes an array and so is non-negative) and loads one.
	 */
	private int loadedStateIndex = -1;
	/**
	 * Set true only in onAnimationFinished; while false, paint falls back to the still pet image.
	 */
	private boolean animationReady = false;
	private AnimationStarter animationStarter = null;
	
	public PetCanvas(MobilePet mobilePet, PetModel gameState, AppResources resources) {
		super();
		
		// Full screen mode is needed because the canvas draws its own softkey labels.
		setFullScreenMode(true);
		
		this.mobilePet = mobilePet;
		this.resources = resources;
		this.gameState = gameState;
	}
	
	/**
	 * Load canvas resources.
	 */
	public final void loadResources() {
		if (resources.debug) {
			resources.log("PetCanvas.loadResources()", true);
		}
		
        // Allocate the UI resources
        boyImage = AppResources.loadImage("/boy_girl_select.png");
        boyDeselectedImage = AppResources.loadImage("/boy_girl_deselect.png");
        bubbleImage = AppResources.loadImage("/bubble.png");

        meshImage = AppResources.loadImage("/mesh.png");
        shadowImage = AppResources.loadImage("/shadow.png");
		
		resources.recordEvent("showpet");
		
		if (resources.debug) {
			resources.log("PetCanvas.loadResources(): Resources loaded.", true);
		}
	}
	
	/**
	 * Release canvas resources.
	 */
	public final void purgeResources() {
		if (resources.debug) {
			resources.log("PetCanvas.purgeResources()", true);
		}
		
		// Clearing the field fails run()'s identity check, so the loop ends after its current
		// frame.
		loopThread = null;

        // Release the UI resources
        boyImage = null;
        boyDeselectedImage = null;
        bubbleImage = null;
        meshImage = null;
        shadowImage = null;
		
		if (animation != null) {
			animation.dispose();
			animation = null;
			
			// Resetting these makes the next loop pass load the animation again.
			animationReady = false;
			loadedStateIndex = -1;
		}
		
		if (resources.collectGarbage) {
			System.gc();
		}
		
		if (resources.debug) {
			resources.log("PetCanvas.purgeResources(): Resources purged.", true);
		}
	}

	/**
	 * bubbleImage stands in for all the UI images, since loadResources and purgeResources set and
	 * clear them together.
	 */
	public final boolean areResourcesPurged() {

		if (bubbleImage == null) {
			return true;
		}
		
		return false;
	}
	
	public final void pauseAnimation() {
		if (animation != null) {
			animation.pause();
		}
	}
	
	/**
	 * Only one loop thread is started while one is registered; after stopLoop, a new call starts a
	 * fresh thread and the old one exits at its next check.
	 */
	public final void startLoop() {
		// Start animation loop
		if (loopThread == null) {
			loopThread = new Thread(this);
			loopThread.start();
		}
	}
	
	public final void stopLoop() {
		loopThread = null;
	}
	
	public final void run() {
		Thread thisThread = Thread.currentThread();
		
		// The loop lasts only while this thread is still the registered one.
		while (thisThread == loopThread) {
			// Draw a new frame
			try {
				if (!paused) {
					// Check for state change
					if (gameState.stateIndex != loadedStateIndex) {
						// Ready is cleared before disposal so that paint draws the still image,
						// not a disposed player, while the new animation loads.
						animationReady = false;
						if (animation != null) {
							animation.dispose();
							animation = null;
							if (resources.collectGarbage) {
								System.gc();
							}
						}
						System.out.println("loadingState = " + gameState.stateIndex);
						loadedStateIndex = gameState.stateIndex;
						
						animation = new AnimationPlayer(resources, PetModel.animationSets[loadedStateIndex]);
						animationStarter = new AnimationStarter(animation, this);
						animationStarter.start();
					}
					
					// Nothing pending and unlocked: show the continue form
					if (gameState.pendingIndex == -1 && gameState.isBorn()) {
						// Once set, this is cleared only by the Continue softkey, and it is set
						// again on the next frame if the model still reports born with nothing
						// pending.
						continueReady = true;
					}
				}
				
				// serviceRepaints blocks until the paint is done, so each frame takes drawing time
				// plus frameDelayMs.
				repaint();
				serviceRepaints();
				Thread.sleep(frameDelayMs);
			} catch (Exception ex) {
				
			}
		}
	}
	
	public final void onAnimationFinished(AnimationPlayer animation) {
		animationReady = true;
		
		// Start playing the animation
		animation.play();
	}

	public final void paint(Graphics g) {
		// Draw background
		g.drawImage(resources.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
        // Draw mesh
        for (int x=0; x<=this.getWidth(); x+=32) {
            // Tiles every 32 px up to and including the width and height, so partial tiles cover
            // the edges.
            for (int y=0; y<=this.getHeight(); y+=32) {
                g.drawImage(meshImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
		
		// Until the animation is ready, no softkeys are drawn.
		if (!animationReady) {
			drawBackground(g);
			return;
		}
		
		// Draw animation
		drawAnimation(g);
		
		if (continueReady) {
			// Draw the continue form
			drawNameEntry(g);
			
			// Draw softkeys
			resources.drawRightSoftKey(g, this, "Continue");
		} else {

			resources.drawRightSoftKey(g, this, "Exit");
		}
		
		// Draw softkeys
		resources.drawLeftSoftKey(g, this, "Menu");
    }
	
	/**
	 * LEFT and TOP anchors keep 0. For example, with a 176 px width, a 100 px frame and HCENTER,
	 * (176 - 100) >> 1 gives x = 38.
	 */
	private void drawAnimation(Graphics g) {
		// Draw animation
		Image currentImage;
		int imageX = 0;
		int imageY = 0;
		
		if (animation != null) {
			currentImage = animation.currentFrame();
			
			if (currentImage != null) {
				if (animation.anchorX() == Graphics.RIGHT) {
					imageX = this.getWidth() - currentImage.getWidth();
				} else if (animation.anchorX() == Graphics.HCENTER) {
					imageX = (this.getWidth() - currentImage.getWidth()) >> 1;
				}
				
				if (animation.anchorY() == Graphics.BOTTOM) {
					imageY = this.getHeight() - currentImage.getHeight();
				} else if (animation.anchorY() == Graphics.VCENTER) {
					imageY = (this.getHeight() - currentImage.getHeight()) >> 1;
				}
				
				// In state 7 the shadow is raised 10 px so that it overlaps the frame's bottom.
				if (loadedStateIndex == 7) {
					// Draw shadow slightly higher for this state
					g.drawImage(shadowImage, imageX, imageY + currentImage.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
				} else {
					// Draw shadow below image
					g.drawImage(shadowImage, imageX, imageY + currentImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				
				// Draw animation
				g.drawImage(currentImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		if (!gameState.isBorn()) {
			g.drawImage(resources.headerImage, (this.getWidth() - resources.headerImage.getWidth()) / 2, 2, Graphics.TOP | Graphics.LEFT);
			
			// Minutes are rounded up by adding one: 125 s gives 2 + 1 = 3 mins, and so does
			// exactly 120 s.
			if (gameState.secondsLeft() < 60) {
				// Less than one minute
				resources.font.drawString(g, "Hamster free in 1 min", (this.getWidth() - resources.font.stringWidth("Hamster free in 1 min")) / 2, 9);
			} else {
				// Attempt to display in minutes
				resources.font.drawString(g, "Hamster free in " + (1 + (gameState.secondsLeft() / 60)) + " mins", (this.getWidth() - resources.font.stringWidth("Hamster free in " + (1 + (gameState.secondsLeft() / 60)) + " mins")) / 2, 9);
			}
		} else {
			// loadedStateIndex is used so the text matches the animation on screen. With no frame,
			// imageY stays 0 and the bubble is clamped to y = 1.
			if (PetModel.speechTexts[loadedStateIndex].length() > 0) {
				// Display speech balloon
				int bubbleX = (this.getWidth() - bubbleImage.getWidth()) / 2;
				// The bubble sits above the frame and overlaps it by 2 px.
				int bubbleY = imageY - bubbleImage.getHeight() + 2;
				if (bubbleY < 1) {
					// Keep on screen
					bubbleY = 1;
				}
				g.drawImage(bubbleImage, bubbleX, bubbleY, Graphics.TOP | Graphics.LEFT);

				// Draw text jiggered down 7 pixels
				resources.bubbleFont.drawString(g, PetModel.speechTexts[loadedStateIndex],
					bubbleX + ((bubbleImage.getWidth() - resources.bubbleFont.stringWidth(PetModel.speechTexts[loadedStateIndex])) / 2),
					bubbleY + 7);
			}
		}
	}
	
	private void drawBackground(Graphics g) {
		// Draw background
		g.drawImage(resources.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		Image currentImage = mobilePet.petModel.petImage;
		
		if (currentImage != null) {
			// Draw animation
			g.drawImage(currentImage, (this.getWidth() - currentImage.getWidth()) / 2, (this.getHeight() - currentImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawNameEntry(Graphics g) {
		int formX = (this.getWidth() - resources.panelImage.getWidth()) / 2;
		int formY = (this.getHeight() - resources.panelImage.getHeight()) / 2;

		// Draw form background
		g.drawImage(resources.panelImage, formX, formY, Graphics.TOP | Graphics.LEFT);
		
		// Wrap form text (with margins)
		int messageY = formY + 10 + (resources.font.drawWrappedText(g, resources.instructionText, formX + 10, formY + 10, -1, resources.panelImage.getWidth() - 20) * resources.font.lineHeight);
		
		int genderX = formX + 30;
		
		// The gender row starts just under the instruction text, which begins 10 px into the panel
		// and takes the returned line count times lineHeight.
		int genderY = messageY;
		resources.font.drawString(g, "Boy", genderX, genderY);
		resources.font.drawString(g, "Girl", genderX + 49, genderY);

		int checkboxX;
		int checkboxY;
		
		// Highlight gender image
		if (boySelected) {
			// The highlight image is drawn 7 px above and to the left of the chosen label. The
			// selected image shows that the gender row has focus.
			checkboxX = genderX - 7;
			checkboxY = genderY - 7;
			
			if (nameMode == 0) {
				g.drawImage(boyImage, checkboxX, checkboxY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(boyDeselectedImage, checkboxX, checkboxY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			checkboxX = genderX - 8 + 49;
			checkboxY = genderY - 7;
			
			if (nameMode == 0) {
				g.drawImage(boyImage, checkboxX, checkboxY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(boyDeselectedImage, checkboxX, checkboxY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Display name field
		int nameY = genderY + boyImage.getHeight();
		resources.font.drawString(g, "Name:", formX + 10, nameY);
		
		
		// Draw name entry boxes
		nameY += resources.font.lineHeight;
		int nameX = formX + 10;
		
		// The nine boxes are 12 px apart: a 10 px box plus a 2 px gap.
		for (int i = 0; i < 9; i++) {
			if (nameMode == 1) {
				// Display white background (editing mode)
				g.setColor(0xffffff);
				g.fillRect(nameX, nameY, 10, 13);
			}
			
			// Display box
			g.setColor(0);
			g.drawRect(nameX, nameY, 10, 13);
			
			// Display cursor if selected
			if (nameMode == 1 && i == nameCursor) {
				// The cursor is a second outline 1 px larger on every side.
				g.drawRect(nameX - 1, nameY - 1, 12, 15);
			}
			
			// Display letter from name
			resources.font.drawString(g, petName.substring(i, i + 1), nameX + 2, nameY + 2);

			nameX += 12;
		}
	}
	
	public final void hideNotify() {
	}
	
	public final void showNotify() {
	}
	
	public final void keyPressed(int keyCode) {
		
		// -6 and -7 are the default softkey codes, and altSoftKeys switches to ±21 and ±22.
		if (((!resources.altSoftKeys) && (keyCode == -6)) ||
			(resources.altSoftKeys && ((keyCode == -21) || (keyCode == 21)))) {
			// Left softkey
			mobilePet.showMainMenu();
			return;
		} else if (((!resources.altSoftKeys) && (keyCode == -7)) ||
			(resources.altSoftKeys && ((keyCode == -22) || (keyCode == 22)))) {
			// Right softkey
			if (continueReady) {
				// Save new pet
				gameState.setName(petName.trim());
				// Gender 0 is boy and 1 is girl.
				gameState.setGender(boySelected ? 0 : 1);
				continueReady = false;
				return;
			} else {
				mobilePet.exitApp();
				
				return;
			}
		}
		
		// Get the game action version of the key code
		int gameAction = getGameAction(keyCode);
		
			
		// Digit keys are tried first in name mode, because getGameAction may also map 4 and 6 to
		// LEFT and RIGHT. Returning early means a digit never moves the cursor or toggles the
		// mode.
		if (continueReady) {
			if (nameMode == 0) {
				if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)) {
					// Toggle gender
					boySelected = !boySelected;
				}
			} else if (nameMode == 1) {
				if (handleDigitKey(keyCode)) {
					return;
				}

				if (gameAction == Canvas.RIGHT) {
					// The cursor wraps around the nine boxes in both directions.
					if (nameCursor == 8) {
						nameCursor = 0;
					} else {
						nameCursor++;
					}
				} else if (gameAction == Canvas.LEFT) {
					if (nameCursor == 0) {
						nameCursor = 8;
					} else {
						nameCursor--;
					}
				}
			}
			
			// UP and DOWN both switch focus between the gender row and the name boxes.
			if ((gameAction == Canvas.DOWN) || (gameAction == Canvas.UP)) {
				if (nameMode == 0) {
					nameMode = 1;
				} else {
					nameMode = 0;
				}
			}
		}
	}
	
	/**
	 * Returns true if the key was a digit and the box under the cursor changed.
	 */
	private boolean handleDigitKey(int keyCode) {
		int digit = -1;
		
		switch (keyCode) {
			case Canvas.KEY_NUM0:
				digit = 0;
				break;
			case Canvas.KEY_NUM1:
				digit = 1;
				break;
			case Canvas.KEY_NUM2:
				digit = 2;
				break;
			case Canvas.KEY_NUM3:
				digit = 3;
				break;
			case Canvas.KEY_NUM4:
				digit = 4;
				break;
			case Canvas.KEY_NUM5:
				digit = 5;
				break;
			case Canvas.KEY_NUM6:
				digit = 6;
				break;
			case Canvas.KEY_NUM7:
				digit = 7;
				break;
			case Canvas.KEY_NUM8:
				digit = 8;
				break;
			case Canvas.KEY_NUM9:
				digit = 9;
				break;
		}
		
		if (digit == -1) {
			return false;
		}

		// Example: a box at {2,0} shows 'a', and pressing 2 again gives {2,1}, 'b'. Pressing it at
		// {2,7}, the space, wraps back to 'a', while pressing 3 gives {3,0}, 'd'.
		if (nameKeyState[nameCursor][0] == digit) {
			// Same key entered
			if (nameKeyState[nameCursor][1] == keypadChars[digit].length - 1) {
				// Loop to start of options for key
				nameKeyState[nameCursor][1] = 0;
			} else {
				// Select next option for key
				nameKeyState[nameCursor][1]++;
			}
		} else {
			// Different key entered, start new option cycle
			nameKeyState[nameCursor][0] = digit;
			nameKeyState[nameCursor][1] = 0;
		}
		
		// Update name string
		petName = "";
		// The name is rebuilt from all nine pairs, so it always stays nine characters long.
		for (int i = 0; i < nameKeyState.length; i++) {
			petName += keypadChars[nameKeyState[i][0]][nameKeyState[i][1]];
		}
		
		return true;
	}
}
