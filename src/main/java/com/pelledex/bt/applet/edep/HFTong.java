/*
 * Fixes the base class's settings for one card: its AID, a PIN, EP mode and key index 1. Most
 * offline query types go to the base class. Types 2, 7, 12 and 13 are cut from the cached raw
 * files 0x15 and 0x16, and type 14 reads a deposit from file 05 under the master file.
 */
package com.pelledex.bt.applet.edep;

import android.annotation.SuppressLint;

import com.pelledex.bt.applet.factory.BtCardApplet;
import com.pelledex.bt.btdrive.Iso7816_ble;
import com.pelledex.util.def.CardDef;

import java.io.IOException;
import java.util.HashMap;

public class HFTong extends EDEPApplet implements BtCardApplet {
	private final byte[] HFTONG_AID = {
		(byte)0xA0, 0x00, 0x00, 0x00, 0x03, (byte)0x86, (byte)0x98, 0x07,
		0x01};
	/**
	 * Because this is non-null, the base class verifies it before reading records and before
	 * init-for-load.
	 */
	private final byte[] PIN_DATA = {(byte)0x12, 0x34};

	public HFTong() {
		initCache();
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String getCardOffLineInfo(Iso7816_ble.Tag tag, int nType) throws IOException {
		String szRet = "";
		switch(nType){
		case 1:
		case 10:
		case 3:
		case 5:
		case 4:
		case 6:
			// Type 2 is not passed on, so the card number comes from the slice below, not from the
			// base class's cardId.
			return super.getCardOffLineInfo(tag, nType);
		}

		if(getFile15() == null || CardDef.ERR_STRARRAY.contains(getFile15()) ||
				getFile16() == null || CardDef.ERR_STRARRAY.contains(getFile16())) {
			// A type-2 call forces the read, but the base class reads again only when cardId is
			// null or an error, so a bad file 16 alongside a good cardId stays as it is.
			super.getCardOffLineInfo(tag, 2);
		}
		
		String szCardInfo = getFile15();
		String szOwnerInfo = getFile16();
		if(CardDef.ERR_STRARRAY.contains(szCardInfo) || 
				CardDef.ERR_STRARRAY.contains(szOwnerInfo)) {
			return CardDef.ERR_STRARRAY.contains(szCardInfo) ? szCardInfo : szOwnerInfo;
		}
		
		switch(nType){
		case 2:
			// Characters 32–40 of file 0x15 are the last 8 of the base class's 20–40 card ID; type
			// 7 takes characters 56–60.
			szRet = szCardInfo.substring(32, 40);
			break;
		case 7:
			szRet = szCardInfo.substring(56, 60);
			break;
		case 12:
			szRet = szCardInfo;
			break;
		case 13:
			szRet = szOwnerInfo;
			break;
		case 14:
			// deposit
			if(!tag.isOpen()) {
				return ("NFC功能不能连接");
			}
			
			// 3F00 selects the master file, whose binary file 05 holds the deposit.
			byte[] masterFileId = new byte[]{0x3f, 0x00};

			int nRet = tag.selectByID(masterFileId);
			if(nRet != SWOK) {
				return ("选择应用失败，请确认您的卡片");
			}else{
				nRet = tag.readBinary(0x05);
				if(nRet != SWOK) {
					return ("ERR_READBINARY");
				}
				String szData = tag.getRes();
				
				szRet = "错误的卡片类型，请确认您的卡片";
				
				int nMoney;
				try{
					// Characters 30–32 are read as decimal and multiplied by 100, so "20" gives
					// "00002000"; text that is not a number leaves the card-type error message.
					nMoney = Integer.parseInt(szData.substring(30,32));
					szRet = String.format("%08d", (nMoney * 100));
				}catch(Exception e){
					// keep the card type error
				}
			}
			break;
		default:
			szRet = "错误的参数类型，请确认请求";
			break;
		}
		
		return szRet;
	}
	
	@Override
	public HashMap<String, String> getMapForHostTradeResponse(Iso7816_ble.Tag mtag, String szResponse) throws IOException {
		return super.getMapForHostTradeResponse(mtag, szResponse);
	}
	
	public void initCache() {
		// No file ID is passed, so selection always goes by AID.
		super.initCache(HFTONG_AID, null, PIN_DATA,
				true, (byte)0x01);
	}

	@Override
	public HashMap<String, String> getMapForOnlineStartTrade(Iso7816_ble.Tag mtag,
			String szParames) throws IOException {
		return super.getMapForOnlineStartTrade(mtag, szParames);
	}
}
