/*
 * Walks the account flows from the home screen against a cloud server that the Cloud rule starts
 * before each test with the DEFAULT data. The flows are password and region login, registration by
 * phone and by email, and a wrong verification code. Also covered are password reset, the
 * agreement pages, token refresh, and a restart that logs back in. The server handle kept in cloud
 * lets verify read the codes the server generated and type them into the verification screen.
 * Tests assert on toasts, on the activity each screen starts next and on DataCenter's static login
 * state.
 */
package com.welmenix.jyenergya.page.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.Constants;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.util.SPUtils;
import com.welmenix.jyenergya.util.TokenRefreshWorker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** The account jobs (J4–J10) from the launcher against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Starts the server for each test; start returns the CloudServer handle kept below.
     */
    @Rule
    public final Cloud stand = new Cloud();

    /**
     * Read for verification codes; set in start before each test body runs.
     */
    private CloudServer cloud;

    @Before
    public void start() throws Exception {
        cloud = stand.start(Cloud.DEFAULT);
    }

    /** A guest's tap on "create station" leads to the login screen. */
    private static Activity openLogin() {
        Activity home = Phone.launch();
        Phone.tap(home, R.id.btnAdd);
        return Phone.follow(home);
    }

    private static Activity logIn(Activity login, String user, String password) {
        // Cloud.logIn fills the form and returns the screen it leads to; a HomeActivity is the
        // only result accepted here.
        Activity home = Cloud.logIn(login, user, password);
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    private static Activity followHome(Activity from) {
        // The screen change follows a network reply, so wait for it before following.
        Phone.waitUntil(() -> Phone.peek(from) != null);
        Activity home = Phone.follow(from);
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    /** Types the code the stand-in "sent" into the verification screen and goes on. */
    private Activity verify(Activity from, String phoneOrEmail) {
        return verify(from, phoneOrEmail, false);
    }

    private Activity verify(Activity from, String phoneOrEmail, boolean mistyped) {
        Activity verify = Phone.follow(from);
        assertTrue(verify instanceof VerifyActivity);
        // The code exists on the server once the app's request has arrived, so poll until then.
        Phone.waitUntil(() -> cloud.getVerificationCode(phoneOrEmail) != null);
        String code = cloud.getVerificationCode(phoneOrEmail);
        // A mistyped code keeps the first five characters and swaps the sixth: '0' becomes '1',
        // anything else becomes '0', so 482910 turns into 482911 and 482917 into 482910. Codes are
        // assumed to have at least six characters.
        Phone.type(verify, R.id.vet3, mistyped ? code.substring(0, 5) + (code.charAt(5) == '0' ? '1' : '0') : code);
        Phone.tap(verify, R.id.btnNext);
        return Phone.follow(verify);
    }

    private static void assertToast(Activity screen, int text) {
        // The text is resolved on the given screen, so it matches that screen's locale.
        String expected = screen.getString(text);
        // Toasts may follow a network reply, so poll instead of asserting once.
        Phone.waitUntil(() -> expected.equals(Phone.toast()));
    }

    @Test
    public void tokenRefreshStoresNewTokens() {
        logIn(openLogin(), "alice", "Secret123");
        // Wait for the worker's first run after login to pass before capturing the token to
        // compare against.
        Phone.waitUntil(() -> !TokenRefreshWorker.isFirstRun);
        String oldToken = DataCenter.accessToken;
        Application app = RuntimeEnvironment.getApplication();

        // A one-off request for the same worker forces a refresh outside its schedule.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(TokenRefreshWorker.class));
        // The new access token must differ from the old one, and both access and refresh tokens
        // must equal what is saved in preferences, so memory and storage agree.
        Phone.waitUntil(() -> !oldToken.equals(DataCenter.accessToken)
                && DataCenter.accessToken.equals(SPUtils.get(app, Constants.SP_AppAccessToken, ""))
                && DataCenter.refreshToken.equals(SPUtils.get(app, Constants.SP_RefreshToken, "")));
    }

    @Test
    public void logInWithUserNameAndPassword() {
        Activity login = openLogin();
        Phone.type(login, R.id.et_login_phone, "alice");
        // With only a user name the login button stays disabled.
        assertFalse(Phone.view(login, R.id.btnLogin).isEnabled());

        Phone.type(login, R.id.et_login_password, "Wrong123");
        Phone.tap(login, R.id.btnLogin);
        assertToast(login, R.string.userpassworderror);
        // A wrong password leaves the static login flag false.
        assertFalse(DataCenter.isLogin);

        Activity home = logIn(login, "alice", "Secret123");
        Phone.tap(home, R.id.ll_mine);
        assertEquals("Alice", Phone.text(home, R.id.tvName));
    }

    @Test
    public void logInWithRegionAndMobile() {
        Activity login = openLogin();
        Phone.tap(login, R.id.tvPhone);
        Activity codeLogin = Phone.follow(login);
        Phone.tap(codeLogin, R.id.tvRegion);
        // The region choice arrives as the JSON the picker page returns, naming a country and its
        // dial code.
        Phone.pickOnPage(codeLogin, "region", "{\"country\":\"Nigeria\",\"code\":\"+234\"}");
        assertEquals("+234", Phone.text(codeLogin, R.id.tvRegion));

        Phone.type(codeLogin, R.id.et_login_phone, "8012345678");
        Phone.type(codeLogin, R.id.et_login_password, "Secret123");
        Phone.tap(codeLogin, R.id.btnLogin);
        Phone.waitUntil(() -> DataCenter.isLogin);
        followHome(codeLogin);
        // The stored phone is the dial code without its '+' followed by the number: +234 and
        // 8012345678 give 2348012345678.
        assertEquals("2348012345678", DataCenter.userInfo.Phone);
    }

    @Test
    public void registerByPhone() {
        Activity register = openRegister();
        Phone.type(register, R.id.et_login_phone, "8012345678");
        // Tapping before the agreement box is checked is refused with please_agree.
        Phone.tap(register, R.id.btnPhone);
        assertToast(register, R.string.please_agree);
        Phone.tap(register, R.id.ivCheck);
        Phone.tap(register, R.id.tvRegion);
        Phone.pickOnPage(register, "region", "{\"country\":\"Nigeria\",\"code\":\"+234\"}");
        Phone.tap(register, R.id.btnPhone);
        // +234 with this number is already registered in the data, so registration is refused.
        assertToast(register, R.string.phone_registerd);

        Phone.type(register, R.id.et_login_phone, "7700900123");
        Phone.tap(register, R.id.tvRegion);
        Phone.pickOnPage(register, "region", "{\"country\":\"United Kingdom\",\"code\":\"+44\"}");
        Phone.tap(register, R.id.btnPhone);
        Phone.waitUntil(() -> Phone.peek(register) != null);
        // The code is fetched under the full number, dial code first: 44 and 7700900123 give
        // 447700900123.
        Activity info = verify(register, "447700900123");
        fillProfile(info, "Bob", "bob");
        Phone.type(info, R.id.et_email, "bob@example.com");
        finishRegistration(info);
        assertEquals("447700900123", DataCenter.userInfo.Phone);
    }

    @Test
    public void registrationWithAWrongCodeIsRefused() {
        Activity register = openRegister();
        Phone.tap(register, R.id.ivCheck);
        // No region is picked here; the code is fetched below under 234 with this number.
        Phone.type(register, R.id.et_login_phone, "7700900456");
        Phone.tap(register, R.id.btnPhone);
        Phone.waitUntil(() -> Phone.peek(register) != null);
        Activity info = verify(register, "2347700900456", true);
        Phone.type(info, R.id.et_NickName, "Dan");
        Phone.type(info, R.id.et_Name, "dan");
        Phone.type(info, R.id.et_Password, "Pass1234");
        Phone.type(info, R.id.et_Again, "Pass1234");
        Phone.tap(info, R.id.btnUpload);
        // The wrong code is only caught when the profile is uploaded, not on the verification
        // screen.
        Phone.waitUntil(() -> "The verification code is incorrect or has expired".equals(Phone.toast()));
        assertFalse(DataCenter.isLogin);
    }

    @Test
    public void registerByEmail() {
        Activity register = openRegister();
        // The email link is found by the text of its string resource.
        Phone.tapText(register.getWindow().getDecorView(), register.getString(R.string.register_by_email));
        Activity email = Phone.follow(register);
        Phone.tap(email, R.id.ivCheck);
        Phone.type(email, R.id.et_login_email, "alice@example.com");
        Phone.tap(email, R.id.btnPhone);
        // An address the data already holds is refused.
        assertToast(email, R.string.email_registerd);

        Phone.type(email, R.id.et_login_email, "carol@example.com");
        Phone.tap(email, R.id.btnPhone);
        Phone.waitUntil(() -> Phone.peek(email) != null);
        // Email codes are keyed by the address itself.
        Activity info = verify(email, "carol@example.com");
        Phone.tap(info, R.id.tvRegion);
        Phone.pickOnPage(info, "region", "{\"country\":\"Germany\",\"code\":\"+49\"}");
        // Email sign-up asks for the phone separately, with its own region.
        Phone.type(info, R.id.et_phone, "15112345678");
        fillProfile(info, "Carol", "carol");
        finishRegistration(info);
        assertEquals("carol@example.com", DataCenter.userInfo.Email);
    }

    private static Activity openRegister() {
        Activity login = openLogin();
        Phone.tap(login, R.id.tvRegister);
        return Phone.follow(login);
    }

    /** Names and a password typed twice, first with the "passwords differ" slip. */
    private static void fillProfile(Activity info, String nickName, String name) {
        Phone.type(info, R.id.et_NickName, nickName);
        Phone.type(info, R.id.et_Name, name);
        Phone.type(info, R.id.et_Password, "Pass1234");
        // The mismatch comes first so the refused upload is checked before the second field is
        // corrected.
        Phone.type(info, R.id.et_Again, "Pass12345");
        Phone.tap(info, R.id.btnUpload);
        assertToast(info, R.string.password_differ);
        Phone.type(info, R.id.et_Again, "Pass1234");
    }

    private static void finishRegistration(Activity info) {
        Phone.tap(info, R.id.btnUpload);
        // Both the login and the screen change must have happened before the finish screen can be
        // followed.
        Phone.waitUntil(() -> DataCenter.isLogin && Phone.peek(info) != null);
        Activity finish = Phone.follow(info);
        assertTrue(finish instanceof RegisterFinishActivity);
        Phone.tap(finish, R.id.btnFinish);
        followHome(finish);
    }

    @Test
    public void resetForgottenPassword() {
        Activity login = openLogin();
        Phone.tap(login, R.id.tvForget);
        Activity forget = Phone.follow(login);
        Phone.tap(forget, R.id.tvRegion);
        Phone.pickOnPage(forget, "region", "{\"country\":\"United States\",\"code\":\"+1\"}");
        Phone.type(forget, R.id.et_login_phone, "8012345678");
        Phone.tap(forget, R.id.btnPhone);
        // +1 with this number is not registered, so the reset is refused.
        assertToast(forget, R.string.no_register);

        Phone.tap(forget, R.id.tvRegion);
        Phone.pickOnPage(forget, "region", "{\"country\":\"Nigeria\",\"code\":\"+234\"}");
        Phone.tap(forget, R.id.btnPhone);
        Phone.waitUntil(() -> Phone.peek(forget) != null);
        // The reset code goes to the registered number, 234 and 8012345678 joined.
        Activity setPassword = verify(forget, "2348012345678");
        Phone.type(setPassword, R.id.et_login_password, "NewSecret1");
        Phone.tap(setPassword, R.id.btnPhone);
        Phone.waitUntil(() -> Phone.peek(setPassword) != null);
        Activity again = Phone.follow(setPassword);
        // A reset ends on the login screen without logging in.
        assertTrue(again instanceof LoginActivity);

        Phone.type(again, R.id.et_login_phone, "alice");
        Phone.type(again, R.id.et_login_password, "Secret123");
        Phone.tap(again, R.id.btnLogin);
        // The old password no longer works after the reset.
        assertToast(again, R.string.userpassworderror);
        logIn(again, "alice", "NewSecret1");
    }

    @Test
    public void privacyPolicyAndServiceAgreementOpen() {
        Activity register = openRegister();
        Phone.tap(register, R.id.tvPrivacy);
        Activity privacy = Phone.follow(register);
        assertTrue(privacy instanceof SBTitleActivity);
        // The screen's texts include the privacy_agreement string as its title.
        assertTrue(Phone.texts(privacy.getWindow().getDecorView()).contains(register.getString(R.string.privacy_agreement)));
        // The route carries the _en suffix under Robolectric's default English locale.
        assertEquals("file:///android_asset/web/index.html#/pages/angu/private_en",
                ((android.webkit.WebView) Phone.view(privacy, R.id.jSWebView)).getUrl());

        // The register screen remains underneath the privacy page, so its service link can be
        // tapped directly.
        Phone.tap(register, R.id.tvService);
        Activity agreement = Phone.follow(register);
        assertEquals("file:///android_asset/web/index.html#/pages/angu/agreement_en",
                ((android.webkit.WebView) Phone.view(agreement, R.id.jSWebView)).getUrl());
    }

    @Test
    public void restartedAppComesBackLoggedIn() {
        logIn(openLogin(), "alice", "Secret123");
        String token = DataCenter.accessToken;
        // The password is kept for this, but not readably.
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("share_data", 0).getAll().toString();
        // The saved preferences dumped as text must not contain the password in plain form.
        assertFalse(saved, saved.contains("Secret123"));

        // A new process: nothing in memory but what the app saved.
        Phone.boot();
        // A new onCreate reloads the saved user name into DataCenter before any screen starts.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("alice", DataCenter.username);
        Activity first = Phone.launch();
        // The launch logs in silently with the saved credentials and receives a new token.
        Phone.waitUntil(() -> DataCenter.isLogin);
        assertNotEquals(token, DataCenter.accessToken);
        Activity home = followHome(first);
        Phone.tap(home, R.id.ll_mine);
        assertEquals("Alice", Phone.text(home, R.id.tvName));
    }
}
