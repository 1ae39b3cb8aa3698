/*
 * Reads card data over NFC through an applet that the card type selects when the manager is
 * created. initNfcEnvironment stores the tapped card in a static field shared by every instance,
 * and each method reads that field at call time, so a new tap moves all managers to the new card.
 * getCardOffLineInfo turns applet error texts and exceptions into packCardOut codes; the trade
 * methods pass the card to the applet and let its exceptions through. The foreground-dispatch
 * helpers send tag intents to the given activity.
 */
package com.pelledex.nfc.nfccardmanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import com.pelledex.nfc.applet.factory.CardApplet;
import com.pelledex.nfc.applet.factory.CardAppletFactory;
import com.pelledex.nfc.nfcdrive.Iso7816_nfc;
import com.pelledex.util.cardmanager.CardManager;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.CardManagerUtil;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NFC 卡片管理：最近一次贴卡的卡片为全进程共用，每次调用时读取
 */
public class NFCCardManager implements CardManager {
	/**
	 * Null until a tap with an IsoDep-capable tag is stored; getCardOffLineInfo, its Simple
	 * variant and checkFunction test for this.
	 */
	private static Iso7816_nfc.Tag sTag;
	private CardApplet mCardApplet;

	public NFCCardManager(int nType) {
		mCardApplet = CardAppletFactory.getCardApplet(nType);
	}

	public static boolean isNfcSupported(Context context) {
		return NfcAdapter.getDefaultAdapter(context) != null;
	}

	public static boolean isNfcEnabled(Context context) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * 取出 Intent 中的卡片，0 表示卡片可用
	 */
	public static int initNfcEnvironment(Intent intent) {
		// A missing intent, a missing tag and a tag without IsoDep all return the same nonzero
		// code and leave the previously stored card in place.
		android.nfc.Tag tag = intent == null ? null : (android.nfc.Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
		if (isoDep == null)
			return 0x53000001;
		sTag = new Iso7816_nfc.Tag(isoDep);
		return 0;
	}

	public static void enableForegroundDispatch(Activity activity) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null)
			return;
		// SINGLE_TOP delivers the tag intent to the activity that is already running instead of
		// starting another copy.
		Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Mutable, so the system can add the tag extra when it fires the intent.
		PendingIntent pi = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
		// Null filters and tech lists make this activity receive every tag while it is in the
		// foreground.
		adapter.enableForegroundDispatch(activity, pi, null, null);
	}

	public static void disableForegroundDispatch(Activity activity) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter != null)
			adapter.disableForegroundDispatch(activity);
	}

	@Override
	public Map<String, Object> getCardOffLineInfo(int nType) {
		if (sTag == null)
			return CardManagerUtil.packCardOut(0x53000001, "NFC环境初始化错误");
		try {
			String szData = mCardApplet.getCardOffLineInfo(sTag, nType);
			// Applet failures arrive as one of CardDef's fixed texts and must match exactly; any
			// other text is treated as card data and gets code 0.
			if (CardDef.ERR_STRARRAY.contains(szData))
				return CardManagerUtil.packCardOut(0x53000004, szData);
			return CardManagerUtil.packCardOut(0, szData);
		} catch (DeviceConnectException e) {
			// Connection failures and command failures get different codes; in both cases the
			// exception message becomes ResultData.
			e.printStackTrace();
			return CardManagerUtil.packCardOut(0x53000002, e.getMessage());
		} catch (DeviceTransException e) {
			e.printStackTrace();
			return CardManagerUtil.packCardOut(0x53000003, e.getMessage());
		}
	}

	public String getCardOffLineInfoSimple(int nType) throws DeviceTransException, DeviceConnectException, IOException {
		if (sTag == null)
			throw new IOException("NFC环境初始化错误");
		return mCardApplet.getCardOffLineInfo(sTag, nType);
	}

	@Override
	public HashMap<String, String> getTransProv(Object[] objList) throws DeviceTransException, DeviceConnectException {
		return mCardApplet.getTransProv(sTag, objList);
	}

	/**
	 * 功能检测；没有可用的卡片时每项返回"设备不支持"
	 */
	public List<Integer> checkFunction(List<Integer> parames) {
		// Without a card, the answer still has one entry per requested item, and every entry is
		// the unsupported code.
		if (sTag == null) {
			List<Integer> result = new ArrayList<Integer>();
			for (int i = 0; i < parames.size(); i++)
				result.add(0x53000005);
			return result;
		}
		return mCardApplet.getCheckResult(sTag, parames);
	}

	@Override
	public HashMap<String, String> getMapForOnlineStartTrade(String szParames) throws DeviceTransException, DeviceConnectException {
		return mCardApplet.getMapForOnlineStartTrade(sTag, szParames);
	}

	@Override
	public HashMap<String, String> getMapForHostTradeResponse(String szResponse) throws DeviceTransException, DeviceConnectException {
		return mCardApplet.getMapForHostTradeResponse(sTag, szResponse);
	}
}
