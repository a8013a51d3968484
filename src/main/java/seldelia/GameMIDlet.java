package seldelia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Navigator;

/**
 * Holds static state shared by the whole game: one display, one navigator, the sound flag and the
 * list of loaded sound players.
 */
public class GameMIDlet extends MIDlet{

	//The objects for the display and canvas
	private static Display display;
	public static GameMIDlet instance;
	private static Navigator screen;
	public static boolean soundEnabled=true;
	private static Player[]players=new Player[0];
	
	
	/**
	 * Creates a new instance of GameMIDlet
	 */
	public GameMIDlet() {
		// Runs before anything is shown, so screens built later already see the saved sound
		// setting.
		loadOptions();
		instance=this;
		display=Display.getDisplay(this);
		//Create a new instance of the navigator
		screen=new Navigator();
		display.setCurrent(screen);
	}

	/**
	 * Called when the midlet is started
	 */
	public final void startApp() {
	}
	
	/**
	 * Notifies that the midlet has been paused
	 */
	public final void pauseApp() {
		notifyPaused();
	}
	
	/**
	 * Destroys the midlet
	 */
	public final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();
	}
	
	/**
	 * Exits the game
	 */
	public final static void exitGame() {
		//Notify the navigator before exiting
		screen.stopThread();
		//Destroy the midlet
		GameMIDlet.instance.destroyApp(true);
		//Clear the static instance reference
		GameMIDlet.instance=null;
	}
	

	public final static void saveOptions(){
		try
		{
			RecordStore s;
			// Opening with create=true first makes sure the store exists, because
			// deleteRecordStore fails on a missing store and the empty catch would skip the save.
			s=RecordStore.openRecordStore("optiondb",true);
			s.closeRecordStore();
			// Deleting and recreating keeps the store to exactly one record, which loadOptions
			// reads as the only option.
			RecordStore.deleteRecordStore("optiondb");
			s=RecordStore.openRecordStore("optiondb",true);
			byte[]b=new byte[1];
			// Stored as one byte, 1 for on and 0 for off. Any failure is swallowed and the setting
			// just isn't persisted.
			b[0]=(byte)(soundEnabled? 1:0);
			s.addRecord(b,0,b.length);
			s.closeRecordStore();
		}
		catch(Exception e){}
	}

	public final static void loadOptions(){
		//Load the option setting
		try
		{
			RecordStore s;
			s=RecordStore.openRecordStore("optiondb",true);
			// An empty store, as on first run, leaves soundEnabled at its default of true.
			if(s.getNumRecords()>0){
				//Get the only option from the data base
				RecordEnumeration e=s.enumerateRecords(null,null,false);
				byte[]b=e.nextRecord();
				soundEnabled=(b[0]==1);
				//Release memory
				e.destroy();
			}
			s.closeRecordStore();
		}
		catch(Exception e){}
	}

	/**
	 * Grows the player array by one on every call, so the sound index is the load order. If
	 * creation fails, the slot stays null and playSound ignores it.
	 */
	public final void loadSound(String soundResource,int repeat){
		int l=players.length;
		Player[]newPlayers=new Player[l+1];
		System.arraycopy(players,0,newPlayers,0,l);
		players=newPlayers;
		try{
			InputStream is=getClass().getResourceAsStream(soundResource);
			players[l]=Manager.createPlayer(is,"audio/x-wav");
			players[l].realize();
			players[l].prefetch();
			players[l].setLoopCount(repeat);
		}
		catch(IOException err){}
		catch(MediaException err){}
	}

	/**
	 * Only one sound plays at a time. A new sound is dropped while any player is still STARTED.
	 */
	private boolean isAnyPlayerPlaying(){
		for(int i=players.length-1;i>=0;i--)
			if(players[i]!=null && players[i].getState()==Player.STARTED)
				return true;
		return false;
	}

	/**
	 * Synchronized so the check for a playing sound and the start can't interleave between
	 * threads.
	 */
	public final synchronized void playSound(int soundIndex){
		if(soundEnabled && !isAnyPlayerPlaying())
			try{
				//Return if there is no player for this index
				if(soundIndex>=players.length || players[soundIndex]==null)return;
				//Rewind and start the player
				players[soundIndex].setMediaTime(0);
				players[soundIndex].start();
			}
			catch(MediaException err){
			}
	}


}
