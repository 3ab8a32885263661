/*
 * InputStream whose methods each look up a function in the Clojure namespace
 * solnoza.file-buffer.core when called and invoke it with this as the first argument. When a
 * function is unbound, the method falls back to InputStream behaviour, except read() and the
 * constructor, which throw UnsupportedOperationException. The constructor passes its buffer,
 * storage segment and two atoms to fbis-init and keeps part of the result in state.
 */
package solnoza.file_buffer_2.core;

import clojure.lang.Atom;
import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.InputStream;

import solnoza.file_buffer.core.BufferSegment;

public class FBInputStream extends InputStream {

   /**
    * Resolved once at class initialization, but each binding is read on every call, so redefining
    * a function changes instances that already exist.
    */
   private static final Var initVar;
   private static final Var skipVar;
   private static final Var toStringVar;
   private static final Var readVar;
   private static final Var resetVar;
   private static final Var markSupportedVar;
   private static final Var closeVar;
   private static final Var cloneVar;
   private static final Var hashCodeVar;
   private static final Var markVar;
   private static final Var availableVar;
   private static final Var equalsVar;
   private static final Var readVoidVar;
   private static final Var readBytesVar;
   private static final Var readBytesOffsetVar;
   static {
      // Evaluates the source at this classpath path before interning, so functions the file
      // defines are bound when first looked up.
      RT.var("clojure.core", "load").invoke("/solnoza/file_buffer/core");

      // internPrivate finds or creates each var, so a name the file never defines yields an
      // unbound var here instead of an error.
      initVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-init");
      skipVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-skip");
      toStringVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-toString");
      readVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-read");
      resetVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-reset");
      markSupportedVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-markSupported");
      closeVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-close");
      cloneVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-clone");
      hashCodeVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-hashCode");
      markVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-mark");
      availableVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-available");
      equalsVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-equals");
      readVoidVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-read-void");
      readBytesVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-read-byte<>");
      readBytesOffsetVar = Var.internPrivate("solnoza.file-buffer.core", "fbis-read-byte<>-int-int");
   }

   /**
    * Set once from fbis-init; this class only stores it.
    */
   public final Object state;


    public FBInputStream (Object buf, BufferSegment storage, Atom read_ptr, Atom counter) {
        IFn f = (IFn) (initVar.isBound() ? initVar.get() : null);
        if ( f == null) {
           throw new UnsupportedOperationException
              ("solnoza.file-buffer.core/fbis-init not defined");
        }
        // RT.nth takes index 1, so fbis-init must return at least two items: [[] st] leaves state
        // as st, and element 0 is ignored.
        state = RT.nth(f.invoke(buf, storage, read_ptr, counter), 1);
    }

   public void mark (int readlimit) {        
      IFn f = (IFn) (markVar.isBound() ? markVar.get() : null);
      if ( f != null) 
         f.invoke(this, readlimit);
      else
         super.mark(readlimit);
   }    

   public boolean markSupported () {
      IFn f = (IFn) (markSupportedVar.isBound() ? markSupportedVar.get() : null);
      // The result is cast to Boolean, so the function must return a real Boolean; nil fails on
      // unboxing.
      return f != null ? (Boolean) f.invoke(this) : super.markSupported();
   }
   
   public void reset () {
      try {
         IFn f = (IFn) (resetVar.isBound() ? resetVar.get() : null);
      
         // Without fbis-reset, InputStream.reset throws a checked IOException, which rethrow
         // passes on although reset declares none.
         if ( f != null ) 
            f.invoke(this) ;
         else
            super.reset();
      }      
      catch (Throwable t) {rethrow(t);}
   }
 
   public int hashCode () {
      IFn f = (IFn) (hashCodeVar.isBound() ? hashCodeVar.get() : null);
      return f != null ? ((Number) f.invoke(this)).intValue() : super.hashCode();
   }

   
   public String toString () {
      IFn f = (IFn) (toStringVar.isBound() ? toStringVar.get() : null);
      return f != null ? (String) f.invoke(this) : super.toString();
   }  

