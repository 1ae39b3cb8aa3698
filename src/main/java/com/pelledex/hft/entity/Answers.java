/*
 * Two lists of AnsData entries, each with its own title string.
 */
package com.pelledex.hft.entity;

import java.util.ArrayList;

public class Answers {
	public String qaForHFTTitle;
	public String qaForAppTitle;
	public ArrayList<AnsData> questionsAndAnswers;
	public ArrayList<AnsData> qaForApp;
}
