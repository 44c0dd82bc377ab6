/*
 * Maps two-letter region codes to international dialing prefixes, and uses that table once to seed
 * the app's default country code from a network lookup. The static initializer fills COUNTRY_CODES
 * when the class is first loaded, so the table is ready before detectCountryCode can run.
 * detectCountryCode sends an asynchronous JSON request. When the reply arrives, its countryCode
 * field is looked up in the table and, only if no default is stored yet, the prefix with a leading
 * plus is saved through ContactUtils. A failure at any step leaves the stored default as it was.
 */
package com.velrario.skydialer.favourites;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodes {
    /**
     * Keys are upper-case two-letter codes and values are the dialing digits without a plus sign;
     * callers add the plus themselves, as detectCountryCode does. The map is public and mutable,
     * so any code can add or replace entries. HashMap lookups are case-sensitive, so a lower-case
     * key such as "us" finds nothing.
     */
    public static final Map<String, String> COUNTRY_CODES = new HashMap<>();

    static {
        // Many keys share one value, so the table works only in the region-to-prefix direction:
        // looking up a prefix such as "1" would need a scan and would match every region in this
        // first group. Each put runs once, in this static block, and a later put with the same key
        // would replace the earlier value.
        COUNTRY_CODES.put("AG", "1");
        COUNTRY_CODES.put("AI", "1");
        COUNTRY_CODES.put("AS", "1");
        COUNTRY_CODES.put("BB", "1");
        COUNTRY_CODES.put("BM", "1");
        COUNTRY_CODES.put("BS", "1");
        COUNTRY_CODES.put("CA", "1");
        COUNTRY_CODES.put("DM", "1");
        COUNTRY_CODES.put("DO", "1");
        COUNTRY_CODES.put("GD", "1");
        COUNTRY_CODES.put("GU", "1");
        COUNTRY_CODES.put("JM", "1");
        COUNTRY_CODES.put("KN", "1");
        COUNTRY_CODES.put("KY", "1");
        COUNTRY_CODES.put("LC", "1");
        COUNTRY_CODES.put("MP", "1");
        COUNTRY_CODES.put("MS", "1");
        COUNTRY_CODES.put("PR", "1");
        COUNTRY_CODES.put("SX", "1");
        COUNTRY_CODES.put("TC", "1");
        COUNTRY_CODES.put("TT", "1");
        COUNTRY_CODES.put("US", "1");
        COUNTRY_CODES.put("VC", "1");
        COUNTRY_CODES.put("VG", "1");
        COUNTRY_CODES.put("VI", "1");
        // KZ and RU both map to 7, so a match on the prefix alone cannot tell them apart.
        COUNTRY_CODES.put("KZ", "7");
        COUNTRY_CODES.put("RU", "7");
        COUNTRY_CODES.put("EG", "20");
        COUNTRY_CODES.put("ZA", "27");
        COUNTRY_CODES.put("GR", "30");
        COUNTRY_CODES.put("NL", "31");
        COUNTRY_CODES.put("BE", "32");
        COUNTRY_CODES.put("FR", "33");
        COUNTRY_CODES.put("ES", "34");
        COUNTRY_CODES.put("HU", "36");
        COUNTRY_CODES.put("IT", "39");
        COUNTRY_CODES.put("RO", "40");
        COUNTRY_CODES.put("CH", "41");
        COUNTRY_CODES.put("AT", "43");
        // GB, GG, IM and JE all yield 44, so a device detected in any of them gets the same stored
        // default of +44.
        COUNTRY_CODES.put("GB", "44");
        COUNTRY_CODES.put("GG", "44");
        COUNTRY_CODES.put("IM", "44");
        COUNTRY_CODES.put("JE", "44");
        COUNTRY_CODES.put("DK", "45");
        COUNTRY_CODES.put("SE", "46");
        COUNTRY_CODES.put("NO", "47");
        COUNTRY_CODES.put("SJ", "47");
        COUNTRY_CODES.put("PL", "48");
        COUNTRY_CODES.put("DE", "49");
        COUNTRY_CODES.put("PE", "51");
        COUNTRY_CODES.put("MX", "52");
        COUNTRY_CODES.put("CU", "53");
        COUNTRY_CODES.put("AR", "54");
        COUNTRY_CODES.put("BR", "55");
        COUNTRY_CODES.put("CL", "56");
        COUNTRY_CODES.put("CO", "57");
        COUNTRY_CODES.put("VE", "58");
        COUNTRY_CODES.put("MY", "60");
        COUNTRY_CODES.put("AU", "61");
        COUNTRY_CODES.put("CC", "61");
        COUNTRY_CODES.put("CX", "61");
        COUNTRY_CODES.put("ID", "62");
        COUNTRY_CODES.put("PH", "63");
        COUNTRY_CODES.put("NZ", "64");
        COUNTRY_CODES.put("PN", "64");
        COUNTRY_CODES.put("SG", "65");
        COUNTRY_CODES.put("TH", "66");
        COUNTRY_CODES.put("JP", "81");
        COUNTRY_CODES.put("KR", "82");
        COUNTRY_CODES.put("VN", "84");
        COUNTRY_CODES.put("CN", "86");
        COUNTRY_CODES.put("TR", "90");
        COUNTRY_CODES.put("IN", "91");
        COUNTRY_CODES.put("PK", "92");
        COUNTRY_CODES.put("AF", "93");
        COUNTRY_CODES.put("LK", "94");
        COUNTRY_CODES.put("MM", "95");
        COUNTRY_CODES.put("IR", "98");
        // Values from here on are three digits long, so a prefix built from them, for example "+"
        // plus "211", has four characters rather than two or three.
        COUNTRY_CODES.put("SS", "211");
        COUNTRY_CODES.put("EH", "212");
        COUNTRY_CODES.put("MA", "212");
        COUNTRY_CODES.put("DZ", "213");
        COUNTRY_CODES.put("TN", "216");
        COUNTRY_CODES.put("LY", "218");
        COUNTRY_CODES.put("GM", "220");
        COUNTRY_CODES.put("SN", "221");
        COUNTRY_CODES.put("MR", "222");
        COUNTRY_CODES.put("ML", "223");
        COUNTRY_CODES.put("GN", "224");
        COUNTRY_CODES.put("CI", "225");
        COUNTRY_CODES.put("BF", "226");
        COUNTRY_CODES.put("NE", "227");
        COUNTRY_CODES.put("TG", "228");
        COUNTRY_CODES.put("BJ", "229");
        COUNTRY_CODES.put("MU", "230");
        COUNTRY_CODES.put("LR", "231");
        COUNTRY_CODES.put("SL", "232");
        COUNTRY_CODES.put("GH", "233");
        COUNTRY_CODES.put("NG", "234");
        COUNTRY_CODES.put("TD", "235");
        COUNTRY_CODES.put("CF", "236");
        COUNTRY_CODES.put("CM", "237");
        COUNTRY_CODES.put("CV", "238");
        COUNTRY_CODES.put("ST", "239");
        COUNTRY_CODES.put("GQ", "240");
        COUNTRY_CODES.put("GA", "241");
        COUNTRY_CODES.put("CG", "242");
        COUNTRY_CODES.put("CD", "243");
        COUNTRY_CODES.put("AO", "244");
        COUNTRY_CODES.put("GW", "245");
        COUNTRY_CODES.put("IO", "246");
        COUNTRY_CODES.put("SC", "248");
        COUNTRY_CODES.put("SD", "249");
        COUNTRY_CODES.put("RW", "250");
        COUNTRY_CODES.put("ET", "251");
        COUNTRY_CODES.put("SO", "252");
        COUNTRY_CODES.put("DJ", "253");
        COUNTRY_CODES.put("KE", "254");
        COUNTRY_CODES.put("TZ", "255");
        COUNTRY_CODES.put("UG", "256");
        COUNTRY_CODES.put("BI", "257");
        COUNTRY_CODES.put("MZ", "258");
        COUNTRY_CODES.put("ZM", "260");
        COUNTRY_CODES.put("MG", "261");
        COUNTRY_CODES.put("RE", "262");
        COUNTRY_CODES.put("YT", "262");
        COUNTRY_CODES.put("ZW", "263");
        COUNTRY_CODES.put("NA", "264");
        COUNTRY_CODES.put("MW", "265");
        COUNTRY_CODES.put("LS", "266");
        COUNTRY_CODES.put("BW", "267");
        COUNTRY_CODES.put("SZ", "268");
        COUNTRY_CODES.put("KM", "269");
        COUNTRY_CODES.put("SH", "290");
        COUNTRY_CODES.put("ER", "291");
        COUNTRY_CODES.put("AW", "297");
        COUNTRY_CODES.put("FO", "298");
        COUNTRY_CODES.put("GL", "299");
        COUNTRY_CODES.put("GI", "350");
        COUNTRY_CODES.put("PT", "351");
        COUNTRY_CODES.put("LU", "352");
        COUNTRY_CODES.put("IE", "353");
        COUNTRY_CODES.put("IS", "354");
        COUNTRY_CODES.put("AL", "355");
        COUNTRY_CODES.put("MT", "356");
        COUNTRY_CODES.put("CY", "357");
        COUNTRY_CODES.put("FI", "358");
        COUNTRY_CODES.put("BG", "359");
        COUNTRY_CODES.put("LT", "370");
        COUNTRY_CODES.put("LV", "371");
        COUNTRY_CODES.put("EE", "372");
        COUNTRY_CODES.put("MD", "373");
        COUNTRY_CODES.put("AM", "374");
        COUNTRY_CODES.put("BY", "375");
        COUNTRY_CODES.put("AD", "376");
        COUNTRY_CODES.put("MC", "377");
        COUNTRY_CODES.put("SM", "378");
        COUNTRY_CODES.put("VA", "379");
        COUNTRY_CODES.put("UA", "380");
        COUNTRY_CODES.put("RS", "381");
        COUNTRY_CODES.put("ME", "382");
        COUNTRY_CODES.put("XK", "383");
        COUNTRY_CODES.put("HR", "385");
        COUNTRY_CODES.put("SI", "386");
        COUNTRY_CODES.put("BA", "387");
        COUNTRY_CODES.put("MK", "389");
        COUNTRY_CODES.put("CZ", "420");
        COUNTRY_CODES.put("SK", "421");
        COUNTRY_CODES.put("LI", "423");
        COUNTRY_CODES.put("FK", "500");
        COUNTRY_CODES.put("BZ", "501");
        COUNTRY_CODES.put("GT", "502");
        COUNTRY_CODES.put("SV", "503");
        COUNTRY_CODES.put("HN", "504");
        COUNTRY_CODES.put("NI", "505");
        COUNTRY_CODES.put("CR", "506");
        COUNTRY_CODES.put("PA", "507");
        COUNTRY_CODES.put("PM", "508");
        COUNTRY_CODES.put("HT", "509");
        // BL and MF share 590, and further down AN and CW share 599; entries are grouped by value
        // rather than sorted by key.
        COUNTRY_CODES.put("BL", "590");
        COUNTRY_CODES.put("MF", "590");
        COUNTRY_CODES.put("BO", "591");
        COUNTRY_CODES.put("GY", "592");
        COUNTRY_CODES.put("EC", "593");
        COUNTRY_CODES.put("PY", "595");
        COUNTRY_CODES.put("SR", "597");
        COUNTRY_CODES.put("UY", "598");
        COUNTRY_CODES.put("AN", "599");
        COUNTRY_CODES.put("CW", "599");
        COUNTRY_CODES.put("TL", "670");
        COUNTRY_CODES.put("AQ", "672");
        COUNTRY_CODES.put("BN", "673");
        COUNTRY_CODES.put("NR", "674");
        COUNTRY_CODES.put("PG", "675");
        COUNTRY_CODES.put("TO", "676");
        COUNTRY_CODES.put("SB", "677");
        COUNTRY_CODES.put("VU", "678");
        COUNTRY_CODES.put("FJ", "679");
        COUNTRY_CODES.put("PW", "680");
        COUNTRY_CODES.put("WF", "681");
        COUNTRY_CODES.put("CK", "682");
        COUNTRY_CODES.put("NU", "683");
        COUNTRY_CODES.put("WS", "685");
        COUNTRY_CODES.put("KI", "686");
        COUNTRY_CODES.put("NC", "687");
        COUNTRY_CODES.put("TV", "688");
        COUNTRY_CODES.put("PF", "689");
        COUNTRY_CODES.put("TK", "690");
        COUNTRY_CODES.put("FM", "691");
        COUNTRY_CODES.put("MH", "692");
        COUNTRY_CODES.put("KP", "850");
        COUNTRY_CODES.put("HK", "852");
        COUNTRY_CODES.put("MO", "853");
        COUNTRY_CODES.put("KH", "855");
        COUNTRY_CODES.put("LA", "856");
        COUNTRY_CODES.put("BD", "880");
        COUNTRY_CODES.put("TW", "886");
        COUNTRY_CODES.put("MV", "960");
        COUNTRY_CODES.put("LB", "961");
        COUNTRY_CODES.put("JO", "962");
        COUNTRY_CODES.put("SY", "963");
        COUNTRY_CODES.put("IQ", "964");
        COUNTRY_CODES.put("KW", "965");
        COUNTRY_CODES.put("SA", "966");
        COUNTRY_CODES.put("YE", "967");
        COUNTRY_CODES.put("OM", "968");
        COUNTRY_CODES.put("PS", "970");
        COUNTRY_CODES.put("AE", "971");
        COUNTRY_CODES.put("IL", "972");
        COUNTRY_CODES.put("BH", "973");
        COUNTRY_CODES.put("QA", "974");
        COUNTRY_CODES.put("BT", "975");
        COUNTRY_CODES.put("MN", "976");
        COUNTRY_CODES.put("NP", "977");
        COUNTRY_CODES.put("TJ", "992");
        COUNTRY_CODES.put("TM", "993");
        COUNTRY_CODES.put("AZ", "994");
        COUNTRY_CODES.put("GE", "995");
        COUNTRY_CODES.put("KG", "996");
        COUNTRY_CODES.put("UZ", "998");
    }

    /**
     * Returns at once: the request runs in the background and its listeners fire after this method
     * has returned, so callers cannot rely on the default being set when the call ends. Each call
     * builds a new request queue from the given context, and the listeners keep that context until
     * the response or error arrives.
     */
    public static void detectCountryCode(final Context context) {
        // The reply is read as a JSON object with a countryCode field holding a two-letter code in
        // the same form as the keys of COUNTRY_CODES.
        String url = "http://ip-api.com/json";

        // A GET with a null JSON body; the two anonymous listeners below receive the parsed object
        // or the error.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getString throws JSONException when the field is absent, and the catch
                        // below swallows it, so a reply without countryCode changes nothing.
                        String countryCode = response.getString("countryCode");
                        // All three conditions must hold: the code is non-null, it is a key of the
                        // table, and the stored default is empty. The length check means a default
                        // chosen by the user or saved by an earlier call is never overwritten, and
                        // a code that is not in the table is ignored.
                        if(countryCode != null && COUNTRY_CODES.containsKey(countryCode) && ContactUtils.getDefaultCountryCode(context).length() == 0) {
                            // Worked example: a reply of "DE" looks up "49", so "+49" is stored; a
                            // reply of "GG" stores "+44", the same as "GB".
                            ContactUtils.setDefaultCountryCode(context, "+" + COUNTRY_CODES.get(countryCode));
                        }
                    } catch (JSONException e) {
                        /* Do nothing */
                    }
                }
            }, new Response.ErrorListener() {
                // Network and HTTP errors are ignored, leaving the stored default untouched; a
                // later call can try again because the empty-default check still passes.
                @Override
                public void onErrorResponse(VolleyError error) {
                    /* Do nothing */
                }
            });

        // Add the request to the Request queue.
        Volley.newRequestQueue(context).add(request);
    }
}
