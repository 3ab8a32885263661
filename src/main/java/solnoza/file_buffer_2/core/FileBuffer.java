/*
 * Object whose constructor and methods each call a function in the Clojure namespace
 * solnoza.file-buffer.core, looked up when called, passing this first. fb-init receives the
 * threshold and maximum size and supplies state; the stream getters return whatever
 * fb-getInputStream and fb-getOutputStream build, cast to the java.io types. Only clone, hashCode,
 * toString and equals fall back to Object when their function is unbound; the rest throw
 * UnsupportedOperationException.
 */
package solnoza.file_buffer_2.core;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.InputStream;
import java.io.OutputStream;

public class FileBuffer {

   private static final Var initVar;
   private static final Var getTotalBytesVar;
   private static final Var isClosedVar;
   private static final Var getInputStreamVar;
   private static final Var getOutputStreamVar;
   private static final Var getThresholdVar;
   private static final Var equalsVar;
   private static final Var toStringVar;
   private static final Var hashCodeVar;
   private static final Var cloneVar;

   static {
      // Must run before the vars below are read, so fb- functions defined by the file are bound
      // when first looked up.
      RT.var("clojure.core", "load").invoke("/solnoza/file_buffer/core");

      initVar = Var.internPrivate("solnoza.file-buffer.core", "fb-init");
      getTotalBytesVar = Var.internPrivate("solnoza.file-buffer.core", "fb-getTotalBytes");
      isClosedVar = Var.internPrivate("solnoza.file-buffer.core", "fb-isClosed");
      getInputStreamVar = Var.internPrivate("solnoza.file-buffer.core", "fb-getInputStream");
      getOutputStreamVar = Var.internPrivate("solnoza.file-buffer.core", "fb-getOutputStream");
      getThresholdVar = Var.internPrivate("solnoza.file-buffer.core", "fb-getThreshold");
      equalsVar = Var.internPrivate("solnoza.file-buffer.core", "fb-equals");
      toStringVar = Var.internPrivate("solnoza.file-buffer.core", "fb-toString");
      hashCodeVar = Var.internPrivate("solnoza.file-buffer.core", "fb-hashCode");
      cloneVar = Var.internPrivate("solnoza.file-buffer.core", "fb-clone");
   }

   /**
    * Element 1 of fb-init's result, set once; nothing in this class reads it.
    */
   public final Object state;


   /**
    * threshold and maxsize are passed on unchecked; null or negative values reach fb-init as
    * given.
    */
   public FileBuffer (Long threshold, Long maxsize) {
      IFn f = (IFn) (initVar.isBound() ? initVar.get() : null);
      if ( f == null) {
         throw new UnsupportedOperationException
            ("solnoza.file-buffer.core/fb-init not defined");
      }
      // fb-init must return at least two items, e.g. [[] st] stores st; element 0 is ignored.
      state = RT.nth(f.invoke(threshold, maxsize), 1);
   }

   public Object clone () {
      try {
         IFn f = (IFn) (cloneVar.isBound() ? cloneVar.get() : null);
         // FileBuffer is not Cloneable, so without fb-clone Object.clone throws
         // CloneNotSupportedException, which rethrow lets through undeclared.
         return f != null ? f.invoke(this) : super.clone();
      }
      catch (Throwable t) {rethrow(t); return null;}
   }

   public int hashCode () {
      IFn f = (IFn) (hashCodeVar.isBound() ? hashCodeVar.get() : null);
      return f != null ? ((Number) f.invoke(this)).intValue() : super.hashCode();
   }

   public String toString () {
      IFn f = (IFn) (toStringVar.isBound() ? toStringVar.get() : null);
      return f != null ? (String) f.invoke(this) : super.toString();
   }   
   
   public boolean equals(Object other) {
      IFn f = (IFn) (equalsVar.isBound() ? equalsVar.get() : null);
      return f != null ? (Boolean) f.invoke(this, other) : super.equals(other);
   } 
   
   public Long getThreshold() {
      // Returns the function's result cast to Long; nil comes back as null and a non-Long Number
      // fails the cast.
      IFn f = (IFn) (getThresholdVar.isBound() ? getThresholdVar.get() : null);
      if ( f != null)
         return (Long) f.invoke(this);   
      throw new UnsupportedOperationException
         ("getThreshold (solnoza.file-buffer.core/fb-getThreshold not defined?)");
   }
      
   public OutputStream getOutputStream() {
      IFn f = (IFn) (getOutputStreamVar.isBound() ? getOutputStreamVar.get() : null);
      // The returned object need only be some OutputStream; nothing here requires it to be an
      // FBOutputStream.
      if ( f != null)
         return (OutputStream) f.invoke(this);
      throw new UnsupportedOperationException
         ("getOutputStream (solnoza.file-buffer.core/fb-getOutputStream not defined?)");
   }


   public InputStream getInputStream() {
      IFn f = (IFn) (getInputStreamVar.isBound() ? getInputStreamVar.get() : null);
      // Likewise any InputStream is accepted; a non-stream result fails with ClassCastException.
      if ( f != null)
         return (InputStream) f.invoke(this);
      throw new UnsupportedOperationException
         ("getInputStream (solnoza.file-buffer.core/fb-getInputStream not defined?)");
   }

   public Boolean isClosed() {
      IFn f = (IFn) (isClosedVar.isBound() ? isClosedVar.get() : null);
      if ( f != null)
         return (Boolean) f.invoke(this);
      throw new UnsupportedOperationException
         ("isClosed (solnoza.file-buffer.core/fb-isClosed not defined?)");
   }

   public Long getTotalBytes() {
      IFn f = (IFn) (getTotalBytesVar.isBound() ? getTotalBytesVar.get() : null);
      if ( f != null)
         return (Long) f.invoke(this);
      throw new UnsupportedOperationException
         ("getTotalBytes (solnoza.file-buffer.core/fb-getTotalBytes not defined?)");
   }

  // rethrows any throwable, checked ones included, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
     // Erasure leaves the cast unchecked, so the throwable escapes with its original class.
     throw (T) t;
  }
}
