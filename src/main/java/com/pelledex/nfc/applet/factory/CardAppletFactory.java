/*
 * Maps an applet type code to a new applet: 1 gives PBOCStandard, 4 gives HFTong, and any other
 * code gives null.
 */
package com.pelledex.nfc.applet.factory;

import com.pelledex.nfc.applet.edep.HFTong;
import com.pelledex.nfc.applet.pboc.PBOCStandard;

public class CardAppletFactory {

	public static CardApplet getCardApplet(int appletType) {
		if (appletType == 1)
			return new PBOCStandard();
		else if (appletType == 4)
			return new HFTong();

		return null;
	}
}
