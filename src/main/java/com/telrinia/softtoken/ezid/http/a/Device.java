/*
 * Keeps a soft token's secret key and moving counter and turns them into one-time codes:
 * counter-based or time-based codes through generateOtp, and OCRA challenge/response codes through
 * generateOtpFromParts and generateChallengeOtp. The instance fields are filled either by the full
 * constructor or by restoreState, restoreStateWithPin or loadFromBytes. Those three read a stream
 * of UTF strings in one of two layouts, told apart by whether the first field contains a dot.
 * exportState writes the fields back and seals the key with Triple DES keys derived by PBKDF2,
 * always using the PIN string as salt. The static fields loaded, digits and useChecksum are shared
 * by every instance, so building or restoring one device changes them for all the others.
 */
package com.telrinia.softtoken.ezid.http.a;

import com.telrinia.softtoken.ezid.http.b.Base64;
import com.telrinia.softtoken.ezid.http.c.CheckDigitException;
import com.telrinia.softtoken.ezid.http.c.ConnectionException;
import com.telrinia.softtoken.ezid.http.c.DigitCountException;
import com.telrinia.softtoken.ezid.http.c.InvalidFormatException;
import com.telrinia.softtoken.ezid.http.d.TokenCodes;
import com.telrinia.softtoken.ezid.http.d.TokenConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

import unnamed.ChecksumOtpGenerator;
import unnamed.CipherParams;
import unnamed.DesEdeCipher;
import unnamed.BlockCipher;
import unnamed.DigestRandom;
import unnamed.HotpGenerator;
import unnamed.KeyParameter;
import unnamed.OcraGenerator;
import unnamed.Pbkdf2Generator;
import unnamed.Sha1Digest;
import unnamed.StringSplitter;

/**
 * Soft token device holding the key and counters used for OTP and challenge/response codes.
 */
public final class Device
{	
	//Retrieving values from stored Device object (passwords)
	protected byte[] encryptedKey;		// Encrypted key, decrypted with 3DES during restore
	/**
	 * parseDeviceInfo also sets this from the config's PBKD value. exportState and the dotted
	 * layout carry the encrypted password and key check only when it is 0.
	 */
	protected int lockState;			// Lock state (1 makes restoreState return -1)
	protected int pinRequired;			// Is PIN required (0=no, 1=yes)
	/**
	 * Static and shared. extractSerial sets it to true, and the full constructor sets it from its
	 * argument. While it is true, parseDeviceInfo leaves pinRequired at 0.
	 */
	protected static boolean loaded;	// Whether the token is already loaded/activated
	
	//Device information
	protected String serial;		// Serial number of Device.
	protected String label;			// Alias/Label of Serial
	/**
	 * Set by tokenTypeOf from the config, or read back from the dotted layout.
	 */
	protected int tokenType;		// Token type derived from the configuration (0-3)
	
	protected int tokenMode; 			// Token mode (Event-based=0) (Time-based=1)
	protected int algorithmBits;		// Hash algorithm bits
	protected int codeLength;			// Code length in digits
	protected int timeWindow;			// Time interval when Time Based
	/**
	 * In time mode generateTotp subtracts this from the current milliseconds, so it acts as the
	 * start of step counting.
	 */
	protected long initialCounter;		// Starting Counter 
	protected long counter;				// Current Counter
	protected long creationTime;		// Time of creation;
	protected long lastUseTime;			// Time of last use
	
	protected int extraFlag;			// Extra flag (PIN enabled)
	protected int stepSeconds;			// Step in seconds
	protected String deviceId;			// Device id string, parsed for the token flags
	protected String pin;				// PIN string, used as salt for key derivation
	protected byte[] deviceKey;			// Device key
	/**
	 * While this is non-null, exportState reuses it instead of sealing deviceKey again.
	 * restoreStateWithPin fills it from the stream, and clearKey resets it.
	 */
	protected byte[] sealedKey;			// Encrypted device key as stored
	/**
	 * 20-byte SHA-1 of the export password. restoreStateWithPin compares the caller's password
	 * against it when lockState is 0.
	 */
	protected byte[] keyCheck;			// Hash of password
	protected String versionTag;              // Version number
	/**
	 * True when the first stored field contains a dot (the layout exportState writes normally).
	 * False when that field is a bare creation time.
	 */
	private boolean legacy = false;
	/**
	 * Passed unchanged to ChecksumOtpGenerator on every counter-based code. Both constructors
	 * reset it to 16.
	 */
	protected static int digits = 16;

	protected static boolean useChecksum = false;


	/**
	 * Static helper that does not touch any device state. It returns null when TokenCodes rejects
	 * the format or digit count; any other exception propagates.
	 */
	public static String computeOtp(int tokenType, byte[] seed, String prefix, String suffix)
	{
		String response = null;
		try
		{
			response = TokenCodes.generateToken(tokenType, seed, prefix, suffix);
		}
		catch (InvalidFormatException ife)
		{
			//Response is null
		}
		catch (DigitCountException dce)
		{
            //Response is null
        }
		
		return response;
	}

	/**
	 * Reads only as far as needed. In the dotted layout it returns the first field itself.
	 * Otherwise it skips thirteen more fields and returns the fifteenth, the field that
	 * loadFromBytes and restoreStateWithPin read into versionTag.
	 */
	public static String extractSerial(byte[] data, boolean _loaded) throws IOException
	{
		String s = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dataIn = new DataInputStream(bais);
		// The shared flag is set before any parsing, so it stays true even when parsing then
		// fails.
		loaded = true;
		try
		{
			s = dataIn.readUTF();

			if (s.indexOf(".") >= 0 ) // indicating new version
				return s;
			else
			{
                dataIn.readUTF(); // last use time
                dataIn.readUTF(); // mode
                dataIn.readUTF(); // hash bits
                dataIn.readUTF(); // code length
                dataIn.readUTF(); // time window
                dataIn.readUTF(); // initial count
                dataIn.readUTF(); // current count
                dataIn.readUTF(); // device id
                dataIn.readUTF(); // pin
                dataIn.readUTF(); // serial
                dataIn.readUTF(); // label
                dataIn.readUTF(); // key
                dataIn.readUTF(); // encrypted key
                return dataIn.readUTF();
			}
		}
		catch (Exception e)
		{
			// Any failure, including a truncated stream, is rethrown as an IOException that
			// carries the original message.
			throw new IOException("Error reading the device object data. Exception [" + e.getMessage() + "]");
		}
	} //End of extractSerial

