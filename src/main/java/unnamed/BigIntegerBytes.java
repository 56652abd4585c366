package unnamed;

import java.math.BigInteger;

/**
 * BigInteger를 감싼 큰 정수 (OTP 계산에 필요한 연산만 제공)
 * 
 */
public final class BigIntegerBytes
{
	private final BigInteger value;

	public BigIntegerBytes(String value)
	{
		this.value = new BigInteger(value);
	}

	public BigIntegerBytes(String value, int radix)
	{
		this.value = new BigInteger(value, radix);
	}

	private BigIntegerBytes(BigInteger value)
	{
		this.value = value;
	}

	public BigIntegerBytes subtract(BigIntegerBytes other)
	{
		return new BigIntegerBytes(this.value.subtract(other.value));
	}

	public BigIntegerBytes divide(BigIntegerBytes other)
	{
		return new BigIntegerBytes(this.value.divide(other.value));
	}

	public String toString()
	{
		return this.value.toString();
	}

	public String toString(int radix)
	{
		return this.value.toString(radix);
	}

	public byte[] toByteArray()
	{
		return this.value.toByteArray();
	}
}
