/*
 * Holds a trimmed serial number and maps token settings to and from a colon-separated
 * configuration string of NAME-value fields. Each static parser splits the whole string again and
 * accepts seven to nine fields. Each reads one field at a fixed position (ALGO first, PIN second,
 * MODE fifth, PBKD seventh, RC last) and throws InvalidFormatException on any unexpected name or
 * value. describe() builds that string from three digits near the end of the serial and stores it
 * in description, which is null until then. isRcEnabled calls getAlgorithm, so a bad ALGO field
 * also fails the RC check.
 */
package com.telrinia.softtoken.ezid.http.d;

import com.telrinia.softtoken.ezid.http.c.CheckDigitException;
import com.telrinia.softtoken.ezid.http.c.InvalidFormatException;

import unnamed.StringSplitter;

public final class TokenConfig {
	
	/** Serial Number */
	private String serial;
	
	/**
	 * Null until describe() runs; after that it holds the string built by the most recent call.
	 */
	private String description;
	
	
	/**
	 * Token Configuration. 
	 * @param _serialNo
	 * @throws InvalidFormatException
	 * @throws CheckDigitException
	 */
	public TokenConfig(final String _serialNo) throws InvalidFormatException, CheckDigitException {
		
		// Validation runs before serial is assigned, so a rejected serial leaves no object. The
		// check receives the untrimmed argument, and only the stored copy is trimmed.
		this.description = null; 

		// the serial number must carry a valid check digit
		TokenCodes.validateParameter(_serialNo);
		
		// then we can accept this!
		this.serial = _serialNo.trim();
	}

	
	/**
	 * Returns true if RC is ON otherwise false.
	 * @param _configuration
	 * @return TRUE or FALSE
	 */
	public static boolean isRcEnabled(final String _configuration) throws InvalidFormatException {
		
		// check
		if (_configuration == null || _configuration.length() == 0) {
			// Null and empty strings are rejected before any splitting.
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
		}
		
		// tokenize
		final String _toks[] = StringSplitter.split(_configuration, ":");
		// Seven to nine fields are accepted: describe() yields eight for HOTP and nine for TOTP,
		// which adds TIMESTEP.
		if (_toks.length < 7 || _toks.length > 9) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}:RC{ON|OFF}");
		}
	
		// last token
		// RC-{ON|OFF}
		final String _lastItem = _toks[_toks.length - 1];
		// RC is read from the last field whatever the field count, so the RC field sits at the
		// eighth position for HOTP and the ninth for TOTP.
		final String _rc_tokens[] = StringSplitter.split(_lastItem, "-");
		if (_rc_tokens.length != 2) {
			throw new InvalidFormatException("Expected --- RC-{OFF|ON}");
		}
		// getAlgorithm parses the string again and throws unless the first field is ALGO-HOTP or
		// ALGO-TOTP.
		final String _algo = TokenConfig.getAlgorithm(_configuration);
		if (_algo.compareTo("TOTP") == 0) {
			// A nine-field TOTP string must end in RC. A shorter TOTP string whose last field is
			// not RC returns false. For example, an eight-field string ending in TIMESTEP-30 gives
			// false.
			if (_toks.length == 9 && _rc_tokens[0].compareTo("RC") != 0) {
				throw new InvalidFormatException("Expected --- RC-{OFF|ON}");
			}
			if (_rc_tokens[0].compareTo("RC") != 0) {
				return false;
			}
		}
		if (_algo.compareTo("HOTP") == 0) {
			// HOTP applies the same rule at eight fields; a seven-field HOTP string ending in
			// PBKD-0 returns false.
			if (_toks.length == 8 && _rc_tokens[0].compareTo("RC") != 0) {
				throw new InvalidFormatException("Expected --- RC-{OFF|ON}");
			}
			if (_rc_tokens[0].compareTo("RC") != 0) {
				return false;
			}
		}
		// Values are compared case-sensitively, so only exactly OFF or ON pass; RC-on throws.
		if (_rc_tokens[1].compareTo("OFF") == 0) {
			return false;
		}
		else if (_rc_tokens[1].compareTo("ON") == 0) {
			return true;
		}
		else {
			throw new InvalidFormatException("Expected --- RC-{OFF|ON}");
		}
	}
	
	
	/**
	 * 
	 * @param _configuration
	 */
	public static boolean isPinEnabled(final String _configuration) throws InvalidFormatException {
	
		// check
		if (_configuration == null || _configuration.length() == 0) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// tokenize
		final String _toks[] = StringSplitter.split(_configuration, ":");
		if (_toks.length < 7 || _toks.length > 9) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// second token
		// PIN-{0|1}
		final String _pin_tokens[] = StringSplitter.split(_toks[1], "-");
		// PIN must be the second field with exactly one dash.
		if (_pin_tokens.length != 2) {
			throw new InvalidFormatException("Expected --- PIN-{0|1}");
		}
		if (_pin_tokens[0].compareTo("PIN") != 0) {
			throw new InvalidFormatException("Expected --- PIN-{0|1}");
		}
		if (_pin_tokens[1].compareTo("0") == 0) {
			return false;
		}
		else if (_pin_tokens[1].compareTo("1") == 0) {
			return true;
		}
		// Reached when the PIN value is neither 0 nor 1, for example PIN-2.
		throw new InvalidFormatException("Expected --- PIN-{0|1}");
	}


	/**
	 * 
	 * @param _configuration
	 */
	public static boolean isModeTwoOrFour(final String _configuration) throws InvalidFormatException {
		
		// check
		if (_configuration == null || _configuration.length() == 0) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// tokenize
		final String _toks[] = StringSplitter.split(_configuration, ":");
		if (_toks.length < 7 || _toks.length > 9) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// fifth token
		// MODE-{1|2|3|4}
		final String _mode_tokens[] = StringSplitter.split(_toks[4], "-");
		if (_mode_tokens.length != 2) {
			throw new InvalidFormatException("Expected --- MODE-{1|2|3|4}");
		}
		if (_mode_tokens[0].compareTo("MODE") != 0) {
			throw new InvalidFormatException("Expected --- MODE-{1|2|3|4}");
		}
		// Modes 2 and 4 give true and 1 and 3 give false. describe() writes these for mode bits 1
		// and 3, so this matches bit 0 of those mode bits.
		if (_mode_tokens[1].compareTo("1") == 0) {
			return false;
		}
		else if (_mode_tokens[1].compareTo("2") == 0) {
			return true;
		}
		else if (_mode_tokens[1].compareTo("3") == 0) {
			return false;
		}
		else if (_mode_tokens[1].compareTo("4") == 0) {
			return true;
		}
		
		throw new InvalidFormatException("Expected --- MODE-{1|2|3|4}");
	}


	/**
	 * 
	 * @param _configuration
	 */
	public static boolean isModeThreeOrFour(final String _configuration) throws InvalidFormatException {
		
		// check
		if (_configuration == null || _configuration.length() == 0) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// tokenize
		final String _toks[] = StringSplitter.split(_configuration, ":");
		if (_toks.length < 7 || _toks.length > 9) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// fifth token
		// MODE-{1|2|3|4}
		final String _mode_tokens[] = StringSplitter.split(_toks[4], "-");
		if (_mode_tokens.length != 2) {
			throw new InvalidFormatException("Expected --- MODE-{1|2|3|4}");
		}
		if (_mode_tokens[0].compareTo("MODE") != 0) {
			throw new InvalidFormatException("Expected --- MODE-{1|2|3|4}");
		}
		// Modes 3 and 4 give true. describe() writes these for mode bits 2 and 3, so this matches
		// bit 1 of those mode bits.
		if (_mode_tokens[1].compareTo("1") == 0) {
			return false;
		}
		else if (_mode_tokens[1].compareTo("2") == 0) {
			return false;
		}
		else if (_mode_tokens[1].compareTo("3") == 0) {
			return true;
		}
		else if (_mode_tokens[1].compareTo("4") == 0) {
			return true;
		}
		
		throw new InvalidFormatException("Expected --- MODE-{1|2|3|4}");
	}


	/**
	 * 
	 * @param _configuration
	 * @throws InvalidFormatException
	 */
	public static String getAlgorithm(final String _configuration) throws InvalidFormatException {
		
		// check
		if (_configuration == null || _configuration.length() == 0) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// tokenize
		final String _toks[] = StringSplitter.split(_configuration, ":");
		if (_toks.length < 7 || _toks.length > 9) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// first token
		// ALGO-{HOTP|TOTP}
		final String _algo_tokens[] = StringSplitter.split(_toks[0], "-");
		if (_algo_tokens.length != 2) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}");
		}
		if (_algo_tokens[0].compareTo("ALGO") != 0) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}");
		}
		// The result is always one of the two literals HOTP or TOTP; any other text after ALGO-
		// throws.
		if (_algo_tokens[1].compareTo("HOTP") == 0) {
			return "HOTP";
		}
		else if (_algo_tokens[1].compareTo("TOTP") == 0) {
			return "TOTP";
		}
		
		throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}");
	}	
	
	
	
	/**
	 * 
	 * @param _configuration
	 * @return 0 or 1
	 */
	public static int getPbkd(final String _configuration) throws InvalidFormatException {
		
		// check
		if (_configuration == null || _configuration.length() == 0) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// tokenize
		final String _toks[] = StringSplitter.split(_configuration, ":");
		if (_toks.length < 7 || _toks.length > 9) {
			throw new InvalidFormatException("Expected --- ALGO-{HOTP|TOTP}:PIN-{0|1}:SHA-{1|256}:OTPLEN-{4|6|8|10}:MODE-{1|2|3|4}:ENC-{3DES|AES}:PBKD-{0|1}:TIMESTEP-{30|60}");
		}
		
		// seventh token
		final String _tokens[] = StringSplitter.split(_toks[6], "-");
		// PBKD is read at index 6, its position in both the eight- and nine-field strings from
		// describe().
		if (_tokens.length != 2) {
			throw new InvalidFormatException("Expected --- PBKD-{0|1}");
		}
		if (_tokens[0].compareTo("PBKD") != 0) {
			throw new InvalidFormatException("Expected --- PBKD-{0|1}");
		}
		if (_tokens[1].compareTo("0") == 0) {
			return 0;
		}
		else if (_tokens[1].compareTo("1") == 0) {
			return 1;
		}
		throw new InvalidFormatException("Expected --- PBKD-{0|1}");
	}


	/**
	 * Describes the token configuration encoded in the last digits of the serial number.
	 * @return
	 */
	public String describe() {
		
		final String _cfgInputs = this.serial;
		// The serial must be at least four characters long. The digits at n-4, n-3 and n-2 hold
		// the settings, and the final character is not read. A shorter serial gives a negative
		// index and an ArrayIndexOutOfBoundsException.
		final int _lenCfgInputs = this.serial.length();
		final char cfgDigits[] = _cfgInputs.toCharArray();
		
		// config digit[n-4]
		// | bit 0: PIN off / on
		// | bits 1-2: mode 0..3 -> MODE-1..4
		final boolean _pinEnabled;
		// For example, digit 7 is odd, giving PIN-1, and (7>>1)&3 = 3 gives MODE-4. Digit 4 gives
		// PIN-0 and bits 2, which is MODE-3.
		final int _pinModeDigit = cfgDigits[_lenCfgInputs - 4] - '0' ;
		_pinEnabled = _pinModeDigit % 2 == 0 ? false : true;
		// The shift binds tighter than &, so this takes bits 1-2. Masking with 3 keeps the value
		// in 0..3, so one branch below always sets mode.
		final int _modeBits = (_pinModeDigit >> 1 & 3);
		String pin = _pinEnabled ? "1" : "0";
		String mode = null; 
		if (_modeBits == 0) {
			mode = "1";
		}
		else if (_modeBits == 1) {
			mode = "2";
		}
		else if (_modeBits == 2) {
			mode = "3";
		}
		else if (_modeBits == 3) {
			mode = "4";
		}

		
		
		// config digit[n-3]
		// | bit 2: HOTP / TOTP
		// | bits 0-1: OTP length
		final int _algoLengthDigit = cfgDigits[_lenCfgInputs - 3] - '0';

		
		// algorithm
		boolean _isTotp = false;
		String algo = null;
		// The shift and mask already yield 0 or 1, so the % 2 does not change the result.
		if (((_algoLengthDigit >> 2) & 1) % 2 == 0) {
			_isTotp = false;
			algo = "HOTP";
		}
		else {
			_isTotp = true;
			algo = "TOTP";
		}
		
		
		
		// 2 bits for otp length value 4, 6, 8, 10
		// 0 == 4 digits | 1 == 6 | 2 == 8 | 3 == 10
		String otpLen = null; 
		// The mask gives 0..3, so exactly one of the four values below is non-zero and otpLen is
		// always set.
		final int _otpLengthBits = _algoLengthDigit & 3;
		final int _otpLength0 = _otpLengthBits == 0 ? 4 : 0;
		final int _otpLength1 = _otpLengthBits == 1 ? 6 : 0;
		final int _otpLength2 = _otpLengthBits == 2 ? 8 : 0;
		final int _otpLength3 = _otpLengthBits == 3 ? 10 : 0;
		if (_otpLength0 != 0) {
			otpLen = "4";
		}
		else if (_otpLength1 != 0) {
			otpLen = "6";
		}
		else if (_otpLength2 != 0) {
			otpLen = "8";
		}
		else if (_otpLength3 != 0) {
			otpLen = "10";
		}
		
		
		
		// config digit[n-2]
		// | bit 0: PBKD
		// | bit 1: RC off / on
		// | bit 2: 3DES with SHA-1 / AES with SHA-256
		final int _pbkdRcEncDigit = cfgDigits[_lenCfgInputs - 2] - '0';
		// For example, digit 6 (binary 110) gives PBKD-0, RC on, and AES with SHA-256. Digit 1
		// gives PBKD-1, RC off, and 3DES with SHA-1.
		final int _pbkd = _pbkdRcEncDigit & 1;
		final int _rcBit = (_pbkdRcEncDigit >> 1) & 1;
		final int _encBit = (_pbkdRcEncDigit >> 2) & 1;
		// algoId only carries the cipher choice: 1 means 3DES and 2 means AES. The SHA value then
		// follows from the cipher rather than from a bit of its own.
		final int algoId = _encBit % 2 == 0 ? 1 : 2;
		final String encAlgorithm = algoId == 1 ? "3DES" : "AES";
		// The == compares references; it matches because encAlgorithm is always one of the two
		// literals.
		final String sha = encAlgorithm == "3DES" ? "1" : "256";
		final boolean _rcEnabled = (_rcBit % 2 == 0) ? false : true;

		String rc = null;
		if (_rcEnabled) {
			rc ="ON";
		} 
		else {
			rc = "OFF";
		}
		
		// Fields are appended in the order the static parsers index them, so the result parses
		// back to the same settings.
		this.description = new StringBuffer("ALGO-").append(algo)
				.append(":PIN-").append(pin)
				.append(":SHA-").append(sha)
				.append(":OTPLEN-").append(otpLen)
				.append(":MODE-").append(mode)
				.append(":ENC-").append(encAlgorithm)
				.append(":PBKD-").append(_pbkd)
				.toString();
		
		// TIMESTEP is added only for TOTP and is always 30, whatever the serial holds.
		if (_isTotp) {
			this.description = new StringBuffer(this.description).append(":TIMESTEP-").append("30").toString();
		}
		
		// RC always comes last, which is the field isRcEnabled reads.
		this.description = new StringBuffer(this.description)
				.append(":RC-").append(rc)
				.toString();
		
		// Each call rebuilds the string from serial and replaces any earlier description.
		return this.description;
	}
}
