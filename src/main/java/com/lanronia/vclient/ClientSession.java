/*
 * Runs one remote viewing session. connect opens a control socket on the configured port and a
 * stream socket on the next port, then logs in on both. It also starts a FrameReader per socket,
 * and those readers pass each framed message to onMessage. onMessage answers the handshake, stores
 * the region, user and event lists, and decodes frames. The run thread connects, wakes every
 * second to refresh the status line and sends a keep-alive every 60 seconds, reconnecting after
 * missed answers. UI calls go through reinitView and refreshView into applyViewMode, which sends
 * cell sizes, frame rate and quality. Nearly all methods lock the session, and pause waits on that
 * lock.
 */
package com.lanronia.vclient;

import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.KeyEvent;

import app.painting.Picture;
import app.painting.TextStyle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The Runnable handed to the session thread by start; its run method owns the connect and
 * keep-alive loop, while the public methods serve the activity and the reader threads.
 */
public final class ClientSession implements Runnable {
	// server communication
	public VClientMain mainActivity;
	/**
	 * Static, so one flag covers every instance. start sets it before the thread begins and reset
	 * clears it; sendPayload, toggleRegion, onError and the run loop stop acting once it is false.
	 */
	private static boolean running = false;
	/**
	 * Given to setSoTimeout on both sockets, so a read on either stream that waits longer than 30
	 * seconds fails with a timeout.
	 */
	private final int socketTimeoutMs = 30000;
	private final int connectTimeoutMs = 30000;
	/**
	 * Counts 60-second cycles in a row that ended without a msgReadyAck reply. run reconnects once
	 * it passes 1, which is on the second miss; connect and every answered cycle set it back to 0.
	 */
	int retryCount;
	private Thread thread;
	// limits
	private final int minCellWidth = 64;
	private final int maxCellWidth = 128;
	private final int minCellHeight = 64;
	private final int gridCols = 4;
	/**
	 * The code assumes gridCols is 4. The column is taken as cell & (gridCols - 1) and the row as
	 * cell >> 2 or as the bits masked by (gridCols - 1) << 2. Cells 0 to 15 therefore run row by
	 * row; for example, cell 6 is row 1, column 2. Another value would break these bit tricks.
	 */
	private final int gridCells = gridCols * gridCols;
	// visual parameters
	public int selectedIndex = 0;
	public boolean initialIconMode = true;
	public int initialCell = 0;
	public boolean fullScreen = false;
	// properties
	public ConnectionSettings settings;
	// socket connection
	Socket ctrlSocket;
	Socket streamSocket;
	DataInputStream ctrlIn;
	DataOutputStream ctrlOut;
	DataInputStream streamIn;
	DataOutputStream streamOut;
	// reader threads
	private FrameReader ctrlThread;
	private FrameReader streamThread;
	private boolean streamClosed;
	private boolean handshakeDone;
	// server and user capabilities
	private final int magicCookie = 0x56535256;
	private byte serverInfo[];
	// VClient features
	private final int cmdFeatureMask = 0x0DB1;
	private final int msgDisconnect = 1001;
	private final int msgReady = 1002;
	private final int msgProtocolError = 1003;
	private final int msgBadLogin = 1005;
	private final int msgAuthorized = 1006;
	private final int msgLocked = 1009;
	private final int msgSetCell = 1010;
	private final int msgFrameData = 1011;
	private final int msgFrameRate = 1013;
	private final int msgQuality = 1014;
	private final int msgStartFrames = 1016;
	private final int msgStopFrames = 1017;
	private final int msgClientId = 1023;
	private final int msgSync = 1024;
	private final int msgAlreadyConnected = 1025;
	private final int msgServerName = 1026;
	private final int msgReadyAck = 1027;
	private final int msgTooMany = 1028;
	private final int msgCapabilities = 1031;
	private final int msgRegionCtl = 1099;
	private final int msgKeyAnswer = 1103;
	private final int msgNotSupported = 1104;
	private final int msgRegionFlags = 1105;
	private final int msgRegionList = 1106;
	private final int msgToggleRegion = 1107;
	private final int msgUserList = 1108;
	private final int msgRegionAck = 1109;
	private final int msgEventList = 1110;
	private final int msgEventUnused = 1111;
	private final int msgSyncDone = 1115;
	private final int msgResize = 1116;
	// client commands
	private final int cmdMoveRegion = 3005;
	private final int msgPtzMask = 3014;
	private final int cmdPtzRegion = 3015;
	private final int cmdZoomStep = 3016;
	/**
	 * One bit per cell from the msgPtzMask reply. A cell takes PTZ commands only while both this
	 * flag and its ptzActive flag are set.
	 */
	private static boolean[] ptzFlags = new boolean[16];
	private final int cmdUnused = 3018;
	// flag responses
	private static boolean[] mpFlags = new boolean[16];
	private byte frameFlags[];
	private byte featureFlags[];
	// multi-purpose message buffer offsets
	private static int headerOffset = 0;
	private static int flagIndex = 4;
	private static int sizeOffset = 5;
	private static int dataOffset = 9;
	// session variables
	public boolean authorized;
	private static boolean[] ptzActive = new boolean[16];
	/**
	 * True while a cell waits for a key frame. applyViewMode sets it for every cell and a zoom
	 * request sets it for the selected one; onMessage draws a non-key frame only once it is false
	 * again.
	 */
	private static boolean pendingRedraw[] = new boolean[16];
	private static String serverName = "";
	private static String[] userNames = new String[16];
	private static int[] userStates = new int[16];
	private static int[] userLevels = new int[16];
	// multiple view modes
	public ViewState view = new ViewState();
	/**
	 * Used as both the starting value and the per-round increment of sum in encryptKey.
	 */
	private static final int TEA_DELTA = 0x9E3779B9;
	// public access to main rendering engine
	public LayoutRenderer renderer = new LayoutRenderer();
	public int viewMode; // 0 = cell grid, 1 = single large image
	// view state { OFF, INPUTS, OUTPUTS }
	public int viewState;
	// alternates keep-alive pings between ctrl and stream socket
	private boolean pingToggle;
	// profile instruments
	public String statusText = "";
	public int scaleMode = 1;
	public int zoomPercent = 100;
	public int fitPercent = 100;
	private boolean statusMode;
	/**
	 * Bytes of all received messages (headers included) and the frames counted since the last
	 * updateStatusText call. That call prints both and then zeroes them; because the run loop
	 * calls it every second, they read as per-second rates.
	 */
	private int byteCount;
	private int fpsCount;
	private int overlayIndex = 0;
	private int skippedFrames = 0;
	private int receivedFrames = 0;
	private int decodedFrames = 0;
	private int errorFrames = 0;
	private int lastCodec = 0;
	private int lastCamera = 0;
	private long decodeNanos = 0L;
	// cross-thread sync
	private int pendingUpdates = 0;
	/**
	 * Prefix naming the step that connect or run is in. When the session fails it is placed before
	 * the exception message, for example "open strm: " followed by the socket error.
	 */
	private String stage;
	public boolean restoreView;
	// main window metrics
	private int maxWidth = 768;
	private int maxHeight = 576;
	/**
	 * Scratch buffers for writeIntCtrl and writeIntStream. Each socket has its own, so writes to
	 * the two sockets never share one array.
	 */
	private byte[] intBuf = new byte[8];
	private byte[] intBufStream = new byte[8];
	private ToneGenerator beeper = new ToneGenerator(AudioManager.STREAM_ALARM, 70);
	
	/**
	 * Overlay entries from the last msgRegionList, in the order received. onPointerReleased reads
	 * their hit rectangles, and msgRegionFlags and toggleRegion set their active flags.
	 */
	public Region[] regions;
	private String eventNames[];
	private long eventIds[];

	/**
	 * reset runs first, so running is false before the alert shows; later reader failures are then
	 * ignored by onError instead of raising more alerts.
	 */
	private void showError(String title, String err) {
		reset();
		mainActivity.showAlert(title, err);
	}

	/**
	 * Applies the op stored in mainActivity.viewOp: 0 keeps the mode, 1 selects the grid, 2 the
	 * large view, 3 redraws the current mode, 4 shows the inputs overlay and 5 the outputs
	 * overlay. IOExceptions from sending the view commands are dropped here.
	 */
	private synchronized void refreshView(boolean lForceRedraw) {
		if(view != null) {

			try {
				switch(mainActivity.viewOp) {
					case 0:
						// same mode, possibly full screen switched
						if(viewState == 0) {
							// With no overlay shown, the current grid or large mode is reapplied,
							// forced only if the caller asked. If an overlay is shown, the same
							// kind is redrawn, with 2 meaning outputs.
							applyViewMode(view.iconMode, lForceRedraw);
							
						} else {
							switchViewMode(viewState == 2);
						}
						break;

					case 1:
						// hide any overlay and switch to the cell grid
						stopView();
						applyViewMode(true, lForceRedraw);
						break;

					case 2:
						// hide any overlay and switch to the large view
						stopView();
						applyViewMode(false, lForceRedraw);
						break;

					case 3:
						stopView();
						applyViewMode(view.iconMode, true);
						break;

					case 4:
						// show inputs overlay
						switchViewMode(false);
						break;
					case 5:
						// show outputs overlay
						switchViewMode(true);
						break;
					default:
						break;
				}
			} catch(IOException ex) {}
		}
	}

	/**
	 * Shows the inputs overlay (false) or the outputs overlay (true), drawn by renderer. Coming
	 * from the normal view, it stops frames and rebuilds the frame bitmap at screen size before
	 * viewState changes, because that check reads the old state.
	 */
	private synchronized void switchViewMode(boolean showOutputs) {
		if(viewState == 0) {
			// overlay is not visible
			hideStatus();
			mainActivity.createFrameBitmap(mainActivity.screenWidth, mainActivity.screenHeight);
		}
		if(showOutputs) {
			viewState = 2;
		}
		else {
			viewState = 1;
		}
		// refresh the render engine
		renderer.showOutputs = showOutputs;
		renderer.render(mainActivity.graphics);
		mainActivity.flipToScreen();
		updateStatusText();
	}
	
