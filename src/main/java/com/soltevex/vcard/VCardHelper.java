/*
 * marshal writes the card's fields in a fixed order, escaping each value, and unmarshal reads them
 * back line by line. Parsing unfolds lines, finds each property name with valueStart and fills the
 * first matching empty field. Structured ADR values go through splitParts, and every value goes
 * through unescape, the inverse of escape. Unknown properties are skipped. A line without a colon,
 * a first line other than BEGIN:VCARD, text after END or a missing END gives null rather than an
 * exception.
 */
package com.soltevex.vcard;

import com.soltevex.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads a business card as vCard 3.0 text (RFC 2426), with CRLF line ends.
 */
public class VCardHelper {
    private static final String TAG = VCardHelper.class.getName();

    private static final String CRLF = "\r\n";

    /**
     * The card's fields. A null field is left out of the text; the address is a list of ADR parts.
     */
    public static class VCard {
        private String uid;
        /**
         * Can be set, written out and read back, but there is no getter for it.
         */
        private String revision;
        private String name;
        private String company;
        private String role;
        private String title;
        /**
         * Starts empty rather than null; unmarshal relies on that, while marshal also accepts null
         * after setAddress(null).
         */
        private List<String> address = new ArrayList<String>();
        private String email;
        private String telephone;
        private String url;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setRevision(String revision) {
            this.revision = revision;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<String> getAddress() {
            return address;
        }

        public void setAddress(List<String> address) {
            this.address = address;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "VCard{uid=" + uid + ", revision=" + revision + ", name=" + name
                    + ", company=" + company + ", role=" + role + ", title=" + title
                    + ", address=" + address + ", email=" + email + ", telephone=" + telephone
                    + ", url=" + url + "}";
        }
    }

    /**
     * The vCard text of the card. FN and N are always written (vCard 3.0 requires them); other
     * null fields, and an address with no non-null part, are left out.
     */
    public static String marshal(VCard vCard) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD").append(CRLF);
        sb.append("VERSION:3.0").append(CRLF);
        appendLine(sb, "UID", vCard.uid);
        appendLine(sb, "REV", vCard.revision);
        // A null name still yields FN and N, both with an empty value, so reading the text back
        // gives an empty name, not null.
        String name = vCard.name != null ? escape(vCard.name) : "";
        sb.append("FN:").append(name).append(CRLF);
        // The whole name goes in the first N part, followed by four empty parts: "Ann Lee" gives
        // "N:Ann Lee;;;;".
        sb.append("N:").append(name).append(";;;;").append(CRLF);
        appendLine(sb, "ORG", vCard.company);
        appendLine(sb, "ROLE", vCard.role);
        appendLine(sb, "TITLE", vCard.title);
        if (vCard.address != null) {
            StringBuilder adr = new StringBuilder();
            boolean hasPart = false;
            // Every position after the first adds a separator even when its part is null, so ["Box
            // 1", null, "Main St"] gives "ADR:Box 1;;Main St", and reading that back gives an
            // empty string in the middle.
            for (int i = 0; i < vCard.address.size(); i++) {
                String part = vCard.address.get(i);
                if (i > 0) {
                    adr.append(';');
                }
                if (part != null) {
                    adr.append(escape(part));
                    hasPart = true;
                }
            }
            // An empty list, or one holding only nulls, writes no ADR line; an empty string still
            // counts as a part.
            if (hasPart) {
                sb.append("ADR:").append(adr).append(CRLF);
            }
        }
        appendLine(sb, "EMAIL", vCard.email);
        appendLine(sb, "TEL", vCard.telephone);
        appendLine(sb, "URL", vCard.url);
        sb.append("END:VCARD").append(CRLF);
        return sb.toString();
    }

