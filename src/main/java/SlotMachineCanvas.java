/*
 * Runs a three-reel slot game on an MIDP canvas, moving the player through intro, rules, bet,
 * spin, hold or nudge, and result screens. Key presses arrive on the UI thread, change the shared
 * state fields and start rounds; payouts go to the wallet right then, before the reels animate. A
 * worker thread running this canvas's run method animates spins and nudges by repainting about
 * every 30 ms. When it finishes it sets the hold state, starts the blink animator and clears
 * itself. paint reads state, reel indexes, hold flags, pauseFrames and scrollOffset to choose what
 * to draw, so loadImages must run before the first paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is itself the Runnable for the reel-animation thread, while the inner Animator runs a
 * second thread that only toggles a blink flag and repaints.
 */
public	final class	SlotMachineCanvas	extends	Canvas	implements	Runnable	{
        //************************************************************
//***************                  INIT                       ****************
//***************                  INIT                       ****************
    public	final	void	loadImages(){
        // The panel goes through AppResources.loadImage, while the others use the local loadImage
        // below, which prints and yields null on failure.
        panelImage=AppResources.loadImage("/game_panel.png");
        machineOnImage=loadImage("/games/machine/machine_on.png");
        machineOffImage=loadImage("/games/machine/machine_off.png");
        spinFrames[0]=loadImage("/games/machine/reel_spin0.png");
        spinFrames[1]=loadImage("/games/machine/reel_spin1.png");
        spinFrames[2]=loadImage("/games/machine/reel_spin2.png");
        assets.loadSound("slots_start");
    }
    /**
     * Drops every image reference so the garbage collector can reclaim them, and stops the blink
     * thread; isReleased then reports true, and loadImages must run again before any paint.
     */
    public	final	void	releaseImages(){
        machineOffImage=null;	machineOnImage=null;
        spinFrames[2]=spinFrames[1]=spinFrames[0]=null;
        reelImages[2]=reelImages[1]=reelImages[0]=null;
        spinFrameImage=null;
        panelImage=null;
        animator.stop();
        System.gc();
    }
    /**
     * Release is judged from machineOnImage alone, which releaseImages clears and loadImages sets.
     */
    public	final	boolean		isReleased()					{return(machineOnImage==null);}
    /**
     * Any exception from Image.createImage is caught, so a missing resource gives a null image
     * rather than an exception to the caller.
     */
    private static	Image	loadImage(final	String	src){
        Image	image=null;
        try{
            image=Image.createImage(src);
        }catch(Exception	e){System.out.println("Unable to load image: "+src);;	}
        return(image);
    }
    //************************************************************
//***************                  PAINT                 *******************
//***************                  PAINT                 *******************
    public	final	void	paint(final	Graphics	g){
        // The machine art sits at the bottom of the screen, centred horizontally, and every rect
        // table is relative to this origin; for example a 176x208 screen and a 110x130 image give
        // offsetY 78 and offsetX 33.
        final	int	backingOffsetY=	screenHeight-machineOffImage.getHeight();
        final	int	backingOffsetX=(screenWidth-machineOffImage.getWidth())/2;
        g.drawImage(assets.backgroundImage,0,0,	Graphics.LEFT|Graphics.TOP);
        g.setColor(0x00ffffff);
        // The white panel is drawn first so the reels and then the machine overlay sit on top of
        // it.
        g.fillRect(backingOffsetX+panelRect[0],backingOffsetY+panelRect[1],panelRect[2],panelRect[3]);
        // f is the sideways jolt of a reel that has just stopped: pauseFrames 4 gives 4, 3 gives
        // 2, 2 gives 0, 1 gives -2, and 0 leaves f at 0.
        int	f=0;	if (pauseFrames>0){f=(pauseFrames-2)*2;}
        // While all reels spin, held reels keep their fixed symbol image and unheld ones cycle
        // through the three blur frames.
        if(state==stateSpinAll){
            // run starts reel0Frame at 0 and reel1Frame at 2, so neighbouring reels show different
            // blur frames on the same tick.
            g.drawImage(hold0	?	reelImages[0]	:	spinFrames[reel0Frame],backingOffsetX+reelRects[0][0],backingOffsetY+reelRects[0][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(hold1	?	reelImages[1]	:	spinFrames[reel1Frame],backingOffsetX+reelRects[1][0],backingOffsetY+reelRects[1][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(hold2	?	reelImages[2]	:	spinFrames[reel0Frame],backingOffsetX+reelRects[2][0],backingOffsetY+reelRects[2][1],	Graphics.LEFT|Graphics.TOP);
        }	else	if(state==stateStopFirst){
            g.drawImage(reelImages[0],backingOffsetX+reelRects[0][0]+f,backingOffsetY+reelRects[0][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(hold1	?	reelImages[1]	:	spinFrames[reel1Frame],backingOffsetX+reelRects[1][0],backingOffsetY+reelRects[1][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(hold2	?	reelImages[2]	:	spinFrames[reel0Frame],backingOffsetX+reelRects[2][0],backingOffsetY+reelRects[2][1],	Graphics.LEFT|Graphics.TOP);
        }	else	if(state==stateStopSecond){
            g.drawImage(reelImages[0],backingOffsetX+reelRects[0][0],backingOffsetY+reelRects[0][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(reelImages[1],backingOffsetX+reelRects[1][0]+f,backingOffsetY+reelRects[1][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(hold2	?	reelImages[2]	:	spinFrames[reel0Frame],backingOffsetX+reelRects[2][0],backingOffsetY+reelRects[2][1],	Graphics.LEFT|Graphics.TOP);
        }	else	if(state==scrollReel0){
            // During a nudge the drawing is clipped to the reel window; the current symbol moves
            // left by scrollOffset and the next symbol sits one image width to its right, so once
            // scrollOffset equals that width the new symbol lies exactly on the reel origin.
            g.setClip(backingOffsetX+reelRects[0][0],backingOffsetY+reelRects[0][1],reelRects[0][2],reelRects[0][3]);
            g.drawImage(reelImages[0],	backingOffsetX+reelRects[0][0]-scrollOffset+f,	backingOffsetY	+	reelRects[0][1],	Graphics.LEFT	|	Graphics.TOP);
            if(spinFrameImage!=null){
                g.drawImage(spinFrameImage,	backingOffsetX+reelRects[0][0]-scrollOffset+spinFrameImage.getWidth(),	backingOffsetY	+	reelRects[0][1],	Graphics.LEFT	|	Graphics.TOP);
            }
            // The full-screen clip is restored so the other reels and the overlay are not cut off.
            g.setClip(0,0,screenWidth,screenHeight);
            g.drawImage(reelImages[1],backingOffsetX+reelRects[1][0],backingOffsetY+reelRects[1][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(reelImages[2],backingOffsetX+reelRects[2][0],backingOffsetY+reelRects[2][1],	Graphics.LEFT|Graphics.TOP);
        }	else	if(state==scrollReel1){
            g.drawImage(reelImages[0],backingOffsetX+reelRects[0][0],backingOffsetY+reelRects[0][1],	Graphics.LEFT|Graphics.TOP);
            g.setClip(backingOffsetX+reelRects[1][0],backingOffsetY+reelRects[1][1],reelRects[1][2],reelRects[1][3]);
            g.drawImage(reelImages[1],	backingOffsetX+reelRects[1][0]-scrollOffset+f,	backingOffsetY	+	reelRects[1][1],	Graphics.LEFT|Graphics.TOP);
            if(spinFrameImage!=null){
                g.drawImage(spinFrameImage,	backingOffsetX+reelRects[1][0]-scrollOffset+spinFrameImage.getWidth(),	backingOffsetY	+	reelRects[1][1],	Graphics.LEFT	|	Graphics.TOP);
            }
            g.setClip(0,0,screenWidth,screenHeight);
            g.drawImage(reelImages[2],backingOffsetX+reelRects[2][0],backingOffsetY+reelRects[2][1],	Graphics.LEFT|Graphics.TOP);
        }	else	if(state==scrollReel2){
            g.drawImage(reelImages[0],backingOffsetX+reelRects[0][0],backingOffsetY+reelRects[0][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(reelImages[1],backingOffsetX+reelRects[1][0],backingOffsetY+reelRects[1][1],	Graphics.LEFT|Graphics.TOP);
            g.setClip(backingOffsetX+reelRects[2][0],backingOffsetY+reelRects[2][1],reelRects[2][2],reelRects[2][3]);
            g.drawImage(reelImages[2],	backingOffsetX+reelRects[2][0]-scrollOffset+f,	backingOffsetY	+	reelRects[2][1],	Graphics.LEFT|Graphics.TOP);
            if(spinFrameImage!=null){
                g.drawImage(spinFrameImage,	backingOffsetX+reelRects[2][0]-scrollOffset+spinFrameImage.getWidth(),	backingOffsetY	+	reelRects[2][1],	Graphics.LEFT	|	Graphics.TOP);
            }
            g.setClip(0,0,screenWidth,screenHeight);
        }	else	if(state==stateHold	||	state==stateResult){
            g.drawImage(reelImages[0],backingOffsetX+reelRects[0][0],backingOffsetY+reelRects[0][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(reelImages[1],backingOffsetX+reelRects[1][0],backingOffsetY+reelRects[1][1],	Graphics.LEFT|Graphics.TOP);
            g.drawImage(reelImages[2],backingOffsetX+reelRects[2][0]+f,backingOffsetY+reelRects[2][1],	Graphics.LEFT|Graphics.TOP);
        }
        //	DRAW	MACHINE
        g.drawImage(machineOffImage,backingOffsetX,backingOffsetY,Graphics.LEFT|Graphics.TOP);
        //	DRAW	TEXT/HIGHLIGHTS	&	CONTROLS
        if	(state==stateHold	&&	!secondGeneration){
            // animator.flip alternates every 75 ms, so the hold prompt blinks while held reels
            // stay lit steadily.
            if(animator.flip){drawReelHighlight(g,	hlHold);}
            if(hold0){drawReelHighlight(g,	hlHold0);}
            if(hold1){drawReelHighlight(g,	hlHold1);}
            if(hold2){drawReelHighlight(g,	hlHold2);}
        }	else	if	(state==stateHold	&&	secondGeneration){
            // In the nudge phase the nudge buttons blink only while a nudge is still available.
            if	(animator.flip	&&	spinsLeft>0){
                drawReelHighlight(g,	hlNudge);
                drawReelHighlight(g,	hlNudge0);	drawReelHighlight(g,	hlNudge1);
                drawReelHighlight(g,	hlNudge2);
            }
        }
        // The Generate button is lit steadily on the bet screen and in the first hold phase, the
        // two states where the right soft key starts a generation.
        if	((state==stateHold	&&	!secondGeneration)	||	(state==stateBet)){drawReelHighlight(g,	hlGenerate);}
        if	(state==stateSpinAll	||	state==stateStopFirst	||
                state==stateStopSecond	||	state==scrollReel0	||
                state==scrollReel1	||	state==scrollReel2){
            drawReelHighlight(g,	hlSpinning);
        }
        drawButtons(g);
    }
    /**
     * Draws the header image and centred title, then, if message is not null, the panel with the
     * message wrapped to 110 pixels, and returns the y just below the last line so callers can
     * keep drawing; with a null message it returns 2 plus the header height plus 1.
     */
    private	final	int	drawTextPanel(final	Graphics	g,final	String	header,final	String	message){
        int	y=0;
        g.drawImage(assets.headerImage,(screenWidth-assets.headerImage.getWidth())/2,2,Graphics.LEFT|Graphics.TOP);
        y+=2;
        assets.font.drawString(g,header,(screenWidth-assets.font.stringWidth(header))>>1,y+7);
        y	+=	assets.headerImage.getHeight()+1;
        if	(message!=null){
            g.drawImage(panelImage,	(screenWidth-assets.headerImage.getWidth())/2,	y,	Graphics.LEFT|Graphics.TOP);
            y	+=	10;
            // The wrapped text is split on newlines and each line is centred separately, stepping
            // down by one pixel less than the font's line height.
            final	String[]	lines=StringUtil.split("\n",	assets.font.wrapText(message,	110));
            for	(int	i=0;	i<lines.length;	++i){
                assets.font.drawString(g,	lines[i],	(screenWidth	-	assets.font.stringWidth(lines[i]))/2,	y);
                y	+=	(assets.font.lineHeight-1);
            }
        }
        return(y);
    }
    /**
     * Picks the title, message and soft-key labels for the current state; the hold branches must
     * stay in this order so the nudge-available case is tested before the general
     * second-generation case, and the last two branches cover every spinning and scrolling state.
     */
    private	final	void	drawButtons(final	Graphics	g){
        if	(state==stateIntro){
            drawTextPanel(g,"Lab Experiment!",introText);
            assets.drawRightSoftKey(g,	this,"Continue");
        }	else	if	(state==stateRules){
            drawTextPanel(g,"Lab Experiment!",rulesText);
            assets.drawRightSoftKey(g,	this,	"Continue");
        }	else	if	(state==stateResult){
            drawTextPanel(g,"Your Winnings",resultText);
            assets.drawRightSoftKey(g,this,"Continue");
        }	else	if	(state==stateBet){
            // The bet line and the instructions continue below the panel, starting from the y that
            // drawTextPanel returned.
            int	y=drawTextPanel(g,"Place Your Bets",betText);
            y	+=	assets.font.lineHeight/2;
            assets.font.drawString(g,	"Bet: "+bet+" (you have "+wallet.money+")",	(screenWidth	-	assets.font.stringWidth("Bet: "+bet+" (you have "
                    +wallet.money+")"))/2,	y);
            y	+=	assets.font.lineHeight;
            y	+=	assets.font.lineHeight/2;
            assets.font.drawString(g,"Press 'Generate' to",(screenWidth-assets.font.stringWidth("Press 'Generate' to"))/2,y);
            y	+=	assets.font.lineHeight-1;
            assets.font.drawString(g,"start the experiment!",(screenWidth-assets.font.stringWidth("start the experiment!"))/2,y);
            assets.drawRightSoftKey(g,this,"Generate");
        }	else	if(state==stateHold	&&	!secondGeneration){
            drawTextPanel(g,"Hold Reels",null);
            assets.drawRightSoftKey(g,this,"Generate");
        }	else	if(state==stateHold	&&	secondGeneration	&&	spinsLeft>0){
            drawTextPanel(g,"Nudge Reels",null);
            assets.drawRightSoftKey(g,this,"Continue");
        }	else	if(state==stateHold	&&	secondGeneration){
            drawTextPanel(g,"Generation Complete!",null);
            assets.drawRightSoftKey(g,this,"Continue");
        }	else	if(secondGeneration){
            drawTextPanel(g,"...Second Generation...",null);
        }	else{
            drawTextPanel(g,"...Generating...",null);
        }
        assets.drawLeftSoftKey(g,	this,	"Menu");
    }
    /**
     * Lights one control by clipping to its buttonRects entry and drawing the lit machine image at
     * the same origin as the unlit one, so only that patch changes; rectIndex is one of the hl
     * constants.
     */
    private	void	drawReelHighlight(final	Graphics	g,final	int	rectIndex){
        final	int	backingOffsetY=	screenHeight-machineOffImage.getHeight();
        final	int	backingOffsetX=(screenWidth-machineOffImage.getWidth())/2;
        g.setClip(backingOffsetX+buttonRects[rectIndex][0],backingOffsetY+buttonRects[rectIndex][1],buttonRects[rectIndex][2],buttonRects[rectIndex][3]);
        g.drawImage(machineOnImage,backingOffsetX,backingOffsetY,Graphics.LEFT|Graphics.TOP);
        g.setClip(0,0,screenWidth,screenHeight);
    }
    //************************************************************
//***************         MACHINE	DYNAMICS             *******************
//***************         MACHINE	DYNAMICS             *******************
    private	void	startRound(){
        hold0	=	hold1	=	hold2	=	false;
        secondGeneration=false;
        state	=	stateSpinAll;
        spinsLeft	=	1;
        assets.playSound("slots_start");
        // GENERATE BOARD, check for winner;
        reel0Index=assets.random(8);
        reel1Index=assets.random(8);
        reel2Index=assets.random(8);
        // With the lucky charm, reel 1 and then reel 2 are each copied from reel 0 on their own
        // whenever assets.random(10) returns below 3.
        if (luckyCharm){if(assets.random(10)<3){reel1Index=reel0Index;}
            if(assets.random(10)<3){reel2Index=reel0Index;}
        }
        wallet.spendCoins(bet);
        // A triple on the first generation pays at once and sets secondGeneration, so the hold
        // step is skipped and the round goes straight to the nudge phase when the spin ends.
        if(reel0Index==reel1Index&&reel0Index==reel2Index){
            secondGeneration=true;
            wallet.addMoney(payouts[reel0Index]*bet);
            wallet.addHappiness(100);
        }
        startThread();
    }
    /**
     * Second generation: rerolls every unheld reel, may pull one reel into line under the lucky
     * charm, pays, and replays the spin; for example bet 3 with reels 3,3,3 pays 10x3 = 30 coins
     * plus 75 and 30 happiness.
     */
    private	void	settleRound(){
        secondGeneration=true;
        // GENERATE BOARD, check for winner;
        if(!hold0){reel0Index=assets.random(8);}
        if(!hold1){reel1Index=assets.random(8);}
        if(!hold2){reel2Index=assets.random(8);}
        if (luckyCharm){
            // The else-if chain changes at most one reel; with nothing held the first branch is
            // tried first and copies reel 0 into reel 2 when they differ and random(10) returns
            // below 5.
            if	(reel2Index!=reel0Index	&&	(hold0==hold1)	&&	assets.random(10)<5){reel2Index=reel0Index;}
            else	if	(reel1Index!=reel0Index	&&	(hold0==hold2)	&&	assets.random(10)<5){reel1Index=reel0Index;}
            else	if	(reel0Index!=reel1Index	&&	(hold1==hold2)	&&	assets.random(10)<5){reel0Index=reel1Index;}
        }
        state	=	stateSpinAll;
        if(reel0Index==reel1Index&&reel0Index==reel2Index){
            wallet.addMoney(payouts[reel0Index]*bet);	wallet.addHappiness(75);
        }	else	if(reel0Index==reel1Index||reel0Index==reel2Index||reel1Index==reel2Index){
            // Any pair pays twice the bet, whatever the symbol.
            wallet.addMoney(2*bet);	wallet.addHappiness(50);
        }
        // This happiness bonus is added on every second generation, on top of any win bonus.
        wallet.addHappiness(30);
        assets.playSound("slots_start");
        startThread();
    }
    /**
     * The soft keys are matched by raw key code, -6 and -7 normally or plus or minus 21 and 22
     * when assets.altSoftKeys is set; every other key goes through getGameAction or the number-key
     * cases.
     */
    public	final	void	keyPressed(final	int	keyCode){
        //
        //		LEFT	SOFT	KEY:	back	to	menu
        //
        if	((!assets.altSoftKeys	&&	keyCode==-6)	||
                (assets.altSoftKeys	&&	(keyCode==-21||keyCode==21))){
            // Clearing gameThread makes any running animation loop stop at its next identity check
            // before the menu is shown.
            stopThread();
            midlet.showMainMenu();
            return;
        }
        //
        //		RIGHT	SOFT	KEY:	advance	the	game
        //
        if((!assets.altSoftKeys&&keyCode==-7)||(assets.altSoftKeys&&(keyCode==-22||keyCode==22))){
            if	(state==stateIntro){	state	=	stateRules;	}
            else	if	(state==stateRules){	state	=	stateBet;	}
            else{
                if(state==stateBet){
                    startRound();	return;
                }	else	if	(state==stateHold	&&	!secondGeneration){
                    settleRound();	return;
                }	else	if	(state==stateHold	&&	secondGeneration){
                    // The result text is built once from the final reel indexes here, not
                    // recomputed on each paint.
                    resultText=buildResultMessage();
                    state=stateResult;
                }	else	if	(state==stateResult){	state	=	stateBet;	}
                else	{	return;	}
            }
            return;
        }
        // Game actions let UP and DOWN work whichever keys the device maps to them.
        final	int	keyAction=getGameAction(keyCode);
        if(state==stateBet){
            // UP raises the bet only while it is below wallet.money, so bet never exceeds the
            // money held; DOWN stops at 0.
            if(keyAction==Canvas.UP){if(bet<wallet.money){bet++;}	}
            else	if	(keyAction==Canvas.DOWN){if(bet>0){bet--;}	}
        }
        //
        //		'1','4','7'	-	nudge	reel	0,1,2
        //		'3','6','9'	-	toggle	hold	on	reel	0,1,2
        else	if	(state==stateHold	&&	secondGeneration){
            // Nudge keys are matched on the raw key code rather than through a game action.
            switch	(keyCode){
                case	Canvas.KEY_NUM7:	nudgeReel(2);	break;
                case	Canvas.KEY_NUM4:	nudgeReel(1);	break;
                case	Canvas.KEY_NUM1:	nudgeReel(0);	break;
            }
        }	else	if	(state==stateHold	&&	!secondGeneration){
            switch	(keyCode){
                case	Canvas.KEY_NUM9:	toggleHold(2);	break;
                case	Canvas.KEY_NUM6:	toggleHold(1);	break;
                case	Canvas.KEY_NUM3:	toggleHold(0);	break;
            }
        }
        // The repaint is forced to finish at once so a bet or hold change shows before the key
        // handler returns.
        repaint();
        serviceRepaints();
    }
    /**
     * Moves one reel forward one symbol, wrapping 7 to 0, and pays at once if that completes a
     * triple; for example reel 0 at 7 with the others at 0 gives next 0, a match, and
     * payouts[0]*bet = 3 times the bet. The scroll state tells run which reel to move, and run
     * advances the index itself.
     */
    private	void	nudgeReel(final	int	reelIndex){
        if(spinsLeft<=0){return;}
        int	next=0;
        boolean match=false;
        if(reelIndex==0){
            state	=	scrollReel0;
            next	=	reel0Index	+	1;	if	(next	>	7){next	=	0;}
            if(next==reel1Index&&next==reel2Index){match=true;	}
        }	else	if	(reelIndex==1){
            state	=	scrollReel1;
            next	=	reel1Index	+	1;	if	(next	>	7){next	=	0;}
            if(next==reel0Index&&next==reel2Index){match=true;	}
        }	else	if	(reelIndex==2){
            state	=	scrollReel2;
            next	=	reel2Index	+	1;	if	(next	>	7){next	=	0;}
            if(next==reel0Index&&next==reel1Index){match=true;	}
        }
        // Reset so paint starts with the old symbol fully in view.
        scrollOffset=0;
        // startRound sets spinsLeft to 1, so only one nudge is allowed per round.
        spinsLeft--;
        if(match){
            secondGeneration=true;
            wallet.addMoney(payouts[next]*bet);
            wallet.addHappiness(100);
        }
        startThread();
    }
    /**
     * Flips the hold flag for one reel; held reels keep their index in settleRound and their image
     * in run.
     */
    private	void	toggleHold(final	int	reelIndex){
        if(reelIndex==0){hold0=!hold0;}
        if(reelIndex==1){hold1=!hold1;}
        if(reelIndex==2){hold2=!hold2;}
    }
    /**
     * Builds the result text from the final indexes, using "an" before names that start with 'A'
     * (so "an Aquaman"); the amounts shown match the triple and pair payouts in settleRound.
     */
    private	String	buildResultMessage(){
        String	message=null;
        if(reel0Index==reel1Index&&reel0Index==reel2Index){
            message="Well Done!!\n\nYou've generated ";
            if(creatureNames[reel0Index].startsWith("A")){message+="an ";}else{message+="a ";};
            message+=creatureNames[reel0Index]+"!!\n\n"+"You Win "+payouts[reel0Index]+" x "+bet+" = "+payouts[reel0Index]*bet;
        }	else	if(reel0Index==reel1Index||reel0Index==reel2Index||reel1Index==reel2Index){
            message="Not Bad!!\n\nYou've generated most of ";
            // For a pair that includes reel 0 its creature is named; otherwise reels 1 and 2
            // match, so reel 1's creature is named.
            if(reel0Index==reel1Index||reel0Index==reel2Index){
                if(creatureNames[reel0Index].startsWith("A")){message+="an ";}else{message+="a ";};
                message+=creatureNames[reel0Index]+"!!\n\nYou Win 2 x "+bet+" = "+2*bet;
            }	else	{
                if(creatureNames[reel1Index].startsWith("A")){message+="an ";}else{message+="a ";};
                message+=creatureNames[reel1Index]+"!!\n\nYou Win 2 x "+bet+" = "+2*bet;
            }
        }	else	{
            message="Bad Luck!!\n\nYou didn't match any parts. Better luck next time";
        }
        return(message);
    }
    //************************************************************
//***************             STATE	&	THREAD                  ********************
//***************             STATE	&	THREAD                  ********************
    public	final	void	reset(){
        bet=1;
        stopThread();
        state=stateIntro;
        reel0Index=reel1Index=reel2Index=-1;
        hold0=hold1=hold2=false;
        pauseFrames=reel0Frame=reel1Frame=spinTicks=0;
        luckyCharm=(wallet.getItemCount("Lucky Charm")>0);
    }
    /**
     * A thread is started only if none is registered and the state needs animation; the hold, bet
     * and result screens are redrawn by key presses and the blink animator instead.
     */
    public	final	void	startThread(){
        if(gameThread==null	&&	state	!=	stateHold	&&	state	!=	stateBet	&&	state	!=	stateResult){
            gameThread	=	new	Thread(this);
            gameThread.start();
        }
    }
    /**
     * Only the reference is cleared; a running loop sees that it is no longer gameThread at its
     * next check and ends.
     */
    private	void	stopThread(){	gameThread	=	null;	}
    /**
     * MIDP calls showNotify when the canvas appears and hideNotify when it is hidden, so the
     * animation follows visibility.
     */
    public	final	void	showNotify(){	startThread();	}
    public	final	void	hideNotify(){	stopThread();	}
    //************************************************************
//***************                  LOOP                     *********************
//***************                  LOOP                     *********************
    public	final	void	run(){
        // Each start re-arms a 100-tick spin, which lasts about 3 seconds at 30 ms per frame.
        spinTicks=100;
        frameDelayMs=30;
        pauseFrames=reel0Frame=0;	reel1Frame	=	2;
        frameCounter=0;
        // The blink thread is stopped while the reels move and is started again at the end of the
        // pass.
        animator.stop();
        final Thread currentThread = Thread.currentThread();
        // The loop runs only while this thread is still the registered gameThread, which lets
        // stopThread end it without interrupting it.
        while	(gameThread == currentThread){
            try	{
                //
                //	INTRO	or	RULES	screen
                //
                if	(state	==	stateIntro	||	state	==	stateRules)	{
                    repaint();
                    serviceRepaints();
                    Thread.sleep(frameDelayMs);
                } else{
                    //
                    //	SPIN	REELS
                    //
                    if	(state	!=	scrollReel0	&&	state	!=	scrollReel1	&&	state	!=	scrollReel2){
                        // Symbol images for unheld reels are loaded once, before the ticks begin,
                        // so paint can show them as each reel stops.
                        if(!hold0){reelImages[0]	=	AppResources.loadImage("/games/machine/reel0_"+reel0Index+".png");}
                        if(!hold1){reelImages[1]	=	AppResources.loadImage("/games/machine/reel1_"+reel1Index+".png");}
                        if(!hold2){reelImages[2]	=	AppResources.loadImage("/games/machine/reel2_"+reel2Index+".png");}
                        // Ticks count down from 100: at 50 the first reel stops, at 25 the second,
                        // and at 0 all stop and the hold state begins; each stop sets pauseFrames
                        // to drive the jolt offset in paint.
                        while	(spinTicks	>	0	&&	gameThread	==	currentThread)	{
                            --spinTicks;
                            ++frameCounter;
                            ++reel0Frame;
                            ++reel1Frame;
                            if	(reel0Frame	==	3)	{reel0Frame	=	0;	}
                            if	(reel1Frame	==	3)	{reel1Frame	=	0;	}
                            if	(pauseFrames	>	0)	{--pauseFrames;}
                            if	(spinTicks	==	50)	{state	=	stateStopFirst;pauseFrames=4;}
                            if	(spinTicks	==	25)	{state	=	stateStopSecond;pauseFrames=4;}
                            if	(spinTicks	==	0)	{assets.playSound("slots_stop");	state	=	stateHold;pauseFrames=3;}
                            // Frame pacing: the repaint time is subtracted from the delay, so a 10
                            // ms repaint sleeps 20 ms and a 40 ms repaint does not sleep.
                            final long startMillis = System.currentTimeMillis();
                            repaint();
                            serviceRepaints();
                            final long endMillis = System.currentTimeMillis();
                            if	(endMillis	-	startMillis	<	frameDelayMs)	{
                                Thread.sleep(frameDelayMs	-	(endMillis	-	startMillis));
                            }
                        }
                        // After the last tick the remaining pauseFrames are played out so the last
                        // reel finishes its jolt.
                        while(pauseFrames	>	0)	{
                            --pauseFrames;
                            final long startMillis = System.currentTimeMillis();
                            repaint();
                            serviceRepaints();
                            final long endMillis = System.currentTimeMillis();
                            if	(endMillis	-	startMillis	<	frameDelayMs)	{
                                Thread.sleep(frameDelayMs	-	(endMillis	-	startMillis));
                            }
                        }
                    }	else	{
                        //
                        //	NUDGE	SINGLE	REEL
                        //
                        if(state	==	scrollReel0)	{
                            // The index is advanced here with the same 7-to-0 wrap that nudgeReel
                            // used to test for a match.
                            reel0Index	=	reel0Index	==	7	?	0	:	reel0Index	+	1;
                            spinFrameImage	=	AppResources.loadImage("/games/machine/reel0_"	+	reel0Index	+	".png");
                        }	else	if	(state	==	scrollReel1)	{
                            reel1Index	=	reel1Index	==	7	?	0	:	reel1Index	+	1;
                            spinFrameImage	=	AppResources.loadImage("/games/machine/reel1_"	+	reel1Index	+	".png");
                        }	else	if	(state	==	scrollReel2)	{
                            reel2Index	=	reel2Index	==	7	?	0	:	reel2Index	+	1;
                            spinFrameImage	=	AppResources.loadImage("/games/machine/reel2_"	+	reel2Index	+	".png");
                        }
                        // The scroll eases out: steps of 32, 28, 24 and so on down to a floor of
                        // 8, clamped to the image width; a 57-pixel image takes two frames, 32 and
                        // then 60 clamped to 57.
                        int scrollStep	=	32;
                        while	(scrollOffset	<	spinFrameImage.getWidth())	{
                            scrollOffset += scrollStep;
                            if	(scrollOffset	>	spinFrameImage.getWidth())	{
                                scrollOffset = spinFrameImage.getWidth();
                            }
                            scrollStep	-=	4;
                            if	(scrollStep	<	8)	{
                                scrollStep	=	8;
                            }
                            final long startMillis = System.currentTimeMillis();
                            repaint();
                            serviceRepaints();
                            final long endMillis = System.currentTimeMillis();
                            if	(endMillis	-	startMillis	<	frameDelayMs)	{
                                Thread.sleep(frameDelayMs	-	(endMillis	-	startMillis));
                            }
                        }
                        scrollOffset	=	0;
                        // The new symbol is committed to its reel slot and spinFrameImage is
                        // cleared so paint stops drawing the incoming copy.
                        if	(state	==	scrollReel0)	{reelImages[0]	=	spinFrameImage;	}
                        else	if	(state	==	scrollReel1)	{reelImages[1]	=	spinFrameImage;	}
                        else	if	(state	==	scrollReel2)	{reelImages[2]	=	spinFrameImage;	}
                        spinFrameImage	=	null;
                        // pauseFrames drops before each repaint, so paint sees 3, 2, 1, 0 and the
                        // reel jolts by 2, 0, -2 and then settles at 0, while the state is still
                        // the scroll state.
                        pauseFrames	=	4;
                        while	(pauseFrames	>	0)	{
                            --pauseFrames;
                            final long startMillis = System.currentTimeMillis();
                            repaint();
                            serviceRepaints();
                            final long endMillis = System.currentTimeMillis();
                            if	(endMillis	-	startMillis	<	frameDelayMs)	{
                                Thread.sleep(frameDelayMs	-	(endMillis	-	startMillis));
                            }
                        }
                        System.gc();
                        state	=	stateHold;
                    }
                }
                // When this thread was not stopped from outside, it starts the blink animator and
                // clears gameThread so a later startThread can make a new thread; the loop then
                // ends at its identity check.
                if	(gameThread	==	currentThread)	{
                    animator.start();
                    stopThread();
                }
            }	catch(Exception	e)	{}
        }
    }
    //************************************************************
//***************                   ANIMATOR                     *******************
//***************                   ANIMATOR                     *******************
    private	class	Animator	implements	Runnable{
        private	Thread	thread;
        public	boolean	flip;
        public	int	frame;
        private	boolean	paused;
        private	int	onDelay,	offDelay,	frames;
        public	Animator(){
            thread=null;
            flip=false;
            frame=0;
            paused=false;
            onDelay=offDelay=75;
            frames=6;
            flip=false;
        }
        /**
         * Does nothing if already running; otherwise each start begins with flip false, so the
         * blinking always starts from the same phase.
         */
        public final void start(){
            if (thread==null){
                paused=false;
                flip=false;
                frame=0;
                thread=new Thread(this);
                thread.start();
            }
        }
        /**
         * Uses the same identity check as gameThread: clearing the reference ends the loop after
         * its current sleep.
         */
        public	final	void	stop(){	thread=null;	}
        public	final	void	run(){
            final Thread currentThread = Thread.currentThread();
            while(thread==currentThread){
                try	{
                    if(!paused){
                        flip=(!flip);
                        // With frames at 6, frame counts 0 to 4 and then wraps to 0.
                        frame=frame==frames-2?0:frame+1;
                        repaint();
                    }
                    // The on and off delays are both 75 ms, so the blink is an even 150 ms cycle.
                    Thread.sleep((flip?onDelay:offDelay));
                }catch	(Exception	e){}
            }
        }
    }
    private	final	String	introText="Use the lab machine and see what you can create! Nudge and hold body parts to try and come up with the ultimate creation!";
    private	final	String	rulesText="You get two generations per round and your winnings depend on which parts you match, get a full hamster for maximum points!";
    private	final	String	betText="Use the Up/Down keys\nto change your bet.";
    private	MobilePet midlet;
    /**
     * Holds the player's money, happiness and items; bets are taken from it and winnings paid into
     * it.
     */
    private	PetModel wallet;
    private	AppResources assets;
    private	Image	machineOffImage,machineOnImage,panelImage,spinFrameImage;
    private	Image[]	spinFrames=new	Image[3];
    private	Image[]	reelImages=new	Image[3];
    /**
     * Reel windows as x, y, width and height relative to the machine origin; the width and height
     * are used only as the clip during a nudge scroll.
     */
    private	final	int[][] reelRects={{26,38,57,21},{26,60,57,21},{26,82,57,21}};
    private	final	int[] panelRect={26,37,56,68};
    /**
     * Indexes into buttonRects for drawReelHighlight.
     */
    private	final	int hlNudge0=0,hlNudge1=1,hlNudge2=2,hlHold0=3,hlHold1=4,hlHold2=5,hlGenerate=6,hlNudge=7,
            hlHold=8,hlSpinning=9;
    /**
     * Indexed by reel index 0 to 7, as is payouts.
     */
    private	final	String[]	creatureNames={"Mad Scientist","Bigfoot","Aquaman","Lab Hamster","Lizardman","Monkey","Rabbit","Robot"};
    /**
     * Multiplier of the bet for a triple of each symbol; Lab Hamster at index 3 pays the most, 10.
     */
    private	final	int[]	payouts={3,4,5,10,6,7,8,9};
    /**
     * Lit-button regions as x, y, width and height relative to the machine origin, in the order of
     * the hl constants.
     */
    private final int[][] buttonRects = {{6, 42, 17, 19}, {6, 62, 17, 19}, {6, 82, 17, 19}, {86, 42, 17, 19}, {86, 62, 17, 19}, {86, 82, 17, 19}, {24, 110, 58, 16}, {11, 22, 38, 18}, {63, 21, 35, 20}, {43, 0, 23, 16}};
    /**
     * -1 means no symbol has been generated yet.
     */
    private	int	reel0Index=-1,	reel1Index=-1,	reel2Index=-1;
    private	boolean	hold0=false,	hold1=false,	hold2=false;
    /**
     * pauseFrames drives the jolt offset, reel0Frame and reel1Frame pick a blur frame from 0 to 2,
     * and scrollOffset is how far the current nudge has slid.
     */
    private	int	pauseFrames=0,reel0Frame=0,reel1Frame=0,	spinTicks=0,frameDelayMs=30,scrollOffset	=	0;
    private	int	frameCounter=0;
    /**
     * States are compared only with == and !=, so the numbers just need to be distinct and their
     * order means nothing.
     */
    private	final	int stateIntro=0,stateRules=20,stateStopSecond=1,stateStopFirst=2,stateSpinAll=3,stateHold=4,scrollReel0=7,scrollReel1=6,scrollReel2=5,stateBet=8,stateResult=9;
    private	int	state=stateIntro;
    /**
     * Set after the second generation or after a first-generation triple; it switches the number
     * keys from hold to nudge.
     */
    private boolean	secondGeneration=false;
    /**
     * spinsLeft counts the nudges left in this round.
     */
    private	int	bet=0,spinsLeft=0;
    private	String	resultText="";
    private	int screenWidth,screenHeight;
    private	Animator animator;
    private boolean luckyCharm=false;
    private	Thread gameThread	=	null;
    //************************************************************
//***************               SLOTMACHINECANVAS                     *******************
//***************               SLOTMACHINECANVAS                     *******************
    public	SlotMachineCanvas(final	MobilePet midlet,final	PetModel wallet,final	AppResources	assets,final	int	screenWidth,final	int	screenHeight){
        System.out.println("Constructing "+getClass().getName());
        setFullScreenMode(true);
        this.midlet=midlet;
        this.wallet=wallet;
        this.assets=assets;
        this.screenWidth=screenWidth;
        this.screenHeight=screenHeight;
        animator=new Animator();
    }
}