	/**
	 * The payload is five little-endian ints, 20 bytes in all: target cell, x, y, width and
	 * height. A failed send is dropped.
	 */
	private void sendPtzRegion(int region, int x, int y, int w, int h) {
		byte[] params = new byte[5 * 4];
		writeIntLe(region, params, 0); // target
		writeIntLe(x, params, 1 * 4);
		writeIntLe(y, params, 2 * 4);
		writeIntLe(w, params, 3 * 4);
		writeIntLe(h, params, 4 * 4);
		
		try {
			sendPayload(cmdPtzRegion, params);
		} catch(IOException ex) {}
	}
	
	/**
	 * True only when the selected cell both supports PTZ according to the server mask and has been
	 * switched on by setPtzActive.
	 */
	private boolean isCellPtzReady() {
		if(view != null) {
			int region = view.selectedCell;
			
			if(region >= 0 && region <= 16) {
				return ptzFlags[region] && ptzActive[region];
			}
		}
		return false;
	}
	
	// protocol to toggle input/output overlay list
	private synchronized void toggleRegion(int region) {
		// Flips the local flag first, then sends msgToggleRegion with a 9-byte payload. The
		// payload holds the 64-bit id as the low int and then the high int, followed by 0xFF for
		// active or 0x00 for inactive. The bytes go straight to ctrlOut rather than through
		// sendPayload.
		if(running) {
			if(regions != null && region < regions.length) {
				regions[region].active = !regions[region].active;
				try {
					writeIntCtrl(magicCookie);
					writeIntCtrl(msgToggleRegion);
					writeIntCtrl(8 + 1); // message length
					writeIntCtrl((int)(regions[region].id));
					writeIntCtrl((int)(regions[region].id >>> 32));
					if(regions[region].active) {
						ctrlOut.write(0xFF);
					} else {
						ctrlOut.write(0x00);
					}
					ctrlOut.flush();
					Thread.yield(); // try to make sure traffic is flushed
				} catch(IOException ex) {}
			}
		}
	}
	
	public synchronized void stop() {
		reset();
	}
	
	/**
	 * Ends the session and clears all per-cell and frame state. Because running goes false first,
	 * the run loop and every sender stop.
	 */
	private synchronized void reset() {
		running = false;
		closeConnection();
		// clear UI
		for(int i = 0; i < gridCells; i++) {
			userNames[i] = "";
			userStates[i] = 0;
			userLevels[i] = 0;
			view.cellImages[i] = null;
			ptzFlags[i] = false;
			mpFlags[i] = false;
			ptzActive[i] = false;
		}
		viewMode = 0;
		fpsCount = 0;
		byteCount = 0;
		frameFlags = null;
		featureFlags = null;
		resetStats();
		view.iconMode = false;
		view.largeImage = null;
		view.selectedCell = 0;
		// ensure that gc frees the memory for the last session
		System.gc();
		// wake up the main thread for shutdown
		try {
			// notify is allowed here because reset holds the session lock. It ends a wait in pause
			// early, and the woken run thread then sees running false.
			this.notify();
		} catch(Exception ex) {
		}
	}

	/**
	 * Clears the counters shown by status overlay 4; errorFrames and decodeNanos keep their
	 * values.
	 */
	private void resetStats() {
		skippedFrames = 0;
		receivedFrames = 0;
		decodedFrames = 0;
		lastCodec = 0;
		lastCamera = 0;
	}

	/**
	 * Joins two little-endian ints into a long. The low int is masked to 32 bits so its sign does
	 * not fill the high word; for example, bytes FF FF FF FF 01 00 00 00 give 0x1FFFFFFFF.
	 */
	private static long readLongLe(byte[] ip, int ix) {
		return (((long)(readIntLe(ip, ix)) & 0xFFFFFFFFL) |
		        ((long)(readIntLe(ip, ix + 4))) << 32);
	}
	
	/**
	 * Masks each shifted byte so the sign extension of a negative byte cannot reach higher bits;
	 * for example, bytes 01 02 00 00 read as 0x0201, which is 513.
	 */
	static int readIntLe(byte[] ip, int ix) {
		int iRet = (
		    ((ip[ix + 0]      ) &           0x000000FF ) |
		    ((ip[ix + 1] <<  8) &           0x0000FF00 ) |
		    ((ip[ix + 2] << 16) &           0x00FF0000 ) |
		    ((ip[ix + 3] << 24) & 0xFF000000           )); // little endian

		return iRet;
	}
	
	/**
	 * Writes the low byte first, the inverse of readIntLe. sendPtzRegion, sendCellCommand and
	 * sendZoomStep build their payloads with it.
	 */
	private static void writeIntLe(int i, byte[] op, int ix) {                      
		  op[ix + 0] = (byte)((i      ) & 0xFF);
		  op[ix + 1] = (byte)((i >>  8) & 0xFF);
		  op[ix + 2] = (byte)((i >> 16) & 0xFF);
		  op[ix + 3] = (byte)((i >> 24) & 0xFF);
	}

	/**
	 * Sends one little-endian int on the control socket without flushing; callers flush once the
	 * whole frame has been written.
	 */
	private void writeIntCtrl(int i) throws IOException {
		intBuf[0] = (byte)((i      ) & 0xFF);
		intBuf[1] = (byte)((i >>  8) & 0xFF);
		intBuf[2] = (byte)((i >> 16) & 0xFF);
		intBuf[3] = (byte)((i >> 24) & 0xFF);
	    ctrlOut.write(intBuf, 0, 4);
	}
	
	/**
	 * Same as writeIntCtrl but for the stream socket, which this class uses only for the login and
	 * keep-alive frames.
	 */
	private void writeIntStream(int i) throws IOException {                      
		intBufStream[0] = (byte)((i      ) & 0xFF);
		intBufStream[1] = (byte)((i >>  8) & 0xFF);
		intBufStream[2] = (byte)((i >> 16) & 0xFF);
		intBufStream[3] = (byte)((i >> 24) & 0xFF);
		streamOut.write(intBufStream, 0, 4);
	}

	/**
	 * In the grid, moves up one row unless the row bits (cell & 12) are zero; for example, cell 6
	 * becomes 2 and cell 1 stays. In the large view, a PTZ-active cell is instead sent the 384x288
	 * window shifted upward.
	 */
	private synchronized void selectCellAbove() {
		if(viewMode == 0) {
			if((view.selectedCell & (gridCols - 1) << 2) != 0) {
				view.selectedCell -= gridCols;
				redrawAllCells();
			}
		} else {
			if(ptzActive[view.selectedCell]) {
				// The four arrow windows are 384x288 placed around (192, 144). Up and down shift y
				// by 72, and left and right shift x by 96, a quarter of the window size each way.
				sendPtzRegion(view.selectedCell, 192, 72, 384, 288);
			}
		}
	}
	
	/**
	 * Rounds down to a multiple of 8 by clearing the low three bits, then caps the result at
	 * maxWidth, which msgResize can change. For example, 803 becomes 800 and then 768 under the
	 * default cap.
	 */
	private int clampWidth(int iWidth) {
		// encode fast on a 8x8 grid
		iWidth &= 0xFFFFFFF8;

		// clamp to max values for screen resolution
		return iWidth > maxWidth ? maxWidth : iWidth;
	}
	
	/**
	 * Same rounding as clampWidth but capped at maxHeight; for example, 581 becomes 576.
	 */
	private int clampHeight(int iHeight) {
		// encode fast on a 8x8 grid
		iHeight &= 0xFFFFFFF8;

		// clamp to max values for screen resolution
		return iHeight > maxHeight ? maxHeight : iHeight;
	}

	// region stack and navigation handling
	private synchronized void selectCellBelow() {
		// Moves down a row unless the cell is already in the last row (row bits equal to 12); for
		// example, 9 becomes 13 but 14 stays.
		if(viewMode == 0) {
			if((view.selectedCell & (gridCols - 1) << 2) != (gridCols - 1) << 2) {
				view.selectedCell += gridCols;
				redrawAllCells();
			}
		} else {
			if(ptzActive[view.selectedCell]) {
				sendPtzRegion(view.selectedCell, 192, 216, 384, 288);
			}
		}
	}
	
	private synchronized void selectPrevCell() {
		if(viewMode == 0) {
			// Moves left unless the cell is in column 0, that is, unless cell & 3 is 0.
			if((view.selectedCell & gridCols - 1) != 0) {
				view.selectedCell--;
				redrawAllCells();
			}
		} else {
			if(ptzActive[view.selectedCell]) {
				sendPtzRegion(view.selectedCell, 96, 144, 384, 288);
			}
		}
	}
	
	private synchronized void selectNextCell() {
		if(viewMode == 0) {
			// Moves right unless the cell is already in column 3.
			if((view.selectedCell & gridCols - 1) != gridCols - 1) {
				view.selectedCell++;
				redrawAllCells();
			}
		} else {
			if(ptzActive[view.selectedCell]) {
				sendPtzRegion(view.selectedCell, 288, 144, 384, 288);
			}
		}
	}
	
	// switch back to the cell grid
	private synchronized void showAllCells() {
		// Op 1 makes refreshView switch to the grid, either at once or after the pending resize.
		reinitView(1);
	}
	
