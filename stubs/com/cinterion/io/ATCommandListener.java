// Stand-in for the modem's URC listener interface: receives unsolicited result codes (RING, +CLIP,
// +CMTI) from the simulated modem, and typed lines handed over through ATCommand.line_handlers.
package com.cinterion.io;

public interface ATCommandListener
{
	/**
	 * The real interface also declares RINGChanged, DCDChanged, DSRChanged and CONNChanged.
	 */
	void ATEvent(String event);
}
