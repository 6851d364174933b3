package com.lorsatec.sdk.p2p.device.ovseries;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lorsatec.sdk.general.Packet;
import com.lorsatec.sdk.p2p.device.IRecvIOCtrlListener;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.Ex_IOCTRLDeviceInfoResp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.lorsatec.sdk.general.ServerAddress;

/**
 * Firmware update of an Ov-series camera. The camera tells its model and firmware version (device
 * info 5, reply 6); the firmware server has the newest image of each model; the image is kept in
 * the app's files as "model_version.bin" and sent to the camera: 85 (size and MD5), 87 (the image
 * in 1024-byte packets; the camera answers 88, [0] 0 when the image arrived whole) and 79 (reboot
 * into the new firmware). Each job runs on its own thread; listeners are called on the main
 * thread.
 */
public class OTAManager implements IRecvIOCtrlListener {

	public interface OnCheckListener {
		/** 1 a newer image is there (desc: its version); 2 or -4 the camera is up to date; else failed. */
		void onCheckResult(int result, String desc);
	}

	public interface OnOTAListener {
		void onProgressUpdate(int progress);

		/** 0 success, else failed. */
		void onResult(int result);
	}

	private static final String FIRMWARE_SERVER = "https://firmware.update-server.example";
	private static final int TIMEOUT_S = 10;

	private final P2PDev device;
	private final File folder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BlockingQueue<byte[]> deviceInfo = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<byte[]> imageResult = new LinkedBlockingQueue<byte[]>();
	private JSONObject latest = null;
	private File image = null;
	private volatile boolean stopped = false;

	public OTAManager(Context context, P2PDev device) {
		this.device = device;
		this.folder = new File(context.getFilesDir(), "ota");
		device.regRecvIOCtrlListener(this);
	}

	@Override
	public void onRecvIOCtrlData(int code, Object obj, byte[] data) {
		if (obj != device || data == null) {
			return;
		}
		if (code == 6) {
			deviceInfo.add(data);
		} else if (code == 88) {
			imageResult.add(data);
		}
	}

	/**
	 * The camera's device info: the one it last sent on this connection, else asked for (a screen
	 * that asks for it too takes each reply 6 as its own); null when it does not answer.
	 */
	private Ex_IOCTRLDeviceInfoResp askDevice() throws InterruptedException {
		if (device.isConnected() && !device.getDeviceInfo().getModel().isEmpty()) {
			return device.getDeviceInfo();
		}
		deviceInfo.clear();
		device.sendIOCtrl_outer(5, new byte[4], 4);
		byte[] data = deviceInfo.poll(TIMEOUT_S, TimeUnit.SECONDS);
		if (data == null) {
			return null;
		}
		Ex_IOCTRLDeviceInfoResp info = new Ex_IOCTRLDeviceInfoResp();
		info.setData(data, 0);
		return info;
	}

