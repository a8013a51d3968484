/*
 * Drives the front-end screens (intro logo, title, main menu, sound option, help/credits text,
 * overwrite confirmation, level select and scrolling story pages) as pairs of per-tick input
 * handlers and draw methods called by Navigator. Input comes through the shared
 * GameCanvas.lastKey, which each handler consumes by writing 100 back, the value the code treats
 * as no pending key; some handlers also clear keyHeld. Screen changes are made by releasing the
 * current screen number and setting the next through Navigator. Several draw methods also advance
 * state (menu arrow animation, story page progress), so progress depends on draw calls continuing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import seldelia.GameMIDlet;

public final class MenuScreen extends GameCanvas{
	
	/**
	 * Always 0 in the shown code; drawIntro only paints anything while it is 0.
	 */
	private int stage=0;
	/**
	 * Counts intro ticks; updateIntro leaves the intro once it reaches 25.
	 */
	private int introTimer=0;
	/**
	 * Wraps at 200 in updateTitle; drawTitle derives the blink phase from it.
	 */
	private int blinkCounter=0;

/**
 * Static, so the highlighted menu row survives this screen being released and rebuilt.
 */
public static byte cursor=0;
private int 	menuX=45,menuY;
    private int animFrame=0;
    /**
     * These arrays are indexes into menuImage rows and itemWidths. 2 adds level select when
     * unlockedStage is not 0, and 0 adds Continue when continueAvailable is set.
     */
    private static final byte[] mainMenuIds={1,3,4,5,6};
    /**
     * Each id is both a 24-pixel row in menuImage and an index into itemWidths; 3 and 4 lead to
     * the text screens 4 and 5 in runMenuAction.
     */
    private static final byte[] menuIdsLevelSelect={1,2,3,4,5,6};
    private static final byte[] menuIdsContinue={0,1,3,4,5,6};
    private static final byte[] menuIdsContinueLevelSelect={0,1,2,3,4,5,6};
    private byte[] menuItems;
    private int itemCount;
/**
 * Widths in pixels of each menu label, indexed by menu id, used to place the selection arrows just
 * outside the label.
 */
private static final int[]		itemWidths={60,86,74,35,56,59,84};
public byte selectedOption = 0;
public	int optionY,lineHeight;
    /**
     * Index in lines of the first wrapped line shown; kept between 0 and lines.size()-visibleLines
     * by handleHelpKey.
     */
    private byte scrollOffset;
    private Vector lines;
    private byte visibleLines;
    private short textWidth,viewHeight,textX,textY;
