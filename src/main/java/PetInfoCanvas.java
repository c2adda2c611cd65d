import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas displays the pets information such as the hamsters status and equipment.
 * 
 */
public final class PetInfoCanvas extends Canvas
{
	
	private MobilePet pet = null;
	private PetModel petModel = null;
	private AppResources gameContext = null;
	
	//resources
	private Image gaugeImage;
	private Image gaugeBar;
	private Image gaugeBarEnd;
	private Image moneyIcon;
	
	private Image suitcaseTitle;
	
	private Image arrowsImage;
	private Image panelImage;
	private Image femaleImage;
	private Image maleImage;
	
	/**
	 * This is a position in the equipment list, not a slot. getEquipmentSlot maps it to the slot
	 * that getOwnedCount expects.
	 */
	private int selectedItem = 0;
	
	/**
	 * Set by paintEquipment and read by keyPressed. It is null when nothing is held, so the Use
	 * handler checks for null.
	 */
	private EquipmentItem selectedEquipment = null;

	/**
	 * Indicates if the equipment canvas is being shown
	 */
	private boolean showingEquipment = false;
	
	/**
	 * confirmingUse shows the dialog, and itemUsed switches it to the used message. OK clears both
	 * together.
	 */
	private boolean confirmingUse = false,
					itemUsed = false;
	
	/**
	 * Copied on Yes, because the used item may be gone from the list by the next paint.
	 */
	private String usedItemName = "";
	
	/**
	 * Constructor
	 * @param pet The main class of the game
	 * @param petModel The pet model object
	 * @param gameContext The shared game context
	 */
	public PetInfoCanvas(MobilePet pet, PetModel petModel, AppResources gameContext)
	{
		System.out.println("Constructing " + this.getClass().getName());
		
		setFullScreenMode(true);
		
		this.gameContext = gameContext;
		this.pet = pet;
		this.petModel = petModel;
	}
	

	/**
	 * Loads the resources used for the canvas
	 */
	public final void loadResources()
	{
		if (gameContext.debug) gameContext.log("PetInfoCanvas.loadResources()", true);
		
		// Must run before the canvas is shown, because paint draws these images without null
		// checks.
		gaugeImage = AppResources.loadImage("/gauge.png");
		gaugeBar = AppResources.loadImage("/gauge_bar.png");
		gaugeBarEnd = AppResources.loadImage("/gauge_bar_end.png");
		AppResources.loadImage("/info_title.png");
		suitcaseTitle = AppResources.loadImage("/suitcase_title.png");
		moneyIcon = AppResources.loadImage("/money.png");
		
		arrowsImage = AppResources.loadImage("/arrows.png");
		panelImage = AppResources.loadImage("/game_panel.png");
		femaleImage = AppResources.loadImage("/female.png");
		maleImage = AppResources.loadImage("/male.png");
				
		if (gameContext.debug) gameContext.log("PetInfoCanvas.loadResources(): Resources loaded", true);
	}
	
	/**
	 * Dereferences the resources and calls the garbage collector
	 */
	public final void purgeResources()
	{
		if (gameContext.debug) gameContext.log("PetInfoCanvas.purgeResources()", true);
		
		gaugeImage = null;
		gaugeBar = null;
		gaugeBarEnd = null;
		moneyIcon = null;
		
		suitcaseTitle = null;
		
		arrowsImage = null;
		panelImage = null;
		maleImage = null;
		femaleImage = null;
		
		// Only confirmingUse is cleared; showingEquipment, itemUsed and selectedItem keep their
		// values.
		confirmingUse = false;
			
		if (gameContext.collectGarbage) System.gc();
		
		if (gameContext.debug) gameContext.log("PetInfoCanvas.purgeResources(): Resources purged", true);
	}
	
	/**
	 * Returns true if the resources have been purged; the gauge image stands for all of them
	 * @return true if the resources are not loaded
	 */
	public final boolean isPurged()
	{
		if (gaugeImage == null) return true;
		else return false;
	}
	
