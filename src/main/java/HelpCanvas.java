import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The help menu canvas for the pet game
 */
public final class HelpCanvas extends Canvas
{
	private MobilePet pet = null;
	private AppResources gameContext = null;
	
	//The title of the menu
	private Image titleImage = null;
	private Image panelImage = null;
	private Image arrowsImage = null;
	
	/**
	 * resetting or hibernating puts a Yes/No dialog over the screen. resetDone and hibernated
	 * switch that dialog to its follow-up message. showingHelp replaces the menu with the help
	 * text for selectedIndex.
	 */
	private boolean resetDone = false;
	private boolean hibernated = false;
	private boolean resetting = false;
	private boolean hibernating = false;
	private boolean showingHelp = false;
	
	/**
	 * This is the first wrapped help line that gets drawn. Up and Down move it while help is
	 * shown, and it goes back to 0 each time a topic opens.
	 */
	private int scrollOffset = 0;
	/**
	 * Written by paint and read by keyPressed, so Down only scrolls if the last paint stopped at
	 * the bottom margin.
	 */
	private boolean canScrollMore = false;
	
	//The text for the menu
	private String[] menuItems =
	{
		"About Your Pet",
		"Pet Info",
		"Feeding",
		"Playing",
		"Lab Experiment",
		"Hamster Race",
		"Store Room",
		"Hibernate",
		"Reset"
	};
	
	//The help text
	private String[] helpTexts =
	{
		"About Your Pet\n\nLab Hamster is the natural evolution in mobile pets, your actions have a direct affect on your pet, do well and it will be well, do badly " +
		"or neglect your pet and it will suffer. Find the right balance and your pet will reward you and live for a long time.\n\nOn startup, after an initial countdown you will need " +
		"to give your hamster a name and gender and your hamster will be born! The better you look after your hamster the older it will get.\n\n" +
		"You can perform a number of actions on your hamster, from feeding it to exercising it. You determine how these actions affect it by playing " +
		"mini-games, the better you perform in the game the more effective that action will be. Games also earn you points that you can spend on buying" +
		" items in the store room, different items will affect your hamster in different ways.",
		
		"Pet Info\n\nThe pet info screen gives you your hamster's status at any time. Each of the statistics - Happiness, Hunger, Strength, Craziness and Health is affected" +
		" by a mini-game or item from the store room.\n\nYou can also access your lab equipment from the Pet Info screen which stores items you have bought from the store room for later use.",
		
		"Power Up!\n\n" +
			"The power up game decreases your hamster's hunger and increases its happiness and craziness.\n\n" +
			"Collect your hamster's power pills from the lab bench! You have 3 attempts to pick up as many as you can. Use the joystick to " +
			"direct your hamster!",
			
		"Rocket Dash\n\n" +
			"Fly as far as you can in the time limit while avoiding the mutant lab creatures. Flying further forward on the screen will increase your speed, but if " +
			"you collide you will lose time. Use the joystick to direct your hamster, press the 'star' button for a turbo injection (which you get from buying " +
			"turbo chillies from the store room).\n\n" +
			"Playing with your hamster will increase its strength & happiness but also increases its hunger and craziness so be careful how much you play with your hamster.",
			
		"Lab Experiment\n\n" +
			"Use the lab machine and see what you can create! Nudge and hold body parts to try and come up with the ultimate creation! Points are awarded depending on which " +
			"parts you get, get a full hamster for maximum points!\n\n" +
			"The lab experiment decreases your hamster's craziness and increases its happiness. It will also increase your money total if you win.",
			
		"Hamster Race\n\n" +
			"The aim of this game is to beat the other hamsters in a 100m sprint. Press the 4 & 6 keys as fast as you can to run.\n\n" +
			"Your hamster can be entered into an online race against other lab hamsters. The race will run at midnight and you can view the results tomorrow.\n\n" +
			"Exercising your hamster increases its strength & happiness, but will also increase its hunger.  Exercise also reduces its craziness.",
			
		"Store room\n\n" +
						"The money you earn from playing the mini-games can be spent on items in the store room." +
						"Check out the description of each item to see what they will do for your hamster.\n\n" +
						"Some items can be stored in your equipment (accessed from the Pet Info screen) for use later and some take immediate effect."
	};
	
