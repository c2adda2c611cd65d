import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PetMenuCanvas extends Canvas {
  private MobilePet pet = null;
  private AppResources menu = null;
  private PetModel petModel = null;

  private Image titleImage = null,
                panelImage = null;

  /**
   * The positions in this list are the case numbers in executeSelection's submenu switch.
   * Reordering the labels changes which action runs.
   */
  private String subMenuItems[] =
  {
    "Make Happy",
    "Make Sad",
    "Make Hungry",
    "Make Crazy",
    "Make Weak",
    "Quick Reset",
    "Loads'a Money",
    "Empty Suitcase"
  };

  private int selectedIndex = 0;

  /**
   * The positions in this list are the case numbers in executeSelection. The debug entry must stay
   * last, because without debug the menu treats the list as one item shorter and so hides it.
   */
  private String mainMenuItems[] =
  {
    "Pet Info",
    "Power-Up",
    "Rocket Dash",
    "Lab Experiment",
    "Hamster Race",
    "Store Room",
    "Sound: On",
    "Help",
    "Exit",
    "** DEBUG **"
  };


  private boolean inSubmenu = false;
  private boolean showMessage = false;
  private String message        = "";

  private int visibleRows = 6,
              cursorRow   = 3,
              menuScroll = mainMenuItems.length - cursorRow,
              subMenuScroll = subMenuItems.length - cursorRow;

  private boolean debug = false;

  // menu screen constructor
  public PetMenuCanvas(MobilePet pet, PetModel petModel, AppResources menu)
  {
    System.out.println("Constructing " + this.getClass().getName());

    try
    {
      // Only the value "true", in any letter case, turns on the debug menu. Any exception while
      // reading the property leaves debug false.
      if(pet.getAppProperty("x-sprite-debug").toLowerCase().equals("true"))
      {
        debug = true;
      }
    }
    catch(Exception ex)
    {
      System.out.println("Unable to obtain debug JAD property, debugging disabled.");
    }

    // In full screen mode the canvas draws its own soft key labels, as paint does.
    setFullScreenMode(true);

    // store attributes
    this.pet = pet;
    this.menu = menu;
    this.petModel = petModel;

    // set the correct sound menu item string
    if(this.menu.soundEnabled)
    {
      mainMenuItems[6] = "Sound: On";
    }

    else
    {
      mainMenuItems[6] = "Sound: Off";
    }

  }

  // the following methods load/purge menu screen resources
  public final void loadResources()
  {
    // log verbose information
    if(menu.debug)
    {
      menu.log("PetMenuCanvas.loadResources()", true);
    }

    // attempt to load resources
    titleImage = AppResources.loadImage("/menu_title.png");
    panelImage = AppResources.loadImage("/game_panel.png");

    // log verbose information
    if(menu.debug)
    {
      menu.log("PetMenuCanvas.loadResources(): Resources loaded", true);
    }
  }

  public final void purgeResources()
  {
    // log verbose information
    if(menu.debug)
    {
      menu.log("PetMenuCanvas.purgeResources()", true);
    }

    // purge Image objects
    panelImage = null;
    titleImage = null;

    // force Java garbage collection
    if(menu.collectGarbage)
    {
      System.gc();
    }

    // log verbose information
    if(menu.debug)
    {
      menu.log("PetMenuCanvas.purgeResources(): Resources purged", true);
    }
  }

  // check to see if the menu screen resources have been loaded already
  public final boolean isPurged()
  {
    // Both images are loaded and cleared together, so titleImage alone stands for both.
    if(titleImage == null)
    {
      return(true);
    }

    else
    {
      return(false);
    }
  }

  // menu screen draw method
  public final void paint(Graphics g)
  {
    String tempStrings[] = null;

    int itemY     = 0,
        itemIndex = 0;

    // draw background image
    g.drawImage(menu.backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);

    // display menu panel image
    g.drawImage(menu.menuPanelImage,(getWidth() - menu.menuPanelImage.getWidth()) / 2,
                         (getHeight() - menu.menuPanelImage.getHeight()) / 2,
                         Graphics.TOP | Graphics.LEFT);

    // display menu title
    g.drawImage(titleImage,(getWidth() - titleImage.getWidth()) / 2,1,
                           Graphics.TOP | Graphics.LEFT);

    // y coordinate of the first menu item
    itemY = (getHeight() - menu.menuPanelImage.getHeight()) / 2 + ((titleImage.getHeight() / 2) + 12);

    if(inSubmenu)
    {
      // determine current menu scroll position
      if(selectedIndex < subMenuScroll)
      {
        if((subMenuItems.length - subMenuScroll) + selectedIndex > cursorRow)
        {
          subMenuScroll++;
        }

        else if((subMenuItems.length - subMenuScroll) + selectedIndex < cursorRow)
        {
          subMenuScroll--;
        }
      }

      else if((selectedIndex - subMenuScroll) > cursorRow)
      {
        subMenuScroll++;
      }

      else if((selectedIndex - subMenuScroll) < cursorRow)
      {
        subMenuScroll--;
      }

      // correct menu scroll offset if needs be
      if(subMenuScroll >= subMenuItems.length)
      {
        subMenuScroll = 0;
      }

      if(subMenuScroll < 0)
      {
        subMenuScroll = subMenuItems.length - 1;
      }

      // display menu items
      itemIndex = subMenuScroll;
      for(int i = 0;i < visibleRows;i++)
      {
        if(selectedIndex == itemIndex)
        {
          // The highlighted item is drawn 2 pixels higher than the other rows.
          menu.highlightFont.drawString(g,subMenuItems[itemIndex],
                (getWidth() - menu.highlightFont.stringWidth(subMenuItems[itemIndex])) / 2,itemY - 2);
        }

        else
        {
          menu.font.drawString(g,subMenuItems[itemIndex],
                (getWidth() - menu.font.stringWidth(subMenuItems[itemIndex])) / 2,itemY);
        }

        // Rows are a fixed 13 pixels apart, whatever the font's lineHeight.
        itemY += 13;
        itemIndex++;
        // Rows wrap past the last item to item 0, so all visibleRows rows are always filled.
        if(itemIndex == subMenuItems.length)
        {
          itemIndex = 0;
        }
      }
    }

    else
    {
      // determine current menu scroll position
      if(selectedIndex < menuScroll)
      {
        // Without debug the last main item is hidden, so the wrap length is one shorter. Starting
        // at menuScroll 7 with 9 items and selection 0, (9 - 7) + 0 = 2 is below cursorRow, so
        // scroll steps down to 6 and item 0 lands on row 3.
        if(((debug ? mainMenuItems.length : mainMenuItems.length - 1) - menuScroll) + selectedIndex > cursorRow)
        {
          menuScroll++;
        }

        else if(((debug ? mainMenuItems.length : mainMenuItems.length - 1) - menuScroll) + selectedIndex < cursorRow)
        {
          menuScroll--;
        }
      }

      else if((selectedIndex - menuScroll) > cursorRow)
      {
        menuScroll++;
      }

      else if((selectedIndex - menuScroll) < cursorRow)
      {
        menuScroll--;
      }

      // correct menu scroll offset if needs be
      if(debug)
      {
        if(menuScroll >= mainMenuItems.length)
        {
          menuScroll = 0;
        }

        if(menuScroll < 0)
        {
          menuScroll = mainMenuItems.length - 1;
        }
      }

      else
      {
        // Without debug, wrapping uses the shortened length, so the wrapped scroll is 8, never 9.
        if(menuScroll >= mainMenuItems.length - 1)
        {
          menuScroll = 0;
        }

        if(menuScroll < 0)
        {
          menuScroll = mainMenuItems.length - 2;
        }
      }

      // display menu items
      itemIndex = menuScroll;
      for(int i = 0;i < visibleRows;i++)
      {
        if(selectedIndex == itemIndex)
        {
          menu.highlightFont.drawString(g,mainMenuItems[itemIndex],
                (getWidth() - menu.highlightFont.stringWidth(mainMenuItems[itemIndex])) / 2,itemY - 2);
        }

        else
        {
          menu.font.drawString(g,mainMenuItems[itemIndex],
                (getWidth() - menu.font.stringWidth(mainMenuItems[itemIndex])) / 2,itemY);
        }

        itemY += 13;
        itemIndex++;
        // Without debug, the wrap comes one item early so the debug entry is never drawn.
        if((debug && itemIndex == mainMenuItems.length) || (!debug && itemIndex == mainMenuItems.length - 1))
        {
          itemIndex = 0;
        }
      }
    }

    // check to see if an error or info message is to be displayed
    if(showMessage)
    {
      // display background panel
      g.drawImage(panelImage,(getWidth() - panelImage.getWidth()) / 2,(getHeight() - panelImage.getHeight()) / 2,
                 Graphics.TOP | Graphics.LEFT);

      // convert message into array of strings
      tempStrings = StringUtil.split("\n",menu.font.wrapText(message,
                                   panelImage.getWidth() - 20));

      // calculate y coordinate
      itemY = (getHeight() - (tempStrings.length * menu.font.lineHeight)) / 2;

      // display text
      for(int i = 0;i < tempStrings.length;i++)
      {
        // display text string
        menu.font.drawString(g,tempStrings[i],(getWidth() - menu.font.stringWidth(tempStrings[i])) / 2,itemY);

        // update y counter
        itemY += menu.font.lineHeight;
      }

      // display menu command text
      menu.drawRightSoftKey(g,this,"Continue");
    }

    else
    {
      // output command text as required
      if(inSubmenu)
      {
        menu.drawRightSoftKey(g,this,"Select");
        menu.drawLeftSoftKey(g,this,"Back");
      }

      else
      {
        menu.drawRightSoftKey(g,this,"Select");
        menu.drawLeftSoftKey(g,this,"Show Pet");
      }
    }
  }

  // execute the selected menu item
  private void executeSelection()
  {
    if(inSubmenu)
    {
      // execute submenu item selected
      switch(selectedIndex)
      {
        // make pet happy
        case 0:
          petModel.setStats(100,0,0,100);
          break;

        // make pet sad
        case 1:
          petModel.setStats(0,0,0,100);
          break;

        // make pet hungry
        case 2:
          petModel.setStats(100,100,0,100);
          break;

        // make pet crazy
        case 3:
          petModel.setStats(100,0,100,100);
          break;

        // make pet weak
        case 4:
          petModel.setStats(100,0,0,0);
          break;

        // quick reset
        case 5:
          pet.quickReset();
          petModel.resetStats();
          break;

        // add money
        case 6:
          petModel.addMoney(10000);
          break;

        // empty suitcase
        case 7:
          petModel.emptySuitcase();
          break;
      }

      // leave the submenu and show pet info
      inSubmenu = false;
      pet.showPetInfo();
    }

    else
    {
      switch(selectedIndex)
      {
        // show pet info
        case 0:
          pet.showPetInfo();
          break;

        // power-up
        case 1:
          // check to see if pet has been born yet
          if(!petModel.isBorn())
          {
            showMessage = true;
            message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
            break;
          }

          // check to see if pet has been named yet
          if(!petModel.isNamed())
          {
            showMessage = true;
            message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
            break;
          }

          // check to see if the pet is crazy
          if(petModel.condition == 3)
          {
            showMessage = true;
            message = "Oh Dear! Your pet is too crazy to eat! You can to calm it down by experimenting or exercising.";
            break;
          }

          // launch power-up
          pet.showPowerUp();
          break;

        // rocket dash
        case 2:
          // check to see if pet has been born yet
          if(!petModel.isBorn())
          {
            showMessage = true;
            message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
            break;
          }

          // check to see if pet has been named yet
          if(!petModel.isNamed())
          {
            showMessage = true;
            message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
            break;
          }

          // check to see if pet is too weak to play
          if(petModel.condition == 4)
          {
            showMessage = true;
            message = "Sorry, your pet is too weak to play. Try giving it some exercise to boost its strength.";
            break;
          }

          // check to see if the pet is crazy
          if(petModel.condition == 3)
          {
            showMessage = true;
            message = "Oh Dear! Your pet is too crazy to play! You can to calm it down by experimenting or exercising.";
            break;
          }

          // check to see if the pet is too hungry
          if(petModel.condition == 2)
          {
            showMessage = true;
            message = "Sorry, your pet can't play on an empty tummy. Feed it some food to give it energy.";
            break;
          }

          // launch rocket dash game
          pet.startRocketDash();
          break;

        // lab experiment
        case 3:
          // check to see if pet has been born yet
          if(!petModel.isBorn())
          {
            showMessage = true;
            message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
            break;
          }

          // check to see if pet has been named yet
          if(!petModel.isNamed())
          {
            showMessage = true;
            message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
            break;
          }

          // check to see if the pet is too hungry
          if(petModel.condition == 2)
          {
            showMessage = true;
            message = "Sorry, your pet can't exercise on an empty tummy. Feed it some food to give it energy.";
            break;
          }

          // launch lab experiment game
          pet.startLabExperiment();
          break;

        // hamster race
        case 4:
          // check to see if pet has been born yet
          if(!petModel.isBorn())
          {
            showMessage = true;
            message = "You'll need to wait for your pet to be born before you can play with it. To do this select 'Show Pet'.";
            break;
          }

          // check to see if pet has been named yet
          if(!petModel.isNamed())
          {
            showMessage = true;
            message = "You'll need to name your pet before you can play with it. To do this select 'Show Pet' and choose its gender and name.";
            break;
          }

          // launch hamster race game
          pet.startHamsterRace();
          break;

        // store menu
        case 5:
          // check to see if pet has been born yet
          if(!petModel.isBorn())
          {
            showMessage = true;
            message = "You'll need to wait for your pet to be born before you can start shopping. To do this select 'Show Pet'.";
            break;
          }

          // check to see if pet has been named yet
          if(!petModel.isNamed())
          {
            showMessage = true;
            message = "You'll need to name your pet before you start shopping. To do this select 'Show Pet' and choose its gender and name.";
            break;
          }

          // launch store menu
          pet.showStore();
          break;

        // enable/disable sound
        case 6:
          // Toggling changes only the shared flag and this label.
          menu.soundEnabled = !menu.soundEnabled;

          if(menu.soundEnabled)
          {
            mainMenuItems[6] = "Sound: On";
          }

          else
          {
            mainMenuItems[6] = "Sound: Off";
          }

          break;

        // help menu
        case 7:
          pet.showHelp();
          break;

        // exit application
        case 8:
          pet.exitApp();
          break;

        // submenu
        case 9:
          // Case 9 is only reachable when debug is set. The submenu starts at its first item.
          selectedIndex = 0;
          inSubmenu = true;
          break;
      }
    }

    // update menu display
    repaint();
    // serviceRepaints makes the repaint finish before this method returns.
    serviceRepaints();
  }

  // key input listener
  public final void keyReleased(int keyCode) {}
  public final void keyPressed(int keyCode)
  {
    // any key dismisses a displayed message
    if(showMessage)
    {
      showMessage = false;
      repaint();

      return;
    }

    // left soft key pressed
    if((!menu.altSoftKeys && keyCode == -6) ||
       (menu.altSoftKeys && (keyCode == -21 ||
                   keyCode == 21)))
    {
      // submenu, move back to main menu
      if(inSubmenu)
      {
        inSubmenu = false;
        // This returns to the main menu with the last entry (the debug item) selected.
        selectedIndex = mainMenuItems.length - 1;
        repaint();
      }

      // main menu, show the pet
      else
      {
        pet.showPet();
      }

      return;
    }

    // right soft key pressed
    if((!menu.altSoftKeys && keyCode == -7) ||
       (menu.altSoftKeys && (keyCode == -22 ||
                   keyCode == 22)))
    {
      executeSelection();
      return;
    }

    // temporary holder for gameaction integer representation
    int action = getGameAction(keyCode);

    // arrow up selected
    if(action == UP)
    {
      if(inSubmenu)
      {
        // Moving up from the first item wraps to the last one.
        selectedIndex = (selectedIndex == 0 ? subMenuItems.length : selectedIndex) - 1;
      }

      else if(debug)
      {
        selectedIndex = (selectedIndex == 0 ? mainMenuItems.length : selectedIndex) - 1;
      }

      else
      {
        // When wrapping up from 0 without debug, the selection goes to index 8 and skips the debug
        // entry.
        selectedIndex = (selectedIndex == 0 ? mainMenuItems.length - 1 : selectedIndex) - 1;
      }
    }

    // arrow down selected
    else if(action == DOWN)
    {
      if(inSubmenu)
      {
        selectedIndex = (selectedIndex == subMenuItems.length - 1 ? 0 : selectedIndex + 1);
      }

      else if(debug)
      {
        selectedIndex = (selectedIndex == mainMenuItems.length - 1 ? 0 : selectedIndex + 1);
      }

      else
      {
        // Without debug the last selectable index is length - 2, so the debug entry can never be
        // selected.
        selectedIndex = (selectedIndex == mainMenuItems.length - 2 ? 0 : selectedIndex + 1);
      }
    }

    // fire selected
    else if(action == FIRE)
    {
      executeSelection();
    }

    // update menu display
    repaint();
    serviceRepaints();
  }
}
