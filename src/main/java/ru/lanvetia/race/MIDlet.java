package ru.lanvetia.race;

import javax.microedition.lcdui.Display;

import unnamed.GameThread;
import unnamed.GameView;
import unnamed.Log;
import unnamed.MenuScreen;
import unnamed.RaceGame;

/**
 * Any attribute missing from the descriptor comes back from getAppProperty as null and is stored
 * as null.
 */
public class MIDlet extends javax.microedition.midlet.MIDlet {
	
	public GameView gameView;
	public GameThread gameThread;
	private static MIDlet instance;
	
	public MIDlet() {
		Log.init(this, true, 10000);
		
		// Set before anything else so that getDisplay() has an instance to use.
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
		RaceGame.statusText = getAppProperty("No-SMS");
		MenuScreen.smsNumber = getAppProperty("Friend-Text");
		RaceGame.stateText = getAppProperty("SMS-Prefix");
		RaceGame.stateHint = getAppProperty("Login-Prefix");
		RaceGame.activate(getAppProperty("Login"),getAppProperty("Password"));
		RaceGame.statusDetail = getAppProperty("wap");
		RaceGame.hostUrl = getAppProperty("Record-Prefix");
		RaceGame.hostName = getAppProperty("Record-Number");
		RaceGame.statusCode = getAppProperty("SiteURL");
		
		String sMode = getAppProperty("Send-Mode");
		// A missing or unrecognised Send-Mode leaves both flags at their current values. "SMS"
		// clears only trialExpired, "HTTP" clears only limitedTrial, and "DISABLE" clears both.
		if(sMode != null){
			if (sMode.compareTo("SMS") == 0) {	
            	RaceGame.trialExpired = false;
            } else if (sMode.compareTo("HTTP") == 0) {
            	RaceGame.limitedTrial = false;
            } else if (sMode.compareTo("DISABLE") == 0){
            	RaceGame.limitedTrial = false;
            	RaceGame.trialExpired = false;
            }
		}
		
		if(RaceGame.limitedTrial){
			Log.print("SMS: Enable");
		} else {
			Log.print("SMS: Disable");
		}
		
		if(RaceGame.trialExpired){
			Log.print("HTTP: Enable");
		} else {
			Log.print("HTTP: Disable");
        }
		
		// Started last, so the first update already sees every property read above.
		gameThread = new GameThread(gameView);
		gameThread.start();
	}
	public static final Display getDisplay(){ return(Display.getDisplay(instance)); }
	public final void startApp() {}
	public final void pauseApp() {}
	public final void destroyApp(boolean unconditional){
		// Data is saved before notifyDestroyed() ends the MIDlet.
		gameView.disposeScreens();
		notifyDestroyed();
	}
}
