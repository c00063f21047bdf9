/*
 * Receives the opened channel, or null when none could be opened.
 */
package com.lanbemex.duosim;

import org.simalliance.openmobileapi.Channel;

public interface Connected {
	void Opened(Channel channel);
}
