/*
 * Finds smart card terminals through the default javax.smartcardio factory, picks one whose name
 * contains a given text, waits for a card on it and connects to it. The constructor fills the
 * terminal list once. selectTerminal must succeed before checkCardAvailability or selectChannel,
 * because both use the selected terminal directly. Failures reach the caller as CardException with
 * text from the resource bundle.
 */
package com.velnoren.usb;

import com.velnoren.util.ResourceBundleUtil;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class CardReader {
	
	/**
	 * Stays null when the factory or its listing fails, and then selectTerminal always throws.
	 */
	private List<CardTerminal> terminals = null;
	
	private CardTerminal selectedTerminal = null;
	
	public CardReader() {
		TerminalFactory factory = null;
		try {
			factory = TerminalFactory.getDefault();
			if (factory != null && factory.terminals() != null) {
				terminals = factory.terminals().list();
			}
		} catch (CardException e) {
			// do nothing
		}
	}
	
	public CardTerminal getSelectedTerminal() {
		return selectedTerminal;
	}
	
	public void selectTerminal(String readerType) throws CardException {
		CardTerminal result = null;
		if (terminals != null) {
			for (CardTerminal cardTerminal : terminals) {
				// Substring match in list order, so when two reader names contain the text, the
				// first one wins.
				if (cardTerminal.getName().contains(readerType)) {
					selectedTerminal = cardTerminal;
					result = cardTerminal;
					break;
				}
			}
		}
		if (result == null) {
			throw new CardException(readerType + " " + ResourceBundleUtil.getValue("readerNotFound"));
		}
	}
	
	public void checkCardAvailability(int waitPeriodInSeconds) throws CardException {
		if (!selectedTerminal.isCardPresent()) {
			waitForLabelToRead(waitPeriodInSeconds);
			if (!selectedTerminal.isCardPresent()) {
				throw new CardException(ResourceBundleUtil.getValue("loggerNotPresent")
						+ " " + waitPeriodInSeconds + " " + ResourceBundleUtil.getValue("seconds"));
			}
		}
	}
	
	public Card selectChannel(String channelType) throws CardException {
		try {
			return selectedTerminal.connect(channelType);
		} catch (CardException ce) {
			// Only the bundle message is passed on; the caught exception's detail is not attached
			// to the new one.
			throw new CardException(ResourceBundleUtil.getValue("loggerConnectionError"));
		}
	}
	
	private void waitForLabelToRead(int seconds) throws CardException {
		// Polls in one-second steps, so a wait of 5 gives at most five waits of about a second
		// each; zero or a negative value skips waiting.
		for (int i = 0; i < seconds; i++) {
			selectedTerminal.waitForCardPresent(1000l);
			if (selectedTerminal.isCardPresent()) {
				break;
			}
		}
	}
}
