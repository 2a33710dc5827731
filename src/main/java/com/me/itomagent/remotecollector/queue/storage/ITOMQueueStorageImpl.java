/*
 * Keeps a FIFO queue of serialized object lists as numbered files named queueData<n>.dmp under a
 * "queue" subdirectory. Two counters mark the live range: start is the index of the head file and
 * end is one past the tail. writeData appends at end and writeDataFirst prepends at start minus
 * one. readData deserializes the head file, then deletes it and advances start. The constructor
 * and clearStorage rebuild both counters by scanning file names, so files left from an earlier run
 * are picked up again.
 */
package com.me.itomagent.remotecollector.queue.storage;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.me.itomagent.remotecollector.datatransfer.file.FileHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMQueueStorageImpl implements ITOMQueueStorage {

	private String directory;
	/**
	 * One past the highest file index; the next append uses this index.
	 */
	private int dataFilesEndCount = 0;
	/**
	 * Index of the head file, which is read and deleted next; a prepend goes to this index minus
	 * one.
	 */
	private int dataFilesStartCount = 0;
	private final String skeletonFileName = "queueData";

	public ITOMQueueStorageImpl(String directory) {
		this.directory = "queue" + File.separator + directory;
		String absolutePath = FileHandler.getFilePath(this.directory);
		FileHandler fileHandler = new FileHandler(absolutePath);
		fileHandler.mkdirs();
		// Now we need to read the directory and count the files
		resetFileCount(fileHandler);
	}

	/**
	 * Takes the path for index dataFilesEndCount and advances the counter before any write. For
	 * example, end=3 gives queueData3.dmp and leaves end=4, so a write that later fails still uses
	 * up the index.
	 */
	private String getNextWriteFilePath() {
		String filePath = FileHandler.getFilePath(this.directory + File.separator + skeletonFileName + dataFilesEndCount + ".dmp");
		FileHandler file = new FileHandler(filePath);
		dataFilesEndCount++;
		return file.getAbsolutePath();
	}

	private String getFirstWriteFilePath() {
		// On an empty, never-used queue both counters become 1, so the prepended file gets index 0
		// rather than -1. Otherwise the file takes start-1 and start moves down to it: start=2
		// gives queueData1.dmp and leaves start=1.
		if (dataFilesStartCount == 0 && dataFilesEndCount == 0) {
			dataFilesStartCount = 1;
			dataFilesEndCount = 1;
		}
		FileHandler file = new FileHandler(FileHandler.getFilePath(this.directory + File.separator + skeletonFileName + (dataFilesStartCount - 1) + ".dmp"));
		dataFilesStartCount--;
		return file.getAbsolutePath();
	}

	/**
	 * Path of the head file at index dataFilesStartCount; the counters are not changed.
	 */
	private String getNextReadFilePath() {
		FileHandler file = new FileHandler(FileHandler.getFilePath(this.directory + File.separator + skeletonFileName + dataFilesStartCount + ".dmp"));
		return file.getAbsolutePath();
	}

	@Override
	public String writeData(List<Object> data) throws Exception {
		// Each element is logged, using the container's payload for DataContainer items.
		for (Object obj : data) {
			Logger.getLogger("rcout").log(Level.INFO, "Writing data in the file :: " + (obj instanceof DataContainer ? ((DataContainer) obj).getObjectData() : obj));

		}
		OutputStream fout = null;
		ObjectOutputStream out = null;
		String fileName = null;
		try {
			fileName = getNextWriteFilePath();
			fout = new FileHandler(fileName).getOutputStream();
			out = new ObjectOutputStream(fout);
			// The whole list is written as a single serialized object, one file per call.
			out.writeObject(data);
			out.flush();
		}
		catch (Exception e) {
			// The new exception carries only the original message, not its cause.
			throw new Exception("Error while writing the data :: " + e.getMessage());
		}
		finally {
			if (fout != null) {
				fout.close();
			}
			if (out != null) {
				out.close();
			}
		}
		Logger.getLogger("rcout").log(Level.INFO, "Data written in the file :: " + fileName);
		return fileName;

	}

	@Override
	public List<Object> readData() throws Exception {

		InputStream fin = null;
		ITOMObjectInputStream oin = null;
		List<Object> toBeRead = null;
		try {
			// Need to find the first file in the directory
			String fileName = getNextReadFilePath();
			Logger.getLogger("rcout").log(Level.INFO, "Reading the data from the file :: " + fileName);
			fin = new FileHandler(fileName).getInputStream();
			oin = new ITOMObjectInputStream(fin);
			// Class and package names are handed to ITOMObjectInputStream through setClassName
			// before readObject is called. They cover List, DataContainer, boxed numbers,
			// primitive, String, byte and Object arrays, Timestamp, StringBuilder, BigDecimal,
			// BigInteger and the java.util package.
			String[] classNames = { List.class.getName(), DataContainer.class.getName(), Number.class.getName(), Long.class.getName(), Short.class.getName(), Float.class.getName(), Double.class.getName(), new int[0].getClass().getName(), new char[0].getClass().getName(), new long[0].getClass().getName(), new boolean[0].getClass().getName(), new float[0].getClass().getName(), new double[0].getClass().getName(), Timestamp.class.getName(), StringBuilder.class.getName(), BigDecimal.class.getName(), "java.util", "java.math.BigInteger", new String[0].getClass().getName(), new byte[0].getClass().getName(), new Object[0].getClass().getName() };
			oin.setClassName(classNames);
			// Unchecked cast: the file is expected to hold a List written by writeData or
			// writeDataFirst.
			toBeRead = (List<Object>) oin.readObject();
			if (toBeRead != null) {
				for (Object obj : toBeRead) {
					Logger.getLogger("rcout").log(Level.INFO, "Reading data from the file :: " + (obj instanceof DataContainer ? ((DataContainer) obj).getObjectData() : obj));

				}
			}
			else {
				Logger.getLogger("rcout").log(Level.INFO, "No data found in the file :: " + fileName);
			}
		}
		catch (Exception e) {
			throw new Exception("Error while reading the data :: " + e.getMessage());
		}
		finally {
			if (oin != null) {
				oin.close();
			}
			if (fin != null) {
				fin.close();
			}
			// This runs on success and failure alike. The head file is removed and start advances
			// even when its contents could not be read, and any failure from the try block is
			// still rethrown afterwards.
			deleteFirstFile();
		}
		return toBeRead;
	}

	@Override
	public void clearStorage() throws Exception {
		// Deletes every entry listed in the queue directory, not only queueData files. It then
		// rescans, so any files that remain set the counters again.
		String absolutePath = FileHandler.getFilePath(this.directory);
		FileHandler fileHandler = new FileHandler(absolutePath);
		File[] files = fileHandler.listFiles();
		for (File file : files) {
			FileHandler fHandle = new FileHandler(file.getPath());
			fHandle.delete();
		}
		resetFileCount(fileHandler);
	}

	@Override
	public boolean isStorageEmpty() {
		// Emptiness comes from the directory listing, not from the counters. A null listing or
		// zero entries counts as empty, and any file at all, even one not named queueData, makes
		// the storage non-empty.
		String absolutePath = FileHandler.getFilePath(this.directory);
		Logger.getLogger("rcout").log(Level.INFO, "Checking if the storage is empty :: " + absolutePath);
		FileHandler fileHandler = new FileHandler(absolutePath);
		File[] files = fileHandler.listFiles();
		Logger.getLogger("rcout").log(Level.INFO, "Checking if the storage is empty :: is Null ? :: " + (files == null));
		Logger.getLogger("rcout").log(Level.INFO, "Checking if the storage is empty :: length :: " + (files == null ? 0 : files.length));
		Logger.getLogger("rcout").log(Level.INFO, "Checking if the storage is empty :: " + (files == null ? true : files.length == 0));
		return (files == null ? true : files.length == 0);
	}

	@Override
	public boolean isStorageFull() {
		// No capacity limit is applied; the storage is always reported as not full.
		return false;
	}

	@Override
	public int getTotalNoOfFiles() {
		// Counts indexes in the range [start, end) without looking at the directory. For example,
		// start=2 and end=5 give 3.
		return dataFilesEndCount - dataFilesStartCount;
	}

	@Override
	public boolean deleteFirstFile() throws Exception {
		// The result of delete is not checked, so start advances even if no file existed at that
		// index. Only an exception yields false, and in that case the counter is left unmoved.
		try {
			FileHandler fileHandler = new FileHandler(getNextReadFilePath());
			fileHandler.delete();
			dataFilesStartCount++;
			return true;
		}
		catch (Exception e) {
			return false;
		}

	}

	@Override
	public String writeDataFirst(List<Object> data) throws Exception {
		OutputStream fout = null;
		ObjectOutputStream out = null;
		String fileName = null;
		try {
			fileName = getFirstWriteFilePath();
			fout = new FileHandler(fileName).getOutputStream();
			out = new ObjectOutputStream(fout);
			out.writeObject(data);
			out.flush();
		}
		catch (Exception e) {
			throw new Exception("Error while writing the data at first :: " + e.getMessage());
		}
		finally {
			if (fout != null) {
				fout.close();
			}
			if (out != null) {
				out.close();
			}
		}
		return fileName;
	}

	/**
	 * Strips the queueData prefix and the last four characters (.dmp) from each matching name and
	 * parses the remainder. Start becomes the smallest index and end the largest plus one, so
	 * queueData2.dmp and queueData5.dmp give start=2 and end=6, with gaps still counted.
	 * Non-numeric names are skipped, and when nothing matches both counters become 0.
	 */
	private void resetFileCount(FileHandler fileHandler) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		try {
			String[] fileList = fileHandler.list();
			if (fileList != null) {
				for (String fileName : fileList) {
					if (fileName.startsWith(skeletonFileName)) {
						try {
							String baseName = fileName.substring(skeletonFileName.length(), fileName.length() - 4);
							int currVal = Integer.parseInt(baseName);
							min = Math.min(min, currVal);
							max = Math.max(max, currVal + 1);
						}
						catch (NumberFormatException e) {
							// not a numbered queue file, skip it
						}
					}
				}
			}
			
			this.dataFilesStartCount = (min == Integer.MAX_VALUE) ? 0 : min;
			this.dataFilesEndCount = (max == Integer.MIN_VALUE) ? 0 : max;

		}
		catch (Exception e) {
			// counters stay as they are if the directory cannot be listed
		}
	}

}
