/*
 * Text helpers for JSON: one unescapes backslash sequences, the other pretty-prints by inserting
 * newlines and tab indentation. Both walk the input character by character without parsing, so
 * neither checks that it is valid JSON.
 */
package app.im.utils;

public class JsonUtils {
    private static void appendIndent(StringBuilder jsonBuilder, int indentCount) {
        for (int i = 0; i < indentCount; i++) {
            jsonBuilder.append('\t');
        }
    }

    public static String decodeUnicode(String unicodeStr) {
        int length = unicodeStr.length();
        StringBuffer sb = new StringBuffer(length);
        int index = 0;
        while (index < length) {
            char _char = unicodeStr.charAt(index++);
            if (_char == '\\') {
                _char = unicodeStr.charAt(index++);
                if (_char == 'u') {
                    int value = 0;
                    for (int j = 0; j < 4; j++) {
                        char _char1 = unicodeStr.charAt(index++);
                        switch (_char1) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + _char1 - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                // Letters map to 10 through 15, so 'c' adds 10 + 2 = 12.
                                value = (value << 4) + 10 + _char1 - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + _char1 - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    sb.append((char) value);
                } else {
                    if (_char == 't') {
                        _char = 0x09;
                    } else if (_char == 'r') {
                        _char = 0x0d;
                    } else if (_char == 'n') {
                        _char = 0x0a;
                    } else if (_char == 'f') {
                        _char = 0x0c;
                    }
                    sb.append(_char);
                }
            } else {
                sb.append(_char);
            }
        }
        return sb.toString();
    }


    /**
     * Braces and brackets end the line and change the tab depth, and commas break the line at the
     * current depth; quoted text is not tracked, so braces or commas inside string values are
     * reformatted too. For {"a":1,"b":[2]} the output lines are {, tab "a":1, tab "b":[, two tabs
     * 2, tab ], then }.
     */
    public static String formatJson(String json) {
        if (json == null || "".equals(json)) return "";
        StringBuilder jsonBuilder = new StringBuilder();
        int indentCount = 0;
        char conLastChar = '\0';
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            switch (c) {
                case '{':
                case '[':
                    jsonBuilder.append(c).append('\n');
                    indentCount++;
                    appendIndent(jsonBuilder, indentCount);
                    break;
                case '}':
                case ']':
                    jsonBuilder.append('\n');
                    // Unbalanced closers can drive the depth below zero; appendIndent then writes
                    // no tabs.
                    indentCount--;
                    appendIndent(jsonBuilder, indentCount);
                    jsonBuilder.append(c);
                    break;
                case ',':
                    jsonBuilder.append(c);
                    if (conLastChar != '\\') {//在没有\‘字符且’，‘字符时在后面加有换行
                        jsonBuilder.append('\n');
                        appendIndent(jsonBuilder, indentCount);
                    }
                    break;
                case '"':
                default:
                    jsonBuilder.append(c);
                    break;

            }
            conLastChar = c;
        }
        return jsonBuilder.toString();
    }

}
