/*
 * JUnit tests of FileBuffer, checked only through its public streams and getters. They cover
 * stream identity, how writes spill from memory segments into a temp file, unsigned reads with
 * skip and available, and reading on another thread that blocks until woken. They also check that
 * closing both streams closes the buffer and deletes its file.
 */
package solnoza.file_buffer_2.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class FileBufferTest {

   @Test
   public void createsTheBufferWithItsTwoStreams() {
      FileBuffer fb = new FileBuffer(10L, 4L);
      assertEquals(Long.valueOf(10), fb.getThreshold());
      assertSame(fb.getOutputStream(), fb.getOutputStream());
      assertSame(fb.getInputStream(), fb.getInputStream());
      assertFalse(fb.isClosed());
   }

   // threshold 10, maxsize 4: segments of 4, 4 and 2 bytes, then the file
   @Test
   public void writesAcrossMemorySegmentsIntoTheFileAndReadsBackInOneCall() throws Exception {
      // Listing temp files before and after construction leaves only the files the constructor
      // created.
      List<File> before = tempFiles();
      FileBuffer fb = new FileBuffer(10L, 4L);
      List<File> file = tempFiles();
      file.removeAll(before);
      OutputStream out = fb.getOutputStream();
      out.write(1);
      out.write(new byte[] {2, 3, 4, 5, 6});
      // Offset 1 and length 8 write bytes 7 to 14 and drop the zero padding, so the total is 1 + 5
      // + 8 = 14.
      out.write(new byte[] {0, 7, 8, 9, 10, 11, 12, 13, 14, 0}, 1, 8);
      assertEquals(Long.valueOf(14), ((FBOutputStream) out).getTotalBytes());
      assertEquals(Long.valueOf(14), fb.getTotalBytes());
      // Bytes 1 to 10 stay in memory in segments of 4, 4 and 2, so only bytes 11 to 14 land in the
      // file.
      assertEquals(4, file.get(0).length());

      byte[] b = new byte[20];
      assertEquals(14, fb.getInputStream().read(b, 1, 19));
      assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
                        Arrays.copyOfRange(b, 1, 15));
   }

   @Test
   public void readsBytesAsUnsignedSkipsAndEndsWithMinusOne() throws Exception {
      FileBuffer fb = new FileBuffer(2L, 2L);
      fb.getOutputStream().write(new byte[] {(byte) 0xFF, 1, 2, 3, 4});
      fb.getOutputStream().close();
      InputStream in = fb.getInputStream();
      // 0xFF must come back as 255, since -1 would mean end of stream.
      assertEquals(255, in.read());
      // Skips bytes 1 and 2, leaving 3 and 4, so b[1] is 4.
      assertEquals(2, in.skip(2));
      assertEquals(2, in.available());
      byte[] b = new byte[4];
      assertEquals(2, in.read(b));
      assertEquals(4, b[1]);
      assertEquals(0, in.available());
      // A zero-length read returns 0 even when no bytes are left.
      assertEquals(0, in.read(b, 0, 0));
      assertEquals(-1, in.read(b));
   }

   @Test(timeout = 10000)
   public void readerOnAnotherThreadGetsEveryByteThenMinusOne() throws Exception {
      FileBuffer fb = new FileBuffer(16L, 4L);
      InputStream in = fb.getInputStream();
      FutureTask<byte[]> reader = new FutureTask<>(() -> {
         ByteArrayOutputStream got = new ByteArrayOutputStream();
         // A 5-byte read buffer against 7-byte writes and 4-byte segments makes reads cross
         // segment boundaries.
         byte[] b = new byte[5];
         for (int n; (n = in.read(b)) != -1; )
            got.write(b, 0, n);
         return got.toByteArray();
      });
      new Thread(reader).start();

      byte[] data = new byte[5000];
      for (int i = 0; i < data.length; i++)
         data[i] = (byte) (i * 31);
      OutputStream out = fb.getOutputStream();
      for (int off = 0; off < data.length; off += 7)
         out.write(data, off, Math.min(7, data.length - off));
      out.close();

      assertArrayEquals(data, reader.get());
      assertEquals(-1, in.read());
   }

   @Test(timeout = 10000)
   public void blockedReaderIsWokenByAWriteAndByTheClose() throws Exception {
      FileBuffer fb = new FileBuffer(4L, 4L);
      FBOutputStream out = (FBOutputStream) fb.getOutputStream();
      // The reader blocks on an empty buffer; one written byte wakes it with 7, and close wakes
      // the next read with -1.
      assertEquals(7, readWhileBlocked(fb.getInputStream(), () -> out.write(7)));
      assertEquals(-1, readWhileBlocked(fb.getInputStream(), out::close));
   }

   private static int readWhileBlocked(InputStream in, Runnable wake) throws Exception {
      FutureTask<Integer> reader = new FutureTask<>(in::read);
      Thread t = new Thread(reader);
      t.start();
      // Polls until the reader is parked in WAITING, so wake runs only after read has blocked.
      while (t.getState() != Thread.State.WAITING)
         Thread.sleep(5);
      wake.run();
      return reader.get();
   }

   @Test
   public void closingBothStreamsClosesTheBufferAndDeletesItsFile() throws Exception {
      int before = tempFiles().size();
      // Threshold 0 sends all 100 bytes to the file, which already exists once the constructor
      // returns.
      FileBuffer fb = new FileBuffer(0L, 4L);
      assertEquals(before + 1, tempFiles().size());
      fb.getOutputStream().write(new byte[100]);

      fb.getOutputStream().close();
      assertTrue(((FBOutputStream) fb.getOutputStream()).isClosed());
      // Closing only the output leaves the buffer open, so the 100 bytes can still be read.
      assertFalse(fb.isClosed());
      assertEquals(100, fb.getInputStream().read(new byte[200]));
      fb.getInputStream().close();
      assertTrue(fb.isClosed());
      assertEquals(before, tempFiles().size());
   }

   private static List<File> tempFiles() {
      return new ArrayList<>(Arrays.asList(new File(System.getProperty("java.io.tmpdir"))
         .listFiles((dir, name) -> name.startsWith("file-buffer"))));
   }
}