    /**
     * Reads vCard text; folded lines, property groups and parameters are accepted, and only the
     * first of a repeated property is kept.
     *
     * @return the card, or null when the text is not one BEGIN:VCARD ... END:VCARD block
     */
    public static VCard unmarshal(String text) {
        if (text == null) {
            return null;
        }
        // Unfolds continuation lines (RFC 2425 5.8.1), then splits at any line end.
        String[] lines = text.replaceAll("\r\n[ \t]|\n[ \t]|\r[ \t]", "").split("\r\n|\r|\n");
        VCard vCard = null;
        boolean ended = false;
        for (String line : lines) {
            // Blank lines are skipped anywhere, including before BEGIN and after END.
            if (line.trim().isEmpty()) {
                continue;
            }
            int colon = valueStart(line);
            // Any non-blank line after END fails the whole parse, which is what limits the text to
            // one card.
            if (colon < 0 || ended) {
                Log.d(TAG, "Not a vCard line: " + line);
                return null;
            }
            String property = line.substring(0, colon);
            int semicolon = property.indexOf(';');
            // Parameters are cut first, so a '.' inside a parameter value cannot be mistaken for a
            // group prefix.
            if (semicolon >= 0) {
                property = property.substring(0, semicolon);
            }
            // Then the group before the last '.' is dropped: "item1.tel;TYPE=work:+1 555" yields
            // TEL with the value "+1 555".
            property = property.substring(property.lastIndexOf('.') + 1).trim().toUpperCase();
            String value = line.substring(colon + 1);

            if (vCard == null) {
                // The first non-blank line must be BEGIN with the value VCARD in any case. Later
                // BEGIN lines, like VERSION, N and unknown properties, match no branch and are
                // ignored.
                if (!property.equals("BEGIN") || !value.trim().equalsIgnoreCase("VCARD")) {
                    Log.d(TAG, "Text does not start with BEGIN:VCARD");
                    return null;
                }
                vCard = new VCard();
            } else if (property.equals("END")) {
                ended = true;
            } else if (property.equals("UID") && vCard.uid == null) {
                vCard.uid = unescape(value);
            } else if (property.equals("REV") && vCard.revision == null) {
                vCard.revision = unescape(value);
            } else if (property.equals("FN") && vCard.name == null) {
                vCard.name = unescape(value);
            } else if (property.equals("ORG") && vCard.company == null) {
                vCard.company = unescape(value);
            } else if (property.equals("ROLE") && vCard.role == null) {
                vCard.role = unescape(value);
            } else if (property.equals("TITLE") && vCard.title == null) {
                vCard.title = unescape(value);
            } else if (property.equals("ADR") && vCard.address.isEmpty()) {
                for (String part : splitParts(value)) {
                    vCard.address.add(unescape(part));
                }
            } else if (property.equals("EMAIL") && vCard.email == null) {
                vCard.email = unescape(value);
            } else if (property.equals("TEL") && vCard.telephone == null) {
                vCard.telephone = unescape(value);
            } else if (property.equals("URL") && vCard.url == null) {
                vCard.url = unescape(value);
            }
        }
        // Also reached for text with no lines or only blank ones, since vCard and ended are then
        // still unset.
        if (!ended) {
            Log.d(TAG, "Text has no END:VCARD");
            return null;
        }
        return vCard;
    }

    private static void appendLine(StringBuilder sb, String property, String value) {
        if (value != null) {
            sb.append(property).append(':').append(escape(value)).append(CRLF);
        }
    }

    /**
     * Index of the colon that ends the property name and parameters (one inside a quoted
     * parameter value does not count), or -1.
     */
    private static int valueStart(String line) {
        // A colon between double quotes belongs to a parameter value: for X;LABEL="a:b":v the
        // result is the index of the colon before v.
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Splits a structured value at each ';' that is not escaped; the parts stay escaped.
     */
    private static List<String> splitParts(String value) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An escaped pair is copied whole, so a\;b;c splits into a\;b and c; a lone backslash
            // at the end is kept as an ordinary character.
            if (c == '\\' && i + 1 < value.length()) {
                part.append(c).append(value.charAt(++i));
            } else if (c == ';') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is always added, so an empty value still gives one empty part.
        parts.add(part.toString());
        return parts;
    }

    /**
     * ':' is not escaped; valueStart takes the first unquoted colon, so colons later in a value
     * survive.
     */
    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Backslash, comma and semicolon get a backslash, so A;B becomes A\;B and splitParts
            // will not split there.
            switch (c) {
                case '\\':
                case ',':
                case ';':
                    sb.append('\\').append(c);
                    break;
                case '\r':
                    // CRLF and a lone CR both become one escaped newline.
                    if (i + 1 < value.length() && value.charAt(i + 1) == '\n') {
                        i++;
                    }
                    sb.append("\\n");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // \n or \N becomes a newline and any other escaped character stands for itself, so
            // a\,b gives a,b; a lone backslash at the end is kept.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
