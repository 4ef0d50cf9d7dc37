package aldator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Observable;

/** A single file queue entry and it's associated local file.
 */
public class DownloadFile extends Observable implements Runnable {
	public static final int BFSZ = 32768;

	/** File states */
	public static final int STOP    = 0;
	public static final int IDLE    = 1;
	public static final int READ    = 2;
	public static final int ERROR   = 3;
	public static final int COMPLETE= 4;
	public static final int DECODED = 5;

	/** Underlying NNTP connection to which this thread/file has control */
	public NNTPServer server = null;

	/** The part this object is downloading */
	public QlistItemPart part = null;

	/** Current state of processing */
	public int state = STOP;

	/** Set if an exception occured */
	public Exception error = null;

	/** The file to read or write */
	private File file = null;

	/** Used to update progress bar, this is the incremental chunk of
	 * data since the last update */
	private long recentBytes = 0;

	private boolean threadStop = false;
	private boolean threadSuspended = false;
	private Thread thread = null;

	/** Create a new DownloadFile object for downloading or decoding.
	 * @param path The path to look for this file or create a new one
	 */
	public DownloadFile(QlistItemPart part, String path) {
		// Stored as an absolute path so getParent returns a directory even for a relative name.
		this.file = (new File(path)).getAbsoluteFile();
		this.part = part;
		this.thread = new Thread(this);
	}

	/** Get file path */
	public String getPath() {
		return file.getPath();
	}

	/** Get parent directory */
	public String getParent() {
		return file.getParent();
	}

	/** Returns true if the file is already downloaded */
	public boolean complete() {
		// A part that Download.run decoded before its reader ended was downloaded too.
		return (state == COMPLETE || state == DECODED);
	}

	/** Get length of file. Returns zero for empty and non-existant files */
	public long length() {
		return file.length();
	}

	/** Get recent byte count */
	public synchronized long takeRecent() {
		// Synchronized with the increment in run(), so no bytes are lost between reading and
		// resetting the count.
		long r = recentBytes;
		recentBytes = 0;
		return r;
	}

	/** Download file from current server position */
	public void run() {
		BufferedInputStream in;
		BufferedOutputStream out = null;
		StringBuffer temp;
		byte[] buf;
		int bytes;
		int excess;

		try {
			in = new BufferedInputStream(server.getInputStream(), BFSZ);
			out = new BufferedOutputStream(new FileOutputStream(file));

			temp = new StringBuffer(5);
			buf = new byte[BFSZ];

			while (threadStop == false && complete() == false) {
				try {
					thread.sleep(100);
					synchronized(this) {
						while (threadSuspended && threadStop == false) {
							wait();
						}
					}

				} catch (java.lang.InterruptedException e) {
				}

				if (threadStop) {
					/* Stop requested when blocked */
					break;
				}

				// Only reads what is available without blocking, so stop and pause are rechecked
				// every 100 ms.
				if ((bytes = in.available()) == 0) {
					continue;
				}
				if (bytes > BFSZ) {
					bytes = BFSZ;
				}
				bytes = in.read(buf, 0, bytes);

				out.write(buf, 0, bytes);

				/* Keep the last five bytes received to
				 * determine when download is complete
				 */
				if (bytes >= 5) {
					// Keeps the last five bytes received. Short reads are appended and the oldest
					// bytes trimmed, e.g. 3 kept plus 4 new gives 7, and the first 2 are deleted.
					temp.replace(0, 5, new String(buf, (bytes - 5), 5));
				} else {
					temp.append(new String(buf, 0, bytes));
					if ((excess = temp.length() - 5) > 0) {
						temp.delete(0, excess);
					}
				}

				synchronized(this) {
					/* Update progress bar */
					recentBytes += bytes;
					setChanged();
					notifyObservers(this);
				}

				/* Detect completion */
				if (temp.toString().compareTo("\r\n.\r\n") == 0) {
					out.close();
					state = COMPLETE;
				}
			}

		} catch (Exception e) {
			state = ERROR;
			error = e;
		} finally {
			// A stop or an error also writes out what was received and closes the file.
			try {
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}

		// Observers always see the final state, COMPLETE (or DECODED, when Download.run decoded
		// the part first) or ERROR. The connection is then released, and closed first when the
		// rest of the article is still unread on it.
		setChanged();
		notifyObservers(this);
		if (complete() == false) {
			try {
				server.disconnect();
			} catch (Exception e) {
			}
		}
		server.release();
		server = null;
	}

	/** Check if file is already completely downloaded on disk */
	 public boolean checkComplete() {
		FileInputStream f = null;
		byte[] buf = new byte[5];

		try {
			f = new FileInputStream(file);
			// Positions at the last five bytes to look for the article terminator. A shorter
			// file, such as an empty one left by an interrupted run, is read from its start.
			f.skip(Math.max(file.length() - 5, 0));
			f.read(buf);
			if (new String(buf).compareTo("\r\n.\r\n") == 0) {
				part.bytes = file.length();
				state = COMPLETE;
			}

		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			state = ERROR;
			error = e;
		} finally {
			try {
				if (f != null) f.close();
			} catch (Exception e) {
			}
		}

		return complete();
	}

	/** Is the file active (running or suspended)? */
	public boolean isAlive() {
		return thread.isAlive();
	}

	/** Resume this download */
	public synchronized void resume() {
		// The thread is started only once; a suspended one is woken instead.
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		} else if (threadSuspended) {
			threadSuspended = false;
			notify(); /* Resume run() */
		}
	}

	/** Suspend this downloads worker thread */
	public synchronized void pause() {
		if (isAlive()) {
			threadSuspended = true;
		}
	}

	/** Stop this download completely, not resumable */
	public void stop() {
		synchronized(this) {
			if (threadSuspended) {
				threadSuspended = false;
				notify();  /* Allow thread to stop */
			}
			threadStop = true;
		}

		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}
}
