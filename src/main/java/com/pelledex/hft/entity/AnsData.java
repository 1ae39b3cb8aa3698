/*
 * One question-and-answer entry with its id and added time, all as strings.
 */
package com.pelledex.hft.entity;

public class AnsData {
	public String id;
	public String question;
	public String answer;
	public String addtime;
}
