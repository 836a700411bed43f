import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Gowing02s extends Thread
{
  public static int PORT = 8001;
  public static int BACKLOG = 5;
  private static String MSG01 = "COURSEID";
  private static String MSG02 = "MAX SCORE";
  private static String MSG03 = "BEGIN";
  private static String MSG04 = "ERRORS";
  static Lock L = new ReentrantLock();
  Socket clsock;

  public Gowing02s(Socket clsock)
  {
    this.clsock = clsock;
  }

  public static void main(String args[])
  {
    try {
      Socket cl;
     
      /*
       * Create the socket thru which we will listen for connection
       * requests. After we have a Socket from accept(), it will be
       * assigned to cl (for client) for communicating with the client.
       */
      ServerSocket sock = new ServerSocket(PORT, BACKLOG);

      while (true) {
        cl = sock.accept();
        Gowing02s server = new Gowing02s(cl);
        server.setDaemon(true);
	server.start();
      }
    }
    catch (Exception ex) {
      System.err.println(ex);
      System.exit(1);
    }
  }

  private static byte[] stringToAscii(String string)
    throws UnsupportedEncodingException
  {
    return string.getBytes("US-ASCII");
  }

  public void run()
  {
    short total = 0;
    short min = Short.MAX_VALUE;
    short max = Short.MIN_VALUE;
    float ave = 0, dev;
    Vector<Short> score_ints = new Vector<Short>();
    Vector<AbstractMap.SimpleEntry> score_errors =
      new Vector<AbstractMap.SimpleEntry>();

    try {
      //Report the connection
      InetAddress remote = clsock.getInetAddress();
      // The shared lock keeps this line from mixing with output from other threads that also take
      // it.
      L.lock();
      System.out.printf("Connection received from %s:%d%n",
			remote.getHostAddress(),
			clsock.getPort());
      L.unlock();

      /*
       * Create and initialize i/o streams
       */
      DataInputStream i =
	new DataInputStream(clsock.getInputStream());

      DataOutputStream o =
	new DataOutputStream(clsock.getOutputStream());

      byte tmpbuf[];
      String tmpstr;

      tmpbuf = stringToAscii(MSG01);
      byte course[] = new byte[4];

      /*
       * Transmit the first message
       */
      o.write(tmpbuf);

      /*
       * Read the response.
       */
      i.readFully(course);
      tmpstr = asciiToString(course);

      short courseYear = i.readShort();
      short courseMonth = i.readShort();

      System.out.printf("Received %s %d %d%n",
			tmpstr,
			courseYear,
			courseMonth);

      /*
       * Send maxscore response here.
       */
      o.write(stringToAscii(MSG02));

      /*
       * Read the max score
       */
      short ms = i.readShort();

      System.out.printf("Received maxscore of %d%n",
			ms);

      o.write(stringToAscii(MSG03));

      int rSuid;
      short score;

      while(true){
        rSuid = i.readInt();
        score = i.readShort();

        System.out.printf("Score received %d %d%n",
			rSuid,
			score);

        if (score == -1) {
        // If score received is -1, then one of two things has happened:
        // 1) sentinel value => suid is -1
        // 2) student information => suid is a valid value
        // Either, add to total, check min
          if(rSuid == -1){
            System.out.println("Sentinel received");
            // it's a sentinel - break from loop and calculate everything
            break;
          }
          // it's a student - treat it as totally invalid
          total++;
          // A real student sent with score -1 counts toward the total and the error list, and
          // pulls min down to -1.
          score_errors.add(new AbstractMap.SimpleEntry(rSuid, score));
          if (score < min) {
            min = score;
          }
        }
        else {
          // score is a valid value and can be added to total
          total++;
          // record an error if score is negative or greater than max
          if ((score >=  0) && (score <= ms)) {
            // score is within range, add it to the valid list
            score_ints.add(score);

            // If no score lands here or in the -1 branch, min and max are sent as Short.MAX_VALUE
            // and Short.MIN_VALUE.
            if (score < min) {
              min = score;
            }
            if (score > max) {
              max = score;
            }
          }
          else {
            // score is outside acceptable range, add to error list
            score_errors.add(new AbstractMap.SimpleEntry(rSuid, score));
          }
        }
      }

      // Compute the average of the valid scores
      int n_valid = score_ints.size();
      for (int j=0; j < n_valid; j++) {
          ave += score_ints.elementAt(j); 
      }
      // With no valid scores this is 0/0, giving NaN rather than an exception.
      ave =  ave / n_valid;
      dev = stddev(score_ints);

      // Success! Create and send array of bytes


      byte araddr[] = remote.getAddress();
      // Ten bytes more than the fields need: address (4 for IPv4, 16 for IPv6), port 2, course
      // text 11, four shorts 8, two floats 8. For IPv4 that is 4+2+11+8+8 = 33.
      int bufsize = araddr.length + 2 + 11 + 2 + 2 + 2 + 2 + 8;
      ByteBuffer ans = ByteBuffer.allocate(bufsize);
      ans.order(ByteOrder.BIG_ENDIAN);

      ans.put(araddr);
      // Ports above 32767 go out as negative shorts with their bits unchanged, so reading them
      // unsigned recovers the port.
      ans.putShort((short ) clsock.getPort());
      // The text is 11 ASCII bytes only when the course code is 4 bytes and year and month print
      // as 4 and 2 digits, as in "ABCD2024-05". Wider values overflow the buffer at the put.
      String courseInfo = String.format("%s%04d-%02d", tmpstr, courseYear, courseMonth);
      ans.put(stringToAscii(courseInfo));

      ans.putShort(total);
      ans.putShort((short ) score_ints.size());
      ans.putShort(min);
      ans.putShort(max);
      // Only the two floats go little-endian; everything before them stays big-endian.
      ans.order(ByteOrder.LITTLE_ENDIAN);
      ans.putFloat(ave);
      ans.putFloat(dev);

      System.out.printf("Source: %s:%d%n", remote, clsock.getPort());
      System.out.printf("course: %s%n", courseInfo);
      System.out.printf("total: %d%nvalid: %d%n", total, score_ints.size());
      System.out.printf("min: %d%nmax: %d%n", min, max);
      System.out.printf("average: %.2f%ndev: %.2f%n", ave, dev);

      o.write(ans.array());

      // look for ERRORS stuff
      byte header[] = new byte[6];
      i.readFully(header);
      // Any other 6 bytes skip the error list and go straight to closing.
      if (new String(header).equals(MSG04)) {
        o.write(stringToAscii(MSG04));
        // Absolute puts leave the position at 0, so each array() call sends the same 6 bytes with
        // the new record.
        ByteBuffer tmpByteBuff = ByteBuffer.allocate(6);
        tmpByteBuff.order(ByteOrder.BIG_ENDIAN);
    
        for (AbstractMap.SimpleEntry tmp_entry: score_errors) {
          // write each record
          tmpByteBuff.putInt(0, ((Integer) tmp_entry.getKey()).intValue());
          tmpByteBuff.putShort(4, ((Short) tmp_entry.getValue()).shortValue());
          o.write(tmpByteBuff.array());
        }
        // write sentinel value here
        tmpByteBuff.putInt(0, -1);
        tmpByteBuff.putShort(4, (short) -1);
        o.write(tmpByteBuff.array());
      }

      

      L.lock();
      System.out.printf("Closing connection with %s:%d%n",
			remote.getHostAddress(),
			clsock.getPort());
      L.unlock();
      clsock.close();
      
    }
    catch (Exception ex) {
      L.lock();
      System.err.println(ex);
      L.unlock();
    }
  }

  public static String asciiToString(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return "";
    }
    char[] characters = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      characters[i] = (char)bytes[i];
    }
    return new String(characters);
  }

  private float stddev(Vector<Short> v)
  {
    float ave, var, sum;
    sum = 0;
    var = 0;
    final int n = v.size();

    /*
     * Starting with a vector of scores, compute the sum.
     */
    for (int i=0; i<n; ++i) {
      sum += v.elementAt(i);
    }

    ave = sum / n;

    /*
     * Now compute the sample variance
     */
    for (int i=0; i<n; ++i) {
      float d = v.elementAt(i) - ave;
      var += d * d;
    }

    // Sample variance divides by n-1, so a single score gives 0/0 = NaN. For scores 2 and 4: mean
    // 3, var (1+1)/1 = 2, dev about 1.414.
    var /= (n-1);
    
    /*
     * Return the sample standard deviation
     */
    return (float ) Math.sqrt(var);
  }
    
  
}