	/**
	 * The index of the selected menu item
	 */
	public int selectedIndex = 0;
	/**
	 * Must not exceed menuItems.length, or the wrapping row loop draws some items twice.
	 */
	private int visibleRows = 6; //the number of visible menu rows
	/**
	 * With 9 items and 6 rows, centerIndex is 3 and topIndex starts at 9 - 3 = 6. The rows then
	 * show items 6, 7, 8, 0, 1, 2, and the selected item 0 sits on the fourth row.
	 */
	private int centerIndex = visibleRows / 2; //the row which the menu scrolls from
	//the top row of the visible rows
	private int topIndex = menuItems.length - centerIndex;
	
	public HelpCanvas(MobilePet pet, PetModel petModel, AppResources gameContext)
	{
		// Full screen mode, so the canvas paints its own soft key labels.
		setFullScreenMode(true);
		
		this.pet = pet;
		this.gameContext = gameContext;
	}
	
	/**
	 * Loads the resources used for the canvas
	 */
	public final void loadResources()
	{
		if (gameContext.debug) gameContext.log("PetHelpCanvas.loadResources()", true);
		
		// Must run before the canvas is shown, because paint draws these images without null
		// checks.
		titleImage = AppResources.loadImage("/help_title.png");
		panelImage = AppResources.loadImage("/game_panel.png");
		arrowsImage = AppResources.loadImage("/arrows_vert.png");
		
		if (gameContext.debug) gameContext.log("PetHelpCanvas.loadResources(): Resources loaded", true);
	}
	
	/**
	 * Dereferences the resources and calls the garbage collector
	 */
	public final void purgeResources()
	{
		if (gameContext.debug) gameContext.log("PetHelpCanvas.purgeResources()", true);
		
		// After this the canvas must not be painted until loadResources runs again.
		titleImage = null;
		panelImage = null;
		arrowsImage = null;
			
		if (gameContext.collectGarbage) System.gc();
		
		if (gameContext.debug) gameContext.log("PetHelpCanvas.purgeResources(): Resources purged.", true);
	}
	
	/**
	 * Returns true if the resources have been purged; the title image stands for all of them
	 * @return true if the resources are not loaded
	 */
	public final boolean isPurged()
	{
		if (titleImage == null) return true;
		else return false;
	}
	
