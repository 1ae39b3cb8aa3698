/*
 * Constants shared by the trade controllers: modes, the handler message id, error codes, status
 * values and the keys of each status map.
 */
package com.pelledex.trade.controller;

public interface TradeTaskDef {
	int MODE_PRO = 1;
	int MODE_TEST = 2;
	/**
	 * Used as Message.what for every progress and result message.
	 */
	int HANDLER_PAY_TIPS = 0x90000000;
	String ONLINEPAYPARAMES = "payparames";
	String ONLINEPAYPARAMES_TRADETYPE_EDEP_LOAD = "11";

	int TRADE_UNCATCH_EXCEPTION = 0x55000005;
	int NFC_READ_ERROR = 0x55000002;
	int NFC_TRANS_ERROR = 0x55000001;
	int NFC_OPEN_ERROR = 0x55000003;
	int FUNC_STATUS_ERROR = 0x55000004;

	// PAY需要告知UI层的信息定义
	int PAY_CONTINUE = 0x9001;
	int PAY_INTERRUPT = 0x9002;
	int PAY_FAIL = 0x9003;
	int PAY_SUCCESS = 0x9000;

	/**
	 * Keys of the map sent as each message's obj.
	 */
	String PAY_RESULTSTATUS = "resultStatus";
	String PAY_DETAILEDCODE = "detailedCode";
	String PAY_MEMO = "memo";
	int PAY_NORMAL = 0x12F;
	int PAY_EDEPLOAD_SUCCESS = 0xB;

}
