package com.telrinia.softtoken.ezid.http.a;

import com.telrinia.softtoken.ezid.http.c.ConnectionException;
import com.telrinia.softtoken.ezid.http.c.InvalidFormatException;
import com.telrinia.softtoken.ezid.http.c.ServerException;

/**
 * ServerClient client
 */
public abstract interface ServerClient {
	
	/**
	 * Request token from the server
	 * @param serial serial number
	 * @param parameter parameter
	 * @param tokenCode token code
	 * @param push push flag
	 * @return Device
	 * @throws ServerException
	 * @throws InvalidFormatException
	 * @throws ConnectionException
	 */
	public abstract Device requestToken(String serial, String parameter, String tokenCode, boolean push)
						throws ServerException, InvalidFormatException, ConnectionException;
}
