package com.midera.tqlpencomm.listener;

/**
 * Commands for a pen wired over USB.
 */
public interface USBPenCmdInterface {

	/**
	 * PenCommAgent calls this on its PenCommand as soon as a USB link succeeds.
	 */
	void startHeartBeat();

	void readPenMcuUniqueCode();
}
