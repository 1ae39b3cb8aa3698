/*
 * Holds the fixed texts that a card applet returns in place of data when it fails.
 */
package com.pelledex.util.def;

import java.util.Arrays;
import java.util.List;

/**
 * 卡片层错误文字：applet 返回其中之一即表示失败
 */
public class CardDef {

	/**
	 * contains compares whole strings, so a text counts as a failure only if it equals an entry
	 * exactly, e.g. "PIN验证失败"; the list has a fixed size.
	 */
	public static final List<String> ERR_STRARRAY = Arrays.asList(
			"选择应用失败，请确认您的卡片",
			"读卡片信息，请确认卡片",
			"读持卡人信息有误，请确认卡片",
			"卡片信息有误，请确认卡片",
			"持卡人信息有误，请确认卡片",
			"NFC功能不能连接",
			"NFC功能初始化失败",
			"NFC功能异常",
			"NFC通讯异常",
			"指令发送失败",
			"获取余额失败",
			"错误的参数值",
			"错误的参数类型，请确认请求",
			"错误的卡片类型，请确认您的卡片",
			"ERR_READBINARY",
			"银行卡GPO处理异常",
			"银行卡读AFL异常",
			"卡片参数请求错误",
			"PIN验证失败",
			"联机交易初始化失败",
			"脚本执行出错",
			"执行脚本出错",
			"未执行脚本",
			"主机响应错误",
			"getTransProve失败",
			"CDOL获取失败，请确认银行卡",
			"银行卡GAC1处理失败",
			"银行卡GAC1处理异常",
			"TLV错误，卡片有误",
			"卡片处理失败",
			"无法获取日志");
}
