/*
 * Serves one accepted socket connection of the index server on its own thread. The first byte
 * gives a header length. A header of queryThread or queryThread2 makes the connection a search
 * request, read as serialized objects and answered by ResourceQuery. Any other header is a server
 * name, and that server's uploaded index or change file is written to a temp jar and merged into
 * the ISIndex. Static counters track concurrent queries and updates. Static per-server records and
 * a timer limit full-index merges to one per minimum interval, keeping only the newest held-back
 * upload pending.
 */
package nlk.IndexServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import nlk.IndexServer.index.EncodedIndex;
import nlk.IndexServer.index.ISIndex;
import nlk.IndexServer.search.ResourceQuery;
import nlk.exception.InvalidParameterXcp;

public class ThreadedAddIndex extends Thread
{
	/**
	 * The count checked includes the current query, so with 15 already running the 16th is
	 * answered with tooBusy.
	 */
	private static final int MAXQUERIES = 15;
	/**
	 * Number of hits returned when a plain queryThread request does not give one.
	 */
	private static final int MAXHITS = 199;
	private Socket incoming;
	/**
	 * Used only in the temp jar name, so connections given different values write to different
	 * files.
	 */
	private int count;
	private String basedir;
	private ISIndex isi;

	public ThreadedAddIndex(Socket inc, int c, ISIndex isi)
	{
		incoming = inc;
		count = c;
		this.isi = isi;
	}

	public static int getNumQueries()
	{
		return numQueries.get();
	}

	public static int getNumUpdates()
	{
		return numUpdates.get();
	}

	/**
	 * Milliseconds. Zero or less, including the default of -1, turns throttling off, so every full
	 * upload is merged at once.
	 */
	public static void setMinUpdateInterval(int mui)
	{
		_minUpdateInterval = mui;
	}

	public static int getMinUpdateInterval()
	{
		return _minUpdateInterval;
	}

