/*
 * Opens a TCP socket to its owner's address and port when executed; TcpConnection passes it to
 * PermissionGate as the action to run.
 */
package com.welrelor.util.rpc;

import com.welrelor.util.security.GuardedAction;

import java.io.IOException;
import java.net.Socket;

class SocketOpener implements GuardedAction {
    
    final TcpConnection owner;
    
    SocketOpener (TcpConnection owner) throws IOException {
        this.owner = owner;
    }
    
    public Object execute() throws Exception {
        return new Socket (owner.address, owner.port);
    }
    
}
