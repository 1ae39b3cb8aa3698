/*
 * Base class for a stored-value card applet reached through an ISO 7816 tag over BLE. Operations
 * select the applet by AID, or else by file ID, and read binary file 0x15 (card data) and 0x16
 * (holder data) as hex strings. They cache the raw files and the fields sliced from them, read the
 * balance, list up to ten records from file 0x18, and run a two-step load. Subclasses must call
 * initCache first to set the identifiers and clear the cache. Failures come back as message
 * strings, not exceptions, and callers test them against CardDef.ERR_STRARRAY.
 */
package com.pelledex.bt.applet.edep;

import com.pelledex.bt.btdrive.Iso7816_ble;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.CardManagerUtil;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public abstract class EDEPApplet {
	/**
	 * 0x9000 is the ISO 7816 status word for normal completion; every card call is compared with
	 * it.
	 */
	protected final static int SWOK = 0x9000;
	
	private String file15;		//卡片应用基本信息文件
	private String file16;		//持卡人基本信息文件

	private byte[] aid;			// AID标识
	private byte[] byFid;		// File标识，用于选择applet
	private byte pin[];			// PIN应用标识（null无PIN 非null有PIN）
	private boolean isEP;		// trade use ed or ep (true EP, false ED)
	private byte keyIndex;		// 密钥索引
	
	private String balance;		// 账户余额
	private String cardId;		// 持卡人卡号
	private String startEndDate;// 持卡人有效期
	private String certType;	// 持卡人证件类型
	private String certId;		// 持卡人证件号
	private String chName;		// 持卡人持卡人姓名

	/**
	 * Filled by initforLoad with the command data after the 5-byte header (key index, amount,
	 * terminal ID), and later prepended to the card's response.
	 */
	private String INITData;	// 初始化
	
	
	/**
	 * cache data init
	 * @param aid
	 * @param pin
	 */
    protected void initCache(byte[] aid, byte[] byFid, byte[] pin, boolean isEP, byte keyindex) {
    	// Clearing cardId makes the next getCardOffLineInfo read files 0x15 and 0x16 again;
    	// clearing balance matters less, since getBalance always reads from the card.
    	this.balance = null;
    	this.cardId = null;
    	this.startEndDate = null;
    	this.certType = null;
    	this.certId = null;
    	this.chName = null;
    	this.file15 = null;
    	this.file16 = null;
    	
    	this.aid = aid;
    	this.pin = pin;
    	this.isEP = isEP;
    	this.keyIndex = keyindex;
    	
    	this.byFid = byFid;
    }
    
    protected String getFile15() {
    	return file15;
    }
    
    protected String getFile16() {
    	return file16;
    }
    
    /**
     * get card app info (card id opendate closedate cert type cert id ch name)
     * @param mtag
     * @return ERR_STRARRAY OR STR_OK.
     * @throws IOException
     */
	protected String getAPPInfo(Iso7816_ble.Tag mtag) throws IOException {
		// select app
		if(!mtag.isOpen()) {
			// Both raw-file caches receive the message, so subclasses that check
			// getFile15/getFile16 see the failure.
			return (file15=file16 = "NFC功能不能连接");
		} else {
			int nRet = selectApplet(mtag);
			if(nRet != SWOK) {
				return (file15=file16 = "选择应用失败，请确认您的卡片");
			} else {
				// read card info
				file16 = "读持卡人信息有误，请确认卡片";
				file15 = "读卡片信息，请确认卡片";
				
				if(mtag.readBinary(0x15) != SWOK) {
					cardId = "读卡片信息，请确认卡片";
					startEndDate = "读卡片信息，请确认卡片";
					file15 = "读卡片信息，请确认卡片";
				} else {
					String szData = mtag.getRes();
					file15 = szData;
					// 60 hex characters make 30 bytes; the card ID is characters 20–40 (10 bytes)
					// and the validity dates are 40–56 (8 bytes).
					if(szData.length() != 60) {
						cardId = "卡片信息有误，请确认卡片";
						startEndDate = "卡片信息有误，请确认卡片";
					} else {
						cardId = szData.substring(20, 40);
						startEndDate = szData.substring(40, 56);
					}
				}
				
				// read owner info
				if(mtag.readBinary(0x16) != SWOK) {
					certType = "读持卡人信息有误，请确认卡片";
					certId = "读持卡人信息有误，请确认卡片";
					chName = "读持卡人信息有误，请确认卡片";
					file16 = "读持卡人信息有误，请确认卡片";
				} else {
					String szData = mtag.getRes();
					file16 = szData;
					// 110 hex characters: the name is 4–44, the certificate number 44–108 and the
					// certificate type 108–110.
					if(szData.length() != 110) {
						certType = "持卡人信息有误，请确认卡片";
						certId = "持卡人信息有误，请确认卡片";
						chName = "持卡人信息有误，请确认卡片";
					} else {
						certType = szData.substring(108, 110);
						certId = szData.substring(44, 108);
						chName = szData.substring(4, 44);
					}
				}
				// Reported even when single fields hold error text; callers check each field on
				// its own.
				return ("STR_OK");
			}
		}
	}
	
	/**
	 * get card offline data
	 * @param mtag			当前卡片
	 * @param nType			key定义	1余额  2卡号  3使用期限  4证件类型  5证件号码  6证件姓名  10交易流水
	 * @return
	 * @throws IOException 
	 */
	protected String getCardOffLineInfo(Iso7816_ble.Tag mtag, int nType) throws IOException  {
		
		String szRet = "";

		// Files are read only when the card ID is unset or an error message, so later calls use
		// the cache.
		if(cardId == null || CardDef.ERR_STRARRAY.contains(cardId)) {
			String szRes = getAPPInfo(mtag);
			// The only success value getAPPInfo returns is the literal "STR_OK", which is the same
			// interned constant as this literal, so the reference comparison matches it.
			if(szRes != "STR_OK") {
				return(szRes);
			}
		}
		
		switch(nType){
		case 1:
			// The balance is always read from the card, with isEP choosing the account.
			szRet = getBalance(mtag, isEP);
			break;
		case 2:
			szRet = cardId;
			break;
		case 3:
			szRet = startEndDate;
			break;
		case 4:
			szRet = certType;
			break;
		case 5:
			if(CardDef.ERR_STRARRAY.contains(certId)){
				return(certId);
			}
			// The certificate number is hex-decoded and turned into text with the platform default
			// charset, while the name below uses GBK.
			szRet = new String(JWBaseUtil.hex2byte(certId));
			break;
		case 6:
			if(CardDef.ERR_STRARRAY.contains(chName)){
				return(chName);
			}
			byte[] hex5f20 = JWBaseUtil.hex2byte(chName);
			try {
				szRet = new String(hex5f20,"GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				szRet = "NFC功能异常";
			}
			break;
		case 10:
			szRet = get18FileLog(mtag);
			break;
		default:
			szRet = "错误的参数类型，请确认请求";
			break;
		}
		return szRet;
	}
	
	/**
	 * 读取交易记录
	 * @param mtag
	 * @return
	 * @throws IOException 
	 */
	protected String get18FileLog(Iso7816_ble.Tag mtag) throws IOException{
		StringBuilder szBuilder = new StringBuilder();

		if(!mtag.isOpen()) {
			return "NFC功能不能连接";
		} else {
			int nRet = selectApplet(mtag);
			if(nRet != SWOK) {
				return "选择应用失败，请确认您的卡片";
			} else {
				// When a PIN is set, it must verify before file 0x18 can be read.
				if(pin != null) {
					if(mtag.verify(pin) != SWOK) {
						return "PIN验证失败";
					}
				}
				// Reads records 1 to 10 and stops at the first failure, returning what it has;
				// each parsed record ends with '&', and the result is empty if record 1 fails.
				for (int i = 1; i < 11; i++) {
					nRet = mtag.readRecord(0x18, i);
					if(nRet != SWOK) {
						return szBuilder.toString();
					}
					szBuilder.append(parseTradeDetail(mtag.getRes()));
					szBuilder.append('&');
				}
				
				return szBuilder.toString();
			}
		}
	}
	

	/**
	 * Turns one record hex string into "label:value|" pairs: characters 0–4 are the sequence
	 * number in hex ("000A" gives "10"), 4–10 the overdraft limit, 10–18 the amount, 18–20 the
	 * type code, 20–32 the terminal, 32–40 the date and 40–46 the time. A record shorter than 46
	 * characters throws StringIndexOutOfBoundsException.
	 */
	private String parseTradeDetail(String szDetail) {
		StringBuilder szbBuilder = new StringBuilder();
		
		szbBuilder.append("交易序号");
		szbBuilder.append(':');
		szbBuilder.append(String.valueOf(Integer.valueOf(szDetail.substring(0, 4), 16)));
		szbBuilder.append('|');
		
		szbBuilder.append("透支限额");
		szbBuilder.append(':');
		szbBuilder.append(JWBaseUtil.stringMoneyTrans(szDetail.substring(4, 10), 16));
		szbBuilder.append('|');
		
		szbBuilder.append("交易金额");
		szbBuilder.append(':');
		szbBuilder.append(JWBaseUtil.stringMoneyTrans(szDetail.substring(10, 18), 16));
		szbBuilder.append('|');
			

		szbBuilder.append("交易类型");
		szbBuilder.append(':');
		if(szDetail.substring(18, 20).equals("01")) {
			szbBuilder.append("电子存折圈存");
		} else if(szDetail.substring(18, 20).equals("02")) {
			szbBuilder.append("电子钱包圈存");
		} else if(szDetail.substring(18, 20).equals("03")) {
			szbBuilder.append("圈提");
		} else if(szDetail.substring(18, 20).equals("04")) {
			szbBuilder.append("电子存折取款");
		} else if(szDetail.substring(18, 20).equals("05")) {
			szbBuilder.append("电子存折消费");
		} else if(szDetail.substring(18, 20).equals("06")) {
			szbBuilder.append("电子钱包消费");
		} else if(szDetail.substring(18, 20).equals("07")) {
			szbBuilder.append("修改透支限额");
		} else if(szDetail.substring(18, 20).equals("08")) {
			szbBuilder.append("信用消费");
		} else if(szDetail.substring(18, 20).equals("09")) {
			szbBuilder.append("复合消费");
		} else {
			szbBuilder.append("未知");
		}
		szbBuilder.append('|');
		
		szbBuilder.append("终端机编号");
		szbBuilder.append(':');
		szbBuilder.append(szDetail.substring(20, 32));
		szbBuilder.append('|');
		
		szbBuilder.append("交易日期");
		szbBuilder.append(':');
		szbBuilder.append(szDetail.substring(32, 40));
		szbBuilder.append('|');
		
		szbBuilder.append("交易时间");
		szbBuilder.append(':');
		szbBuilder.append(szDetail.substring(40, 46));
		szbBuilder.append('|');
		
		return szbBuilder.toString();
	}
	
	/**
	 * INIT FOR LOAD COMMAND
	 * @param mtag
	 * @param szTerId		//营运商终端ID
	 * @param nMoney		//充值金额
	 * @param nKeyIndex		//密钥索引
	 * @throws IOException
	 */
	protected int initforLoad(Iso7816_ble.Tag mtag, String szTerId, int nMoney, byte nKeyIndex) throws IOException {
		StringBuilder szBuilder = new StringBuilder();
		// Lc 0B means 11 data bytes: 1 key index, 4 amount, 6 terminal ID, so szTerId must be 12
		// hex characters; nMoney 100 becomes "00000064".
		szBuilder.append("805000");		//CLA INS P1
		if(isEP) {
			szBuilder.append("02");  // P2 02 电子钱包
		} else {
			szBuilder.append("01");  // P2 01 电子存折
		}
		szBuilder.append("0B");			//LC
		byte[] bykid = { nKeyIndex };
		szBuilder.append(JWBaseUtil.byte2hex(bykid));		//KEY INDEX
		szBuilder.append(String.format("%08X", nMoney));
		szBuilder.append(szTerId);
		
		// Dropping the first 10 hex characters (CLA, INS, P1, P2, Lc) leaves the key index, amount
		// and terminal ID.
		INITData = szBuilder.toString().substring(10);
		
		return mtag.sendAPDU(szBuilder.toString());
	}
	
	/**
	 * start online load: select app, verify PIN, init for load
	 * @param mtag			当前卡片
	 * @param szParames		11 & 终端ID & 金额
	 * @return
	 * @throws IOException 
	 */
	protected HashMap<String, String> getMapForOnlineStartTrade(Iso7816_ble.Tag mtag, String szParames) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] strarray = szParames.split("&");
		// Expects "11&terminalId&amount", such as "11&112233445566&100"; the 1–9 digit limit keeps
		// parseInt within int range.
		if (strarray.length < 3 || !strarray[2].matches("\\d{1,9}")) {
			map = CardManagerUtil.getHashMapError("错误的参数值");
		} else if (strarray[0].equals("11")){
			int nRet;
			// nType is fixed at 102, so each successful path sends init-for-load.
			int nType = 102;
			String szTerId = strarray[1];
			int nMoney = Integer.parseInt(strarray[2]);

			nRet = selectApplet(mtag);
			if(nRet != SWOK) {
				map = CardManagerUtil.getHashMapError("选择应用失败，请确认您的卡片");
			} else {
				if(pin != null) {
					if(mtag.verify(pin) != SWOK) {
						map = CardManagerUtil.getHashMapError("PIN验证失败");
					} else {
						if(nType == 102 && initforLoad(mtag, szTerId, nMoney, keyIndex) != SWOK) {
							map = CardManagerUtil.getHashMapError("联机交易初始化失败");
						} else {
							// The host receives the request data followed by the card's init
							// response in one hex string.
							String szResponse = INITData;
							szResponse += mtag.getRes();
							map.put("ResultCode", "STR_OK");
							map.put("ResultInitResponse", szResponse);
						}
					}
				} else {
					if(nType == 102 && initforLoad(mtag, szTerId, nMoney, keyIndex) != SWOK) {
						map = CardManagerUtil.getHashMapError("联机交易初始化失败");
					} else {
						String szResponse = INITData ;
						szResponse += mtag.getRes();
						map.put("ResultCode", "STR_OK");
						map.put("ResultInitResponse", szResponse);
					}
				}
			}
		
		} else {
			map = CardManagerUtil.getHashMapError("错误的参数值");
		}
		
		return map;
	}
	
	protected HashMap<String, String> getMapForHostTradeResponse(Iso7816_ble.Tag mtag, String szLoadCmdData) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		// The host's load data must be 22 hex characters (11 bytes), the Lc given in the fixed
		// header below.
		if(szLoadCmdData.length() != 22) {
			map = CardManagerUtil.getHashMapError("脚本执行出错");
		} else {
			String szCmd = "805200000B" + szLoadCmdData;
			int nRet = mtag.sendAPDU(szCmd);
			map = new HashMap<String, String>();
			if(nRet != SWOK) {
				map.put("ResultCode", "脚本执行出错");
				// The status word goes out as four hex digits on both paths, so a failure such as
				// 0x6A82 reads "6A82".
				map.put("ResultSW", String.format("%04X", nRet));
			} else{
				map.put("ResultCode", "STR_OK");
				map.put("ResultCreditResponse", mtag.getRes());
				map.put("ResultSW", String.format("%04X", nRet));
			}
		}
		
		return map;
	}
	
	/**
	 * get balance ed or ep
	 * @param mtag
	 * @param isEP	true is EP; false is ED.
	 * @return
	 */
	protected String getBalance(Iso7816_ble.Tag mtag, boolean isEP) throws IOException {
		// The cached balance is returned only in name; every branch below overwrites szRetInfo,
		// and only a card response updates balance.
		String szRetInfo = balance;
		
		if(!mtag.isOpen()) {
			szRetInfo = "NFC功能不能连接";
		} else {
			int nRet = selectApplet(mtag);
			if(nRet != SWOK) {
				szRetInfo = "选择应用失败，请确认您的卡片";
			} else {

				//cmd
				String szEPBalanceApdu = "805C000204";
				String szEDBalanceApdu = "805C000104";
				if(isEP) {
					nRet = mtag.sendAPDU(szEPBalanceApdu);
				} else {
					nRet = mtag.sendAPDU(szEDBalanceApdu);
				}
				if(nRet != SWOK) {
					// get balance failed.
					balance = "获取余额失败";
					szRetInfo = balance;
				} else {
					String szRet = mtag.getRes();
					// The 4-byte response is read as hex, so "00000064" gives "100"; a value above
					// 7FFFFFFF throws NumberFormatException.
					balance = String.valueOf(Integer.valueOf(szRet, 16));
					szRetInfo = balance;
				}
			}
		}
		
		return szRetInfo;
	}
	
	/**
	 * select app
	 * @param mtag
	 * @return
	 * @throws IOException
	 */
	private int selectApplet(Iso7816_ble.Tag mtag) throws IOException {
		// 0x6A82 is the ISO 7816 "file not found" word, returned when neither identifier is set;
		// the AID wins when both are.
		int nRet = 0x6A82;
		if(aid != null) {
			nRet = mtag.selectByName(aid);
		} else if(byFid != null) {
			nRet = mtag.selectByID(byFid);
		}
		
		return nRet;
	}
}
