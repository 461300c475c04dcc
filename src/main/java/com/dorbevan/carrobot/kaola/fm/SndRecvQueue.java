/*
 * Holds only the ErrCode enum, which lists the outcomes of a send-and-receive exchange: none,
 * network, request or response timeout, cancel, and other.
 */
package com.dorbevan.carrobot.kaola.fm;

public class SndRecvQueue{
	public enum ErrCode{
		ERR_NONE,
		ERR_NETWORK_EXCEPTION,
		ERR_REQUEST_TIMEOUT,
		ERR_RESPONSE_TIMEOUT,
		ERR_CANCEL_REQUEST,
		ERR_OTHER,
	}
}
