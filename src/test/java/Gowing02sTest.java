/*
 * Tests the Gowing02s grade-summary server end to end over TCP. Class setup starts its main loop
 * on a free port in a daemon thread. Each test opens sockets with retries and drives the
 * text-prompt and binary-record protocol through summary. The reply is parsed as client address,
 * port, course code, four big-endian shorts and two little-endian floats. Later tests check
 * concurrent clients, IPv6 addresses and the optional error list sent after the summary.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNoException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.BeforeClass;
import org.junit.Test;

public class Gowing02sTest
{
  // Scores of the worked example: 90, 80, 0, 100 valid; 110, -1, -5 errors
  static final int RECORDS[] = {1, 90, 2, 80, 3, 110, 4, 0, 5, -1, 6, 100, 7, -5};

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Binding to port 0 lets the system pick a free port, which is closed again so the server can
    // bind it; PORT must be set before main starts.
    ServerSocket free = new ServerSocket(0);
    Gowing02s.PORT = free.getLocalPort();
    free.close();
    Thread t = new Thread(() -> Gowing02s.main(new String[0]));
    // As a daemon, the server thread does not keep the JVM alive after the tests finish.
    t.setDaemon(true);
    t.start();
  }

  static Socket connect() throws Exception
  {
    return connect(InetAddress.getLoopbackAddress());
  }

  static Socket connect(InetAddress addr) throws Exception
  {
    // The server thread may not be listening yet, so a refused connection is retried every 100 ms,
    // up to 51 attempts or about five seconds.
    for (int tries = 0; ; tries++) {
      try {
        Socket s = new Socket(addr, Gowing02s.PORT);
        // The read timeout makes a silent server fail the test instead of hanging it.
        s.setSoTimeout(5000);
        return s;
      }
      catch (ConnectException ex) {
        if (tries == 50) throw ex;
        Thread.sleep(100);
      }
    }
  }

  static String text(DataInputStream i, int n) throws Exception
  {
    byte buf[] = new byte[n];
    i.readFully(buf);
    return new String(buf, "US-ASCII");
  }

  // Runs a session for CPSC 2024-03, maximum 100, up to the summary;
  // the course code goes in two segments
  static ByteBuffer summary(Socket s, int... records) throws Exception
  {
    DataInputStream i = new DataInputStream(s.getInputStream());
    DataOutputStream o = new DataOutputStream(s.getOutputStream());
    assertEquals("COURSEID", text(i, 8));
    o.write("CP".getBytes("US-ASCII"));
    o.flush();
    // The pause lets the first two bytes arrive on their own, so the server must keep reading
    // until all eight course bytes (four letters, year, section) arrive.
    Thread.sleep(200);
    o.write("SC".getBytes("US-ASCII"));
    o.writeShort(2024);
    o.writeShort(3);
    assertEquals("MAX SCORE", text(i, 9));
    o.writeShort(100);
    assertEquals("BEGIN", text(i, 5));
    for (int r = 0; r < records.length; r += 2) {
      o.writeInt(records[r]);
      o.writeShort(records[r + 1]);
    }
    // An id and a score of -1 each end the record list.
    o.writeInt(-1);
    o.writeShort(-1);
    // The reply length is the client address (4 bytes for IPv4, 16 for IPv6) plus 29: port 2,
    // course 11, four shorts 8, two floats 8.
    byte ans[] = new byte[s.getLocalAddress().getAddress().length + 29];
    i.readFully(ans);
    return ByteBuffer.wrap(ans);
  }

  @Test
  public void servesSecondClientWhileFirstIsConnected() throws Exception
  {
    try (Socket first = connect(); Socket second = connect()) {
      assertEquals("COURSEID", text(new DataInputStream(first.getInputStream()), 8));
      // The first client holds its session open at the first prompt, yet the second still gets a
      // summary; with a 4-byte address, total sits at offset 4 + 2 + 11 = 17.
      assertEquals(1, summary(second, 1, 50).getShort(17)); // total
    }
  }

  @Test
  public void summaryOfScores() throws Exception
  {
    try (Socket s = connect()) {
      ByteBuffer ans = summary(s, RECORDS);
      byte addr[] = new byte[4];
      ans.get(addr);
      assertEquals(InetAddress.getLoopbackAddress(), InetAddress.getByAddress(addr));
      assertEquals((short) s.getLocalPort(), ans.getShort());
      byte course[] = new byte[11];
      ans.get(course);
      assertEquals("CPSC2024-03", new String(course, "US-ASCII"));
      assertEquals(7, ans.getShort());   // total
      assertEquals(4, ans.getShort());   // valid
      assertEquals(-1, ans.getShort());  // min counts the -1 score
      assertEquals(100, ans.getShort()); // max
      // The shorts are big-endian, as DataOutputStream writes them, but the two floats are read
      // little-endian.
      ans.order(ByteOrder.LITTLE_ENDIAN);
      // The mean of the valid scores is (90 + 80 + 0 + 100) / 4 = 67.5.
      assertEquals(67.5f, ans.getFloat(), 1e-4);
      // squares of deviations: 506.25 + 156.25 + 4556.25 + 1056.25 = 6275
      assertEquals(Math.sqrt(6275.0 / 3), ans.getFloat(), 1e-3);
    }
  }

  @Test
  public void summaryForIpv6Client() throws Exception
  {
    Socket s;
    try {
      s = connect(InetAddress.getByName("::1"));
    }
    catch (IOException ex) {
      // This marks the test as skipped when ::1 cannot be reached.
      assumeNoException(ex); // no IPv6 here
      return;
    }
    try (s) {
      ByteBuffer ans = summary(s, RECORDS);
      byte addr[] = new byte[16];
      ans.get(addr);
      assertEquals(InetAddress.getByName("::1"), InetAddress.getByAddress(addr));
      assertEquals((short) s.getLocalPort(), ans.getShort());
    }
  }

  @Test
  public void errorListAfterErrorsRequest() throws Exception
  {
    try (Socket s = connect()) {
      summary(s, RECORDS);
      new DataOutputStream(s.getOutputStream()).write("ERRORS".getBytes("US-ASCII"));
      DataInputStream i = new DataInputStream(s.getInputStream());
      assertEquals("ERRORS", text(i, 6));
      // These are the records whose score lies outside 0 to 100, in sending order, followed by the
      // -1, -1 terminator.
      int expected[] = {3, 110, 5, -1, 7, -5, -1, -1};
      for (int r = 0; r < expected.length; r += 2) {
        assertEquals(expected[r], i.readInt());
        assertEquals(expected[r + 1], i.readShort());
      }
    }
  }

  @Test
  public void noErrorListForOtherRequest() throws Exception
  {
    try (Socket s = connect()) {
      summary(s, RECORDS);
      s.getOutputStream().write("NOLIST".getBytes("US-ASCII"));
      // Any other request gets no reply, and read returns -1 once the server closes the
      // connection.
      assertEquals(-1, s.getInputStream().read());
    }
  }
}
