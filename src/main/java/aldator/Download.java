package aldator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.JProgressBar;

/** A download and its associated list of file parts to download
 */
public class Download extends Observable implements Observer, Runnable {
	private boolean threadStop = false;
	private boolean threadSuspended = false;
	private Thread thread = null;

	/** The QlistItem this download represents */
	private QlistItem item = null;

	/** The files to download */
	private Vector files = null;

	/** The progress bar */
	public JProgressBar progressBar = null;

	/** Is this download currently selected by the user */
	public Boolean isSelected = null;

	/** Total bytes to download */
	public long bytes;
	/** Parts to download */
	public int parts;
	/** Bytes downloaded and recieved */
	public long bytesComplete;
	/** Parts recieved */
	public int partsComplete;
	/** Parts decoded */
	public int partsDecoded;

	/** Create a new Download from a QlistItem */
	public Download(QlistItem item) {
		QlistItemPart fpart;
		int start;
		int end;

		this.item = item;
		parts = item.parts.size();
		bytes = item.totalPartSize();

		/* Try to get a filename from the first part */
		if (item.getFilename() == null) {
			// Assumes the item has at least one part. elementAt(0) throws on an empty list.
			fpart = (QlistItemPart)item.parts.elementAt(0);
			// Takes the text between the first pair of double quotes. For example, a subject
			// containing "dir/a.rar" gives a.rar.
			start = fpart.subject.indexOf('\"');
			if (start != -1) {
				start++;
				end = fpart.subject.indexOf('\"', start);
				if (end != -1) {
					item.setFilename(baseName(fpart.subject.substring(start, end)));
				}
			}
		}
		// Falls back to the item id when no quoted name was found.
		if (item.getFilename() == null) {
			item.setFilename(item.id);
		}

		progressBar = new JProgressBar(0, 100);
		isSelected = new Boolean(false);

		/* Refresh cache */
		refresh();

		// Created but not started here. resume() starts it.
		thread = new Thread(this);
	}

	/** Update any cached information from the actual file(s) */
	public void refresh() {
		Enumeration i;
		QlistItemPart part;
		DownloadFile file;
		File f;

		/* Create an array of files */
		if (files == null) {
			// The file list is built once. Each part's temporary name is the item id, "_" and the
			// part number, e.g. id 42, part 3 gives 42_3.
			files = new Vector();
			for (i = item.parts.elements(); i.hasMoreElements();) {
				part = (QlistItemPart)i.nextElement();
				
				file = new DownloadFile(part,
					AldaTor.appFile("path.temp", item.id + "_" + part.number));
				file.addObserver(this);

				files.add(file);
			}
		}

		for (i = files.elements(); i.hasMoreElements();) {
			file = (DownloadFile)i.nextElement();
			if (file.checkComplete()) {
				partsComplete++;
			}
			bytesComplete += file.length();
		}

		bytes = item.totalPartSize();

		String name = baseName(item.getFilename());
		if (name != null &&
		    item.getSize() != null) {
			f = new File(AldaTor.appFile(
				"path.download", name));
			if (f.exists()) {
				// All parts count as decoded only when the output file exists and its length
				// equals the recorded size.
				if (f.length() == item.getSize().longValue()) {
					partsDecoded = files.size();
				}
			}
		}

		updateProgress();
	}

	/** Delete item from queue, includes deleting remaining files */
	public void delete() {
		NNTPServer server;

		// The worker is stopped first. The connection is released in every case by the finally
		// block.
		stop();

		server = AldaTor.connect(true);

		try {
			server.xqdelete(item.id);
		} catch (Exception e) {
			AldaTor.error(e, "Failed to delete queue item", true, false);
			return;
		} finally {
			server.release();
		}

		AldaTor.queue.remove(item);
		AldaTor.saveQueue();
		for (Enumeration i = files.elements(); i.hasMoreElements();) {
			new File(((DownloadFile)i.nextElement()).getPath()).delete();
		}
	}

	/** Update progress bar based on an observed file */
	public void update(Observable o, Object filex) {
		DownloadFile file = (DownloadFile)filex;

		// A finished part's byte count is taken from the local file length, so the total is
		// recomputed from the actual sizes.
		if (file.complete()) {
			file.part.bytes = file.length();
			synchronized(this) {
				bytes = item.totalPartSize();
				partsComplete++;
			}
		}

		synchronized(this) {
			// takeRecent resets the file's counter, so each byte is added only once.
			bytesComplete += file.takeRecent();
		}

		updateProgress();
	}

	/** Draw progress bar, call after changing any state variables */
	public synchronized void updateProgress() {
		String progressStr;
		// For example, 250 of 1000 bytes gives 25.
		int percent = (int)(((double)bytesComplete / bytes) * 100);

		if (bytesComplete == 0) {
			progressStr = "none";
		} else if (bytesComplete == bytes) {
			progressStr = "done";
		} else {
			DecimalFormat f = new DecimalFormat();
			f.setGroupingSize(3);
			progressStr = f.format(bytesComplete);
		}

		progressStr += " (" + new Integer(percent).toString() + "%)";

		progressBar.setValue((int)(((double)bytesComplete / bytes) * 100));
		progressBar.setString(progressStr);

		setChanged();
		notifyObservers(this);
	}