	// Default Constructor
	public Device()
		{
		// Resets the shared statics, which changes them for every existing instance too.
		digits = 16;
		useChecksum = false;
		pendingActivation = 0;
		sealedKey = null;
	}

	
	/**
	 * This creates a token object with basic settings.
	 * 
	 * @param tokenMode token mode (Event=0 | Time=1)
	 * @param key key material the token is bootstrapped with (at least 24 bytes)
	 * @param codeLength length of the generated code
	 * @param algorithmBits hash bit length
	 * @param serialNumber value parsed into the token flags
	 * @param pin PIN string
	 * @param label label, used as prefix of the serial number
	 * @param initialCounter initial counter
	 * @param timeWindow time interval
	 * @param versionTag version tag
	 * @param _loaded whether the token is already activated
	 * @throws InvalidFormatException, ConnectionException
	 *      
	 */
	public Device(int tokenMode, byte[] key, int codeLength, int algorithmBits, String serialNumber, String pin, String label, long initialCounter, int timeWindow, String versionTag, boolean _loaded) throws InvalidFormatException, ConnectionException
	{
        // create
        creationTime = (new Date()).getTime();
        
        // In event-based, counter and initialCounter are the same
        
        deviceKey = key;
        this.codeLength = codeLength;
        this.algorithmBits = algorithmBits;
        this.pin = pin;
        this.label = label;
        this.initialCounter = initialCounter;
        this.counter = initialCounter;
        this.timeWindow = timeWindow;
        this.versionTag = versionTag;
        this.pendingActivation = 0;
        this.sealedKey = null;
        // Forced to counter mode so that the generateOtp call below takes the counter path
        // whatever mode was requested. The real mode is assigned only after the serial is built.
        this.tokenMode = 0; // event-based
        loaded = _loaded;
        
        byte[] key_ = new byte[24];
        this.deviceKey = new byte[20];
    
        // key must hold at least 24 bytes, otherwise System.arraycopy throws
        // IndexOutOfBoundsException. The first 20 bytes serve for the initial code, and all 24 are
        // kept for the device.
        System.arraycopy(key, 0, key_, 0, key_.length);
        System.arraycopy(key, 0, deviceKey, 0, deviceKey.length);
        
        // Hack to retrieve some part of key
        String part = generateOtp().substring(0,2);
        // The generateOtp call above also advanced counter, so a new device starts at
        // initialCounter + 1 and has lastUseTime set.
        this.deviceKey = null; // get rid of extra bytes
		this.deviceKey = new byte[24];
		System.arraycopy(key_, 0, deviceKey, 0, key_.length);
		// The serial is the label plus the first two characters of that code, upper-cased. For
		// example, label "ab" and code "123456" give "AB12".
		serial = label + part;
		serial = serial.toUpperCase();
		this.tokenMode = tokenMode;
		
		// Runs last, so the flags come from the configuration string rather than from anything set
		// above.
		parseDeviceInfo(serialNumber);
        
	}
	

    public final String generateOtp() throws InvalidFormatException, ConnectionException
    {
        // Updated before the mode check, so it changes even when an exception follows.
        lastUseTime = (new Date()).getTime();
        String returnVal = null;
        if (tokenMode == 0) {
            // counter advances only when a code is returned. A null result throws and leaves
            // counter unchanged.
            returnVal = ChecksumOtpGenerator.generateOtp(deviceKey, counter, codeLength, useChecksum, digits);
            if (returnVal != null)
                counter++;
            else
                throw new ConnectionException("HOTP One-Time Password generation algorithm returned null");

        }
        else if (tokenMode == 1) {
            try {
                // Any failure in the time path, including ConnectionException, surfaces as a new
                // ConnectionException without the original message.
                returnVal = generateTotp();
            }
            catch (Exception e) {
                // if ConnectionException throws, this exception handler will mask it
                throw new ConnectionException("TOTP Algorithm");
            }
        }
        else {
            // Only modes 0 and 1 are handled; any other value throws here.
            throw new InvalidFormatException("Token Mode: [" + tokenMode + "] (Event=0 | Time=1) not initialized or unknown in Device object");
        }
        return returnVal;
    }
    
    private String generateTotp() throws ConnectionException
    {
        // daylight saving is queried but not applied
        TimeZone.getDefault().useDaylightTime();
        String hexKey = StringSplitter.bytesToHex(deviceKey);
        String text = "0";
        BigInteger iMilli = new BigInteger(text);
        long offset = 0;
        // offset is always 0 here, so the else branch runs. The "0" prefix does not change the
        // parsed value.
        if (offset != 0) // rebasing the clock
        {
            iMilli = new BigInteger("0" + System.currentTimeMillis() + offset);
        }
        else
        {
            iMilli = new BigInteger("0" + System.currentTimeMillis());
        }
        
        // initialCounter is read as a millisecond start point.
        BigInteger start = new BigInteger("0" + initialCounter);
        
        // Appending "000" turns the window from seconds into milliseconds, so 30 becomes "30000".
        String beta = String.valueOf(timeWindow) + "000";
        // Counts whole windows since the start. For example, now = 95000 ms, start = 0 and window
        // 30 give 95000 / 30000 = 3, because division truncates.
        iMilli = iMilli.subtract(start).divide(new BigInteger(beta));
        
        String algorithm = "HmacSHA" + algorithmBits;
        BigInteger btc = new BigInteger(iMilli.toString());
        // The step is written as upper-case hex and left-padded to 16 characters, so 3 becomes
        // "0000000000000003".
        text = btc.toString(16);
        text = text.toUpperCase();
        while (text.length() < 16) {
            text = "0" + text;
        }
        // The code length is passed as a decimal string.
        String response = HotpGenerator.generateHotp(hexKey, text, ("" + codeLength));
        if (response == null)
            throw new ConnectionException("TOTP One-Time Password generation algorithm returned null");
        return response;
    }

    /**
     * Maps two config checks onto 0 to 3. RC enabled alone gives 1, both give 3, mode three/four
     * alone gives 2, and neither gives 0. An InvalidFormatException from any check also yields 0.
     */
    public static int tokenTypeOf(String config)
    {
        int type = 0;
        try
        {
            if (TokenConfig.isRcEnabled(config) && !TokenConfig.isModeThreeOrFour(config))
            {
                type = 1;
            }
            else if (TokenConfig.isRcEnabled(config) && TokenConfig.isModeThreeOrFour(config))
            {
                type = 3;
            }
            else if (!TokenConfig.isRcEnabled(config) && TokenConfig.isModeThreeOrFour(config))
            {
                type = 2;
            }
        }
        catch (InvalidFormatException ife)
        {
            //Empty
        }
        return type;
    }

