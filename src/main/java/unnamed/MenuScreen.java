/*
 * Drives list-style menus on a 132 by 176 canvas through a three-state machine. In STATE_MENU,
 * update reads keys and moves the selection or scrolls; queueCommand then switches to
 * STATE_COMMAND, and the next update runs handleCommand, which usually calls showMenu to rebuild
 * the page. showMenu clears the item and action vectors, fills them and the two soft-key labels
 * for one menu id, then calls layoutItems to measure the list and set margins, highlight and
 * scrollbar. Selection and scroll position are kept per menu id, so a page reopens where it was
 * left unless its case resets them. Commands that send an SMS clear ready, and the screen waits in
 * STATE_WAIT until a showMenu case sets it again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds and runs the menus. showMenu fills a widget list for a menu id. update handles keys,
 * selection and scrolling. paint draws the list, soft keys and per-menu extras. Commands are
 * (method, param) pairs queued by queueCommand and run by handleCommand on the next update;
 * method 0 shows menu param.
 */
public final class MenuScreen {

	/**
	 * Game object that commands call into for racing, track selection, best times, login and the
	 * music player.
	 */
	private RaceGame host;
	/**
	 * Key state source, read through isPressed and isHeld; also supplies the midlet for Display
	 * and browser calls, and quit.
	 */
	private GameView input;
	
	/**
	 * Widgets of the current menu in display order; selectedIndex[menuId] is an index into this
	 * vector and paint walks it top to bottom.
	 */
	private Vector items;
	/**
	 * One int[2] {method, param} per item, added only while menuMode is not 1, so in list menus
	 * index j here belongs to items row j and command 23 reads it by the selection.
	 */
	private Vector itemActions;
	/**
	 * Public flag; within this class it is only ever cleared, when menu 38 is shown.
	 */
	public boolean active = false;
	
	private int[] itemFlagsA;
	/**
	 * Selected row per menu id. The 48 slots cover menu ids 0 to 47; cases that do not reset their
	 * slot keep the old selection when reopened.
	 */
	private int[] selectedIndex;
	/**
	 * Vertical pixel scroll of the list per menu id; 0 means the first item is at the top of the
	 * list area.
	 */
	private int[] scrollOffsets;
	/**
	 * Soft-key texts: index 0 is drawn at the bottom left, index 1 at the bottom right. An empty
	 * string hides the label and makes activateLabel ignore that key.
	 */
	private String[] labels;
	/**
	 * Command method run when the matching label is activated; labelArgs holds its param.
	 */
	private int[] labelActions;
	private int[] labelArgs;
	
	/**
	 * Current menu id; indexes the per-menu arrays and picks the special cases in update and
	 * paint.
	 */
	private int menuId;	
	/**
	 * 0 for selectable lists with highlight and row actions, 1 for text pages that only scroll, -1
	 * between clearItems and the showMenu case that sets it.
	 */
	private int menuMode;
	
	/**
	 * One of STATE_MENU, STATE_COMMAND or STATE_WAIT; paint shows only strings[87] outside
	 * STATE_MENU.
	 */
	private int state = 0;
	/**
	 * Milliseconds gathered toward key repeat: 250 between selection steps, 50 between scroll
	 * steps. A fresh press sets it to 250 so the first step happens at once.
	 */
	private int frameTimer;
	/**
	 * False while an SMS is being sent; update leaves STATE_WAIT only after it becomes true again.
	 */
	private boolean ready;
	
	// Layout
	private int topMargin;
	/**
	 * Left edge of list text: 22 in list menus to leave room for icons and flags, otherwise 2.
	 */
	private int leftMargin;
	/**
	 * Screen width minus leftMargin, recomputed by layoutItems.
	 */
	private int contentWidth;
	/**
	 * Height of the list area: screen height minus one font line for the soft keys and minus
	 * topMargin.
	 */
	private int listHeight;
	/**
	 * Gap kept between text and scrollbar when the list overflows.
	 */
	private int spacing; 
	/**
	 * Width text may use; narrowed by boxWidth plus spacing when the items are taller than
	 * listHeight.
	 */
	private int availableWidth;
	/**
	 * Sum of all item heights of the current menu, from layoutItems; compared with listHeight to
	 * decide scrolling and centring.
	 */
	private int totalHeight; 
	private int maxItemWidth;
	
	/**
	 * Share texts used to build menus 35 and 36 and as SMS fields in commands 9, 13 and 25.
	 */
	public static String shareSubject;
    public static String shareBody;
	/**
	 * Track line and up to three name/value pairs shown on the share page; a pair appears only
	 * when its name is non-blank after trim.
	 */
	public static String trackTitle;
	public static String nameA;
	public static String nameB;
	public static String nameC;
	public static String valueA;
	public static String valueB;
	public static String valueC;
	/**
	 * When non-empty, the main menu gets an extra row (action 38 or 40); command 26 sends it as an
	 * SMS.
	 */
	public static String friendText;
	/**
	 * Border colour of the scrollbar box in drawFrame.
	 */
	public static int colorBlack = 0;
	/**
	 * Fill colour of the scrollbar thumb.
	 */
	public static int colorHighlight = 0xff0000;
	/**
	 * Horizontal centre for items on text pages: leftMargin plus half of availableWidth.
	 */
	private int textX;
	
	// Scrollbar box	
	public int boxX;
	/**
	 * Scrollbar box, placed by layoutItems at the right edge and spanning the list area.
	 */
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	/**
	 * Thumb offset and height inside the box, scaled from scroll offset and list height by
	 * updateScrollBar.
	 */
	public int scrollOffsetPx;
	public int thumbHeight;
	
	/**
	 * Command stored by queueCommand for the next update.
	 */
	private int pendingMethod;
	private int pendingParam;
	
	/**
	 * Selectable car colours. Row order in menu 5 and the names at strings 22 to 26 follow this
	 * order.
	 */
	private static final int[] carColors = new int[]
	                                                 {0xff0000,
		                                              0x40FFFF,
                                                      0x00ff00,
                                                      0xffff40, 
                                                      0xffffff
	                                                  };
                                             
	// Constants
	private static final int STATE_MENU = 0;
	/**
	 * Commands are run in this state on the update after they were queued.
	 */
	private static final int STATE_COMMAND = 1;
	/**
	 * Waiting for ready after a command cleared it.
	 */
	private static final int STATE_WAIT = 2;	
	
	// Menu logo, flag and car preview
	private Image logo;
	/**
	 * Instance images loaded by loadImages and dropped by unloadImages; paint checks logo and flag
	 * for null before drawing.
	 */
	private Image flag;
	private Image carPreview;
	
	/**
	 * Text entry for menus 18 and 19, cleared by commands 12 and 29 once text is taken. While set,
	 * update hands it elapsed time, paint draws it, and key codes 512, 32768, 2048, 8192 and 4096
	 * get no extra handling here.
	 */
	private static MultiTapTextField textInput;

	/**
	 * Track preview for menu 2, loaded lazily in paint and nulled whenever the selected track
	 * changes so the next paint loads the new one.
	 */
	private static Image preview;
	/**
	 * Flag per track index, loaded only for enabled tracks; menu 2 and menu 6 read it by track or
	 * row index.
	 */
	private static Image[] flagImages;
	/**
	 * Flag file names indexed by track; loadImages reads entry j for each enabled track j.
	 */
	private static String[] flagFiles = new String[] {
		"italy.png",
		"australia.png",
		"germany.png",
		"malaysia.png",
		"japan.png"		
	};
	
	/**
	 * Main-menu icons, one slot per main-menu row; iconsSelected is used for the highlighted row
	 * and iconsNormal for the others.
	 */
	private static Image[] iconsSelected; 
	private static Image[] iconsNormal;
	/**
	 * Half the width of the widest selected icon; paint reserves twice this before the row text.
	 */
	private static int iconHalfWidth = 0;
	/**
	 * Pairs of icon files: even index for the highlighted row, the following odd index for the
	 * normal row.
	 */
	private static String[] iconFiles = new String[] {
		"start_1.png",
		"start_2.png",
		"results_1.png",
        "results_2.png",
        "authorize_1.png",
        "authorize_2.png",
        "options_1.png", 
        "options_2.png",
        "help_1.png",
        "help_2.png",
        "about_1.png", 
        "about_2.png",
        "exit_1.png",
        "exit_2.png"
	};

	/**
	 * Set by command 11 and cleared by command 15; command 12 uses it to choose between storing
	 * the key and going to menu 20.
	 */
	private static boolean registering = false;
	/**
	 * Name taken by command 29 and key taken by command 12, kept for commands 13 and 14.
	 */
	private static String newName = null;
	private static String enteredKey = null;
	
	/**
	 * Sets default margins and scrollbar geometry for the first paint; layoutItems recomputes them
	 * for every menu shown.
	 */
	public MenuScreen(RaceGame host, GameView input)
	{
		ready = true;
		this.host = host;
		this.input = input;		
		items = null;
		itemActions = null;
		preview = null;
		
		// Per-menu arrays with 48 slots each, one per menu id.
		itemFlagsA = new int[48];
		selectedIndex = new int[48];
		scrollOffsets = new int[48];
		
		for (int idx=0; idx<48; ++idx)
		{
			itemFlagsA[idx] = 0;
			selectedIndex[idx] = 0;			
			scrollOffsets[idx] = 0;
		}
		
		// Both labels start empty, so soft keys do nothing until a menu sets them.
		labels = new String[] { "", "", };
		labelActions = new int[] { -1, -1 };
		labelArgs = new int[] {-1, -1};		
		 
		// Construct lists
		items = new Vector();
		// Both vectors are reused: clearItems only sets their size to 0.
		itemActions = new Vector();
		
		// Initialize the scrollbar
		topMargin = 2;
		leftMargin = 2;
		boxWidth = 5;
		
		spacing = 2;
		// Starts at 130 with leftMargin 2.
		contentWidth = 132-leftMargin;
		   
		// With topMargin 2 and font height 12 this gives 162 rows, leaving the bottom line for the
		// soft keys.
		listHeight = 176-DefaultFonts.fontHeight-topMargin;
		// boxWidth 5 puts the box at x 127, flush with the right edge.
		boxX = 132-boxWidth;
		boxY = topMargin;
		boxHeight = listHeight;
		    
        // Static field, so constructing a new screen also drops any text entry left by an earlier
        // one.
        textInput = null;
		
		Log.write("GUI: Ok");
	}
	
