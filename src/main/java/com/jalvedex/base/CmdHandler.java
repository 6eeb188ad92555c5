package com.jalvedex.base;

import java.util.Vector;

/**
 * Receives the POTP commands it is registered for; msg element 0 is the Integer command.
 */
public interface CmdHandler {
	void handleServerResponse(Vector<Object> msg);
}