	/**
	 * Clears handshakeDone so that only a fresh msgReadyAck can set it before run checks it in the
	 * next cycle. Pings alternate between sockets: the stream socket on one call, the control
	 * socket on the next. A write failure closes both sockets, waits a second and reconnects while
	 * the session is running.
	 */
	private synchronized void sendKeepAlive() throws IOException {
		try {
			handshakeDone = false;
			// double socket server ping pong protocol
			if(pingToggle) {
				writeIntStream(magicCookie);
				writeIntStream(msgReadyAck);		
				writeIntStream(0); // zero length
				streamOut.flush();
				Thread.yield(); // try to make sure traffic is flushed
			} else {
				writeIntCtrl(magicCookie);
				writeIntCtrl(msgReadyAck);		
				writeIntCtrl(0); // zero length
				ctrlOut.flush();
				Thread.yield();
			}
			pingToggle = !pingToggle;
			
		} catch(IOException ex) {
			closeConnection();
			pause(1000);
			if(running) {
				// try to reconnect
				connect();
			}
		}
	}
	
	/**
	 * Only the low 8 bits of fps are sent, as a one-byte payload; sendQuality does the same with
	 * quality.
	 */
	private void sendFrameRate(int fps) throws IOException {
		byte buf[] = new byte[1];
		buf[0] = (byte)fps;
		sendPayload(msgFrameRate, buf);
	}
	
	private void sendQuality(int quality) throws IOException {
		byte buf[] = new byte[1];
		buf[0] = (byte)quality;
		sendPayload(msgQuality, buf);
	}
	
	/**
	 * Paints one grid cell and does nothing while an overlay is visible. The spare width is split
	 * into gridCols + 1 equal gaps, computed as an int division before it becomes a float. For
	 * example, a canvas of 800 with cells 160 wide gives (800 - 640) / 5 = 32, so cell 5 (column
	 * 1) starts at 160 + 32 * 2 = 224.
	 */
	private void drawCell(Picture img, int cell, boolean bSelected) {
		if(viewState > 0) {
			// overlay mode: never draw
			return;
		}
		
		float fX = (mainActivity.canvasWidth - (view.cellWidth * gridCols)) / (gridCols + 1);
		int x = (cell & (gridCols - 1)) * view.cellWidth + Math.round(fX * (1 + (cell & (gridCols - 1))));

		float fY = (mainActivity.canvasHeight - (view.cellHeight * gridCols)) / (gridCols + 1);
		// Here the row is cell >> 2, since gridCols >> 1 is 2, and the vertical gaps are computed
		// the same way as the horizontal ones.
		int y = (cell >> (gridCols >> 1)) * view.cellHeight + Math.round(fY * (1 + (cell >> (gridCols >> 1))));

		// frame
		mainActivity.graphics.setColor(0x000000);
		// The black frame is drawn first so that a cell which was selected loses its red border
		// when it is redrawn.
		mainActivity.graphics.strokeRect(x, y, view.cellWidth - 1, view.cellHeight - 1);

		// center vertically if image is smaller
		if(img != null) {
			// Images shorter than the cell are centered vertically; horizontally every image
			// starts at the cell's left edge.
			int yImg = y;
			if(img.getHeight() < view.cellHeight) {
				yImg = y + ((view.cellHeight - img.getHeight()) >> 1);
			}
			mainActivity.graphics.drawImage(img, x, yImg);
		}

		// selection
		if(bSelected) {
			mainActivity.graphics.setColor(0xFF0000);
			mainActivity.graphics.strokeRect(x, y, view.cellWidth - 1, view.cellHeight - 1);
		}
	}

	// snaps iUpper down to a multiple of 8 when iValue is at least its remainder away
	private static int clampTo8(int iUpper, int iValue) {
		// For example, clampTo8(150, 120): the masked value is 144 and |120 - 150| = 30 is at
		// least 6, so the result is 144. clampTo8(120, 120) returns 120, because a distance of 0
		// meets the remainder of 0.
		int iMasked = iUpper & 0xFFFFFFF8;
		return (Math.abs(iValue - iUpper) >= iUpper - iMasked) ? iMasked : iValue;
	}
	
	/**
	 * Sends msgStopFrames and turns the status overlay off, so updateStatusText shows the
	 * bracketed view state instead.
	 */
	private void hideStatus() {
		try {
			statusMode = false;
			sendPayload(msgStopFrames, null);
		} catch(IOException ex) {}
	}
	
	/**
	 * Counterpart of hideStatus that sends msgStartFrames; both drop send errors.
	 */
	private void showStatus() {
		try {
			statusMode = true;
			sendPayload(msgStartFrames, null);
		} catch(IOException ex) {}
	}
	
	/**
	 * Redraws all 16 cells from the cached images and flips the screen once. Status overlay 1 is
	 * refreshed too, which also zeroes its counters.
	 */
	private void redrawAllCells() {
		for(int i = 0; i < gridCells; i++) {
			drawCell(view.cellImages[i], i, i == view.selectedCell);
		}
		// double buffering
		mainActivity.flipToScreen();
		// update overlay
		if(overlayIndex == 1) {
			updateStatusText();
		}
	}
	
	/**
	 * Joins items with commas; for example, "PTZ" followed by "mp" gives "PTZ,mp".
	 */
	private static String appendItem(String sTarget, String sAppend) {
		if(sTarget != null && sTarget != "") {
			sTarget += "," + sAppend;
		} else {
			sTarget = sAppend;
		}
		return sTarget;
	}	
	
	/**
	 * Builds the status line for the current overlayIndex and sets it only if it changed. It
	 * always zeroes fpsCount and byteCount, so the rates shown cover the time since the previous
	 * call.
	 */
	private synchronized void updateStatusText() {
		StringBuffer sc = new StringBuffer("");
		if(statusMode) {
			switch(overlayIndex) {
			case 0:
				sc.append(serverName + " : " + userNames[view.selectedCell]);
				
				String sFlags = "";
				if(ptzActive[view.selectedCell]) {
					sFlags = appendItem(sFlags, "PTZ");
				} else if(ptzFlags[view.selectedCell]) {
					sFlags = appendItem(sFlags, "ptz");
				}
				if(mpFlags[view.selectedCell]) {
					sFlags = appendItem(sFlags, "mp");
				}				
				if(fullScreen) {
					sFlags = appendItem(sFlags, "fs");
				}
				if(settings.limitMpSize) {
					sFlags = appendItem(sFlags, "lim");
				}

				if(sFlags.length() > 0) {
					sc.append(" [" + sFlags + "]");
				}
				break;
			case 1:
				// For example, a byteCount of 12345 prints "12.3 KB": 12345 / 1000 is 12 and
				// (12345 % 1000) / 100 is 3.
				sc.append(byteCount / 1000);
				sc.append(".");
				sc.append((byteCount % 1000) / 100);
				sc.append(" KB ");
				sc.append(fpsCount);
				sc.append(" fps");
				break;
			case 2:
				sc.append("profile: f=" + settings.fps);
				sc.append(" q=" + settings.quality);
				sc.append(" z%=" + zoomPercent);
				break;
			case 3:
				sc.append("l_img= ");
				if(view.iconMode) {
					sc.append(view.cellWidth + "x" + view.cellHeight);
				} else {
					sc.append(view.largeWidth + "x" + view.largeHeight);
				}
				// The remote size and frame delta appear only when the last decoded frame came
				// from the selected cell.
				if(view.selectedCell == view.lastRegion) {
					sc.append(" r_img=" + view.remoteWidth + "x" + view.remoteHeight);
					sc.append(" dlt=" + view.frameDelta);
				}
				sc.append(" fs=" + fullScreen);
				sc.append(" dr_ms=" + (decodeNanos / 1000 / 1000));
				break;
			case 4:
				sc.append("dbg: cam=" + lastCamera);
				sc.append(" res=" + lastCodec);
				sc.append(" rmf=" + receivedFrames);
				sc.append(" nuf=" + skippedFrames);
				sc.append(" gof=" + decodedFrames);
				sc.append(" ex=" + errorFrames);
				break;
			case 5:
				sc.append("tch: " + statusText);
				break;
			}
		} else {
			// OFF
			if(viewState == 0) {
				sc.append("[ Stopped ]");
			}
			else if(viewState == 1) {
				sc.append("[ Inputs ]");
			}
			else {
				sc.append("[ Outputs ]");
			}
		}
		String sBuf = new String(sc);
		if(!sBuf.equals(mainActivity.getStatusText())) {
			mainActivity.setStatusText(sBuf);
		}
		fpsCount = 0;
		byteCount = 0;
	}

	/**
	 * Leaves an overlay and does nothing when none is shown. The frame bitmap goes back to canvas
	 * size (switchViewMode used screen size), is cleared to black and gets the logo text style.
	 */
	private synchronized void stopView() {
		if(viewState != 0) {
			viewState = 0;
			mainActivity.createFrameBitmap(mainActivity.canvasWidth, mainActivity.canvasHeight);
			mainActivity.graphics.setColor(0);
			mainActivity.graphics.fillRect(0, 0, mainActivity.graphics.getClipWidth(), mainActivity.graphics.getClipHeight());
			showLogo();
		}
	}

