/*
 * Runs the game as a state machine whose update and paint both switch on state: logo (0 and 1),
 * one preload step (2) that loads strings, sounds, saved settings and both screens, splash (3),
 * menus (4) and racing (5). States 6 and 7 last one update each: 6 moves into the race, and 7
 * shows the menu held in pendingState and then returns to 4. Saved data lives in one record store,
 * where record 1 holds the settings, best times and record IDs, and other records hold per-track
 * demo recordings whose IDs are kept in recordIds. A finished lap goes through offerDemo into
 * lapBest and pendingDemo, and then commitLapTime or discardLapTime decides whether it reaches
 * bestTimes and storage. The network helpers compare the local best time with the server's and
 * move demos in either direction.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RaceGame
{

    /**
     * Only sets defaults here; if a settings record exists, loadGameData overwrites the flags
     * during preload.
     */
    public RaceGame(GameView gameView)
    {
        // Crc32 is initialised before any method here can compute a checksum.
        Crc32.init();
        canvas = gameView;
        state = 0;
        pendingDemo = null;
        lapBest = 0x1b7740;
        racePaused = false;
        paused = false;
        showTurnIndicator = true;
        vibrationEnabled = true;
        effectsEnabled = true;
        musicEnabled = true;
        userId = null;
        userKey = null;
        smsPrefix = "";
        loginPrefix = "";
        ambienceId = 0;
    }

    /**
     * Advances the current state by elapsed, which is added to frameTimer. The logo and the splash
     * each stay until 2000 accumulated units have passed.
     */
    public final void update(long elapsed)
    {
        switch(state)
        {
        case 0:
            frameTimer = 0;
            try
            {
                // A missing logo is only logged, and state 1 then paints nothing because logoImage
                // stays null.
                logoImage = Image.createImage("/logo.png");
            }
            catch(Exception e)
            {
                Log.error("Error loading logo!");
            }
            state = 1;
            return;

        case 1:
            frameTimer += elapsed;
            if(frameTimer >= 2000)
            {
                frameTimer = 0;
                logoImage = null;
                state = 2;
                try
                {
                    splashImage = Image.createImage("/splash.png");
                }
                catch(Exception e)
                {
                    Log.error("Error loading splash!");
                }
                return;
            }
            break;

        case 2:
            // The frame time keeps accumulating through preload, so state 3 counts the time of
            // this step toward the splash's 2000 units.
            frameTimer += elapsed;
            try
            {
                // Strings must be loaded before the loop below, which reads track names from
                // StringTable.strings starting at index 4.
                StringTable.loadStrings("/lang/ru.lng");
            }
            catch(Exception e)
            {
                Log.error("Error loading lng : " + e);
            }
            // These arrays must exist before loadGameData, which fills bestTimes and recordIds
            // from the store.
            bestTimes = new int[DefaultFonts.tracks.length];
            recordIds = new int[DefaultFonts.tracks.length];
            trackNames = new String[DefaultFonts.tracks.length];
            for(int i = 0; i < DefaultFonts.tracks.length; i++)
            {
                // Every track starts at the default time 0x1b7740 with record ID 0, and these
                // values stay if no settings record exists.
                bestTimes[i] = 0x1b7740;
                trackNames[i] = StringTable.strings[4 + i];
                recordIds[i] = 0;
            }

            effectPlayer = new SoundPlayer(DefaultFonts.soundPaths, DefaultFonts.soundTypes, DefaultFonts.soundLoops);
            musicPlayer = new SoundPlayer(DefaultFonts.musicPaths, DefaultFonts.musicTypes, DefaultFonts.musicLoops);
            loadGameData();
            raceScreen = new GameEngine(this, canvas);
            menuScreen = new MenuScreen(this, canvas);
            menuScreen.loadImages(0);
            menuScreen.showMenu(0);
            // selectTrack reads bestTimes, so it must come after loadGameData.
            selectTrack(0);
            // All of preload happens within a single update call, and state 3 then only waits
            // while the splash is shown.
            state = 3;
            Log.info("Game STATE_PRELOAD: Ok");
            break;

        case 3:
            frameTimer += elapsed;
            if(frameTimer >= 2000)
            {
                splashImage = null;
                state = 4;
                return;
            }
            break;

        case 4:
            menuScreen.update(elapsed);
            break;

        case 5:
            if(!racePaused)
            {
                raceScreen.update(elapsed);
                return;
            } else
            {
                // While paused, the race screen is still updated, but with no time passing.
                raceScreen.update(0L);
                return;
            }

        // startRace, startGhostRace, startReplay and resume set state 6. The race is first updated
        // on the call after that, and paint draws nothing while the state is 6 or 7.
        case 6:
            state = 5;
            break;

        case 7:
            // The menu chosen by setPendingState is shown on the next update, not at the moment of
            // the call.
            menuScreen.showMenu(pendingState);
            state = 4;
            return;
        }
    }

    public final void paint(Graphics g)
    {
        switch(state)
        {
        case 0:
            g.setColor(0xf9fff2);
            // All drawing assumes a fixed 132 by 176 screen. 66 is its horizontal centre.
            g.fillRect(0, 0, 132, 176);
            return;

        case 1:
            if(logoImage != null)
            {
                g.setColor(0xf9fff2);
                g.fillRect(0, 0, 132, 176);
                // Minus binds tighter than the shift, so y = (176 - height) / 2. A 60-pixel logo
                // lands at y = 58.
                g.drawImage(logoImage, 66, 176 - logoImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            break;

        case 3:
        case 2:
            if(splashImage != null)
            {
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            break;

        case 4:
            menuScreen.paint(g);
            return;

        case 5:
            raceScreen.paint(g);
            break;
        }
    }

    /**
     * Clamps the index rather than rejecting it: with 4 tracks, -3 becomes 0 and 7 becomes 3.
     * lapBest is then reset to that track's stored best.
     */
    public final void selectTrack(int i)
    {
        if(i < 0)
            i = 0;
        else
        if(i > DefaultFonts.tracks.length - 1)
            i = DefaultFonts.tracks.length - 1;
        currentTrack = i;
        lapBest = bestTimes[currentTrack];
        currentTrackName = trackNames[currentTrack];
    }

    /**
     * Leaves the paused race for the menus, as the soft key does on the result screen.
     */
    public final void exitRace()
    {
        raceScreen.reset();
        racePaused = false;
        paused = false;
        if(musicEnabled)
            musicPlayer.unload(ambienceId);
        raceScreen.unloadSounds();
        // A non-null pendingDemo means a faster lap was offered but neither committed nor
        // discarded. In that case menu 4 is shown with image set 1; otherwise menu 3 is shown with
        // image set 0.
        if(pendingDemo != null)
        {
            menuScreen.loadImages(1);
            setPendingState(4);
            return;
        } else
        {
            menuScreen.loadImages(0);
            setPendingState(3);
            return;
        }
    }

    public final void pause()
    {
        // Repeated calls are ignored until resume or exitRace clears paused. Before preload
        // there is nothing to pause.
        if(paused || raceScreen == null)
            return;
        paused = true;
        // Only a running race sets racePaused and sends the game to menu 34 through state 7, so
        // the race stops being updated until resume puts the game back in state 6.
        if(state == 5)
        {
            racePaused = true;
            setPendingState(34);
        }
        raceScreen.stopSound();
        if(musicEnabled && musicPlayer != null)
            musicPlayer.stopAll();
    }

    public final void resume(boolean stayInMenu)
    {
        if(!paused)
            return;
        // This branch and the next cannot both run, because racePaused does not change between
        // them.
        if(!racePaused)
        {
            paused = false;
            if(musicEnabled && musicPlayer != null)
                musicPlayer.replay();
            raceScreen.resumeSound();
        }
        // A paused race with stayInMenu true stays paused. Otherwise the game re-enters the race
        // through state 6.
        if(racePaused && !stayInMenu)
        {
            paused = false;
            state = 6;
            if(musicEnabled && musicPlayer != null)
                musicPlayer.replay();
            raceScreen.resumeSound();
        }
    }

    public final void startRace()
    {
        menuScreen.unloadImages();
        raceScreen.startRace(DefaultFonts.tracks[currentTrack], (byte)1, 0x1b7740, null);
        // Ambience plays here only when music is on and effects are off. nextInt is positive about
        // half the time, so ambienceId 2 and 3 are chosen about equally often.
        if(musicEnabled && !effectsEnabled)
        {
            if(random.nextInt() > 0)
                ambienceId = 2;
            else
                ambienceId = 3;
            musicPlayer.loadPlayer(ambienceId);
            musicPlayer.play(ambienceId, -1);
        }
        state = 6;
    }

    public final void startGhostRace()
    {
        menuScreen.unloadImages();
        if(musicEnabled && !effectsEnabled)
        {
            if(random.nextInt() > 0)
                ambienceId = 2;
            else
                ambienceId = 3;
            musicPlayer.loadPlayer(ambienceId);
            musicPlayer.play(ambienceId, -1);
        }
        Vector vector = loadDemo(currentTrack);
        // Races against the stored best time and demo. If the track has no demo stored, vector is
        // null.
        raceScreen.startRace(DefaultFonts.tracks[currentTrack], (byte)1, bestTimes[currentTrack], vector);
        state = 6;
    }

    public final void startReplay()
    {
        Vector vector;
        // With no stored demo, the replay is abandoned and the game returns to menu 3.
        if((vector = loadDemo(currentTrack)) == null)
        {
            setPendingState(3);
            return;
        }
        menuScreen.unloadImages();
        // Unlike the two other start methods, a replay plays ambience whenever music is on,
        // whatever effectsEnabled is.
        if(musicEnabled)
        {
            if(random.nextInt() > 0)
                ambienceId = 2;
            else
                ambienceId = 3;
            musicPlayer.loadPlayer(ambienceId);
            musicPlayer.play(ambienceId, -1);
        }
        raceScreen.startRace(DefaultFonts.tracks[currentTrack], (byte)11, 0x1b7740, vector);
        state = 6;
    }

    /**
     * Defers the change of menu to the next update by way of state 7.
     */
    private void setPendingState(int i)
    {
        state = 7;
        pendingState = i;
    }

    public final void showMessage(String text)
    {
        message = text;
        Display.getDisplay(canvas.midlet).setCurrent(canvas);
        // The command queued depends on whether the menu screen is active: 28 if it is, 26 if not.
        if(menuScreen.active)
            menuScreen.queueCommand(28, -1);
        else
            menuScreen.queueCommand(26, -1);
    }

    public final void showMainMenu()
    {
        Display.getDisplay(canvas.midlet).setCurrent(canvas);
        menuScreen.queueCommand(0, 0);
    }

    public final void setGhostEnabled(boolean enabled)
    {
        Car.ghostEnabled = enabled;
    }

    public final boolean getGhostEnabled()
    {
        return Car.ghostEnabled;
    }

    public final void setSimpleControls(boolean enabled)
    {
        GameEngine.useSimpleControls = enabled;
    }

    public final boolean getSimpleControls()
    {
        return GameEngine.useSimpleControls;
    }

    public static final String getUserId()
    {
        return userId;
    }

    public static final String getUserKey()
    {
        return userKey;
    }

    public static final void setUserId(String id)
    {
        // Once activate has set unlocked, the stored id and key can no longer change.
        if(!unlocked)
            userId = id;
    }

    public static final void setUserKey(String key)
    {
        if(!unlocked)
            userKey = key;
    }

    public static final void activate(String id, String key)
    {
        if(unlocked)
            return;
        // Both values must be non-null. Otherwise nothing changes and the game stays locked.
        if(id != null && key != null)
        {
            userId = id;
            userKey = key;
            unlocked = true;
        }
    }

    /**
     * True when unlocked, or when both SMS and HTTP are off.
     */
    public static final boolean isAuthorizationOff()
    {
        return unlocked || !httpEnabled && !smsEnabled;
    }

    /**
     * Example: i = 1 and j = 0x0102 give the bytes 01 00 00 00 02 01 00 00, and their CRC is
     * returned.
     */
    public static final int checksumPair(int i, int j)
    {
        // little-endian bytes of both values, then the checksum over all 8
        byte data[] = new byte[8];
        data[0] = (byte)(i >> 0 & 0xff);
        data[1] = (byte)(i >> 8 & 0xff);
        data[2] = (byte)(i >> 16 & 0xff);
        data[3] = (byte)(i >> 24 & 0xff);
        data[4] = (byte)(j >> 0 & 0xff);
        data[5] = (byte)(j >> 8 & 0xff);
        data[6] = (byte)(j >> 16 & 0xff);
        data[7] = (byte)(j >> 24 & 0xff);
        return Crc32.crc(data, 0, data.length);
    }

    public final boolean offerDemo(long time, Vector vector)
    {
        // Only a strictly faster time is accepted, so equal times are rejected. For example, with
        // lapBest 50000, a time of 48000 is accepted and lapBest becomes 48000. A later 49000 is
        // then rejected until discardLapTime restores lapBest.
        if(time < (long)lapBest)
        {
            lapBest = (int)time;
            pendingDemo = vector;
            return true;
        } else
        {
            return false;
        }
    }

    public final int getBestTime(int i)
    {
        return bestTimes[i];
    }

    public final int getCurrentBestTime()
    {
        return bestTimes[currentTrack];
    }

    public final String getTrackName(int i)
    {
        return trackNames[i];
    }

    /**
     * Reads the layout written by demoToBytes: an int count followed by four ints per frame, so 4
     * + 16n bytes in all. On truncated data the exception is logged and the frames read so far are
     * returned.
     */
    private Vector bytesToDemo(byte data[])
    {
        if(data == null)
            return null;
        Vector vector = null;
        try
        {
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
            int i = datainputstream.readInt();
            vector = new Vector();
            for(int j = 0; j < i; j++)
            {
                DemoFrame frame;
                (frame = new DemoFrame()).time = datainputstream.readInt();
                frame.x = datainputstream.readInt();
                frame.y = datainputstream.readInt();
                frame.angle = datainputstream.readInt();
                vector.addElement(frame);
            }

            datainputstream.close();
        }
        catch(Exception e)
        {
            Log.error("byte to demo: " + e);
        }
        return vector;
    }

    private Vector loadDemo(int i)
    {
        Log.info("playdemo for track: " + i);
        Vector vector = null;
        RecordStore recordstore = null;
        try
        {
            // The store is created if missing. An empty store gives null.
            if((recordstore = RecordStore.openRecordStore("f1raceStorage15", true)) != null && recordstore.getNumRecords() > 0)
            {
                Log.info("demo storage is: " + recordIds[i]);
                // If the record ID is 0 or unknown, getRecord throws, and the error is logged with
                // a null result. A record emptied by clearBestTime returns null data, which
                // bytesToDemo also turns into null.
                byte data[] = recordstore.getRecord(recordIds[i]);
                vector = bytesToDemo(data);
            }
        }
        catch(Exception e)
        {
            Log.error("loadGameTrack() : " + e);
        }
        finally
        {
            try { if(recordstore != null) recordstore.closeRecordStore(); } catch(Exception e) { }
        }
        return vector;
    }

    /**
     * Stores the time and demo accepted by offerDemo. bestTimes reaches storage only through
     * saveGameData.
     */
    public final void commitLapTime()
    {
        bestTimes[currentTrack] = lapBest;
        saveDemo(currentTrack, pendingDemo);
        pendingDemo = null;
    }

    public final void discardLapTime()
    {
        // Drops the offered lap, so the next offerDemo is measured against the stored best again.
        lapBest = bestTimes[currentTrack];
        pendingDemo = null;
    }

    public final void clearBestTime()
    {
        // Resets the time in memory only; saveGameData writes it to storage.
        bestTimes[currentTrack] = 0x1b7740;
        lapBest = bestTimes[currentTrack];
        try
        {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("f1raceStorage15", true)) != null)
            {
                try
                {
                    // Empties the demo record but keeps its ID, so a later saveDemo reuses it
                    // through setRecord. An ID of 0 throws, and that is only logged.
                    recordstore.setRecord(recordIds[currentTrack], null, 0, 0);
                }
                catch(Exception e)
                {
                    Log.info("can`t delete record");
                }
                recordstore.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            Log.error("deleteGameTrack() : " + e);
        }
    }

    private byte[] demoToBytes(Vector vector)
    {
        if(vector == null)
            return null;
        byte data[] = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The count goes first so that bytesToDemo knows how many 16-byte frames follow.
            dataoutputstream.writeInt(vector.size());
            for(int i = 0; i < vector.size(); i++)
            {
                DemoFrame demoframe = (DemoFrame)vector.elementAt(i);
                dataoutputstream.writeInt(demoframe.time);
                dataoutputstream.writeInt(demoframe.x);
                dataoutputstream.writeInt(demoframe.y);
                dataoutputstream.writeInt(demoframe.angle);
            }

            data = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
        }
        catch(Exception e)
        {
            Log.error("convert demo to byte: " + e);
        }
        return data;
    }

    /**
     * A track with no record yet has ID 0. setRecord then throws, a new record is added, and its
     * ID is kept in recordIds. That ID is persisted only when saveGameData runs.
     */
    private void saveDemo(int i, Vector vector)
    {
        Log.info("writedemo for track: " + i);
        try
        {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("f1raceStorage15", true)) != null)
            {
                // The bytes are built before setRecord so that a failed setRecord can fall back to
                // addRecord with the same data.
                byte data[] = demoToBytes(vector);
                try
                {
                    recordstore.setRecord(recordIds[i], data, 0, data.length);
                }
                catch(Exception e)
                {
                    recordIds[i] = recordstore.addRecord(data, 0, data.length);
                }
                Log.info("demo storage is: " + recordIds[i]);
                recordstore.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            Log.error("saveGameTrack() : " + e);
        }
    }

    public final boolean uploadRecord()
    {
        if(userId == null || userKey == null)
            return false;
        byte timeData[];
        if((timeData = HttpClient.fetchData("time", currentTrack)) == null)
            return false;
        // The server sends the time bitwise inverted. For example, the int 0xFFFE795F gives ~ =
        // 0x000186A0, which is 100000.
        int serverTime = ~ByteCodec.readInt(timeData);
        // Uploads only when the local best is strictly lower than the server's. The demo bytes are
        // sent with their CRC.
        if(serverTime > bestTimes[currentTrack]) {
			Vector vector;
			if((vector = loadDemo(currentTrack)) == null)
				return false;
			byte demoData[] = demoToBytes(vector);
			int checksum = Crc32.crc(demoData, 0, demoData.length);
			return HttpClient.postWithData(userId, userKey, currentTrack, bestTimes[currentTrack], demoData, checksum);
		}
        else
        {
            return false;
        }
    }

    public final boolean login(String id, String key)
    {
        if(unlocked)
            return false;
        // getBytes uses the platform default encoding, so the checksum is taken over those bytes
        // of id followed by key.
        byte data[] = (id + key).getBytes();
        if(HttpClient.postRequest(id, key, Crc32.crc(data, 0, data.length)))
        {
            // A successful login stores the credentials but does not set unlocked, so setUserId,
            // setUserKey and activate still work afterwards.
            userId = id;
            userKey = key;
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean downloadRecord()
    {
        byte timeData[];
        if((timeData = HttpClient.fetchData("time", currentTrack)) == null)
            return false;
        int serverTime = ~ByteCodec.readInt(timeData);
        // Downloads only when the server time is strictly lower than the local best. Only the demo
        // is stored here, and recordIds reaches storage through saveGameData.
        if(serverTime < bestTimes[currentTrack])
        {
            byte recordData[];
            if((recordData = HttpClient.fetchData("record", currentTrack)) == null)
                return false;
            Vector vector = bytesToDemo(recordData);
            saveDemo(currentTrack, vector);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The layout must match loadGameData field for field: six booleans, the color, id, key, then
     * best time and record ID for each track.
     */
    public final void saveGameData()
    {
        try
        {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("f1raceStorage15", true)) != null)
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeBoolean(effectsEnabled);
                dataoutputstream.writeBoolean(musicEnabled);
                dataoutputstream.writeBoolean(vibrationEnabled);
                dataoutputstream.writeBoolean(showTurnIndicator);
                dataoutputstream.writeBoolean(getSimpleControls());
                dataoutputstream.writeBoolean(getGhostEnabled());
                // With 6 one-byte booleans and a 4-byte color, the two strings start at byte 10.
                // Each string takes 2 length bytes plus its encoded bytes, and then each track
                // adds 8 bytes.
                dataoutputstream.writeInt(carColor);
                // writeUTF cannot write null, so a missing id or key is stored as a placeholder
                // that loadGameData maps back to null. A real id or key equal to its placeholder
                // also loads as null.
                if(userId != null)
                    dataoutputstream.writeUTF(userId);
                else
                    dataoutputstream.writeUTF("######");
                if(userKey != null)
                    dataoutputstream.writeUTF(userKey);
                else
                    dataoutputstream.writeUTF("******");
                for(int i = 0; i < DefaultFonts.tracks.length; i++)
                {
                    dataoutputstream.writeInt(bestTimes[i]);
                    dataoutputstream.writeInt(recordIds[i]);
                }

                byte data[] = bytearrayoutputstream.toByteArray();
                // The first record added to a new store gets ID 1, and loadGameData also reserves
                // ID 1, so later saves overwrite record 1.
                if(recordstore.getNumRecords() == 0)
                    recordstore.addRecord(data, 0, data.length);
                else
                    recordstore.setRecord(1, data, 0, data.length);
                bytearrayoutputstream.close();
                dataoutputstream.close();
                recordstore.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            Log.error("saveGameData() : " + e);
        }
    }

    private void loadGameData()
    {
        try
        {
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("f1raceStorage15", true)) != null)
            {
                if(recordstore.getNumRecords() > 0)
                {
                    // Fields are read in exactly the order saveGameData writes them. A shorter or
                    // reordered record throws partway through, leaving the fields read so far
                    // already assigned.
                    byte data[] = recordstore.getRecord(1);
                    DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
                    effectsEnabled = datainputstream.readBoolean();
                    musicEnabled = datainputstream.readBoolean();
                    vibrationEnabled = datainputstream.readBoolean();
                    showTurnIndicator = datainputstream.readBoolean();
                    setSimpleControls(datainputstream.readBoolean());
                    setGhostEnabled(datainputstream.readBoolean());
                    carColor = datainputstream.readInt();
                    userId = datainputstream.readUTF();
                    if(userId.equals("######"))
                        userId = null;
                    userKey = datainputstream.readUTF();
                    if(userKey.equals("******"))
                        userKey = null;
                    for(int i = 0; i < DefaultFonts.tracks.length; i++)
                    {
                        bestTimes[i] = datainputstream.readInt();
                        recordIds[i] = datainputstream.readInt();
                    }

					recordstore.closeRecordStore();
				} else
				{
					// reserve record 1 for the settings block
					byte empty[] = null;
					recordstore.addRecord(empty, 0, 0);
					recordstore.closeRecordStore();
				}
			}
		}
		catch(Exception e)
		{
			Log.error("loadGameData() : " + e);
			// After any read failure, the current values are written back as the settings record:
			// the defaults plus whatever was read before the failure.
			saveGameData();
		}
	}

	public static final String nextTrackName()
	{
		// At least one trackEnabled entry must be true, or this loops forever. If only the
		// current track is available, its own name is returned.
		int i = (currentTrack + 1) % DefaultFonts.tracks.length;
		// Example with 4 tracks: from track 3 the search starts at 0 and moves forward until it
		// finds an enabled track.
		while(!DefaultFonts.trackEnabled[i]) 
			i = (i + 1) % DefaultFonts.tracks.length;
		return StringTable.strings[4 + i];
	}

	public static final String previousTrackName()
	{
		int i;
		if(currentTrack == 0)
			i = DefaultFonts.tracks.length - 1;
		else
			i = currentTrack - 1;
		// Walks backward and wraps from 0 to the last track, the mirror of nextTrackName. Like
		// that method, it needs at least one enabled track.
		while(!DefaultFonts.trackEnabled[i]) 
		{
			i--;
			if(i < 0)
				i = DefaultFonts.tracks.length - 1;
		}
		return StringTable.strings[4 + i];
	}

	public static final int getCurrentTrack()
	{
		return currentTrack;
	}
    /**
     * Static, so it is shared by every instance. It guards pause and resume against repeated
     * calls.
     */
    private static boolean paused;
    private GameView canvas;
    public static GameEngine raceScreen;
    private MenuScreen menuScreen;
    /**
     * The game state that update and paint switch on, from 0 to 7.
     */
    private int state;
    /**
     * Menu ID that state 7 passes to menuScreen.showMenu.
     */
    private int pendingState;
    private Image logoImage;
    private Image splashImage;
    private int frameTimer;
    public SoundPlayer effectPlayer;
    public SoundPlayer musicPlayer;
    public static boolean effectsEnabled;
    public static boolean musicEnabled;
    public static String noSmsText = "";
    public static String wapUrl = "";
    public static String siteUrl = "";
    public static int carColor = 0xff0000;
    /**
     * Best time per track index. 0x1b7740 is the value used when a track has none.
     */
    private int bestTimes[];
    /**
     * Record IDs of the demos in the store. 0 means no record has been added yet.
     */
    private int recordIds[];
    private String trackNames[];
    /**
     * Demo of the faster lap accepted by offerDemo, held until commit or discard.
     */
    private Vector pendingDemo;
    private static int currentTrack = 0;
    /**
     * Candidate best time for the current track, which offerDemo lowers and commitLapTime stores.
     */
    public static int lapBest = 0;
    public static boolean racePaused;
    public static boolean showTurnIndicator;
    public static boolean vibrationEnabled;
    /**
     * Set once by activate and never cleared here. It makes isAuthorizationOff return true.
     */
    private static boolean unlocked = false;
    private static String userId;
    private static String userKey;
    private static Random random = new Random();
    public String message;
    /**
     * Music track used for ambience. It is 2 or 3 once a race has started with ambience, and
     * exitRace unloads it when music is on.
     */
    public static int ambienceId;
    public static boolean smsEnabled = true;
    public static boolean httpEnabled = true;
    public static String smsPrefix = null;
    public static String loginPrefix = null;
    public static String currentTrackName = null;
    public static String recordPrefix = null;
    public static String recordNumber = null;
}
