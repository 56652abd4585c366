/*
 * Tests the core class d directly, without screens. Tests activate through the shared support
 * helpers, set public fields of d, call its methods and check the fields that result. Storage is
 * checked by calling newProcess() and reading the instance that d.a returns for the application.
 * setUp runs newProcess() before every test.
 */
package com.telrinia.softtoken.ezid.http.e;

import static com.fennevio.ia.token.generic.TokenTestSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The core's rules: PIN attempts, lock or delete, storage across processes, and the lists.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    @Test
    public void wrongPinsCountDownToZeroAndARightPinRefills() throws Exception {
        d core = activate(activationCode(false, true, 1, false, 0));
        for (int i = 0; i < 6; i++) {
            // Six calls of t() bring n to 0.
            core.t();
        }
        assertEquals(0, core.n);
        // s() before one more t() leaves 4 in n of the instance read back after newProcess().
        core.s();
        core.t();
        newProcess();
        assertEquals(4, d.a(RuntimeEnvironment.getApplication()).n);
    }

    @Test
    public void endingATokenLocksItOnlyWhenItsAttemptsAreUsedUpAndItCanBeUnlocked() throws Exception {
        d core = activate(activationCode(false, true, 1, false, 0));
        // With n at 0, q() sets g, keeps v() true and leaves f with eight characters.
        core.n = 0;
        core.q();
        assertTrue(core.g);
        assertTrue(core.v());
        assertEquals(8, core.f.length());

        // With n at 3, the same call clears g and v() and nulls e.
        core.n = 3;
        core.q();
        assertFalse(core.g);
        assertFalse(core.v());
        assertNull(core.e);

        // For a token whose activation code has 1 as its last argument, n at 0 ends like the n = 3
        // case, with g and v() false.
        core = activate(activationCode(false, true, 1, false, 1));
        core.n = 0;
        core.q();
        assertFalse(core.g);
        assertFalse(core.v());
    }

    @Test
    public void storedTokenSurvivesANewProcess() throws Exception {
        String code = activationCode(true, true, 3, true, 0);
        d core = activate(code);
        // d.j is read right after activation, before newProcess(), so it can be compared with l()
        // of the reloaded instance.
        String rc = d.j;
        newProcess();
        // d.b() is true after newProcess() until d.a(...) has run, and false after that.
        assertTrue(d.b());
        core = d.a(RuntimeEnvironment.getApplication());
        assertFalse(d.b());
        assertEquals(SERIAL, core.p());
        assertEquals(code, core.h.toString());
        assertEquals(rc, core.l().toString());
        assertEquals("TOTP", core.u);
        assertTrue(core.p && core.q && core.s);
        assertEquals("2.0.1.8", core.u());
        assertFalse(core.d("0000"));
        // d(...) refuses "0000" but accepts the shared PIN once it has been passed through a.a.
        assertTrue(core.d(a.a(PIN.getBytes())));
        assertEquals(8, ((String) core.i()).length());
    }

    private static String[][] lists(String code) {
        // Puts the activation code straight into h and calls r(), so the two lists y and z are
        // built without a full activation.
        d core = d.a(RuntimeEnvironment.getApplication());
        core.h = new StringBuffer(code);
        core.r();
        return new String[][] {core.y, core.z};
    }

    @Test
    public void listsFollowPinChallengeSignatureAndPbkd() throws Exception {
        String[][] pinOnly = lists(activationCode(false, true, 1, false, 0));
        assertEquals(Arrays.asList("Token information", "Change PIN", "Security code", "Reactivate"), Arrays.asList(pinOnly[0]));
        assertEquals(Arrays.asList("Security code"), Arrays.asList(pinOnly[1]));

        String[][] all = lists(activationCode(false, false, 4, false, 0));
        assertEquals(Arrays.asList("Token information", "Security code", "Response code", "Signature", "Reactivate"),
                Arrays.asList(all[0]));
        assertEquals(Arrays.asList("Security code", "Response code", "Signature"), Arrays.asList(all[1]));

        // Unlike the first case, which has the same second argument, this token's options have no
        // Change PIN.
        String[][] unrecoverable = lists(activationCode(false, true, 2, false, 1));
        assertEquals(Arrays.asList("Token information", "Security code", "Signature", "Reactivate"),
                Arrays.asList(unrecoverable[0]));
    }
}