	/**
	 * handshakeDone starts true so the first 60-second check in run counts as answered. Each
	 * socket connect blocks for up to 30 seconds. The readers start before the login frames go
	 * out, so they are already reading when replies arrive.
	 */
	private synchronized void connect() throws IOException {
		serverInfo = null;
		handshakeDone = true;
		retryCount = 0;
		streamClosed = false;
		stage = "open ctrl: ";
		// create the control socket connection
		InetSocketAddress sockaddr = new InetSocketAddress(
			settings.host, Integer.parseInt(settings.port));
		ctrlSocket = new Socket();
		ctrlSocket.setSoTimeout(socketTimeoutMs);
		ctrlSocket.connect(sockaddr, connectTimeoutMs); // this call is blocking

		stage = "open strm: ";
		// The stream socket always uses the configured port plus one. A non-numeric port throws
		// NumberFormatException, which run reports with the current stage prefix.
		sockaddr = new InetSocketAddress(settings.host, Integer.parseInt(settings.port) + 1);
		streamSocket = new Socket();
		streamSocket.setSoTimeout(socketTimeoutMs);
		streamSocket.connect(sockaddr, connectTimeoutMs); // this call is blocking
		
		stage = "open data: ";
		// open data streams for reading and writing
		ctrlIn = new DataInputStream(ctrlSocket.getInputStream());
		ctrlOut = new DataOutputStream(ctrlSocket.getOutputStream());

		streamIn = new DataInputStream(streamSocket.getInputStream());
		streamOut = new DataOutputStream(streamSocket.getOutputStream());

		// create a thread to read frame data
		ctrlThread = new FrameReader(this, ctrlIn);
		ctrlThread.start();
		
		streamThread = new FrameReader(this, streamIn);
		streamThread.start();

		// The server-name request goes through sendPayload, which writes nothing unless running is
		// set; start sets it before this thread begins.
		stage = "protocol: ";
		// server name
		sendPayload(msgServerName, null);
		// send login
		writeIntCtrl(magicCookie);
		writeIntCtrl(msgClientId);
		// The length field counts the level byte plus username.length(). The level byte is 0 on
		// this socket and 1 on the stream socket.
		writeIntCtrl(settings.username.length() + 1);
		ctrlOut.writeByte(0); // user level: user
		ctrlOut.write(settings.username.getBytes());
		ctrlOut.flush();
		Thread.yield(); // try to make sure traffic is flushed
		// also open stream socket
		writeIntStream(magicCookie);
		writeIntStream(msgClientId);
		writeIntStream(settings.username.length() + 1);
		streamOut.writeByte(1); // user level: streamer
		streamOut.write(settings.username.getBytes());
		streamOut.flush();
		Thread.yield(); // try to make sure traffic is flushed
	}
	
	/**
	 * Each reader, stream and socket is released in its own try, so one failure does not skip the
	 * rest, and every field is nulled. Readers are shut down before their streams are closed.
	 * authorized goes false first, which makes run wait for a new login.
	 */
	private synchronized void closeConnection() {
		authorized = false;
		try {
			if(ctrlThread != null) {
				ctrlThread.shutdown();
			}
		} catch(Exception ex) {
		}
		ctrlThread = null;		

		try {
			if(streamThread != null) {
				streamThread.shutdown();
			}
		} catch(Exception ex) {
		}
		streamThread = null;		

		try {
			if(ctrlIn != null) {
				ctrlIn.close();
			}
		} catch(IOException ex) {
		}
		ctrlIn = null;
		try {
			if(ctrlOut != null) {
				ctrlOut.close();
			}
		} catch(IOException ex) {
		}
		ctrlOut = null;
		try {
			if(ctrlSocket != null) {
				ctrlSocket.close();
			}
		} catch(IOException ex) {
		}
		ctrlSocket = null;

		// streamer
		try {
			if(streamIn != null) {
				streamIn.close();
			}
		} catch(IOException ex) {
		}
		streamIn = null;
		try {
			if(streamOut != null) {
				streamOut.close();
			}
		} catch(IOException ex) {
		}
		streamOut = null;
		try {
			if(streamSocket != null) {
				streamSocket.close();
			}
		} catch(IOException ex) {
		}
		streamSocket = null;
		
	}
	
	/**
	 * Frames a message as the magic cookie, the message id and the payload length, each a
	 * little-endian int, followed by the payload; a null payload is sent with length 0. Nothing is
	 * written when running is false, so sends after reset are silently dropped.
	 */
	private void sendPayload(int msg, byte[] payload) throws IOException {
		if(running) {
			writeIntCtrl(magicCookie);
			writeIntCtrl(msg);
			
			if(payload != null) {
				writeIntCtrl(payload.length);
				ctrlOut.write(payload, 0, payload.length);
			} else {
				writeIntCtrl(0); // zero length
			}
			ctrlOut.flush();
			Thread.yield(); // try to make sure traffic is flushed
		}
	}
	
	/**
	 * Two-byte msgSetCell payload: the cell index, then 1 to show the cell or 0 to hide it.
	 */
	private void sendBoolCommand(int cell, boolean bOpen) throws IOException {
		byte[] msg2 = new byte[2];
		msg2[0] = (byte)cell;
		msg2[1] = bOpen ? (byte)1 : 0;
		sendPayload(msgSetCell, msg2);
	}
	
	/**
	 * Asks the server to size one cell's image with a 13-byte payload built at the offsets above,
	 * with the flag byte set to 1.
	 */
	private void sendCellCommand(int cell, int w, int h) throws IOException {
		byte[] msg2 = new byte[13];
		writeIntLe(cell, msg2, headerOffset);
		msg2[flagIndex] = 1;
		writeIntLe(w, msg2, sizeOffset);
		writeIntLe(h, msg2, dataOffset);
		sendPayload(cmdMoveRegion, msg2);
	}

	/**
	 * Answers an 8-byte challenge in place. The key comes from the first 8 password bytes, each
	 * shifted left one bit, cut to 8 bits and paired little-endian into four 16-bit words k[0..3];
	 * missing characters stay 0. The data is read as two little-endian words, run through 32
	 * rounds, and the low 32 bits of each are written back. Any other length leaves the data
	 * unchanged.
	 */
	private void encryptKey(byte[] data) {
		long[] v = new long[2];
		long[] k = new long[4];
		
		// key from the first 8 password characters, each shifted left by one bit
		final byte[] charsKey = new byte[8];
		for(int i = 0; i < 8; i++) {
			charsKey[i] = (byte)0;
		}

		byte[] chars = settings.password.getBytes();
		for(int i = 0; i < chars.length; i++) {
			if(i < 8) {
				charsKey[i] = (byte)((chars[i] << 1) & 0x000000FF);
			}
		}

		// For example, a password starting with "ab" gives key bytes 0xC2 and 0xC4, so k[0] is
		// 0xC4C2; with no further characters, k[1] to k[3] are 0.
		k[0] = ((long)(charsKey[0]) & 0x000000FFL) | (((long)(charsKey[1]) << 8) & 0x0000FF00L);  
		k[1] = ((long)(charsKey[2]) & 0x000000FFL) | (((long)(charsKey[3]) << 8) & 0x0000FF00L);
		k[2] = ((long)(charsKey[4]) & 0x000000FFL) | (((long)(charsKey[5]) << 8) & 0x0000FF00L);
		k[3] = ((long)(charsKey[6]) & 0x000000FFL) | (((long)(charsKey[7]) << 8) & 0x0000FF00L);

		if(data.length == 8) {        
			v[0] = (((long)(data[0]      ) & 0x000000FFL ) |
			        ((long)(data[1] <<  8) & 0x0000FF00L ) |
			        ((long)(data[2] << 16) & 0x00FF0000L ) |
			        ((long)(data[3] << 24) & 0xFF000000 ));

			v[1] = (((long)(data[4]      ) & 0x000000FFL ) |
			        ((long)(data[5] <<  8) & 0x0000FF00L ) |
			        ((long)(data[6] << 16) & 0x00FF0000L ) |
			        ((long)(data[7] << 24) & 0xFF000000 ));
			
			long y = v[0], z = v[1], sum = TEA_DELTA, delta = TEA_DELTA;

			int n = 32;

			// 32 TEA rounds
			while (n-- > 0) {
			    // y, z and sum are longs; only the low 32 bits of y and z reach the output bytes
			    // below.
			    y += (((z << 4) + k[0]) ^ (z + sum) ^ (((z >> 5) & 0x7FFFFFFL) + k[1]));
			    z += (((y << 4) + k[2]) ^ (y + sum) ^ (((y >> 5) & 0x7FFFFFFL) + k[3]));
			    sum += delta;
			}
			v[0] = y;
			v[1] = z;


			data[0] = (byte)((v[0] >>>  0) & 0xffL);
			data[1] = (byte)((v[0] >>>  8) & 0xffL);
			data[2] = (byte)((v[0] >>> 16) & 0xffL);
			data[3] = (byte)((v[0] >>> 24) & 0xffL);
			
			data[4] = (byte)((v[1] >>>  0) & 0xffL);
			data[5] = (byte)((v[1] >>>  8) & 0xffL);
			data[6] = (byte)((v[1] >>> 16) & 0xffL);
			data[7] = (byte)((v[1] >>> 24) & 0xffL);
		}
	}

	/**
	 * In the outputs overlay, the first non-indicator region whose hit rectangle holds the rounded
	 * point is toggled and redrawn. A short tone confirms it: DTMF 9 when the region becomes
	 * active, DTMF 0 when it becomes inactive. A release in the inputs overlay or in the large
	 * view does nothing.
	 */
	public synchronized void onPointerReleased(float x, float y) {

		if(viewState > 0) {
			if(viewState == 2) {
				// check if an overlay was toggled
				int xr = Math.round(x);
				int yr = Math.round(y);
				for(int i = 0; i < regions.length; i++) {
					if(!regions[i].isIndicator) {
						if(xr >= regions[i].hitX && xr < regions[i].hitX + regions[i].hitWidth) {
							if(yr >= regions[i].hitY && yr < regions[i].hitY + regions[i].hitHeight) {
								// update data structures and toggle the server state
								toggleRegion(i);
								// update the display
								renderer.render(mainActivity.graphics);
								mainActivity.flipToScreen();
								// simple acoustic feedback
								if(regions[i].active) {
									beeper.startTone(ToneGenerator.TONE_DTMF_9, 50);
								} else {
									beeper.startTone(ToneGenerator.TONE_DTMF_0, 50);
								}
								break;
							}
						}
					}
				}
				// This return ends handling both after a toggle and after a miss.
				return; // no overlay hit
			}
		}
		else if(view.iconMode) {
			// simple hit-testing to make any cell selectable
			float fOffsH = (mainActivity.canvasWidth - (view.cellWidth * gridCols)) / (gridCols * 2 + 2);
			float fOffsV = (mainActivity.canvasHeight - (view.cellHeight * gridCols)) / (gridCols * 2 + 2);
			float fCellH = view.cellWidth + (fOffsH * 2);
			float fCellV = view.cellHeight + (fOffsV * 2);
			
			// The cell is found by dividing by a pitch of the cell size plus two margins, where a
			// margin is the spare space divided by 2 * gridCols + 2 in int arithmetic. For
			// example, width 800 with 160-pixel cells gives a margin of 16 and a pitch of 192, so
			// x = 300 gives (300 - 16) / 192 = 1, column 1. Results past the last column or row
			// are capped at 3.
			int xb = (int) Math.round(Math.floor(Math.abs(x - fOffsH) / fCellH));
			int yb = (int) Math.round(Math.floor(Math.abs(y - fOffsV) / fCellV));
			if(xb > gridCols - 1) {
				xb = gridCols - 1;
			}
			if(yb > gridCols - 1) {
				yb = gridCols - 1;
			}
			xb = (gridCols * yb) + xb;
			
			// Repaints only when the selection actually changed.
			if(xb != view.selectedCell) {
				view.selectedCell = xb;
				redrawAllCells();
			}
		}
		else {
			// large view
		}
	}