	/** Get the filename, if set */
	String getFilename() {
		return item.getFilename();
	}

	/** Reduce a file name to its last path component, or null if none */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// Backslashes become slashes so DOS-style paths also reduce to their last component, e.g.
		// C:\dir\x.zip gives x.zip. Empty, "." and ".." give null.
		String n = new File(name.replace('\\', '/')).getName();
		if (n.length() == 0 || n.equals(".") || n.equals("..")) {
			return null;
		}
		return n;
	}

	/** Controlling function for downloading files */
	public void run() {
		DownloadFile file;
		Enumeration i;
		NNTPServer server = null;

		/* Decoder results used by all files parts */
		Decoder d = null;
		boolean decodeInOrder = true;

		// Runs until every part is both received and decoded, or a stop is requested.
		while (threadStop == false && (partsComplete < parts || partsDecoded < parts)) {
			try {
				thread.sleep(100);
				synchronized(this) {
					// While suspended, every file is paused and this thread waits until resume()
					// or stop() calls notify.
					while (threadSuspended && threadStop == false) {
						/* Pause all files */
						for (i = files.elements(); i.hasMoreElements();) {
							file = (DownloadFile)i.nextElement();
							file.pause();
						}

						wait();  /* Pause this thread */
					}
				}

			} catch (java.lang.InterruptedException e) {
			}

			if (threadStop) {
				/* Stop requested when blocked */
				break;
			}

			/* Look to see if there is an available connection
			 * for the first file needing one.
			 */
			for (i = files.elements(); i.hasMoreElements();) {
				file = (DownloadFile)i.nextElement();

				if (file.state == DownloadFile.DECODED ||
				    file.state == DownloadFile.STOP) {
					/* Already decoded or not ready - next file */
					continue;
				}

				// The error is reported once. The file is then set to STOP so it is skipped until
				// resume() resets it to IDLE.
				if (file.state == DownloadFile.ERROR) {
					/* Show why problem download failed and enable resumption */
					AldaTor.error(file.error, "Download failed", true, false);
					file.state = DownloadFile.STOP;
					file.error = null;
					continue;
				}

				/* Initiate the download of a file */
				if (file.state == DownloadFile.IDLE) {
					// No connection may be free yet. The file stays IDLE and is retried on the
					// next pass.
					server = AldaTor.connect(false);
					if (server == null) {
						/* May become available later */
						continue;
					}

					try {
						server.group(file.part.group);
						server.article(file.part.item, file);
						file.state = DownloadFile.READ;
						continue;

					} catch (Exception e) {
						// The connection is released here. The error is reported on the next pass.
						server.release();
						file.state = DownloadFile.ERROR;
						file.error = e;
						continue;
					}
				}

				// An in-order decoder takes a part only when every part before it is decoded.
				if (file.state == DownloadFile.COMPLETE &&
				    (decodeInOrder == false || files.indexOf(file) == partsDecoded)) {
					/* Unpack file */
					NNTPMessage msg = null;
					try {
						msg = new NNTPMessage(file.getPath());
						// The decoder is chosen from the first decoded message's type and reused
						// for all parts. Only uuDecoder forces in-order decoding.
						if (d == null) {
							/* Master decode object, check once */
							d = DecoderFactory.newDecoder(msg.getBinaryType());
							decodeInOrder = (d instanceof uuDecoder);
						}
						// A part counts as decoded only when the decoder reports that all its
						// input was consumed; otherwise it fails and is fetched again on resume.
						if (d.decode(msg.readBinary(), AldaTor.appFile("path.download", "")) == true) {
							file.state = DownloadFile.DECODED;
							partsDecoded++;
							updateProgress();
							item.setFilename(baseName(d.filename));
						} else {
							throw new DecodeException("Binary part not completely decoded.");
						}
					} catch (Exception e) {
						file.state = DownloadFile.ERROR;
						file.error = e;
					} finally {
						// The article file is closed whether the part decoded or failed.
						try {
							if (msg != null) msg.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}

		/* Stop all files */
		for (i = files.elements(); i.hasMoreElements();) {
			file = (DownloadFile)i.nextElement();
			file.stop();
		}

		/* Update final size */
		if (d != null && partsDecoded == parts) {
			item.setSize(d.size);
		}
	}

	/** Is the download active (running or suspended)? */
	public boolean isAlive() {
		return thread.isAlive();
	}

	/** Resume this download */
	public synchronized void resume() {
		// The thread is started only once. A finished download's thread is not started again.
		if (thread.getState() == Thread.State.NEW) {
			thread.start();
		} else {
			threadSuspended = false;
			notify(); /* Resume run() */
		}

		/* Allow stopped files to be downloaded again */
		for (Enumeration i = files.elements(); i.hasMoreElements();) {
			DownloadFile file = (DownloadFile)i.nextElement();
			// Stopped or failed files are reset to IDLE so run() retries them.
			if (file.state == DownloadFile.STOP) {
				file.state = DownloadFile.IDLE;
			}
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
			// A suspended thread is woken so it can see threadStop and leave its wait loop.
			if (threadSuspended) {
				threadSuspended = false;
				notify();  /* Allow thread to stop */
			}
			threadStop = true;
		}

		try {
			// Returns at once if the thread was never started.
			thread.join();
		} catch (InterruptedException e) {
		}
	}
}
