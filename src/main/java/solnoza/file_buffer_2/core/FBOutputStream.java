/*
 * OutputStream that delegates each method, when called, to a function in the Clojure namespace
 * solnoza.file-buffer.core, passing this first. Unbound functions fall back to OutputStream
 * behaviour where it exists; write(int), getTotalBytes, isClosed and the constructor throw
 * UnsupportedOperationException instead. The constructor hands its buffer, storage segment and two
 * atoms to fbos-init and keeps part of the result in state.
 */
package solnoza.file_buffer_2.core;

import clojure.lang.Atom;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.OutputStream;

import solnoza.file_buffer.core.BufferSegment;

public class FBOutputStream extends OutputStream{

   private static final Var initVar;
   private static final Var isClosedVar;
   private static final Var getTotalBytesVar;
   private static final Var writeVar;
   private static final Var flushVar;
   private static final Var closeVar;
   private static final Var equalsVar;
   private static final Var toStringVar;
   private static final Var hashCodeVar;
   private static final Var cloneVar;
   private static final Var writeIntVar;
   private static final Var writeBytesVar;
   private static final Var writeBytesOffsetVar;

  static {
   // Loads the same resource as FBInputStream; clojure.core/load evaluates it again on each call,
   // so initializing each class re-runs its definitions.
   RT.var("clojure.core", "load").invoke("/solnoza/file_buffer/core");
   
   initVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-init");
   isClosedVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-isClosed");
   getTotalBytesVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-getTotalBytes");
   writeVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-write");
   flushVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-flush");
   closeVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-close");
   equalsVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-equals");
   toStringVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-toString");
   hashCodeVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-hashCode");
   cloneVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-clone");
   writeIntVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-write-int");
   writeBytesVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-write-byte<>");
   // Names ending in byte<> and byte<>-int-int select a function per write overload, tried before
   // the shared fbos-write.
   writeBytesOffsetVar = Var.internPrivate("solnoza.file-buffer.core", "fbos-write-byte<>-int-int");
  }

   public final Object state;

    public FBOutputStream (Object buf, BufferSegment storage, Atom write_ptr, Atom counter) {
        IFn f = (IFn) (initVar.isBound() ? initVar.get() : null);
        if ( f == null) {
           throw new UnsupportedOperationException
              ("solnoza.file-buffer.core/fbos-init not defined");
        }
        // Only element 1 of fbos-init's result is kept; a result with fewer than two items makes
        // RT.nth throw.
        state = RT.nth(f.invoke(buf, storage, write_ptr, counter), 1);
    } 

   public Object clone () {
      try {
         IFn f = (IFn) (cloneVar.isBound() ? cloneVar.get() : null);
       
         // OutputStream is not Cloneable, so the fallback throws CloneNotSupportedException,
         // passed on by rethrow.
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
   
   public void close() {
      try {
         IFn f = (IFn) (closeVar.isBound() ? closeVar.get() : null);
      
         // OutputStream.close and flush do nothing, so these fallbacks release nothing.
         if ( f != null)
            f.invoke(this);
         else
            super.close();
      }
      catch (Throwable t) {rethrow(t);}
   }
   
   
   public void flush() {
       try {
         IFn f = (IFn) (flushVar.isBound() ? flushVar.get() : null);
      
         if (f != null)
            f.invoke(this);
         else
            super.flush();
      }
      catch (Throwable t) {rethrow(t);}
   }

   public void write(int b) {
      try {
         IFn f = (IFn) (writeIntVar.isBound() ? writeIntVar.get() : null);
      
         // b is boxed as an Integer, while write(byte[]) calls the same fbos-write with a byte
         // array, so a shared fbos-write must tell the two apart by type.
         f = f != null ? f : (IFn) (writeVar.isBound() ? writeVar.get() : null);
      
         // No superclass fallback exists because OutputStream.write(int) is abstract.
         if ( f != null)
            f.invoke(this, b);
         else
            throw new UnsupportedOperationException
               ("write (solnoza.file-buffer.core/fbos-write not defined?)");
      }
      catch (Throwable t) {rethrow(t);}
   }

   public void write(byte[] bytes) {   
      try {
         IFn f = (IFn) (writeBytesVar.isBound() ? writeBytesVar.get() : null);
      
         f = f != null ? f : (IFn) (writeVar.isBound() ? writeVar.get() : null);
      
         // The OutputStream fallback calls write(bytes, 0, bytes.length), re-entering this class.
         if (f != null)
            f.invoke(this, bytes);
         else
            super.write(bytes);
      }
      catch (Throwable t) {rethrow(t);}
   }

   public void write(byte[] bytes, int off, int len) {
      try {
         IFn f = (IFn) (writeBytesOffsetVar.isBound() ? writeBytesOffsetVar.get() : null);
      
         f = f != null ? f : (IFn) (writeVar.isBound() ? writeVar.get() : null);
      
         // The OutputStream fallback loops over write(int), so with only fbos-write-int bound,
         // block writes go byte by byte.
         if ( f != null)
            f.invoke(this, bytes, off, len);
         else
            super.write(bytes, off, len);
      }
      catch (Throwable t) {rethrow(t);}
   }
   
   /**
    * Not wrapped in try, since IFn.invoke declares no checked exceptions.
    */
   public Long getTotalBytes() {
      IFn f = (IFn) (getTotalBytesVar.isBound() ? getTotalBytesVar.get() : null);
      
      // The result must be a Long or nil; another Number type fails the cast.
      if (f != null)
         return (Long) f.invoke(this);
         
      throw new UnsupportedOperationException
         ("getTotalBytes (solnoza.file-buffer.core/fbos-getTotalBytes not defined?)");
   }
   
   public Boolean isClosed() {
      IFn f = (IFn) (isClosedVar.isBound() ? isClosedVar.get() : null);
      
      // Returns the function's result as a Boolean, so nil comes back as null rather than false.
      if (f != null)
         return (Boolean) f.invoke(this);
         
      throw new UnsupportedOperationException
         ("isClosed (solnoza.file-buffer.core/fbos-isClosed not defined?)");
   }

  // rethrows any throwable, checked ones included, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
     // Any cast here is unchecked at run time, so a checked IOException from a Clojure function
     // propagates from write or flush unchanged.
     throw (T) t;
  }      
}
