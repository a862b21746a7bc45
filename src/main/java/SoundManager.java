/*
 * Plays game sounds described by a table of rows, one row per sound, holding an id, resource
 * number, sound type, loop count, keep flag and priority. play looks up the row for an id, stops
 * and closes the existing players, then builds a player from the resource and starts it. Players
 * are stored in an array indexed by table row and shared by every method. As the registered
 * listener, playerUpdate reacts to finished media by choosing and playing the next sound, which
 * makes music continue without further calls.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{
	/*
	 * Columns: {id, resource number, preload (1), keep after play (1),
	 *           type (6 midi, 7 imelody, 9 AudioClip, 10 amr), loop count (-1 endless),
	 *           unused, unused, priority}
	 */
	private byte[][] soundTable =
	{
	{0,0,0,1,6,0,0,0,0},
	{1,1,0,1,6,-1,0,0,1},
	{2,2,0,1,6,-1,0,0,1},
	{3,3,0,1,6,-1,0,0,1},
	{4,10,0,1,10,0,0,0,3},
	{5,11,0,1,10,0,0,0,4},
	{6,12,0,1,10,0,0,0,4},
	{7,13,0,1,6,0,0,0,5},
	{8,14,0,1,6,0,0,0,5},
	{9,20,0,1,10,0,0,0,5},
	{10,15,0,1,10,0,0,0,2}
	};
	
	public Object[] players;
	
	private int currentIndex;
	private int playingIndex;
	public int nextId=1;
	public SoundManager()
	{
		preload();
	}

	public final void preload()
	{
		// No row sets the preload column to 1, so the array starts all null and players are
		// created on demand inside play.
		players = new Object[soundTable.length];
		for(int i = 0; i < soundTable.length; i++)
		{
			if(soundTable[i][2] == 1)
				createPlayer(i);
		}
	}

	public final void play(int id)
	{
		currentIndex = findIndex(id);
		
		if(currentIndex < 0)
			return;
			
		// Stops every row whose priority is below the requested one; for example, id 4 has
		// priority 3, so rows with priority 0, 1 or 2 are stopped.
		for(int i = 0; i < players.length; i++)
		{
			if(soundTable[i][8] < soundTable[currentIndex][8])
				stopById(i);
		}

		// Every row is then stopped and closed. This leaves players[playingIndex] null, so the
		// running-player check in startPlayer lets the new sound start.
		for(int i = 0; i < players.length; i++)
		{
			stopById(i);
			if(players[i]!=null)
			{
				((Player)players[i]).close();
				players[i] = null;
			}
		}

		if(soundTable[currentIndex][2] == 1)
		{
			startPlayer(currentIndex);
		}
		else
		{
			createPlayer(currentIndex);
			startPlayer(currentIndex);
		}	
	}

	public final void stopById(int id)
	{
		int index = findIndex(id);
		if(index < 0)
			return;
			
		stopPlayer(index);
	}
	
	
	public final void stopAll()
	{
		int i = soundTable.length;
		while(--i >= 0)
		{
			stopPlayer(i);
		}
	}
	
	private final void stopPlayer(int sid)
	{
		switch(soundTable[sid][4])
		{
		
		case 9:
			if(players[sid] != null)
			{
				((AudioClip)players[sid]).stop();
			}
			break;

		case 6:
		case 7:
		case 10:
			if(players[sid] != null)
			{
				Player p = (Player)players[sid];
				try
				{
					p.stop();
					p.deallocate();
				}
				catch(Exception e)	{	}
			}
			break;
		}
	}

	
	private final void createPlayer(int idx)
	{
		if(players[idx] != null)
			return;
			
		String fileName = null, contentType = null;
		InputStream is = null;
		
		switch(soundTable[idx][4])
		{		

		case 6:// midi
			// Builds the path from the resource number: row 4 gives "/10.amr" with type
			// "audio/amr".
			fileName = new StringBuffer().append("/").append(soundTable[idx][1]).append(".mid").toString();
			contentType = "audio/midi";
			break;

		case 7:// imelody
			fileName = new StringBuffer().append("/").append(soundTable[idx][1]).append(".iml").toString();
			contentType = "audio/imelody";
			break;
			
		case 10:// amr
			fileName = new StringBuffer().append("/").append(soundTable[idx][1]).append(".amr").toString();
			contentType = "audio/amr";
			break;
			
		case 9:
			try
			{
				players[idx] = new AudioClip(1,new StringBuffer().append("/").append(soundTable[idx][1]).append(".mid").toString());
			}
			catch (Exception e)
			{
				
			}
			break;
		}
		
		if (players[idx] == null && fileName!=null && contentType!=null)
		{
			try
			{
				is = this.getClass().getResourceAsStream(fileName);
			}
			catch(Exception e) {}

			try
			{
				players[idx] = Manager.createPlayer(is, contentType);
				if(players[idx] != null)
				{
					((Player)players[idx]).addPlayerListener(this);
					((Player)players[idx]).prefetch();
				}
			}
			catch(Exception e) {}
		}
	}


	private final void startPlayer(int idx)
	{	
		switch(soundTable[idx][4])
		{
		case 9:
			if(players[idx]!=null)
			{	
				// A loop count of -1 plays endlessly, 0 plays once, and n plays n+1 times.
				if (soundTable[idx][5]<0)
					((AudioClip)players[idx]).play(-1, 5);
				else if (soundTable[idx][5] == 0)
					((AudioClip)players[idx]).play(1, 5);
				else
					((AudioClip)players[idx]).play(soundTable[idx][5]+1, 5);
			}

			if(soundTable[idx][3] == 0)
				players[idx] = null;

			break;

		case 6:
		case 7:
		case 10:	
			if(players[idx] != null)
			{
				Player p = null;
				try
				{
					p = (Player)players[idx];
				}
				catch(Exception e2)	{	}
					if ((p.getState() == Player.REALIZED) || (p.getState() == Player.PREFETCHED))
					{	
						// do not interrupt a player that is still running
						if((players[playingIndex] == null) || (((Player)players[playingIndex]).getState() != Player.STARTED))
						{
							if (soundTable[idx][5]<0)
								p.setLoopCount(-1);					
							else 
								p.setLoopCount(soundTable[idx][5]+1);
							
							try
							{
								p.start();
								playingIndex = idx;
							}
							catch (Exception e3) {	}
							// A keep flag of 0 drops the reference after starting. Every row sets
							// it to 1, so players are kept.
							if(soundTable[idx][3] == 0)
								players[idx] = null;
							}
						
					}
			}
			break;
		}
	}

	private final int findIndex(int id)
	{
		for(int i = 0; i < soundTable.length; i++)
		{
			if(soundTable[i][0] == id)
				return i;
		}
		return -1;
	}
	
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Events are ignored unless MemEngine.options[2] is 2.
		if(MemEngine.options[2] != 2) 		return;
		
		if (event.equals(PlayerListener.END_OF_MEDIA))
		{
			try
			{
				
				player.stop();		
				
				player.deallocate();
				
				// After a track ends, nothing plays while paused. In game state 13 the randomly
				// chosen id plays; in any other state id 1 plays.
				nextId = MemEngine.random(1, 3);	
				if(!MemEngine.isPaused && (MemEngine.gameState == 13))
				play(nextId);
				else if((MemEngine.gameState != 13) && !MemEngine.isPaused)
					play(1);
					
			}
			catch (Exception e){}
		}
		else if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR)) {
			try
			{
				player.stop();
				
				player.deallocate();
			}
			catch (Exception e){}
		}
	}
}