	// message dispatcher
	public synchronized void onMessage(int msg, byte[] data) throws IOException {
		// Called by the reader threads with each frame's message id and payload, and every case
		// runs under the session lock. The 12 added per message is the three-int header.
		byteCount += 12 + data.length;
		switch(msg) {
		case msgDisconnect:
			showError("Disconnected", "Connection closed");
			break;

		// An 8-byte msgProtocolError payload is a key challenge: it is encrypted in place and
		// echoed back as msgKeyAnswer. Any other size ends the session with an error, but only
		// while running.
		case msgProtocolError:
			if(data.length == 8) {
				// encrypt and return key
				encryptKey(data);
				sendPayload(msgKeyAnswer, data);
				
			} else {
				if(running) {
					showError("Error", "Protocol error #1");
				}
			}
			break;
			
		case msgBadLogin:
			showError("Error", "Invalid user name or password");
			break;

		case msgAuthorized:
			// Setting authorized lets run leave its 100 ms polling and start the keep-alive cycle.
			// The size limits go back to 768x576, and the window size is requested when capability
			// byte 2 has bit 0x04 set.
			authorized = true;
			maxWidth = 768;
			maxHeight = 576;
			
			boolean needsResize = serverInfo != null && serverInfo.length > 2 &&
					(serverInfo[2] & 0x04) != 0;
			if(needsResize) {
				sendPayload(msgResize, null);
			}
			break;

		// Answer to a keep-alive; run checks this flag every 60 seconds.
		case msgReadyAck:
			handshakeDone = true;
			break;

		// msgSync is answered with a capabilities request followed by msgReady, in that order.
		case msgSync:
			// answer with capabilities request and ready
			sendPayload(msgCapabilities, null);
			sendPayload(msgReady, null);
			break;

		case msgAlreadyConnected:
			showError("Error", "Already connected");
			break;
			
		// Ignored when the payload is empty or its first byte is 0; otherwise the whole payload
		// becomes the name.
		case msgServerName:
			if(data.length > 0) {
				if(data[0] != 0) {
					serverName = new String(data, 0, data.length);
				}
			}
			break;
			
		case msgTooMany:
			showError("Error", "Too many users connected. Try again later.");
			break;

		// The copy is kept for later feature checks: byte 0 bit 0x40 for PTZ, byte 2 bit 0x04 for
		// resize and byte 2 bit 0x10 for features. The session ends unless byte 1 has both 0x40
		// and 0x80 set.
		case msgCapabilities:
			serverInfo = new byte[data.length];
			System.arraycopy(data, 0, serverInfo, 0, data.length);
			
			if(!(serverInfo.length >= 2 && (serverInfo[1] & 0x40) != 0 && (serverInfo[1] & 0x80) != 0)) {
				showError("Error", "VClient not supported.\r\nPlease update " +
						"VServer software.");
				return;
			}
			break;

		case msgLocked:
			showError("Error", "User locked");
			break;

		// Every frame is decoded through view. fpsCount counts ready frames of all cells in the
		// grid, but only those of the selected cell in the large view.
		case msgFrameData:
			receivedFrames++;

			if(mainActivity != null) {
				try {
					Picture img = view.decode(data);
					lastCodec = view.resolution;
					lastCamera = view.lastRegion;
					
					if(ViewState.frameReady) {
						if(viewMode == 0) {
							// small images
							fpsCount++;
						} else if(ViewState.frameCell == view.selectedCell) {
							// large image
							fpsCount++;
						}
					}
					if(img != null) {
						// flag handling per view mode
						switch(viewMode) {
						case 0:
							decodedFrames++;
							
							// In the grid a frame is drawn when it is a key frame or when its cell
							// no longer waits for one. After applyViewMode, each cell therefore
							// shows nothing until its first key frame arrives.
							if((ViewState.flags & ViewState.keyMask) != 0 ||
									!pendingRedraw[ViewState.frameCell]) {
								streamThread.streaming = false;
								pendingRedraw[ViewState.frameCell] = false;

								drawCell(img, ViewState.frameCell, ViewState.frameCell == view.selectedCell);
								// double buffering
								mainActivity.flipToScreen();
							}
							break;
							
						case 1:
							// In the large view, frames of every other cell are dropped.
							if(ViewState.frameCell == view.selectedCell) {
								if((ViewState.flags & ViewState.keyMask) != 0 ||
										!pendingRedraw[ViewState.frameCell]) {
									decodedFrames++;
									streamThread.streaming = false;
									
									if(pendingRedraw[ViewState.frameCell]) {
										pendingRedraw[ViewState.frameCell] = false;
									}
									
									// Nothing is painted while an overlay is shown. decodeNanos
									// measures only the scaling and drawing below, not the decode.
									if(viewState <= 0) {
										long tDecode = System.nanoTime();
										// clip and center region in full screen
										int iw = view.largeImage.getWidth();
										int ih = view.largeImage.getHeight();
										// In full screen the image is scaled up only when it is
										// more than 10 pixels smaller than the canvas in both
										// directions. The target is the canvas rounded down to a
										// multiple of 8 and overwrites the stored large size; the
										// image is fitted by height first, then by width. For
										// example, an 800x480 canvas and a 320x240 image give
										// zoomH 480 and zoomW 480 * 320 / 240 = 640, drawn at (80,
										// 0).
										if(fullScreen &&
												(mainActivity.canvasWidth - iw > 10) &&
												(mainActivity.canvasHeight - ih > 10)) {
											view.largeWidth = mainActivity.canvasWidth & 0xFFFFFFF8;
											view.largeHeight = mainActivity.canvasHeight & 0xFFFFFFF8;

											int zoomH = view.largeHeight;
											// & binds after the arithmetic, so it is the quotient
											// that gets rounded down to a multiple of 8.
											int zoomW = view.largeHeight * iw / ih & 0xFFFFFFF8;
											if(zoomW > view.largeWidth) {
												zoomW = view.largeWidth;
												zoomH = view.largeWidth * ih / iw & 0xFFFFFFF8;
											}

											int xOffs = (mainActivity.canvasWidth - zoomW) >> 1;
											int yOffs = (mainActivity.canvasHeight - zoomH) >> 1;
											// The Paint is created once and reused for every
											// scaled draw.
											if(bitmapPaint == null) {
												bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
												bitmapPaint.setAntiAlias(true);
												bitmapPaint.setFilterBitmap(true);
												bitmapPaint.setDither(true);
											}
											Rect rc = new Rect(0, 0, iw, ih);
											Rect rc2 = new Rect(xOffs, yOffs, xOffs + zoomW, yOffs + zoomH);
											mainActivity.graphics.getCanvas().drawBitmap(view.largeImage.getBitmap(), rc, rc2, bitmapPaint);
											
										}
										else {
											// Images within the large view size are drawn unscaled
											// and centered.
											if(iw <= view.largeWidth && ih <= view.largeHeight) {
												// image fits: draw it centered
												int xOffs = (mainActivity.canvasWidth - iw) / 2;
												int yOffs = (mainActivity.canvasHeight - ih) / 2;
												mainActivity.graphics.drawImage(view.largeImage, xOffs, yOffs);
											}
											else {
												// resize to zoom view
												int zoomW = view.largeWidth;
												int zoomH = view.largeHeight;
												boolean needZoom = false;

												// An oversized image is fitted first to the width
												// and then to the height, and the server is asked
												// for that size. The cell is marked pending, so
												// later non-key frames are skipped until a key frame
												// at the new size arrives. Meanwhile this frame is
												// still drawn, scaled.
												if(iw > zoomW) {
													needZoom = true;
													// autozoom to fit to largest dimension
													zoomH = clampHeight(zoomW * ih / iw);
												}
												if(ih > zoomH) {
													needZoom = true;
													zoomW = clampWidth(zoomH * iw / ih);
												}

												if(needZoom) {
													try {
														// request the fitting size from the server
														hideStatus();
														pendingRedraw[view.selectedCell] = true;
														sendCellCommand(view.selectedCell, zoomW, zoomH);
														showStatus();
													} catch(IOException ex) {
														ex.printStackTrace();
													}
												} else {
													// keep the aspect ratio inside the view
													zoomW = clampWidth(zoomH * iw / ih);
													if(zoomW > view.largeWidth) {
														zoomW = view.largeWidth;
														zoomH = clampHeight(zoomW * ih / iw);
													}
												}

												// finally: paint the image to the canvas to double buffer
												int xOffs = (mainActivity.canvasWidth - zoomW) / 2;
												// The target rectangle is centered on the canvas,
												// and the source rectangle is the whole image.
												int yOffs = (mainActivity.canvasHeight - zoomH) / 2;
												if(bitmapPaint == null) {
													bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
													bitmapPaint.setAntiAlias(true);
													bitmapPaint.setFilterBitmap(true);
													bitmapPaint.setDither(true);
												}
												Rect rc = new Rect(0, 0, iw, ih);
												Rect rc2 = new Rect(xOffs, yOffs, xOffs + zoomW, yOffs + zoomH);
												mainActivity.graphics.getCanvas().drawBitmap(view.largeImage.getBitmap(), rc, rc2, bitmapPaint);
											}
										}
										decodeNanos = System.nanoTime() - tDecode;

										// double buffering
										mainActivity.flipToScreen();
									}
								}
							}
						}
					} else {
						// frame without image
						if(viewMode == 0) {
							// Frames that decode to no image count as skipped, with the same
							// per-mode filter as fpsCount.
							skippedFrames++;
						} else if(ViewState.frameCell == view.selectedCell) {
							skippedFrames++;
						}
					}
				} catch(Exception ex) {
					// A decode failure only increases the counter, unless zoomPercent is 50 or
					// less; in that case the session ends with the error text.
					errorFrames++;
					String sMessage = ex.getMessage();
					StringBuffer sError = new StringBuffer("");
					if(sMessage != null) {
						sError.append(sMessage);
						sError.append("\r\n");
					}
					sError.append(ex.toString());
					if(zoomPercent <= 50) {
						showError("Frame decode error", sError.toString());
					}
				}
			}
			break;
			
		case msgNotSupported:
			showError("Error", "VClient not supported");
			break;

		// Bits 0-15 of the 4-byte mask belong to indicator regions and bits 16-31 to the others,
		// each region reading the bit given by its own bit field. For example, a non-indicator
		// with bit 3 reads mask bit 19.
		case msgRegionFlags:
			if(data.length == 4) {
				int mask = readIntLe(data, 0);

				if(regions != null) {
					for(int i = 0; i < regions.length; i++) {
						if(regions[i].isIndicator) {
							regions[i].active = (mask & (1 << regions[i].bit)) != 0;
						}
						else {
							regions[i].active = (mask & (0x10000 << regions[i].bit)) != 0;
						}
					}
					
					if(viewState > 0) {
						// immediate update if an overlay is visible
						renderer.render(mainActivity.graphics);							
						mainActivity.flipToScreen();
					}
				}
			}
			break;
			
		case msgUserList:
			// A first byte of 0 ends the session as not licensed. Entries start at offset 1, each
			// made of a state byte, a level byte, a name-length byte and the name. Parsing stops
			// at 16 entries or at the first entry that would run past the payload.
			if(data.length > 0 && data[0] != 0) {
				int offset = 1;
				for(int i = 0; i < gridCells; i++) {
					if(offset > data.length - 3) {
						break;
					}
					// A length byte of 128 or more reads as negative and stops parsing.
					int length = data[offset + 2];
					if(length < 0 || length > data.length - offset - 3) {
						break;
					}
					userStates[i] = data[offset];
					userLevels[i] = data[offset + 1];
					userNames[i] = new String(data, offset + 3, length);
					offset += length + 3;
				}

				// Clears the old masks, then requests the PTZ and feature masks only when the
				// capability bits allow. It then sends msgSyncDone with 1024 and finally applies
				// the initial cell and view mode.
				frameFlags = null;
				// query PTZ capabilities if the server supports them
				boolean tempPtz = serverInfo != null && serverInfo.length > 0 &&
						(serverInfo[0] & 0x40) != 0;
				if(tempPtz) {
					sendPayload(msgPtzMask, null);
				}
				
				featureFlags = null;
				// query features if the server supports them
				boolean tempMp = serverInfo != null && serverInfo.length > 2 &&
						(serverInfo[2] & 0x10) != 0;
				if(tempMp) {
					sendPayload(cmdFeatureMask, null);
				}
				
				byte[] buf = new byte[4];
				writeIntLe(1024, buf, 0);
				sendPayload(msgSyncDone, buf);

				// set initial view
				view.selectedCell = initialCell;
				applyViewMode(initialIconMode, false);
				
				mainActivity.setStatusText("connected");
									
			} else {
				// not licensed
				showError("Error", "VClient not licensed");
			}
			break;
			
		case msgRegionList:
			// parse + save data
			Region[] tempRegions = new Region[32];
			// Each record is 15 header bytes (a 64-bit id, the indicator, bit and active bytes,
			// and a 32-bit label length) followed by the label. Parsing stops at the first
			// incomplete record or bad length and keeps the records read so far.
			int pos = 0;
			int entry = 0;
			
			while(pos <= data.length - 15) {
				int len = readIntLe(data, pos + 11);
				if(len < 0 || len > data.length - pos - 15) {
					break;
				}
				// The array doubles when full, so any number of records fits.
				if(entry == tempRegions.length) {
					Region[] grown = new Region[tempRegions.length * 2];
					System.arraycopy(tempRegions, 0, grown, 0, entry);
					tempRegions = grown;
				}
				tempRegions[entry] = new Region();
				tempRegions[entry].id =
					readLongLe(data, pos);
				pos += 8;
				tempRegions[entry].isIndicator = data[pos++] != 0;
				tempRegions[entry].bit = data[pos++];
				tempRegions[entry].active = data[pos++] != 0;
				// Skips over the label length that was already read at pos + 11.
				pos += 4;
				tempRegions[entry].label =
					new String(data, pos, len);
				pos += len;
				entry++;
			}
			
			// Trims the array to the exact count; an empty or malformed payload gives a
			// zero-length array.
			regions = new Region[entry];
			System.arraycopy(tempRegions, 0, regions, 0, entry);

			try {
				// The ack is sent first, then the user list is requested; its reply finishes the
				// setup.
				sendPayload(msgRegionAck, new byte[]{ (byte)1 });
			} catch(IOException ex) {}

			// next command: user list in msgUserList -> set view mode afterwards
			sendPayload(msgUserList, null);
			break;

		case msgEventList:
			// parse + save data
			pos = 0;
			// The layout is a 4-byte count followed, per event, by a 64-bit id, a 32-bit name
			// length and the name. The count may not exceed the remaining bytes divided by 12, the
			// fixed part of one entry, so the arrays stay bounded by the payload size.
			if(data.length < 4) {
				break;
			}
			int e_length = readIntLe(data, pos);
			pos += 4;
			if(e_length < 0 || e_length > (data.length - pos) / 12) {
				break;
			}
			eventIds = new long[e_length];
			eventNames = new String[e_length];
			
			// On a short or bad entry the loop stops, and the remaining slots keep 0 and null.
			for(entry = 0; entry < e_length; entry++) {
				if(data.length - pos < 12) {
					break;
				}
				eventIds[entry] = readLongLe(data, pos);
				pos += 8;
				int len = readIntLe(data, pos);
				pos += 4;
				if(len < 0 || len > data.length - pos) {
					break;
				}
				eventNames[entry] = new String(data, pos, len);
				pos += len;
			}
			break;
			
		case msgResize:
			// get actual main window metrics to set the VClient view resolution
			if(data.length == 8) {
				// align to a multiple of 8
				maxWidth = readIntLe(data, 0) & 0xFFFFFFF8;
				// Both limits are rounded down to a multiple of 8, for example 1366 to 1360. From
				// then on clampWidth and clampHeight use them as caps.
				maxHeight = readIntLe(data, 4) & 0xFFFFFFF8;
				// clip
				if(view != null) {
					ViewState.setMaxSize(maxWidth, maxHeight);
				}
			}
			break;

		case msgPtzMask:
			// Bit i of the first little-endian int marks cell i, and a payload shorter than 4
			// bytes clears every flag. Receiving this message also switches every cell's PTZ off.
			frameFlags = new byte[data.length];
			System.arraycopy(data, 0, frameFlags, 0, data.length);
			// allow to send PTZ position updates to an active region
			for(int i = 0; i < gridCells; i++) {
				ptzFlags[i] = frameFlags != null &&
					frameFlags.length > 3 ? ((readIntLe(frameFlags, 0) & (1 << i)) != 0) : false;
				ptzActive[i] = false;
			}
			break;

		case cmdFeatureMask:
			featureFlags = new byte[data.length];
			System.arraycopy(data, 0, featureFlags, 0, data.length);
			// one bit per cell
			for(int i = 0; i < gridCells; i++) {
				// Same bit layout as the PTZ mask, filling mpFlags.
				mpFlags[i] = featureFlags != null &&
					featureFlags.length > 3 ? ((readIntLe(featureFlags, 0) & (1 << i)) != 0) : false;
			}
			break;
		}
	}
	
