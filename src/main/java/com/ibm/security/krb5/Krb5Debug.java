/*
 * Gates and prints Kerberos diagnostic output by category. Every instance shares one static BitSet
 * of enabled level codes. The static initializer reads a system property inside a privileged
 * action, and loadDebugSettings turns its tokens into bits. updateDescription then builds the text
 * that toString returns. Instances hold only a per-caller prefix and a hex encoder; the out and
 * exception methods check on(level), then write a level prefix, the instance prefix and the
 * payload to System.out. If printing throws, the catch blocks replace the shared BitSet with an
 * empty one, which switches every category off for all instances.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
    /**
     * Level codes are also bit indexes into enabled. ALL makes on(level) true for every level. OFF
     * acts as a command in set and unset, and the out methods reject both ALL and OFF as targets.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * isValidLevel uses this as its upper bound. A new level needs LAST, LEVEL_COUNT,
     * levelPrefixes, on(), updateDescription and loadDebugSettings changed together, because each
     * lists the levels explicitly.
     */
    public static final int LAST = 13;
    /**
     * Equals LAST + 1, so level codes 1..13 fit as indexes; index 0 is not a level.
     */
    private static final int LEVEL_COUNT = 14;
    /**
     * Shared by all instances and threads. Switching everything off assigns a new BitSet instead
     * of clearing this one. set is synchronized on the instance rather than the class, so calls
     * through two different instances do not exclude each other.
     */
    private static BitSet enabled;
    /**
     * Raw property value, read once in the static initializer; null means the property is absent.
     */
    private static String configString;
    private HexDumpEncoder hexEncoder;
    /**
     * Text placed between the level prefix and the payload; the constructors store an empty string
     * when given null.
     */
    private String prefix;
    private static String propertyName;
    /**
     * Cached summary returned by toString. Only the static initializer and the failure paths
     * rebuild it, so set and unset leave it stale.
     */
    private static String description;
    /**
     * Text fragments looked up by position. Indexes 0, 22 and 23 start failure reports, 24 to 37
     * build the description, 13 is the tokenizer delimiter set, and the rest are tokens matched in
     * loadDebugSettings. This initializer runs before the static block because it appears earlier
     * in the class, and loadDebugSettings depends on that order.
     */
    private static String[] messages = {
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))),
            fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))) };
    /**
     * One entry per code 0..13, indexed directly by level in the out and exception methods; filled
     * in the static block.
     */
    private static String[] levelPrefixes;

    public Krb5Debug() {
        this(null);
    }

    public Krb5Debug(final String moreInfo) {
        this.hexEncoder = new HexDumpEncoder();
        if (moreInfo != null) {
            this.prefix = moreInfo;
        }
        else {
            this.prefix = "";
        }
    }

    /**
     * Prints one line when the level is enabled. For example, with only KDC set, out(KDC, "x")
     * prints levelPrefixes[9] + prefix + "x", while out(AS, "x") prints nothing.
     */
    public void out(final int level, final String message) {
        if (level == ALL || level == OFF) {
            return;
        }
        try {
            if (!on(level)) {
                return;
            }
            String printString = null;
            if (this.prefix != null) {
                printString = Krb5Debug.levelPrefixes[level] + this.prefix + message;
            }
            else {
                printString = Krb5Debug.levelPrefixes[level] + message;
            }
            System.out.println(printString);
            System.out.flush();
        }
        catch (Exception e) {
            // Any failure while formatting or printing reports messages[0] with the exception. It
            // then disables every category for all instances and rebuilds the description.
            System.out.println(Krb5Debug.messages[0] + e.toString());
            Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
            updateDescription();
        }
    }

    /**
     * A null array prints messages[1] in place of a dump; otherwise encodeBuffer renders the bytes
     * as a multi-line hex dump. This variant catches Throwable, so errors raised during encoding
     * also switch logging off.
     */
    public void out(final int level, final byte[] bytes) {
        if (level == ALL || level == OFF) {
            return;
        }
        try {
            if (!on(level)) {
                return;
            }
            String printString = null;
            if (bytes == null) {
                if (this.prefix != null) {
                    printString = Krb5Debug.levelPrefixes[level] + this.prefix + Krb5Debug.messages[1];
                }
                else {
                    printString = Krb5Debug.levelPrefixes[level] + Krb5Debug.messages[1];
                }
            }
            else {
                final String byteString = this.hexEncoder.encodeBuffer(bytes);
                if (this.prefix != null) {
                    printString = Krb5Debug.levelPrefixes[level] + this.prefix + byteString;
                }
                else {
                    printString = Krb5Debug.levelPrefixes[level] + byteString;
                }
            }
            System.out.println(printString);
            System.out.flush();
        }
        catch (Throwable t) {
            System.out.println(Krb5Debug.messages[0] + t.toString());
            Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
            updateDescription();
        }
    }

    /**
     * Forwards the bytes at logType to out(int, byte[]).
     */
    void logBytes(final int logType, final byte[] message, final String info) {
        this.out(logType, message);
    }

    /**
     * True if ALL or any category bit is set. The OFF bit is not checked, so a set OFF bit on its
     * own reads as disabled. updateDescription uses this to pick the nothing-enabled text.
     */
    public static boolean on() {
        return Krb5Debug.enabled.get(ALL) || Krb5Debug.enabled.get(KDC) || Krb5Debug.enabled.get(CCACHE) || Krb5Debug.enabled.get(CONFIG) || Krb5Debug.enabled.get(EXCEPTION) || Krb5Debug.enabled.get(CRYPTO) || Krb5Debug.enabled.get(AS) || Krb5Debug.enabled.get(TGS) || Krb5Debug.enabled.get(KTAB) || Krb5Debug.enabled.get(RCACHE) || Krb5Debug.enabled.get(UTIL) || Krb5Debug.enabled.get(TOOL);
    }

    /**
     * ALL overrides the individual bits. BitSet.get returns false for large indexes but throws
     * IndexOutOfBoundsException for negative ones; inside out, that exception is caught and turns
     * all logging off.
     */
    public static boolean on(final int level) {
        return Krb5Debug.enabled.get(level) || Krb5Debug.enabled.get(ALL);
    }

    /**
     * OFF installs an empty BitSet. Codes 1..13, including ALL, set their bit, and any other value
     * is ignored.
     */
    public synchronized void set(final int level) {
        if (level == OFF) {
            Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
        }
        else if (this.isValidLevel(level)) {
            Krb5Debug.enabled.set(level);
        }
    }

    private boolean isValidLevel(final int level) {
        return level >= ALL && level <= LAST;
    }

    /**
     * Unsetting OFF does nothing. Unsetting ALL clears every category, not just the ALL bit.
     * Unlike set, this method is not synchronized.
     */
    public void unset(final int level) {
        if (level == OFF) {
            return;
        }
        if (level == ALL) {
            Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
        }
        else if (this.isValidLevel(level)) {
            Krb5Debug.enabled.clear(level);
        }
    }

    @Override
    public String toString() {
        return Krb5Debug.description;
    }

    /**
     * Starts from messages[33], then appends the all-levels text, the nothing-enabled text, or one
     * fragment per enabled category in a fixed order that differs from the level numbering.
     */
    private static synchronized void updateDescription() {
        final String desc = Krb5Debug.messages[33];
        if (Krb5Debug.enabled.get(ALL)) {
            Krb5Debug.description = desc + Krb5Debug.messages[32];
        }
        else if (!on()) {
            Krb5Debug.description = desc + Krb5Debug.messages[31];
        }
        else {
            final StringBuffer buffer = new StringBuffer(desc);
            if (Krb5Debug.enabled.get(KDC)) {
                buffer.append(Krb5Debug.messages[30]);
            }
            if (Krb5Debug.enabled.get(CONFIG)) {
                buffer.append(Krb5Debug.messages[29]);
            }
            if (Krb5Debug.enabled.get(EXCEPTION)) {
                buffer.append(Krb5Debug.messages[28]);
            }
            if (Krb5Debug.enabled.get(CCACHE)) {
                buffer.append(Krb5Debug.messages[27]);
            }
            if (Krb5Debug.enabled.get(AS)) {
                buffer.append(Krb5Debug.messages[26]);
            }
            if (Krb5Debug.enabled.get(TGS)) {
                buffer.append(Krb5Debug.messages[25]);
            }
            if (Krb5Debug.enabled.get(CRYPTO)) {
                buffer.append(Krb5Debug.messages[24]);
            }
            if (Krb5Debug.enabled.get(KTAB)) {
                buffer.append(Krb5Debug.messages[37]);
            }
            if (Krb5Debug.enabled.get(RCACHE)) {
                buffer.append(Krb5Debug.messages[36]);
            }
            if (Krb5Debug.enabled.get(UTIL)) {
                buffer.append(Krb5Debug.messages[35]);
            }
            if (Krb5Debug.enabled.get(TOOL)) {
                buffer.append(Krb5Debug.messages[34]);
            }
            // When the last appended fragment ends in a space, that space is overwritten with ']'
            // to close the list.
            final int lastLetter = buffer.length() - 1;
            if (buffer.charAt(lastLetter) == ' ') {
                buffer.setCharAt(lastLetter, ']');
            }
            else {
                buffer.append("");
            }
            Krb5Debug.description = buffer.toString();
        }
    }

    /**
     * Prints only e.toString(), with no level or instance prefix. EXCEPTION skips the enabled
     * check and prints even when its bit is clear. A null exception prints nothing.
     */
    public void out(final int level, final Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (level != EXCEPTION && !on(level)) {
                return;
            }
            System.out.println(e.toString());
            System.out.flush();
        }
        catch (Exception ex) {
            System.out.println(Krb5Debug.messages[23] + ex.toString());
            Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
            updateDescription();
        }
    }

    /**
     * Same gating as out(int, Exception). The header with the level and instance prefix goes to
     * System.out, and printStackTrace writes the trace to System.err, so the two can interleave
     * differently.
     */
    public void exception(final int level, final Exception e) {
        if (e == null) {
            return;
        }
        try {
            if (level != EXCEPTION && !on(level)) {
                return;
            }
            String printString = null;
            if (this.prefix != null) {
                printString = Krb5Debug.levelPrefixes[level] + this.prefix;
            }
            else {
                printString = Krb5Debug.levelPrefixes[level];
            }
            System.out.println(printString);
            e.printStackTrace();
            System.out.flush();
        }
        catch (Exception ex) {
            System.out.println(Krb5Debug.messages[22] + ex.toString());
            Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
            updateDescription();
        }
    }

    /**
     * Turns configString into bits. Tokens are split on the characters of messages[13] and
     * compared ignoring case; a token that matches nothing is skipped.
     */
    private static void loadDebugSettings() {
        // With no property, only the OFF bit is set, which on() ignores, so every category stays
        // disabled.
        if (Krb5Debug.configString == null) {
            Krb5Debug.enabled.set(OFF);
            return;
        }
        StringTokenizer tokens = new StringTokenizer(Krb5Debug.configString, Krb5Debug.messages[13]);
        while (tokens.hasMoreTokens()) {
            final String token = tokens.nextToken();
            // Both the off token and the all token stop parsing, so later tokens are ignored. With
            // off, earlier tokens are discarded by the new empty set; with all, earlier bits stay
            // set.
            if (token.equalsIgnoreCase(Krb5Debug.messages[11])) {
                Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
                break;
            }
            if (token.equalsIgnoreCase(Krb5Debug.messages[9])) {
                Krb5Debug.enabled.set(ALL);
                break;
            }
            if (token.equalsIgnoreCase(Krb5Debug.messages[7])) {
                Krb5Debug.enabled.set(KDC);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[5])) {
                Krb5Debug.enabled.set(CCACHE);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[3])) {
                Krb5Debug.enabled.set(AS);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[2])) {
                Krb5Debug.enabled.set(TGS);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[20])) {
                Krb5Debug.enabled.set(CRYPTO);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[19]) || token.equalsIgnoreCase(Krb5Debug.messages[18])) {
                Krb5Debug.enabled.set(CONFIG);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[17])) {
                Krb5Debug.enabled.set(KTAB);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[16]) || token.equalsIgnoreCase(Krb5Debug.messages[15])) {
                Krb5Debug.enabled.set(EXCEPTION);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[14])) {
                Krb5Debug.enabled.set(RCACHE);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[12])) {
                Krb5Debug.enabled.set(UTIL);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[10]) || token.equalsIgnoreCase(Krb5Debug.messages[8])) {
                Krb5Debug.enabled.set(TOOL);
            }
            else if (token.equalsIgnoreCase(Krb5Debug.messages[6]) || token.equalsIgnoreCase(Krb5Debug.messages[4]) || token.equalsIgnoreCase("") || token.equalsIgnoreCase(Krb5Debug.messages[21])) {
                // Help request: print the property name and terminate
                System.out.println(Krb5Debug.propertyName);
                System.out.flush();
                // This runs during class initialization, so the first use of any Krb5Debug member
                // in such a JVM ends the process with status 0.
                System.exit(0);
            }
        }
        if (Krb5Debug.enabled.size() == 0) {
            Krb5Debug.enabled.set(KDC);
        }
    }

    // First decoding stage: only single-character strings have their first char flipped
    private static char[] toXorChars(final String inString) {
        final char[] inChars = inString.toCharArray();
        // Strings of any other length, including empty, come back unchanged.
        if (inChars.length != 1) {
            return inChars;
        }
        inChars[0] = (char)(inChars[0] ^ 0x22);
        return inChars;
    }

    // Second decoding stage: rolling five-byte XOR key over every char
    private static String fromXorChars(final char[] inChars) {
        for (int i = 0; i < inChars.length; ++i) {
            int key = 0;
            // The key repeats every five positions, so chars 0 and 5 use the same key.
            switch (i % 5) {
                case 0: {
                    key = 90;
                    break;
                }
                case 1: {
                    key = 10;
                    break;
                }
                case 2: {
                    key = 94;
                    break;
                }
                case 3: {
                    key = 39;
                    break;
                }
                default: {
                    key = 34;
                    break;
                }
            }
            inChars[i] ^= (char)key;
        }
        // Interned, so equal results share one String instance.
        return new String(inChars).intern();
    }

    /**
     * Same rule as toXorChars with another constant: only a one-char string has its char XORed.
     */
    private static char[] toMaskedChars(final String inString) {
        final char[] inChars = inString.toCharArray();
        if (inChars.length != 1) {
            return inChars;
        }
        inChars[0] = (char)(inChars[0] ^ 0x68);
        return inChars;
    }

    /**
     * XORs each char with a key chosen by index modulo 5. All call sites apply the helpers in the
     * order toMaskedChars, fromMaskedChars, toXorChars, fromXorChars.
     */
    private static String fromMaskedChars(final char[] inChars) {
        for (int i = 0; i < inChars.length; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0: {
                    key = 40;
                    break;
                }
                case 1: {
                    key = 60;
                    break;
                }
                case 2: {
                    key = 88;
                    break;
                }
                case 3: {
                    key = 60;
                    break;
                }
                default: {
                    key = 104;
                    break;
                }
            }
            inChars[i] ^= (char)key;
        }
        return new String(inChars).intern();
    }

    static {
        // Created first because loadDebugSettings and the catch block below write into it.
        Krb5Debug.enabled = new BitSet(LEVEL_COUNT);
        Krb5Debug.levelPrefixes = new String[] { fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))), fromXorChars(toXorChars(fromMaskedChars(toMaskedChars("")))) };
        try {
            Krb5Debug.propertyName = fromXorChars(toXorChars(fromMaskedChars(toMaskedChars(""))));
            // doPrivileged makes the property read depend on this class's permissions rather than
            // on every caller on the stack.
            Krb5Debug.configString = AccessController.doPrivileged(new PrivilegedAction<String>() {
                public String run() {
                    return System.getProperty(Krb5Debug.propertyName);
                }
            });
            // Must precede updateDescription, which reads the bits loaded here.
            loadDebugSettings();
            updateDescription();
        }
        catch (Exception e) {
            // On failure the error goes to System.err and KDC logging is enabled as a fallback.
            // The description is not rebuilt, so toString returns null if the failure came before
            // updateDescription ran.
            System.err.println(fromXorChars(toXorChars(fromMaskedChars(toMaskedChars(""))))+ e.toString());
            Krb5Debug.enabled.set(KDC);
            Krb5Debug.configString = null;
        }
    }
}
