import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All sound: MIDI sounds read from a pack and played on two channels through MMAPI. play() only
 * queues a request; the next update(), on the frame loop, starts it. Each sound keeps its player
 * once made, so a sound played again starts at once. Every media call is guarded, so a device
 * without audio stays silent and the game goes on.
 */
final class SoundManager
{
	private static final int		CHANNELS	= 2;

	// Master volume in percent (the options menu sets 33, 66 or 100).
	static int						volume		= 100;

	// Per sound: its MIDI file (null while not loaded) and its player (null until first played).
	private static byte[][]			sounds		= new byte[0][];
	private static Player[]			players		= new Player[0];
	// Set when the device cannot make a player; no more are tried until setup().
	private static boolean			noAudio;

	// Per channel: the sound update() started last, -1 once stopped (also set when the device
	// cannot play it), and the queued request (sound -1 = none).
	static final int[]				started		= {-1, -1};
	private static final int[]		priorities	= new int[CHANNELS];
	private static final int[]		levels		= new int[CHANNELS];
	private static final int[]		queued		= {-1, -1};
	private static final int[]		loops		= new int[CHANNELS];

	static synchronized void setup(int count)
	{
		closeAll();
		sounds = new byte[count][];
		players = new Player[count];
		noAudio = false;
	}

	/** Loads sound k from entry k of the pack; does nothing if it is already loaded. */
	static synchronized void loadSound(String pack, int k)
	{
		if (sounds[k] != null)
			return;
		// Read with its own stream, so a pack GameCanvas has open stays open.
		InputStream in = SoundManager.class.getResourceAsStream(pack);
		if (in == null)
			return;
		DataInputStream d = new DataInputStream(in);
		try
		{
			d.readUnsignedShort();
			for (int i = 0; i < k; i++)
				d.readFully(new byte[d.readInt()]);
			byte[] b = new byte[d.readInt()];
			d.readFully(b);
			sounds[k] = b;
		}
		catch (Exception e)
		{
			// a missing or short entry leaves the sound silent
		}
		finally
		{
			try
			{
				d.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/** Unloads sound k: stops the channels playing it and closes its player. */
	static synchronized void unloadSound(int k)
	{
		for (int ch = 0; ch < CHANNELS; ch++)
			if (started[ch] == k)
				stopChannel(ch);
		sounds[k] = null;
		close(k);
	}

	/** Stops every channel and closes every player, giving the audio device back. */
	static synchronized void closeAll()
	{
		stopAll();
		for (int k = 0; k < players.length; k++)
			close(k);
	}

	/**
	 * Queues sound id on channel ch, loopCount times (-1 = endless), at level percent of the
	 * master volume. It replaces the channel's sound unless that one still plays with a higher
	 * priority. Sounds that are not loaded are ignored.
	 */
	static synchronized void play(int ch, int id, int loopCount, int level, int priority)
	{
		if (id < 0 || id >= sounds.length || sounds[id] == null)
			return;
		if (isPlaying(ch) && priority < priorities[ch])
			return;
		queued[ch] = id;
		loops[ch] = loopCount;
		levels[ch] = level;
		priorities[ch] = priority;
	}

	/** True while channel ch has a sound queued or its player playing. */
	static synchronized boolean isPlaying(int ch)
	{
		if (queued[ch] >= 0)
			return true;
		Player p = started[ch] >= 0 ? players[started[ch]] : null;
		try
		{
			return p != null && p.getState() == Player.STARTED;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/** Stops channel ch: its queued request and the sound it plays. The player is kept. */
	static synchronized void stopChannel(int ch)
	{
		queued[ch] = -1;
		int id = started[ch];
		started[ch] = -1;
		if (id < 0 || players[id] == null)
			return;
		try
		{
			if (players[id].getState() == Player.STARTED)
				players[id].stop();
		}
		catch (Throwable t)
		{
			close(id);
		}
	}

	static synchronized void stopAll()
	{
		for (int ch = 0; ch < CHANNELS; ch++)
			stopChannel(ch);
	}

	static synchronized void setVolume(int v)
	{
		volume = v;
		for (int ch = 0; ch < CHANNELS; ch++)
			applyLevel(ch);
	}

	/** Per frame: starts the queued requests. */
	static synchronized void update()
	{
		for (int ch = 0; ch < CHANNELS; ch++)
		{
			int id = queued[ch];
			if (id >= 0)
			{
				stopChannel(ch);
				// A sound moves off another channel that still holds it.
				for (int c = 0; c < CHANNELS; c++)
					if (started[c] == id)
						started[c] = -1;
				started[ch] = id;
				start(ch, id);
			}
		}
	}

	private static void start(int ch, int id)
	{
		Player p = players[id];
		try
		{
			// A player that ended may have closed itself.
			if (p != null && p.getState() == Player.CLOSED)
			{
				close(id);
				p = null;
			}
			if (p == null)
			{
				if (noAudio)
					return;
				p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
				if (p == null || p.getState() == Player.CLOSED)
				{
					noAudio = true;
					return;
				}
				players[id] = p;
				p.realize();
				p.prefetch();
			}
			else
			{
				p.stop();
				p.setMediaTime(0);
			}
			p.setLoopCount(loops[ch]);
			applyLevel(ch);
			p.start();
		}
		catch (Throwable t)
		{
			// Errors too: a host without a MIDI system may lack its classes.
			if (players[id] == null)
				noAudio = true;
			close(id);
		}
	}

	private static void close(int id)
	{
		Player p = players[id];
		players[id] = null;
		if (p != null)
		{
			try
			{
				p.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	private static void applyLevel(int ch)
	{
		Player p = started[ch] >= 0 ? players[started[ch]] : null;
		if (p == null)
			return;
		try
		{
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume * levels[ch] / 100);
		}
		catch (Throwable t)
		{
		}
	}
}
