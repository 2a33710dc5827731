/*
 * Contract each module class meets so the starter can start, stop and poll it.
 */
package com.me.itomagent.remotecollector.startup.fw;

public interface ServiceInterface {

    public void startServer(String[] args) throws Exception;

    public void shutDown();

    public boolean isStarted();

}
