package com.lantelio.jintegra;

/** The constants of the connection-oriented DCE-RPC PDU header, by index. */
interface IRpcCommonHeader
{
	int getValue(int index);
}
