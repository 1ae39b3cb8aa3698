package com.jaldelix.sebc;

import java.io.Serializable;

/**
 * The Host Response of the EccLoad Operation, which is for the sake of doing
 * EccLoad (doEccLoad). It holds 3 Strings: arpc, authCode and script.
 *
 */
public class EccLoadDownObject implements Serializable {

	private String arpc; // ARPC from host response
	private String authCode; // auth code from host response
	private String script; // script from host response

	public String getArpc() {
		return arpc;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getScript() {
		return script;
	}

	public void setArpc(String arpc) {
		this.arpc = arpc;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Override
	public String toString() {
		return "EccLoadDownObject [arpc=" + arpc + ", authCode=" + authCode
				+ ", script=" + script + "]";
	}

}
