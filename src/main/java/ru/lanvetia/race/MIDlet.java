/*
 * Starts the race game: the constructor builds the game view and makes it current, copies the
 * application properties into static fields on MenuScreen and RaceGame, turns SMS and HTTP sending
 * on or off from Send-Mode, logs the result and finally starts the game thread. destroyApp saves
 * game data before the MIDlet ends.
 */
package ru.lanvetia.race;

import javax.microedition.lcdui.Display;

import unnamed.GameThread;
import unnamed.GameView;
import unnamed.Log;
import unnamed.MenuScreen;
import unnamed.RaceGame;

public class MIDlet extends javax.microedition.midlet.MIDlet {
	
	public GameView gameView;
	public GameThread gameThread;
	private static MIDlet instance;
	
	public MIDlet() {
		Log.init(this, true, 10000);
		
		// Assigned before the view is created, so getDisplay() works from here on.
		instance = this;
		
		gameView = new GameView(this);
		Display.getDisplay(this).setCurrent(gameView);
		
		MenuScreen.shareSubject = getAppProperty("Code");
		MenuScreen.shareBody = getAppProperty("Short-Number");
		MenuScreen.trackTitle = getAppProperty("Payment-Text");
		MenuScreen.nameA = getAppProperty("Game1-Name");
		MenuScreen.valueA = getAppProperty("Game1-Code");
		MenuScreen.nameB = getAppProperty("Game2-Name");
		MenuScreen.valueB = getAppProperty("Game2-Code");
		MenuScreen.nameC = getAppProperty("Game3-Name");
		MenuScreen.valueC = getAppProperty("Game3-Code");
		RaceGame.noSmsText = getAppProperty("No-SMS");
		MenuScreen.friendText = getAppProperty("Friend-Text");
		RaceGame.smsPrefix = getAppProperty("SMS-Prefix");
		RaceGame.loginPrefix = getAppProperty("Login-Prefix");
		RaceGame.activate(getAppProperty("Login"),getAppProperty("Password"));
		RaceGame.wapUrl = getAppProperty("wap");
		RaceGame.recordPrefix = getAppProperty("Record-Prefix");
		RaceGame.recordNumber = getAppProperty("Record-Number");
		RaceGame.siteUrl = getAppProperty("SiteURL");
		
		String sMode = getAppProperty("Send-Mode");
		// A missing or unrecognised Send-Mode leaves both flags at their current values. "SMS"
		// clears only httpEnabled, "HTTP" clears only smsEnabled, and "DISABLE" clears both.
		if(sMode != null){
			if (sMode.compareTo("SMS") == 0) {	
            	RaceGame.httpEnabled = false;
            } else if (sMode.compareTo("HTTP") == 0) {
            	RaceGame.smsEnabled = false;
            } else if (sMode.compareTo("DISABLE") == 0){
            	RaceGame.smsEnabled = false;
            	RaceGame.httpEnabled = false;
            }
		}
		
		// These messages log the flags after Send-Mode has been applied, including any values
		// RaceGame set before.
		if(RaceGame.smsEnabled){
			Log.write("SMS: Enable");
		} else {
			Log.write("SMS: Disable");
		}
		
		if(RaceGame.httpEnabled){
			Log.write("HTTP: Enable");
		} else {
			Log.write("HTTP: Disable");
        }
		
		// The thread is started last, so every property and flag above is already set when its
		// first update runs.
		gameThread = new GameThread(gameView);
		gameThread.start();
	}
	public static final Display getDisplay(){ return(Display.getDisplay(instance)); }
	/**
	 * Both do nothing; pausing is done by the view's hideNotify and showNotify, which close and
	 * reopen the thread's draw gate.
	 */
	public final void startApp() {}
	public final void pauseApp() {}
	/**
	 * GameView.quit also ends here, so that exit path saves game data too; the unconditional flag
	 * is not used.
	 */
	public final void destroyApp(boolean unconditional){
		gameView.saveGameData();
		notifyDestroyed();
	}
}