public  int levelIndex;
public 	int pageIndex, textScrollY;
public  boolean pageEnded;
public int clipTop, screenHeight;

    /**
     * Layout is derived from the font, e.g. with a 14-pixel smallFont lineHeight is 16,
     * visibleLines is 208/16-3=10, viewHeight 160, textX (176-154)>>1=11 and textY
     * (208-160+16)>>1=32.
     */
    public MenuScreen(){
        loadMenuItems();
        lineHeight=GameCanvas.smallFont.getHeight()+2;
        optionY=104-lineHeight;
        visibleLines=(byte)((208/lineHeight)-3);
        textWidth=154;
        viewHeight=(short)(lineHeight*visibleLines);
        textX=(short)((176-textWidth)>>1);
        textY=(short)((208-viewHeight+lineHeight)>>1);
        lines=new Vector();
        levelIndex=0;
    screenHeight=208;
    // The story text band is the bottom 32 pixels, from y=176 to 208.
    clipTop=screenHeight-32;
    }

    // Intro screen showing the logo
    public final void drawIntro(Graphics g){
        switch(stage){
            case 0:
                g.setColor(0x222222);
                g.fillRect(0,0,176,208);
                g.setClip(40,87,96,33);
                g.drawImage(GameCanvas.spriteImage,40,87,Graphics.TOP|Graphics.LEFT);
                
                break;
        }
    }

    /**
     * Each call counts one tick; for the first 24 ticks a key press can skip ahead, and on the
     * 25th tick the intro moves to screen 1 regardless.
     */
    public final void updateIntro(){ introTimer++; if(introTimer<25){ stage=0; handleIntroKey();} else { Navigator.releaseScreen((byte)0); Navigator.setScreen((byte)1); } }

    
    public final void updateTitle(){
	blinkCounter = (blinkCounter+1) % 200;
	int key = GameCanvas.lastKey;
		// Any pending key leaves the title for screen 2; lastKey is not reset to 100 here.
		if (key!= 100) {
			Navigator.releaseScreen((byte) 1);
			Navigator.setScreen((byte) 2);
		}
    }

        // Title screen
        public final void drawTitle(Graphics g){
           g.setClip(0, 0, 176, 208);
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);

            // Draw the background
            g.drawImage(GameCanvas.beginImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Draw title text
            g.drawImage(GameCanvas.copyrightImage, 88, (208-3), Graphics.BOTTOM | Graphics.HCENTER);
            // Blink "press to start"
            int blink=blinkCounter % 12;
            // Hidden only when blinkCounter is a multiple of 12, so the prompt flickers off for
            // one tick in twelve.
            if (blink != 0) {
                g.setFont(GameCanvas.smallFont);
                g.setColor(0x000000);
                g.drawString(GameCanvas.pressAnyKeyText, 88, 185, Graphics.BOTTOM | Graphics.HCENTER);
             }
        }

    // Leaves the intro as soon as a key is pressed
    private void handleIntroKey(){ int act=GameCanvas.lastKey; GameCanvas.lastKey = 100; GameCanvas.keyHeld=false; if(act!=100){ Navigator.releaseScreen((byte)0); Navigator.setScreen((byte)1);} }

    // Menu list handling
    public final void loadMenuItems(){
        // The four combinations give 5, 6, 6 or 7 items; Continue (id 0) always heads the list
        // when present.
        if(!GameCanvas.continueAvailable){ menuItems = (GameCanvas.unlockedStage==0)?mainMenuIds:menuIdsLevelSelect; }
        else { menuItems = (GameCanvas.unlockedStage==0)?menuIdsContinue:menuIdsContinueLevelSelect; }
        itemCount=menuItems.length;
        // Centres the 27-pixel rows vertically, e.g. 5 items give (208-135)>>1=36 and 7 items give
        // (208-189)>>1=9.
        menuY = (208 - (itemCount*27))>>1;
    }

    private void handleSelectKey(){
        int act=GameCanvas.lastKey; GameCanvas.lastKey=100; GameCanvas.keyHeld=false;
        switch(act){
            case -6: case 8: case 53: runMenuAction(menuItems[cursor]); break;
            // Adding itemCount-1 instead of subtracting 1 keeps the modulo non-negative, so from
            // row 0 of 5 items the cursor wraps to (0+4)%5=4.
            case 1: cursor=(byte)((cursor+itemCount-1)%itemCount); break;
            case 6: cursor=(byte)((cursor+1)%itemCount); break;
        }
    }

    private void runMenuAction(byte idx){
        switch(idx){
            case 0:
                // The pending state 5 is set only for the duration of the switch to screen 6 and
                // reset to -1 right after, the same sequence level select and the story screen
                // use.
                Navigator.releaseScreen((byte)2); GameCanvas.setPendingState(5); Navigator.updateScreen((byte)6); GameCanvas.setPendingState(-1); break;
            case 1: // New game
                // Only when both stageIndex and unlockedStage are 0 does New game skip the
                // overwrite confirmation (screen 8) and go straight to the story screen 9.
                Navigator.releaseScreen((byte)2); if((GameCanvas.stageIndex==0)&(GameCanvas.unlockedStage==0)) Navigator.setScreen((byte)9); else Navigator.setScreen((byte)8); break;
            case 3:
                Navigator.releaseScreen((byte)2); Navigator.setScreen((byte)4); break;
            case 4:
                Navigator.releaseScreen((byte)2); Navigator.setScreen((byte)5); break;
            case 5: // Sound option
                Navigator.releaseScreen((byte)2); Navigator.setScreen((byte)3); break;
            case 2: // Level select
                Navigator.releaseScreen((byte)2); Navigator.setScreen((byte)7); break;
            case 6: // Exit
                GameMIDlet.exitGame(); break;
        }
    }

        public final void processMenuInput(){ handleSelectKey(); }

    public final void drawMenu(Graphics g){
        // Cycles 0..5; halved below it picks one of three 9-pixel arrow frames.
        animFrame=(animFrame+1)%6;
        g.setColor(0x000000); g.fillRect(0,0,176,208);
        for(int x=0;x<176;x+=32) for(int y=0;y<208;y+=32) g.drawImage(GameCanvas.stoneImage,x,y,Graphics.TOP|Graphics.LEFT);
        g.setFont(GameCanvas.smallFont); g.setClip(0,0,176,208);
        for(int i=0; i<itemCount; i++){
            drawMenuItem(g, menuItems[i], menuX, menuY + (i*27), (cursor==i)?86:0);
            if(cursor==i){
                // Left arrow sits 16 pixels left of the centred label, e.g. id 1 (width 60) gives
                // 45+43-30-16=42; the right arrow below lands at 45+43+30+8=126.
                int ax = menuX + 43 - (itemWidths[menuItems[i]]/2) - 8 - 8;
                int ay = (menuY + (i*27)) + 7;
                int c = animFrame>>1;
                g.setClip(ax, ay, 9, 9);
                // Offsetting the sheet by 42+c*9 under a 9x9 clip shows the c-th frame of the
                // arrow strip.
                g.drawImage(GameCanvas.arrowImage,ax-42-(c*9),ay-5,Graphics.TOP|Graphics.LEFT);
                ax = menuX + 43 + (itemWidths[menuItems[i]]/2) + 8;
                g.setClip(ax, ay, 9, 9);
                g.drawImage(GameCanvas.arrowImage,ax-42-(c*9),ay-5,Graphics.TOP|Graphics.LEFT);
            }
        }
        Navigator.instance.drawSoftKeys(g,0,4);
    }

    /**
     * Clips to one 86x24 cell; off=86 shifts the sheet left to show the second column, which the
     * selected row uses.
     */
    private void drawMenuItem(Graphics g,int item,int x,int y,int off){ g.setClip(x,y,86,24); g.drawImage(GameCanvas.menuImage,x-off,y-item*24,Graphics.TOP|Graphics.LEFT); }

    // Sound option screen
    public final void processSoundInput(){
	handleSoundKey();
    }

	/** Processes the sound option input **/
	private void handleSoundKey() {
		int action = GameCanvas.lastKey;
		GameCanvas.lastKey = 100;
		GameCanvas.keyHeld = false;
		
		switch (action) {
		case -7:
			Navigator.releaseScreen((byte) 3);
			// Back to the main menu
			Navigator.setScreen((byte) 2);
			break;
		case -6:
		case 8:
		case 53:
			// selectedOption is never changed in this class, so the toggle always fires; the
			// setting is persisted at once through saveOptions.
			if (selectedOption == 0) {
				//Toggle sound and save the setting
				GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
				GameMIDlet.saveOptions();
				return;
			}
			break;
		}
	}

    public final void drawSoundOption(Graphics g){ g.setColor(0); g.fillRect(0,0,176,208); g.setClip(0,0,176,208); g.setColor(0xffffff); g.setFont(GameCanvas.smallFont);
        if((GameMIDlet.soundEnabled)) g.drawString(GameCanvas.soundOnText,88,optionY,Graphics.TOP|Graphics.HCENTER); else g.drawString(GameCanvas.soundOffText,88,optionY,Graphics.TOP|Graphics.HCENTER);
	// Centres a span seven CJK glyphs wide, then steps 4 pixels left for the marker.
	int iconX=((176-(GameCanvas.smallFont.charWidth('你')*7))>>1);
	int iconY=optionY+(lineHeight*selectedOption)+((lineHeight-4)>>1);
	iconX-=4;
	g.setColor(0xffffff);
	// These four shrinking vertical lines draw a right-pointing triangle 4 pixels wide and 9 tall,
	// centred on the option row.
	g.drawLine(iconX+0,iconY-4,iconX+0,iconY+4);
	g.drawLine(iconX+1,iconY-3,iconX+1,iconY+3);
	g.drawLine(iconX+2,iconY-2,iconX+2,iconY+2);
	g.drawLine(iconX+3,iconY-1,iconX+3,iconY+1);
        Navigator.instance.drawSoftKeys(g,3,1); }
    
    // Scrollable text initialization and drawing