	// simple progress bar for large images
	private void drawProgress(int pos, int max) {
		// Draws a 5-pixel bar across seven eighths of the width, near the bottom edge. The fill is
		// pos/max as a whole percent; for example, 50 of 200 with w = 700 gives 25%, or 175
		// pixels. A pos of 0 draws only the track, and a max of 0 fills nothing.
		int x = mainActivity.canvasWidth / 16;
		int y = mainActivity.canvasHeight - mainActivity.canvasHeight / 16 - 5;
		int w = mainActivity.canvasWidth - mainActivity.canvasWidth / 8;
		
		mainActivity.graphics.setColor(0x808080);
		mainActivity.graphics.fillRect(x, y, w, 5); // track			

		if(pos > 0) {
			int progr = max == 0 ? 0 : (pos * 100 / max);
			int xProgr = (progr * (w * 100)) / 10000;
			
			if(xProgr > w) {
				xProgr = w;
			}
			mainActivity.graphics.setColor(0x000080);
			mainActivity.graphics.fillRect(x, y, xProgr <= w ? xProgr : w, 5);
		}
	}

	/**
	 * Called by the readers while a frame is still arriving. Only in the large view, and only for
	 * key frames of the selected cell that ViewState accepts, it draws the upload progress. Once
	 * length reaches the full size, the bar is painted black.
	 */
	public synchronized void onPartialFrame(int msg, byte[] data, int length) {
		// progress for large image upload
		if(view.iconMode) return;
		
		if(msg == msgFrameData) {
			if(ViewState.acceptPartial(data, length)) {
				if(ViewState.frameCell == view.selectedCell) {
					// large
					if((ViewState.flags & ViewState.keyMask) != 0) {
						drawProgress(length, data.length);
						mainActivity.flipToScreen();
						
						// clear progress bar on Canvas background
						if(length == data.length) {
							int x = mainActivity.canvasWidth / 16;
							int y = mainActivity.canvasHeight - mainActivity.canvasHeight / 16 - 5;
							int w = mainActivity.canvasWidth - mainActivity.canvasWidth / 8;
							mainActivity.graphics.setColor(0x000000);
							mainActivity.graphics.fillRect(x, y, w, 5);
						}
					}
				}
			}
		}
	}

