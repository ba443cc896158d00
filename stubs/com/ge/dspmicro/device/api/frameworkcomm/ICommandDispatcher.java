// Stand-in for the platform's API.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/** Hands a command to its command handler. */
public interface ICommandDispatcher {
    void dispatchCommand(EdgeCommand command);
}
