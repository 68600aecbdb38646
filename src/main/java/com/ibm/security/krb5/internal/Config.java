package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The krb5.conf settings this library reads: the default realm and etypes of
 * [libdefaults], the KDCs of [realms]. The file is the one the java.security.krb5.conf
 * property names, else /etc/krb5.conf.
 */
public class Config {
    /** Etype names, each followed by its number. */
    private static final String[] ETYPE_NAMES = { "des-cbc-crc", "1", "des-cbc-md5", "3", "des3-cbc-sha1", "16",
            "des3-hmac-sha1", "16", "aes128-cts-hmac-sha1-96", "17", "aes128-cts", "17",
            "aes256-cts-hmac-sha1-96", "18", "aes256-cts", "18" };

    /** The values of each "section/key" or "section/subsection/key", in file order. */
    private final Map<String, List<String>> values = new HashMap<String, List<String>>();

    private Config(BufferedReader in) throws IOException {
        String path = "";
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("[") && line.indexOf(']') > 0) {
                path = line.substring(1, line.indexOf(']')).trim();
            } else if (line.startsWith("}") && path.indexOf('/') > 0) {
                path = path.substring(0, path.lastIndexOf('/'));
            } else if (eq > 0 && !line.startsWith("#") && !line.startsWith(";")) {
                String key = path + "/" + line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (value.equals("{")) {
                    path = key;
                } else {
                    if (!values.containsKey(key)) {
                        values.put(key, new ArrayList<String>());
                    }
                    values.get(key).add(value);
                }
            }
        }
    }

    /** Reads the configuration file; KrbException when it cannot be read. */
    public static Config getInstance() throws KrbException {
        String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return new Config(in);
        } catch (IOException e) {
            throw new KrbException(60, e.toString(), true);
        }
    }

    private List<String> get(String key) {
        List<String> list = values.get(key);
        return list == null ? Collections.<String>emptyList() : list;
    }

    /** [libdefaults] default_realm, or null. */
    public String getDefaultRealm() {
        List<String> realm = get("libdefaults/default_realm");
        return realm.isEmpty() ? null : realm.get(0);
    }

    /** The "host[:port]" of each kdc of the realm, in file order. */
    public List<String> getKdcs(String realm) {
        return get("realms/" + realm + "/kdc");
    }

    /**
     * The etypes listed, by number or name, under the [libdefaults] name; unknown names are
     * skipped. Null when the name is not set or lists no known etype.
     */
    public int[] defaultEtype(String name) {
        List<Integer> etypes = new ArrayList<Integer>();
        for (String value : get("libdefaults/" + name)) {
            for (String token : value.split("[\\s,]+")) {
                String number = token;
                for (int i = 0; i < ETYPE_NAMES.length; i += 2) {
                    if (ETYPE_NAMES[i].equalsIgnoreCase(token)) {
                        number = ETYPE_NAMES[i + 1];
                    }
                }
                if (number.matches("\\d+")) {
                    etypes.add(Integer.valueOf(number));
                }
            }
        }
        if (etypes.isEmpty()) {
            return null;
        }
        int[] result = new int[etypes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = etypes.get(i);
        }
        return result;
    }
}
