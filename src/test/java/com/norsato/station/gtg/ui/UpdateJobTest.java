/*
 * Checks the update flow. Before each test, external storage is marked mounted and bindService is
 * routed to a real DownloadService instance. checkAndAccept opens the menu's update entry, checks
 * the offered version and change log, and accepts. installOffered accepts the install dialog and
 * checks that the started VIEW intent points to a file byte-identical to the stub APK. The tests
 * cover a plain download, a download the server breaks and that resumes on retry, a temp-file
 * write failure fixed before retry, and a newer download started while an older one hangs.
 */
package com.norsato.station.gtg.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norsato.background.DownloadService;
import com.norsato.station.gtg.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the update check finds the newer version, the APK is downloaded (resumed after a break) and offered for install. */
public class UpdateJobTest extends AppTestBase {

	@Before
	public void phoneWithCardAndDownloadService() {
		// Without mounted storage there is nowhere to write the APK. The shadow binding makes
		// bindService return this service's binder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
	}

	private static AlertDialog dialog(String title) {
		// Matches by title, because a dialog shown earlier stays the latest one until the next
		// dialog appears.
		waitFor("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static UpdateActivity checkAndAccept() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		((ListView) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 2, 2);
		UpdateActivity update = next(menu, UpdateActivity.class);
		AlertDialog offer = dialog("有新的版本，是否更新？");
		assertEquals("v1.6.1\t更新日志：\n新增扫码购票；修复订单支付倒计时。", shadowOf(offer).getMessage().toString());
		// Accepting the offer starts the download.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return update;
	}

	private static void installOffered(UpdateActivity update) throws Exception {
		dialog("安装").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the install start take effect before the started intent is
		// read.
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		Uri apk = install.getData();
		assertEquals("file", apk.getScheme());
		// The downloaded file must match the stub APK byte for byte, which also covers the resumed
		// case.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/gtg.apk")), Files.readAllBytes(new File(apk.getPath()).toPath()));
	}

	@Test
	public void newerVersionDownloadedAndOfferedForInstall() throws Exception {
		UpdateActivity update = checkAndAccept();
		installOffered(update);
		assertEquals("下载完成", text(update, R.id.tvTips));
	}

	@Test
	public void brokenDownloadResumesWhereItStopped() throws Exception {
		// The stub server cuts the next download partway through, so the first attempt ends with
		// the network error.
		server.breakNextDownloadAt(40);
		UpdateActivity update = checkAndAccept();
		TextView tips = (TextView) update.findViewById(R.id.tvTips);
		waitFor("the network error", () -> "网络错误".equals(tips.getText().toString()));
		View retry = update.findViewById(R.id.btnTryAgain);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		installOffered(update);
	}

	@Test
	public void apkThatCouldNotBeWrittenIsWrittenOnRetry() throws Exception {
		File tmp = new File(Environment.getExternalStorageDirectory(), "gtg1.6.1.apk.tmp");
		// A directory at the temp file's path makes the write fail. Deleting it before the retry
		// lets the second attempt write.
		assertTrue(tmp.mkdirs()); // a folder where the file goes: the write fails
		UpdateActivity update = checkAndAccept();
		waitFor("the write error", () -> "sdcard无法读写，请检查".equals(text(update, R.id.tvTips)));
		assertTrue(tmp.delete());
		update.findViewById(R.id.btnTryAgain).performClick();
		installOffered(update);
	}

	@Test
	public void newerDownloadTakesOverFromOneStillRunning() throws Exception {
		// Port 0 picks a free port. The socket accepts the connection but never answers, so the
		// 1.6.0 download hangs while the newer one runs.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Robolectric.buildActivity(UpdateActivity.class, new Intent().putExtra("object",
					"http://127.0.0.1:" + silent.getLocalPort() + "/download/gtg.apk?version=1.6.0")).setup();
			try (Socket waiting = silent.accept()) { // the 1.6.0 download waits for an answer
				UpdateActivity update = checkAndAccept();
				installOffered(update);
				// After the pause and an idle of the looper, the superseded download must not have
				// surfaced a network error toast.
				Thread.sleep(500); // the 1.6.0 download has ended by now
				ShadowLooper.idleMainLooper();
				assertFalse(ShadowToast.showedToast("网络错误"));
			}
		}
	}
}
