// Stand-in for the help-desk server's message listener contract: the server hands each message to onMessage.
package com.adventnet.mfw.message;

public interface MessageListener {
    void onMessage(Object message);
}
