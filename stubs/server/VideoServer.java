/*
 * Stand-in for the camera video server that the client talks to; the real server can't be had here.
 * It answers the client's protocol (log-in with a TEA challenge, capabilities, regions, user list,
 * outputs, PTZ, frames) on a control port P and a stream port P+1 of this machine. The cameras are
 * devices: each one's picture is drawn here, showing its name, PTZ position and zoom.
 *
 * Run: java stubs/server/VideoServer.java [port] user:password [user:password ...]
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class VideoServer {

  static final int MAGIC = 0x56535256;
  static final String[] INPUTS = { "Door", "Window" };
  static final String[] OUTPUTS = { "Light", "Siren", "Gate" };
  static final int PTZ_MASK = 0x000F, MP_MASK = 0x00FF;

  /** The user list's first byte, the client's licence check: only a test's own call sets it. */
  public volatile boolean licensed;
  /** Message ids received from clients, in order. */
  public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
  /** Camera state: 0 off, 1 waiting (streams), 2 locked; PTZ position in -100..100 and zoom. */
  public final int[] cameraStates = new int[16], panX = new int[16], panY = new int[16], zoom = new int[16];
  /** Inputs at their bit, outputs at 0x10000 << bit. */
  public volatile int flags = 0x1 | 0x10000;
  final Map<String, String> users;
  final ServerSocket control, stream;
  final List<Session> sessions = Collections.synchronizedList(new ArrayList<>());
  final SecureRandom random = new SecureRandom();

  public VideoServer(int port, Map<String, String> users) throws IOException {
    this.users = users;
    InetAddress here = InetAddress.getLoopbackAddress();
    control = new ServerSocket(port, 50, here);
    stream = new ServerSocket(port + 1, 50, here);
    for (int i = 0; i < 16; i++) {
      cameraStates[i] = i == 14 ? 2 : i == 15 ? 0 : 1;
      zoom[i] = 1;
    }
    accept(control);
    accept(stream);
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    int port = args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 1204;
    Map<String, String> users = new HashMap<>();
    for (String arg : args)
      if (arg.contains(":"))
        users.put(arg.substring(0, arg.indexOf(':')), arg.substring(arg.indexOf(':') + 1));
    if (users.isEmpty()) {
      System.err.println("usage: java stubs/server/VideoServer.java [port] user:password ...");
      System.exit(2);
    }
    new VideoServer(port, users);
    System.out.println("video server stand-in on 127.0.0.1:" + port + " and " + (port + 1) + ", users " + users.keySet());
    Thread.currentThread().join();
  }

  /** The sessions whose control socket is open. */
  public int openSessions() {
    return sessions.size();
  }

  /** Sends the disconnect message to every session. */
  public void disconnectAll() {
    for (Session s : sessions.toArray(new Session[0]))
      s.send(s.ctrl, 1001, new byte[0]);
  }

  public void close() throws IOException {
    control.close();
    stream.close();
    for (Session s : sessions.toArray(new Session[0]))
      s.close();
  }

  private void accept(ServerSocket server) {
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          Thread reader = new Thread(() -> serve(socket, server == control));
          reader.setDaemon(true);
          reader.start();
        } catch (IOException e) {
          return;
        }
      }
    });
    t.setDaemon(true);
    t.start();
  }

  /** Reads one connection's messages; a control connection makes a session, a stream joins one. */
  private void serve(Socket socket, boolean isControl) {
    Session session = isControl ? new Session(socket) : null;
    if (isControl)
      sessions.add(session);
    try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
      while (true) {
        byte[] header = new byte[12];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (h.getInt() != MAGIC)
          throw new IOException("bad marker");
        int id = h.getInt();
        byte[] data = new byte[h.getInt()];
        in.readFully(data);
        received.add(id);
        if (session == null) {
          if (id != 1023)
            continue;
          session = findSession(new String(data, 1, data.length - 1));
          if (session == null)
            return;
          session.stream = socket;
          continue;
        }
        session.handle(socket, id, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
      }
    } catch (IOException e) {
      if (isControl)
        session.close();
    }
  }

  /** The newest session of that user without a stream socket; the control log-in may still be on its way. */
  private Session findSession(String user) {
    for (int tries = 0; tries < 200; tries++) {
      synchronized (sessions) {
        for (int i = sessions.size() - 1; i >= 0; i--)
          if (user.equals(sessions.get(i).user) && sessions.get(i).stream == null)
            return sessions.get(i);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return null;
      }
    }
    return null;
  }

  /** The client's challenge answer: 32 TEA rounds, the key from the password's first 8 bytes shifted left one bit. */
  static byte[] encrypt(byte[] challenge, String password) {
    int[] k = new int[4];
    byte[] p = password.getBytes();
    for (int i = 0; i < 8 && i < p.length; i++)
      k[i / 2] |= ((p[i] << 1) & 0xFF) << (8 * (i % 2));
    ByteBuffer b = ByteBuffer.wrap(challenge.clone()).order(ByteOrder.LITTLE_ENDIAN);
    int y = b.getInt(0), z = b.getInt(4), sum = 0x9E3779B9;
    for (int n = 0; n < 32; n++) {
      y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
      z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
      sum += 0x9E3779B9;
    }
    return b.putInt(0, y).putInt(4, z).array();
  }

  byte[] jpeg(int cell, int w, int h, int quality) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.getHSBColor(cell / 16f, 0.7f, 0.5f));
    g.fillRect(0, 0, w, h);
    int size = Math.max(4, zoom[cell] * Math.min(w, h) / 10);
    g.setColor(Color.WHITE);
    g.fillRect((panX[cell] + 100) * w / 200 - size / 2, (panY[cell] + 100) * h / 200 - size / 2, size, size);
    g.drawString("Camera " + (cell + 1), 4, 14);
    g.drawString(panX[cell] + "," + panY[cell] + " x" + zoom[cell], 4, h - 4);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(Math.max(1, Math.min(quality, 10)) / 10f);
    try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(img, null, null), param);
    }
    writer.dispose();
    return out.toByteArray();
  }

  final class Session {
    final Socket ctrl;
    volatile Socket stream;
    volatile String user;
    byte[] challenge;
    volatile boolean authorized, started, closed;
    int fps = 10, quality = 10;
    final int[] widths = new int[16], heights = new int[16];
    final boolean[] open = new boolean[16], key = new boolean[16];

    Session(Socket ctrl) {
      this.ctrl = ctrl;
    }

    void handle(Socket from, int id, ByteBuffer data) {
      switch (id) {
      case 1026: // server name
        send(ctrl, 1026, "Stand-in server".getBytes());
        break;
      case 1023: // log-in: byte 0, then the user name
        user = new String(data.array(), 1, data.limit() - 1);
        challenge = new byte[8];
        random.nextBytes(challenge);
        send(ctrl, 1003, challenge);
        break;
      case 1103: { // challenge answer
        String password = users.get(user);
        if (password != null && challenge != null && Arrays.equals(encrypt(challenge, password), data.array())) {
          authorized = true;
          send(ctrl, 1006, new byte[0]);
          send(ctrl, 1024, new byte[0]);
          Thread frames = new Thread(this::stream);
          frames.setDaemon(true);
          frames.start();
        } else
          send(ctrl, 1005, new byte[0]);
        break;
      }
      case 1027: // keep-alive, answered on the socket it came on
        send(from, 1027, new byte[0]);
        break;
      }
      if (!authorized)
        return;
      switch (id) {
      case 1031: // capabilities: byte 0 PTZ, byte 1 required bits, byte 2 mp mask and resize
        send(ctrl, 1031, new byte[] { 0x40, (byte) 0xC0, 0x14 });
        send(ctrl, 1106, regionList());
        break;
      case 1108: { // user list: licence byte, then each camera's state, level and name
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(licensed ? 1 : 0);
        for (int i = 0; i < 16; i++) {
          byte[] name = ("Camera " + (i + 1)).getBytes();
          out.write(cameraStates[i]);
          out.write(1);
          out.write(name.length);
          out.write(name, 0, name.length);
        }
        send(ctrl, 1108, out.toByteArray());
        break;
      }
      case 3014:
        send(ctrl, 3014, intLe(PTZ_MASK));
        break;
      case 0x0DB1:
        send(ctrl, 0x0DB1, intLe(MP_MASK));
        break;
      case 1116: // the largest picture
        send(ctrl, 1116, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(768).putInt(576).array());
        break;
      case 1013:
        fps = Math.max(1, data.get(0));
        break;
      case 1014:
        quality = data.get(0);
        break;
      case 3005: { // cell size: cell, flag, width, height
        int cell = data.getInt(0);
        widths[cell] = data.getInt(5);
        heights[cell] = data.getInt(9);
        key[cell] = true;
        break;
      }
      case 1010:
        open[data.get(0)] = data.get(1) != 0;
        break;
      case 1016:
        started = true;
        break;
      case 1017:
        started = false;
        break;
      case 1107: { // switch an output
        long region = data.getLong(0);
        int bit = 0x10000 << (region - 100 - INPUTS.length);
        flags = data.get(8) != 0 ? flags | bit : flags & ~bit;
        send(ctrl, 1105, intLe(flags));
        break;
      }
      case 3015: { // PTZ move: the point (x, y) of a w x h picture becomes its centre
        int cell = data.getInt(0);
        panX[cell] = Math.max(-100, Math.min(100, panX[cell] + (data.getInt(4) * 200 / data.getInt(12) - 100) / zoom[cell]));
        panY[cell] = Math.max(-100, Math.min(100, panY[cell] + (data.getInt(8) * 200 / data.getInt(16) - 100) / zoom[cell]));
        break;
      }
      case 3016: { // zoom step: -120 zooms in
        int cell = data.getInt(0);
        zoom[cell] = Math.max(1, Math.min(10, zoom[cell] - data.getInt(4) / 120));
        break;
      }
      }
    }

    private byte[] regionList() {
      ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < INPUTS.length + OUTPUTS.length; i++) {
        boolean input = i < INPUTS.length;
        int bit = input ? i : i - INPUTS.length;
        byte[] name = (input ? INPUTS[i] : OUTPUTS[bit]).getBytes();
        b.putLong(100 + i).put((byte) (input ? 1 : 0)).put((byte) bit);
        b.put((byte) ((flags & (input ? 1 << bit : 0x10000 << bit)) != 0 ? 1 : 0));
        b.putInt(name.length).put(name);
      }
      return Arrays.copyOf(b.array(), b.position());
    }

    /** Sends a frame of each open, waiting camera at its size while frames are started, fps rounds a second. */
    private void stream() {
      while (!closed) {
        try {
          Thread.sleep(1000 / fps);
          Socket s = stream;
          if (!started || s == null)
            continue;
          for (int cell = 0; cell < 16; cell++) {
            if (!open[cell] || cameraStates[cell] != 1 || widths[cell] <= 0 || heights[cell] <= 0)
              continue;
            byte[] picture = jpeg(cell, widths[cell], heights[cell], quality);
            ByteBuffer frame = ByteBuffer.allocate(13 + picture.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(cell).put((byte) (key[cell] ? 1 : 0)).putInt(widths[cell]).putInt(heights[cell]).put(picture);
            key[cell] = false;
            send(s, 1011, frame.array());
          }
        } catch (Exception e) {
          return;
        }
      }
    }

    void send(Socket socket, int id, byte[] payload) {
      try {
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
          out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(MAGIC).putInt(id).putInt(payload.length).array());
          out.write(payload);
          out.flush();
        }
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      closed = true;
      sessions.remove(this);
      try {
        ctrl.close();
        if (stream != null)
          stream.close();
      } catch (IOException e) {
      }
    }
  }

  static byte[] intLe(int value) {
    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }
}
