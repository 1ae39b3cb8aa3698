/*
 * Question response envelope: return code, message and an Answers payload.
 */
package com.pelledex.hft.entity;

public class Question {
	public String retmsg;
	public String retcode;
	public Answers retdata;
}
