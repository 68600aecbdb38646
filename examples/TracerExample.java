import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.Krb5Debug;

/**
 * Switches a jgss Debug category and a Krb5Debug level on, prints through them as text
 * and as bytes, then switches them off: nothing more is printed.
 */
public class TracerExample {
    public static void main(String[] args) {
        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_CONTEXT);
        debug.out(Debug.OPTS_CAT_CONTEXT, "jgss context trace");
        debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 0x60, 0x0A, 0x06, 0x09 });
        debug.unset(Debug.OPTS_CAT_CONTEXT);
        debug.out(Debug.OPTS_CAT_CONTEXT, "not printed: the category is off");

        Krb5Debug krb5 = new Krb5Debug("[example] ");
        krb5.set(Krb5Debug.AS);
        krb5.out(Krb5Debug.AS, "krb5 AS trace");
        krb5.out(Krb5Debug.AS, new byte[] { 0x6A, (byte) 0x81, 0x20 });
        krb5.unset(Krb5Debug.AS);
        krb5.out(Krb5Debug.AS, "not printed: the level is off");
    }
}
