package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine
{
	public RaceGame game;
	private GameView input;

	/**
	 * All engine fields are static, so every new GameEngine overwrites the previous one's values.
	 * State 1 is the start countdown.
	 */
	private static byte state;
	/**
	* Total lap count.
	*/
	private static final int lapTotal = 99;

	/**
	* Lap counter.
	*/
	private static int lapCount;

	/**
	* Timer of the traffic light phase
	* before the race starts.
	*/
	private static int stateTime;

	/**
	* Time since the last recorded
	* replay sample.
	*/
	private static int sampleTimer;

	/**
	* Shows a red warning when the car
	* crosses a track mark.
	*/
	private static boolean showWarning;

	/**
	* Result of the last offerDemo call.
	*/
	private static boolean newRecord;

	/**
	* Used to blink some messages.
	*/
	private static boolean blink;
	private static long blinkTimer;

	/**
	* Bounding box of current app viewport.
	*/
	private static Rect bounds;

	private static TrafficLight trafficLight;
	private static Car car;
	private static SteeringGauge indicator;
	/**
	* Track visualization.
	*/
	private static Track track;

	/**
	* Current race time (current lap time).
	*/
	private static int raceTime;

	/**
	* Best lap time of this session and
	* the time to beat for the track.
	*/
	private static int bestTime;
	private static int targetTime;
	private static int elapsedTime;

	/**
	* Whether to use simple input mode or not.
	*/
	public static boolean useSimpleControls = true;

	/**
	* Next state after finishing
	* asynchronous loading.
	*/
	private static byte nextState;

	/**
	* Loading progress in percent.
	*/
	private static int loadProgress;

	/**
	* Skips the tick right after
	* loading has finished.
	*/
	private static boolean skipFrame;

	/**
	* Constant indicating that loading is in progress.
	*/
	private static final byte stateLoading = 5;

	/**
	* Constant indicating that the race is running.
	*/
	private static final byte stateRacing = 2;

	/**
	* Constant indicating that result screen is active.
	*/
	private static final byte stateFinished = 3;

	/**
	* Constant indicating that movie replay is in progress.
	*/
	private static final byte stateReplay = 11;

	/**
	* Constant indicating that the replay has ended.
	*/
	private static final byte stateReplayEnd = 12;

	public GameEngine(RaceGame game, GameView view)
	{Log.info("Init engine...");
		this.game = game;
		input = view;

		// Initialize values.
		lapCount = 0;
		stateTime = 0;
		sampleTimer = 0;
		newRecord = false;
		// 30 minutes in ms (1,800,000). formatTime prints exactly this value as "--", so it means
		// no time yet.
		bestTime = 30 * 60 * 1000;
		targetTime = 30 * 60 * 1000;
		blink = true;
		blinkTimer = 0;
		elapsedTime = 0;
		skipFrame = false;

		// Game is rendered inside this rectangle.
		bounds = new Rect((short)0, (short)0, (short)132, (short)176);
		track = new Track(bounds);

		// Init all components.
		car = new Car(bounds, game.effectPlayer);
		trafficLight = new TrafficLight(bounds);
		indicator = new SteeringGauge(bounds);

		// reset() dereferences trafficLight, car and track, so it must run after they are
		// created.
		reset();
		Log.info("Engine: Ok");}

	public final void unloadSounds() 
	{
		if (car != null) 
		{car.unloadSounds();}
	}

	public final void stopSound() 
	{
		if (car != null) 
		{car.stopSound();}
	}

	public final void resumeSound() 
	{
		if (car != null) 
		{car.resumeSound();}
	}

	public final void startRace(String path, byte startState, int trackTime, Vector replay)
	{
		reset();
		Log.info("Engine: init loading");
		
		car.loadAssets(RaceGame.carColor);

		trafficLight.load();
		track.loadTrack(path);
		
		// Set after reset(), which would otherwise restore the 30-minute default.
		targetTime = trackTime;
		car.replay = replay;
		// startState takes effect only when update finishes loading.
		nextState = startState;
		
		state = stateLoading;
		Log.info("Engine: init loading ok");
	}

	public final void reset()
	{
		unloadSounds();

		// Release resources.
		trafficLight.unload();
		car.unloadAssets();

		// Reset all components.
		track.reset();

		// Reset values.
		elapsedTime = 0;
		sampleTimer = 0;
		stateTime = 0;
		lapCount = 0;
		raceTime = 0;

		loadProgress = 0;
		bestTime = 30 * 60 * 1000;
		targetTime = 30 * 60 * 1000;

		// Reset state.
		newRecord = false;
		blink = true;
		blinkTimer = 0;
		// Back to the traffic-light countdown, which switches to racing after 5000 ms.
		state = 1;
	}

	// Key bits are the values returned by GameConstants.mapKeyCode.
	public final void updateInput(long t)
	{
		if (!useSimpleControls)
		{
			// State is cleared every tick, so a key must stay held. Later checks overwrite earlier
			// ones: 2 wins over 1, and 1 over 0.
			car.state = 0;
			
			// Set car's current state.
			if (input.isHeld(32) || input.isHeld(2048))
			{
				car.turnLeft(t);
			}
			if (input.isHeld(64) || input.isHeld(8192))
			{
				car.turnRight(t);
			}
			if (input.isHeld(8) || input.isHeld(512))
			{
				car.state = 1;
			}
			if (input.isHeld(16) || input.isHeld(32768))
			{
				car.state = 2;
				car.triggerSkid();
			}
			if (input.isReleased(16) || input.isReleased(32768))
			{
				car.stopAndReset();
			}
		}
		else
		{
			// Set car's current state.
			if (input.isHeld(32) || input.isHeld(2048))
			{
				// In this mode state persists across ticks, so 0 stays until a release below sets
				// 1.
				car.turnLeft(t);
				car.state = 0;
			}
			if (input.isHeld(64) || input.isHeld(8192))
			{
				car.turnRight(t);
				car.state = 0;
			}
			if (input.isHeld(8) || input.isHeld(512))
			{
				car.state = 1;
			}
			// Runs before the skid check so a still-held skid key sets 2 in the same tick. Bit
			// 131072 is the '*' key.
			if (input.isReleased(16) || input.isReleased(131072) || 
				input.isReleased(32) || input.isReleased(64) || 
				input.isReleased(32768) || input.isReleased(2048) || 
				input.isReleased(8192))
			{
				car.state = 1;
			}
			if (input.isHeld(16) || input.isHeld(32768))
			{
				car.state = 2;
				car.triggerSkid();
			}
			if (input.isReleased(16) || input.isReleased(32768))
			{
				car.stopAndReset();
			}
		}
	}

	/**
	* Advances the loading progress
	* by 16 percent, up to 100.
	*/
	public final void addLoadProgress()
	{
		// Six steps give 96; the seventh clamps 112 to 100.
		loadProgress += 16;
		if (loadProgress > 100) {loadProgress = 100;}
	}

	public final void update(long t)
	{
		// Check for game ending message.
		if (RaceGame.racePaused)
		{
			// While the end message shows, the tick only waits for any key to dismiss it.
			if (input.hasPressedKeys())
			{RaceGame.racePaused = false;}
			
			return;
		}

		// Skip this tick.
		if (skipFrame)
		{
			skipFrame = false;
			return;
		}

		// Blink toggle.
		if ((raceTime - blinkTimer) > 500)
		{
			// Blinking runs on raceTime, so it freezes in states that do not advance it, such as
			// the countdown and loading.
			blinkTimer = raceTime;
			blink = !blink;
		}

		switch (state)
		{
			// Result screen: raceTime keeps running only to drive blinking and sound
			// interpolation.
			case stateFinished:
				
				// Events timer.
				raceTime += t;

				// Update car animation.
				car.state = 2; 
				track.updateCamera(Fixed.toShort(car.posX), Fixed.toShort(car.posY));

				car.update(t);

				// Interpolated sound state.
				if (Car.ghostEnabled)
				{car.interpolate(raceTime);}
			break;
			// loadNextChunk returns false while work remains; each such tick adds 16% to the bar.
			case stateLoading:
				
				// While loading is in progress, advance the progress bar.
				if (!track.loadNextChunk())
				{addLoadProgress();}
				else
				{
					// Finish loading.
					track.finishLoad();
					car.setBounds(Fixed.fromInt(track.pixelWidth) , Fixed.fromInt(track.pixelHeight));
					car.start(track.carStartX, track.carStartY, track.carHeading);
					
					state = nextState;

					// Skip one tick in order to start
					// animation with correct coordinates.
					skipFrame = true;
				}

			break;
			case stateRacing:
				
				// Update race timers.
				raceTime += t;
				elapsedTime += t;

				updateInput(t);

				// Update car state.
				car.update(t);

				// Update camera position.
				short carX = Fixed.toShort(car.posX);
				short carY = Fixed.toShort(car.posY);
				
				// Record replay samples every 250 ms.
				if (lapCount != 0)
				{
					// Samples start at lap 1; before the first finish crossing lapCount is 0.
					sampleTimer += t;

					if (Car.ghostEnabled)
					{car.interpolate(raceTime);}

					if (sampleTimer >= 250)
					{
						// Subtracting keeps the remainder on a 250 ms grid; a tick longer than 500
						// ms still yields only one sample.
						sampleTimer -= 250;
						car.recordSample(raceTime);
					}
				}

				track.updateCamera(carX, carY);
				
				// Car is off the road.
				car.offRoad = !track.isOnRoad(carX, carY);
				// We have crashed, stop the race.
				if (car.offRoad && track.isInArea(carX, carY))
				{
					// Being off road only sets offRoad; off road inside an area ends the race.
					// newRecord = false hides the record label.
					car.crashed = true;
					newRecord = false;
					
					// Crash feedback.
					if (RaceGame.vibrationEnabled) {Vibration.vibrate(500);}
					
					// Finish race.
					state = stateFinished;
					break;
				}

				// Highlight wrong direction.
				showWarning = track.crossMark(carX, carY, raceTime > 2000);
				if (track.checkFinish(carX, carY))
				{
					car.recordSample(raceTime);
					// The first crossing ends the approach, not a lap. Timing it as the 30-minute
					// sentinel keeps it out of bestTime.
					if (lapCount == 0) {raceTime = 1000 * 1800;}

					// Reset blinker.
					blinkTimer = 0;

					// Update best time, if current lap is faster.
					if (raceTime < bestTime) {bestTime = raceTime;}

					if (raceTime < targetTime)
					{
						// Save new best time.
						targetTime = raceTime;
						car.commitRecording(true);
					}
					else
					{car.commitRecording(false);}

					// Save demo.
					newRecord = game.offerDemo(raceTime, car.replay);

					// Reset timer.
					raceTime = 0;

					track.setMarksCollected(false);
					
					// All laps finished, exit.
					if (lapCount == lapTotal)
					{
						// Checked before the increment, so the race ends on the crossing that
						// completes lap 99.
						state = stateFinished;
						break;
					}
					
					// Otherwise, update lap counter
					lapCount++;
				
					// Start recording next lap.
					car.recordSample(0);
				}
			break;
			case stateReplay:
				raceTime += t;

				// Interpolate car position.
				if (!car.interpolate(raceTime))
				{
					raceTime = 0;
					// interpolate returns false once the replay is exhausted; the end screen
					// restarts raceTime from 0.
					state = stateReplayEnd;
				}

				// Update camera position.
				track.updateCamera(Fixed.toShort(car.renderX), Fixed.toShort(car.renderY));
			break;
			case stateReplayEnd:
				raceTime += t;
			break;
			case 1:
			
				stateTime += t;
			
				if (stateTime > 5000)
				{state = stateRacing;}
			
			// Update camera position.
			track.updateCamera(Fixed.toShort(car.posX), Fixed.toShort(car.posY));
			
			break;
			default:
		}

		if (state != stateLoading && (
			input.isPressed(1) || 
			input.isPressed(2)))
		{
			// The two end states leave through exitRace and every other state pauses. Keys are
			// ignored while loading.
			if (state == stateReplayEnd || state == stateFinished)
			{game.exitRace();}
			else
			{game.pause();}
		}
	}

	public static final String formatTime(int time)
	{
		// Milliseconds to seconds with two decimals: 12345 gives "12.34", and 12050 gives "12.05"
		// through the zero pad.
		int sec = time / 1000;
		if (time == 30 * 60 * 1000) {return "--";}
		
		int msec = (time - sec * 1000) / 10;
		if (msec < 10)
		{return sec + ".0" + msec;}
		
		return sec + "." + msec;
	}

	private void drawHud(Graphics graphics)
	{
		graphics.setFont(DefaultFonts.smallFont);
		graphics.setColor(0xFFFF);
		
		graphics.drawString("\u0412\u0440." + formatTime(raceTime), bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(car.getSpeed() + "\u043a\u043c/\u0447", bounds.x, bounds.bottom, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("*" + formatTime(bestTime), bounds.right, bounds.y, Graphics.TOP | Graphics.RIGHT);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(lapCount + "/" + lapTotal, bounds.width, bounds.y + DefaultFonts.smallFontHeight, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString("\u0420\u0435\u043a." + formatTime(RaceGame.lapBest), bounds.x, bounds.y + DefaultFonts.smallFontHeight, Graphics.TOP | Graphics.LEFT);
	}

	private void drawLoadingBar(Graphics graphics)
	{
		int marginX = DefaultFonts.largeFont.charWidth('#');
		int height = DefaultFonts.largeFontHeight;
		// The bar sits two large-font lines above the bottom, inset one '#' width on each side.
		int marginY = bounds.height - height * 2;
		int width = bounds.width - marginX * 2;

		graphics.setColor(MenuScreen.colorBlack);
		graphics.drawRect(marginX, marginY, width, height);
		graphics.setColor(MenuScreen.colorHighlight);
		// The fill sits inside the 1 px frame. For example, a 110 px bar at 48% fills 110 * 48 /
		// 100 = 52 px.
		graphics.fillRect(marginX + 1, marginY + 1, width * loadProgress / 100, height - 1);
	}

	/**
	* Draws tip at the bottom of the screen.
	*/
	public final void drawMessage(Graphics graphics, String text)
	{
		graphics.setFont(DefaultFonts.smallFont);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(text, bounds.width - 2, bounds.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void paint(Graphics graphics)
	{
		graphics.setClip(bounds.x , bounds.y , bounds.width , bounds.height);

		// Show loading progress only.
		if (state == stateLoading)
		{
			drawLoadingBar(graphics);
			return;
		}

		// Setup font.
		graphics.setFont(DefaultFonts.smallFont);

		// Draw tile map.
		track.drawTrack(graphics);

		// Do visualization.
		switch (state)
		{
			case stateFinished:
				if (Car.ghostEnabled)
				{car.drawWithLabel(graphics, track.offsetX, track.offsetY, blink);}
				
				// Draw view.
				car.draw(graphics, track.offsetX, track.offsetY);
				track.drawSprites(graphics);
				drawHud(graphics);
				
				// Show texts.
				graphics.setFont(DefaultFonts.largeFont);
				if (newRecord)
				{MultiLineLabel.drawOutlined(graphics, StringTable.strings[17], bounds.halfWidth, bounds.height - DefaultFonts.largeFontHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x7F7F7F);}
				
				MultiLineLabel.drawOutlined(graphics, StringTable.strings[16], bounds.halfWidth, bounds.halfHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x7F7F7F);
				drawMessage(graphics, StringTable.strings[73]);
			break;			
			case 1:
				car.draw(graphics, track.offsetX, track.offsetY);
			
				track.drawSprites(graphics);
			
				trafficLight.drawLights(graphics, stateTime / 1000, 0);
			
				drawMessage(graphics, StringTable.strings[75]);
			break;

			case stateRacing:

				if (Car.ghostEnabled)
				{car.drawWithLabel(graphics, track.offsetX, track.offsetY, blink);}
				
				// Draw view, sprite layer and car.
				car.draw(graphics, track.offsetX, track.offsetY);
				
				track.drawSprites(graphics);
				
				// Traffic lights slide away after two seconds.
				if (elapsedTime < 3000)
				{
					// From 2 to 3 s the lights slide up by lightHeight per second: at 2500 ms with
					// 40 px lights the offset is -20. The HUD appears only after 3 s.
					if (elapsedTime < 2000)
					{trafficLight.drawLights(graphics, 5, 0);}
				
					else
					{trafficLight.drawLights(graphics, 5, -((elapsedTime - 2000) * trafficLight.lightHeight) / 1000);}
				}
				else
				{
					// Draw HUD.
					drawHud(graphics);
				}

				// elapsedTime is not reset per lap but raceTime is, so the record label shows for
				// the first 3 s of each lap after offerDemo returned true.
				if (raceTime < 3000 && newRecord)
				{
					graphics.setFont(DefaultFonts.largeFont);
					MultiLineLabel.drawOutlined(graphics, StringTable.strings[17], bounds.halfWidth, bounds.height - DefaultFonts.largeFontHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x7F7F7F);
				}
				// The pause hint shows only when the turn indicator is off or drawIndicator returns false.
				if (!RaceGame.showTurnIndicator || !indicator.drawIndicator(graphics, track.getTurn(TrackRoad.lastSide)))
				{drawMessage(graphics, StringTable.strings[75]);}
				// Add wrong direction signs.
				if (showWarning)
				{
					graphics.setFont(DefaultFonts.largeFont);
					MultiLineLabel.drawOutlined(graphics, StringTable.strings[15], bounds.halfWidth, bounds.height - DefaultFonts.largeFontHeight, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0x7F0000);
				}
			break;

			case stateReplay:
				// Draw view, sprite layer and car.
				car.drawWithLabel(graphics, track.offsetX, track.offsetY, false);
				track.drawSprites(graphics);

				// Blink "R" indicator.
				if (blink)
				{
					// Draw texts.
					graphics.setFont(DefaultFonts.bigFont);
					graphics.setColor(0xFFFFFF);
					MultiLineLabel.drawOutlined(graphics, "R", bounds.width, bounds.y, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0x000000);
				}
				
				graphics.setFont(DefaultFonts.smallFont);
				graphics.setColor(0xFFFF);
				graphics.drawString("\u0412\u0440." + formatTime(raceTime), bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
				drawMessage(graphics, StringTable.strings[75]);
			break;

			case stateReplayEnd:
				// Draw view, sprite layer and car.
				car.drawWithLabel(graphics, track.offsetX, track.offsetY, false);
				track.drawSprites(graphics);

				// Draw time indicator.
				graphics.setFont(DefaultFonts.smallFont);
				graphics.setColor(0xFFFF);
				graphics.drawString("\u0412\u0440." + formatTime(RaceGame.lapBest), bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);

				// Draw texts.
				graphics.setFont(DefaultFonts.largeFont);
				graphics.setColor(0xFFFFFF);
				MultiLineLabel.drawOutlined(graphics, StringTable.strings[20], bounds.width, bounds.y, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0x000000);
				drawMessage(graphics, StringTable.strings[73]);
			break;
			default:
		}
		
		// Draw message overlay.
		if (RaceGame.racePaused)
		{
			graphics.setFont(DefaultFonts.largeFont);
			MultiLineLabel.drawOutlined(graphics, StringTable.strings[75], bounds.halfWidth, bounds.halfHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x7F7F7F);
		}
	}
}
