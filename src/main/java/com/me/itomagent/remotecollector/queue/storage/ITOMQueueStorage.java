/*
 * Declares a queue of object lists kept in storage: append or prepend a list, read and remove the
 * head, clear it, and report whether it is empty or full and how many files it holds.
 */
package com.me.itomagent.remotecollector.queue.storage;

import java.util.List;

public interface ITOMQueueStorage {

	public String writeData(List<Object> data) throws Exception;

	public String writeDataFirst(List<Object> data) throws Exception;

	public List<Object> readData() throws Exception;

	public boolean deleteFirstFile() throws Exception;

	public void clearStorage() throws Exception;

	public boolean isStorageEmpty();

	public boolean isStorageFull();

	public int getTotalNoOfFiles();
	
}