public final	void initHelpText(){ scrollOffset=0; wrapText(); }

    public final void processHelpInput(){
	handleHelpKey();
    }

    private void handleHelpKey(){
	int act = GameCanvas.lastKey;
	switch (act) {
		case 1:
		case 50:
			if (scrollOffset > 0) {
				scrollOffset--;
			}
			break;
		case 6:
		case 56:
			// Stops once the last line is visible, e.g. 20 lines with 10 visible caps scrollOffset
			// at 10.
			if ((scrollOffset + visibleLines) < lines.size()) {
				scrollOffset++;
			}
			break;
		case -7:
		case 8:
		case 53:
			// Return to the main menu
			Navigator.releaseScreen((byte) 4);
			Navigator.setScreen((byte) 2);
			break;
	}
	// While a key is held lastKey is kept, so holding up or down scrolls one line per tick.
	if (!GameCanvas.keyHeld) {
		GameCanvas.lastKey = 100;
	}
    }

public final void processConfirmInput(){handleConfirmKey();}

    /**
     * Confirming wipes progress and score and starts the story from level 0; lastKey survives
     * while held, as in handleHelpKey.
     */
    private void handleConfirmKey(){ int act=GameCanvas.lastKey; switch(act){ case -7: Navigator.releaseScreen((byte)8); Navigator.setScreen((byte)2); break; case -6: case 8: case 53: GameCanvas.resetProgress(); GameData.resetScore(); levelIndex=0; Navigator.setScreen((byte)9); break; } if(!GameCanvas.keyHeld) GameCanvas.lastKey=100; }

    public final void drawConfirm(Graphics g){ g.setClip(0,0,176,208); g.setColor(0); g.fillRect(0,0,176,208); g.setClip(0,0,176,208); g.setColor(0xffffff); g.setFont(GameCanvas.smallFont);
        // Wraps character by character between x=16 and 164, with '~' forcing a new line.
        String s=GameCanvas.overwriteWarningText; int x=16,y=84; int lh=GameCanvas.smallFont.getHeight()+2; for(int i=0;i<s.length();i++){ char c=s.charAt(i); if(c=='~'){ x=16; y+=lh; continue;} int w=GameCanvas.smallFont.charWidth(c); if(x+w>164){ x=16; y+=lh;} g.drawChar(c,x,y,Graphics.TOP|Graphics.LEFT); x+=w; } Navigator.instance.drawSoftKeys(g,0,1); }

