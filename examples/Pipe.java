/*
 * Copies standard input to standard output through a FileBuffer. A second thread pumps standard
 * input into the buffer's output stream while the main thread drains the buffer's input stream.
 * Afterwards it reports the byte total and closed state on standard error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import solnoza.file_buffer_2.core.FileBuffer;

// Copies standard input to standard output through one FileBuffer:
// java -cp ... examples/Pipe.java THRESHOLD MAXSIZE < FILE
public class Pipe {

   public static void main(String[] args) throws IOException {
      FileBuffer fb = new FileBuffer(Long.valueOf(args[0]), Long.valueOf(args[1]));

      new Thread(() -> {
         // Closing the output stream through try-with-resources is what lets the main thread's
         // transferTo see end of stream and return.
         try (OutputStream out = fb.getOutputStream()) {
            System.in.transferTo(out);
         }
         catch (IOException e) {throw new UncheckedIOException(e);}
      }).start();

      InputStream in = fb.getInputStream();
      in.transferTo(System.out);
      System.out.flush();
      in.close();
      System.err.println(fb.getTotalBytes() + " bytes, closed: " + fb.isClosed());
   }
}
