(ns solnoza.file-buffer.core
  "The work behind solnoza.file_buffer_2.core.FileBuffer, FBOutputStream and
  FBInputStream: each of their methods calls the var named after it here.
  Loaded from source by each of the three classes, so it may be loaded again
  while in use: it keeps no types of its own, only maps, atoms and reified
  BufferSegments."
  (:import (java.io File FileInputStream FileOutputStream)
           (solnoza.file_buffer.core BufferSegment)
           (solnoza.file_buffer_2.core FileBuffer FBInputStream FBOutputStream)))

;; A shared `buf` is an atom holding the set of closed streams (:out, :in);
;; the reader waits on it. `counter` holds the bytes written and not yet read.

(defn- memory-segment
  "A segment of `size` bytes in memory, written and read once, in order."
  [size]
  (let [arr (atom (byte-array size)) wpos (atom 0) rpos (atom 0)]
    (reify BufferSegment
      (max_size [_] size)
      (write_bytes [_ buf bytes off len]
        (let [n (min len (- size @wpos))]
          (when (pos? n) ; a full segment may be freed already
            (System/arraycopy bytes off @arr @wpos n))
          (swap! wpos + n)
          n))
      (read_bytes [_ buf bytes off len]
        (let [n (min len (- @wpos @rpos))]
          (System/arraycopy @arr @rpos bytes off n)
          (swap! rpos + n)
          n))
      ;; lets go of the array once the reader is past it; true then
      (free_storage [_ buf]
        (when (= @rpos size)
          (reset! arr nil)
          true)))))

(defn- file-segment
  "A segment in a temporary file, without limit."
  []
  (let [file (File/createTempFile "file-buffer" ".tmp")
        out (FileOutputStream. file) in (FileInputStream. file)
        wpos (atom 0) rpos (atom 0)]
    (reify BufferSegment
      (max_size [_] nil)
      (write_bytes [_ buf bytes off len]
        (.write out ^bytes bytes (int off) (int len))
        (swap! wpos + len)
        len)
      (read_bytes [_ buf bytes off len]
        (let [n (max 0 (.read in ^bytes bytes (int off) (int (min len (- @wpos @rpos)))))]
          (swap! rpos + n)
          n))
      ;; closes and deletes the file once both streams are closed; the reader
      ;; is never past the last segment, so this never answers true
      (free_storage [_ buf]
        (when (= 2 (count @buf))
          (.close out)
          (.close in)
          (.delete file)
          nil)))))

(defn- segment-chain
  "The segments as one BufferSegment: writes go on at the tail, reads on from
  the head, each across segment boundaries."
  [segments]
  (let [w (atom 0) r (atom 0)]
    (reify BufferSegment
      (max_size [_] nil)
      (write_bytes [_ buf bytes off len]
        (loop [done 0]
          (let [done (+ done (.write_bytes ^BufferSegment (segments @w) buf bytes (+ off done) (- len done)))]
            (if (< done len)
              (do (swap! w inc) (recur done))
              len))))
      ;; asked only for bytes that are written, so each segment it leaves is full
      (read_bytes [_ buf bytes off len]
        (loop [done 0]
          (let [^BufferSegment seg (segments @r)]
            (if (.free_storage seg buf)
              (do (swap! r inc) (recur done))
              (let [done (+ done (.read_bytes seg buf bytes (+ off done) (- len done)))]
                (if (< done len) (recur done) done))))))
      (free_storage [_ buf]
        (run! #(.free_storage ^BufferSegment % buf) segments)))))

(defn- wake [buf]
  (locking buf (.notifyAll ^Object buf)))

;; FBOutputStream

(defn fbos-init [buf storage write-ptr counter]
  [[] {:buf buf :storage storage :write-ptr write-ptr :counter counter}])

(defn fbos-write
  ([this b]
   (if (bytes? b)
     (fbos-write this b 0 (alength ^bytes b))
     (fbos-write this (byte-array 1 (unchecked-byte b)) 0 1)))
  ([^FBOutputStream this bytes off len]
   (let [{:keys [buf ^BufferSegment storage write-ptr counter]} (.state this)]
     (.write_bytes storage buf bytes off len)
     (swap! write-ptr + len)
     (swap! counter + len)
     (wake buf))))

(defn fbos-getTotalBytes [^FBOutputStream this]
  @(:write-ptr (.state this)))

(defn fbos-isClosed [^FBOutputStream this]
  (contains? @(:buf (.state this)) :out))

(defn fbos-close [^FBOutputStream this]
  (let [{:keys [buf ^BufferSegment storage]} (.state this)]
    (swap! buf conj :out)
    (.free_storage storage buf)
    (wake buf)))

;; FBInputStream

(defn fbis-init [buf storage read-ptr counter]
  [[] {:buf buf :storage storage :read-ptr read-ptr :counter counter}])

(defn fbis-read
  ([this]
   (let [b (byte-array 1)]
     (if (pos? (fbis-read this b 0 1)) (bit-and (aget b 0) 0xff) -1)))
  ([this bytes] (fbis-read this bytes 0 (alength ^bytes bytes)))
  ([^FBInputStream this bytes off len]
   (let [{:keys [buf ^BufferSegment storage read-ptr counter]} (.state this)]
     (if (zero? len)
       0
       (do
         (locking buf
           (while (and (zero? @counter) (not (contains? @buf :out)))
             (.wait ^Object buf)))
         (if (zero? @counter)
           -1
           (let [n (.read_bytes storage buf bytes off (min len @counter))]
             (swap! read-ptr + n)
             (swap! counter - n)
             n)))))))

(defn fbis-available [^FBInputStream this]
  @(:counter (.state this)))

(defn fbis-close [^FBInputStream this]
  (let [{:keys [buf ^BufferSegment storage]} (.state this)]
    (swap! buf conj :in)
    (.free_storage storage buf)))

;; FileBuffer

(defn fb-init [threshold maxsize]
  (let [storage (segment-chain
                 (conj (mapv #(memory-segment (min maxsize (- threshold %)))
                             (range 0 threshold maxsize))
                       (file-segment)))
        buf (atom #{})
        counter (atom 0)]
    [[] {:threshold threshold
         :buf buf
         :out (FBOutputStream. buf storage (atom 0) counter)
         :in (FBInputStream. buf storage (atom 0) counter)}]))

(defn fb-getThreshold [^FileBuffer this]
  (:threshold (.state this)))

(defn fb-getOutputStream [^FileBuffer this]
  (:out (.state this)))

(defn fb-getInputStream [^FileBuffer this]
  (:in (.state this)))

(defn fb-getTotalBytes [^FileBuffer this]
  (.getTotalBytes ^FBOutputStream (:out (.state this))))

(defn fb-isClosed [^FileBuffer this]
  (= 2 (count @(:buf (.state this)))))