	public void run()
	{
		String prefix = "ThreadedAddIndex::run: ";
		byte b[] = new byte[1024 * 32]; // 32 KB read buffer
		int l;
		String header;
		InputStream is = null;
		OutputStream os = null;
		// The temp directory is joined directly to "temp" in the jar name, so it needs a trailing
		// separator for the file to land inside it.
		basedir = isi.getTmpDir();

		try
		{
			is = new BufferedInputStream(incoming.getInputStream());
			os = new BufferedOutputStream(incoming.getOutputStream());

			// read the length of the header
			l = is.read();

			if (l < 0)
			{
				// At end of stream the length of "queryThread" (11) is used.
				l = 11;
			}
			readFully(is, b, 0, l);

			header = new String(b, 0, l);

			if (!(header.equals("queryThread") || header.equals("queryThread2")))
			{
				handleUpdate(header, is, os, b);
			}
			else
			{
				handleQuery(header, is, os);
			}
		}
		catch (Exception e)
		{
			System.out.println(prefix + "Could not process request: " + e);
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Closing the socket also closes the buffered streams opened on it, whatever path
				// the request took.
				incoming.close();
			}
			catch (IOException ie)
			{
				System.out.println(prefix + "Could not close streams: " + ie);
				ie.printStackTrace();
			}
		}
	}

	private void handleQuery(String header, InputStream is, OutputStream os) throws IOException,
		ClassNotFoundException, InvalidParameterXcp
	{
		String method = "handleQuery ";
		ResourceQuery rq;
		ObjectOutputStream oos;
		ObjectInputStream ois;

		try
		{
			System.out.println(method + "DO QUERY");
			// Incremented before the busy check and decremented in finally, so the counter stays
			// balanced even when reading the request throws.
			numQueries.incrementAndGet();
			ois = createQueryInputStream(is);
			oos = new ObjectOutputStream(os);

			try
			{
				setPriority(Thread.MAX_PRIORITY);
			}
			catch (Exception e)
			{
				System.out.println(method + "Error raising thread priority");
			}

			String phrase = (String) ois.readObject();
			Vector datatypes = (Vector) ois.readObject();
			Vector types = (Vector) ois.readObject();
			int startHit = 0;
			boolean offByOne = false;
			int numberOfHits = MAXHITS;

			// queryThread2 requests carry two more Integers, the first hit and the hit count, and
			// switch on offByOne; otherwise hits 0 to 198 are asked for.
			if (header.equals("queryThread2"))
			{
				Integer hit = (Integer) ois.readObject();
				Integer hits = (Integer) ois.readObject();
				startHit = hit.intValue();
				numberOfHits = hits.intValue();
				offByOne = true;
			}
			System.out.println(method + "Return " + numberOfHits + " elements from last hit number " + startHit);
			rq = new ResourceQuery(isi, phrase, null, null, "", null, datatypes, types, oos, offByOne,
				startHit, numberOfHits);

			if (getNumQueries() > MAXQUERIES)
			{
				rq.tooBusy();
			}
			else
			{
				rq.run();
			}

			System.out.println(method + "Done (query).");
		}
		finally
		{
			numQueries.decrementAndGet();
		}
	}

	/**
	 * Resolves only String, Integer, its superclass Number, Vector, and Object[], the array a
	 * Vector serializes its elements in. Any other class in the request is rejected with
	 * InvalidClassException before it is loaded.
	 */
	private static ObjectInputStream createQueryInputStream(InputStream is) throws IOException
	{
		return new ObjectInputStream(is)
		{
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if (!(name.equals("java.lang.String") || name.equals("java.lang.Integer")
					|| name.equals("java.lang.Number") || name.equals("java.util.Vector")
					|| name.equals("[Ljava.lang.Object;")))
				{
					throw new InvalidClassException(name, "Unexpected class in query request");
				}
				return super.resolveClass(desc);
			}
		};
	}

	private void handleUpdate(String header, InputStream is, OutputStream os, byte[] b) throws IOException
	{
		int doupdate = 0;
		int doChange = 0;
		boolean updated = false;
		int l = 11;
		String fileName = null;
		String modestr;
		ObjectOutputStream oos;
		String sid = null;
		String prefix = "handleUpdate";
		long startTime = (new Date()).getTime();
		fileName = basedir + "temp" + count + ".jar";

		// The byte after the header is either the mode letter T, F or C, or the length of a server
		// id that is followed by the mode letter.
		is.read(b, 0, 1);
		modestr = new String(b, 0, 1);

		if (!modestr.equals("T") && !modestr.equals("F") && !modestr.equals("C"))
		{
			l = b[0];
			readFully(is, b, 0, l);
			sid = new String(b, 0, l);

			is.read(b, 0, 1);
			modestr = new String(b, 0, 1);
		}
		if (sid == null)
		{
			// Without an explicit id, the header (server name) keys the throttling records.
			sid = header;
		}

		if (modestr.equals("T"))
		{
			// A false result means this server's last full merge was within the minimum interval,
			// so the upload is held back instead.
			if (checkAndUpdateTime(sid, header))
			{
				System.out.println(prefix + "DO TRANSFER INDEX.");
				System.out.println(prefix + "Server is |" + header + "|.");
				System.out
					.println(prefix + "Starting transfer of encoded index from server (mode is 'T').");

				if (!header.equals(""))
				{
					numUpdates.incrementAndGet();

					try
					{
						int bytes = transferToFile(is, fileName, b);
						long endTime = (new Date()).getTime();
						long xferTime = endTime - startTime;
						System.out.println(prefix + "Transfer finished. Total bytes transfered: " + bytes);
						isi.getISS().fullTransfer.update(xferTime, bytes / (1024 * 1024d)); //megabytes
						doupdate = 1;
					}
					catch (IOException ie)
					{
						System.out.println(prefix + "Error reading transferred file " + ie);
						ie.printStackTrace();
						doupdate = 0;
						// This undoes the increment above, because updateIndex, which normally
						// decrements, will not run.
						numUpdates.decrementAndGet();
					}
				}
				else
				{
					System.out.println(prefix + "ServerName is NULL!!!!  Skip downloading this file.");
				}
			}
			else
			{
				System.out.println(prefix + "DO TRANSFER INDEX, SKIP INDEX UPDATE");
				System.out.println(prefix + "Server is |" + header + "|.");
				System.out.println(prefix + "Last update time is: "
					+ new Date(((UpdateInfo) _updateInfos.get(sid)).getLastUpdateTime()));
				// The held-back jar replaces any earlier pending one, which is deleted, and the
				// timer retries after one full interval. No merge happens now, so the reply is
				// "failure".
				transferToFile(is, fileName, b);
				checkAndUpdateFile(sid, fileName);
				final String pendingSid = sid;
				_pendingTimer.schedule(new TimerTask()
				{
					public void run()
					{
						checkAndUpdateIndex(pendingSid);
					}
				}, _minUpdateInterval);
			}
		}
		else if (modestr.equals("C"))
		{
			System.out.println(prefix + "DO TRANSFER CHANGES.");
			System.out.println(prefix + "Server is |" + header + "|.");
			System.out
				.println(prefix + "Starting transfer of encoded index from server (mode is 'C').");
			int bytes = transferToFile(is, fileName, b);
			long endTime = (new Date()).getTime();
			long xferTime = endTime - startTime;
			// Change files are recorded in kilobytes, while full transfers above are recorded in
			// megabytes.
			isi.getISS().changeTransfer.update(xferTime, bytes / (1024d)); //kilobytes
			System.out.println(prefix + "Transfer finished. Total bytes transfered: " + bytes);
			doChange = 1;
		}
		else if (modestr.equals("F"))
		{
		}

		// Mode F, an unrecognized mode, an empty server name and a held-back upload all merge
		// nothing, so updated stays false.
		if (doupdate != 0)
		{
			updated = updateIndex(fileName, sid, header);
		}
		else if (doChange != 0)
		{
			updated = isi.updateIndex(header, sid, fileName);
		}
		// The outcome goes back as one serialized String; a failure to write it is only logged.
		oos = new ObjectOutputStream(os);

		try
		{
			oos.writeObject(updated ? "success" : "failure");
			oos.flush();
		}
		catch (Exception e)
		{
			System.out.println(prefix + "Could not send result back to server: " + e);
		}
	}

	private int transferToFile(InputStream is, String fileName, byte b[]) throws IOException
	{
		String prefix = "ThreadedAddIndex::transferToFile: ";
		System.out.println(prefix + "Starting transfer to file: " + fileName);
		int bytes = 0;
		int l;
		OutputStream os = null;
		int x = 0;

		try
		{
			os = new BufferedOutputStream(new FileOutputStream(fileName), b.length);

			// Reads until the sender closes its side; the jar is everything after the mode byte.
			while ((l = is.read(b)) > 0)
			{
				os.write(b, 0, l);
				bytes += l;
				x++;

				// Logs progress every 1000 reads, at most 32 MB with the 32 KB buffer.
				if (x % 1000 == 0)
				{
					System.out.println(prefix + "Bytes transfered so far: " + bytes);
				}
			}
		}
		catch (IOException ex)
		{
			throw ex;
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		System.out.println(prefix + "Done transfering file (" + bytes + " bytes).");
		return bytes;
	}

	/**
	 * Blocks until exactly len bytes are in b at off, and throws EOFException if the stream ends
	 * first. With len 0 the single read returns 0 and the loop ends at once.
	 */
	private void readFully(InputStream i, byte[] b, int off, int len) throws IOException
	{
		int total = 0;
		int nr;

		if (off + len > b.length)
		{
			throw new ArrayIndexOutOfBoundsException();
		}
		do
		{
			nr = i.read(b, total + off, len - total);

			if (nr < 0)
			{
				throw new EOFException();
			}
			total += nr;
		}
		while (total != len);
	} //readFully

	/**
	 * Decrements numUpdates, so every caller must have incremented it first.
	 */
	private boolean updateIndex(String fileName, String sid, String serverName)
	{
		String prefix = "ThreadedAddIndex::updateIndex: ";
		EncodedIndex ei = new EncodedIndex(fileName, sid, fileName);
		boolean result = isi.addToIndex(serverName, ei);
		numUpdates.decrementAndGet();
		System.out.println(prefix + "Added EncodedIndex to index." + " q:" + getNumQueries() + " u:"
			+ getNumUpdates());
		return result;
	}

	private boolean checkMinUpdateInterval()
	{
		return _minUpdateInterval > 0;
	}

	/**
	 * Example with an interval of 60000: an upload 30000 ms after the last accepted one returns
	 * false, and one at 70000 ms returns true and records the new time. A server seen for the
	 * first time gets a record stamped now and is accepted.
	 */
	private boolean checkAndUpdateTime(String sid, String serverName)
	{
		if (checkMinUpdateInterval())
		{
			if (_updateInfos.containsKey(sid))
			{
				UpdateInfo ui = (UpdateInfo) _updateInfos.get(sid);
				long now = System.currentTimeMillis();

				if (now - ui.getLastUpdateTime() < _minUpdateInterval)
				{
					return false;
				}
				ui.setLastUpdateTime(now);
			}
			else
			{
				UpdateInfo ui = new UpdateInfo(sid, serverName);
				_updateInfos.put(sid, ui);
			}
		}
		// An accepted full upload supersedes any held-back one, so the pending jar is deleted and
		// cleared.
		checkAndUpdateFile(sid, null);
		return true;
	}

	private void checkAndUpdateFile(String sid, String newIndex)
	{
		if (checkMinUpdateInterval())
		{
			UpdateInfo ui = (UpdateInfo) _updateInfos.get(sid);
			if (ui != null)
			{
				if (ui.getLastSentIndex() != null)
				{
					deleteFile(ui.getLastSentIndex());
				}
				ui.setLastSentIndex(newIndex);
			}
		}
	}

	/**
	 * Runs on the timer thread. It merges the pending jar only if one is still set and the
	 * interval has passed since the last accepted update; otherwise it returns false and leaves
	 * the records as they are.
	 */
	private boolean checkAndUpdateIndex(String sid)
	{
		String prefix = "ThreadedAddIndex::checkAndUpdateIndex: ";
		if (checkMinUpdateInterval())
		{
			UpdateInfo ui = (UpdateInfo) _updateInfos.get(sid);
			if (ui != null)
			{
				if (ui.getLastSentIndex() != null)
				{
					long now = System.currentTimeMillis();
					if (now - ui.getLastUpdateTime() >= _minUpdateInterval)
					{
						System.out.println(prefix + "Found jar file waiting to be updated: "
							+ ui.getLastSentIndex());
						numUpdates.incrementAndGet();
						updateIndex(ui.getLastSentIndex(), ui.getSID(), ui.getServerName());
						ui.setLastSentIndex(null);
						return true;
					}
				}
			}
		}
		return false;
	}

	private void deleteFile(String fileName)
	{
		File f = new File(fileName);
		f.delete();
	}

	private static AtomicInteger numQueries = new AtomicInteger();
	private static AtomicInteger numUpdates = new AtomicInteger();

	/**
	 * Throttling record for one server id: when its last full merge was accepted, and the path of
	 * the newest upload held back since then.
	 */
	private static class UpdateInfo
	{
		public UpdateInfo(String sid, String serverName)
		{
			_sid = sid;
			_serverName = serverName;
			_lastUpdateTime = System.currentTimeMillis();
		}

		public String getSID()
		{
			return _sid;
		}

		public String getServerName()
		{
			return _serverName;
		}

		public void setLastUpdateTime(long lastUpdateTime)
		{
			_lastUpdateTime = lastUpdateTime;
		}

		public long getLastUpdateTime()
		{
			return _lastUpdateTime;
		}

		public void setLastSentIndex(String index)
		{
			_lastSentIndex = index;
		}

		public String getLastSentIndex()
		{
			return _lastSentIndex;
		}

		private String _sid;
		private String _serverName;
		private long _lastUpdateTime;
		private String _lastSentIndex;
	}

	/**
	 * Maps server id to UpdateInfo; shared by all connection threads and the timer thread.
	 */
	private static Hashtable _updateInfos = new Hashtable();
	private static int _minUpdateInterval = -1;
	/**
	 * Daemon timer, so pending merges do not keep the JVM running.
	 */
	private static Timer _pendingTimer = new Timer("ThreadedAddIndex pending", true);
}
