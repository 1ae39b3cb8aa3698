/*
 * Maps an applet type to an implementation: 4 gives HFTong, any other value null.
 */
package com.pelledex.bt.applet.factory;

import com.pelledex.bt.applet.edep.HFTong;

public class BtCardAppletFactory {

	public static BtCardApplet getCardApplet(int appletType) {
		if (appletType == 4)
			return new HFTong();

		return null;
	}
}