	/**
	 * The defaults are set first, so a config that fails to parse leaves pinRequired, tokenType,
	 * extraFlag and lockState at 0 and stepSeconds at 60.
	 */
	private void parseDeviceInfo(String serialNumber)
	{
		TokenConfig tc = null;
		pinRequired = 0;
		tokenType = 0;
		extraFlag = 0;
		lockState = 0;
		stepSeconds = 60;
		try
		{
			// An invalid format or a bad check digit leaves tc null, and the defaults stand.
			tc = new TokenConfig(serialNumber);
		}
        catch (InvalidFormatException ife)
        {
            //Config is null
        }
        catch (CheckDigitException cde)
        {
            //Config is null
        }
		
		if (tc != null)
		{
			// The static TokenConfig checks below all read this described form, not the raw serial
			// number.
			String config = tc.describe();

			try
			{
				// The PIN is required only when the PIN flag is set and the shared loaded flag is
				// false.
				pinRequired = (!loaded && TokenConfig.isPinEnabled(config)) ? 1 : 0;
			}
			catch (InvalidFormatException ife)
			{
				pinRequired = 0;
			}

			tokenType = tokenTypeOf(config);

			try
			{
				// Uses the same PIN check as above but ignores loaded, so a loaded device can have
				// extraFlag 1 while pinRequired is 0.
				extraFlag = TokenConfig.isPinEnabled(config) ? 1 : 0;
			}
            catch (InvalidFormatException ife)
            {
                extraFlag = 0;
            }
			
			try
			{
                // A PBKD value of 1 makes restoreState return -1 later.
                lockState = TokenConfig.getPbkd(config);
			}
            catch (InvalidFormatException ife)
            {
                lockState = 0;
            }
			
			stepSeconds = 60;
		}
	}

	/**
	 * Generates an event-based OCRA response for the concatenated challenge parts.
	 * 
	 * @param parts challenge parts
	 * @throws ConnectionException if the generation fails
	 *      
	 */
    private String generateOcra(String[] parts) throws ConnectionException
    {
        String str = "";
        for (int i = 0; i < parts.length; i++)
        {
            str += parts[i];
        }
        // The question length is zero-padded to two digits. For example, codeLength 6 and joined
        // parts of 8 characters give "OCRA-1:HOTP-SHA1-6:C-QA08"; lengths of 100 or more give
        // three digits.
        String suite = "OCRA-1:HOTP-SHA1-" + codeLength + ":C-QA" + ( (("" + str.length()).length() == 1) ? ("0" + str.length()) : ("" + str.length()));
        String hexkey = StringSplitter.bytesToHex(deviceKey);
        // The counter is passed as hex, and three empty hex strings fill the remaining argument
        // slots.
        String movcount = new String(StringSplitter.longToHex(counter));
        byte[] timestamp = "".getBytes();
        String challengeHex1 = StringSplitter.bytesToHex(timestamp);
        String challengeHex2 = StringSplitter.bytesToHex(timestamp);
        String challengeHex3 = StringSplitter.bytesToHex(timestamp);
        String response = null;
        try
        {
            response = OcraGenerator.generateOcra(suite, hexkey, movcount, str, challengeHex1, challengeHex2, challengeHex3);
        }
        catch (Exception e)
        {
            throw new ConnectionException("OCRA One-Time Password generation algorithm exception");
        }
        // The counter advances only on a non-null response. Exceptions and null both end in
        // ConnectionException with counter unchanged.
        if (response != null)
            counter++;
        else
            throw new ConnectionException("OCRA One-Time Password generation algorithm returned null");
        return response;
    }
	
    private String generateOcraTimeBased(String[] parts) throws ConnectionException
    {
        // daylight saving is queried but not applied
        TimeZone.getDefault().useDaylightTime();
        
        String str = "";
        for (int i = 0; i < parts.length; i++)
        {
            str += parts[i];
        }
        // Same suite shape as the event path but without "C-" and with a "-T" time part. A window
        // of 60 appends "1M", 30 appends "30S", and any other window leaves the suite ending in
        // "-T".
        String suite = "OCRA-1:HOTP-SHA1-" + codeLength + ":QA" + ( (("" + str.length()).length() == 1) ? ("0" + str.length()) : ("" + str.length())) + "-T";
        if (timeWindow == 60)
            suite = suite + "1M";
        else if (timeWindow == 30)
            suite = suite + "30S";
        long startTimeOffset = 0;
        String hexkey = StringSplitter.bytesToHex(deviceKey);
        byte[] timestamp = "".getBytes();
        String challengeHex1 = StringSplitter.bytesToHex(timestamp);
        String challengeHex2 = StringSplitter.bytesToHex(timestamp);
        String challengeHex3 = StringSplitter.bytesToHex(timestamp);
        long iMilli;
        if (startTimeOffset == 0)
        {
            iMilli = System.currentTimeMillis();
        }
        else
        {
            // rebasing of the clock
            iMilli = System.currentTimeMillis() + startTimeOffset;
        }
        // The time step is whole seconds divided by the window. For example, 1,800,000 ms with a
        // 60-second window gives 30.
        long btc = iMilli / 1000 / timeWindow;
        
        String response;
        String movcount = new String(StringSplitter.longToHex(btc));
        
        try
        {
            // The argument order differs from the event path: an empty string sits where the
            // counter goes, and the time-step hex goes in the last position.
            response = OcraGenerator.generateOcra(suite, hexkey, challengeHex1, str, challengeHex2, challengeHex3, movcount);
        }
        catch (Exception e)
        {
            throw new ConnectionException("OCRA One-Time Password generation algorithm exception");
        }
        // counter is not advanced here, and a null response is returned as is.
        return response;
    }

	/**
	 * Computes the event-based challenge response with the counter set to 0,
	 * leaving the counter unchanged.
	 * 
	 * @param challenge challenge string
	 * @return the response, or null if generation failed
	 */
	private String tryChallenge(String challenge)
	{
		// Set the counter to 0 (for this generation)
		long firstCount = counter;
		// generateOcraChallenge increments counter, so the saved value is put back afterwards
		// whether generation succeeded or failed.
		counter = 0;
		String str = null;
		try
		{
			str = generateOcraChallenge(challenge);
		}
		catch (ConnectionException ce)
        {
            str = null;
        }
		counter = firstCount;
		return str;
	}  

