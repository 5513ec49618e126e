/*
 * Covers the me tab's screens in a launched app. These are the profile for a guest and for a user,
 * profile editing with an avatar upload, phone and password changes, cache clearing and logout.
 * They also include account deletion, the about, manual, feedback and guide pages, the language
 * list and the in-app update. Most tests go through open, which starts the Cloud rule's server
 * with a data set, logs a user in and taps a view on the me tab, keeping the home screen and
 * server in fields for later steps; settings adds one more tap from the settings screen. Several
 * tests then call Phone.boot and a fresh Application.onCreate and check what was saved.
 */
package com.welmenix.jyenergya.page.mine;

import static com.welmenix.jyenergya.Cloud.DEFAULT;
import static com.welmenix.jyenergya.Cloud.PORTFOLIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenix.jyenergya.CalcCenter;
import com.welmenix.jyenergya.Cloud;
import com.welmenix.jyenergya.DataCenter;
import com.welmenix.jyenergya.Phone;
import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.page.browser.SBTitleActivity;
import com.welmenix.jyenergya.page.home.HomeActivity;
import com.welmenix.jyenergya.page.mine.update.UpdateActivity;
import com.welmenix.jyenergya.page.prew.PrewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import standin.cloud.CloudServer;

/** J39-J52, the "me" tab's jobs, from the launcher against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1000dp")
public class MeJobsTest {

    /**
     * Started per test with the data set it needs; tests that stay guests start it directly.
     */
    @Rule
    public final Cloud cloud = new Cloud();

    /**
     * The latest home screen; each login returns a new one, so the field is reassigned.
     */
    private Activity home;
    /**
     * Set by open; read by tests that need verification codes.
     */
    private CloudServer server;

    @Test
    public void j39ShowsTheProfileAndMasksItForAGuest() throws Exception {
        cloud.start(DEFAULT);
        home = Phone.launch();
        Phone.tap(home, R.id.ll_mine);
        // A guest sees fixed placeholders, including masked asset and diamond values.
        assertEquals("Visitor", Phone.text(home, R.id.tvName));
        assertEquals("No company", Phone.text(home, R.id.company_name));
        assertEquals("******", Phone.text(home, R.id.asset_value));
        assertEquals("****", Phone.text(home, R.id.diamond_value));

        Phone.tap(home, R.id.tvName);
        // Tapping the name as a guest opens login; the home screen after it replaces the field.
        home = Cloud.logIn(Phone.follow(home), "alice", "Secret123");
        // Waiting for the station name makes sure the logged-in data has loaded before the me tab
        // is read.
        Phone.waitUntil(() -> Phone.text(home, R.id.tvStationName).equals("Sunny Farm"));
        Phone.tap(home, R.id.ll_mine);
        assertEquals("Alice", Phone.text(home, R.id.tvName));
        assertEquals("Green Energy Ltd", Phone.text(home, R.id.company_name));
        assertTrue(Phone.view(home, R.id.ivCertify).isShown());
    }

    @Test
    public void j40EditsTheProfile() throws Exception {
        Activity edit = open(DEFAULT, "alice", R.id.tvEdit);
        assertEquals("alice@example.com", Phone.text(edit, R.id.et_email));
        Phone.type(edit, R.id.et_NickName, "Ally");
        Phone.type(edit, R.id.et_email, "ally@example.com");
        Phone.type(edit, R.id.et_Company, "Blue Sky Power");
        // The old photo URL is captured so the wait below can tell when the upload has replaced
        // it.
        String oldPhoto = DataCenter.userInfo.Photo;
        pickAvatar(edit);
        // The avatar is uploaded on pick, before the profile is saved.
        Phone.waitUntil(() -> !oldPhoto.equals(DataCenter.userInfo.Photo));

        Phone.tap(edit, R.id.saveButton);
        Phone.waitUntil(() -> "Ally".equals(DataCenter.userInfo.NickName) && "Modified successfully".equals(Phone.toast()));
        assertEquals("ally@example.com", DataCenter.userInfo.Email);
        // The stored photo is a cropped copy on the server; fetching it by URL shows it kept the
        // 200 px width of the picked image.
        assertTrue(DataCenter.userInfo.Photo.contains("StaticFiles/images/crop_"));
        assertEquals(200, ImageIO.read(new URL(DataCenter.userInfo.Photo)).getWidth());

        // Closing the edit screen and resuming home makes the me tab show the saved values.
        edit.finish();
        Phone.resume(home);
        assertEquals("Ally", Phone.text(home, R.id.tvName));
        assertEquals("Blue Sky Power", Phone.text(home, R.id.company_name));
    }

    @Test
    public void j41ShowsTheAvatarFullScreen() throws Exception {
        Activity preview = open(DEFAULT, "alice", R.id.profile_image);
        assertTrue(preview instanceof PrewActivity);
        // The picture the screen loads is alice's photo as the stand-in serves it.
        URL photo = new URL(preview.getIntent().getStringExtra("url"));
        // The URL from the url extra is fetched and compared byte for byte with the image file
        // served from the stubs folder.
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/cloud/images/alice.png").toPath()), photo.openStream().readAllBytes());
        Phone.tap(preview, R.id.ivPrew);
        // A tap on the picture closes the preview.
        assertTrue(preview.isFinishing());
    }

    @Test
    public void j42ChangesThePhoneNumber() throws Exception {
        Activity change = settings(R.id.phoneView);
        // The current phone is shown as dial code and number joined: 234 and 8012345678.
        assertEquals("2348012345678", Phone.text(change, R.id.textView14));
        Phone.tap(change, R.id.tvRegion);
        Phone.pickOnPage(change, "region", "{\"country\":\"Ghana\",\"code\":\"+233\"}");
        Phone.type(change, R.id.verifyPhoneInput, "201234567");
        // The countdown view sends the code request.
        Phone.tap(change, R.id.mCountdownView);
        Phone.waitUntil(() -> server.getVerificationCode("233201234567") != null);

        // Types 111111 if the real code is 000000 and 000000 otherwise, so the first try is
        // certain to be wrong.
        Phone.type(change, R.id.veryfyCodeInput, "000000".equals(server.getVerificationCode("233201234567")) ? "111111" : "000000");
        Phone.tap(change, R.id.okButton);
        Phone.waitUntil(() -> "The verification code is incorrect or has expired".equals(Phone.toast()));
        // Then the real code, read again from the server.
        Phone.type(change, R.id.veryfyCodeInput, server.getVerificationCode("233201234567"));
        Phone.tap(change, R.id.okButton);
        // 233 and 201234567 join to 233201234567.
        Phone.waitUntil(() -> Phone.text(change, R.id.textView14).equals("233201234567"));
        // The success toast is the app's own text, compared as it stands.
        assertEquals("手机号修改成功", Phone.toast());
    }

    @Test
    public void j43ChangesThePasswordAndLogsInWithIt() throws Exception {
        Activity change = settings(R.id.passwordView);
        Phone.type(change, R.id.old_password, "Secret123");
        Phone.type(change, R.id.new_password, "Sunrise456");
        Phone.type(change, R.id.again_password, "Sunrise456");
        Phone.tap(change, R.id.okButton);
        // The screen closes after the server accepts, and the toast confirms it.
        Phone.waitUntil(() -> change.isFinishing() && "Password changed".equals(Phone.toast()));

        // A new process logs in silently with what the app saved: the new password.
        String token = DataCenter.accessToken;
        // Boot and a new onCreate start the app over from what it saved.
        Phone.boot();
        RuntimeEnvironment.getApplication().onCreate();
        Phone.launch();
        Phone.waitUntil(() -> DataCenter.isLogin);
        // The saved password was updated with the change, so the silent login succeeds with it.
        assertEquals("Sunrise456", DataCenter.password);
        assertNotEquals(token, DataCenter.accessToken);
    }

    @Test
    public void passwordChangeRefusesAMismatchAndAWrongOldPassword() throws Exception {
        Activity change = settings(R.id.passwordView);
        Phone.type(change, R.id.old_password, "Secret123");
        Phone.type(change, R.id.new_password, "Sunrise456");
        Phone.type(change, R.id.again_password, "Sunrise465");
        Phone.tap(change, R.id.okButton);
        // The mismatch is caught on the phone: the toast is there at once, with no wait.
        assertEquals("The two passwords do not match", Phone.toast());

        // Now a wrong old password with matching new ones; the server refuses it.
        Phone.type(change, R.id.old_password, "Secret321");
        Phone.type(change, R.id.again_password, "Sunrise456");
        Phone.tap(change, R.id.okButton);
        Phone.waitUntil(() -> "The old password is incorrect".equals(Phone.toast()));
        assertFalse(change.isFinishing());
        // The refusal leaves the in-memory password unchanged.
        assertEquals("Secret123", DataCenter.password);
    }

    @Test
    public void j44ClearsTheCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A 3 MB file in the cache folder makes the shown size read in megabytes before clearing.
        Files.write(new File(app.getCacheDir(), "old.bin").toPath(), new byte[3 * 1024 * 1024]);
        Activity set = open(DEFAULT, "alice", R.id.tvSet);
        // The second text in the clear row is the size.
        assertTrue(Phone.texts(Phone.view(set, R.id.clearContent)).get(1).endsWith("MB"));

        Phone.tap(set, R.id.clearContent);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Phone.texts(dialog).contains("Clear all cached data?"));
        Phone.tapText(dialog, "Confirm");
        // After clearing, the size reads 0B.
        Phone.waitUntil(() -> Phone.texts(Phone.view(set, R.id.clearContent)).contains("0B"));
    }

    @Test
    public void j45LogsOutAndStaysLoggedOut() throws Exception {
        Activity set = open(DEFAULT, "alice", R.id.tvSet);
        Phone.tap(set, R.id.logoutButton);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Phone.texts(dialog).contains("Are you sure you want to log out?"));
        Phone.tapText(dialog, "Confirm");
        // Confirming logs out and closes the settings screen straight away.
        assertTrue(set.isFinishing());
        Phone.resume(home);
        assertEquals("Visitor", Phone.text(home, R.id.tvName));

        Phone.boot();
        RuntimeEnvironment.getApplication().onCreate();
        // After a restart the saved user name is empty, so the launch stays a guest.
        assertEquals("", DataCenter.username);
        home = Phone.launch();
        Phone.tap(home, R.id.ll_mine);
        assertEquals("Visitor", Phone.text(home, R.id.tvName));
    }

    @Test
    public void j46DeletesAnAccountWithoutStations() throws Exception {
        // This user owns no stations in PORTFOLIO, which lets the deletion go through.
        Activity set = open(PORTFOLIO, "carol", R.id.tvSet);
        Phone.tap(set, R.id.tvDelete);
        Activity delete = Phone.follow(set);
        Phone.tap(delete, R.id.btnDelete);
        Phone.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        Phone.waitUntil(() -> Phone.peek(delete) != null && "Delete successfully".equals(Phone.toast()));
        assertFalse(DataCenter.isLogin);

        // Home as a guest; the stand-in no longer knows carol.
        home = Phone.follow(delete);
        assertTrue(home instanceof HomeActivity);
        Phone.tap(home, R.id.btnAdd);
        Activity login = Phone.follow(home);
        Phone.type(login, R.id.et_login_phone, "carol");
        Phone.type(login, R.id.et_login_password, "Secret123");
        Phone.tap(login, R.id.btnLogin);
        // Logging in with the deleted account now fails with the wrong-password message.
        Phone.waitUntil(() -> login.getString(R.string.userpassworderror).equals(Phone.toast()));
    }

    @Test
    public void accountDeletionIsRefusedWhileOwningStations() throws Exception {
        Activity set = open(DEFAULT, "alice", R.id.tvSet);
        // Waits until the station count has loaded, since the refusal is decided from it.
        Phone.waitUntil(() -> CalcCenter.numberOfPlant == 1);
        Phone.tap(set, R.id.tvDelete);
        assertEquals("Please delete all your power stations before deleting the account", Phone.toast());
        // Refused with a toast, before any screen starts.
        assertNull(Phone.peek(set));
    }

    @Test
    public void j47ShowsAboutWithTheAgreements() throws Exception {
        Activity about = open(DEFAULT, "alice", R.id.sb_setting_about);
        assertEquals("1.0", Phone.text(about, R.id.currentTextView));
        Phone.tap(about, R.id.userAgree);
        // Each link opens the web screen on its route with its title.
        assertPage(Phone.follow(about), "#/pages/angu/agreement_en", "User Agreement");
        Phone.tap(about, R.id.userPravicy);
        assertPage(Phone.follow(about), "#/pages/angu/private_en", "Privacy Policy");
    }

    @Test
    public void j48OpensTheManualInAPdfViewer() throws Exception {
        cloud.start(DEFAULT);
        home = Phone.launch();
        Phone.tap(home, R.id.ll_mine);
        Phone.tap(home, R.id.sb_setting_manual);
        // The manual opens in an outside viewer, so only the started intent is checked.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A content URI from the app's provider pointing at the copy in the files folder.
        assertEquals(Uri.parse("content://com.welmenix.jyenergya.provider/files/manual.pdf"), view.getData());
        // The viewer gets no history entry and read access to the URI, and no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        try (InputStream asset = home.getAssets().open("manual.pdf")) {
            // The asset is copied to the files folder before being offered, byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(home.getFilesDir(), "manual.pdf").toPath()));
        }
    }

    @Test
    public void j49OpensTheFeedbackPage() throws Exception {
        // The app gives this page no title; the page shows its own heading.
        assertPage(open(DEFAULT, "alice", R.id.sb_setting_feedback), "#/pages/me/feedback/feedback", "");
    }

    @Test
    public void j50OpensTheGuidesFromTheNoticeLine() throws Exception {
        cloud.start(DEFAULT);
        home = Phone.launch();
        Phone.tap(home, R.id.ll_mine);
        // One second of main-looper time lets the notice banner load its items.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The monitor tab has a banner of its own: this is the one of the "me" tab.
        View me = ((HomeActivity) home).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MineFragment).findFirst().get().requireView();
        // Taps the guide's title text inside that banner.
        Phone.tapText(me.findViewById(R.id.banner), "Seasonal maintenance guide");
        // The guide route carries its type as ??type=1 after the path, and the title is the
        // notice's text.
        assertPage(Phone.follow(home), "#/pages/powerstation/guide??type=1", "Seasonal maintenance guide");
    }

    @Test
    public void j51KeepsTheLanguageChoice() throws Exception {
        Activity set = open(DEFAULT, "alice", R.id.tvSet);
        Phone.tap(set, R.id.languageBar);
        RecyclerView list = Phone.view(Phone.follow(set), R.id.languageView);
        assertEquals(Arrays.asList("中文简体", "\ue6a4", "中文繁體", "English"), Phone.texts(list));

        Phone.tapText(list, "中文繁體");
        // Rows are children 0, 1 and 2; the tapped row is child 1, whose tag now shows while the
        // first row's hides.
        assertTrue(list.getChildAt(1).findViewById(R.id.tagImageView).isShown());
        assertFalse(list.getChildAt(0).findViewById(R.id.tagImageView).isShown());
        // Opened again from the settings, the screen shows the choice checked.
        Phone.tap(set, R.id.languageBar);
        RecyclerView again = Phone.view(Phone.follow(set), R.id.languageView);
        assertTrue(again.getChildAt(1).findViewById(R.id.tagImageView).isShown());
        assertFalse(again.getChildAt(0).findViewById(R.id.tagImageView).isShown());
    }

    @Test
    public void j52DownloadsANewerVersionAndOffersToInstallIt() throws Exception {
        // The phone runs an older build (0.9, code 0) than the one the stand-in offers (1.0, code 1).
        Application app = RuntimeEnvironment.getApplication();
        // The installed package info is edited in place before launch, so the app sees itself as
        // the older build.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 0;
        installed.versionName = "0.9";
        // Storage and media permissions are granted ahead of time so the download starts without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        cloud.start(DEFAULT);
        home = Phone.launch();
        Phone.tap(home, R.id.ll_mine);
        // With a newer build offered, the me tab opens the update screen by itself.
        Phone.waitUntil(() -> Phone.peek(home) != null);
        Activity update = Phone.follow(home);
        assertTrue(update instanceof UpdateActivity);
        // The version labels are the app's own strings, compared as they stand.
        assertTrue(Phone.texts(update.getWindow().getDecorView()).containsAll(Arrays.asList("最新版本：1.0", "当前版本：0.9")));

        Phone.tap(update, R.id.updateBtn);
        Phone.waitUntil(() -> Phone.text(update, R.id.updateBtn).equals("Download complete"));
        // On completion the app starts the installer intent for the downloaded APK.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The provider's external_files path maps to the app's external Downloads folder, where
        // the file is named after the version.
        assertEquals(Uri.parse("content://com.welmenix.jyenergya.provider/external_files/Download/appname_v1.0.apk"), install.getData());
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "appname_v1.0.apk");
        // The downloaded file must match the server's APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/cloud/apps/app-1.0.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals("Download complete", Phone.text(update, R.id.updateBtn));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The first notification's progress reads 100 at the end.
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    /** Logs the user in from the launcher, opens the "me" tab and taps the view; returns the screen it opens. */
    private Activity open(String dataFile, String user, int id) throws Exception {
        // Every login here uses the password Secret123; the server and home fields are kept for
        // the test's later steps.
        server = cloud.start(dataFile);
        home = Phone.launch();
        Phone.tap(home, R.id.btnAdd);
        // The guest home's add button leads to login; the logged-in home replaces the field.
        home = Cloud.logIn(Phone.follow(home), user, "Secret123");
        Phone.tap(home, R.id.ll_mine);
        Phone.tap(home, id);
        // Null when the tapped view starts no screen.
        return Phone.peek(home) == null ? null : Phone.follow(home);
    }

    /** Alice's settings screen, then the screen its view opens. */
    private Activity settings(int id) throws Exception {
        Activity set = open(DEFAULT, "alice", R.id.tvSet);
        Phone.tap(set, id);
        return Phone.follow(set);
    }

    /** The web page screen loads the bundled page's route under the title. */
    private static void assertPage(Activity page, String route, String title) {
        assertTrue(page instanceof SBTitleActivity);
        // getLastLoadedUrl returns the URL last passed to loadUrl, so the route must match
        // exactly, e.g. #/pages/angu/agreement_en.
        assertEquals("file:///android_asset/web/index.html" + route,
                shadowOf((WebView) Phone.view(page, R.id.jSWebView)).getLastLoadedUrl());
        // String.valueOf turns a null title into "null", so an untitled page passes only if its
        // title is empty.
        assertEquals(title, String.valueOf(page.getTitle()));
    }

    /** The user allows the camera and the pictures, taps the avatar and picks a 200 x 200 photo. */
    private static void pickAvatar(Activity edit) throws Exception {
        // Permissions come first, so tapping the avatar goes straight to the selector.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        Phone.tap(edit, R.id.ivHead);
        // The edit screen starts a selector for a result; that intent is then started as its own
        // activity.
        Intent selector = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity picker = Phone.start(selector);
        File photo = new File(edit.getFilesDir(), "me.jpg");
        // A blank 200 by 200 RGB JPEG written to the files folder is the picked photo.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The picker in turn asks the system for a picture; the file URI comes back to it as an OK
        // result.
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Phone.waitUntil(picker::isFinishing);
        // The picker's own result code and intent are delivered to the edit screen against the
        // selector intent, as the system would after the picker finishes.
        shadowOf(edit).receiveResult(selector, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
