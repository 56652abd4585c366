/*
 * Parses a colon-separated token configuration in the constructor, keeping the algorithm, OTP
 * length, time step and RC flag. requestToken later builds a Device from a serial, an activation
 * code and a seed. It normalizes and checks the serial and the activation code, and turns the seed
 * into five bytes with DigestRandom. It then runs PBKDF2 over the activation code plus those
 * bytes, salted with the serial, to get a 24-byte secret key. The constructor completes only for
 * SHA-1 with 3DES; every other combination throws.
 */
package unnamed;

import com.telrinia.softtoken.ezid.http.a.Device;
import com.telrinia.softtoken.ezid.http.a.ServerClient;
import com.telrinia.softtoken.ezid.http.a.Timeouts;
import com.telrinia.softtoken.ezid.http.c.CheckDigitException;
import com.telrinia.softtoken.ezid.http.c.ConnectionException;
import com.telrinia.softtoken.ezid.http.c.InvalidFormatException;
import com.telrinia.softtoken.ezid.http.c.ServerException;
import com.telrinia.softtoken.ezid.http.d.TokenCodes;

/**
 * 토큰 설정 문자열을 해석하고 사용자 토큰 정보를 생성하는 구현
 * 
 */
public final class OtpProcessor implements ServerClient
{
	private int otpLength = 8;
	private int shaVersion = 1;
	/**
	 * 0 for HOTP and 1 for TOTP, taken from the ALGO token.
	 */
	private int algorithm = 0;
	private String config = null;
	private int mode = 9;
	/**
	 * 1 when the RC token is ON, otherwise 0.
	 */
	private int rcEnabled = 0;
	/**
	 * Seconds from a TIMESTEP token (30 or 60), or 0 when no such token is present.
	 */
	private int timeStep = 0;
	
	 public OtpProcessor(String configuration, int policy) throws ServerException, InvalidFormatException
	 {
		this.mode = policy;

		if (configuration == null || configuration.length() == 0)
		{
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}");
		}