	/**
	 * Returns -1 when the device is locked or the cipher cannot be set up, 1 when either
	 * decryption fails, and 0 on success. unlockCode plays the role that the challenge response
	 * played in exportState.
	 */
	public final int restoreState(byte arr[], String unlockCode) throws IOException {
		ByteArrayInputStream inputstream = new ByteArrayInputStream(arr);
		DataInputStream dataIn = new DataInputStream(inputstream);

		byte[] keyBytes = null;
        try
        {
            versionTag = dataIn.readUTF();
            // The old layout has 14 fields and starts with the creation time. The dotted layout
            // matches exportState's normal output: serial is present only when pinRequired is 1,
            // and the encrypted password and key check only when lockState is 0.
            if (versionTag.indexOf(".") == -1) // old version
            {
                legacy = false;
                creationTime = Long.parseLong(versionTag);
                lastUseTime = Long.parseLong(dataIn.readUTF());
                tokenMode = Integer.parseInt(dataIn.readUTF());
                algorithmBits = Integer.parseInt(dataIn.readUTF());
                codeLength = Integer.parseInt(dataIn.readUTF());
                timeWindow = Integer.parseInt(dataIn.readUTF());

                initialCounter = Long.parseLong(dataIn.readUTF());
                counter = Long.parseLong(dataIn.readUTF());
                deviceId = dataIn.readUTF();
                pin = dataIn.readUTF();
                serial = dataIn.readUTF();
                label = dataIn.readUTF();
                keyBytes = Base64.decode(dataIn.readUTF());
                encryptedKey = Base64.decode(dataIn.readUTF());
                // After an old-layout read, versionTag is replaced by the dotted tag that
                // exportState writes.
                versionTag = "2.0.1.8";
                parseDeviceInfo(deviceId);
            }
            else
            {
                legacy = true;
                creationTime = Long.parseLong(dataIn.readUTF());
                lastUseTime = Long.parseLong(dataIn.readUTF());
                tokenMode = Integer.parseInt(dataIn.readUTF());
                algorithmBits = Integer.parseInt(dataIn.readUTF());
                codeLength = Integer.parseInt(dataIn.readUTF());
                timeWindow = Integer.parseInt(dataIn.readUTF());

                initialCounter = Long.parseLong(dataIn.readUTF());
                counter = Long.parseLong(dataIn.readUTF());
                pin = dataIn.readUTF();
                stepSeconds = Integer.parseInt(dataIn.readUTF());
                pinRequired = Integer.parseInt(dataIn.readUTF());
                if (pinRequired == 1)
                {
                    serial = dataIn.readUTF();
                }
                
                keyBytes = Base64.decode(dataIn.readUTF());                
                lockState = Integer.parseInt(dataIn.readUTF());
                if (lockState == 0)
                {
                    encryptedKey = Base64.decode(dataIn.readUTF());
                    keyCheck = Base64.decode(dataIn.readUTF());
                }
                
                tokenType = Integer.parseInt(dataIn.readUTF());
                extraFlag = Integer.parseInt(dataIn.readUTF());
                
            }
			dataIn.close();
			// The lock check comes after the whole stream is read, so the fields are already
			// overwritten when -1 is returned.
			if (lockState == 1) // device is locked
				return -1;
		}
		catch (NumberFormatException nfe)
		{
			throw new IOException("Error in reviving Persistence object. Number Format Exception: [" + nfe.getMessage() + "]");
		}
		catch (IOException e)
		{
			throw new IOException("Error in reviving Persistence object. Exception: [" + e.getMessage() + "]");
		}

		int level;
		// 50 rounds apply to the old layout. The dotted layout replaces this with the PIN-derived
		// count.
		int rounds = 50;
		Pbkdf2Generator pbkdf2;
		String pin_ = "";
		byte[] derivedKey;
		if (legacy)
		{

			// A 16-character PIN is reduced to 12 characters by appendCheckDigit. Shorter or
			// longer PINs are used as they are.
			if (pin.length() == 16)
			{
				pin_ = appendCheckDigit(pin);
			}
			else
			{
				pin_ = pin;
			}

			// The first character picks the round count: 0 gives 1000, 1 gives 500 and 2 gives 50.
			// A non-digit throws NumberFormatException, which is outside the try and is not
			// wrapped.
			level = Integer.parseInt(pin_.substring(0, 1));
			if (level < 0 || level > 2)
			{
				level = 0; // extra precaution
			}
			
			if (level == 0)
				Timeouts.iterationCount = 1000;
			else if (level == 1)
				Timeouts.iterationCount = 500;
			else if (level == 2)
				Timeouts.iterationCount = 50;

			// The count is saved here because the shared value is set back to 5000 right after the
			// generator is built.
			rounds = Timeouts.iterationCount;
			pbkdf2 = new Pbkdf2Generator(unlockCode.getBytes(), pin_.getBytes(), Timeouts.iterationCount);
			Timeouts.iterationCount = 5000;
			derivedKey = pbkdf2.generateDerivedKey();
		}
		else
		{
			pin_ = pin;
			pbkdf2 = new Pbkdf2Generator(unlockCode.getBytes(), pin_.getBytes(), 50);
			derivedKey = pbkdf2.generateDerivedKey();
		}
		
		byte[] keyBytes_ = new byte[24];
		// Only the first 24 bytes of the derived key are used as the Triple DES key, and its first
		// 8 bytes double as the IV.
		System.arraycopy(derivedKey, 0, keyBytes_, 0, keyBytes_.length);

		byte[] iv = new byte[8];
		System.arraycopy(keyBytes_, 0, iv, 0, iv.length);

		KeyParameter keyParam = new KeyParameter(keyBytes_, keyBytes_.length, "DESede");
		CipherParams param = new CipherParams(keyParam, iv);
		DesEdeCipher tdes = new DesEdeCipher();
		if (!tdes.init("1.2.840.113549.3.7", param))
		{
			return -1;
		}
		boolean decrypted;
		try
		{
			// The first stage decrypts the stored encrypted password. An exception and a false
			// result both return 1.
			decrypted = tdes.decrypt(encryptedKey, encryptedKey.length);
		} catch (Exception ex)
		{
			return 1;
		}

		if (!decrypted)
		{
			return 1;
		}
		byte[] password = tdes.getOutput();

		// The second stage derives the sealing key from the recovered password with the same salt
		// and round count that exportState used.
		pbkdf2 = new Pbkdf2Generator(password, pin_.getBytes(), rounds);
		derivedKey = pbkdf2.generateDerivedKey();
		keyBytes_ = new byte[24];
		System.arraycopy(derivedKey, 0, keyBytes_, 0, keyBytes_.length);

		iv = new byte[8];
		System.arraycopy(keyBytes_, 0, iv, 0, iv.length);

		keyParam = new KeyParameter(keyBytes_, keyBytes_.length, "DESede");
		// The dotted layout was sealed as three independent 8-byte blocks without an IV. keyBytes
		// must therefore hold at least 24 bytes, and only the first 20 are kept.
		if (legacy)
		{
			// exportState sealed the key block by block, as restoreStateWithPin opens it
			BlockCipher cipher = new BlockCipher();
			cipher.init(false, keyParam);
			byte[] out = new byte[24];
			for (int block = 0; block < 3; block++)
			{
				cipher.processBlock(keyBytes, block * 8, out, block * 8);
			}
			// drop the 4 random padding bytes
			deviceKey = new byte[20];
			System.arraycopy(out, 0, deviceKey, 0, deviceKey.length);
			creationTime = (new Date()).getTime();
			return 0;
		}
		// The old layout's key is instead decrypted in CBC mode with the IV taken from the derived
		// key.
		param = new CipherParams(keyParam, iv);
		tdes = new DesEdeCipher();
		if (!tdes.init("1.2.840.113549.3.7", param))
		{
			return -1;
		}

		try
		{
			decrypted = tdes.decrypt(keyBytes, keyBytes.length);
		} catch (Exception ex)
		{
			return 1;
		}

		if (!decrypted)
		{
			return 1;
		}
		deviceKey = tdes.getOutput();
		// Resetting creationTime changes the 8-digit suffix that the next exportState derives its
		// key from.
		creationTime = (new Date()).getTime();
		return 0;
	}

