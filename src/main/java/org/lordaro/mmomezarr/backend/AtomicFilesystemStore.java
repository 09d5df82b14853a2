/*
 * Implements zarr-java's listable store over a filesystem root. Reads, deletes and listing are
 * passed straight to a FilesystemStore on the same root. set instead writes the bytes to a
 * uniquely named sibling temp file and then moves it over the target, so a reader sees either the
 * old file or the complete new one. Handles from resolve point back at this wrapper, so writes
 * made through zarr-java also take that path.
 */
package org.lordaro.mmomezarr.backend;

import dev.zarr.zarrjava.store.FilesystemStore;
import dev.zarr.zarrjava.store.Store;
import dev.zarr.zarrjava.store.StoreHandle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

/**
 * Wraps zarr-java's {@link FilesystemStore} but writes via the
 * sibling-tempfile + {@code Files.move(ATOMIC_MOVE)} pattern.
 * Filesystems without atomic move support fall back to {@code REPLACE_EXISTING}.
 */
public final class AtomicFilesystemStore implements Store.ListableStore {

   /**
    * Used only by pathFor to map keys to files, and must be the same root the delegate was built
    * with.
    */
   private final Path root;
   private final FilesystemStore delegate;

   public AtomicFilesystemStore(Path root) {
      this.root = root;
      this.delegate = new FilesystemStore(root);
   }

   @Override
   public boolean exists(String[] key) {
      return delegate.exists(key);
   }

   @Override
   public ByteBuffer get(String[] key) {
      return delegate.get(key);
   }

   @Override
   public ByteBuffer get(String[] key, long byteOffset) {
      return delegate.get(key, byteOffset);
   }

   @Override
   public ByteBuffer get(String[] key, long byteOffset, long byteLength) {
      return delegate.get(key, byteOffset, byteLength);
   }

   @Override
   public void delete(String[] key) {
      delegate.delete(key);
   }

   @Override
   public Stream<String> list(String[] prefix) {
      return delegate.list(prefix);
   }

   @Override
   public StoreHandle resolve(String... keys) {
      // Binds the handle to this wrapper rather than the delegate, so writes through the handle go
      // through the atomic set.
      return new StoreHandle(this, keys);
   }

   @Override
   public void set(String[] key, ByteBuffer value) {
      // The temp name adds a hex nanoTime suffix to the target's file name, for example chunk "0"
      // becomes "0.tmp-" followed by hex digits, in the same directory so the move stays on one
      // filesystem.
      Path target = pathFor(key);
      Path tmp = target.resolveSibling(
            target.getFileName() + ".tmp-" + Long.toHexString(System.nanoTime()));
      try {
         // A new chunk path may have no directories yet, so they are created before the temp file
         // is opened.
         Files.createDirectories(target.getParent());
         // Writing from a duplicate leaves the caller's buffer position unchanged.
         ByteBuffer dup = value.duplicate();
         // CREATE_NEW fails rather than overwriting if a file with the temp name already exists.
         try (FileChannel ch = FileChannel.open(tmp,
               StandardOpenOption.CREATE_NEW,
               StandardOpenOption.WRITE)) {
            // A single channel write may not drain the buffer, so the loop continues until nothing
            // remains.
            while (dup.hasRemaining()) {
               ch.write(dup);
            }
         }
         try {
            Files.move(tmp, target,
                  StandardCopyOption.ATOMIC_MOVE);
         } catch (AtomicMoveNotSupportedException e) {
            // This fallback replaces the target in place, without the all-or-nothing guarantee of
            // an atomic move.
            Files.move(tmp, target,
                  StandardCopyOption.REPLACE_EXISTING);
         }
      } catch (IOException e) {
         // A failed write or move leaves no temp file behind.
         try {
            Files.deleteIfExists(tmp);
         } catch (IOException suppressed) {
            e.addSuppressed(suppressed);
         }
         // Store.set declares no checked exceptions, so the IOException is wrapped, together with
         // any failure to delete the temp file.
         throw new UncheckedIOException(
               "Failed atomic write to " + target, e);
      }
   }

   /**
    * Each key element is split on '/' and empty parts are skipped, so {"a/b", "zarr.json"} and
    * {"a//b/", "zarr.json"} both map to root/a/b/zarr.json.
    */
   private Path pathFor(String[] key) {
      Path p = root;
      for (String k : key) {
         // Each key may itself contain '/'-separated parts; empty parts are skipped.
         for (String part : k.split("/")) {
            if (!part.isEmpty()) {
               p = p.resolve(part);
            }
         }
      }
      return p;
   }
}
