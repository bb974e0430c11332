// Stand-in for the owner's message server and for the update server updates.example (neither can be had here).
// Message server: POST operacja=pobierzSMS answers the JSON array of the queued messages, each once,
// [{"numer":"48600100200","tresc":"<URL-encoded text>"}], or an empty body when none is queued.
// Update server: a GET of /android/<file> serves that file from the given folder (reach it through
// the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=<port>).
// Run: java stubs/SerwerZastepczy.java <port> [folder]; each line "<numer> <text>" on standard input queues a message.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SerwerZastepczy {
    private final HttpServer serwer;
    private final File katalog;
    private final List<String> kolejka = new ArrayList<>();

    public SerwerZastepczy(int port, File katalog) throws IOException {
        this.katalog = katalog;
        serwer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serwer.createContext("/", this::obsluz);
        serwer.start();
    }

    public int port() {
        return serwer.getAddress().getPort();
    }

    public synchronized void dodaj(String numer, String tresc) {
        kolejka.add("{\"numer\":\"" + numer + "\",\"tresc\":\"" + URLEncoder.encode(tresc, StandardCharsets.UTF_8) + "\"}");
    }

    private synchronized String pobierz() {
        String odpowiedz = kolejka.isEmpty() ? "" : "[" + String.join(",", kolejka) + "]";
        kolejka.clear();
        return odpowiedz;
    }

    public void zatrzymaj() {
        serwer.stop(0);
    }

    private void obsluz(HttpExchange wymiana) throws IOException {
        String sciezka = wymiana.getRequestURI().getPath();
        byte[] odpowiedz = null;
        if (sciezka.startsWith("/android/")) {
            File plik = new File(katalog, sciezka.substring(1));
            if (katalog != null && plik.isFile())
                odpowiedz = Files.readAllBytes(plik.toPath());
        } else if ("POST".equals(wymiana.getRequestMethod())
                && new String(wymiana.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).equals("operacja=pobierzSMS")) {
            odpowiedz = pobierz().getBytes(StandardCharsets.UTF_8);
        }
        wymiana.sendResponseHeaders(odpowiedz == null ? 404 : 200, odpowiedz == null || odpowiedz.length == 0 ? -1 : odpowiedz.length);
        if (odpowiedz != null)
            wymiana.getResponseBody().write(odpowiedz);
        wymiana.close();
    }

    public static void main(String[] args) throws IOException {
        SerwerZastepczy serwer = new SerwerZastepczy(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("Listening on 127.0.0.1:" + serwer.port());
        BufferedReader wejscie = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linia; (linia = wejscie.readLine()) != null; ) {
            String[] czesci = linia.trim().split(" ", 2);
            if (czesci.length == 2)
                serwer.dodaj(czesci[0], czesci[1]);
        }
    }
}