/**
 * Each line takes characters until its width reaches textWidth or a '~'; if the last character
 * pushed it past textWidth it is given back to the next line, and a '~' is skipped so it starts no
 * line.
 */
private void wrapText(){ lines.removeAllElements(); String src=""; switch(Navigator.currentScreen){ case 4: src=GameCanvas.introductionText; break; case 5: src=GameCanvas.creditsText; break;} int pos=0,len=src.length(); while(pos<len){ int start=pos,w=0; while(w<textWidth && pos<len && src.charAt(pos)!='~'){ w+=GameCanvas.smallFont.charWidth(src.charAt(pos)); pos++; } if(w>textWidth) pos--; lines.addElement(src.substring(start,pos)); if(pos<len&&src.charAt(pos)=='~') pos++; } }

    public final void drawScrollableList(Graphics g){
        g.setColor(0x000000); g.fillRect(0,0,176,208); g.setClip(0,0,176,208); g.setColor(0xffffff); g.setFont(GameCanvas.smallFont);
        switch(Navigator.currentScreen){ case 4: g.drawString(GameCanvas.helpText,88,(this.textY-GameCanvas.smallFont.getHeight())>>1,Graphics.TOP|Graphics.HCENTER); break; case 5: g.drawString(GameCanvas.aboutText,88,(this.textY-GameCanvas.smallFont.getHeight())>>1,Graphics.TOP|Graphics.HCENTER); break; }
        for(int i=0;i<visibleLines && (i+scrollOffset)<lines.size();i++) g.drawString((String)lines.elementAt(scrollOffset+i),textX,textY+(lineHeight*i),Graphics.TOP|Graphics.LEFT);
        // Slider spans the visible fraction of the track, e.g. 20 lines, 10 visible, h=160 and
        // scrollOffset 5 give startPos y+40, endPos y+120, height 80.
        if(lines.size()>visibleLines){ int w=4, h=viewHeight; int x = 176 - (textX>>1) - 2; int y=this.textY; int startPos=y+(h*scrollOffset)/lines.size(); int endPos=y+(h*(visibleLines+scrollOffset))/lines.size(); int sliderHeight=endPos-startPos; g.drawRect(x,y-1,w,h+1); g.fillRect(x,startPos, w, sliderHeight); g.setColor(0); g.drawLine(x-1, startPos, x+w+2, startPos); g.drawLine(x-1,startPos+sliderHeight, x+w+2,startPos+sliderHeight); g.setColor(0xffffff); g.drawLine(x,startPos-1,x+w, startPos-1); g.drawLine(x,startPos+sliderHeight+1, x+w, startPos+sliderHeight+1);}
        Navigator.instance.drawSoftKeys(g,4,1); }

