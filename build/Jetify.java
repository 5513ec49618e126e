/*
 * Rewrites old support-library class names in compiled class files. indexOf picks out the files
 * whose bytes contain "android/support/". rewrite then parses only the constant pool and changes
 * UTF-8 strings by the pairs in MAP. No pool entry is added or removed, so the indexes held in the
 * rest of the file still point at the same entries.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Points the class files of AARs built on the old support library at the AndroidX classes that
 * replaced them (what Android's Jetifier does in a Gradle build). Rewrites the class names in each
 * class file's constant pool; run as `java build/Jetify.java <classes dir>`.
 */
public class Jetify {
    /**
     * Each first string is replaced wherever it occurs, so a name without a trailing slash also
     * covers longer names, e.g. NestedScrolling turns NestedScrollingChild into
     * androidx/core/view/NestedScrollingChild. No second string contains a first, so a replaced
     * name is never matched again.
     */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/graphics/ColorUtils", "androidx/core/graphics/ColorUtils"},
        {"android/support/v4/view/NestedScrolling", "androidx/core/view/NestedScrolling"},
        {"android/support/v4/view/ScrollingView", "androidx/core/view/ScrollingView"},
        {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/animation/", "androidx/interpolator/view/animation/"},
        {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
    };

    public static void main(String[] args) throws IOException {
        byte[] marker = "android/support/".getBytes("UTF-8");
        try (var files = Files.walk(Paths.get(args[0]))) {
            // The stream is turned into an Iterable so the loop body may throw the IOException of
            // Files.write, which a forEach lambda could not.
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] data = Files.readAllBytes(p);
                // Files without the marker are not written at all.
                if (indexOf(data, marker) >= 0) Files.write(p, rewrite(data));
            }
        }
    }

    /**
     * A plain byte search that returns the offset of the first match of part, or -1; an empty part
     * matches at 0.
     */
    static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] rewrite(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Copies the magic number, then the minor and major version.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Pool entries are numbered from 1 to count - 1.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    String s = in.readUTF();
                    for (String[] m : MAP) s = s.replace(m[0], m[1]);
                    out.writeUTF(s);
                    break;
                // Long and double entries take two pool slots, hence the extra i++.
                case 5: case 6: out.write(in.readNBytes(8)); i++; break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: out.write(in.readNBytes(4)); break;
                case 15: out.write(in.readNBytes(3)); break;
                case 7: case 8: case 16: case 19: case 20: out.write(in.readNBytes(2)); break;
                default: throw new IOException("unknown constant tag " + tag);
            }
        }
        // Fields, methods and attributes refer to the pool by index, so they are copied unchanged.
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }
}
