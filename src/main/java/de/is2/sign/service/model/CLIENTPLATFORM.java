/*
 * Lists the client device kinds; UNBEKANNT is declared first and so has ordinal 0.
 */
package de.is2.sign.service.model;

public enum CLIENTPLATFORM {
    UNBEKANNT, ANDROID_MOBILE, ANDROID_TABLET, IPAD, IPHONE, WINDOWS_PHONE, PC
}