	/** Compares dotted versions number by number. */
	private static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/** The data's MD5 as lower-case hex, as the camera and the firmware server give it. */
	public static String md5(byte[] data) {
		try {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				md5.append(String.format("%02x", b));
			}
			return md5.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void post(final OnCheckListener l, final int result, final String desc) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onCheckResult(result, desc);
			}
		});
	}

	private void post(final OnOTAListener l, final boolean progress, final int value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progress) {
					l.onProgressUpdate(value);
				} else {
					l.onResult(value);
				}
			}
		});
	}

	/** Asks the firmware server whether it has a newer image for the camera. */
	public void checkServer(final OnCheckListener l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					Ex_IOCTRLDeviceInfoResp info = askDevice();
					if (info == null) {
						post(l, -2, "the camera does not answer");
						return;
					}
					HttpResponse response = client.execute(new HttpGet(ServerAddress.of(FIRMWARE_SERVER)
							+ "/fw/latest?model=" + Uri.encode(info.getModel())));
					String body = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (response.getStatusLine().getStatusCode() == 404) {
						post(l, -4, "no firmware for " + info.getModel());
						return;
					}
					latest = new JSONObject(body);
					String version = latest.getString("version");
					post(l, compare(version, info.getFWVersion()) > 0 ? 1 : 2, version);
				} catch (IOException | JSONException | InterruptedException e) {
					post(l, -1, e.toString());
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/** Looks for a downloaded image newer than the camera's firmware; 1 when there is one, else 0. */
	public void checkLocal(final OnCheckListener l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Ex_IOCTRLDeviceInfoResp info = askDevice();
					File[] files = folder.listFiles();
					if (info == null || files == null) {
						post(l, info == null ? -2 : 0, null);
						return;
					}
					String newest = info.getFWVersion();
					image = null;
					for (File file : files) {
						String name = file.getName();
						if (name.startsWith(info.getModel() + "_") && name.endsWith(".bin")) {
							String version = name.substring(info.getModel().length() + 1, name.length() - 4);
							if (compare(version, newest) > 0) {
								newest = version;
								image = file;
							}
						}
					}
					post(l, image != null ? 1 : 0, newest);
				} catch (InterruptedException e) {
					post(l, -1, e.toString());
				}
			}
		}).start();
	}

	/** Downloads the image that checkServer found, checking its size and MD5. */
	public void startDownload(final OnOTAListener l) {
		stopped = false;
		final JSONObject found = latest;
		if (found == null) {
			post(l, false, -1);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					file = new File(folder, found.getString("model") + "_" + found.getString("version") + ".bin");
					folder.mkdirs();
					HttpResponse response = client.execute(
							new HttpGet(ServerAddress.of(FIRMWARE_SERVER) + found.getString("url")));
					HttpEntity entity = response.getEntity();
					long size = found.getLong("size");
					byte[] buffer = new byte[8192];
					long done = 0;
					try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
						int count;
						while ((count = in.read(buffer)) > 0 && !stopped) {
							out.write(buffer, 0, count);
							done += count;
							post(l, true, (int) (done * 100 / size));
						}
					}
					if (stopped) {
						file.delete();
					} else if (done == size && md5(Files.readAllBytes(file.toPath())).equals(found.getString("md5"))) {
						image = file;
						post(l, false, 0);
					} else {
						file.delete();
						post(l, false, -1);
					}
				} catch (IOException | JSONException e) {
					if (file != null) {
						file.delete();
					}
					post(l, false, -1);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/** Stops a running download and removes what it wrote; its listener hears nothing more. */
	public void stopDownload() {
		stopped = true;
	}

	/** Sends the downloaded image to the camera and has it reboot into it. */
	public void startUpgrade(final OnOTAListener l) {
		final File file = image;
		if (file == null) {
			post(l, false, -1);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = Files.readAllBytes(file.toPath());
					byte[] info = new byte[40];
					System.arraycopy(Packet.intToByteArray_Little(data.length), 0, info, 0, 4);
					byte[] md5 = md5(data).getBytes("US-ASCII");
					System.arraycopy(md5, 0, info, 4, md5.length);
					info[36] = 2;
					imageResult.clear();
					boolean sent = device.sendIOCtrl_outer(85, info, info.length) >= 0;
					// 1024-byte packets; the last one holds the rest, empty when nothing is left.
					for (int offset = 0; sent && offset <= data.length; offset += 1024) {
						int length = Math.min(1024, data.length - offset);
						byte[] packet = new byte[1028];
						System.arraycopy(Packet.intToByteArray_Little(length), 0, packet, 0, 4);
						System.arraycopy(data, offset, packet, 4, length);
						sent = device.sendIOCtrl_outer(87, packet, packet.length) >= 0;
						post(l, true, (int) ((long) Math.min(offset + 1024, data.length) * 99 / data.length));
					}
					byte[] result = sent ? imageResult.poll(TIMEOUT_S, TimeUnit.SECONDS) : null;
					if (result == null || result[0] != 0) {
						post(l, false, -1);
						return;
					}
					byte[] reboot = new byte[8];
					reboot[1] = 1;
					device.sendIOCtrl_outer(79, reboot, reboot.length);
					post(l, true, 100);
					post(l, false, 0);
				} catch (IOException | InterruptedException e) {
					post(l, false, -1);
				}
			}
		}).start();
	}

	/** Stops the download and leaves the camera's replies alone. */
	public void destroy() {
		stopped = true;
		device.unregRecvIOCtrlListener(this);
	}
}
