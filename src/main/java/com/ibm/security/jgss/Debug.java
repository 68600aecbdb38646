/*
 * Controls per-category console debug output. A static initializer reads a debug property under a
 * privileged action, and each instance turns that property into a bit set of category flags
 * indexed by the OPTS constants. The out methods check a category with on(i), then print that
 * category's prefix followed by either a string or a hex dump of a byte array. set and unset
 * change the flags at run time, and toString describes which flags are active. The option names,
 * category prefixes, help text and error prefix are each built at class load by passing a literal
 * through the four masking helpers.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug {

      /**
       * Each OPTS value is a bit index into options. OPTS_ALL enables every category through
       * on(i), and OPTS_OFF acts only as a reset command in set.
       */
      public static final int OPTS_ALL = 1;      

   public static final int OPTS_OFF = 2;      
   public static final int OPTS_CAT_APPLICATION = 3;  
   public static final int OPTS_CAT_CONTEXT = 4;
   public static final int OPTS_CAT_CREDENTIAL = 5;
   public static final int OPTS_CAT_MARSHAL = 6;
   public static final int OPTS_CAT_MIC = 7;
   public static final int OPTS_CAT_PROVIDER = 8;
   public static final int OPTS_CAT_WRAP = 9;
   public static final int OPTS_CAT_UNMARSHAL = 10;
   public static final int OPTS_CAT_QOP = 11;
   /**
    * A set bit i means category i is enabled. Resets replace the whole BitSet rather than clearing
    * it.
    */
   private BitSet options;
   /**
    * 12 covers indices 0 to 11, and the largest constant, OPTS_CAT_QOP, is 11.
    */
   private final int bitSetSize = 12;
   private HexDumpEncoder hexEncoder = new HexDumpEncoder();
   /**
    * Shared by all instances and read once at class load. It is left null when the privileged read
    * throws.
    */
   private static String debugProperty;
   private static String helpText;
   /**
    * Indexed directly by OPTS value, so it needs at least 12 entries for out to reach
    * OPTS_CAT_QOP.
    */
   private static final String categoryPrefixes[];
   /**
    * Entries 0 and 1 are error prefixes and entry 2 is the tokenizer delimiter set. Entry 35 is
    * printed for a null byte array, and entries 26 and 27 are resource keys. The rest are tokens
    * matched in parseOptions and labels used in toString.
    */
   private static String optionNames[] = {
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
      xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt(""))))
   };

   static {
      // This runs after the optionNames initializer because static initializers execute in textual
      // order.
      categoryPrefixes = new String[] {
         xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
         xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
         xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
         xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
         xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))),
         xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))), xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt(""))))
      };
      try {
         // doPrivileged runs the read with this class's own permissions rather than those of its
         // callers.
         debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
      } catch (Exception e) {
         // After a failure, debugProperty stays null, so every instance falls back to the
         // application category.
         System.err.println(xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt("")))) + e.toString());
         debugProperty = null;
      }
      helpText = xorCharsToString(toXorChars(xorCharsToStringAlt(toXorCharsAlt(""))));
   }

    /**
     * Any exception while parsing leaves an empty set, which disables all output.
     */
    public Debug() {
        options = new BitSet(bitSetSize);
        try {
            parseOptions();
        } catch (Exception e) {
            System.out.println(optionNames[0] + e.toString());
            options = new BitSet(bitSetSize);
        }
    }

      /**
       * A non-null set is stored as the same object, so later changes made by either side are seen
       * by both. A null set falls back to parsing the property.
       */
      public Debug(BitSet set) {
      options = new BitSet(bitSetSize);
      try {
         if (set != null) {
            options = set;
         } else {
            parseOptions();
         }
      } catch (Exception e) {
         System.out.println(optionNames[0] + e.toString());
         new BitSet(bitSetSize);
      }
   }

   public void out(int i, String s) {
      // OPTS_OFF and OPTS_ALL are not categories, so messages tagged with them are dropped.
      if (i == OPTS_OFF || i == OPTS_ALL)
          return;  
      try {
         if (!on(i))
            return; 

          System.out.println(categoryPrefixes[i] + s);
          System.out.flush();
      } catch (Exception t) {
          System.out.println(optionNames[1] + t.toString());
          options = new BitSet(bitSetSize);
      }
   }

       /**
        * Prints the byte array as a hex dump through hexEncoder under the same checks as the
        * string form. This version catches Throwable rather than Exception.
        */
       public void out(int i, byte bytes[]) {
      if (i == OPTS_OFF || i == OPTS_ALL)
          return;
       try {
          if (!on(i))
              return;

          if (bytes != null) {
              String s = hexEncoder.encodeBuffer(bytes);
              System.out.println(categoryPrefixes[i] + s);
              System.out.flush();
          } else {
              // A null array prints the category prefix followed by optionNames[35] instead of a
              // dump.
              System.out.println(categoryPrefixes[i] + optionNames[35]);
              System.out.flush();
          }
       } catch(Throwable t) {
           System.out.println(optionNames[1] + t.toString());
           options = new BitSet(bitSetSize);
       }
   }

   /**
    * Both calls repeat the same category check, so the label and the dump are printed together or
    * not at all.
    */
   void outWithLabel(int i, byte bytes[], String s) {
      out(i, s);
      out(i, bytes);
   }

   public boolean on() {
      // Only OPTS_ALL and the category bits count. A set OPTS_OFF bit or bit 0 alone gives false.
      return options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION) || options.get(OPTS_CAT_CONTEXT) || options.get(OPTS_CAT_CREDENTIAL) || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC) || options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP);
   }

   public boolean on(int i) {
      // OPTS_ALL overrides individual bits. After set(OPTS_ALL), on(OPTS_CAT_MIC) returns true
      // even though the MIC bit is clear.
      return options.get(i) || options.get(OPTS_ALL);
   }

   public void set(int i) {
      // Turning on OPTS_OFF clears every flag instead of setting a bit. A negative i makes
      // BitSet.set throw IndexOutOfBoundsException.
      if (i == OPTS_OFF)
         options = new BitSet(bitSetSize);
      else
         options.set(i);
   }

   public void unset(int i) {
      // Unsetting OPTS_OFF does nothing, while unsetting OPTS_ALL clears every category, not only
      // the ALL bit.
      if (i == OPTS_OFF)
         return;
      if (i == OPTS_ALL) {
         options = new BitSet(bitSetSize);
      } else {
         options.clear(i);
      }
   }

   @Override
   public String toString() {
       String s = getClass().getName() + "";

      // With ALL set, the text comes from the general resource bundle keyed by optionNames[27],
      // and no per-category labels are added.
      if(options.get(OPTS_ALL)) {
          s = s + PropertyResource.getGeneralInstance().getString(optionNames[27]) + "";
          return s;
      }

      // When no category is active, the text comes from the resource keyed by optionNames[26].
      if(!on()) {
          s = s + PropertyResource.getGeneralInstance().getString(optionNames[26]) + "";
          return s;
      }

      // Labels are appended in this fixed order, whatever order the bits were set in.
      if(options.get(OPTS_CAT_APPLICATION) )
          s = s + optionNames[3];

      if(options.get(OPTS_CAT_CONTEXT) )
          s = s + optionNames[25];

      if(options.get(OPTS_CAT_CREDENTIAL) )
          s = s + optionNames[34];

      if(options.get(OPTS_CAT_MARSHAL) )
          s = s + optionNames[33];

      if(options.get(OPTS_CAT_MIC) )
          s = s + optionNames[32];

      if(options.get(OPTS_CAT_PROVIDER) )
          s = s + optionNames[31];

      if(options.get(OPTS_CAT_WRAP) )
          s = s + optionNames[30];

      if(options.get(OPTS_CAT_UNMARSHAL))
          s = s + optionNames[29];

      if(options.get(OPTS_CAT_QOP) )
          s = s + optionNames[28];

      s = s + "";
      return s;
   }

   /**
    * Splits the property on any of the delimiter characters in optionNames[2] and compares each
    * token without regard to case. Unknown tokens are ignored.
    */
   private void parseOptions() {
      if(debugProperty == null) {
          options.set(OPTS_CAT_APPLICATION);
          return;
      }
      StringTokenizer tokens = new StringTokenizer(debugProperty, optionNames[2]);

      while(tokens.hasMoreTokens() ) {
          String s = tokens.nextToken();
          if(s.equalsIgnoreCase(optionNames[8])) {
              // Returning here skips the empty-set fallback below, so this token leaves all output
              // off.
              options = new BitSet(bitSetSize);
              return;
          }

          if(s.equalsIgnoreCase(optionNames[13])) {
              // Later tokens are ignored, but bits set by earlier tokens remain. For example, a
              // token matching optionNames[15] followed by one matching optionNames[13] leaves
              // both MIC and ALL set.
              options.set(OPTS_ALL);
              return;
          }

          // Several categories accept more than one token spelling, and each token sets at most
          // one bit.
          if(s.equalsIgnoreCase(optionNames[18]) || s.equalsIgnoreCase(optionNames[3]))
              options.set(OPTS_CAT_APPLICATION);
          else
          if(s.equalsIgnoreCase(optionNames[22]) || s.equalsIgnoreCase(optionNames[5]))
              options.set(OPTS_CAT_CONTEXT);
          else
          if(s.equalsIgnoreCase(optionNames[10]))
              options.set(OPTS_CAT_WRAP);
          else
          if(s.equalsIgnoreCase(optionNames[15]))
              options.set(OPTS_CAT_MIC);
          else
          if(s.equalsIgnoreCase(optionNames[20]) || s.equalsIgnoreCase(optionNames[24]))
              options.set(OPTS_CAT_MARSHAL);
          else
          if(s.equalsIgnoreCase(optionNames[7]) || s.equalsIgnoreCase(optionNames[12]))
              options.set(OPTS_CAT_UNMARSHAL);
          else
          if(s.equalsIgnoreCase(optionNames[17]) || s.equalsIgnoreCase(optionNames[21]) || s.equalsIgnoreCase(optionNames[4]) || s.equalsIgnoreCase(optionNames[9]))
              options.set(OPTS_CAT_PROVIDER);
          else
          if(s.equalsIgnoreCase(optionNames[14]) || s.equalsIgnoreCase(optionNames[19]) || s.equalsIgnoreCase(optionNames[23]) || s.equalsIgnoreCase(optionNames[6]))
              options.set(OPTS_CAT_CREDENTIAL);
          else
          if(s.equalsIgnoreCase(optionNames[11]))
              options.set(OPTS_CAT_QOP);
          else
          if(s.equalsIgnoreCase(optionNames[16])) {
              System.out.println(helpText);
              System.out.flush();
              // Ends the whole process with status 1 during construction, after the help text is
              // printed.
              System.exit(1);
          }

      }

      // nothing recognised: fall back to the application category
      if( options.isEmpty())
          options.set(OPTS_CAT_APPLICATION);
  }

   // Masks the first char of a one-char input; longer input is returned as is.
   private static char[] toXorChars(String s) {
      char[] ac = s.toCharArray();
      int length;
      // The loop always exits on its first pass. An empty or longer input is returned unchanged,
      // and only a single char is masked.
      do {
         length = ac.length;
         if (length != 1)
            return ac;
      } while (length == 0);
      // 40 is also the default key in xorCharsToString's cycle.
      ac[0] = (char)(ac[0] ^ 40);
      return ac;
   }

   // XORs every char with a five-value key cycle and interns the result.
   private static String xorCharsToString(char[] ac) {
      // Masks the array in place, choosing the key by position modulo 5. For example, index 7
      // gives 7 % 5 = 2, so key 33 is used.
      int i = 0;
      while (i < ac.length) {
          switch (i % 5) {
              case 0:
                  ac[i] = (char)(ac[i] ^ 12);
                  break;

              case 1:
                  ac[i] = (char)(ac[i] ^ 20);
                  break;

              case 2:
                  ac[i] = (char)(ac[i] ^ 33);
                  break;

              case 3:
                  ac[i] = (char)(ac[i] ^ 79);
                  break;

              default:
                  ac[i] = (char)(ac[i] ^ 40);
                  break;
          }
          i++;
      }
      // Interning makes equal resulting strings share a single instance.
      return new String(ac).intern();
   }

   // Masks the first char of a one-char input; longer input is returned as is.
   private static char[] toXorCharsAlt(String s) {
      char[] ac = s.toCharArray();
      int length;
      do {
         length = ac.length;
         if (length != 1)
            return ac;
      } while (length == 0);
      // 109 is also the default key in xorCharsToStringAlt's cycle.
      ac[0] = (char)(ac[0] ^ 109);
      return ac;
   }

   // XORs every char with a five-value key cycle and interns the result.
   private static String xorCharsToStringAlt(char[] ac) {  
      // The constants apply the helpers in this order: toXorCharsAlt, then this method, then
      // toXorChars, then xorCharsToString.
      int i = 0;
      while (i < ac.length) {
          switch (i % 5) {
              case 0:
                  ac[i] = (char)(ac[i] ^ 120);
                  break;

              case 1:
                  ac[i] = (char)(ac[i] ^ 127);
                  break;

              case 2:
                  ac[i] = (char)(ac[i] ^ 72);
                  break;

              case 3:
                  ac[i] = (char)(ac[i] ^ 59);
                  break;

              default:
                  ac[i] = (char)(ac[i] ^ 109);
                  break;
          }
          i++;
      }
      return new String(ac).intern();
   }

}
