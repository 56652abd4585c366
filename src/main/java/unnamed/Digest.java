/*
 * Defines incremental hashing: bytes are fed in through update, doFinal writes the digest at an
 * output offset, and reset restores the initial state.
 */
package unnamed;

public interface Digest
{
	/**
	 * 다이제스트 알고리즘의 이름을 반환한다
	 * @return 다이제스트 알고리즘의 이름
	 */
	public String getAlgorithmName();

	/**
	 * 주어진 바이트을 다이제스트에 추가한다
	 * @param in 입력 바이트 배열
	 * @param inOff 처리를 시작하는 인덱스
	 * @param len 처리할 바이트의 길이
	 */
	public void update(byte[] in, int inOff, int len);

	/**
	 * 다이제스트를 마무리하고, 다이제스트 바이트를 출력 배열에 기록한다
	 * @param out 출력 바이트 배열
	 * @param outOff 출력을 시작할 인덱스
	 */
	public int doFinal(byte[] out, int outOff);

	/**
	 * 다이제스트의 내부 상태를 초기 상태로 재설정한다
	 */
	public void reset();
}