	/**
	 * Reader failures end the session; before authorization they are reported as a closed
	 * connection.
	 */
	public synchronized void onError(Exception ex) {
		if(running) {
			if(authorized) {
				showError("Error", ex.toString());
			} else {
				showError("Disconnected", "Connection closed");
			}
		}
	}

	/**
	 * Stores the op for refreshView; the flag given to setTitleBarHidden is true only in full
	 * screen with ops 0 to 3. When that call reports a display size change, the refresh is
	 * deferred: pendingUpdates counts it and the cell cache is dropped. The host must then call
	 * resetIconsModeAfterRotation to apply it.
	 */
	public synchronized void reinitView(int op) {
		if(this.view != null) {
			
			mainActivity.viewOp = op;

			// sync or async?
			boolean async = fullScreen &&
				((op == 0 && viewState == 0) || op < 4);
			if(mainActivity.setTitleBarHidden(async)) {
				// display size changes: refresh later
				pendingUpdates++; // async
				clearCellCache();
			} else {
				// display size was unchanged: update the view immediately
				refreshView(false);
			}
		}
	}

	/**
	 * Switches between the 16-cell grid and the single large view, or with force rebuilds the
	 * current one. Each path stops frames, sends the frame rate, quality and per-cell size and
	 * visibility commands, then restarts frames with showStatus. It needs a connected session,
	 * since streamThread is used without a null check.
	 */
	public void applyViewMode(boolean iconMode, boolean force) throws IOException {
		synchronized(this) {
			if(iconMode != view.iconMode || force) {
				hideStatus();
				// clear cells to restart image caching
				for(int i = 0; i < gridCells; i++) {
					// Dropping the cached images and marking every cell pending makes the next
					// frames wait for key frames.
					view.cellImages[i] = null;
					pendingRedraw[i] = true;
				}
				
				// clear background
				mainActivity.graphics.setColor(0x000000);
				mainActivity.graphics.fillRect(0, 0, mainActivity.screenWidth, mainActivity.screenHeight);
			}
			// The frame counters restart with every view change.
			resetStats();
			if(iconMode) {
				for(int i = 0; i < gridCells; i++) {
					ptzActive[i] = false;
				}
				streamThread.streaming = false;
				
				view.iconMode = true;
				viewMode = 0;
				hideStatus();
				
				sendFrameRate(settings.gridFps);
				sendQuality(settings.quality);
				// For example, an 800x480 canvas gives wMain 200 and hMain 120. Then wFit =
				// clampTo8(150, 120) = 144 and hFit = clampTo8(160, 200) = 160. 144 does not fit
				// in 120 but 160 fits in 200, so cells are 160 wide and clampTo8(120, 120) = 120
				// high.
				int wMain = clampWidth(mainActivity.canvasWidth / gridCols);
				int hMain = clampHeight(mainActivity.canvasHeight / gridCols);

				// calculate the cell sizes on a fixed aspect ratio
				int hFit, wFit;
				// clamp values for client-supported resolution
				wMain = wMain > 768 ? 768 : wMain;
				hMain = hMain > 576 ? 576 : hMain;
				int wCanvas = wMain;
				int hCanvas = hMain;

				// straight layout: try 4:3 and return available space
				wFit = clampTo8(wCanvas * 3 / 4, hCanvas);
				hFit = clampTo8(hCanvas * 4 / 3, wCanvas);

				// choose interior
				if(hCanvas - wFit > 0) {
					view.cellHeight = wFit;
					view.cellWidth = clampTo8(view.cellHeight * 4 / 3, wCanvas);
				} else if(wCanvas - hFit > 0) {
					view.cellWidth = hFit;
					view.cellHeight = clampTo8(view.cellWidth * 3 / 4, hCanvas);
				} else {
					view.cellWidth = wCanvas;
					view.cellHeight = wFit;
				}


				// Every cell gets the same size and is switched on.
				for(int i = 0; i < gridCells; i++) {
					pendingRedraw[i] = true;
					sendCellCommand(i, view.cellWidth, view.cellHeight);
					sendBoolCommand(i, true);
				}
				showStatus();		
				// clear background
				mainActivity.graphics.setColor(0);
				mainActivity.graphics.fillRect(0, 0, mainActivity.screenWidth, mainActivity.screenHeight);
				redrawAllCells();

			} else {
				view.iconMode = false;
				viewMode = 1;
				hideStatus();
				// The large view uses settings.fps in place of gridFps.
				sendFrameRate(settings.fps);
				sendQuality(settings.quality);
				// clear background
				mainActivity.graphics.setColor(0x000000);
				mainActivity.graphics.fillRect(0, 0, mainActivity.screenWidth, mainActivity.screenHeight);
				// center title vertically in remaining background
				int yTitlePos = mainActivity.canvasHeight / 2 - mainActivity.graphics.getTextStyle().getTextSizePx();

				// Until the first frame arrives, a placeholder based on the selected user's state
				// is drawn: 0 shows Disconnected, 1 shows Please wait with an empty progress
				// track, and 2 shows Locked.
				switch(userStates[view.selectedCell]) {
				case 0:
					mainActivity.graphics.setColor(0x808080);
					mainActivity.graphics.drawText("Disconnected", mainActivity.canvasWidth / 2, yTitlePos, 17);
					break;

				case 1:
					mainActivity.graphics.setColor(0xffff00);
					mainActivity.graphics.drawText("Please wait", mainActivity.canvasWidth / 2, yTitlePos, 17);
					drawProgress(0,0);

					break;

				case 2:
					mainActivity.graphics.setColor(0xff0000);
					mainActivity.graphics.drawText("Locked", mainActivity.canvasWidth / 2, yTitlePos, 17);
					break;
				}
				// Feature cells with limitMpSize off take the zoomed canvas size directly; other
				// cells get a 4:3 fit inside it, as in the grid but with 5 pixels of slack.
				if(mpFlags[view.selectedCell] && !settings.limitMpSize) {
					view.largeWidth = clampWidth(mainActivity.canvasWidth * zoomPercent / 100);
					view.largeHeight = clampHeight(mainActivity.canvasHeight * zoomPercent / 100);

				} else {
					int wMain = clampWidth(mainActivity.canvasWidth * zoomPercent / 100);
					int hMain = clampHeight(mainActivity.canvasHeight * zoomPercent / 100);
					int hFit, wFit;
					// clamp values for client-supported resolution
					wFit = wMain > 768 ? 768 : wMain;
					hFit = hMain > 576 ? 576 : hMain;
					int wCanvas = wFit;
					int hCanvas = hFit;
					int mLimit = 5;
					
					// For example, an 800x480 canvas at 100% gives wCanvas 768 and hCanvas 480.
					// wFit = clampTo8(576, 480) = 576 is too tall, while hMain = clampTo8(640,
					// 768) = 640 leaves 128, more than 5. The view is therefore 640 wide and
					// clampTo8(480, 480) = 480 high.
					wFit = clampTo8(wCanvas * 3 / 4, hCanvas);
					hMain = clampTo8(hCanvas * 4 / 3, wCanvas);

					// choose interior
					if(hCanvas - wFit > mLimit) {
						view.largeHeight = wFit;
						view.largeWidth = clampTo8(view.largeHeight * 4 / 3, wCanvas);
					} else if(wCanvas - hMain > mLimit) {
						view.largeWidth = hMain;
						view.largeHeight = clampTo8(view.largeWidth * 3 / 4, hCanvas);
					} else {
						view.largeWidth = wCanvas;
						view.largeHeight = wFit;
					}
				}

				// Only the selected cell is sized and switched on; all the others are switched
				// off.
				for(int i = 0; i < gridCells; i++) {
					pendingRedraw[i] = true;
					// only the selected cell is shown
					if(view.selectedCell == i) {
						if(settings.ptzOnByDefault) {
							// allow PTZ drags
							setPtzActive(true);
						}
						sendCellCommand(i, view.largeWidth, view.largeHeight);
						// show picture for actual cell
						sendBoolCommand(i, true);
					} else {
						sendBoolCommand(i, false);
					}
				}
				
				// Marks the stream reader as streaming in the large view; the grid path and every
				// drawn frame clear it again.
				streamThread.streaming = true;
				
				showStatus();	
				// double buffering
				mainActivity.flipToScreen();
			}
		}
	}

	/**
	 * wait releases the session lock, so readers and UI calls run during the pause, and reset's
	 * notify ends it early. Interruptions are swallowed.
	 */
	private synchronized void pause(long time) {
        try {
        	wait(time);
        } catch(Exception ex) {
        }
	}

	// exposing useful methods to GUI events
	public synchronized boolean sendZoomStep(int step) {
		// Sends the selected cell and the step as two little-endian ints. It returns false only
		// when the cell is not PTZ-ready, even if the send itself fails.
		if(!isCellPtzReady()) {
			return false;
		}
		
		int region = view.selectedCell;
		byte[] params = new byte[2 * 4];
		writeIntLe(region, params, 0); // target
		writeIntLe(step, params, 1 * 4);
		
		try {
			sendPayload(cmdZoomStep, params);
		} catch(IOException ex) {
		}
		return true;
	}