	/**
	 * Records the ambience id and, when music is on, loads and plays that track with -1 as play's
	 * second argument. Images already in the static caches are kept, so only missing ones are
	 * read. Any exception after the logo step stops the remaining loads and is only logged.
	 */
	public final void loadImages(int music) {		
		try {
            // Stored even when music is off, so unloadImages and command 19 know which track to
            // unload.
            RaceGame.ambienceId = music;
            
            if (RaceGame.musicEnabled) {
                host.musicPlayer.loadPlayer(RaceGame.ambienceId);
                host.musicPlayer.play(RaceGame.ambienceId, -1);
                Log.write("GUI load track: Ok");
            }
            
            try {
    			// Load main logo and flag
    			logo = Image.createImage("/title.png");
    			// Logo and flag failures are caught separately, so the car preview, flags and
    			// icons still load and paint skips the missing images.
    			flag = Image.createImage("/flag.png");
            } catch (Exception e) {
                Log.write("No GUI logo/back: "+e);
            }
		
			// Load car for preview
			carPreview = Car.loadPreview(RaceGame.carColor);
			
			if (flagImages==null) {
				// Created only when null, so later calls reuse the flags already loaded.
				flagImages = new Image[DefaultFonts.tracks.length];
			}
			
			for (int j=0; j<flagImages.length; ++j) {
				// Disabled tracks keep a null flag; menu 2 then shows the track name text instead.
				if ((DefaultFonts.trackEnabled)[j]==true) {
					if (flagImages[j]==null) {					
						flagImages[j] = Image.createImage("/flags/"+flagFiles[j]);
					}
				}
			}
			
			if (RaceGame.siteUrl!=null) {
				if (iconsSelected==null) {
					// Eight slots: slot 0 for the extra site row, slots 1 to 7 for the seven icon
					// pairs.
					iconsSelected = new Image[8];
				}
				
				if (iconsNormal==null) {
					iconsNormal = new Image[8];
				}
				
				iconHalfWidth = 0;
				// With a site URL there is an extra first row in the main menu. Slot j loads
				// iconFiles[(j-1)*2] and [(j-1)*2+1], so the files shift one slot to leave slot 0
				// free.
				for (int j=1; j<iconsSelected.length; ++j) {
					// Slot 1 gets file index 0, slot 7 file index 12, so all fourteen names are
					// used.
					if (iconsSelected[j]==null) {
						iconsSelected[j] = Image.createImage("/gui/"+iconFiles[(j-1)*2]);
					}
					
					// Keeps the largest selected-icon width; with widths 20 and 24 it ends at 24
					// and is halved below to 12.
					if (iconsSelected[j].getWidth()>iconHalfWidth) {
						iconHalfWidth = iconsSelected[j].getWidth();
					}
				}
				
				// The first entry reuses the about icon
				iconsSelected[0] = iconsSelected[6];
				// Halved after the loop, so the width must be gathered in full first.
				iconHalfWidth /= 2;
				
				for (int j=1; j<iconsNormal.length; ++j) {
					if (iconsNormal[j]==null) {
						iconsNormal[j] = Image.createImage("/gui/"+iconFiles[(j-1)*2+1]);
					}
				}
				
				// Normal icon for the site row, matching the selected one set above.
				iconsNormal[0] = iconsNormal[6];
			}
			else {
				if (iconsSelected==null) {
					// Without a site URL the seven slots map one to one to the seven icon pairs.
					iconsSelected = new Image[7];
				}
				
				if (iconsNormal==null) {
					iconsNormal = new Image[7];
				}
				
				iconHalfWidth = 0;
				for (int j=0; j<iconsSelected.length; ++j) {
					if (iconsSelected[j]==null) {
						// Slot j reads file index j*2, so slot 0 is the first pair and slot 6 the
						// last.
						iconsSelected[j] = Image.createImage("/gui/"+iconFiles[j*2]);
					}
					
					if (iconsSelected[j].getWidth()>iconHalfWidth) {
						iconHalfWidth = iconsSelected[j].getWidth();
					}
				}
				
				iconHalfWidth /= 2;
				
				// Normal icons come from the odd index after each selected icon.
				for (int j=0; j<iconsNormal.length; ++j) {
					if (iconsNormal[j]==null) {
						iconsNormal[j] = Image.createImage("/gui/"+iconFiles[j*2+1]);
					}
				}				
			}
			
		} catch (Exception e) {
			// A failure here leaves the remaining cache slots null; paint tests icons and flags
			// for null before use.
			Log.write("GUI::load ERROR");
		}
	}
	
	/**
	 * This nulls the static caches so the next loadImages reloads them from resources. Menu 2 must
	 * not be painted before that reload.
	 */
	public final void unloadImages() {
		// Instance images are dropped together with the static caches.
		logo = null;
		flag = null;
		flagImages = null;
		iconsSelected = null;
		iconsNormal = null;
		iconHalfWidth = 0;
		carPreview = null;		
		
        if (RaceGame.musicEnabled) {
            // Unloads the track recorded as ambienceId, the one loadImages or command 19 last
            // started.
            host.musicPlayer.unload(RaceGame.ambienceId);
        }        	
	}	
	
