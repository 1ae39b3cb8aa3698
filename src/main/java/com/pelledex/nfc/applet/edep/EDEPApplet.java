/*
 * Reads an EDEP card application over NFC: it selects the application by AID or file ID, reads and
 * caches card and holder files, and runs balance, transaction-log, online load and
 * transaction-proof exchanges. Subclasses call initCache first to set the application identifiers,
 * PIN, EP flag and key index, and to clear earlier cached values. Nearly every card operation
 * first closes and reconnects the tag, then selects the application, so each call starts a fresh
 * session. Failures come back as message strings or as error maps from CardManagerUtil, not as
 * exceptions, apart from the declared device exceptions.
 */
package com.pelledex.nfc.applet.edep;

import com.pelledex.nfc.nfcdrive.Iso7816_nfc.Tag;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.CardManagerUtil;
import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public abstract class EDEPApplet {
	private String m_szBalance;
	private String m_szCardID;
	private String m_szStartEndDate;
	private String m_szCertType;
	private String m_szCertID;
	private String m_szCHName;
	/**
	 * Raw hex text of file 0x15, or an error message when selecting or reading failed;
	 * getCardOffLineInfo checks it to decide whether to reread.
	 */
	private String mStrFile15;
	/**
	 * Raw hex text of file 0x16, or an error message, or a string of zeros when the read failed.
	 */
	private String mStrFile16;
	private byte[] m_byAid;
	private byte[] m_byPin;
	private boolean m_isEP;
	private byte[] mByFID;
	// 从密钥顺序指定对应密钥索引处的密钥联机交易
	private byte m_bKeyIndex;
	/**
	 * Data part of the last load-initialise command, everything after its first 10 hex characters;
	 * getMapForOnlineStartTrade puts it in front of the card's response.
	 */
	private String m_szInitData;

	protected static final int SWOK = 0x9000;

	/**
	 * 初始化成员变量
	 * 
	 * @param aid
	 *            应用AID
	 * @param byFID
	 *            应用文件标识
	 * @param pin
	 *            应用口令
	 * @param isEP
	 *            应用类型 EP
	 * @param byKeyIndex
	 *            交易密钥索引
	 */
	protected void initCache(byte[] aid, byte[] byFID, byte[] pin, boolean isEP, byte byKeyIndex) {
		// Clearing the cached strings makes the next getCardOffLineInfo call read the card again
		// through getAPPInfo.
		m_szBalance = null;
		m_szCardID = null;
		m_szStartEndDate = null;
		m_szCertType = null;
		m_szCertID = null;
		m_szCHName = null;
		mStrFile15 = null;
		mStrFile16 = null;
		this.m_byAid = aid;
		this.m_byPin = pin;
		this.m_isEP = isEP;
		this.m_bKeyIndex = byKeyIndex;
		this.mByFID = byFID;
	}

	/**
	 * 获取15文件
	 * 
	 * @return 15文件
	 */
	protected String getFile15() {
		return mStrFile15;
	}

	/**
	 * 获取16文件
	 * 
	 * @return 16文件
	 */
	protected String getFile16() {
		return mStrFile16;
	}

	/**
	 * 获取文件信息，并将其中部分成员缓存
	 * 
	 * @param tag
	 *            NFC芯片操作对象
	 * @return 操作状态
	 * @throws DeviceTransException
	 *             操作异常
	 * @throws DeviceConnectException
	 */
	protected String getAPPInfo(Tag tag) throws DeviceConnectException, DeviceTransException {
		String rv = "STR_OK";
		// Closing before connecting resets any earlier session so the select below starts clean.
		tag.close();
		tag.connect();

		if (selectApplet(tag) != SWOK) {
			mStrFile16 = "选择应用失败，请确认您的卡片";
			mStrFile15 = "选择应用失败，请确认您的卡片";
			rv = "选择应用失败，请确认您的卡片";
		} else {
			// Placeholder messages stay in place if a later step fails before the real file
			// content replaces them.
			mStrFile16 = "读持卡人信息有误，请确认卡片";
			mStrFile15 = "读卡片信息，请确认卡片";
			if (tag.readBinary((byte) 0x15) != SWOK) {
				m_szCardID = "读卡片信息，请确认卡片";
				m_szStartEndDate = "读卡片信息，请确认卡片";
				mStrFile15 = "读卡片信息，请确认卡片";
			} else {
				mStrFile15 = tag.getRes();

				// File 0x15 must be 60 hex characters (30 bytes); card ID is characters 20–39 and
				// start/end date is characters 40–55.
				if (mStrFile15.length() != 60) {
					m_szCardID = "卡片信息有误，请确认卡片";
					m_szStartEndDate = "卡片信息有误，请确认卡片";
				} else {
					m_szCardID = mStrFile15.substring(20, 40);
					m_szStartEndDate = mStrFile15.substring(40, 56);
				}
			}

			if (tag.readBinary((byte) 0x16) != SWOK) {
				// On a failed read, file 0x16 becomes 110 zeros, so the holder fields are sliced
				// from zeros rather than set to an error message.
				StringBuilder strb = new StringBuilder();
				for (int i = 0; i < 110; i++) {
					strb.append('0');
				}
				mStrFile16 = strb.toString();
				m_szCertType = mStrFile16.substring(108, 110);
				m_szCertID = mStrFile16.substring(44, 108);
				m_szCHName = mStrFile16.substring(4, 44);
			} else {
				mStrFile16 = tag.getRes();
				// File 0x16 must be 110 hex characters (55 bytes): holder name is characters 4–43,
				// certificate ID 44–107 and certificate type 108–109.
				if (mStrFile16.length() != 110) {
					m_szCertType = "持卡人信息有误，请确认卡片";
					m_szCertID = "持卡人信息有误，请确认卡片";
					m_szCHName = "持卡人信息有误，请确认卡片";
				} else {
					m_szCertType = mStrFile16.substring(108, 110);
					m_szCertID = mStrFile16.substring(44, 108);
					m_szCHName = mStrFile16.substring(4, 44);
				}
			}
		}

		return rv;
	}

	/**
	 * 读取离线信息
	 * 
	 * @param tag
	 *            NFC芯片操作对象
	 * @param itype
	 *            信息代码
	 * @return 信息
	 * @throws DeviceConnectException
	 */
	protected String getCardOffLineInfo(Tag tag, int itype) throws DeviceConnectException, DeviceTransException {
		String rv = "ERROR";

		// Card files are reread only when a cached value is missing or matches a known error
		// string; otherwise the cached values are used without touching the card.
		if ((m_szCardID == null) || (CardDef.ERR_STRARRAY.contains(m_szCardID)) || (mStrFile15 == null)
				|| (CardDef.ERR_STRARRAY.contains(mStrFile15)) || (mStrFile16 == null)
				|| (CardDef.ERR_STRARRAY.contains(mStrFile16))) {
			rv = getAPPInfo(tag);
			if (rv != "STR_OK") {
				tag.close();
				return rv;
			}
		}

		// itype chooses the result: 1 balance, 2 card ID, 3 start/end date, 4 certificate type, 5
		// certificate ID, 6 holder name, 10 transaction log; any other value returns a parameter
		// error message.
		switch (itype) {
		case 1:
			tag.close();
			rv = getBalance(tag, m_isEP);
			break;
		case 2:
			rv = m_szCardID;
			break;
		case 3:
			rv = m_szStartEndDate;
			break;
		case 4:
			rv = m_szCertType;
			break;
		case 5:
			if (CardDef.ERR_STRARRAY.contains(m_szCertID))
				rv = m_szCertID;
			else {
				// The certificate ID is stored as hex and decoded with the platform default
				// charset; error strings are returned unchanged.
				rv = new String(JWBaseUtil.hex2byte(m_szCertID));
			}

			break;
		case 6:
			if (CardDef.ERR_STRARRAY.contains(m_szCHName)) {
				rv = m_szCHName;
				break;
			}
			byte[] hex5f20 = JWBaseUtil.hex2byte(m_szCHName);
			try {
				// The holder name is decoded as GBK bytes; for example hex "C0EE" gives a single
				// Chinese character.
				rv = new String(hex5f20, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				rv = "NFC功能异常";
			}
			break;
		case 10:
			tag.close();
			rv = get18FileLog(tag);
			break;
		default:
			rv = "错误的参数类型，请确认请求";
			break;
		}

		return rv;
	}

	/**
	 * 读取18文件中的交易记录
	 * 
	 * @param tag
	 *            NFC操作对象
	 * @return 交易记录
	 * @throws DeviceTransException
	 *             操作异常
	 * @throws DeviceConnectException
	 */
	protected String get18FileLog(Tag tag) throws DeviceConnectException, DeviceTransException {
		StringBuilder szBuilder = new StringBuilder();
		String szLog = null;
		tag.close();
		tag.connect();
		if (this.selectApplet(tag) != SWOK) {
			szLog = "选择应用失败，请确认您的卡片";
		} else {
			// The PIN is verified only when one was supplied to initCache; a null PIN skips
			// verification.
			if ((m_byPin != null) && (tag.verify(m_byPin) != SWOK)) {
				szLog = "PIN验证失败";
			} else {
				int nRet = SWOK;
				int i = 1;
				// Reads records 1 to 10 of file 0x18 and stops at the first status other than
				// SWOK, so a card with 3 records produces 3 entries.
				for (; i < 11; i++) {
					nRet = tag.readRecord(0x18, i);

					if (nRet != SWOK) {
						break;
					} else {
						szBuilder.append(parseTradeDetail(tag.getRes()));
						// Each entry ends with '&'; a record of the wrong length still adds an '&'
						// after an empty entry.
						szBuilder.append('&');
					}
				}

				szLog = szBuilder.toString();
			}
		}

		return szLog;
	}

	/**
	 * Formats one 46-hex-character log record (23 bytes) as "label:value|" pairs; any other length
	 * or null gives an empty string. Layout: sequence 0–3, overdraft limit 4–9, amount 10–17, type
	 * code 18–19, terminal 20–31, date 32–39, time 40–45.
	 */
	private String parseTradeDetail(String record) {
		String szRes = "";
		if (record != null && record.length() == 46) {
			StringBuilder szbBuilder = new StringBuilder();
			szbBuilder.append("交易序号");
			szbBuilder.append(':');
			// The sequence number is parsed as hex, so "000A" becomes 10.
			int nNum = Integer.valueOf(record.substring(0, 4), 16);
			szbBuilder.append(String.valueOf(nNum));
			szbBuilder.append('|');
			szbBuilder.append("透支限额");
			szbBuilder.append(':');
			szbBuilder.append(JWBaseUtil.stringMoneyTrans(record.substring(4, 10), 16));
			szbBuilder.append('|');
			szbBuilder.append("交易金额");
			szbBuilder.append(':');
			szbBuilder.append(JWBaseUtil.stringMoneyTrans(record.substring(10, 18), 16));
			szbBuilder.append('|');
			szbBuilder.append("交易类型");
			szbBuilder.append(':');
			if (record.substring(18, 20).equals("01")) {
				szbBuilder.append("电子存折圈存");
			} else if (record.substring(18, 20).equals("02")) {
				szbBuilder.append("电子钱包圈存");
			} else if (record.substring(18, 20).equals("03")) {
				szbBuilder.append("圈提");
			} else if (record.substring(18, 20).equals("04")) {
				szbBuilder.append("电子存折取款");
			} else if (record.substring(18, 20).equals("05")) {
				szbBuilder.append("电子存折消费");
			} else if (record.substring(18, 20).equals("06")) {
				szbBuilder.append("电子钱包消费");
			} else if (record.substring(18, 20).equals("07")) {
				szbBuilder.append("修改透支限额");
			} else if (record.substring(18, 20).equals("08")) {
				szbBuilder.append("信用消费");
			} else if (record.substring(18, 20).equals("09")) {
				szbBuilder.append("复合消费");
			} else {
				szbBuilder.append("未知");
			}
			szbBuilder.append('|');
			szbBuilder.append("终端机编号");
			szbBuilder.append(':');
			szbBuilder.append(record.substring(20, 32));
			szbBuilder.append('|');
			szbBuilder.append("交易日期");
			szbBuilder.append(':');
			szbBuilder.append(record.substring(32, 40));
			szbBuilder.append('|');
			szbBuilder.append("交易时间");
			szbBuilder.append(':');
			szbBuilder.append(record.substring(40, 46));
			szbBuilder.append('|');
			szRes = szbBuilder.toString();

		} else {
			szRes = "";
		}

		return szRes;
	}

	/**
	 * 联机交易初始化
	 * 
	 * @param tag
	 *            NFC操作对象
	 * @return
	 * @throws DeviceTransException
	 */
	protected int initforLoad(Tag tag, String szRealTer, int nMoney, byte bAppKeyIndex) throws DeviceTransException {
		StringBuilder szBuilder = new StringBuilder();
		// 初始化联机交易
		szBuilder.append("805000");
		// P2 is "02" for the EP application and "01" otherwise.
		if (m_isEP) {
			szBuilder.append("02");
		} else {
			szBuilder.append("01");
		}

		// The length byte 0B means 11 data bytes: 1 key index, 4 amount and 6 terminal bytes, so
		// szRealTer must be 12 hex digits for the command to match.
		szBuilder.append("0B");
		// 指定密钥索引
		byte[] bykid = { bAppKeyIndex };
		szBuilder.append(JWBaseUtil.byte2hex(bykid));

		// Example: nMoney 100, key index 1 and EP give "805000020B" + "01" + "00000064" +
		// terminal.
		szBuilder.append(String.format("%08X", nMoney));
		szBuilder.append(szRealTer);

		// Dropping the first 10 characters keeps only the data field, for example "0100000064"
		// followed by the terminal ID.
		m_szInitData = szBuilder.toString().substring(10);
		return tag.sendAPDU(szBuilder.toString());
	}

	/**
	 * 获取圈存脚本
	 * 
	 * @param tag
	 *            NFC操作对象
	 * @param szParames
	 *            交易参数
	 * @return 是否成功获取
	 * @throws DeviceTransException
	 * @throws DeviceConnectException
	 */
	protected HashMap<String, String> getMapForOnlineStartTrade(Tag tag, String szParames)
			throws DeviceTransException, DeviceConnectException {
		tag.close();
		tag.connect();
		HashMap<String, String> map = new HashMap<String, String>();
		String[] strarray = szParames.split("&");
		// Parameters are "type&terminal&amount"; the amount must be 1 to 9 digits, so parseInt
		// cannot overflow an int.
		if (strarray.length < 3 || !strarray[2].matches("\\d{1,9}")) {
			tag.close();
			map = CardManagerUtil.getHashMapError("错误的参数值");

		} else {
			if (!strarray[0].equals("11")) {
				map = CardManagerUtil.getHashMapError("错误的参数值");
			} else {
				String szTerId = strarray[1];
				// nType is fixed at 0x66, so the load-initialise branch below is always taken.
				int nType = 0x66;
				int nMoney = Integer.parseInt(strarray[2]);
				int nRet = selectApplet(tag);
				if (nRet != SWOK) {
					tag.close();
					map = CardManagerUtil.getHashMapError("选择应用失败，请确认您的卡片");
				} else {
					if ((m_byPin != null) && (tag.verify(m_byPin) != SWOK)) {
						tag.close();
						map = CardManagerUtil.getHashMapError("PIN验证失败");
					} else {
						if (nType == 0x66) {
							if (initforLoad(tag, szTerId, nMoney, m_bKeyIndex) != SWOK) {
								tag.close();
								map = CardManagerUtil.getHashMapError("联机交易初始化失败");
							} else {
								// The returned string is the command data followed by the card's
								// response.
								String szResponse = m_szInitData + tag.getRes();

								map.put("ResultCode", "STR_OK");
								map.put("ResultInitResponse", szResponse);
							}

						}
					}
				}
			}
		}

		return map;
	}

	/**
	 * 执行主机下发的 指令脚本
	 * 
	 * @param tag
	 * @param szLoadCmdData
	 *            主机下发的指令脚本
	 * @return
	 * @throws DeviceTransException
	 */
	protected HashMap<String, String> getMapForHostTradeResponse(Tag tag, String szLoadCmdData)
			throws DeviceTransException {
		HashMap<String, String> map;
		// The host data must be 0x16 = 22 hex characters (11 bytes), which matches the length byte
		// 0B in the command prefix.
		if (szLoadCmdData.length() != 0x16) {
			tag.close();

			map = CardManagerUtil.getHashMapError("脚本执行出错");
		} else {
			String szCmd = "805200000B" + szLoadCmdData;
			int nRet = tag.sendAPDU(szCmd);
			// The tag is closed right after the command, and before getRes is read, so this is the
			// last card exchange of the load.
			tag.close();
			map = new HashMap<String, String>();
			if (nRet != SWOK) {
				map.put("ResultCode", "脚本执行出错");
				// The status word is formatted as four hex digits, for example 36864 becomes
				// "9000".
				map.put("ResultSW", String.format("%04X", nRet));

			} else {
				map.put("ResultCode", "STR_OK");
				map.put("ResultCreditResponse", tag.getRes());
				map.put("ResultSW", String.format("%04X", nRet));
			}
		}
		return map;
	}

	/**
	 * 获取余额
	 * 
	 * @param tag
	 *            NFC操作对象
	 * @param isEP
	 *            是否为EP应用
	 * @return 操作状态
	 * @throws DeviceTransException
	 *             操作异常
	 * @throws DeviceConnectException
	 */
	protected String getBalance(Tag tag, boolean isEP) throws DeviceConnectException, DeviceTransException {
		String szbalance = null;
		tag.close();
		tag.connect();
		int rv = selectApplet(tag);
		String szEPBalanceApdu = "805C000204";
		String szEDBalanceApdu = "805C000104";
		if (rv != SWOK) {
			szbalance = "选择应用失败，请确认您的卡片";
		} else {
			// The two balance commands differ only in P2: 02 for EP and 01 otherwise.
			if (isEP) {
				rv = tag.sendAPDU(szEPBalanceApdu);
			} else {
				rv = tag.sendAPDU(szEDBalanceApdu);
			}

			if (rv != SWOK) {
				m_szBalance = "获取余额失败";
			} else {
				try {
					// The response is parsed as hex, so "000003E8" gives "1000"; a value above
					// 7FFFFFFF or non-hex text raises an exception and becomes the failure
					// message.
					m_szBalance = String.valueOf(Integer.valueOf(tag.getRes(), 16));
				} catch (Exception e) {
					m_szBalance = "获取余额失败";
				}
			}

			szbalance = m_szBalance;
		}

		return szbalance;
	}

	/**
	 * 选择应用（用AID和BinaryID均可选定）
	 * 
	 * @param tag
	 *            NFC操作对象
	 * @return 打开应用状态代码
	 * @throws DeviceTransException
	 *             操作异常
	 */
	private int selectApplet(Tag tag) throws DeviceTransException {
		// This default status is returned when neither an AID nor a file ID was set, and it
		// differs from SWOK, so callers treat it as a select failure.
		int rv = 0x6A82;
		// When both are set, the AID takes priority over the file ID.
		if (m_byAid != null) {
			rv = tag.selectByName(m_byAid);
		} else if (mByFID != null) {
			rv = tag.selectByID(mByFID);
		}
		return rv;
	}

	/**
	 * 获取交易凭证
	 * 
	 * @param tag
	 *            NFC操作数据
	 * @param nType
	 *            申请凭证类型
	 * @param nAtc
	 *            前次交易序号
	 * @return 执行结果（含状态码、交易凭证）
	 * @throws DeviceTransException
	 *             执行异常
	 * @throws DeviceConnectException
	 */
	protected HashMap<String, String> getTransProv(Tag tag, byte nType, int nAtc)
			throws DeviceTransException, DeviceConnectException {
		tag.close();
		tag.connect();
		HashMap<String, String> result = new HashMap<String, String>();
		int sw = selectApplet(tag);
		if (sw != SWOK) {
			result = CardManagerUtil.getHashMapError("选择应用失败，请确认您的卡片");
		} else {
			if ((m_byPin != null) && (tag.verify(m_byPin) != SWOK)) {
				tag.close();
				result = CardManagerUtil.getHashMapError("PIN验证失败");
			} else {
				byte[] cmd = new byte[7];
				cmd[0] = (byte) 0x80;
				cmd[1] = 0x5A;
				cmd[2] = 0x00;
				cmd[3] = nType;
				cmd[4] = 0x02;

				byte[] byBigInt = JWBaseUtil.intToBigBytes(nAtc);
				// Only the low two of the four bytes from intToBigBytes fit into the command, so
				// nAtc must be between 0 and 65535. Any other value, including a negative one,
				// returns a parameter error.
				if (byBigInt[0] != 0 || byBigInt[1] != 0) {
					result = CardManagerUtil.getHashMapError("错误的参数值");
				} else {
					cmd[5] = byBigInt[2];
					cmd[6] = byBigInt[3];
					// The command is 805A00, then nType, then length 02, then the two counter
					// bytes.
					sw = tag.sendAPDU(JWBaseUtil.byte2hex(cmd));
					if (sw != SWOK) {
						result.put("ResultCode", "getTransProve失败");
					} else {
						result.put("ResultCode", "STR_OK");
						result.put("EDEPTAC", tag.getRes());
					}
				}
			}
		}
		return result;
	}
}
