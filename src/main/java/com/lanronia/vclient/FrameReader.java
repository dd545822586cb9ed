/*
 * Reads framed messages from a data stream on its own thread and hands them to a ClientSession.
 * Each frame is the four bytes "VRSV", a little-endian message id, a little-endian payload length,
 * then the payload. The loop scans for the marker, reads both ints, fills the payload in chunks of
 * up to 1024 bytes and calls onMessage; while streaming is set, onPartialFrame also gets the
 * buffer and byte count after each chunk. shutdown sets the stopped flag and closes the input to
 * end the loop, and errors reach onError only if the reader was not stopped.
 */
package com.lanronia.vclient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/** Data stream reading thread. */
public final class FrameReader extends Thread {

  private ClientSession listener;
  private DataInputStream input;
  public boolean streaming;
  private volatile boolean stopped;
  private byte[] headerBuffer;

  public FrameReader() {
  }

  public FrameReader(ClientSession listener, DataInputStream input) {
    this.listener = listener;
    this.input = input;
    this.stopped = false;
    headerBuffer = new byte[8];
  }

  /** Reads a little-endian 32-bit integer. */
  private int readInt() throws IOException {
    input.readFully(headerBuffer, 0, 4);
    // Masks each shifted byte so sign extension cannot set higher bits; bytes 01 02 00 00 give
    // 0x0201 = 513.
    return (headerBuffer[0] & 0xff) | ((headerBuffer[1] << 8) & 0xff00)
        | ((headerBuffer[2] << 16) & 0xff0000) | ((headerBuffer[3] << 24) & 0xff000000);
  }

  public final void shutdown() {
    try {
      stopped = true;
      if (input != null)
        input.close();
    } catch (IOException e) {
    }
  }

  @Override
  public final void run() {
    try {
      while (! stopped) {
        // scan for the "VRSV" frame marker
        while (! stopped) {
          // Polls every 10 ms until at least four bytes are available, so a stop request is
          // noticed without blocking on a read.
          if (input.available() < 4) {
            try {
              sleep(10);
            } catch (Exception e) {
            }
            continue;
          }
          if (input.readByte() == 'V')
            if (input.readByte() == 'R')
              if (input.readByte() == 'S')
                if (input.readByte() == 'V')
                  break;
        }
        if (stopped)
          return;
        // Two little-endian ints follow the marker: the message id, then the payload length.
        int msg = readInt();
        if (stopped)
          return;
        int len = readInt();
        if (stopped)
          return;
        // Negative lengths or lengths over 3,000,000 become 0, so the message is delivered with an
        // empty payload.
        if (len > 3000000 || len < 0)
          len = 0;
        byte buffer[] = new byte[len];
        if (len > 0) {
          int step = 0;
          int total = 0;
          do {
            if (len > 1024)
              step = 1024;
            else
              step = len;
            int read = input.read(buffer, total, step);
            if (read < 0)
              throw new EOFException();
            total += read;
            len -= read;
            if (! stopped)
              if (streaming)
                listener.onPartialFrame(msg, buffer, total);
          } while (len > 0);
        }
        if (! stopped)
          listener.onMessage(msg, buffer);
      }
    } catch (Exception e) {
      if (! stopped)
        listener.onError(e);
    }
  }
}