	/**
	 * Resets items and labels through clearItems, then the case for menu sets menuMode before
	 * adding items, because addItem records row actions only when menuMode is not 1. layoutItems
	 * runs last to measure the new items. An id without a case leaves an empty page with menuMode
	 * -1.
	 */
	public final void showMenu(int menu)
	{
		menuId = menu;
		
		// Text below is wrapped to availableWidth, which clearItems sets from contentWidth as the
		// last layoutItems left it.
		clearItems();
		 
		switch (menuId) {
			case 0:
				Log.write("MENU_MAIN");
				
				// Setting ready here ends a STATE_WAIT after an SMS command that leads back to the
				// main menu.
				menuMode = 0;			
				ready = true;
				
				if (RaceGame.siteUrl!=null) {
					// Site row, added first so it is row 0 and gets the icon in slot 0; its action
					// is command 45 with param -1.
					addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[10], DefaultFonts.font, availableWidth), DefaultFonts.font), 45);
				}
				
				// Each row is (0, menu), so command 23 from the left label shows that menu.
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[0], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 1);				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[27], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 6);
				
				if (!RaceGame.isAuthorizationOff()) {
					addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[42], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 17);
				}				
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[53], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 25);
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[60], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 26);
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[71], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 32);
				
				// Exactly one of actions 40 and 38 is added, depending on whether noSmsText is
				// set.
				if (friendText!=""&&friendText!=null) {
					
					// Exactly one of actions 40 and 38 is added, depending on whether noSmsText is
					// set.
					if (RaceGame.noSmsText!=""&&RaceGame.noSmsText!=null) {
						addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[97], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 40);
					}
					else {
						addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[97], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 38);
					}
				}
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[73], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 33);					
					
				// Left key runs command 23, which runs the selected row's action; right key shows
				// menu 33.
				setLabel(0, StringTable.strings[77], 23, -1);
				setLabel(1, StringTable.strings[73], 0, 33);				
				
				Log.write("Ok");
				break;				
			case 1:
				// Every visit starts at the top of the list.
				scrollOffsets[menuId] = 0;
				menuMode = 0;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[1], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 2);
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[21], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 5);
				
				setLabel(0, StringTable.strings[77], 23, -1);
				setLabel(1, StringTable.strings[80], 0, 0);				
				
				break;				
			case 2:
				scrollOffsets[menuId] = 0;
				menuMode = 0;
				
				// Select last current track
				selectedIndex[menuId] = RaceGame.getCurrentTrack();
				
				// Add all tracks available
				for (int j=0; j<DefaultFonts.tracks.length; ++j) {
					// Times below 1800000 are shown. 83456 prints as "83" then "." then "1456"
					// minus its first digit, giving 83.456; 83045 gives 83.045 because adding 1000
					// keeps the leading zeros.
					if (host.getBestTime(j)<1800000) {
						// One row per track, so the row index equals the track index used by
						// selectTrack and the flag table; disabled tracks get an invisible row
						// that selection skips.
						addItem(new MultiLineLabel(TextWrapper.wrap(
								host.getTrackName(j)+
								"   "+host.getBestTime(j)/1000+"."+(""+(1000+host.getBestTime(j)%1000)).substring(1), 								
						    	 DefaultFonts.font, availableWidth), DefaultFonts.font, 							    	
						    	 DefaultFonts.trackEnabled[j]), 0, 3);
					}
					else {
						addItem(new MultiLineLabel(TextWrapper.wrap(
								host.getTrackName(j), 								
						    	 DefaultFonts.font, availableWidth), DefaultFonts.font, 							    	
						    	 DefaultFonts.trackEnabled[j]), 0, 3);
					}
				}
				
				setLabel(0, StringTable.strings[77], 23, -1);
				setLabel(1, StringTable.strings[80], 0, 1);
				
				break;
			case 3:
				menuMode = 0;
				// Row 2 is the first selectable row; rows 0 and 1 are the title and the spacer.
				selectedIndex[menuId] = 2;				
				
				addItem(new MultiLineLabel(TextWrapper.wrap(RaceGame.currentTrackName, DefaultFonts.font, availableWidth), DefaultFonts.font));
				addItem(new BlankLayer(8,8));
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[11], DefaultFonts.font, availableWidth), DefaultFonts.font), 1);								
				// Ghost and replay rows stay hidden until a lap time below 1800000 exists.
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[18], DefaultFonts.font, availableWidth), DefaultFonts.font, RaceGame.lapBest<1800000), 5);
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[19], DefaultFonts.font, availableWidth), DefaultFonts.font, RaceGame.lapBest<1800000), 4);				
								
				setLabel(0, StringTable.strings[77], 23, -1);
				setLabel(1, StringTable.strings[80], 0, 2);
				break;
			case 4:
				// Text page: labels 2 and 3 keep or discard the lap time, and both lead back to
				// menu 3 or 44.
				menuMode = 1;				
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[12], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[78], 2, -1);
				setLabel(1, StringTable.strings[79], 3, -1);
				
				break;
			case 5:
				menuMode = 0;
				scrollOffsets[menuId] = 0;
				// Defaults to row 0 when carColor matches no entry of carColors.
				selectedIndex[menuId] = 0;
				
				// Select current car color
				for (int idx=0; idx<carColors.length; ++idx) {
					if (carColors[idx]==RaceGame.carColor) {
						selectedIndex[menuId] = idx;
						break;
					}
				}				
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[22], DefaultFonts.font, availableWidth), DefaultFonts.font));
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[23], DefaultFonts.font, availableWidth), DefaultFonts.font));
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[24], DefaultFonts.font, availableWidth), DefaultFonts.font));
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[25], DefaultFonts.font, availableWidth), DefaultFonts.font));
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[26], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				// Only the left key is set, returning to menu 1; rows carry no actions because
				// changing the selection already sets the colour.
				setLabel(0,  StringTable.strings[85], 0, 1);
				break;
			case 6:
				scrollOffsets[menuId] = 0;
				menuMode = 0;
				
				// Pad track names to align in rows
				
				// Determine maximum length
				int trackPadLength = DefaultFonts.font.charWidth(' ');
				int padMaxLength = 0;
				String trackName;
				for (int j=0; j<DefaultFonts.tracks.length; ++j) {
					if ((DefaultFonts.trackEnabled)[j]==true) {
						// Only enabled tracks count, since only they get rows.
						if (padMaxLength<DefaultFonts.font.stringWidth(host.getTrackName(j))) {
							padMaxLength = DefaultFonts.font.stringWidth(host.getTrackName(j));
						}
					}
				}
				
				// Add padding to each track name
				for (int j=0; j<DefaultFonts.tracks.length; ++j) {
					if ((DefaultFonts.trackEnabled)[j]==true) {
						trackName = host.getTrackName(j);
						
						int trackLength = DefaultFonts.font.stringWidth(trackName);
						
						if (trackLength<padMaxLength) {
							// Rounds the gap to the nearest whole space. Gap 13 with space width 4
							// gives 3 remainder 1; 2 is not above 4, so 3 spaces. Gap 15 gives 3
							// remainder 3; 6 is above 4, so 4 spaces.
							int padChars = (padMaxLength-trackLength)/trackPadLength;
							if ( ((padMaxLength-trackLength)%trackPadLength)*2>trackPadLength ) {
								padChars += 1;
							}
							
							for (int c=0; c<padChars; ++c) {
								trackName += " ";
							}
						}
						
						// Add text
						if (host.getBestTime(j)<1800000) {
							// Action (6, j) selects track j and opens menu 7.
							addItem(new MultiLineLabel(TextWrapper.wrap(																										
									trackName+"  "+host.getBestTime(j)/1000+"."+(""+(1000+host.getBestTime(j)%1000)).substring(1), 								
							    	 DefaultFonts.font, availableWidth), DefaultFonts.font), 							    	
							    	 6, j);
						}
						else {
							// Without a time a row is selectable only when HTTP is on; otherwise
							// it gets method -1, which handleCommand ignores.
							if (RaceGame.httpEnabled) {
								addItem(new MultiLineLabel(TextWrapper.wrap(																										
										trackName+"  --.--", 								
								    	 DefaultFonts.font, availableWidth), DefaultFonts.font), 							    	
								    	 6, j);
							}						
							else {
								addItem(new MultiLineLabel(TextWrapper.wrap(																										
										trackName+"  --.--", 								
								    	 DefaultFonts.font, availableWidth), DefaultFonts.font));
							}
						}						
					}
				}									
				
				setLabel(0, StringTable.strings[77], 23, -1);
				setLabel(1, StringTable.strings[80], 0, 0);
				
				break;
			case 7:
				menuMode = 0;
				
				if (RaceGame.lapBest<1800000) {
					// With a lap time, the first action row; otherwise row 3, the next row.
					selectedIndex[menuId] = 2;
				}
				else {
					selectedIndex[menuId] = 3;
				}
				
				addItem(new MultiLineLabel(TextWrapper.wrap(RaceGame.currentTrackName, DefaultFonts.font, availableWidth), DefaultFonts.font));
				addItem(new BlankLayer(8,8));
				// Row 2 is hidden without a lap time below 1800000, so navigation skips it.
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[28], DefaultFonts.font, availableWidth), DefaultFonts.font, RaceGame.lapBest<1800000), 0, 8);
				if (RaceGame.httpEnabled) {
					// Single-argument action: command 8 downloads a record and shows menu 9 or 10.
					addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[30], DefaultFonts.font, availableWidth), DefaultFonts.font), 8);
				}
				if (RaceGame.smsEnabled) {
					// SMS and HTTP uploads lead to confirmation pages 11 and 12, whose left keys
					// run commands 9 and 10.
					addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[33], DefaultFonts.font, availableWidth), DefaultFonts.font, RaceGame.lapBest<1800000), 0, 11);
				}
				if (RaceGame.httpEnabled) {
					addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[37], DefaultFonts.font, availableWidth), DefaultFonts.font, RaceGame.lapBest<1800000), 0, 12);
				}
								
				setLabel(0, StringTable.strings[77], 23, -1);
				setLabel(1, StringTable.strings[80], 0, 6);
				break;
			case 8:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[29], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				// Left key runs command 7, clearing the best time; right key returns to menu 7.
				setLabel(0, StringTable.strings[78], 7, -1);
				setLabel(1, StringTable.strings[79], 0, 7);
				
				break;
			case 9:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[31], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 7);
				
				break;
			case 10:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[32], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 7);
				
				break;
			case 11:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[34], DefaultFonts.font, availableWidth), DefaultFonts.font));				
				// Command 9 clears ready and sends the record by SMS.
				setLabel(0, StringTable.strings[85], 9, -1);
				setLabel(1, StringTable.strings[86], 0, 7);
				
				break;
			case 12:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[38], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 10, -1);
				setLabel(1, StringTable.strings[86], 0, 7);
				
				break;
			case 13:
				menuMode = 1;
				// Result pages set ready, which releases the wait started by the command that sent
				// the SMS.
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[35], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 7);
				
				break;
			case 14:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[36], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 7);
				
				break;
			case 15:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[39], DefaultFonts.font, availableWidth), DefaultFonts.font));	
				setLabel(0, StringTable.strings[85], 0, 7);
				
				break;
			case 16:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[41], DefaultFonts.font, availableWidth), DefaultFonts.font));					
				setLabel(0, StringTable.strings[85], 0, 7);
				
				break;
			case 17:
				scrollOffsets[menuId] = 0;
				menuMode = 0;
				
				// Command 11 sets registering and opens menu 18; command 15 clears it and opens
				// the same menu.
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[43], DefaultFonts.font, availableWidth), DefaultFonts.font), 11);
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[52], DefaultFonts.font, availableWidth), DefaultFonts.font), 15);
				
				setLabel(0, StringTable.strings[77], 23, -1);
				setLabel(1, StringTable.strings[80], 0, 0);
				
				break;
			case 18:
				menuMode = 1;				
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[44], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				// Left key runs command 29, which takes the entered name if it is not empty.
				setLabel(0, StringTable.strings[85], 29, -1);
				if (RaceGame.getUserId()!=null) {
					// The field starts with the stored user id when one exists.
					textInput = new MultiTapTextField(input, RaceGame.getUserId(), DefaultFonts.font, 0xff0000, 500, 8);
				}
				else {
					textInput = new MultiTapTextField(input, "", DefaultFonts.font, 0xff0000, 500, 8);
				}
								
				break;
			case 19:
				menuMode = 1;				
				// Fresh empty field for the key; command 12 takes it.
				textInput = new MultiTapTextField(input, "", DefaultFonts.font, 0xff0000, 500, 8);
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[45], DefaultFonts.font, availableWidth), DefaultFonts.font));
				setLabel(0, StringTable.strings[85], 12, -1);
						
				break;
			case 20:
				menuMode = 0;
				// Command 13 sends the login by SMS and command 14 logs in directly.
				selectedIndex[menuId] = 0;				
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[46], DefaultFonts.font, availableWidth), DefaultFonts.font), 13);
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[49], DefaultFonts.font, availableWidth), DefaultFonts.font), 14);
				
				setLabel(0,  StringTable.strings[77], 23, -1);
				setLabel(1,  StringTable.strings[80], 0, 17);				
				break;
			case 21:
				menuMode = 1;				
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[47], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 17);
				break;
			case 22:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[48], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 17);
				break;				
			case 23:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[50], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 17);
				
				break;
			case 24:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[51], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 17);
				
				break;
			case 25:
				String txtOption;
				menuMode = 0;
				
				// Each option row shows its on or off text; the row's command flips the setting
				// and shows menu 25 again. selectedIndex is not reset here, so the cursor stays on
				// the toggled row.
				txtOption = StringTable.strings[56]+": "+(RaceGame.effectsEnabled ? StringTable.strings[88] : StringTable.strings[89]);
				addItem(new MultiLineLabel(TextWrapper.wrap(txtOption, DefaultFonts.font, availableWidth), DefaultFonts.font), 18);				
				
				txtOption = StringTable.strings[57]+": "+(RaceGame.musicEnabled ? StringTable.strings[88] : StringTable.strings[89]);				
				addItem(new MultiLineLabel(TextWrapper.wrap(txtOption, DefaultFonts.font, availableWidth), DefaultFonts.font), 19);                
                				
				txtOption = StringTable.strings[58]+": "+(RaceGame.vibrationEnabled ? StringTable.strings[88] : StringTable.strings[89]);				
				addItem(new MultiLineLabel(TextWrapper.wrap(txtOption, DefaultFonts.font, availableWidth), DefaultFonts.font), 30);
                								
				txtOption = StringTable.strings[59]+": "+(RaceGame.showTurnIndicator ? StringTable.strings[88] : StringTable.strings[89]);
				addItem(new MultiLineLabel(TextWrapper.wrap(txtOption, DefaultFonts.font, availableWidth), DefaultFonts.font), 20);
				
				txtOption = StringTable.strings[54]+": "+(host.getSimpleControls()?StringTable.strings[88]:StringTable.strings[89]);
				addItem(new MultiLineLabel(TextWrapper.wrap(txtOption, DefaultFonts.font, availableWidth), DefaultFonts.font), 16);
				
				txtOption = StringTable.strings[55]+": "+(host.getGhostEnabled()?StringTable.strings[88]:StringTable.strings[89]);
				addItem(new MultiLineLabel(TextWrapper.wrap(txtOption, DefaultFonts.font, availableWidth), DefaultFonts.font), 17);
				
				setLabel(0,  StringTable.strings[81], 23, -1);
				setLabel(1,  StringTable.strings[80], 0, 0);
				break;
			case 26:
				menuMode = 0;
				
				// The SMS and HTTP rows appear only when one of those services is on.
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[61], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 27);
				
				if (RaceGame.smsEnabled||RaceGame.httpEnabled) {
					addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[63], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 28);
				}					
								
				if (RaceGame.smsEnabled||RaceGame.httpEnabled) {
					addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[65], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 29);
				}					
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[67], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 30);
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[69], DefaultFonts.font, availableWidth), DefaultFonts.font), 0, 31);
				
				setLabel(0,  StringTable.strings[77], 23, -1);
				setLabel(1,  StringTable.strings[80], 0, 0);
				
				break;
			case 27:
				menuMode = 1;				
								
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[62], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0,  StringTable.strings[85], 0, 26);
				
				break;
			case 28:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[64], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 26);
				
				break;
			case 29:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[66], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 26);				
				break;
			case 30:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[68], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 26);
				
				break;
			case 31:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[70], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 0, 26);
				break;
			case 32:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[72], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				// Only the right key is set on this page.
				setLabel(1, StringTable.strings[80], 0, 0);
				break;
			case 33:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[74], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				// Left key runs command 24, which asks input to quit; right key returns to the
				// main menu.
				setLabel(0, StringTable.strings[78], 24, -1);
				setLabel(1, StringTable.strings[79], 0, 0);
				break;
			case 34:
				menuMode = 0;
				// Row 2 is the first row after the title and spacer.
				selectedIndex[menuId] = 2;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[75], DefaultFonts.font, availableWidth), DefaultFonts.font));
				addItem(new BlankLayer(8, 8));
				// Row actions 22 and 21 resume or leave the race through command 23.
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[76], DefaultFonts.font, availableWidth), DefaultFonts.font), 22);
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[73], DefaultFonts.font, availableWidth), DefaultFonts.font), 21);				
				
				setLabel(0,  StringTable.strings[77], 23, -1);
				break;
			case 35:
				menuMode = 1;
				
				String txtShare = StringTable.strings[90];
				
				// With noSmsText set, only the right key is offered. Otherwise the left key sends
				// the share message through command 25.
				if (RaceGame.noSmsText!=""&&RaceGame.noSmsText!=null) {
					// With noSmsText set, only the right key is offered.
					setLabel(1, StringTable.strings[84], 0, 0);
					
					// Shows the subject and body that the SMS would carry.
					txtShare += " "+StringTable.strings[92]+" "+shareSubject+" "+StringTable.strings[93]+" "+shareBody;
				}
				else {
					txtShare += " "+StringTable.strings[91];
					
					setLabel(0, StringTable.strings[83], 25, -1);
					setLabel(1, StringTable.strings[84], 0, 0);
				}
				
				txtShare += "\n";
				txtShare += StringTable.strings[107]+" "+trackTitle;				
				
				// The results block is added when at least one of the three names is non-blank.
				if ((nameA!=null&&!nameA.trim().equals(""))||
						(nameB!=null&&!nameB.trim().equals(""))||
						(nameC!=null&&!nameC.trim().equals(""))) {
					txtShare += "\n"+StringTable.strings[94]+" "+shareBody+"\n";
					
					if (nameA!=null&&!nameA.trim().equals(""))
						txtShare += "\n"+nameA+" : "+valueA;			
					if (nameB!=null&&!nameB.trim().equals(""))
						txtShare += "\n"+nameB+" : "+valueB;
					if (nameC!=null&&!nameC.trim().equals(""))
						txtShare += "\n"+nameC+" : "+valueC;
				}
				
				// Wrapped to contentWidth, so the text also uses the width the scrollbar would
				// take.
				addItem(new MultiLineLabel(TextWrapper.wrap(txtShare, DefaultFonts.font, contentWidth), DefaultFonts.font));
				
				break;
			case 36:
				menuMode = 1;
				
				String txtShareConfirm = StringTable.strings[95];
				txtShareConfirm += " "+StringTable.strings[92]+" "+shareSubject+" "+StringTable.strings[93]+" "+shareBody;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(txtShareConfirm, DefaultFonts.font, contentWidth), DefaultFonts.font));
				setLabel(1,  StringTable.strings[84], 0, 0);
				
				break;
			case 37:
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[96], DefaultFonts.font, contentWidth), DefaultFonts.font));
				setLabel(1, StringTable.strings[84], 0, 0);
				
				break;
			case 38:
				// Shown in place of sending, so the menu offers a form through command 27.
				active = false;
				menuMode = 1;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[98], DefaultFonts.font, contentWidth), DefaultFonts.font));
				
				setLabel(0, StringTable.strings[85], 27, -1);				
				setLabel(1, StringTable.strings[80], 0, 0);
				
				break;
			case 39:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[102] + "\n" + StringTable.strings[100], DefaultFonts.font, contentWidth), DefaultFonts.font));
				// The second argument true is passed to wrapText for the friend text only.
				addItem(new MultiLineLabel(TextWrapper.wrapText(friendText, DefaultFonts.font, contentWidth, true), DefaultFonts.font));
								
				setLabel(1, StringTable.strings[80], 0, 0);				
				break;
				
			case 40:
				menuMode = 1;
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[101], DefaultFonts.font, contentWidth), DefaultFonts.font));
				
				addItem(new MultiLineLabel(TextWrapper.wrapText(friendText, DefaultFonts.font, contentWidth, true), DefaultFonts.font));
				setLabel(1, StringTable.strings[80], 0, 0);
				
				break;
			case 41:
				menuMode = 1;
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[102], DefaultFonts.font, contentWidth), DefaultFonts.font));
				setLabel(0, StringTable.strings[85], 0, 0);
				
				break;
			case 42:
				menuMode = 1;
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[14], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				// Left key runs command 41 to open the browser; right key runs command 42, which
				// reloads images and shows menu 3.
				setLabel(0, StringTable.strings[78], 41, -1);
				setLabel(1, StringTable.strings[79], 42, -1);
				
				break;
			case 43:
				menuMode = 1;					
				
				String addressText = StringTable.strings[106] + RaceGame.wapUrl;
				// Row action 22 resumes the game when selected, though menu mode 1 records no row
				// actions.
				addItem(new MultiLineLabel(TextWrapper.wrap(addressText, DefaultFonts.font, availableWidth), DefaultFonts.font), 22);
				
				setLabel(1,  StringTable.strings[80], 0, 3);
				
				break;
			case 44:
				menuMode = 1;
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[13], DefaultFonts.font, availableWidth), DefaultFonts.font));
				
				// Left key runs command 43, sending the record by SMS to recordNumber.
				setLabel(0, StringTable.strings[78], 43, -1);
				setLabel(1, StringTable.strings[79], 42, -1);
				
				break;
			case 45:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[35], DefaultFonts.font, availableWidth), DefaultFonts.font));	
				
				// With wapUrl set, the label opens menu 42. Otherwise it runs command 42
				// directly, which reloads and shows menu 3.
				if (RaceGame.wapUrl!=null) {
					// With wapUrl set, the label opens menu 42. Otherwise it runs command 42
					// directly, which reloads and shows menu 3.
					setLabel(0, StringTable.strings[85], 0, 42);
				}
				else {				
					setLabel(0, StringTable.strings[85], 42, -1);
				}				
				break;
			case 46:
				menuMode = 1;
				ready = true;
				
				addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[36], DefaultFonts.font, availableWidth), DefaultFonts.font));	
				
				if (RaceGame.wapUrl!=null) {
					setLabel(0, StringTable.strings[85], 0, 42);
				}
				else {				
					setLabel(0, StringTable.strings[85], 42, -1);
				}									
				break;
			case 47:
				menuMode = 1;
				
				String strText = StringTable.strings[106] + RaceGame.siteUrl;
				// Page shown when the browser could not open siteUrl; the right key returns to the
				// main menu.
				addItem(new MultiLineLabel(TextWrapper.wrap(strText, DefaultFonts.font, availableWidth), DefaultFonts.font), 22);
				setLabel(1, StringTable.strings[80], 0, 0);
				break;
			default:
				break;
		}
		
		// Runs after each case so margins, totals, highlight and scrollbar match the new items.
		layoutItems();
	}
	
	/**
	 * Called once per frame with the elapsed milliseconds. In STATE_MENU it handles navigation and
	 * soft keys; a key that queues a command changes state, and the command runs on the following
	 * call.
	 */
	public final void update(long elapsedTime)
	{
		switch (state) {				
			case STATE_MENU:
				// Add activation delay
				if (input.isPressed(16)||input.isPressed(8)||input.isPressed(32)||input.isPressed(64)) {
					// A fresh press sets the timer to the 250 ms repeat limit, so the first step
					// is taken in this same call.
					frameTimer = 250;
				}
				
				// Add activation delay
				if (textInput==null) {
					// Skipped while text is being entered, so these keys do not trigger list
					// repeat then.
					if (input.isPressed(512)||input.isPressed(32768)||input.isPressed(2048)||input.isPressed(8192)) {
						frameTimer = 250;
					}
				}
				
				// Read navigation keys
				switch (menuMode) {
					// Rows are stepped one at a time and skipped until a valid row is found; the
					// search loops forever if no row qualifies.
					case 0:
						if (items.size()>0) {
							// In the track and colour menus each press of 32 or 2048 steps back
							// once, without repeat, and applies the choice at once.
							if (((menuId==2)||(menuId==5))&&
							    (input.isPressed(32)||input.isPressed(2048))) {
								// unhighlight
								unhighlightItem(selectedIndex[menuId]);
								
								boolean found = false;
								
								// Steps back with wrap from row 0 to the last row, skipping
								// invisible rows; no scrolling is done here.
								while (!found) {
									if (selectedIndex[menuId]>0) {
										selectedIndex[menuId]--;
									}
									else {
										selectedIndex[menuId]=items.size()-1;
									}
									
									found= ((Widget)(items.elementAt((selectedIndex[menuId])))).visible;
								}
								
								if (menuId==2) {
									// Changes the current track at once and drops the preview so
									// paint loads the new one.
									host.selectTrack(selectedIndex[menuId]);
									
									preview = null;
								}
								else if (menuId==5) {																												
									// selectedIndex counts rows in the same order as carColors
									// and strings 22 to 26. The modulo keeps the index inside the
									// colour table.
									RaceGame.carColor = carColors[selectedIndex[menuId]%carColors.length];
									// New preview for the new colour; drawCarPreview needs it
									// non-null.
									carPreview = Car.loadPreview(RaceGame.carColor);
								}
							}
							else if (menuId!=2&&menuId!=5&&
									(input.isHeld(8)||input.isPressed(8)||input.isHeld(512)||input.isPressed(512))) {
								// Key codes 8 and 512 step back, repeating every 250 ms while
								// held.
								frameTimer += elapsedTime;																							  
						
								if (frameTimer>=250) {
									frameTimer = 0;
								
									// unhighlight
									unhighlightItem(selectedIndex[menuId]);
									
									boolean found = false;
									
									// Move up until a selectable item is found
									while (!found) {
										// When everything fits, the index wraps and the scroll
										// stays as it is.
										if (totalHeight<=listHeight) {
											// Do not automatically scroll items
											
											if (selectedIndex[menuId]>0) {
												selectedIndex[menuId]--;
											}
											else {
												selectedIndex[menuId]=items.size()-1;
											}
										}
										else {
											if (selectedIndex[menuId]>0) {
												selectedIndex[menuId]--;
												
												// Automatically scroll selection to the top												
												int selectionPosition = 0;
												
												// Top edge of the new selection: the sum of heights
												// above it. With rows 20 high, row 3 starts at 60.
												for (int idx=0; idx<selectedIndex[menuId]; ++idx) {
													selectionPosition += ((Widget)(items.elementAt(idx))).height;
												}
												
												// Keeps one font line above the selection. With font
												// height 12 and row top 60, an offset above 48 is
												// cut to 48, and clamped at 0.
												if (scrollOffsets[menuId]>selectionPosition-DefaultFonts.fontHeight) {
													scrollOffsets[menuId] = selectionPosition-DefaultFonts.fontHeight;
													
													if (scrollOffsets[menuId]<0) {
														scrollOffsets[menuId] = 0;
													}
												}														
											}
											else {
												// Wrapping to the last row scrolls to the bottom.
												selectedIndex[menuId]=items.size()-1;
												
												// Automatically scroll selection to the bottom
												scrollOffsets[menuId] = totalHeight+DefaultFonts.fontHeight-listHeight;
												
												// Since fontHeight is positive this always caps to
												// totalHeight-listHeight, the bottom offset.
												if (scrollOffsets[menuId]>totalHeight-listHeight) {
													scrollOffsets[menuId] = totalHeight-listHeight;
												}
											}
										}
										
										// A row qualifies if it is not a spacer and is visible; in
										// menus 3, 7 and 34 also only from row 2 on, so the title
										// rows are never selected.
										found = (!(items.elementAt(selectedIndex[menuId]) instanceof BlankLayer))
												&((Widget)(items.elementAt((selectedIndex[menuId])))).visible 
												&(menuId!=7&&menuId!=3&&menuId!=34||selectedIndex[menuId]>=2);
									}
									
									// highlight
									highlightItem(selectedIndex[menuId]);										
												
									// Thumb position must follow the new scrollOffsets value.
									updateScrollBar();
								}
							}
											
							// Each press of 64 or 8192 steps the track or colour forward once,
							// wrapping from the last row to row 0.
							if (((menuId==2)||(menuId==5))&&(input.isPressed(64)||input.isPressed(8192))) {
								// unhighlight
								unhighlightItem(selectedIndex[menuId]);
								
								boolean found = false;
								
								while (!found) {
									if (selectedIndex[menuId]<items.size()-1) {
										selectedIndex[menuId]++;
									}
									else {
										selectedIndex[menuId]=0;
									}
									
									found= ((Widget)(items.elementAt((selectedIndex[menuId])))).visible;
								}
									
								if (menuId==2) {
									host.selectTrack(selectedIndex[menuId]);
									
									preview = null;
								}
								else if (menuId==5) {
									// Logs the new colour row.
									Log.write(" "+selectedIndex[menuId]);
									
									RaceGame.carColor = carColors[selectedIndex[menuId]%carColors.length];									
									carPreview = Car.loadPreview(RaceGame.carColor);
								}
							}
							else if (menuId!=2&&menuId!=5&&
									(input.isHeld(16)||input.isPressed(16)||input.isHeld(32768)||input.isPressed(32768))) {
								frameTimer += elapsedTime;
						
								if (frameTimer>=250) {
									frameTimer = 0;
								
									// unhighlight
									unhighlightItem(selectedIndex[menuId]);
									
									boolean found = false;
									
									// Move down until a selectable item is found
									while (!found) {
										if (totalHeight<=listHeight) {
											// Do not automatically scroll items
											
											if (selectedIndex[menuId]<items.size()-1) {
												selectedIndex[menuId]++;
											}
											else {
												selectedIndex[menuId]=0;
											}
										}
										else {
											if (selectedIndex[menuId]<items.size()-1) {
												selectedIndex[menuId]++;
												
												// Automatically scroll selection to the bottom
												int selectionPosition = 0;														
												// Sums through the selected row inclusive, giving
												// its bottom edge.
												for (int idx=0; idx<selectedIndex[menuId]+1; ++idx) {
													selectionPosition += ((Widget)(items.elementAt(idx))).height;
												}														
												
												// Keeps one font line below the selection. Bottom
												// edge 200, font 12, listHeight 150: an offset below
												// 62 becomes 62, capped at the bottom offset.
												if (scrollOffsets[menuId]+listHeight<selectionPosition+DefaultFonts.fontHeight) {
													scrollOffsets[menuId] = selectionPosition+DefaultFonts.fontHeight-listHeight;
													
													if (scrollOffsets[menuId]>totalHeight-listHeight) {
														scrollOffsets[menuId] = totalHeight-listHeight;
													}
												}
											}
											else {
												// Wrapping to the first row also scrolls to the top.
												selectedIndex[menuId]=0;
												scrollOffsets[menuId]=0;												
											}
										}				
										
										found = (!(items.elementAt(selectedIndex[menuId]) instanceof BlankLayer))
												&((Widget)(items.elementAt((selectedIndex[menuId])))).visible
												&(menuId!=7&&menuId!=3&&menuId!=34||selectedIndex[menuId]>=2);
									}
									
									// highlight
									highlightItem(selectedIndex[menuId]);									
												
									updateScrollBar();
								}
							}
						}
						break;
						
					case 1:
						// Scroll only if items require it
						if (items.size()>0&&totalHeight>listHeight) {
							// Text pages scroll 6 pixels every 50 ms while the back keys are held
							// or pressed.
							if (input.isHeld(8)||input.isPressed(8)||input.isHeld(512)||input.isPressed(512)) {
								frameTimer += elapsedTime;
								
								if (frameTimer>=50) {
									frameTimer = 0;
									
									// Scroll up
									if (scrollOffsets[menuId]>0) {
										// Clamped at 0 so the first line stays in place.
										scrollOffsets[menuId]-=6;
										
										if (scrollOffsets[menuId]<0) {
											scrollOffsets[menuId] = 0;
										}
									}	
									
									updateScrollBar();
								}																
							}
							
							if (input.isHeld(16)||input.isPressed(16)||
								input.isHeld(32768)||input.isPressed(32768)) {
								
								frameTimer += elapsedTime;
								
								if (frameTimer>=50) {
									frameTimer = 0;
									
									// Scroll down
									if (scrollOffsets[menuId]<totalHeight-1-listHeight) {
										// The largest offset is totalHeight-1-listHeight; with
										// total 300 and list 150 scrolling stops at 149.
										scrollOffsets[menuId]+=6;
										
										if (scrollOffsets[menuId]>totalHeight-1-listHeight) {
											scrollOffsets[menuId] = totalHeight-1-listHeight;
										}
									}	
									
									updateScrollBar();							
								}
							}
						}
						
						break;
					default:
						break;
				}
				
				// Update text input
				if (textInput!=null) {
					textInput.update(elapsedTime);
				}	
				else {
		    		// Only when no text field is active, holding 4096 keeps queueing the left
		    		// label action.
		    		if (input.isHeld(4096)) {
		    			activateLabel(0);
		    		}				
				}	
			
				// Soft keys
				if (input.isPressed(1)||input.isPressed(4)) {
					// Soft keys are read last, so a label command queued here runs on the next
					// update after this frame's navigation.
					activateLabel(0);
				}	
				
				if (input.isPressed(2)||input.isPressed(4194304)) {
					activateLabel(1);
				}				
								
				break;				
			case STATE_COMMAND:
				// Runs the stored command; a nested command 23 may call handleCommand again with
				// the row's action.
				handleCommand(pendingMethod, pendingParam);
				
				// Commands that send an SMS clear ready first. The screen then stays in
				// STATE_WAIT, painting strings[87], until ready is set again. showMenu does that
				// for menus 0, 13 to 16, 21 to 24, 39, 45 and 46.
				if (ready) {
					// Commands that send an SMS clear ready first. The screen then stays in
					// STATE_WAIT, painting strings[87], until ready is set again.
					state = STATE_MENU;
				}
				else {
					state = STATE_WAIT;
				}
				
				break;
			case STATE_WAIT:
				// Nothing else is checked while waiting; keys are ignored until ready returns.
				if (ready) {
					state = STATE_MENU;
				}
				
				break;
			default:
				break;
		}		
	}
	
	/**
	 * Thumb first, then the outer border in colorBlack and an inner border in the background
	 * colour; uses geometry from updateScrollBar.
	 */
	private void drawFrame(final Graphics g)
	{
		 g.setColor(colorHighlight);
		 // The thumb sits two pixels inside the box and moves down by scrollOffsetPx.
		 g.fillRect(boxX+2, boxY+2+scrollOffsetPx, boxWidth-3, thumbHeight+1);		 
		 
		 g.setColor(colorBlack);
		 g.drawRect(boxX, boxY, boxWidth-1, boxHeight-1);
		 
		 g.setColor(0xf9f2f2);
		 g.drawRect(boxX+1, boxY+1, boxWidth-3, boxHeight-3);
	}
	
	/**
	 * Draws the two soft-key texts on the bottom line, left-aligned at x 2 and right-aligned at x
	 * 130.
	 */
	private void drawLabels(final Graphics g) {
		g.setFont(DefaultFonts.font);
		if (labels[0]!="") {
			g.setColor(0xff0000);
			g.drawString(labels[0], 2, 175, Graphics.LEFT|Graphics.BOTTOM); 
		}
						
		if (labels[1]!="") {
			g.setColor(0xff0000);			
			g.drawString(labels[1], 130, 175, Graphics.RIGHT|Graphics.BOTTOM);
		}
	}
	
	// Draws a box behind the car preview at the specified location
	public final int drawCarPreview(final Graphics g, int dx, int dy, int anchor) {
		// Draws a grey box with light top and bottom lines behind carPreview, then the car itself,
		// and returns the car height so the caller can move below it. The box is centred on the
		// image centre, which depends on the anchor.
		int x0 = 0;
		int y0 = 0;
		
		int wx = carPreview.getWidth();
		int wy = carPreview.getHeight();
		
		// Box is six car widths, at most 112, and three car heights tall.
		int flagWidth = wx*6;		
		
		if (flagWidth>112) {
			flagWidth = 112;
		}
		
		int flagHeight = wy*3;		
		
		if ((anchor&Graphics.LEFT)>0) {
			// Converts the anchor point to the image's centre x, so the box can be centred on it.
			x0 = dx+wx/2;
		}
		else if ((anchor&Graphics.HCENTER)>0) {
			x0 = dx;
		}
		else if ((anchor&Graphics.RIGHT)>0) {
			x0 = dx-wx/2;
		}
		
		// Center offset again
		x0 = x0-flagWidth/2;
		
		// Same conversion for y. With a car 10 high anchored at top y 58, the centre is 63 and a
		// 30-high box runs from 48 to 78.
		if ((anchor&Graphics.TOP)>0) {
			y0 = dy+wy/2;
		}
		else if ((anchor&Graphics.VCENTER)>0) {
			y0 = dy;		
		}
		else if ((anchor&Graphics.BOTTOM)>0) {
			y0 = dy-wy/2;
		}
		
		// Example with a 20 by 10 car at x 66: 120 is capped to 112, so the box spans x 10 to 122.
		y0 = y0-flagHeight/2;
		
		g.setColor(0x60605d);
		g.fillRect(x0, y0, flagWidth, flagHeight);												
		
		// Draw border
		g.setColor(0x9f9f9f);
		
		// Top and Bottom line
		g.drawLine(x0, y0, x0+flagWidth,y0);
		// Only horizontal border lines are drawn; the sides stay open.
		g.drawLine(x0, y0+flagHeight,x0+flagWidth,y0+flagHeight);
		
		g.drawImage(carPreview, dx, dy, anchor);
		
		// Returns only the image height, though the box reaches further.
		return wy;		
	}
	
	/**
	 * Clears the full screen, then draws by state. In STATE_MENU, menus 5 and 2 have their own
	 * complete layouts and return early; other list menus draw logo and flag behind the list; text
	 * pages go straight to the list, scrollbar, text field and labels.
	 */
	public final void paint(final Graphics g)
	{
		g.setClip(0, 0, 132, 176);
		
		// Paint background
		g.setColor(0xf9f2f2);
		g.fillRect(0,0, 132, 176);	
		
		switch (state) {
		case STATE_MENU: 
		{
			// Logo and flag backgrounds are drawn only for list menus.
			if (menuMode==0) {				
				if (menuId==5) {
					// Text layout starts one font line below the logo, and never above y 58.
					int nextTextY = DefaultFonts.fontHeight;
					if (logo!=null) {
						g.drawImage(logo, 66, 0, Graphics.HCENTER|Graphics.TOP);
						nextTextY += logo.getHeight();
					}
					
					if (flag!=null) {
						// Calculate available space
						int flag_y = 88-flag.getHeight()/2;
						
						// The flag is centred at y 88 unless its top would overlap the logo; a
						// 100-high flag under a 40-high logo gets its top at 40.
						if (flag_y<nextTextY) {
							g.drawImage(flag, 66, nextTextY, Graphics.TOP|Graphics.HCENTER); 
						}
						else {
							g.drawImage(flag, 66, 88, Graphics.VCENTER|Graphics.HCENTER);
						}
					}
					
					if (nextTextY<58) {
						nextTextY = 58;
					}
					
					// drawCarPreview returns the car height, which is added to the text position.
					nextTextY += drawCarPreview(g, 66, nextTextY, Graphics.TOP|Graphics.HCENTER);					
					g.setFont(DefaultFonts.font);
					nextTextY += DefaultFonts.fontHeight;					
					
					int carColorIndex = 0;
					// Matches carColor to its row; an unmatched colour uses index 0.
					for (int idx=0; idx<carColors.length; ++idx) {
						if (carColors[idx]==RaceGame.carColor) {
							carColorIndex = idx;
							break;
						}
					}	
					
					// Colour names sit at strings 22 to 26 in carColors order. An unmatched
					// carColor shows index 0, and the previous and next names wrap around
					// the table.
					String txtColorSelect = " "+StringTable.strings[22+carColorIndex];
					// Colour names sit at strings 22 to 26 in carColors order. An unmatched
					// carColor shows index 0, and the previous and next names wrap around the
					// table.
					g.setColor(0);
					g.drawString(txtColorSelect, 66, nextTextY, Graphics.TOP|Graphics.HCENTER);
					
					String txtNormalColor;
					
					if (carColorIndex!=0) {
						txtNormalColor = "<-  "+StringTable.strings[22+carColorIndex-1];
					}
					else {
						txtNormalColor = "<-  "+StringTable.strings[22+carColors.length-1];
					}
					
					g.setColor(0);
					// Previous colour on the line above the soft keys, next colour one line higher
					// on the right.
					g.drawString(txtNormalColor, 2, 176-DefaultFonts.fontHeight, Graphics.LEFT|Graphics.BOTTOM);
					
					String txtNextColor = StringTable.strings[22+(carColorIndex+1)%(carColors.length)]+"  ->";
					
					g.setColor(0);
					g.drawString(txtNextColor, 130, 176-DefaultFonts.fontHeight*2, Graphics.RIGHT|Graphics.BOTTOM);	
					
					drawLabels(g);
					// Returns before the common list drawing, so menu 5 rows are never drawn.
					return;
				}
				else if (menuId==2) {
					// Lazy load after close while paused
					if (preview==null) {
						// A missing preview image leaves preview null, and the layout below does
						// without it.
						try {
							preview = Image.createImage("/preview"+DefaultFonts.tracks[RaceGame.getCurrentTrack()]+".png");
						} catch (Exception e) {
						}
					}
					
					int nextTextY = 0;
					
					if (logo!=null) {
						if (preview==null) {
							g.drawImage(logo, 66, 0, Graphics.HCENTER|Graphics.TOP);
							nextTextY = 0+logo.getHeight();
						}
						else if ((176-logo.getHeight()-preview.getHeight())>DefaultFonts.fontHeight*4) {
							g.drawImage(logo, 66, 0, Graphics.HCENTER|Graphics.TOP);
							int previewY = 0+logo.getHeight();
							
							g.drawImage(preview, 66, previewY, Graphics.HCENTER|Graphics.TOP);
							nextTextY = previewY+preview.getHeight();
						}
						else {
							// Otherwise the preview replaces the logo at the top.
							g.drawImage(preview, 66, 0, Graphics.HCENTER|Graphics.TOP);
							nextTextY = 0+preview.getHeight();
						}
					}
					else if (preview!=null) {
						g.drawImage(preview, 66, 0, Graphics.HCENTER|Graphics.TOP);
						nextTextY = 0+preview.getHeight();
					}
										
					g.setFont(DefaultFonts.font);
					
					// Calculate available space
					if (nextTextY<58) {
						nextTextY = 58;
					}
					
					String extraLine;
					// Painting menu 2 needs flagImages to be non-null, so loadImages must have run
					// since the last unloadImages. A track without a loaded flag gets its name
					// text from strings[4+track] instead of the image.
					if (flagImages[RaceGame.getCurrentTrack()]==null) {						
						// Painting menu 2 needs flagImages to be non-null, so loadImages must have
						// run since the last unloadImages. A track without a loaded flag gets its
						// name text from strings[4+track] instead of the image.
						extraLine = StringTable.strings[3]+" "+StringTable.strings[4+RaceGame.getCurrentTrack()];						
					}
					else {
						extraLine = StringTable.strings[3];
					}
					
					// The flag is placed 4 pixels after the measured text.
					int flagOffset = DefaultFonts.font.stringWidth(extraLine);	
					
					g.setColor(0);
					g.drawString(extraLine, 2, nextTextY, Graphics.LEFT|Graphics.TOP);
					
					// Draw flag icon
					if (flagImages[RaceGame.getCurrentTrack()]!=null) {
						g.drawImage(flagImages[RaceGame.getCurrentTrack()], flagOffset+4, nextTextY,  Graphics.LEFT|Graphics.TOP);
					}
					
					nextTextY += DefaultFonts.fontHeight;
					
					// Draw best time
					String txtConnect = StringTable.strings[9] + " "+GameEngine.formatTime(RaceGame.lapBest);								
					
					g.setColor(0);
					g.drawString(txtConnect, 2, nextTextY, Graphics.LEFT|Graphics.TOP);					
					
					String txtPrev = "<-  "+RaceGame.previousTrackName();
					
					g.setColor(0);
					g.drawString(txtPrev, 2, 176-DefaultFonts.fontHeight, Graphics.LEFT|Graphics.BOTTOM);
					
					String txtNext = RaceGame.nextTrackName()+"  ->";
					
					g.setColor(0);
					g.drawString(txtNext, 130, 176-DefaultFonts.fontHeight*2, Graphics.RIGHT|Graphics.BOTTOM);
					
					drawLabels(g);
					// Returns before the list drawing, so menu 2 rows show only through this
					// summary.
					return;
				}
		
				int dy = 0;
				
				if (logo!=null) {
					g.drawImage(logo, 66, 0, Graphics.HCENTER|Graphics.TOP);
					dy += logo.getHeight();
				}
				
				if (flag!=null) {
					// Calculate available space
					int flag_y = 88-flag.getHeight()/2;
					
					if (flag_y<dy) {
						g.drawImage(flag, 66, dy, Graphics.TOP|Graphics.HCENTER); 
					}
					else {
						g.drawImage(flag, 66, 88, Graphics.VCENTER|Graphics.HCENTER);
					}
				}
				
			}			
			
			// Clip to the list area
			g.setClip(0, topMargin, 132, listHeight);
			
			// Runs for text pages and for list menus other than 2 and 5.
			int dy = 0;
			int offset_y = 0;
			
			// Center lists if no scrolling is needed
			if (totalHeight<listHeight) {
				// Short lists are centred: list height 150 and total 90 give a 30-pixel shift.
				offset_y = (listHeight-totalHeight)/2;
			}
			
			for (int j=0; j<items.size(); ++j) {				
				Widget item = (Widget)(items.elementAt(j));
				
				// Skip spacers and items outside the list area
				if (!(item instanceof BlankLayer) && item.overlaps(topMargin+offset_y+(dy-scrollOffsets[menuId]),topMargin,listHeight)) {
					// Row top on screen: list top plus centring shift plus the sum of heights
					// above it, minus the scroll offset.
					int item_y = topMargin+offset_y+(dy-scrollOffsets[menuId]);
					
					if (menuMode==0) {
						// Draw highlight box
						if (selectedIndex[menuId] == j) {
							// Highlight fill covers the full width, inset one pixel at top and
							// bottom.
							g.setColor(0xffff00);
							g.fillRect(0, item_y+1, 132, item.height-2);
						}
						
						int drawOffsetX = leftMargin;
						
						if (menuId==6) {
							// Menu 6 rows use the flag of the same index and shift the text right
							// by the flag width.
							if (flagImages[j]!=null) {
								drawOffsetX += flagImages[j].getWidth();
								g.drawImage(flagImages[j], drawOffsetX-5, item_y+item.height/2, Graphics.VCENTER|Graphics.RIGHT);
							}
						}
						else if (menuId==0) {
							if (selectedIndex[menuId] == j) {
								// The icon index is the row index; rows past the table or with a
								// null slot get no icon and no shift.
								if (iconsSelected!=null&&j<iconsSelected.length&&iconsSelected[j]!=null) {									
									// Reserves the widest icon width; the icon centre is half of
									// that minus 2 before the text start.
									drawOffsetX += iconHalfWidth*2;
									g.drawImage(iconsSelected[j], drawOffsetX-iconHalfWidth-2, item_y+item.height/2, Graphics.HCENTER|Graphics.VCENTER);
								}
							}
							else {
								if (iconsNormal!=null&&j<iconsNormal.length&&iconsNormal[j]!=null) {
									drawOffsetX += iconHalfWidth*2;
									g.drawImage(iconsNormal[j], drawOffsetX-iconHalfWidth-2, item_y+item.height/2, Graphics.HCENTER|Graphics.VCENTER);
								}
							}
						}						
						
						item.draw(g, drawOffsetX, item_y, Graphics.TOP|Graphics.LEFT);	
					}
					else {
						// Text pages are centred on textX.
						item.draw(g, textX, topMargin+offset_y+(dy-scrollOffsets[menuId]), Graphics.HCENTER|Graphics.TOP);
					}					
				}
				
				// Advances for every item, including skipped and off-screen ones, so positions
				// stay right.
				dy += item.height;
			}			
			
			// Clip reset so scrollbar, text field and labels can draw outside the list area.
			g.setClip(0,0,132, 176);		
						
			if (totalHeight>listHeight) {
				drawFrame(g);
			}
			
			if (textInput!=null) {
				// Text field is drawn centred just above the soft-key line.
				textInput.draw(g, 66, 159, Graphics.BOTTOM|Graphics.HCENTER);
			}
			
			// Draw labels last
			drawLabels(g);
			
			break; 
		}
		case STATE_COMMAND:
		case STATE_WAIT:
			g.setColor(0);
			// Same text for running commands and for waiting on ready.
			g.drawString(StringTable.strings[87], 66, 88, Graphics.HCENTER|Graphics.TOP);
			
			return;
		default:
			break;
		}			
	}
	
	// Queues a command to run on the next update
	public final void queueCommand(int method, int param)
	{	
		  // Only one command is held; a second call before the next update replaces the first.
		  pendingMethod = method;
		  pendingParam = param;
		  // The command does not run here. It runs on the next update, in STATE_COMMAND, so it never
		  // runs inside the key handling that queued it.
		  state = STATE_COMMAND;
	}
	
	/**
	 * Runs one command by number. Most cases change game state through host or RaceGame and then
	 * call showMenu; SMS cases clear ready first; numbers without a case do nothing, which makes
	 * -1 row actions inert.
	 */
	private void handleCommand(final int method, final int param) {
		 switch (method) {
			case 0:
				// Command 0 opens menu param; most label and row actions use it.
				showMenu(param);
				return;
			case 1:
                host.startRace();
				return;
			case 2:	
				host.commitLapTime();				
                // Images are dropped after the lap time is kept or discarded. Without recordNumber
                // they are reloaded at once with ambience 0; with it, menu 44 is shown unloaded.
                unloadImages();
				// Images are dropped after the lap time is kept or discarded. Without recordNumber
				// they are reloaded at once with ambience 0; with it, menu 44 is shown unloaded.
				if (RaceGame.recordNumber!=null) {
					showMenu(44);
					return;
				}
                loadImages(0);
				showMenu(3);
				return;
			case 3:
				host.discardLapTime();
                unloadImages();
				if (RaceGame.recordNumber!=null) {
					showMenu(44);
					return;
				}
                loadImages(0);
				showMenu(3);
				return;
			case 4:
  				host.startReplay();
				return;
			case 5:
  				host.startGhostRace();
				return;
			case 6:
                // Param is the track index from the menu 6 row.
                host.selectTrack(param);
				showMenu(7);
				return;
			case 7:
                host.clearBestTime();
				showMenu(6);
				return;
			case 8:
				// downloadRecord's result picks the success or failure page.
				if (host.downloadRecord())   {
					showMenu(9);
				}				
				else {
					showMenu(10);
				}
				return;
			case 9:
				// Cleared before sending so the next update enters STATE_WAIT.
				ready = false;
                SmsSender.sendSms(
                        new SmsStatusReporter(this, 13, 14),
                        RaceGame.smsPrefix + " " + RaceGame.getUserId() + " " + RaceGame.getUserKey() + " "
							+ RaceGame.getCurrentTrack() + " "
							+ ~(host.getCurrentBestTime()) + " "
							+ RaceGame.checksumPair(RaceGame.getCurrentTrack(), host.getCurrentBestTime()),
							shareBody);
				return;
			case 10:
				if (host.uploadRecord()) {
					showMenu(15);
				}				
				else {
					showMenu(16);
				}
				return;
			case 11:
				registering = true;
				showMenu(18);
	  			return;
			case 12:
				// Empty or missing text leaves everything as is and the menu stays.
				if (textInput!=null&&textInput.text.length()>0) {					
					enteredKey = textInput.text;
					
					textInput = null;
					
					// registering is set by command 11 and cleared by command 15. It decides
					// whether the entered key is stored and leads to the main menu, or leads on to
					// menu 20.
					if (registering==false) {
						// registering is set by command 11 and cleared by command 15. It decides
						// whether the entered key is stored and leads to the main menu, or leads
						// on to menu 20.
						RaceGame.setUserKey(enteredKey);
						showMenu(0);
						return;
					}
					showMenu(20);
				}
				break;
			case 13:
				ready = false;
				RaceGame.setUserId(newName);
				RaceGame.setUserKey(enteredKey);
				
				String cksource = RaceGame.getUserId() + RaceGame.getUserKey();
				// CRC-32 over the id and key joined as one string, with getBytes using the
				// platform default charset.
				int crc = Crc32.crc(cksource.getBytes(), 0, cksource.getBytes().length);
				
                SmsSender.sendSms(
                        new SmsStatusReporter(this, 21, 22),
                        RaceGame.loginPrefix + " " + RaceGame.getUserId() + " " + RaceGame.getUserKey() + " " + crc,
                        	shareBody);
				return;
			case 14:
				// Direct login with the name and key kept by commands 29 and 12.
				if (host.login(newName, enteredKey)) {					
					showMenu(23);
				}
				else {
					showMenu(24);
				}
				return;
            case 15:
            	registering = false;                    
                showMenu(18);
                return;
            case 16:
            	// Each toggle flips one setting and rebuilds menu 25 so its row shows the new
            	// value.
            	host.setSimpleControls(!host.getSimpleControls());
            	showMenu(25);
            	return;
            case 17:
            	host.setGhostEnabled(!host.getGhostEnabled());
            	showMenu(25);
            	return;
            case 18:
            	RaceGame.effectsEnabled = !RaceGame.effectsEnabled;
            	showMenu(25);
            	return;
            case 19:
                RaceGame.musicEnabled = !RaceGame.musicEnabled;
                
                // Switching music on always starts ambience 0 and records it; switching off
                // unloads whatever ambienceId holds.
                if (RaceGame.musicEnabled) {
                    host.musicPlayer.loadPlayer(0);
                    host.musicPlayer.play(0, -1);
                    
                    RaceGame.ambienceId = 0;
                }
                else {
                    host.musicPlayer.unload(RaceGame.ambienceId);
                }
                
            	showMenu(25);
            	return;
            case 20:
            	RaceGame.showTurnIndicator = !RaceGame.showTurnIndicator;
            	showMenu(25);
            	return;
            case 21:
            	host.exitRace();
            	return;
			case 22:
				host.resume(false);
				return;
            case 23:
            	// Runs the action stored for the selected row; this is how left labels with
            	// command 23 act on the current selection.
            	int[] action = (int[])(itemActions.elementAt(selectedIndex[menuId]));
            	handleCommand(action[0], action[1]);
            	return;
            case 24:
            	input.quit(); 
            	return;
            case 25:
            	ready = false;
            	// Share SMS with subject and body; ready stays false until a result menu sets it.
            	SmsSender.sendSms(new SmsStatusReporter(this, 37, 36), shareSubject, shareBody);
            	return;
            case 26:
            	// When noSmsText is set, menu 40 is shown instead of sending an SMS.
            	if (RaceGame.noSmsText!=""&&RaceGame.noSmsText!=null) {						
					 // When noSmsText is set, menu 40 is shown instead of sending an SMS.
					 showMenu(40);
					 return;
				}
				ready = false;
	            SmsSender.sendSms(
	            		new SmsStatusReporter(this, 0, 39),
	                    friendText, host.message);
            	return;
            case 27:
            	TextInputForm f = new TextInputForm(
            		host,
            		StringTable.strings[97],
            		StringTable.strings[99],
            		"",13,
            		true);           		
            	
            	// Switches the display to a separate form; this screen keeps its state and menu.
            	Display.getDisplay(input.midlet).setCurrent(f);
            	return;
            case 29:
            	if (textInput!=null&&textInput.text.length()>0) {
					// Takes the name, stores it as the user id and moves on to key entry in menu
					// 19.
					newName = textInput.text;					
					textInput = null;
					RaceGame.setUserId(newName);					
					showMenu(19);
					return;
				}
                break;
            case 30:
            	RaceGame.vibrationEnabled = !RaceGame.vibrationEnabled;
            	showMenu(25);
            	return;
            case 41:
            	 if  (PlatformUtil.isSupported()) { 
 					// Return code 0 goes to menu 3, 1 requests quit, 3 shows menu 43, and other
 					// codes leave the menu unchanged.
 					int retCode = PlatformUtil.openUrl(input.midlet,RaceGame.wapUrl);
 					Log.write("Browser request code: "+retCode);
 					
 					switch (retCode) {
 						case 0:
 							showMenu(3);
 							break;
 						case 1:
 							input.quit();
 							break;
 						case 3:
 							showMenu(43);
 							break;
 						default:
 							break;
 					}
 				}
 				else {
 					showMenu(3);
 				}            	 
           	
            	// loadImages(0) runs after every branch here, including after quit has been
            	// requested.
            	loadImages(0);
            	// loadImages(0) runs after every branch here, including after quit has been
            	// requested.
            	return;
            case 42:
            	// Reloads images dropped by command 2 or 3 before showing menu 3.
            	loadImages(0);
                showMenu(3);
                return;
            case 43:
				ready = false;
				
	            // Sends track and best time to recordNumber; result menus 45 and 46 set ready
	            // again.
	            SmsSender.sendSms(
	            		new SmsStatusReporter(this, 45, 46),
	                    RaceGame.recordPrefix + " " + RaceGame.getCurrentTrack() + " " + host.getCurrentBestTime(),
	                    RaceGame.recordNumber);
        		 return;
            case 45:
				 if  (PlatformUtil.isSupported()) {
				 	// Same return code handling as command 41, leading to menus 0 and 47 and
				 	// without reloading images.
				 	int retCode = PlatformUtil.openUrl(input.midlet,RaceGame.siteUrl);
				 	Log.write("Browser request code: "+retCode);
				 	
				 	switch (retCode) {
				 		case 0:
				 			showMenu(0);
				 			break;
				 		case 1:
				 			input.quit();
				 			break;
				 		case 3:
				 			showMenu(47);
				 			break;
				 		default:
				 			break;
				 	}
				 	
				 	return;
				 }
				 // Without platform support the site address is shown as text.
				 showMenu(47);
                return;
            default:
            	break;
        }
	}
	
	private void setLabel(int pos, String newLabel, final int method, final int param) {
		// Both labels are reset by clearItems before each menu sets its own.
		labels[pos] = newLabel;
		labelActions[pos] = method;
		labelArgs[pos] = param;
	}

	private void activateLabel(int pos) {
		// Empty labels are inactive, so a menu that sets only one key leaves the other dead.
		if (labels[pos]!="") {
			queueCommand(labelActions[pos], labelArgs[pos]);
		}
	}
	
	private void updateScrollBar() {
		if (totalHeight>listHeight) {
			// Scales pixels to the box interior of boxHeight-3. Box 150, total 300, list 150,
			// offset 75: thumb top 75*147/300 = 36 and thumb height 150*147/300 = 73, using
			// integer division.
			scrollOffsetPx = scrollOffsets[menuId]*(boxHeight-3)/totalHeight;
			thumbHeight = listHeight*(boxHeight-3)/totalHeight;	
		}
		else {
			scrollOffsetPx = 0;
			// A fitting list gets a full-length thumb, though drawFrame is called only when the
			// list overflows.
			thumbHeight = boxHeight-3;
		}
	}
	
	private void highlightItem(int idx) {
		// Casts to FontLabel, so the selected row must be a label; the navigation loops never stop
		// on a BlankLayer.
		FontLabel f = ((FontLabel)(items.elementAt(idx)));		 		
		f.setColors(0xff0000,-1);
	}
	
	private void unhighlightItem(int idx) {
		// Restores colour 0, the normal text colour used by refreshItemColors.
		FontLabel f = ((FontLabel)(items.elementAt(idx)));
		f.setColors(0,-1);
	}
	
	private void refreshItemColors() {		
		for (int idx=0; idx<items.size(); ++idx) {
			if ((items.elementAt(idx) instanceof BlankLayer)) {
				continue;
			}
			
			FontLabel f = ((FontLabel)(items.elementAt(idx)));
			
			// Invisible rows get colour 0x404040 directly in color. Visible rows get colour 0
			// through setColors.
			if (f.visible==true) {
				f.setColors(0,-1);
			}
			else {
				// Invisible rows get colour 0x404040 directly in color. Visible rows get colour 0
				// through setColors.
				f.color = 0x404040;
			}
		}
	}
	
	private void clearItems() {
		// Resets width and centre before the next menu adds items, so wrapping uses the full
		// content width without the scrollbar gap.
		availableWidth = contentWidth;
		
		boxX = 132-boxWidth;
		// Half of availableWidth via shift right by one.
		textX = leftMargin+(availableWidth>>1);
		
		// Clear existing items
		items.setSize(0);
		// Row actions are cleared with the items so indexes stay paired.
		itemActions.setSize(0);
		
		// Reset labels for use
		setLabel(0, "", -1, -1 );
		// Labels start empty so a menu that sets one label leaves the other off.
		setLabel(1, "", -1, -1 );		
		
		// Set current mode to item/no mode
		menuMode = -1;
	}
	
	private void layoutItems() {
		if (menuMode==0) {
			// List menus get a 22-pixel margin for icons and flags and start below the logo when
			// one is loaded.
			leftMargin = 22;
			
			if (logo!=null) {
				topMargin = logo.getHeight();
			}
			else {
				topMargin = 2;
			}
		}
		else {
			topMargin = 2;
			leftMargin = 2;
		}
		
		contentWidth = 132-leftMargin;
		// Layout must be redone after margins change, since list height and box depend on
		// topMargin.
		listHeight = 176-DefaultFonts.fontHeight-topMargin;
		boxY = topMargin;
		boxHeight = listHeight;
		
		totalHeight = 0;
		maxItemWidth = 0;
		
		// Calculate total height and widest item
		for (int j=0; j<items.size(); ++j) {
			// Sums heights for scrolling and centring and tracks the widest item.
			Widget item = (Widget)(items.elementAt(j));
			
			totalHeight += item.height;			
			
			if (item.width>maxItemWidth) {
				maxItemWidth = item.width;
			}
		}
	
		// Leave room for the scrollbar if the list does not fit
		if (totalHeight<=listHeight) {
			// The scrollbar gap is taken only when the list overflows.
			availableWidth = contentWidth;						
		}
		else {
			availableWidth = contentWidth-boxWidth-spacing;
		}
		
		textX = leftMargin+(availableWidth>>1);
		
		// Reset item colors
		refreshItemColors();
		
		if (menuMode==0) {				
			// Highlight the current selection
			if (items.size()>0) {
				// Colours are reset first, then the stored selection is set red.
				highlightItem(selectedIndex[menuId]);
			}
			
			if (scrollOffsets[menuId]<0) {
				// Scroll the selection into view
				if (totalHeight>listHeight) {
					// Runs only when the stored offset is negative: scrolls so the selection sits
					// one font line below the top, clamped between 0 and the bottom offset.
					int selectionPosition = 0;
					
					for (int idx=0; idx<selectedIndex[menuId]; ++idx) {
						selectionPosition += ((Widget)(items.elementAt(idx))).height;
					}
					
					scrollOffsets[menuId] = selectionPosition-DefaultFonts.fontHeight;
					
					if (scrollOffsets[menuId]<0) {
						scrollOffsets[menuId] = 0;
					}
					
					if (scrollOffsets[menuId]>totalHeight-listHeight) {
						scrollOffsets[menuId] = totalHeight-listHeight;
					}				
				}
				else {
					scrollOffsets[menuId] = 0;
				}								
			}
		}
				
		if (menuMode==1) {	
			// Text pages always open at the top.
			scrollOffsets[menuId] = 0;
		}
		
		// Update scrollbar
		updateScrollBar();						
	}	

	private void addItem(final Widget newItem, final int method, final int param) {
		// Row actions are kept only outside text pages, so itemActions indexes match items in list
		// menus.
		if (menuMode!=1) {
			if (itemActions==null) {
				itemActions = new Vector();
			}
			
			// Stored as {method, param}, read back by command 23.
			final int[] extra = new int[] {
					method,
					param
				};
			
			itemActions.addElement(extra);
		}
		
		items.addElement(newItem);
	}
	
	private void addItem(final Widget newItem, final int method) {
		// Single-action rows pass -1 as param; commands such as 8, 22 and 45 ignore it.
		addItem(newItem, method, -1);
	}
	
	private void addItem(final Widget newItem) {
		if (menuMode!=1) {
			// In list menus a row without action still gets {-1, -1} so later rows keep matching
			// indexes.
			addItem(newItem, -1,-1);
		}
		else
			items.addElement(newItem);
	}

}
