package com.talnolio.jrebel.android.gradle.res;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

/**
 * The resource table of a resources.arsc file (see ResourceTypes.h), edited in place.
 */
public class ResTable {

  /**
   * Views share the parent's bytes, so writes edit data in place.
   */
  private static final int RES_TABLE_TYPE = 0x0002;
  private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;
  private static final int RES_TABLE_TYPE_TYPE = 0x0201;
  private static final int RES_TABLE_TYPE_SPEC_TYPE = 0x0202;

  private static final int SPEC_PUBLIC = 0x40000000;
  private static final int FLAG_PUBLIC = 0x0002;
  private static final int NO_ENTRY = 0xFFFFFFFF;

  private final byte[] data;

  public ResTable(byte[] data) {
    this.data = data;
  }

  /**
   * Clears the public flags of the given resource ids, in their type spec and in every configuration.
   */
  public void unsetPublicFlags(Set<Long> resIds) {
    ByteBuffer table = chunk(ByteBuffer.wrap(data), 0);
    if (table.getShort(0) != RES_TABLE_TYPE) {
      throw new IllegalArgumentException("Not a resource table");
    }

    // Chunks that are not packages are skipped by their size.
    for (int pos = table.getShort(2); pos < table.limit(); ) {
      ByteBuffer pkg = chunk(table, pos);
      if (pkg.getShort(0) == RES_TABLE_PACKAGE_TYPE) {
        unsetPublicFlags(pkg, resIds);
      }
      pos += pkg.limit();
    }
  }

  private static void unsetPublicFlags(ByteBuffer pkg, Set<Long> resIds) {
    final long packageId = pkg.getInt(8);

    for (int pos = pkg.getShort(2); pos < pkg.limit(); ) {
      ByteBuffer chunk = chunk(pkg, pos);
      final int type = chunk.getShort(0);

      if (type == RES_TABLE_TYPE_SPEC_TYPE || type == RES_TABLE_TYPE_TYPE) {
        final int headerSize = chunk.getShort(2);
        final long typeId = chunk.get(8) & 0xFF;
        final int entryCount = chunk.getInt(12);

        for (int i = 0; i < entryCount; i++) {
          // Ids are package << 24 | type << 16 | index: package 0x7f, type 3, index 0 is
          // 0x7f030000.
          if (!resIds.contains(packageId << 24 | typeId << 16 | i)) continue;

          // One 32-bit word per entry follows the header: the spec flags in a type spec, the entry
          // offset in a type.
          int at = headerSize + 4 * i;
          if (type == RES_TABLE_TYPE_SPEC_TYPE) {
            chunk.putInt(at, chunk.getInt(at) & ~SPEC_PUBLIC);
          } else if (chunk.getInt(at) != NO_ENTRY) {
            // entry flags follow the entry's size
            int flags = chunk.getInt(16) + chunk.getInt(at) + 2;
            chunk.putShort(flags, (short) (chunk.getShort(flags) & ~FLAG_PUBLIC));
          }
        }
      }
      pos += chunk.limit();
    }
  }

  /**
   * The chunk at the given offset of its parent, limited to its size; fails if it runs past the parent's end.
   */
  private static ByteBuffer chunk(ByteBuffer parent, int offset) {
    ByteBuffer buf = parent.duplicate();
    buf.position(offset);
    // slice() resets the order to big-endian, so little-endian is set before the size is read.
    buf = buf.slice().order(ByteOrder.LITTLE_ENDIAN);
    buf.limit(buf.getInt(4));
    return buf;
  }
}
