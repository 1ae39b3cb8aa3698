/*
 * Base values for error codes, one per module, each with a distinct high byte; SUCCESS is zero.
 */
package com.pelledex.util.def;

/**
 * 基础错误码的规划
 */
public interface BaseCodeDef {
	
	int MERCHANT_CODE = 0x52000000;
	int DEVICE_CODE = 0x53000000;
	int TRANSMIT_CODE = 0x50000000;
	int UTIL_CODE = 0x54000000;
	int TRADE_CODE = 0x55000000;
	int PAYMENT_CODE = 0x51000000;
	
	int SUCCESS = 0x0000;
}
