/*
 * Maps small integer keys to the property names used in the cutout script payloads, and renders
 * one key-value pair per call for JSUtil.
 */
package io.anyline2.util;

public final class PropertyFormatter {
    /**
     * Some names repeat under different keys: 3 and 8 both give animation, 4 and 12 cornerRadius,
     * 5 and 15 strokeColor, 6 and 11 strokeWidth. This lets one name appear both at cutout level
     * and inside scanFeedback.
     */
    public static String keyName(int key) {

        String keyName = "";
        switch (key) {
            case 1:
                keyName = "id";
                break;
            case 2:
                keyName = "visible";
                break;
            case 3:
                keyName = "animation";
                break;
            case 4:
                keyName = "cornerRadius";
                break;
            case 5:
                keyName = "strokeColor";
                break;
            case 6:
                keyName = "strokeWidth";
                break;
            case 7:
                keyName = "feedbackStrokeColor";
                break;
            case 8:
                keyName = "animation";
                break;
            case 9:
                keyName = "timeout";
                break;
            case 10:
                keyName = "transitionDuration";
                break;
            case 11:
                keyName = "strokeWidth";
                break;
            case 12:
                keyName = "cornerRadius";
                break;
            case 13:
                keyName = "duration";
                break;
            case 14:
                keyName = "fillColor";
                break;
            case 15:
                keyName = "strokeColor";
                break;
            case 16:
                keyName = "feedbackStyle";
                break;
            case 17:
                keyName = "bottom";
                break;
            case 18:
                keyName = "top";
                break;
            case 19:
                keyName = "left";
                break;
            case 20:
                keyName = "right";
                break;
            default:
                // Any key outside 1 to 20 throws.
                throw new NullPointerException();
        }
        return keyName;
    }

    /**
     * When sign is true the value is wrapped in single quotes, appendComma adds a comma, and a
     * space always follows; format(1, "a", true, true) gives id:'a', plus a trailing space.
     */
    public static String format(int keyIdentifier, String value, boolean sign, boolean appendComma) {
        return keyName(keyIdentifier) + ":" + (sign ? "'" : "") + value + (sign ? "'" : "") + (appendComma ? "," : "") + " ";
    }
}
