import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class SMIDlet extends MIDlet
{
  /* Static objects */
  public static Display display;
  public static StrategyGameCanvas canvas;
  public static boolean ready, finished;

  static {
	  System.gc();
  }

  public SMIDlet()
  {
    ready = true;
    finished = false;
  }

  /* Called when game begins */
  protected void startApp()
  {
	display = Display.getDisplay(this);
	canvas = new StrategyGameCanvas(this);
	// Polls every 200 ms until both flags allow exit, then shuts down.
	while(!finished || !ready) {
		try {
		  Thread.sleep(200);
		} catch (Exception e) { };
	}
	destroyApp(true);
  }

  /* Called when game concludes */
  protected void destroyApp(boolean unconditional)
  {
    display.setCurrent(null);
    canvas = null;
	notifyDestroyed();
  }

  protected void pauseApp() { }

  /* Answers a request by the canvas to change the screen being shown */
  public static void setScreen(int screen)
  {
    switch (screen)
    {
      case 1:
        canvas.gameState = 60;
        break;

      case 2:
        canvas.lastUpdateTime = 1000L;
        canvas.gameState = 61;
        break;

      case 3:
        canvas.lastUpdateTime = 1000L;
        canvas.gameState = 62;
        break;

      case 4:
        canvas.lastUpdateTime = 1000L;
        canvas.gameState = 64;
        break;

      /* Otherwise load the title image if needed */
      default:
        // The title image is loaded only once and then reused.
        if (canvas.backgroundImage == null)
          canvas.backgroundImage =
            canvas.loadImage("/title.png");
        canvas.gameState = 2;
        break;
    }
    display.setCurrent(canvas);
  }

  /* Wraps a message at the default text width */
  public static void showMessage(String s)
  {
    wrapText(s, 161);
  }

  /* Splits text into lines that fit the given width */
  public static void wrapText(String s, int w)
  {
    StrategyGameCanvas.textLines = null;
    StrategyGameCanvas.textLines = new Vector<String>();

    int lineEnd;
    String line;
    while((lineEnd = measureLineBreak(s, StrategyGameCanvas.currentFont,
    		w, false)) != 0) {
      // A line ended by '\n' is stored without it.
      if (s.charAt(lineEnd-1) == '\n')
      {
        line = s.substring(0, lineEnd-1);
      }
      else
      {
        line = s.substring(0, lineEnd);
      }
      StrategyGameCanvas.textLines.addElement(line);
      s = s.substring(lineEnd, s.length());
    }
    // The text left after the last break becomes the final line, which may be empty.
    StrategyGameCanvas.textLines.addElement(s);
    return;
  }

  /* Returns the length of the first line of text that fits within width
   * pixels, a line feed included, or 0 if the whole text fits. With
   * wordwrap, the break moves back to the last non-word character.
   */
  public static int measureLineBreak(String line, Font font, int width,
      boolean wordwrap){
    int pixels = 0;
    int charWidth = 0;
    int lineWidth = width;
    int wordBreak = 0;
    for(int i = 0; i < line.length(); i++) {
      if (line.charAt(i) == '\n')
      {
        if (i == 0)
          return (wordBreak+1);
        // wordBreak is i-1 here, so this returns i+1 and the line includes its '\n'; e.g. "ab\ncd"
        // gives 3.
        return (wordBreak+2);
      }
      charWidth = font.charWidth(line.charAt(i));
      pixels = pixels + charWidth;
      if((pixels ) > lineWidth) {
    	  if(wordwrap){
    	      // Moves the break back to just after the last character below '0' or at or above
    	      // 128. If none is found, the break stays where it was.
    	      for(int j=wordBreak; j>=0; j--){
    	      char ch = line.charAt(j);
    	      if( (ch < '0' || ch >= 128 ) ) {
    	          wordBreak = j;
    	          break;
    	        }
    	      }
    	  }
    	  // Without wordwrap this returns i, so characters 0..i-1 fit. If the first character
    	  // alone is too wide, 1 is still returned so callers always make progress.
    	  return (wordBreak+1);
      }
      wordBreak = i;
    }
    return 0;
  }

  /* Reads a Unicode string terminated with zero character. It reads two bytes
   * from the buffer at a time and starts at the "start" buffer index, and
   * ends at the "end" index
   */
  public static String readUnicodeString(byte[] buffer, int start, int end)
  {
    /* Go through bytes in buffer, and set them to the string buffer until the
     * null character
     */
    StringBuffer sb = new StringBuffer();
    // end is inclusive and buffer[i+1] is read too, so end+1 must be a valid index.
    for (int i = start; i <= end; i += 2)
    {
      /* Stop reading when terminating Unicode (zero) character is reached */
      if ((buffer[i] == 0) && (buffer[i+1] == 0))
        break;

      /* Otherwise read bytes into buffer */
      sb.append((char)((0xFF & buffer[i])|((buffer[i+1]<<8))));
    }
    return(new String(sb));
  }

  /* Encodes a string as little-endian UTF-16 bytes */
  public static byte[] toUtf16Bytes(String s) {
	  int strLen = s.length();
	  // Two bytes per char, with no BOM and no terminator.
	  byte[] bytes16 = new byte[strLen<<1];
	  for(int i = 0, j = 0; i < strLen; i++) {
		  char c = s.charAt(i);
		  bytes16[j++] = (byte)(c & 0x00ff);
		  bytes16[j++] = (byte)(c >> 8);
	  }
	  return bytes16;
  }

  /* Convert an integer into a little-endian series of bytes for store */
  public static void writeInt(byte[] buffer, int offset, int value)
  {
    /* Write the 32-bit value byte-by-byte, least significant byte first */
    buffer[offset] = (byte)(value & 0xFF);
    buffer[offset+1] = (byte)(value >> 8 & 0xFF);
    buffer[offset+2] = (byte)(value >> 16 & 0xFF);
    // No mask is needed because the byte cast keeps the low 8 bits.
    buffer[offset+3] = (byte)(value >> 24);
  }

  /* Read 32-bit integer value from little-endian bytes in buffer */
  public static int readInt(byte[] buffer, int offset)
  {
    /* Read from the least significant byte and scale upwards */
    int firstByte = buffer[offset];
    // Adding 256 undoes the sign extension of byte; e.g. bytes 0x78, 0x56, 0x34, 0x12 give
    // 0x12345678.
    if (firstByte < 0) firstByte += 256;

    int secondByte = buffer[offset+1];
    if (secondByte < 0) secondByte += 256;

    int thirdByte = buffer[offset+2];
    if (thirdByte < 0) thirdByte += 256;

    int fourthByte = buffer[offset+3];
    if (fourthByte < 0) fourthByte += 256;

    return(firstByte + (secondByte << 8) + (thirdByte << 16)
      + (fourthByte << 24));
  }

  private InputStream input;
  private int encoding;
  private int position;
  public String text;

  public void open(InputStream in, String enc)
      throws UnsupportedEncodingException {
    input = in;
    if ("UTF8".equals(enc)) {
      encoding = 0x0A;
    } else if ("Unicode".equals(enc)) {
      encoding = 0x14;
    } else {
      throw new UnsupportedEncodingException(enc);
    }
    // Clearing text makes the next read load from the new stream.
    text = null;
    position = 0;
  }

  public String readLine() throws IOException {
    if (text == null) {
      loadText();
    }
    if (position >= text.length()) {
      return null;
    }
    int i = text.indexOf('\n', position);
    if (i == -1) {
      int old = position;
      position = text.length();
      return text.substring(old);
    } else {
      String s = text.substring(position, i);
      position = i + 1;

      // Drops the '\r' of a CRLF ending, so both line endings give the same lines.
      if (s.endsWith("\r")) {
        return s.substring(0, s.length() - 1);
      } else {
        return s;
      }
    }
  }

  public String readAll() throws IOException {
    String s;

    if (text == null) {
      loadText();
    }
    if (position >= text.length()) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    while ((s = readLine()) != null)
    {
      // Empty lines are dropped, and each kept line ends with '\n'.
      if (!s.equals(""))
      {
        sb.append(s);
        sb.append('\n');
      }
    }
    return(sb.toString());
  }

  public int read(char chs[], int off, int len) throws IOException {
    if (text == null) {
      loadText();
    }
    // len is clamped to the characters left, so at end of text this returns 0, not -1.
    if (len > (text.length() - position)) {
      len = text.length() - position;
    }
    text.getChars(position, position + len, chs, off);
    position += len;
    return len;
  }

  public void close() throws IOException {
    input.close();
  }

  public void loadText() throws IOException {
   try {
     byte[] buffer = new byte[4096];
     ByteArrayOutputStream baos = new ByteArrayOutputStream();

     /* Reserve two bytes for the length header that readUTF expects */
     baos.write(0);
     baos.write(0);

     int length = input.read(buffer);
     while (length > 0) {
      baos.write(buffer, 0, length);
      length = input.read(buffer);
    }
     baos.close();

     byte[] data = baos.toByteArray();
     // readUTF expects a big-endian 16-bit count of the bytes that follow, so the header holds the
     // payload length, e.g. 300 bytes read gives 0x01, 0x2C.
     data[0] = (byte)((data.length - 2 & 0x0000ff00) >> 8);
     data[1] = (byte)(data.length - 2);

     switch (encoding) {
     case 0x0A:
       DataInputStream dis
        = new DataInputStream(new ByteArrayInputStream(data));
       text = dis.readUTF();
       dis.close();
       break;
     case 0x14:
       StringBuffer str = new StringBuffer();

       int first = 0, second = 1;
       // The first two payload bytes are read big-endian. U+FEFF means big-endian with a BOM and
       // U+FFFE means little-endian, so the byte order is swapped. Anything else is kept as the
       // first character. Fewer than two bytes count as a BOM alone, so the text is empty.
       char r = (char)(data.length < 4 ? 0xfeff : ((data[2] << 8) & 0xff00) | (data[3] & 0xff));
       switch (r) {
       case 0xfeff:
         break;
       case 0xfffe:
         first = 1;
         second = 0;
         break;
       default:
         str.append(r);
         break;
       }
       // Starts at 4 because bytes 2 and 3 were already handled as the BOM check. A last odd byte
       // is dropped.
       for (int i = 4; i + 1 < data.length; i += 2) {
         r = (char)(((data[i + first] << 8) & 0xff00) | (data[i + second] & 0xff));
         str.append(r);
       }
       text = str.toString();
  System.out.println("str is "+text);
       break;
     default:
       break;
     }
     // Drops a leading U+FEFF, which is how a UTF-8 BOM decodes.
     if (text.length() > 0 && 0xfeff == text.charAt(0)) {
       text = text.substring(1);
     }
   } catch (Exception e) { System.out.println("e is "+e.toString()); }
 }
}
