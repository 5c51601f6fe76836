/*
 * Runs on a timer to push the local index to a remote index server through an ISRHClient whenever
 * the index has been flagged as changed. Each run first checks that the client is connected and
 * otherwise fetches a new one from CMIndex. It then checks that the index directory is not busy,
 * takes CMIndex's write lock, finalizes the index and sends either the whole index or only the
 * queued changes. The _indexChanged and _sendFullIndex flags carry state between runs, and a
 * failed send leaves them set so a later run retries.
 */
package nlk.IndexServer;

import java.io.IOException;
import java.util.Date;
import java.util.TimerTask;

import nlk.indexer.CMIndex;
import nlk.indexer.DataAccessException;

import org.apache.lucene.index.IndexReader;

/**
 * This class is a TimerTask which checks for changes to the index and sends
 * the new index to the IndexServer if it has been changed. It also keeps
 * track of the last time the index was updated.
 */

public class IndexServerFeed extends TimerTask
{
	private String		_name;
	private String		_dir;
	private String		_sid;
	/**
	 * Starts true, and the constructor sets it true again, so the first connected run sends; only
	 * a successful send in run clears it.
	 */
	private boolean		_indexChanged	= true;
	private ISRHClient	_isc;
	/**
	 * Starts true so the first send is the whole index; run sets it again after a failed delta
	 * send, because the changes taken for that send are no longer queued.
	 */
	private boolean		_sendFullIndex	= true;
	private boolean		_finished		= false;
	private boolean		_reindexing		= false;
	/**
	 * Null until the first successful send, then the time at which run finished sending.
	 */
	private Date  _lastUpdateTime = null;

	private static final int ONE_MINUTE = (60 * 1000);	// 60 seconds * 1000 mils-per-second

	public IndexServerFeed(String name, String dir, String sid, ISRHClient isc, int period)
	{
		_name = name;
		_dir = dir;
		_sid = sid;
		_isc = isc;

    if (isc != null) {
            System.out.println ("IndexServerFeed::<>: Created a new IndexServerFeed: \n" +
                        "\tName: " + _name + "\n\tDir: " + _dir + "\n\tServer ID: " + _sid + "\n\tIndexServer ID: " + isc._indexServerId.toString());
    }
    else {
            System.out.println ("IndexServerFeed::<>: Created a new IndexServerFeed: \n" +
                        "\tName: " + _name + "\n\tDir: " + _dir + "\n\tServer ID: " + _sid + "\n\tIndexServerID: none" );
    }
		_indexChanged = true;
	}

	public void sendFullIndex()
	{
		_sendFullIndex = true;
	}


	public void stopISF()
	{
		_finished = true;
	}

  public boolean isReindexing()
  {
  	return _reindexing;
  }

  public void setReindexing(boolean rei)
  {
    _reindexing = rei;
  }

	public Date getLastUpdateTime()
	{
		return _lastUpdateTime;
	}

	/**
	 * Setting this true makes the next connected run attempt a send; false suppresses sending
	 * until it is set again.
	 */
	public synchronized void setIndexChanged(boolean changed)
	{
		System.out.println("IndexServerFeed::setIndexChanged: Setting _indexChanged to " + changed);
		_indexChanged = changed;
	}

	public void setISFName(String n)
	{
		_name = n;
	}
	public String getISFName()
	{
		return _name;
	}

	public void setDir(String dir)
	{
		_dir = dir;
	}
	public String getDir()
	{
		return _dir;
	}

	public void setISFId(String sid)
	{
		_sid = sid;
	}

	public String getISFId()
	{
		return _sid;
	}

	public void setISClient(ISRHClient isc)
	{
		_isc = isc;
	}

	public ISRHClient getISClient()
	{
		return _isc;
	}

    /**
     * With deltas false, sends the whole index from _dir using the given recover flag and then
     * clears the master ACL's changed flag. With deltas true, it adds the master ACL to the change
     * queue and sends CMIndex.getICT() with recover always true. Any exception is logged and
     * becomes a false return, so callers learn of failure only through the result.
     */
    public boolean sendIndex(boolean recover, boolean deltas)  {
        String prefix = "IndexServerFeed::sendIndex: ";

		try
		{
			_isc.init();
            if (!deltas) { //Only send full index

                _isc.sendIndex(_name, _dir, recover, _sid);
                CMIndex.masterAcl.setHasChanged(false);
            } else {
                CMIndex.checkAndAddMACL();
                CMIndex.getICT().showQueue();
                _isc.sendIndex(_name,_dir,true,_sid, CMIndex.getICT());
            }
		}
		catch (Exception e)
		{
			System.out.println(prefix + "Had a problem sending index to IndexServer: " + e);
			e.printStackTrace();
			return false;
		}
		return true;
    }

	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	public void run()  {
        String prefix = "IndexServerFeed::run: ";
		System.out.println(prefix + " Checking Send");
		if (_isc != null && _isc.connected())
		{
			if (_indexChanged)
			{
				if (safeToSend())
				{
                    //Get lock on index
                    try {
                        // Holding the write lock keeps indexing from changing the files while they
                        // are finalized and sent; finishWrite in the finally block releases it on
                        // every exit, including the early returns below.
                        CMIndex.startWrite();

                        //Finalize index
                        CMIndex.finalizeIndex(false);

						System.out.println(prefix + "The index has changed. Send it.");
						if(_sendFullIndex)
						{
                            // On failure both flags stay set, so the next run tries a full send
                            // again.
                            if (!sendIndex(true, false))
                                return;

							_sendFullIndex = false;
                            // The full index just sent already contains the queued changes, so
                            // both change queues are emptied to keep them from being sent again as
                            // deltas.
                            if (CMIndex.getSendDeltas()) {
                                CMIndex.getICT().clear();
                                CMIndex.getICT().clearSentQueue();
                            }
                        }
						else if (!sendIndex(true, CMIndex.getSendDeltas()))
						{
							// the changes taken for this send are gone from the queue: send it all again
							_sendFullIndex = true;
							return;
						}

                        _indexChanged = false;
                        _lastUpdateTime = new Date();
                    } catch (DataAccessException e) {
                        System.out.println(prefix + "Could not get lock for index: " + e);
                        e.printStackTrace();
                    } finally {
                        CMIndex.finishWrite();
                    }
                }
			}
			else
			{
				System.out.println(prefix + "The index has not changed.");
			}
		}
		else
		{
			if (_isc != null)
			{
				System.out.println(prefix + "IndexServerClient is not connected.");
			}
			else
			{
				System.out.println(prefix + "IndexServerClient is null.");
			}
			//connect to indexServer
			_isc = CMIndex.getISForServer();
		}

		System.out.println("ISF is finished.");
	}

	/**
	 * Sending is allowed if a reindex is running, if the directory has no Lucene lock, or if
	 * CMIndex's pool is empty. An IOException while checking the lock yields false, so the send
	 * waits for a later run.
	 */
	private boolean safeToSend()
	{
        String prefix = "IndexServerFeed::safeToSend: ";
        boolean safe = false;
        try {
            if (_reindexing || !IndexReader.isLocked(_dir) || CMIndex.poolEmpty()) {
                safe = true;
            } else {
                System.out.println(prefix + "Index directory is locked, so we still may be indexing.  Iteration: ");
            }
        } catch (IOException e) {
            System.out.println(prefix + "IO error accessing the index directory " + _dir + ": " + e);
            e.printStackTrace();
        }
        System.out.println(prefix + "safeToSend is " + safe);
		return safe;
	}
}
