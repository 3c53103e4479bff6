/*
 * Converts colors between the strings used on the HTML side and java.awt.Color, in both
 * directions.
 */
package de.is2.sign.engine;

import java.awt.Color;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is able to convert html colors (ffffff) to AWT colors.
 */
@Component
@Scope("singleton")
public class ColorConverter {

    public Color html2awt(String htmlcolor) throws NumberFormatException {
        try {
            // A string like 'rgba(255, 0, 0, 0.5)' is split at its three commas. The alpha
            // fraction is scaled to 0..255 and rounded, giving Color(255, 0, 0, 128). Anything
            // else goes to Color.decode, and any failure, including out-of-range components, is
            // rethrown as NumberFormatException.
            Pattern rgbPattern = Pattern.compile("\\s*rgba\\((.*),(.+),(.*),(.*)\\)\\s*");
            Matcher matcher = rgbPattern.matcher(htmlcolor);
            if (matcher.matches()) {
                return new Color(Integer.valueOf(matcher.group(1).trim()),
                        Integer.valueOf(matcher.group(2).trim()),
                        Integer.valueOf(matcher.group(3).trim()),
                        (int) Math.round(Double.parseDouble(matcher.group(4).trim()) * 255.0));
            } else {
                return Color.decode(htmlcolor);
            }
        } catch (Exception e) {
            throw new NumberFormatException("Cannot parse html color because of parsing error. color: " + htmlcolor);
        }
    }

    /**
     * Opaque colors become '#rrggbb' in lowercase hex. Others become rgba with zero-padded
     * components and three decimals: alpha 128 gives 0.502, which html2awt turns back into 128.
     * Locale.ENGLISH keeps the decimal separator a dot, so html2awt can parse it.
     */
    public String awt2html(Color color) {
        if (color == null){
            return null;
        }else if(color.getAlpha() == 255){
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(),color.getBlue());
        }else{
            return  String.format(Locale.ENGLISH,"rgba(%03d,%03d,%03d,%.3f)", color.getRed(), color.getGreen(),color.getBlue(),color.getAlpha()/255.0);
        }
    }
}