	/**
	 * The paint method from the Canvas class
	 */
	public final void paint(Graphics g)
	{
		//draw the blurred background
		g.drawImage(gameContext.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		//find the x and y point of the top left corner of where the menu items go
		int x = (getWidth() - gameContext.menuPanelImage.getWidth()) / 2;
		int y = (getHeight() - gameContext.menuPanelImage.getHeight()) / 2;
		
		//draw the menu items panel
		g.drawImage(gameContext.menuPanelImage, x, y, Graphics.TOP | Graphics.LEFT);
		
		//draw the title
		g.drawImage(titleImage, (getWidth() - titleImage.getWidth()) / 2, 1, Graphics.TOP | Graphics.LEFT);
		
		//draw the help text if we are showing the help menu
		if (showingHelp)
		{
			// Text starts 10 pixels below half the title height, measured from the panel top. The
			// 10-pixel indent matches the wrap width of panel width minus 20.
			int helpY = y + (titleImage.getHeight() / 2) + 10; //set the y of the help text
			
			//split the text over multiple lines if it's greater than the width of the panel
			String[] helpText = StringUtil.split("\n", gameContext.font.wrapText(helpTexts[selectedIndex], gameContext.menuPanelImage.getWidth() - 20));
			
			//draw the text
			canScrollMore = false;
			// Lines before scrollOffset are skipped. Drawing stops once helpY passes the panel
			// bottom minus two line heights.
			for (int i = 0; i < helpText.length; i++)
			{
				if (i >= scrollOffset)
				{
					gameContext.font.drawString(g, helpText[i], x + 10, helpY);
					helpY += gameContext.font.lineHeight;
					
					//check if we have reached then end of the text panel
					if (helpY > y + gameContext.menuPanelImage.getHeight() - (gameContext.font.lineHeight * 2))
					{
						canScrollMore = true;
						break;
					}
				}
			}
			
			// The arrows show whenever the text can move in either direction.
			if (scrollOffset > 0 || canScrollMore)
				g.drawImage(arrowsImage, x + gameContext.menuPanelImage.getWidth() -
									arrowsImage.getWidth() + 3,
									y + (gameContext.menuPanelImage.getHeight() / 2) - (arrowsImage.getHeight() / 2),
									Graphics.TOP | Graphics.LEFT);
				
			//draw the soft keys
			gameContext.drawLeftSoftKey(g, this, "Back");
		}
		else //draw the menu
		{		
			// Each paint moves topIndex at most one row, keeping the selection on row centerIndex.
			// The distance wraps: with topIndex 6 and selection 1 it is 9 - 6 + 1 = 4, which is
			// more than 3, so topIndex becomes 7. One step is enough because every key press moves
			// the selection by one and repaints.
			int menuItemY = y + (titleImage.getHeight() / 2) + 12;
			
			//find out what the top menu row will be depending on what the currently selected index is
			if (selectedIndex < topIndex)
			{
				//if the currently selected index is visible then don't do anything
				//else if it is too high in the list
				if ((menuItems.length - topIndex + selectedIndex) > centerIndex)
					++topIndex;
				//else if it is too low in the list
				else if ((menuItems.length - topIndex + selectedIndex) < centerIndex)
					--topIndex;
			}
			else
			{
				//if the currently selected index is visible then don't do anything
				//else if it is too high in the list
				if ((selectedIndex - topIndex) > centerIndex)
					++topIndex;
				//else if it is too low in the list
				else if ((selectedIndex - topIndex) < centerIndex)
					--topIndex;
			}
			
			//handle the top index wrapping
			if (topIndex >= menuItems.length)
				topIndex = 0;
			// Wrap both ways so topIndex stays within 0 to length - 1 before it is used as an
			// index.
			if (topIndex < 0)
				topIndex = menuItems.length - 1;
			
			//now draw the visible menu rows
			int currentIndex = topIndex;
			
			// The highlighted label is drawn 2 pixels higher, and rows are a fixed 13 pixels apart
			// whatever the font line height.
			for (int i = 0; i < visibleRows; ++i)
			{
				//see if the index is selected
				if (selectedIndex == currentIndex)
					gameContext.highlightFont.drawString(g, menuItems[currentIndex], (getWidth() - gameContext.highlightFont.stringWidth(menuItems[currentIndex])) / 2, menuItemY - 2);
				else
					gameContext.font.drawString(g, menuItems[currentIndex], (getWidth() - gameContext.font.stringWidth(menuItems[currentIndex])) / 2, menuItemY);
					
				//move down by the row height
				menuItemY += 13;
				
				//increase the current index
				++currentIndex;
				
				//handle index wrapping
				if (currentIndex >= menuItems.length)
					currentIndex = 0;
			}
		}
				
		//draw the soft keys
		if (resetting || hibernating)
		{
			//draw the yes or no dialog
			//find the x and y point of the top left corner of where the dialog panel goes
			int dx = (getWidth() - panelImage.getWidth()) / 2;
			int dy = (getHeight() - panelImage.getHeight()) / 2;
			
			//draw the dialog panel
			g.drawImage(panelImage, dx, dy, Graphics.TOP | Graphics.LEFT);
			
			//pick the dialog text and soft keys
			String helpText = null;
			// Follow-up states are tested first, because resetting or hibernating stays true
			// beneath them.
			if (resetDone)
			{
				gameContext.drawRightSoftKey(g, this, "OK");
				helpText = "Your pet has been reset.";
			}
			else if (hibernated)
			{
				gameContext.drawRightSoftKey(g, this, "Exit");
				helpText = "Your pet has gone into hibernation. It will wake up when you next start the game.";
			}
			else
			{
				gameContext.drawLeftSoftKey(g, this, "No");
				gameContext.drawRightSoftKey(g, this, "Yes");
				if (hibernating)
					helpText = "Hibernate lets you suspend your pet until you start it up again.\nWould you like to hibernate your pet now?";
				else
					helpText = "Are you sure you want to reset your pet? You will lose all items you have bought and money earnt";
			}
			
			//split the text over multiple lines if it's greater than the width of the panel
			String[] text = StringUtil.split("\n", gameContext.font.wrapText(helpText, panelImage.getWidth() - 20));
			
			//draw the text
			int ty = dy + 7;
			for (int i = 0; i < text.length; ++i)
			{
				gameContext.font.drawString(g, text[i], (getWidth() - gameContext.font.stringWidth(text[i])) / 2, ty);
				ty += gameContext.font.lineHeight;
			}
		}
		else
		{
			//draw the back softkey
			gameContext.drawLeftSoftKey(g, this, "Back");
			
			// Select is hidden while help text shows, and the right key does nothing then.
			if (!showingHelp)
				gameContext.drawRightSoftKey(g, this, "Select");
		}		
	}
	
	/**
	 * Called when an item is selected
	 */
	private void selectItem()
	{
		// Routing goes by label text, so renaming Reset or Hibernate sends them to the help
		// branch, where helpTexts has no entry for indexes 7 and 8. Help topics match by index,
		// not title: entry 2, titled Power Up!, belongs to Feeding.
		if (menuItems[selectedIndex].equals("Reset"))
			resetting = true;
		else if (menuItems[selectedIndex].equals("Hibernate"))
			hibernating = true;
		else
		{
			showingHelp = true;
			
			// Each topic opens at its first line.
			scrollOffset = 0;
			canScrollMore = false;
		}
		
		//always paint now
		this.repaint();
		this.serviceRepaints();
	}
	
	/**
	 * Key pressed method for the canvas from the main class
	 * @param key The key pressed
	 */
	public final void keyPressed(int key)
	{		
		//check for a left softkey
		if ((!gameContext.altSoftKeys && key == -6) || (gameContext.altSoftKeys && (key == -21 || key == 21))) //left softkey
		{
			//clear the help text
			if (showingHelp)
				showingHelp = false;
			else if (!resetDone)
			{
				//close the canvas if resetting or hibernating aren't pressed
				if (!resetting && !hibernating)
					pet.showMainMenu(); //close the help canvas
				else
				{
					// No closes the dialog. This branch also runs in the hibernated state and
					// returns to the menu. While resetDone is set, Left does nothing and only OK
					// leaves.
					resetting = false;
					hibernating = false;
					hibernated = false;
				}
			}
			
			//always paint now
			repaint();
			serviceRepaints();
		}
		//otherwise check for a right soft key
		else if ((!gameContext.altSoftKeys && key == -7) || (gameContext.altSoftKeys && (key == -22 || key == 22))) //right softkey
		{
			// Order matters: resetDone and hibernated must be tested before resetting and
			// hibernating, which stay set underneath them.
			if (resetDone)
			{
				//go back to the menu
				resetDone = false;
				resetting = false;
			}
			else if (hibernated)
				pet.exitApp();
			else if (resetting)
			{
				// The reset runs once, on Yes; the next Right press only acknowledges it.
				pet.resetPet(); //reset the pet
				resetDone = true; //acknowledge the reset
			}
			else if (hibernating)
				hibernated = true;
			else if (!showingHelp)
				selectItem();
			
			//always paint now
			repaint();
			serviceRepaints();
		}
		//do nothing else while a reset or hibernation is being confirmed
		else
		{
			// Dialogs swallow all other keys, without a repaint.
			if (resetting || hibernating)
				return;
			
			//find out the game action
			int action = getGameAction(key);
			
			//find out if up was pressed
			if (action == Canvas.UP)
			{
				// Up wraps from item 0 to length - 1 by first setting selectedIndex to length and
				// then decrementing.
				if (showingHelp)
				{
					//scroll the text up
					if (scrollOffset > 0)
						--scrollOffset;
				}
				else
				{
					//if the index is zero then wrap around
					if (selectedIndex == 0)
						selectedIndex = menuItems.length;
					
					//select the previous item
					--selectedIndex;
				}
			}
			//find out if down was pressed
			else if (action == Canvas.DOWN)
			{
				// Depends on canScrollMore from the previous paint.
				if (showingHelp)
				{
					//scroll the text down
					if (canScrollMore)
						++scrollOffset;
				}
				else
				{
					//select the next item
					++selectedIndex;
					
					//wrap around past the last item
					if (selectedIndex == menuItems.length)
						selectedIndex = 0;
				}
			}
			//find out if a game action was pressed
			else if (action == Canvas.FIRE)
			{
				// Fire acts as Select only on the menu.
				if (!showingHelp)
					selectItem();
			}
				
			//repaint the display
			repaint();
			serviceRepaints();
		}
	}
	
}
