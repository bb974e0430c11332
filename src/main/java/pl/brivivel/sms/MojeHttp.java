/*
 * Performs one HTTP request over HttpURLConnection and collects the reply as text in a
 * caller-supplied StringBuilder, returning whether it succeeded. When parameters are given they
 * are form-encoded as UTF-8 and written as the request body before the response code is read. The
 * lines of a 200 reply are then appended, joined by newlines. A non-200 code or any exception
 * appends a short error text instead.
 */
package pl.brivivel.sms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MojeHttp {

    // Wysyła żądanie i dopisuje odpowiedź serwera do tresc; przy błędzie dopisuje jego opis i zwraca false
    public boolean pobierzZawartoscPliku(URL url, String metoda, HashMap<String, String> parametry, StringBuilder tresc) {
        try {
            HttpURLConnection polaczenie = (HttpURLConnection) url.openConnection();
            polaczenie.setRequestMethod(metoda);
            // A null map sends no body at all. An empty map still opens the output stream and
            // writes zero bytes.
            if (parametry != null) {
                StringBuilder dane = new StringBuilder();
                for (Map.Entry<String, String> parametr : parametry.entrySet()) {
                    // The separator goes before every pair but the first, so {a=1, b=x y} becomes
                    // a=1&b=x+y, in HashMap iteration order.
                    if (dane.length() > 0)
                        dane.append('&');
                    dane.append(URLEncoder.encode(parametr.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(parametr.getValue(), "UTF-8"));
                }
                polaczenie.setDoOutput(true);
                polaczenie.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream wyjscie = polaczenie.getOutputStream();
                wyjscie.write(dane.toString().getBytes("UTF-8"));
                wyjscie.close();
            }
            // Any status other than 200, other 2xx codes included, counts as failure and appends
            // only "HTTP <code>", e.g. "HTTP 404".
            if (polaczenie.getResponseCode() != HttpURLConnection.HTTP_OK) {
                tresc.append("HTTP ").append(polaczenie.getResponseCode());
                return false;
            }
            BufferedReader czytnik = new BufferedReader(new InputStreamReader(polaczenie.getInputStream(), "UTF-8"));
            String linia;
            while ((linia = czytnik.readLine()) != null) {
                // A newline is added only when tresc already holds text, so text the caller put
                // there is joined to the first line as well; readLine drops the reply's own line
                // endings.
                if (tresc.length() > 0)
                    tresc.append('\n');
                tresc.append(linia);
            }
            czytnik.close();
            return true;
        } catch (Exception e) {
            // A null message is appended by StringBuilder as the text "null".
            tresc.append(e.getMessage());
            return false;
        }
    }
}