	/**
	 * The paint method from the Canvas class
	 */
	public final void paint(Graphics g)
	{
		//draw the blurred background
		g.drawImage(gameContext.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (showingEquipment)
		{
			paintEquipment(g);
			return;
		}
		
		//find the x and y point of the top left corner of where the menu items go
		int x = (getWidth() - gameContext.menuPanelImage.getWidth()) / 2;
		int y = (getHeight() - gameContext.menuPanelImage.getHeight()) / 2;
		
		//draw the menu items panel
		g.drawImage(gameContext.menuPanelImage, x, y, Graphics.TOP | Graphics.LEFT);
		
		// Value column: gauges, hunger text and money start 62 pixels into the panel.
		final int labelX = x + 62;
		int itemY = y + 8;
		
		//draw the name on the screen
		gameContext.font.drawString(g,
					"Name: " + petModel.name,
					x + 10,
					itemY);
		
		//if the pet has hatched then show the gender
		if (petModel.isBorn())
		{
			//gender 0 is male
			if (petModel.gender == 0)
				g.drawImage(maleImage,
							x + 10 + gameContext.font.stringWidth("Name: " + petModel.name) + 10,
							itemY,
							Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(femaleImage,
							x + 10 + gameContext.font.stringWidth("Name: " + petModel.name) + 10,
							itemY,
							Graphics.TOP | Graphics.LEFT);
		}
		
		// Each row advances by one line height plus one pixel.
		itemY += gameContext.font.lineHeight + 1;
		
		//create the string for the age
		String ageText = "Age: " + petModel.getAge();
		// Before birth, the age, hunger, gauges and money show as 0 or blank.
		if (!petModel.isBorn())
			ageText = "Age: 0";
		
		//draw the age on the screen
		gameContext.font.drawString(g,
								 ageText,
						 x + 10,
						 itemY);
		
		itemY += gameContext.font.lineHeight + 1;
		
		//draw the labels
		//hunger
		gameContext.font.drawString(g,
					"Hunger",
					x + 10,
					itemY);
		
		//draw the hunger parameter
		String text = "Not Hungry";
		// Tested from the highest threshold down so the first match wins. 80 and up is Starving,
		// 70 to 79 Very Hungry, 50 to 69 Hungry, 30 to 49 Peckish, and below 30 Not Hungry.
		if (petModel.getHunger(100) >= 80)
			text = "Starving";
		else if (petModel.getHunger(100) >= 70)
			text = "Very Hungry";
		else if (petModel.getHunger(100) >= 50)
			text = "Hungry";
		else if (petModel.getHunger(100) >= 30)
			text = "Peckish";
		
		if (!petModel.isBorn()) text = "";
		
		gameContext.font.drawString(g,
					text,
					labelX,
					itemY);
		
		itemY += gameContext.font.lineHeight + 1;
		
		//happiness
		gameContext.font.drawString(g,
					"Happiness",
					x + 10,
					itemY);
		
		//draw the gauges
		g.drawImage(gaugeImage, labelX, itemY, Graphics.TOP | Graphics.LEFT);
		
		// The clip width is the value of getHappiness(50), so only that many pixels of the full
		// bar image show. A value of 20, for example, shows columns labelX+1 to labelX+20. The end
		// cap starts on the last of these columns, so it is clipped too. The clip must be reset
		// before the next label, or that label is cut off.
		if (petModel.isBorn())
		{
			//draw the gauge bar
			g.setClip(labelX + 1, itemY + 1, petModel.getHappiness(50), gaugeBar.getHeight());
			g.drawImage(gaugeBar, labelX + 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(gaugeBarEnd, labelX + 1 + petModel.getHappiness(50) - 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
		}
		
		//increase the item y
		itemY += gameContext.font.lineHeight + 1;
		
		//reset the clipping region
		g.setClip(0, 0, getWidth(), getHeight());
		
		//strength
		gameContext.font.drawString(g,
				"Strength",
				x + 10,
				itemY);
		
		//draw the gauges
		g.drawImage(gaugeImage, labelX, itemY, Graphics.TOP | Graphics.LEFT);
		
		// Same clipped gauge as above; keep the clip reset after it.
		if (petModel.isBorn())
		{
			//draw the gauge bar
			g.setClip(labelX + 1, itemY + 1, petModel.getStrength(50), gaugeBar.getHeight());
			g.drawImage(gaugeBar, labelX + 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(gaugeBarEnd, labelX + 1 + petModel.getStrength(50) - 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
		}
		
		//increase the item y
		itemY += gameContext.font.lineHeight + 1;
		
		//reset the clipping region
		g.setClip(0, 0, getWidth(), getHeight());
		
		//craziness
		gameContext.font.drawString(g,
				"Craziness",
				x + 10,
				itemY);
		
		//draw the gauges
		g.drawImage(gaugeImage, labelX, itemY, Graphics.TOP | Graphics.LEFT);
		
		if (petModel.isBorn())
		{
			//draw the gauge bar
			g.setClip(labelX + 1, itemY + 1, petModel.getCraziness(50), gaugeBar.getHeight());
			g.drawImage(gaugeBar, labelX + 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(gaugeBarEnd, labelX + 1 + petModel.getCraziness(50) - 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
		}
		
		//increase the item y
		itemY += gameContext.font.lineHeight + 1;
		
		//reset the clipping region
		g.setClip(0, 0, getWidth(), getHeight());
		
		//health
		gameContext.font.drawString(g,
				"Health",
				x + 10,
				itemY);
		
		//draw the gauges
		g.drawImage(gaugeImage, labelX, itemY, Graphics.TOP | Graphics.LEFT);
		
		if (petModel.isBorn())
		{
			//draw the gauge bar
			g.setClip(labelX + 1, itemY + 1, petModel.getHealth(50), gaugeBar.getHeight());
			g.drawImage(gaugeBar, labelX + 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(gaugeBarEnd, labelX + 1 + petModel.getHealth(50) - 1, itemY + 1, Graphics.TOP | Graphics.LEFT);
		}
		
		itemY += gameContext.font.lineHeight + 1;
		
		//reset the clipping region
		g.setClip(0, 0, getWidth(), getHeight());
		
		//money
		gameContext.font.drawString(g,
					"Money",
					x + 10,
					itemY);
		
		if (petModel.isBorn())
		{
			// The icon sits 2 pixels above the text row.
			g.drawImage(moneyIcon, labelX, itemY - 2, Graphics.TOP | Graphics.LEFT);
			gameContext.font.drawString(g,
					Integer.toString(petModel.money),
					labelX + moneyIcon.getWidth() + 5,
					itemY);
		}		
				
		//draw the soft keys
		gameContext.drawLeftSoftKey(g, this, "Back");
		
		// The Equipment label shows only after birth, though Right opens the equipment screen
		// either way.
		if (petModel.isBorn())
			gameContext.drawRightSoftKey(g, this, "Equipment");
	}

	/**
	 * Paints the equipment screen
	 * @param g the graphics context to draw on
	 */
	private void paintEquipment(Graphics g)
	{
		//Draw the background
		//find the x and y point of the top left corner of where the menu items go
		int x = (getWidth() - gameContext.menuPanelImage.getWidth()) / 2;
		int y = (getHeight() - gameContext.menuPanelImage.getHeight()) / 2;
		
		//draw the menu items panel
		g.drawImage(gameContext.menuPanelImage, x, y, Graphics.TOP | Graphics.LEFT);
		
		//draw the title
		int ty = y - (suitcaseTitle.getHeight() / 2);
		// The title straddles the panel top and is clamped to 2 pixels from the screen top on
		// short screens.
		if (ty < 2) ty = 2;
		g.drawImage(suitcaseTitle, (getWidth() - suitcaseTitle.getWidth()) / 2, ty, Graphics.TOP | Graphics.LEFT);
		
		//draw the menu items arrows
		if (petModel.getEquipmentCount() > 1)
			g.drawImage(arrowsImage, (getWidth() - arrowsImage.getWidth()) / 2, y + gameContext.menuPanelImage.getHeight() - arrowsImage.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
		
		//draw the menu text
		x += 10;
		y += 17;
		// The count may have dropped since the last showing, for example after a use, so an
		// out-of-range selection restarts at 0.
		if (petModel.getEquipmentCount() > 0)
		{
			//the items held may have changed since the suitcase was last shown
			if (selectedItem >= petModel.getEquipmentCount())
				selectedItem = 0;
			
			//get the index of the selected item
			int selectedIndex = petModel.getEquipmentSlot(selectedItem);
			
			// Cached for keyPressed, which confirms and names this item.
			selectedEquipment = petModel.getEquipment(selectedItem);
			String[] text = null;
			
			//draw the item short description
			text = StringUtil.split("\n", gameContext.font.wrapText(selectedEquipment.name, gameContext.menuPanelImage.getWidth() - 20));
			
			for (int i = 0; i < text.length; ++i)
			{
				gameContext.font.drawString(g, text[i], x, y);
				y += gameContext.font.lineHeight;
			}
			
			//draw the description
			text = StringUtil.split("\n", gameContext.font.wrapText(selectedEquipment.description, gameContext.menuPanelImage.getWidth() - 20));
			for (int i = 0; i < text.length; ++i)
			{
				gameContext.font.drawString(g, text[i], x, y);
				y += gameContext.font.lineHeight;
			}
			
			// Quantity and Use show only for storable items outside the dialog. keyPressed
			// requires both storable and usable before it opens the dialog.
			if (!confirmingUse && selectedEquipment.storable)
			{
				//draw the quantity
				y += gameContext.font.lineHeight / 2;
				gameContext.font.drawString(g, "Quantity: " + petModel.getOwnedCount(selectedIndex), x, y);
				
				// draw the use softkey
				if (selectedEquipment.usable)
					gameContext.drawRightSoftKey(g, this, "Use");
			}
		}
		else
		{
			// Cleared so the Use handler never acts on an item from an earlier paint.
			selectedEquipment = null;
			
			//draw the no equipment message
			String[] text = StringUtil.split("\n", gameContext.font.wrapText("You don't have any equipment", panelImage.getWidth() - 20));
			
			// Centred vertically. For example, three lines with line height 12 on a 208-pixel
			// screen start at (208 - 3 * 15) / 2 = 81.
			int iy = (getHeight() - (text.length * (gameContext.font.lineHeight + 3))) / 2;
			
			for (int i = 0; i < text.length; ++i)
			{
				gameContext.font.drawString(g, text[i], (getWidth() - gameContext.font.stringWidth(text[i])) / 2, iy);
				iy += gameContext.font.lineHeight + 3;
			}
		}
		
		if (confirmingUse)
		{
			//find the x and y point of the top left corner of where the panel goes
			int dx = (getWidth() - panelImage.getWidth()) / 2;
			int dy = (getHeight() - panelImage.getHeight()) / 2;
			
			//draw the dialog panel
			g.drawImage(panelImage, dx, dy, Graphics.TOP | Graphics.LEFT);
			
			String helpText = "";
			// itemUsed is tested first because confirmingUse stays true under the used message.
			if (itemUsed)
			{
				helpText = usedItemName + " has been used!";
				gameContext.drawRightSoftKey(g, this, "OK");
			}
			else if (confirmingUse)
			{
				helpText = "Are you sure you want to use " + selectedEquipment.name + "?";
				
				gameContext.drawLeftSoftKey(g, this, "No");
				gameContext.drawRightSoftKey(g, this, "Yes");
			}
				
			//split the text over multiple lines if it's greater than the width of the panel
			String[] text = StringUtil.split("\n", gameContext.font.wrapText(helpText, panelImage.getWidth() - 20));
			
			int iy = (getHeight() - (text.length * (gameContext.font.lineHeight + 3))) / 2;
			
			//draw the text
			for (int i = 0; i < text.length; ++i)
			{
				gameContext.font.drawString(g, text[i], (getWidth() - gameContext.font.stringWidth(text[i])) / 2, iy);
				iy += gameContext.font.lineHeight + 3;
			}
		}
		else
			gameContext.drawLeftSoftKey(g, this, "Back");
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
			// Back unwinds one level at a time: dialog, then equipment, then main menu.
			if (confirmingUse)
				confirmingUse = false;
			else if (showingEquipment)
			{
				showingEquipment = false;
			}
			else
				pet.showMainMenu(); //close the pet info canvas
			
			//always paint now
			repaint();
			serviceRepaints();
		}
		else if ((!gameContext.altSoftKeys && key == -7) || (gameContext.altSoftKeys && (key == -22 || key == 22))) //right softkey
		{
			if (!showingEquipment)
				showingEquipment = true;
			else
			{
				if (itemUsed)
					itemUsed = confirmingUse = false;
				else if (confirmingUse)
				{
					//do the sound
					gameContext.playSound("chime_up");
					
					//user pressed yes
					//decrease the quantity of the successfully used equipment
					itemUsed = true;
					// The name is captured before useEquipment changes the list. When useEquipment
					// returns 0, the selection goes back to the first item.
					usedItemName = selectedEquipment.name;
					
					//remove the item
					if (petModel.useEquipment(selectedItem) == 0)
						selectedItem = 0;
				}
				else if (selectedEquipment != null && selectedEquipment.storable && selectedEquipment.usable)
					confirmingUse = true;
			}
			
			//always paint now
			repaint();
			serviceRepaints();
		}
		else //navigate the equipment list
		{
			//find out the game action
			int action = getGameAction(key);
			
			//find out if left or up was pressed
			if (action == Canvas.LEFT || action == Canvas.UP)
			{
				// Navigation is not blocked by the dialog. Yes then uses whichever item is
				// selected, and the dialog text follows it.
				gameContext.playSound("click");
				
				// With no equipment, Math.max keeps selectedItem at 0.
				--selectedItem;
			
				//wrap around past the first item
				if (selectedItem < 0)
					selectedItem = Math.max(0, petModel.getEquipmentCount() - 1);
			}
			//find out if right or down was pressed
			else if (action == Canvas.RIGHT || action == Canvas.DOWN)
			{
				// Wraps to 0 past the last item, and stays at 0 when there is no equipment.
				gameContext.playSound("click");
				
				//select the next item
				++selectedItem;
				
				//wrap around past the last item
				if (selectedItem >= petModel.getEquipmentCount())
					selectedItem = 0;
			}				
				
			//repaint the display
			repaint();
			serviceRepaints();
		}
	}
}
