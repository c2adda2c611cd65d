/*
 * Shows one shop item at a time from assets.shopItems and lets the player buy it through a
 * two-step prompt. keyPressed moves the selection with wrap-around and drives two flags. Both
 * false means browsing; confirming alone means the Yes/No prompt is up; purchased with confirming
 * still set means the thank-you panel is up. paint draws the item and then, depending on those
 * flags, either the Back/Buy keys or the prompt panel. loadResources must run before paint, since
 * it picks the first item.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopCanvas extends Canvas {
    private MobilePet midlet = null;
    private AppResources assets = null;
    private PetModel player = null;

    private Image titleImage;
    private Image panelImage;
    private Image moneyImage;
    private Image arrowsImage;

    private int selectedIndex = 0;
    private EquipmentItem selectedItem = null;
    private boolean confirming = false;
    private boolean purchased = false;

    public ShopCanvas(MobilePet midlet, PetModel player, AppResources assets) {
        System.out.println("Constructing " + this.getClass().getName());
        this.setFullScreenMode(true);

        this.midlet = midlet;
        this.player = player;
        this.assets = assets;
    }

    public final void loadResources() {
        // Load the images
        titleImage = AppResources.loadImage("/shop/title.png");
        panelImage = AppResources.loadImage("/game_panel.png");
        moneyImage = AppResources.loadImage("/money.png");
        arrowsImage = AppResources.loadImage("/arrows.png");
        AppResources.loadImage("/shop/soldout.png");

        // Select the first item
        selectedIndex = 0;
        // The selection restarts at the first item on each load, so shopItems must not be empty.
        selectedItem = (EquipmentItem)assets.shopItems.elementAt(selectedIndex);
    }

    public final void purgeResources() {
        // Free all of the resources
        titleImage = null;
        panelImage = null;
        moneyImage = null;
        arrowsImage = null;

        // Clear the memory
        if (assets.collectGarbage) System.gc();
    }

    /**
     * The title image serves as the marker, since all the images are loaded and cleared together.
     */
    public final boolean isResourcesPurged() {
        return titleImage == null;
    }

    public final void paint(Graphics g) {
        // Draw the background
        g.drawImage(assets.backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);

        // Draw the empty items panel
        int ox = (this.getWidth() - assets.menuPanelImage.getWidth()) / 2;
        int oy = (this.getHeight() - assets.menuPanelImage.getHeight()) / 2;
        g.drawImage(assets.menuPanelImage, ox, oy, Graphics.TOP|Graphics.LEFT);

        // Draw the title
        int titleY = oy - titleImage.getHeight() / 2;
        if (titleY < 2) titleY = 2;
        g.drawImage(titleImage, (this.getWidth() - titleImage.getWidth()) / 2, titleY, Graphics.TOP|Graphics.LEFT);

        // Draw the arrows
        g.drawImage(arrowsImage, (this.getWidth() - arrowsImage.getWidth()) / 2,
            (oy + assets.menuPanelImage.getHeight()) - arrowsImage.getHeight() + 2, Graphics.TOP|Graphics.LEFT);

        // Draw the item's description onto the screen
        oy += 17; ox += 10;
        // The wrap width leaves 10 px margins on each side, matching the ox offset above.
        String[] lines = StringUtil.split("\n", assets.font.wrapText(selectedItem.name, assets.menuPanelImage.getWidth() - 20));
        for (int i=0; i<lines.length; i++) {
            assets.font.drawString(g, lines[i], ox, oy);
            oy += assets.font.lineHeight;
        }
        lines = StringUtil.split("\n", assets.font.wrapText(selectedItem.description, assets.menuPanelImage.getWidth() - 20));
        for (int i=0; i<lines.length; i++) {
            assets.font.drawString(g, lines[i], ox, oy);
            oy += assets.font.lineHeight;
        }
        // Draw the cost of the item
        oy += assets.font.lineHeight / 2;
        // The spaces leave a gap where the money icon is drawn, just after the width of "Cost ".
        assets.font.drawString(g, "Cost    "+ selectedItem.cost, ox, oy);
        g.drawImage(moneyImage, ox + assets.font.stringWidth("Cost "), oy-2, Graphics.TOP|Graphics.LEFT);

        // Draw how much the player has
        oy += assets.font.lineHeight;
        assets.font.drawString(g, "You Have    "+ player.money, ox, oy);
        g.drawImage(moneyImage, ox + assets.font.stringWidth("You Have "), oy-2, Graphics.TOP|Graphics.LEFT);

        // Draw the buttons
        if (!confirming && !purchased) {
            assets.drawLeftSoftKey(g, this, "Back");

            // Draw buy if the player can afford it
            if (player.money >= selectedItem.cost) {
                if (selectedItem.consumable)
                    assets.drawRightSoftKey(g, this, "Buy!");
                else {
                    if (player.getOwnedCount(selectedIndex) == 0 && !selectedItem.consumable)
                        assets.drawRightSoftKey(g, this, "Buy!");
                }
            }
        } else {
            // Confirm purchase
            ox = (this.getWidth() - panelImage.getWidth()) / 2;
            oy = (this.getHeight() - panelImage.getHeight()) / 2;

            g.drawImage(panelImage, ox, oy, Graphics.TOP|Graphics.LEFT);

            String message = "";

            if (purchased) {
                message = "Thank You!\n"+ selectedItem.name +" has been added to your equipment.";
                assets.drawRightSoftKey(g, this, "OK");
            } else if (confirming) {
                message = "Are you sure you want to buy "+ selectedItem.name +" for "+ selectedItem.cost +"?";
                assets.drawLeftSoftKey(g, this, "No");
                assets.drawRightSoftKey(g, this, "Yes");
            }

            // Draw the prompt message
            lines = StringUtil.split("\n", assets.font.wrapText(message, panelImage.getWidth() - 20));
            // Centre the prompt block vertically: line count times line height plus 3 px spacing.
            oy = (this.getHeight() - (lines.length * (assets.font.lineHeight + 3))) / 2;
            for (int i=0; i<lines.length; i++) {
                assets.font.drawString(g, lines[i], (this.getWidth() - assets.font.stringWidth(lines[i])) / 2, oy);
                oy += assets.font.lineHeight + 3;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Handle menu option
        if ((!assets.altSoftKeys && keyCode == -6) ||(assets.altSoftKeys && (keyCode == -21 || keyCode == 21))) {
            // Because confirming stays set after a purchase, Left also dismisses the thank-you
            // panel instead of leaving the shop.
            if (confirming) {
                confirming = false;
                purchased = false;
            } else {
                midlet.showMainMenu();
            }
            this.repaint();
            this.serviceRepaints();
            return;
        }
        if ((!assets.altSoftKeys && keyCode == -7) || (assets.altSoftKeys && (keyCode == -22 || keyCode == 22))) {
            if (purchased) {
                purchased = false;
                confirming = false;
            } else if (confirming) {
                // A second press of the right soft key completes the purchase and switches to the
                // thank-you panel; the money check was made when the prompt opened.
                assets.playSound("cashreg");
                purchased = true;
                player.buyItem(selectedIndex, selectedItem.cost);
            } else if (player.money >= selectedItem.cost) {
                if (selectedItem.consumable)
                    confirming = true;
                else {
                    if (player.getOwnedCount(selectedIndex) == 0 && !selectedItem.consumable)
                        confirming = true;
                }
            }
            this.repaint();
            this.serviceRepaints();
            return;
        }

        int k = getGameAction(keyCode);
        if (k == Canvas.LEFT || k == Canvas.UP) {
            // Navigation is ignored while either panel is showing.
            if (confirming || purchased)
                ;
            else {
                // Wrap backwards: with 5 items, index 0 becomes 4.
                selectedIndex = (selectedIndex == 0 ? assets.shopItems.size() : selectedIndex) - 1;
                selectedItem = (EquipmentItem)assets.shopItems.elementAt(selectedIndex);
            }
        } else if (k == Canvas.RIGHT || k == Canvas.DOWN) {
            if (confirming || purchased)
                ;
            else {
                // Wrap forwards: the last index goes back to 0.
                selectedIndex = selectedIndex == assets.shopItems.size()-1 ? 0 : selectedIndex+1;
                selectedItem = (EquipmentItem)assets.shopItems.elementAt(selectedIndex);
            }
        }

        // Update the screen
        this.repaint();
        this.serviceRepaints();
    }
}