		String[] tokens = StringSplitter.split(configuration, ":");
		// Seven to nine tokens are accepted, e.g.
		// "ALGO-TOTP:PIN-0:SHA-1:OTPLEN-6:MODE-1:ENC-3DES:PBKD-0:TIMESTEP-30:RC-ON"; tokens[1] and
		// tokens[4] are only counted, not checked here.
		if (tokens.length < 7 || tokens.length > 9)
		{
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}");
		}
		
		// [algorithm]
		String[] param = StringSplitter.split(tokens[0], "-");
		if (param.length != 2)
		{
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}");
		}
		else
		{
			if (param[0].compareTo("ALGO") != 0)
			{
				throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}");
			}
			else
			{
				if (param[1].compareTo("HOTP") == 0)
				{
					this.algorithm = 0;
				}
				else if (param[1].compareTo("TOTP") == 0)
				{
					this.algorithm = 1;
				}
				else
				{
					throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}");
				}
			}
		}
		
		// [sha-version]
		param = StringSplitter.split(tokens[2], "-");
		if (param.length != 2)
		{
			throw new InvalidFormatException("Expected --- SHA-{1|256}");
		}
		else
		{
			if (param[0].compareTo("SHA") != 0)
			{
				throw new InvalidFormatException("Expected --- SHA-{1|256}");
			}
			else
			{
				// OTPLEN, ENC, PBKD and the optional tokens are parsed only inside this SHA-1
				// branch.
				if (param[1].compareTo("1") == 0)
				{
					this.shaVersion = 1;
					
					// OTP 길이
					param = StringSplitter.split(tokens[3], "-");
					if (param.length != 2)
					{
						throw new InvalidFormatException("Expected --- OTPLEN-{4|6|8|10}");
					}
					else
					{
						if (param[0].compareTo("OTPLEN") != 0)
						{
							throw new InvalidFormatException("Expected --- OTPLEN-{4|6|8|10}");
						}
						else
						{
							if (param[1].compareTo("4") == 0)
							{
								this.otpLength = 4;
							}
							else if (param[1].compareTo("6") == 0)
							{
								this.otpLength = 6;
							}
							else if (param[1].compareTo("8") == 0)
							{
								this.otpLength = 8;
							}
							else if (param[1].compareTo("10") == 0)
							{
								this.otpLength = 10;
							}
							else
							{
								throw new InvalidFormatException("Expected --- OTPLEN-{4|6|8|10}");
							}
						}
					}
					
					// ENC
					param = StringSplitter.split(tokens[5], "-");
					if (param.length != 2 || param[0].compareTo("ENC") != 0)
					{
						throw new InvalidFormatException("Expected --- ENC-{3DES|AES}");
					}
					if (param[1].compareTo("3DES") == 0)
					{
						if (this.shaVersion == 256)
						{
							throw new InvalidFormatException("ENC-3DES is supported only with SHA-1");
						}
						else
						{
							param = StringSplitter.split(tokens[6], "-");
							if (param.length != 2)
							{
								throw new InvalidFormatException("Expected --- PBKD-{0|1}");
							}
							else
							{
								if (param[0].compareTo("PBKD") != 0)
								{
									throw new InvalidFormatException("Expected --- PBKD-{0|1}");
								}
								else
								{
									if (param[1].compareTo("0") == 0 || param[1].compareTo("1") == 0)
									{
										// With nine tokens, tokens[7] must be TIMESTEP and the
										// last must be RC; with eight tokens the last is RC and
										// timeStep stays 0.
										if (tokens.length == 9)
										{
											param = StringSplitter.split(tokens[7], "-");
											if (param.length != 2 || param[0].compareTo("TIMESTEP") != 0 || (param[1].compareTo("30") != 0 && param[1].compareTo("60") != 0))
											{
												throw new InvalidFormatException("Expected --- TIMESTEP-{30|60}");
											}
											this.timeStep = Integer.parseInt(param[1]);
										}
										if (tokens.length >= 8)
										{
											param = StringSplitter.split(tokens[tokens.length - 1], "-");
											if (param.length != 2)
											{
												throw new InvalidFormatException("Expected --- RC-{OFF|ON}");
											}
											else
											{
												if (param[0].compareTo("RC") != 0)
												{
													throw new InvalidFormatException("Expected --- RC-{OFF|ON}");
												}
												else
												{
													if (param[1].compareTo("OFF") == 0)
													{
														this.rcEnabled = 0;
													}
													else if (param[1].compareTo("ON") == 0)
													{
														this.rcEnabled = 1;
													}
													else
													{
														throw new InvalidFormatException("Expected --- RC-{OFF|ON}");
													}
												}
											}
										}
										// config is stored only after every token has passed.
										this.config = configuration;
									}
									else
									{
										throw new InvalidFormatException("Expected --- PBKD-{0|1}");
									}
								}
							}
						}
					}
					else if (param[1].compareTo("AES") == 0)
					{
						if (this.shaVersion == 1)
						{
							throw new InvalidFormatException("ENC-AES is supported only with SHA-256");
						}
						// 아직 지원하지 않는 AES
						throw new ServerException("AES IS NOT SUPPORTED IN THIS VERSION.");
					}
					else
					{
						throw new InvalidFormatException("Expected --- ENC-{3DES|AES}");
					}
				}
				// 아직 지원하지 않는 SHA-256
				else if (param[1].compareTo("256") == 0)
				{
					this.shaVersion = 256;
					throw new ServerException("SHA-256 IS NOT SUPPORTED IN THIS VERSION.");
				}
				else
				{
					throw new InvalidFormatException("Expected --- SHA-{1|256}");
				}
			}
		}		
	}
	
	 @Override
	 public final Device requestToken(String serial, String activationCode, String seed, boolean newPin) throws InvalidFormatException, ConnectionException
	 {
		if (seed == null || seed.length() == 0)
		{
			throw new InvalidFormatException("User Event RND is NULL or empty");
		}
		
		String devSerial = serial;
		
		// 16자리 시리얼이면 가운데 11자리로 UPC-A 체크 숫자를 다시 계산하여 12자리 시리얼을 만든다
		if (devSerial.length() == 16)
		{
			// For a 16-character serial, characters 4..14 are taken; e.g. "12345678901" has
			// odd-position sum 26 (times 3 gives 78) and even sum 20, a total of 98, so the check
			// digit is 2 and the serial becomes "123456789012".
			char[] checkDigit = new char[1];
			String upcs = devSerial.substring(4, 15);
			int tempOddSum = 0, tempEvenSum = 0, tempTotal = 0;
			
			for(int i = 1; i <= upcs.length(); i++)
			{
				if (i % 2 == 0)
				{
					// A non-digit character in the slice makes parseInt throw
					// NumberFormatException.
					tempEvenSum += Integer.parseInt(String.valueOf(upcs.charAt(i-1)));
				}
				else
				{
					tempOddSum += Integer.parseInt(String.valueOf(upcs.charAt(i-1)));
				}
			}
			
			tempTotal = (tempOddSum*3) + tempEvenSum;
			
			// A total that is already a multiple of ten gives check digit 0.
			if(tempTotal%10 != 0)
				checkDigit[0] = (char)(((10 - (tempTotal%10)) + '0'));
			else
				checkDigit[0] = (char)(((tempTotal%10) + '0'));
			
			devSerial = new StringBuffer(upcs).append(String.valueOf(checkDigit[0])).toString();
		}
		
		try
		{
			// The 12-character form, or the serial as given, is checked and its check-digit
			// failure is rethrown as InvalidFormatException.
			TokenCodes.validateUpcA(devSerial);
		}
		catch (CheckDigitException e)
		{
			throw new InvalidFormatException(e.getMessage());
		}
		
		try
		{
			TokenCodes.validateParameter(activationCode);
		}
		catch (CheckDigitException e)
		{
			throw new InvalidFormatException(e.getMessage());
		}
		
		long uid = 0;
		try
		{
			uid = TokenCodes.extractSerial(devSerial);
		}
		catch (InvalidFormatException e)
		{
			throw new InvalidFormatException("-- [" + e.getMessage() + "] --");
		}
		
		// seed로 5바이트 값을 만들어 등록 키로 사용
		byte[] secureRand = new byte[5];
		// getBytes uses the platform default charset, and the same seed always yields the same
		// five bytes, whose bytesToHex form is the registrationKey.
		new DigestRandom(seed.getBytes()).generateBytes(secureRand);
		String registrationKey = StringSplitter.bytesToHex(secureRand);

		// 활성화 코드와 5바이트 값, 시리얼로 PBKDF2 키를 유도
		byte[] codeBytes = activationCode.getBytes();
		byte[] devSerialBytes = devSerial.getBytes();
		// The password is the activation code bytes followed by the five seed bytes, e.g. an
		// 8-byte code gives a 13-byte password.
		byte[] passwordBytes = new byte[codeBytes.length + secureRand.length];
		System.arraycopy(codeBytes, 0, passwordBytes, 0, codeBytes.length);
		System.arraycopy(secureRand, 0, passwordBytes, codeBytes.length, secureRand.length);

		// 시리얼 첫 자리에 따라 PBKDF2 반복 횟수를 정한다
		int level = Integer.parseInt(devSerial.substring(0, 1));
		// The first serial character picks the level; values outside 0..2 fall back to 0, and a
		// non-digit character throws.
		if (level < 0 || level > 2) { level = 0; }

		if (level == 0)
		{
			// Timeouts.iterationCount is a static field, set here just before PBKDF2 reads it and
			// set back to 5000 afterwards.
			Timeouts.iterationCount = 5000;
		}
		else if (level == 1)
		{
			Timeouts.iterationCount = 500;
		}
		else if (level == 2)
		{
			Timeouts.iterationCount = 50;
		}

		Pbkdf2Generator generator = new Pbkdf2Generator(passwordBytes, devSerialBytes, Timeouts.iterationCount);
        byte[] derived = generator.generateDerivedKey();
        
		byte[] secretKey = new byte[24];
		// Only the first 24 bytes of the derived output become the secret key.
		System.arraycopy(derived, 0, secretKey, 0, 24);
		Timeouts.iterationCount = 5000;
					
		// The Device receives the serial as given, not the 12-character form used for validation
		// and salting.
		return new Device(this.algorithm, secretKey, this.otpLength, this.shaVersion, activationCode, serial, registrationKey, uid, this.timeStep, "2.0.1.8", true);
	}	

}