	/*
	 * Restores the device from persisted bytes, checking the PIN. Returns 0 on
	 * success, 1 on a wrong PIN and -1 on failure.
	 */
	public final int restoreStateWithPin(final byte arr[], final String password, final String config) throws IOException
	{
		boolean pinVerified;
		// verified is true only when the config's PBKD value is 1. It decides whether a failed
		// decryption in the old layout still counts as success.
		boolean verified = false;
		try {
			if (1 == TokenConfig.getPbkd(config))
				verified = true;
		}
		catch (InvalidFormatException ife)
		{
			// A malformed config returns -1 before the stream is read.
			return -1;
		}
		
		ByteArrayInputStream inputstream = new ByteArrayInputStream(arr);
		DataInputStream dataIn = new DataInputStream(inputstream);
		byte[] encryptedKey2 = null;
		try
		{
			versionTag = dataIn.readUTF();
			if (versionTag.indexOf(".") == -1)
			{
				// old version
				legacy = false;
				creationTime = Long.parseLong(versionTag);
				lastUseTime = Long.parseLong(dataIn.readUTF());
				tokenMode = Integer.parseInt(dataIn.readUTF());
				algorithmBits = Integer.parseInt(dataIn.readUTF());
				codeLength = Integer.parseInt(dataIn.readUTF());
				timeWindow = Integer.parseInt(dataIn.readUTF());

				initialCounter = Long.parseLong(dataIn.readUTF());
				counter = Long.parseLong(dataIn.readUTF());
				deviceId = dataIn.readUTF();
				pin = dataIn.readUTF();
				serial = dataIn.readUTF();
				label = dataIn.readUTF();
				encryptedKey2 = Base64.decode(dataIn.readUTF());
				encryptedKey = Base64.decode(dataIn.readUTF());
				// Unlike restoreState, this old-layout read also consumes the trailing versionTag
				// field.
				versionTag = dataIn.readUTF();
				parseDeviceInfo(deviceId);
			}
			else
			{
				legacy = true;
				creationTime = Long.parseLong(dataIn.readUTF());
				lastUseTime = Long.parseLong(dataIn.readUTF());
				tokenMode = Integer.parseInt(dataIn.readUTF());
				algorithmBits = Integer.parseInt(dataIn.readUTF());
				codeLength = Integer.parseInt(dataIn.readUTF());
				timeWindow = Integer.parseInt(dataIn.readUTF());

				initialCounter = Long.parseLong(dataIn.readUTF());
				counter = Long.parseLong(dataIn.readUTF());
				pin = dataIn.readUTF();
				stepSeconds = Integer.parseInt(dataIn.readUTF());
				pinRequired = Integer.parseInt(dataIn.readUTF());
				if (pinRequired == 1)
				{
					serial = dataIn.readUTF();
				}
				encryptedKey2 = Base64.decode(dataIn.readUTF());
				// The stored sealed key is copied into sealedKey, so a later exportState reuses it
				// instead of sealing deviceKey again.
				sealedKey = new byte[encryptedKey2.length];
				System.arraycopy(encryptedKey2, 0, sealedKey, 0, encryptedKey2.length);

				lockState = Integer.parseInt(dataIn.readUTF());
				if (lockState == 0)
				{
					encryptedKey = Base64.decode(dataIn.readUTF());
					keyCheck = Base64.decode(dataIn.readUTF());
				}

				tokenType = Integer.parseInt(dataIn.readUTF());
				extraFlag = Integer.parseInt(dataIn.readUTF());
			}
			dataIn.close();
		}
		catch (NumberFormatException nfe)
		{
			throw new IOException("Error in reviving Persistence object. Number Format Exception: [" + nfe.getMessage() + "]");
		}
		catch (IOException e)
		{
			throw new IOException("Error in reviving Persistence object. Exception: [" + e.getMessage() + "]");
		}

		if (legacy)
		{
			// The password is checked only when lockState is 0, since only then were keyCheck and
			// the encrypted password stored.
			if (lockState == 0)
			{
				// compare the SHA-1 of the PIN with the stored check value
				byte[] digest = null;
				Sha1Digest sha1 = new Sha1Digest();
				byte[] input = password.getBytes();
				sha1.update(input, 0, input.length);
				digest = sha1.digest();
				// A SHA-1 mismatch returns 1 and leaves deviceKey unchanged.
				pinVerified = arraysEqual(digest, keyCheck);
				
				if (!pinVerified)
				{
					return 1;
				}
			}
			
			String pin_ = "";
			int level;
			
			if (pin.length() == 16)
			{
				pin_ = appendCheckDigit(pin);
			}
			else
			{
				pin_ = pin;
			}

			level = Integer.parseInt(pin_.substring(0, 1));
			if (level < 0 || level > 2)
			{
				level = 0; // extra precaution
			}
			
			if (level == 0)
				Timeouts.iterationCount = 1000;
			else if (level == 1)
				Timeouts.iterationCount = 500;
			else if (level == 2)
				Timeouts.iterationCount = 50;

			// Same PIN-to-round-count rule as restoreState, but here the password itself is the
			// PBKDF2 input.
			Pbkdf2Generator pbkdf2 = new Pbkdf2Generator(password.getBytes(), pin_.getBytes(), Timeouts.iterationCount);
			Timeouts.iterationCount = 5000;
			byte[] derivedKey = pbkdf2.generateDerivedKey();

			byte[] keyBytes_ = new byte[24];
			System.arraycopy(derivedKey, 0, keyBytes_, 0, keyBytes_.length);

			byte[] iv = new byte[8];
			System.arraycopy(keyBytes_, 0, iv, 0, iv.length);

			KeyParameter keyParam = new KeyParameter(keyBytes_, keyBytes_.length, "DESede");
			BlockCipher cipher = new BlockCipher();

			cipher.init(false, keyParam);

			byte[] out = new byte[24];
			byte[] inStr = null;
			byte[] outStr = new byte[8];
			for (int block = 0; block < 3; block++)
			{
				outStr = new byte[8];
				inStr = encryptedKey2;
				// Each 8-byte block of the stored key is decrypted independently, mirroring
				// exportState's sealing loop. The stored key needs at least 24 bytes.
				cipher.processBlock(inStr, block * 8, outStr, 0);
				System.arraycopy(outStr, 0, out, block * 8, outStr.length);
				outStr = null;
			}
			// Only the first 20 bytes are kept, which drops the 4 padding bytes exportState
			// appended.
			byte[] deKey = new byte[20];
			System.arraycopy(out, 0, deKey, 0, deKey.length);

			deviceKey = new byte[20];
			System.arraycopy(deKey, 0, deviceKey, 0, deviceKey.length);
		}
		else
		{
			// The old layout uses 50 rounds and the raw PIN as salt, with no check digit step.
			Pbkdf2Generator pbkdf2 = new Pbkdf2Generator(password.getBytes(), pin.getBytes(), 50);
			byte[] derivedKey = pbkdf2.generateDerivedKey();

			byte[] keyBytes_ = new byte[24];
			System.arraycopy(derivedKey, 0, keyBytes_, 0, keyBytes_.length);

			byte[] iv = new byte[8];
			System.arraycopy(keyBytes_, 0, iv, 0, iv.length);

			KeyParameter keyParam = new KeyParameter(keyBytes_, keyBytes_.length, "DESede");
			CipherParams param = new CipherParams(keyParam, iv);
			DesEdeCipher tdes = new DesEdeCipher();
			if (!tdes.init("1.2.840.113549.3.7", param))
			{
				return -1;
			}

			boolean decrypted;
			try
			{
				decrypted = tdes.decrypt(encryptedKey2, encryptedKey2.length);
			} catch (Exception ex)
			{
				decrypted = false;
			}

			// When PBKD is 1 and decryption fails, the method still returns 0. It keeps the stored
			// ciphertext in sealedKey, marks pendingActivation and uses 24 random bytes as the
			// device key.
			if (verified && !decrypted)
			{
				// keep the stored key and continue with a random one
				pendingActivation = 1;
				sealedKey = new byte[encryptedKey2.length];
				System.arraycopy(encryptedKey2, 0, sealedKey, 0, encryptedKey2.length);
				deviceKey = new byte[24];
				new DigestRandom().nextBytes(deviceKey);
				return 0;
			}
			// Without that config flag, a failed decryption returns 1.
			if (!verified && !decrypted)
			{
				return 1;
			}
			// On success, the decrypted output becomes the device key in whatever length the
			// cipher returns.
			deviceKey = tdes.getOutput();
		}
			
		return 0;

	}

	
	/**
	 * Event mode joins the parts and advances the counter; time mode does neither. lastUseTime
	 * changes before the mode check.
	 */
	public final String generateOtpFromParts(String[] challenge) throws InvalidFormatException, ConnectionException
	{
		String returnVal = null;

		lastUseTime = (new Date()).getTime();
		if (tokenMode == 0) {
		    returnVal = generateOcra(challenge);
		}
		else if (tokenMode == 1) {
            returnVal = generateOcraTimeBased(challenge);
        }
		else {
			throw new InvalidFormatException("Token Mode: [" + tokenMode + "] (Event=0 | Time=1) not initialized or unknown in Device object");
		}
			
		return returnVal;
	}
	
