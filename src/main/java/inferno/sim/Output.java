/*
 * Static helpers that open buffered binary or UTF-8 text streams over either a file name or a
 * SerializedOutputStream. close reports IOExceptions by printing them instead of throwing them.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class Output {
  public static OutputStream createStream(String fileName) throws FileNotFoundException {
    // Buffering means data reaches the file only on flush or close.
    return new BufferedOutputStream(new FileOutputStream(fileName));
  }
  public static OutputStream createStream(SerializedOutputStream out) throws FileNotFoundException {
    return new BufferedOutputStream(out.stream());
  }
  public static DataOutputStream openBinStream(SerializedOutputStream out) throws FileNotFoundException {
    return new DataOutputStream(createStream(out));
  }

  public static DataOutputStream openBinStream(String fileName) throws FileNotFoundException {
    return new DataOutputStream(createStream(fileName));
  }
  public static PrintStream openTxtStream(SerializedOutputStream out) throws FileNotFoundException {
    try {
      // If UTF-8 is not supported, the fallback opens a fresh stream using the platform default
      // charset.
      return new PrintStream(createStream(out), false, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return new PrintStream(createStream(out));
    }
  }
  public static PrintStream openTxtStream(String fileName) throws FileNotFoundException {
    try {
      return new PrintStream(createStream(fileName), false, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return new PrintStream(createStream(fileName));
    }
  }
  /**
   * A failure to close is printed and swallowed, so callers cannot tell whether buffered data was
   * written.
   */
  public static void close(Closeable stream) {
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
