/*
 * Holds one list row: an icon resource id and a number string.
 */
package pl.brivivel.sms;

public class RowBean {
    public int icon;
    public String numer;

    public RowBean(int icon, String numer) {
        this.icon = icon;
        this.numer = numer;
    }
}