	public final String generateChallengeOtp(String challenge) throws InvalidFormatException, ConnectionException
	{
		String returnVal = null;

		lastUseTime = (new Date()).getTime();
		if (tokenMode == 0) {
		    returnVal = generateOcraChallenge(challenge);
		}
		else if (tokenMode == 1) {
            // Time mode wraps the single challenge in a one-element array.
            returnVal = generateOcraTimeBased(new String[] {challenge});
        }
		else {
			throw new InvalidFormatException("Token Mode: [" + tokenMode + "] (Event=0 | Time=1) not initialized or unknown in Device object");
		}
			
		return returnVal;
	}

    private String generateOcraChallenge(String challenge) throws ConnectionException
    {
        // Builds the same suite as generateOcra, using this challenge's length. For example,
        // "1234" with codeLength 8 gives "OCRA-1:HOTP-SHA1-8:C-QA04".
        String suite = "OCRA-1:HOTP-SHA1-" + codeLength + ":C-QA" + ( (("" + challenge.length()).length() == 1) ? ("0" + challenge.length()) : ("" + challenge.length()));
        String hexkey = StringSplitter.bytesToHex(deviceKey);
        byte[] timestamp = "".getBytes();
        String challengeHex1 = StringSplitter.bytesToHex(timestamp);
        String challengeHex2 = StringSplitter.bytesToHex(timestamp);
        String challengeHex3 = StringSplitter.bytesToHex(timestamp);
        String movcount = new String(StringSplitter.longToHex(counter));
        String response = null;
        try
        {
            response = OcraGenerator.generateOcra(suite, hexkey, movcount, challenge, challengeHex1, challengeHex2, challengeHex3);
        }
        catch (Exception e)
        {
            throw new ConnectionException("OCRA One-Time Password generation algorithm exception");
        }
        // The counter advances only on success. tryChallenge relies on this and restores it
        // afterwards.
        if (response != null)
            counter++;
        else
            throw new ConnectionException("OCRA One-Time Password generation algorithm returned null");
        return response;
    }

	// Base64 encoded version
	public final void loadFromBytes(final byte arr[]) throws IOException
	{
		ByteArrayInputStream inputstream = new ByteArrayInputStream(arr);
		DataInputStream dataIn = new DataInputStream(inputstream);
		try
		{
			versionTag = dataIn.readUTF();
			if (versionTag.indexOf(".") >= 0)
			{
				legacy = true;
				creationTime = Long.parseLong(dataIn.readUTF());
				lastUseTime = Long.parseLong(dataIn.readUTF());
				tokenMode = Integer.parseInt(dataIn.readUTF());
				algorithmBits = Integer.parseInt(dataIn.readUTF());
				codeLength = Integer.parseInt(dataIn.readUTF());
				timeWindow = Integer.parseInt(dataIn.readUTF());
				
                initialCounter = Long.parseLong(dataIn.readUTF());
				counter = Long.parseLong(dataIn.readUTF());
				pin = dataIn.readUTF();
				stepSeconds = Integer.parseInt(dataIn.readUTF());
				pinRequired = Integer.parseInt(dataIn.readUTF());
                

				if (pinRequired == 1)
					serial = dataIn.readUTF();

				// In the dotted layout this field is the sealed key written by exportState.
				deviceKey = Base64.decode(dataIn.readUTF());
				lockState = Integer.parseInt(dataIn.readUTF());
				if (lockState == 0)
				{
					// encrypted key and key check are skipped
					Base64.decode(dataIn.readUTF());
					Base64.decode(dataIn.readUTF());
				}
				tokenType = Integer.parseInt(dataIn.readUTF());
				extraFlag = Integer.parseInt(dataIn.readUTF());

			}
			else
			{ // old version
				legacy = false;
				creationTime = Long.parseLong(versionTag);
				lastUseTime = Long.parseLong(dataIn.readUTF());
				tokenMode = Integer.parseInt(dataIn.readUTF());
				algorithmBits = Integer.parseInt(dataIn.readUTF());
				codeLength = Integer.parseInt(dataIn.readUTF());
				timeWindow = Integer.parseInt(dataIn.readUTF());

				initialCounter = Long.parseLong(dataIn.readUTF());
				counter = Long.parseLong(dataIn.readUTF());
				deviceId = dataIn.readUTF();
				pin = dataIn.readUTF();
				serial = dataIn.readUTF();
				label = dataIn.readUTF();
				deviceKey = Base64.decode(dataIn.readUTF());
				Base64.decode(dataIn.readUTF());
				// The old layout ends with a version field, which becomes versionTag.
				versionTag = dataIn.readUTF();
				parseDeviceInfo(deviceId);
			}
			dataIn.close();
		}
		catch (NumberFormatException nfe)
		{
			throw new IOException("Error in reviving Persistence object. Number Format Exception: [" + nfe.getMessage() + "]");
		}
		catch (IOException e)
		{
			throw new IOException("Error in reviving Persistence object. Exception: [" + e.getMessage() + "]");
		}

		// the new format stores the flags themselves and no device id
		if (!legacy)
			parseDeviceInfo(deviceId);
	}