	// exposing useful methods to GUI events
	public synchronized boolean ptzMove(float x, float y) {
		// Converts a touch into coordinates inside the centered large image and sends them along
		// with the image size. Edges count as inside; touches outside return false and send
		// nothing.
		if(!isCellPtzReady()) {
			return false;
		}
		
		int region = view.selectedCell;
		int xr = Math.round(x);
		int yr = Math.round(y);
		
		// simple hit-test against the centered large image
		int xlo = (mainActivity.canvasWidth - view.largeWidth) / 2;
		int ylo = (mainActivity.canvasHeight - view.largeHeight) / 2;
		int xhi = xlo + view.largeWidth;
		int yhi = ylo + view.largeHeight;
			
		if(xr >= xlo && xr <= xhi) {
			if(yr >= ylo && yr <= yhi) {
				sendPtzRegion(region, xr - xlo, yr - ylo, view.largeWidth, view.largeHeight);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only sets the default text style and a green color; callers draw the text themselves.
	 */
	public synchronized void showLogo() {
		mainActivity.graphics.setTextStyle(TextStyle.create(0));
		mainActivity.graphics.setColor(0x00ff00);
	}

	/**
	 * running is set before the thread starts so the run loop sees it at once; a second call while
	 * running does nothing.
	 */
	public void start() {
		if(!running) {
			running = true;
			mainActivity.setStatusText("connecting...");
			
			thread = new Thread(this);
			thread.start(); // start the main thread by calling run();
		}
	}
	
	public synchronized void clearCellCache() {
		if(this.view != null) {
			for(int i = 0; i < gridCells; i++) {
				this.view.cellImages[i] = null;
			}
		}
	}
	
	/**
	 * Called by the host after a size change. A set restoreView takes precedence and does not use
	 * up a pending update.
	 */
	public synchronized void resetIconsModeAfterRotation() {
		if(restoreView) {
			restoreView = false;
			refreshView(true);
		} else if(pendingUpdates > 0) {
			pendingUpdates--;
			refreshView(true);
		}
	}
	
	public boolean isMpCell() {
    	if(this.view != null) {
    		int r = this.view.selectedCell;
    		if(r >= 0 && r <= 16) {
    			return mpFlags[r];
    		}
    	}
    	return false;
    }

	public synchronized void toggleFullScreen() {
		setFullScreen(!fullScreen);
	}
	
	/**
	 * Acts only in the large view with no overlay shown, and reinitializes only when the value
	 * actually changes.
	 */
	public synchronized void setLimitMode(boolean limited) {
		if(this.view != null) {
			if(viewState == 0) {
				// refresh Canvas if large
				if(viewMode == 1) {
					if(settings.limitMpSize != limited) {
						settings.limitMpSize = limited;
						reinitView(0);
					}
				}
			}
		}
	}
	
    public synchronized boolean isFullScreen() {
    	return fullScreen;
    }
    
    /**
     * Ignored while an overlay is shown; otherwise the view is rebuilt through reinitView(0).
     */
    public synchronized void setFullScreen(boolean fs) {
		if(this.view != null) {
			if(viewState == 0) {
				fullScreen = fs;
				reinitView(0);
			}
		}
	}
	
    public synchronized boolean isLimited() {
    	return settings.limitMpSize;
    }
    
    /**
     * True in full screen or when the activity always allows panning. Otherwise it is true only in
     * the large view, when the remote image is smaller than the canvas by more than panMargin in
     * both directions.
     */
    public synchronized boolean canPan() {
    	if(this.view != null) {
    		if(mainActivity.canAlwaysPan() || fullScreen) {
    			// always available in full screen
    			return true;
    		} else if(viewMode == 1) {
    			if(mainActivity.canvasWidth - view.remoteWidth > VClientMain.panMargin &&
    					mainActivity.canvasHeight - view.remoteHeight > VClientMain.panMargin) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Returns an empty string while the selected cell's name is null, which is the case until the
     * first user list arrives.
     */
    public synchronized String getTitle() {
    	if(this.view != null) {
    		if(userNames != null && userNames[view.selectedCell] != null) {
    			return serverName + " : " + userNames[view.selectedCell];
    		}
    	}
    	return "";
    }
    
    public synchronized boolean isPtzCell() {
    	if(this.view != null) {
    		int r = this.view.selectedCell;
    		if(r >= 0 && r <= 16) {
    			return ptzFlags[r];
    		}
    	}
    	return false;
    }
    
    /**
     * Both the server's PTZ bit and the local switch must be set.
     */
    public synchronized boolean isPtzActive() {
    	return this.view != null && isPtzCell() && ptzActive[view.selectedCell];
    }
    
    public synchronized void setPtzActive(boolean bActive) {
    	if(this.view != null) {
    		int r = this.view.selectedCell;
    		if(r >= 0 && r <= 16) {
    			ptzActive[r] = bActive;
    		}
    	}
    }
    
	/**
	 * Any key pressed in the normal view restarts frames if they were stopped. The arrow, center
	 * and search keys act only when no overlay is shown.
	 */
	public synchronized void onKey(int ke) {
	    if(viewState == 0 && !(statusMode)) {
	    	showStatus();
	    }
        // key handler
    	switch(ke) {
    	// Menu cycles the overlays: from the inputs overlay to outputs, and from anything else to
    	// inputs.
    	case KeyEvent.KEYCODE_MENU: {
   			// toggle the inputs/outputs overlay
   			reinitView(viewState == 1 ? 5 : 4);
   		}
    		break;
    	
    	case KeyEvent.KEYCODE_DPAD_CENTER: {
    		// center key
    		if(viewState <= 0) {
    			showAllCells();
    		}
    	}
    		break;
    	
    	case KeyEvent.KEYCODE_DPAD_UP: {
    		// arrow up
    		if(viewState <= 0) {
    			selectCellAbove();
    		}
    	}
    		break;
    		
    	case KeyEvent.KEYCODE_DPAD_LEFT: {
    		// arrow left
    		if(viewState <= 0) {
    			selectPrevCell();
    		}
    	}
    		break;
    		
    	case KeyEvent.KEYCODE_DPAD_RIGHT: {
    		// arrow right
    		if(viewState <= 0) {
    			selectNextCell();
    		}
    	}
    		break;
    		
    	case KeyEvent.KEYCODE_DPAD_DOWN: {
    		// arrow down
    		if(viewState <= 0) {
    			selectCellBelow();
    		}
    	}
    		break;
    		
    	// Cycles the status overlay through 0 to 5, zeroing the frame counters so that overlay 4
    	// starts fresh.
    	case KeyEvent.KEYCODE_SEARCH: {
    		// next status display mode
    		if(viewState <= 0) {
    			overlayIndex++;
    			if(overlayIndex > 5) {
    				overlayIndex = 0;
    			}
    			resetStats();
    			// key input: immediate update of overlay
    			updateStatusText();
    		}
    	}
    		break;
    	}
	}
	
    @Override
    public final void run() {
		stage = "connecting: ";
		try {
			// The renderer gets this model and the canvas size before anything is drawn.
			renderer.model = this;
			renderer.canvasWidth = mainActivity.canvasWidth;
			renderer.canvasHeight = mainActivity.canvasHeight;
			showLogo();
			String sConnecting = "Connecting...";
			mainActivity.graphics.drawText(sConnecting, mainActivity.canvasWidth / 2,
				mainActivity.canvasHeight / 2 - mainActivity.graphics.getTextStyle().getTextSizePx(),
				17);
			mainActivity.flipToScreen();
			
			StringBuffer sbuf = new StringBuffer("Connecting");
			sbuf.append(" \"");
			sbuf.append(settings.host);
			sbuf.append("\"...");
			Thread.sleep(100);

			sbuf.setLength(0);
			sbuf.append("socket://");
			sbuf.append(settings.host);
			sbuf.append(":");
			sbuf.append(settings.port);
			sbuf.setLength(0);
			sbuf.append("socket://").append(settings.host).append(":").append(Integer.parseInt(settings.port) + 1);
			
			// A blocking connect; any exception ends the thread with a "Connection failed" alert
			// that carries the current stage prefix.
			connect();
			stage = "main loop: ";

			// Until authorized, the loop polls every 100 ms. Once authorized, it makes up to 60
			// one-second waits, refreshing the status line after each, and then evaluates the
			// handshake.
			while(running) {
				if(authorized) {
					// ping main thread every second and process
					// stream watchdog every 60 seconds
					int inMax = 60;
					do {
						pause(1000);
						if(streamClosed) {
							break;
						}
						if(!running) {
							return;
						}
						updateStatusText();
					}
					while(--inMax > 0);
					
					// reconnect if the streaming thread reported an error
					if(running) {
						// A closed stream causes a reconnect after one second. An answered ping
						// resets the miss count; the first miss only sends another ping, and the
						// second closes the connection and reconnects.
						if(streamClosed) {
							// reconnect immediately
							pause(1000);
							if(running) {
								// try to reconnect
								connect(); 
							}
							continue;

						} else if(handshakeDone) {
							// reset retry count
							retryCount = 0;
							handshakeDone = false;
							
						} else if(++retryCount > 1) {
							// several bad handshakes in a row
							closeConnection();
							pause(1000);
							if(running) {
								// try to reconnect
								connect(); 
							}
							continue;
						}

						// send a ping to the server as a keep-alive packet
						sendKeepAlive(); 

					} else {
						break;
					}
				} else {
					pause(100); // wait for the handshake
				}
			}
			
		} catch(Exception ex) {
			// Reported only while running, so failures caused by reset closing the sockets stay
			// silent.
			StringBuffer se = new StringBuffer(stage);
			se.append(ex.getMessage());
			String sMessage = se.toString();
			if(running) {
				showError("Connection failed", sMessage);
			}
		}
    }
    
    /**
     * Created lazily by the large-view drawing code in onMessage and then reused.
     */
    private Paint bitmapPaint = null;
}
