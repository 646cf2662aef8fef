package app.ui;

import support.AppTest;

/** Base of the SIM and lease tests: the app started against the backend stand-in, then signed in. */
public abstract class SignedInBase extends AppTest {

    /** The SIM box card of the tests. */
    public static final String SIM = "89860012345678901234";

    /** The account as the login answer carries it. */
    public static final String ACCOUNT = "{\"accountId\":\"u1\",\"accessToken\":\"t1\",\"accountStatus\":\"valid\"}";

    /** Lets the app's own start finish (saved-account restore, currency fetch), then logs in. */
    protected void signIn() {
        waitFor(() -> !backend.requests("/default/currency").isEmpty());
        settle();
        login(ACCOUNT);
    }
}