	/**
	 * Returns the Serial number of the current Token object.
	 * 
	 * @return String of Serial number
	 */
	public final String getSerial()
	{
		return serial;
	}

	
    /**
     * Takes characters 4 to 14 (11 digits) and adds a check digit: odd positions are weighted 3
     * and even positions 1. For example, "12345678901" gives odd 26 × 3 = 78, even 20, total 98,
     * so the digit is 10 − 8 = 2 and the result is "123456789012". The input needs at least 15
     * characters, and a non-digit throws NumberFormatException.
     */
    private static String appendCheckDigit(String numCode)
    {
        String cardCode = numCode.substring(4, 15);
        String validDigit = "";
        int even = 0;
        int odd = 0;
        for (int pos = 1; pos <= cardCode.length(); pos++)
        {
            if (pos % 2 == 0) {
                even += Integer.parseInt(String.valueOf(cardCode.charAt(pos - 1)));
            }
            else {
                odd += Integer.parseInt(String.valueOf(cardCode.charAt(pos - 1)));
            }
        }
        odd *= 3;
        int finalResult = (odd + even) % 10;

        // A sum ending in 0 gives check digit 0, not 10.
        if (finalResult != 0)
            finalResult = 10 - finalResult;
        validDigit = cardCode + finalResult;
        return validDigit;
    }

	// Set when the PIN-checked restore could not decrypt the stored key
	protected int pendingActivation;
	