public final void processLevelInput(){ handleLevelKey(); }

    /**
     * levelIndex is kept within 0..unlockedStage; confirming copies it to stageIndex before
     * switching to screen 6.
     */
    private void handleLevelKey(){ int act=GameCanvas.lastKey; GameCanvas.lastKey=100; GameCanvas.keyHeld=false; switch(act){ case 1: case 50: if(levelIndex>0) levelIndex--; break; case 6: case 56: if(levelIndex<GameCanvas.unlockedStage) levelIndex++; break; case -7: Navigator.releaseScreen((byte)7); Navigator.setScreen((byte)2); break; case -6: case 8: case 53: GameCanvas.stageIndex = (byte)levelIndex; GameCanvas.setPendingState(5); Navigator.releaseScreen((byte)7); Navigator.setScreen((byte)6); GameCanvas.setPendingState(-1); break; } }

public final	void resetLevelSelection(){levelIndex=GameCanvas.stageIndex;}
public final	void drawLevelSelect(Graphics g){
	g.setColor(0x000000);
	g.fillRect(0, 0, 176, 208);
	g.setFont(GameCanvas.smallFont);
	// Only levels up to unlockedStage are listed, 20px per row, centered.
	int rows = GameCanvas.unlockedStage+1,y = ((208-(rows*20))>>1);
	for(int i=0;i<rows;i++){
		if(i<=GameCanvas.unlockedStage) g.setColor(0xffffff); else g.setColor(0x888888);
                g.setClip(0,0,176,208);
		   // This second colour choice overrides the one above, so only the highlighted level is
		   // white.
		   if(levelIndex==i) g.setColor(0xffffff); else g.setColor(0x999999);
		   g.drawString(GameCanvas.stageNames[i], 88, y+(20*i), Graphics.TOP | Graphics.HCENTER);
	}
	Navigator.instance.drawSoftKeys(g,0,1);
}

    /**
     * Starting textScrollY at the screen bottom places the first story line just below the visible
     * band.
     */
    public final void resetTextScroll(){ pageIndex=0; textScrollY=screenHeight; pageEnded=false; }

    /**
     * The key whose code is -6 skips the story; otherwise the text rises one pixel per tick until
     * drawStoryPages marks the last page finished, then the same start-game switch runs.
     */
    public final void processTextScrollInput(){ if(GameCanvas.lastKey==-6){ GameCanvas.lastKey=100; GameCanvas.keyHeld=false; Navigator.releaseScreen((byte)9); GameCanvas.stageIndex=(byte)levelIndex; GameCanvas.setPendingState(5); Navigator.releaseScreen((byte)7); Navigator.setScreen((byte)6); GameCanvas.setPendingState(-1); return; } if(pageEnded){ Navigator.releaseScreen((byte)9); GameCanvas.stageIndex=(byte)levelIndex; GameCanvas.setPendingState(5); Navigator.releaseScreen((byte)7); Navigator.setScreen((byte)6); GameCanvas.setPendingState(-1);} else { textScrollY--; } }

    /**
     * Text is clipped to the band from clipTop to the screen bottom while the page picture fills
     * the middle 144 pixels.
     */
    public final void drawStoryPages(Graphics g){ g.setClip(0,0,176,208); g.setColor(0); g.fillRect(0,0,176,208); g.setClip(0,32,176,144); g.drawImage(GameCanvas.introBgImage, 88,104, Graphics.VCENTER|Graphics.HCENTER); if(pageIndex==0) g.drawImage(GameCanvas.intro1Image, 88,104, Graphics.VCENTER|Graphics.HCENTER); else if(pageIndex==1) g.drawImage(GameCanvas.intro2Image, 88,104, Graphics.VCENTER|Graphics.HCENTER); else if(pageIndex==2) g.drawImage(GameCanvas.intro3Image, 88,104, Graphics.VCENTER|Graphics.HCENTER); g.setColor(0xffffff); g.setClip(0,clipTop,176,screenHeight-clipTop); g.setFont(GameCanvas.smallFont);
    String s=GameCanvas.storyTexts[pageIndex];
    int x=16,y=textScrollY; int lh=GameCanvas.smallFont.getHeight()+2; for(int i=0;i<s.length();i++){ char c=s.charAt(i); if(c=='~'){ x=16; y+=lh; continue;} int w=GameCanvas.smallFont.charWidth(c); if(x+w>164){ x=16; y+=lh;} g.drawChar(c,x,y,Graphics.TOP|Graphics.LEFT); x+=w; }
    // Once the last wrapped line has risen above clipTop the page is done: pages 0 and 1 advance
    // and restart at the bottom, page 2 sets pageEnded.
    if(y+lh<clipTop){ if(pageIndex<2){ pageIndex++; textScrollY=screenHeight; } else { pageEnded=true; } }
    Navigator.instance.drawSoftKeys(g,0,4); }
}
