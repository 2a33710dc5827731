/*
 * Adds to the module data processor contract a method that builds the handshake request payload.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;

public interface RCHandShakeRequestHandler extends ModuleDataProcessorIfc {

    public Object formHandShakeRequest();

}