	/*
	 * Serializes the device state, sealing the device key with the password.
	 */
	public final byte[] exportState(final String password) throws ConnectionException, IOException
	{
		int level;
		byte[] retrieved = null;
		// There are three cases. After a failed PIN-checked restore nothing is sealed, and
		// retrieved holds the old encrypted key (set only for the old layout). With no sealedKey,
		// deviceKey is sealed now. Otherwise the existing sealedKey and keyCheck are reused.
		if (pendingActivation == 1)
		{
			if (!legacy) 
				retrieved = encryptedKey;
		}
		else if (sealedKey == null)
		{
			String pin_ = "";
			
			if (pin.length() == 16)
			{
				pin_ = appendCheckDigit(pin);
			}
			else
			{
				pin_ = pin;
			}

			level = Integer.parseInt(pin_.substring(0, 1));
			if (level < 0 || level > 2)
			{
				level = 0; // extra precaution
			}
			
			Pbkdf2Generator pbkdf2;
			byte[] derivedKey;
			if (level == 0)
				Timeouts.iterationCount = 1000;
			else if (level == 1)
				Timeouts.iterationCount = 500;
			else if (level == 2)
				Timeouts.iterationCount = 50;

			// The export password and the PIN form the PBKDF2 input. restoreStateWithPin repeats
			// this derivation to open the sealed key.
			pbkdf2 = new Pbkdf2Generator(password.getBytes(), pin_.getBytes(), Timeouts.iterationCount);
			Timeouts.iterationCount = 5000;
			derivedKey = pbkdf2.generateDerivedKey();

			byte[] keyBytes_ = new byte[24];
			System.arraycopy(derivedKey, 0, keyBytes_, 0, keyBytes_.length);

			byte[] iv = new byte[8];
			System.arraycopy(keyBytes_, 0, iv, 0, iv.length);

			KeyParameter keyParam = new KeyParameter(keyBytes_, keyBytes_.length, "DESede");

			byte[] inStr = null;
            byte[] padding = new byte[4];
            DigestRandom rand = new DigestRandom();
            rand.nextBytes(padding);

            // pad a 20 byte key with 4 random bytes
            inStr = new byte[24];
            // A 24-byte key is copied whole, and a 20-byte key is followed by the 4 random bytes.
            // A key longer than 24 bytes makes the copy throw.
            System.arraycopy(deviceKey, 0, inStr, 0, deviceKey.length);
            if (deviceKey.length == 20)
            {
                System.arraycopy(padding, 0, inStr, deviceKey.length, 4);
            }

			BlockCipher cipher = new BlockCipher();
			// true selects encryption. The three 8-byte blocks are processed independently with no
			// IV, which is the form both restore methods undo block by block.
			cipher.init(true, keyParam);
			byte[] out = new byte[24];
			byte[] outStr = new byte[8];
			for (int block = 0; block < 3; block++)
			{
				outStr = new byte[8];
				cipher.processBlock(inStr, block * 8, outStr, 0);
				System.arraycopy(outStr, 0, out, block * 8, outStr.length);
				outStr = null;
			}
			byte[] encKey = new byte[24];
			System.arraycopy(out, 0, encKey, 0, encKey.length);
			// Caching the result means later exports skip sealing until clearKey or a restore
			// replaces it.
			sealedKey = new byte[24];
			System.arraycopy(encKey, 0, sealedKey, 0, encKey.length);
			// Store hashed password
			byte[] check = null;
			// The SHA-1 check value is written only for lockState 0. Otherwise keyCheck is cleared
			// and not written.
			if (lockState == 0)
			{
			    Sha1Digest sha1 = new Sha1Digest();
				byte[] input = password.getBytes();
				sha1.update(input, 0, input.length);
                check = new byte[20];
                sha1.doFinal(check, 0);
				keyCheck = check;
			}
			else
				keyCheck = null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DataOutputStream dataOut = new DataOutputStream(baos);

		// Only a failed PIN-checked restore of the old layout takes this path. It writes the 15
		// old-layout fields with the kept ciphertext and the old encrypted key.
		if (pendingActivation == 1 && !legacy)
		{
			try
			{
			    dataOut.writeUTF(String.valueOf(creationTime));
			    dataOut.writeUTF(String.valueOf(lastUseTime));
				dataOut.writeUTF(String.valueOf(tokenMode));
				dataOut.writeUTF(String.valueOf(algorithmBits));
				dataOut.writeUTF(String.valueOf(codeLength));
				dataOut.writeUTF(String.valueOf(timeWindow));
				dataOut.writeUTF(String.valueOf(initialCounter));
				dataOut.writeUTF(String.valueOf(counter));
				dataOut.writeUTF(deviceId);
				dataOut.writeUTF(pin);
				dataOut.writeUTF(serial);
				dataOut.writeUTF(label);
				dataOut.writeUTF(new String(Base64.encode(sealedKey)));
				dataOut.writeUTF(new String(Base64.encode(retrieved)));
				dataOut.writeUTF(versionTag);
				dataOut.flush();
			}
			catch (IOException e)
			{
				throw new IOException("Error in creating Persistence object. Exception: [" + e.getMessage() + "]");
			}
		}
		else
		{
			// The password is encrypted with PBKDF2 and TripleDES, keyed from
			// the challenge response for the creation time
			String creationStamp = String.valueOf(creationTime);
			// The last 8 digits of the creation time in milliseconds, so 123456789012 gives
			// "56789012". A value with fewer than 8 digits makes substring throw.
			creationStamp = creationStamp.substring(creationStamp.length()-8, creationStamp.length());
			// The challenge response is computed at counter 0 without moving the counter. If
			// generation fails it is null, and getBytes below throws NullPointerException.
			creationStamp = tryChallenge(creationStamp);
			String pin_;
			if (pin.length() == 16)
			{
				pin_ = appendCheckDigit(pin);
			}
			else
			{
				pin_ = pin;
			}

			level = Integer.parseInt(pin_.substring(0, 1));
			if (level < 0 || level > 2)
			{
				level = 0; // extra precaution
			}

			Pbkdf2Generator pbkdf2;
			byte[] derivedKey;
			if (level == 0)
				Timeouts.iterationCount = 1000;
			else if (level == 1)
				Timeouts.iterationCount = 500;
			else if (level == 2)
				Timeouts.iterationCount = 50;

			// The challenge response is the PBKDF2 input here. restoreState must receive the same
			// value as unlockCode to recover the password.
			pbkdf2 = new Pbkdf2Generator(creationStamp.getBytes(), pin_.getBytes(), Timeouts.iterationCount);
			Timeouts.iterationCount = 5000;
			derivedKey = pbkdf2.generateDerivedKey();

			byte[] keyBytes = new byte[24];
			System.arraycopy(derivedKey, 0, keyBytes, 0, 24);
			byte[] iv = new byte[8];
			System.arraycopy(keyBytes, 0, iv, 0, iv.length);
 
			KeyParameter keyParam = new KeyParameter(keyBytes, keyBytes.length, "DESede");
			CipherParams param = new CipherParams(keyParam, iv);
			DesEdeCipher tdes = new DesEdeCipher();

			if (!tdes.init("1.2.840.113549.3.7", param))
			{
				throw new ConnectionException("3DES ENCRYPTION FAILED");
			}

			boolean encryption;
            byte[] password_ = password.getBytes();
            // The export password is stored encrypted in CBC mode under that key. restoreState
            // decrypts it and rederives the sealing key from it.
            encryption = tdes.encrypt(password_, password_.length);
			if (!encryption)
				throw new ConnectionException("3DES ENCRYPTION FAILED");

			byte[] newEncrypt = tdes.getOutput();
			try
			{
				// Version
				dataOut.writeUTF("2.0.1.8");
				dataOut.writeUTF(String.valueOf(creationTime));
				dataOut.writeUTF(String.valueOf(lastUseTime));
				dataOut.writeUTF(String.valueOf(tokenMode));
				dataOut.writeUTF(String.valueOf(algorithmBits));
				dataOut.writeUTF(String.valueOf(codeLength));
				dataOut.writeUTF(String.valueOf(timeWindow));
				dataOut.writeUTF(String.valueOf(initialCounter));
				dataOut.writeUTF(String.valueOf(counter));
				dataOut.writeUTF(pin);
				dataOut.writeUTF(String.valueOf(stepSeconds));
				dataOut.writeUTF(String.valueOf(pinRequired));
				if (pinRequired == 1)
					dataOut.writeUTF(serial);
				// In this branch sealedKey is either freshly sealed above or kept by
				// restoreStateWithPin.
				dataOut.writeUTF(new String(Base64.encode(sealedKey)));
				dataOut.writeUTF(String.valueOf(lockState));
				if (lockState == 0)
				{
					dataOut.writeUTF(new String(Base64.encode(newEncrypt)));
					dataOut.writeUTF(new String(Base64.encode(keyCheck)));
				}
				dataOut.writeUTF(String.valueOf(tokenType));
				dataOut.writeUTF(String.valueOf(extraFlag));
				dataOut.flush();
			}
			catch (IOException e)
			{
				throw new IOException("Error in creating Persistence object. Exception: [" + e.getMessage() + "]");
			}
		}

		return baos.toByteArray();
	}

	public final long getCounter()
	{
	    return counter;
	}
	
	/**
	 * Returns a time-derived sync value.
	 * 
	 * @return Empty string if event-based
	 * @return Time-derived value if time-based
	 */
	public final String getSyncValue()
	{
		if (tokenMode == 0) {
			return ""; // does not matter
		}
		else {
			String value = null;
			// Whole seconds since the epoch minus a fixed constant, doubled. For example, 10
			// seconds past that constant gives "20".
			value = String.valueOf( ( System .currentTimeMillis() / 1000 - 788893200) * 2  );
			return value;
		}
	}

	public final void clearKey()
	{
		// The next exportState then seals deviceKey again with its password and recomputes
		// keyCheck, unless pendingActivation is 1.
		sealedKey = null;
	}

	public final String getCreationTimeSuffix()
	{
		// Returns the same 8-digit suffix that exportState passes to tryChallenge.
		String creationStamp = String.valueOf(creationTime);
		return creationStamp.substring(creationStamp.length()-8, creationStamp.length());
	}
	
	private static boolean arraysEqual(byte[] first, byte[] second)
	{
        // The same reference, including two nulls, counts as equal.
        if (first == second) 
        {
            return true;
        }
        if (first == null || second == null) 
        {
            return false;
        }
        // Arrays of different length are unequal. Otherwise the loop returns false at the first
        // differing byte.
        int length = first.length;
        if (second.length != length) 
        {
            return false;
        }
        for (int i = 0; i < length; i++) 
        {
            if (first[i] != second[i]) 
            {
                return false;
            }
        }
        return true;
    }

}