   public long skip (long n) {
      try {
         IFn f = (IFn) (skipVar.isBound() ? skipVar.get() : null);
      
         // n is boxed as a Long; the InputStream fallback skips by reading through read(byte[],
         // int, int), so it still reaches this class's read functions.
         return f != null ? ((Number) f.invoke(this, Numbers.num(n))).longValue() : super.skip(n);
      }      
      catch (Throwable t) {rethrow(t); return 0L;}
   }

   public int available () {
      try {
         IFn f = (IFn) (availableVar.isBound() ? availableVar.get() : null);
      
         // intValue narrows any Number result to an int; without fbis-available the answer is 0.
         return f != null ? ((Number) f.invoke(this)).intValue() : super.available();
      }      
      catch (Throwable t) {rethrow(t); return 0;}
   }

   public Object clone () {
      try {
         IFn f = (IFn) (cloneVar.isBound() ? cloneVar.get() : null);
       
         // Neither this class nor InputStream is Cloneable, so the fallback throws
         // CloneNotSupportedException.
         return f != null ? f.invoke(this) : super.clone();
      }
      catch (Throwable t) {rethrow(t); return null;}
   }

   public int read() {
      try {
         IFn f = (IFn) (readVoidVar.isBound() ? readVoidVar.get() : null);
      
         // The arity-specific function wins over the shared fbis-read, so one fbis-read serving
         // all three overloads must accept one, two and four arguments.
         f = f != null ? f : (IFn) (readVar.isBound() ? readVar.get() : null);
      
         if (f != null)
            return ((Number)f.invoke(this)).intValue();
         // No superclass fallback exists because InputStream.read() is abstract; this exception is
         // caught below and rethrown unchanged.
         throw new UnsupportedOperationException
            ("read (solnoza.file-buffer.core/fbis-read not defined?)");
      }
      catch (Throwable t) {rethrow(t); return 0;}
   }

   public int read(byte[] bytes) {   
      try {
         IFn f = (IFn) (readBytesVar.isBound() ? readBytesVar.get() : null);
      
         f = f != null ? f : (IFn) (readVar.isBound() ? readVar.get() : null);
      
         // The InputStream fallback calls read(bytes, 0, bytes.length), which re-enters this
         // class.
         return f != null ? ((Number)f.invoke(this, bytes)).intValue() : super.read(bytes);
      }
      catch (Throwable t) {rethrow(t); return 0;}
   }
 

   public int read(byte[] bytes, int off, int len) {
      try {
         IFn f = (IFn) (readBytesOffsetVar.isBound() ? readBytesOffsetVar.get() : null);
      
         f = f != null ? f : (IFn) (readVar.isBound() ? readVar.get() : null);
      
         // The InputStream fallback loops over read(), so with only fbis-read-void bound, block
         // reads still work a byte at a time.
         return f != null ? ((Number)f.invoke(this, bytes, off, len)).intValue() : super.read(bytes, off, len);
      }
      catch (Throwable t) {rethrow(t); return 0;}
   }

   public void close() {
      try {
         IFn f = (IFn) (closeVar.isBound() ? closeVar.get() : null);
      
         // InputStream.close does nothing, so without fbis-close closing has no effect.
         if (f != null)   
            f.invoke(this);
         else
            super.close();
      }
      catch (Throwable t) {rethrow(t);}
   }

   public boolean equals(Object other) {
      IFn f = (IFn) (equalsVar.isBound() ? equalsVar.get() : null);
      
      return f != null ? (Boolean) f.invoke(this, other) : super.equals(other);
   }   
  
  // rethrows any throwable, checked ones included, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable t) throws T {
     // The cast is to an erased type parameter, so nothing is checked at run time and the
     // throwable leaves with its own class; the dummy returns in callers only satisfy the
     // compiler.
     throw (T) t;
  }   
}
