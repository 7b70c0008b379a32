package com.obbetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetia.skypai.SkyPaiActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.renderingcontrol.callback.GetMute;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;

/**
 * What the tests share about the TV stand-ins (stubs/tv-standin.sh start): the chosen renderer's
 * state read back with the UPnP callbacks, a silent WAV and a server for it, the media folder,
 * the app's log and texts.
 */
public final class Tv {

	private static HttpServer server;

	private Tv() {
	}

	/**
	 * Whether the app has found both TVs and chosen one (its services are known): a TV found later
	 * may still take the choice (after a tab emptied the device list).
	 */
	public static boolean chosen() {
		long found = ShadowLog.getLogsForTag("MainService").stream()
				.filter(l -> l.msg.startsWith("renderer added: ")).count();
		return found >= 2 && SkyPaiActivity.mAvTransportService != null && SkyPaiActivity.mRenderingControlService != null;
	}

	/** The chosen renderer's volume. */
	public static int volume() {
		return (Integer) ask(r -> new GetVolume(SkyPaiActivity.mRenderingControlService) {
			@Override
			public void received(ActionInvocation invocation, int volume) {
				r.set(volume);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				throw new AssertionError(msg);
			}
		});
	}

	/** Whether the chosen renderer is muted. */
	public static boolean mute() {
		return (Boolean) ask(r -> new GetMute(SkyPaiActivity.mRenderingControlService) {
			@Override
			public void received(ActionInvocation invocation, boolean mute) {
				r.set(mute);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				throw new AssertionError(msg);
			}
		});
	}

	/** The chosen renderer's transport state. */
	public static TransportState state() {
		return (TransportState) ask(r -> new GetTransportInfo(SkyPaiActivity.mAvTransportService) {
			@Override
			public void received(ActionInvocation invocation, TransportInfo info) {
				r.set(info.getCurrentTransportState());
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				throw new AssertionError(msg);
			}
		});
	}

	/** The chosen renderer's position in its track. */
	public static PositionInfo position() {
		return (PositionInfo) ask(r -> new GetPositionInfo(SkyPaiActivity.mAvTransportService) {
			@Override
			public void received(ActionInvocation invocation, PositionInfo info) {
				r.set(info);
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
				throw new AssertionError(msg);
			}
		});
	}

	/** Runs a query here and now; its failure fails the test. */
	private static Object ask(Function<AtomicReference<Object>, ActionCallback> query) {
		AtomicReference<Object> answer = new AtomicReference<Object>();
		// The callback runs on this thread, so the answer is read once run() returns. A failure
		// throws AssertionError.
		query.apply(answer).run();
		return answer.get();
	}

	/** A silent 8 kHz 8-bit mono WAV of seconds. */
	public static byte[] wav(int seconds) {
		// 8000 one-byte samples per second. 0x80 is the silent midpoint of unsigned 8-bit PCM. For
		// example, 2 seconds gives 16000 data bytes, 16044 with the 44-byte header.
		byte[] data = new byte[8000 * seconds];
		Arrays.fill(data, (byte) 0x80);
		ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size 36 + data, a 16-byte fmt chunk, PCM (1), mono, 8000 Hz, 8000 bytes/s, block
		// align 1, 8 bits, then the data chunk.
		b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(data.length).put(data);
		return b.array();
	}

	/** Serves wav until stop(), with byte ranges (the renderer seeks by range); its URL. */
	public static String serve(byte[] wav) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Only the range's start is read, and the body always runs to the end. For a 1-second
			// WAV, "bytes=100-" gives "bytes 100-8043/8044".
			int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			if (range != null) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (wav.length - 1) + "/" + wav.length);
			}
			ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
			ex.sendResponseHeaders(range == null ? 200 : 206, wav.length - start);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(wav, start, wav.length - start);
			} catch (IOException e) {
				// the renderer closed the connection (stop or seek)
			}
		});
		// A cached pool, so a seek's new request is not held up behind one still writing.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
	}

	/** Stops what serve() started, if anything. */
	public static void stop() {
		if (server != null) {
			server.stop(0);
			// Nulled so a second stop() does nothing.
			server = null;
		}
	}

	/**
	 * Two pictures, three tracks ("Artist - Title", 2, 8 and 8 seconds) and two videos (1 and 20
	 * seconds); each file
	 * a second older than the one before, so the lists (newest first) keep this order. Their ids
	 * go by name: the tracks 1-3, the pictures 4-5, the videos 6-7.
	 */
	public static File media() throws IOException {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
		dir.mkdirs();
		ArrayList<File> files = new ArrayList<File>();
		// Pictures go first in files, so they get the newest times.
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bm.eraseColor(name.startsWith("a") ? Color.RED : Color.BLUE);
			File f = new File(dir, name);
			try (OutputStream out = new FileOutputStream(f)) {
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			files.add(f);
		}
		// the renderer goes by the content: the videos hold sound
		String[] sounds = { "Ann - One.wav", "Bob - Two.wav", "Cid - Three.wav", "clip1.mp4", "clip2.mkv" };
		int[] seconds = { 2, 8, 8, 1, 20 };
		for (int i = 0; i < sounds.length; i++) {
			files.add(Files.write(new File(dir, sounds[i]).toPath(), wav(seconds[i])).toFile());
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < files.size(); i++) {
			// Index 0 is now, index 1 is a second older, and so on.
			files.get(i).setLastModified(now - i * 1000L);
		}
		return dir;
	}

	/** How many messages of tag equal msg (null: all of them). */
	public static int logs(String tag, String msg) {
		return (int) ShadowLog.getLogsForTag(tag).stream().filter(l -> msg == null || msg.equals(l.msg)).count();
	}

	/** The drawable resource that the ImageView id in parent shows. */
	public static int image(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The text of the TextView id in parent. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
