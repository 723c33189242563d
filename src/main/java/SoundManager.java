import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All sound: MIDI sounds read from a pack and played on two channels through MMAPI. play() only
 * queues a request; the next update(), on the frame loop, starts it. Every media call is guarded,
 * so a device without audio stays silent and the game goes on.
 */
final class SoundManager
{
	private static final int		CHANNELS	= 2;

	// Master volume in percent (the options menu sets 33, 66 or 100).
	static int						volume		= 100;

	// The MIDI file of each sound, or null while it is not loaded.
	private static byte[][]			sounds		= new byte[0][];
	// Set when the device cannot make a player; no more are tried until setup().
	private static boolean			noAudio;

	// Per channel: its player, the sound it holds, and the queued request (sound -1 = none).
	private static final Player[]	players		= new Player[CHANNELS];
	private static final int[]		holds		= {-1, -1};
	private static final int[]		priorities	= new int[CHANNELS];
	private static final int[]		levels		= new int[CHANNELS];
	private static final int[]		queued		= {-1, -1};
	private static final int[]		loops		= new int[CHANNELS];

	static synchronized void setup(int count)
	{
		sounds = new byte[count][];
		noAudio = false;
	}

	/** Loads sound k from entry k of the pack; does nothing if it is already loaded. */
	static synchronized void loadGroup(String pack, int k)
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

	/** Unloads sound k and closes the players that hold it. */
	static synchronized void clearLayer(int k)
	{
		sounds[k] = null;
		for (int ch = 0; ch < CHANNELS; ch++)
			if (holds[ch] == k)
				close(ch);
	}

	/** Closes every player, giving the audio device back. */
	static synchronized void flushLayers()
	{
		for (int ch = 0; ch < CHANNELS; ch++)
		{
			queued[ch] = -1;
			close(ch);
		}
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

	/** True while channel ch has a sound queued or playing. */
	static synchronized boolean isPlaying(int ch)
	{
		if (queued[ch] >= 0)
			return true;
		try
		{
			return players[ch] != null && players[ch].getState() == Player.STARTED;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/** Makes ch the last channel in use: the sounds of the channels above it are stopped. */
	static synchronized void setChannel(int ch)
	{
		for (int c = ch + 1; c < CHANNELS; c++)
		{
			queued[c] = -1;
			stop(c);
		}
	}

	/** Stops every channel; the players are kept to start again quickly. */
	static synchronized void stopAll()
	{
		for (int ch = 0; ch < CHANNELS; ch++)
		{
			queued[ch] = -1;
			stop(ch);
		}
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
				queued[ch] = -1;
				start(ch, id);
			}
		}
	}

	private static void start(int ch, int id)
	{
		Player p = players[ch];
		boolean created = false;
		try
		{
			// A player is reused for the same sound; one that ended may have closed itself.
			if (p != null && (holds[ch] != id || p.getState() == Player.CLOSED))
			{
				close(ch);
				p = null;
			}
			if (p == null)
			{
				if (noAudio || sounds[id] == null)
					return;
				created = true;
				p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
				if (p == null || p.getState() == Player.CLOSED)
				{
					noAudio = true;
					return;
				}
				players[ch] = p;
				holds[ch] = id;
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
			if (created)
				noAudio = true;
			close(ch);
		}
	}

	private static void stop(int ch)
	{
		try
		{
			if (players[ch] != null && players[ch].getState() == Player.STARTED)
				players[ch].stop();
		}
		catch (Throwable t)
		{
			close(ch);
		}
	}

	private static void close(int ch)
	{
		Player p = players[ch];
		players[ch] = null;
		holds[ch] = -1;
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
		if (players[ch] == null)
			return;
		try
		{
			VolumeControl vc = (VolumeControl) players[ch].getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume * levels[ch] / 100);
		}
		catch (Throwable t)
		{
		}
	}
}
