/*
 * Checks whether one fixed external package is installed with a matching signing certificate and a
 * minimum version, and otherwise opens an APK bundled in assets with the system installer.
 * openOrInstallPlugin first makes sure UPPayPluginEx.apk exists in the app's files directory,
 * calling copyPluginFromAssets only when it is absent. It then starts an ACTION_VIEW intent on
 * that file. The signature check is independent of the other two methods and only queries the
 * package manager.
 */
package com.norsato.station.gtg.ui.format;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PluginInstaller {
	/**
	 * 判断控件是否安装，并且是当前版本
	 * @return 是否可用
	 */
	public static boolean isUnionPayInstalled(Context mContext) {
	
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo("com.unionpay.uppay", PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
			// Only the first signature is compared, as its full character string, against the
			// fixed certificate text. The version code must also be at least 33, so a correctly
			// signed older build still returns false.
			String sign = info.signatures[0].toCharsString();
			return sign
					.equals("30820267308201d0a00302010202044ecb7d98300d06092a864886f70d01010505003078310b30090603550406130238363111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e4368696e6120556e696f6e50617931173015060355040b130e4368696e6120556e696f6e5061793111300f06035504031308556e696f6e506179301e170d3131313132323130343634385a170d3336313131353130343634385a3078310b30090603550406130238363111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e4368696e6120556e696f6e50617931173015060355040b130e4368696e6120556e696f6e5061793111300f06035504031308556e696f6e50617930819f300d06092a864886f70d010101050003818d0030818902818100c42e6236d5054ffccaaa430ecd929d562b1ff56cef0e21c87260c63ce3ca868bf5974c14d9255940da7b6cd07483f4b4243fd1825b270508eb9b5c67474d027fa03ce35109b11604083ab6bb4df2c46240f879f8cc1d6ed5e1b2cc00489215aec3fc2eac008e767b0215981cb5ee94ddc285669ec06b8a405dd4341eac4ea7030203010001300d06092a864886f70d0101050500038181001a3e74c601e3beb1b7ae4f9ab2872a0aaf1dbc2cba89c7528cd54aa526e7a37d8ba2311a1d3d2ab79b3fbeaf3ebb9e7da9e7cdd9be1ae5a53595f47b1fdf62b0f540fca5458b063af9354925a6c3505a18ff164b6b195f6e517eaee1fb78364c2f89fdffa16729c9779f99562bc189d2ce4722ba0faedb11aa22d0d9db228fda")
					&& info.versionCode >= 33;
		} catch (Exception e) {
			// Any failure, such as the package not being found or signatures being null or empty,
			// is reported as not installed.
			return false;
		}
	}

	/**
	 * 打开或安装插件
	 * @param mContext 上下文对象
	 * @return 插件文件不存在且拷贝失败时返回 false
	 */
	public static boolean openOrInstallPlugin(Context mContext) {
		final String pluginPath = mContext.getFilesDir().getAbsolutePath()
				+ File.separator + "UPPayPluginEx.apk"; // 安装路径
		File file = new File(pluginPath);
		// 数据目录中不存在时先从assets拷贝
		if (!file.exists()) {
			// A file already at this path is used as it is, without being checked or copied again.
			if (!PluginInstaller.copyPluginFromAssets(mContext)) {
				return false;
			}
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file:" + pluginPath),
				"application/vnd.android.package-archive");
		// startActivity is called with no check that a handler exists, so if none can open the
		// intent it throws rather than returning false.
		mContext.startActivity(intent);

		return true;
	}

	/**
	 * 从assets拷贝插件至数据目录
	 * 
	 * @param mContext
	 *            context对象
	 * @return 是否拷贝成功
	 */
	private static boolean copyPluginFromAssets(Context mContext) {

		AssetManager assetManager = mContext.getAssets();
		// openFileOutput writes into the same files directory that openOrInstallPlugin builds its
		// path from, so both file names must stay identical.
		try (InputStream inputStream = assetManager.open("UPPayPluginEx.apk");
				// 数据文件目录写
				FileOutputStream fout = mContext.openFileOutput("UPPayPluginEx.apk",
						Context.MODE_PRIVATE)) {
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while ((len = inputStream.read(buffer)) > 0) {
				fout.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// 拷贝中途失败的文件不留下，下次重新拷贝
			mContext.deleteFile("UPPayPluginEx.apk");
			return false;
		}
		return true;
	}
}
