/*
 * Walks class dependencies from a list of root classes and can write every visited entry into a
 * zip archive. main gathers class names, package expansions and exclusions, then writeJar clears
 * the visited set and calls loadClass for each root. loadClass finds a class's bytes on the class
 * path, and processClass marks it visited, writes it, parses its constant pool for referenced
 * classes and recurses into each one. The class path and the open-archive cache are static and
 * shared by all instances, while the visited table, parse buffers and output stream belong to one
 * instance. setExcludedPrefixes and addClassName must be called before writeJar to take effect.
 */
package com.welrelor.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Each instance tracks one walk, and parseDependencies reuses the instance's scratch buffers
 * classIndices, stringIndices and refs on every call.
 */
public class IdGenerator {
    // decoded before the class path is read
    private static String[] encodedStrings = {
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars("")),
        unscrambleToString(scrambleToChars(""))};
    /**
     * setExcludedPrefixes appends these three prefixes after any user prefixes, and restores this
     * exact array when given null.
     */
    private static final String[] defaultExclusions = {unscrambleToString(scrambleToChars("")), unscrambleToString(scrambleToChars("")), unscrambleToString(scrambleToChars(""))};

    public static String[] defaultClassPath() {
        // Reads the class path from the system property named by encodedStrings[15] and splits it;
        // this fills the static classPath once.
        return splitPath(System.getProperty(encodedStrings[15]));
    }

    public static String[] splitPath(String string) {
        // Every character of the separator property named by encodedStrings[18] is a delimiter,
        // and StringTokenizer skips runs of delimiters, so with ':' as separator "a::b" yields two
        // tokens and no empty one.
        String pathSeparator = System.getProperty(encodedStrings[18]);
        StringTokenizer st = new StringTokenizer(string, pathSeparator);
        // countTokens is taken before any token is consumed, so the array is sized exactly for the
        // loop that follows.
        String[] token = new String[st.countTokens()];
        int index = 0;
        while (st.hasMoreTokens()) {
            token[index++] = st.nextToken();
        }
        return token;
    }
    /**
     * Slash-separated prefixes; processClass neither reads nor walks a dependency whose path
     * starts with any of them.
     */
    private String[] excludedPrefixes = defaultExclusions;		// pattern of entities to exclude
    /**
     * Keys are slash-form names that include their suffix, resource paths included; the value
     * repeats the key and serves only as a presence flag.
     */
    private final Hashtable loadedClasses = new Hashtable();	// List of classes already loaded
    private int recursionDepth = 0; // depth of recursion from the top class.
    /**
     * Set only by writeJar when it gets a file name; while it is null, processClass visits and
     * logs names but writes nothing.
     */
    private ZipOutputStream zipOut;
    private static final String fileSeparator = System.getProperty(unscrambleToString(scrambleToChars("")));
    /**
     * Built once when the class initializes, so later changes to the property do not affect
     * lookup; array order is lookup priority.
     */
    private static final String[] classPath = defaultClassPath();
    /**
     * Root names in dotted form, in the order they were added; a repeated name is kept here, and
     * loadClass skips it as already visited.
     */
    private final Vector requestedClasses = new Vector();
    /**
     * Archive path mapped to its open ZipFile, shared by every instance so that each archive is
     * opened only once.
     */
    private static final Hashtable openZips = new Hashtable();

    /**
     * Example: {"com.acme"} becomes {"com/acme", then the three defaults}. An empty array leaves a
     * fresh copy of the defaults.
     */
    public void setExcludedPrefixes(String[] pattern) {
        int index = 0;
        if (pattern == null) {
            excludedPrefixes = defaultExclusions;
            return;
        }
        excludedPrefixes = new String[pattern.length + defaultExclusions.length];
        for (index = 0; index < pattern.length;) {
            excludedPrefixes[index] = pattern[index++].replace('.', '/');
        }
        System.arraycopy(defaultExclusions, 0, excludedPrefixes, pattern.length, defaultExclusions.length);
    }

    public void writeJar(String file) throws Exception {
        int index = 0;
        if (file != null) {
            System.err.println(encodedStrings[16] + file);
            File f = new File(file);
            FileOutputStream fos = new FileOutputStream(f);
            zipOut = new ZipOutputStream(fos);
        }
        // Clearing the visited table lets a repeat call walk every root again; the list of roots
        // is kept.
        loadedClasses.clear();
        String[] roots = getRequestedClasses();
        // Roots share one visited table, so a class already reached from an earlier root is not
        // written again.
        for (index = 0; index < roots.length;) {
            loadClass(roots[index++]);
        }
        if (zipOut != null) {
            zipOut.close();
        }
        if (file != null) {
            System.err.println("\n" + file + encodedStrings[17]);
        }
    }

    /**
     * Returns a snapshot copy, so a caller may change the array without touching the queued roots.
     */
    public synchronized String[] getRequestedClasses() {
        String[] set = new String[requestedClasses.size()];
        requestedClasses.copyInto(set);
        return set;
    }

    /**
     * Exclusions and zipOut are left as they are.
     */
    public void clearAll() {
        loadedClasses.clear();
        requestedClasses.removeAllElements();
    }

    /**
     * Order follows Hashtable enumeration rather than visit order, and the entries are slash-form
     * file names, not dotted names.
     */
    public synchronized String[] getLoadedClasses() {
        int index = 0;
        String[] set = new String[loadedClasses.size()];
        Enumeration e = loadedClasses.keys();
        for (index = 0; index < set.length;) {
            set[index++] = (String) e.nextElement();
        }
        return set;
    }

    private void loadClass(String className)
            throws Exception {
        // Turns com.acme.Foo into com/acme/Foo followed by the suffix encodedStrings[1]; this form
        // is the key used by every other method.
        String classFile = className.replace('.', '/') + encodedStrings[1];
        if (loadedClasses.get(classFile) != null) // already loaded?
        {
            return;
        }
        // A root that is missing from every class path entry is an error, unlike a missing
        // dependency in processClass.
        byte[] classData = readClassBytes(classFile);
        if (classData == null) {
            throw new Exception(encodedStrings[5] + className + encodedStrings[6]);
        }
        processClass(classFile, classData);
    }

    protected static byte[] readClassBytes(String classFile)
            throws Exception {
        byte[] bytes = null;
        int index = 0;
        // The first class path entry that yields bytes wins, so an earlier directory shadows a
        // later archive holding the same name; null means the name was found nowhere.
        for (index = 0; index < classPath.length; index++) {
            bytes = readFromPath(classFile, classPath[index]);
            if (bytes != null) {
                return bytes; // found it
            }
        }
        return bytes;
    }
    /**
     * Accepts directory entries that end with the filter's own suffix; only listClasses uses it,
     * for directory entries.
     */
    private static final FilenameFilter classFileFilter = new FilenameFilter() {
        private static final String suffix = unscrambleToString(scrambleToChars(""));

        public boolean accept(File dir, String name) {
            return name.endsWith(suffix);
        }

        // Same shape as the outer helper pair, but with its own key cycle; the suffix is derived
        // once when the filter class initializes.
        private static char[] scrambleToChars(String input) {
            char[] x = input.toCharArray();
            if (x.length < 2) {
                x[0] ^= ' ';
            }
            return x;
        }

        private static String unscrambleToString(char[] input) {
            // Each character is XORed with a key picked by its position modulo 5, so positions 0
            // and 5 share a key; intern returns the canonical shared instance.
            for (int i = 0; i < input.length; ++i) {
                int m = 0;
                switch (i % 5) {
                    case 0:
                        m = 46;
                        break;
                    case 1:
                        m = 14;
                        break;
                    case 2:
                        m = 123;
                        break;
                    case 3:
                        m = 4;
                        break;
                    default:
                        m = 32;
                        break;
                }
                input[i] = (char) (input[i] ^ m);
            }
            return new String(input).intern();
        }
    };
    protected static byte[] readFromPath(String classFile, String path)
            throws Exception {
        byte[] bytes = null;
        // An entry ending, in any case, with encodedStrings[0] or encodedStrings[2] is read as an
        // archive; any other entry is treated as a directory.
        if (path.toLowerCase().endsWith(encodedStrings[0]) || path.toLowerCase().endsWith(encodedStrings[2])) {
            // read from a zip archive
            bytes = readFromZip(classFile, path);
        } else {
            if (!(path.endsWith("") || path.endsWith(""))) {
                path = path + fileSeparator;
            }
            // classFile keeps its '/' separators even when it is joined to a directory path.
            String pathSep = path + classFile;
            File file = new File(pathSep);
            if (file.exists() && file.isFile()) {
                FileInputStream fis = new FileInputStream(file);
                // The buffer is sized from the file length, and readFully either fills it
                // completely or throws EOFException, so it never returns partial bytes.
                bytes = new byte[(int) file.length()];
                DataInputStream dis = new DataInputStream(fis);
                dis.readFully(bytes);
                dis.close();
            }
        }
        return bytes;
    }

    protected static ZipFile openZip(String name)
            throws IOException {
        // A cache hit returns the archive that is already open.
        ZipFile zf = (ZipFile) openZips.get(name);
        if (zf != null) // already open?
        {
            return zf;
        }
        File file = new File(name);
        // A missing path returns null and is not cached, so it is checked again on the next
        // lookup.
        if (file.exists() && file.isFile()) {
            zf = new ZipFile(file);
            openZips.put(name, zf); // cache the open zip file
        }
        return zf;
    }

    protected static byte[] readFromZip(String classFile, String zipname)
            throws Exception {
        ZipFile zip = openZip(zipname);
        if (zip == null) // no such zip file
        {
            return null;
        }
        // Entries are looked up by the same slash-form name used as the visited key.
        ZipEntry ze = zip.getEntry(classFile);
        if (ze == null) // no such entry
        {
            return null;
        }
        InputStream zis = zip.getInputStream(ze);
        DataInputStream dis = new DataInputStream(zis);
        // The buffer size comes from the entry's recorded size, and readFully reads exactly that
        // many bytes.
        byte[] bytes = new byte[(int) ze.getSize()];
        dis.readFully(bytes);
        dis.close();
        return bytes;
    }

    protected void processClass(String className, byte[] classData)
            throws Exception {
        // The name is marked visited before recursion, so a cycle such as A to B to A stops at the
        // second visit, because isExcluded sees A in loadedClasses.
        logName(className);
        markLoaded(className);
        if (zipOut != null) {
            writeEntry(className, classData);
        }
        // Resource names added by the string rule are written but never parsed, since only names
        // ending with encodedStrings[1] are treated as class files.
        if (!className.endsWith(encodedStrings[1])) {
            return;
        }
        // The returned array is fresh, so the recursive calls below can overwrite the shared parse
        // buffers without disturbing this loop.
        String[] classNames = parseDependencies(classData, className);
        for (int index = 0; index < classNames.length; index++) {
            String name = classNames[index];
            if (!isExcluded(name)) {
                // A dependency found nowhere on the class path is skipped without error.
                classData = readClassBytes(name);
                if (classData != null) // name exist?
                {
                    recursionDepth++; // move down one level into recursion
                    processClass(name, classData);
                    recursionDepth--;
                }
            }
        }
    }

    /**
     * Returns the slash-form names, with suffix, of every class referenced by a Class constant,
     * plus string-constant resources when a qualifying method call is found.
     */
    private String[] parseDependencies(byte[] classData, String filename)
            throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(classData);
        DataInputStream in = new DataInputStream(bis);
        // Every class file starts with the magic number 0xCAFEBABE.
        if (in.readInt() != 0xCAFEBABE) {
            throw new Exception(encodedStrings[12] + filename);
        }

        // The class file layout stores the minor version first, so only minor 3 with major 45
        // (0x2D) passes; any other version throws.
        int version = in.readShort();
        int revision = in.readShort();
        if (version != 3 || revision != 0x2D) {
            throw new Exception(encodedStrings[8] + filename);
        }

        // Pool indices start at 1, so a count of n covers entries 1 to n-1.
        int constantCount = in.readShort();
        // The scratch buffers belong to the instance and still hold the previous parse, so they
        // are reset here.
        classIndices.clear();
        stringIndices.clear();
        refs.removeAllElements();
        ConstantPool constantPool = new ConstantPool(constantCount);
        parse:
        for (int index = 1; index < constantCount; index++) {
            int type = in.readByte();
            switch (type) {
                case 7: // Class
                    {
                        int stringIndex = in.readShort();
                        // The Utf8 name index is kept for the name pass and is also stored in the
                        // pool, so that a Methodref's class index can later be resolved.
                        classIndices.add(stringIndex);
                        constantPool.setInteger(index, stringIndex);
                    }
                    break; // +2
                case 8:// String
                    {
                        int stringIndex = in.readShort();
                        // The Utf8 indices of String constants are kept for the optional resource
                        // pass.
                        stringIndices.add(stringIndex);
                    }
                    break; // +2
                case 3: // Integer
                case 4: // Float
                    in.skipBytes(4); // +4
                    break;
                case 10: // Methodref
                    {
                        int classIndex = in.readShort();
                        int nameAndTypeIndex = in.readShort();
                        // Only Methodrefs are kept; Fieldref and InterfaceMethodref are skipped,
                        // so the call check below sees only plain method references.
                        refs.addElement(new RefPair(classIndex, nameAndTypeIndex));
                    }
                    break; // +4
                case 9: // Fieldref
                case 11: // InterfaceMethodref
                    in.skipBytes(4); // +4
                    break;
                case 12: // NameAndType
                    {
                        int nameIndex = in.readShort();
                        int typeIndex = in.readShort();
                        // Stored so that a Methodref's name-and-type index can be resolved to a
                        // method name.
                        constantPool.setRef(index, nameIndex, typeIndex);
                    }
                    break; // +4
                case 5: // Long
                case 6: // Double
                    in.skipBytes(8);
                    // Long and Double take two pool slots, so a Long at index 4 puts the next
                    // entry at 6.
                    ++index; // +8 (and extra length 1)
                    break;
                case 1: // UTF
                    // readUTF matches the pool's two-byte length prefix followed by modified
                    // UTF-8.
                    constantPool.set(index, in.readUTF());
                    break;
                default:
                    System.err.println(encodedStrings[9] + type + "" + index + encodedStrings[13] + constantCount + encodedStrings[10] + filename);
                    // After an unknown tag the entry length cannot be known, so parsing stops here
                    // and the entries already read are still used.
                    break parse; // unknown tag, stop reading the pool
            }
        }
        in.close();
        Vector classNames = new Vector();
        int[] indices = classIndices.toArray(); // Get the class references as an array of ints
        for (int index = 0; index < indices.length; index++) {
            // getString returns null for an index past the pool and for a slot that was never
            // filled.
            String className = constantPool.getString(indices[index]);
            if (className != null) {    // null when the entry is missing
                if (className.startsWith("")) {
                    // strip the leading prefix characters
                    while (className.startsWith("")) {
                        className = className.substring(1);
                    }
                    if (!className.startsWith("")) {
                        continue;
                    }
                    className = className.substring(1, className.length() - 1);
                }
                // Adding the suffix makes each name match the loadedClasses keys and the archive
                // entry names.
                classNames.addElement(className + encodedStrings[1]);
            }
        }
        boolean includeStringResources = false;
        RefPair[] pairs = new RefPair[refs.size()]; // As an array, only once
        refs.copyInto(pairs);
        for (int index = 0; index < pairs.length; index++) {
            // Resolves the Methodref's class: getInteger gives the Utf8 index and getString the
            // name. If it equals encodedStrings[7] and the NameAndType's method name starts with
            // encodedStrings[14], string constants become resources. Out-of-range slots throw
            // ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException, and that
            // pair is skipped.
            try {
                String str = constantPool.getString(constantPool.getInteger(pairs[index].first));
                if (encodedStrings[7].equals(str)) {
                    RefPair pair = constantPool.getRef(pairs[index].second);
                    str = constantPool.getString(pair.first);
                    if (str.startsWith(encodedStrings[14])) {
                        includeStringResources = true;
                        System.err.println(encodedStrings[11] + filename);
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
            }
        }
        if (includeStringResources) {
            // Keeps the directory part with its trailing slash: com/x/Foo gives com/x/, so a
            // constant img.png becomes com/x/img.png. A name with no slash gives an empty prefix.
            String path = filename.substring(0, filename.lastIndexOf('/') + 1);
            indices = stringIndices.toArray();	// As an array, only once
            for (int index = 0; index < indices.length; index++) {
                int stringIndex = indices[index];
                classNames.addElement(path + constantPool.getString(indices[index]));
            }
        }
        String[] constantPoolStrings = new String[classNames.size()]; // As an array, only once
        classNames.copyInto(constantPoolStrings);
        return constantPoolStrings;
    }

    public boolean isExcluded(String className) {
        for (int index = 0; index < excludedPrefixes.length; index++) {
            // The match is a plain startsWith, so the prefix com/acme also matches com/acmeX/Foo.
            if (className.startsWith(excludedPrefixes[index])) {
                return true;
            }
        }
        // Already visited names count as excluded, which keeps processClass from walking the same
        // class twice.
        return loadedClasses.get(className) != null; // already loaded?
    }

    public void addClassName(String className) {
        // Nothing is read until writeJar runs.
        requestedClasses.addElement(className);
    }

    private void markLoaded(String className) {
        loadedClasses.put(className, className);
    }

    private void writeEntry(String filename, byte[] data)
            throws Exception {
        // The slash-form name becomes the archive entry name, so the archive layout mirrors the
        // class path layout.
        ZipEntry ze = new ZipEntry(filename);
        ze.setSize(data.length);
        zipOut.putNextEntry(ze);
        zipOut.write(data, 0, data.length);
        zipOut.closeEntry();
    }

    private void logName(String className) {
        // Visited names go to standard output, while status messages and errors go to standard
        // error.
        System.out.println(className);
    }
    /**
     * Per-instance scratch buffers, reset at the start of each parseDependencies call.
     */
    private final IntList classIndices = new IntList();
    private final IntList stringIndices = new IntList();
    private final Vector refs = new Vector();

    /**
     * Growable int list; clear only resets the count, so the capacity is reused.
     */
    public static class IntList {
        private int[] t = new int[8];
        private int n = 0;

        public final int size() {
            return n;
        }

        public void add(int i) {
            if (n >= t.length) {
                // Doubles the capacity when full: the ninth add grows it from 8 to 16, and the
                // seventeenth from 16 to 32.
                int[] newt = new int[t.length * 2];
                System.arraycopy(t, 0, newt, 0, n);
                t = newt;
            }
            t[n++] = i;
        }

        public void clear() {
            n = 0;
        }

        public int[] toArray() {
            // Copies only the live prefix, never the unused capacity.
            int[] r = new int[n];
            System.arraycopy(t, 0, r, 0, n);
            return r;
        }
    }

    /**
     * Slots are indexed by pool index: String for Utf8, an Integer name index for Class, RefPair
     * for NameAndType, and null for every other kind. Each getter casts, so a slot must hold the
     * matching type.
     */
    static class ConstantPool {
        private Object[] o;

        public ConstantPool(int size) {
            o = new Object[size];
        }

        public void set(int index, Object value) {
            o[index] = value;
        }

        public void setInteger(int index, int value) {
            set(index, new Integer(value));
        }

        public void setRef(int index, int first, int second) {
            set(index, new RefPair(first, second));
        }

        public String getString(int index) {    // accessing the modified UTF8 string
            // Indices past the end give null; a negative index still throws.
            if (index >= o.length) {
                return null;    // index out of range
            }
            return (String) o[index];
        }

        public int getInteger(int index) {
            return ((Integer) o[index]).intValue();
        }

        public RefPair getRef(int index) {
            return (RefPair) o[index];
        }
    }

    /**
     * Two pool indices: the class and the name-and-type of a Methodref, or the name and the
     * descriptor of a NameAndType.
     */
    static class RefPair {
        final int first;
        final int second;

        RefPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Lists the direct members of a package, in dotted form, from every class path entry; a class
     * present in several entries appears once per entry.
     */
    public static String[] listClasses(String packageName) {
        Vector set = new Vector();
        String baseName = packageName.replace('.', '/');
        for (int index = 0; index < classPath.length; index++) {
            String path = classPath[index];
            if (path.toLowerCase().endsWith(encodedStrings[0]) || path.toLowerCase().endsWith(encodedStrings[2])) {
                // read from a zip archive
                ZipFile zf;
                try {
                    zf = openZip(path);
                    if (zf == null) {
                        continue; // no such zip file
                    }
                    for (Enumeration e = zf.entries(); e.hasMoreElements();) {
                        String entryName = ((ZipEntry) e.nextElement()).getName();
                        int nameLength = baseName.length();
                        if (entryName.startsWith(baseName) && entryName.endsWith(encodedStrings[1])) {
                            // For package com.x, dropping the last six characters of com/x/Foo
                            // plus its suffix leaves /Foo, whose only slash is at 0, so com.x.Foo
                            // is added. com/x/y/Foo leaves /y/Foo and com/xy/Foo leaves y/Foo, and
                            // both are skipped.
                            if (entryName.substring(nameLength, entryName.length() - 6).lastIndexOf('/') == 0) {
                                set.addElement(packageName + '.' + entryName.substring(nameLength, entryName.length() - 6).substring(1));
                            }
                        }
                    }
                    continue;
                } catch (IOException ex) {
                    System.err.println(ex);
                    continue;
                }
            }
            // Directory lookup joins the path parts with the platform separator taken from a
            // system property.
            String pathSep = path + fileSeparator + baseName + fileSeparator;
            File dir = new File(pathSep);
            if (dir.isDirectory() && dir.exists()) {
                String[] files = dir.list(classFileFilter);
                for (int i = 0; i < files.length; i++) {
                    // Names from the filter lose their last six characters to form the simple
                    // class name.
                    set.addElement(packageName + '.' + files[i].substring(0, files[i].length() - 6));
                }
            }
        }
        String[] classes = new String[set.size()];
        set.copyInto(classes);
        return classes;
    }

    public static void main(String[] args)
            throws Exception {
        // With no arguments it prints the usage text from encodedStrings[4] and exits.
        if (args.length < 1) {
            System.err.print(encodedStrings[4]);
            return;
        }
        Vector exclude = new Vector();
        String outputJar = null;
        IdGenerator jarMaker = new IdGenerator();
        for (int index = 0; index < args.length; index++) {
            if (args[index].startsWith("")) {
                int len = args[index].length();
                if (len < 2) {
                    throw new Exception(encodedStrings[3] + args[index]);
                }
                // The option letter is the second character; its value is either attached, when
                // the argument is longer than two characters, or taken from the next argument.
                // Letter a names the output archive, p a package to expand, and x an exclusion
                // prefix.
                switch (args[index].charAt(1)) {
                    case 'a':
                        if (len > 2) {
                            outputJar = args[index].substring(2);
                            break;
                        }
                        outputJar = args[++index];
                        break;
                    case 'p':
                        {
                            String name;
                            if (len > 2) {
                                name = args[index].substring(2);
                            } else {
                                name = args[++index];
                            }
                            // Packages are expanded immediately against the static class path, and
                            // each class found becomes a root.
                            String[] classNames = listClasses(name);
                            for (int i = 0; i < classNames.length; i++) {
                                jarMaker.addClassName(classNames[i]);
                            }
                        }
                        break;
                    case 'x':
                        {
                            String name;
                            if (len > 2) {
                                name = args[index].substring(2);
                            } else {
                                name = args[++index];
                            }
                            exclude.addElement(name);
                        }
                        break;
                    default:
                        throw new Exception(encodedStrings[3] + args[index]);
                }
            } else {
                jarMaker.addClassName(args[index]);
            }
        }
        // Exclusions are applied only after all arguments are read, so their position among the
        // class names does not matter.
        String[] s = new String[exclude.size()];
        exclude.copyInto(s);
        jarMaker.setExcludedPrefixes(s);
        jarMaker.writeJar(outputJar);
    }

    /**
     * Returns the characters of input; when there is exactly one character, it is first XORed with
     * 46.
     */
    private static char[] scrambleToChars(String input) {
        char[] x = input.toCharArray();
        if (x.length < 2) {
            x[0] ^= 46;
        }
        return x;
    }

    /**
     * XORs each character in place with a key chosen by position modulo 5, then interns the
     * result; the static string arrays are built from these calls when the class initializes.
     */
    private static String unscrambleToString(char[] input) {
        for (int i = 0; i < input.length; ++i) {
            int m = 0;
            switch (i % 5) {
                case 0:
                    m = 2;
                    break;
                case 1:
                    m = 78;
                    break;
                case 2:
                    m = 127;
                    break;
                case 3:
                    m = 17;
                    break;
                default:
                    m = 46;
                    break;
            }
            input[i] = (char) (input[i] ^ m);
        }
        return new String(input).intern();
    }
}
